/*
 * App-side feature manager contract, adding the routing class loader, feature cache directory,
 * version controller, activity thread and instrumentation, host string lookup and
 * resource-configuration refresh to IFeatureManager.
 */
package com.huawei.featurelayer.featureframework.app;

import android.app.Instrumentation;

import com.huawei.featurelayer.featureframework.IFeatureManager;
import com.huawei.featurelayer.featureframework.app.version.AppVersionController;

import java.io.File;

public interface IAppFeatureManager extends IFeatureManager {

    FeatureClassLoader getFeatureClassLoader();

    File getCachePath();

    AppVersionController getVersionController();

    Instrumentation getInstrumentation();

    Object getActivityThread();

    String getHostString(String resName);

    void applyConfigurationToResources();
}
