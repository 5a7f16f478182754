/*
 * Callback that FLConfigurationChangeItem runs when its transaction item executes.
 */
package com.huawei.featurelayer.featureframework.app.ui;

public interface IConfigurationChangeHandler {
    void handleConfigurationChanged();
}
