/*
 * Adds a release step to IUiController.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import com.huawei.featurelayer.featureframework.IUiController;

public interface IUiControllerInner extends IUiController {
    void release();
}
