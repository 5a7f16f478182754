/*
 * Declares what Feature and FeatureFactory need from a manager. That covers process-mode flags,
 * the host context, per-class loader lookup, requirement version and package resolution, access to
 * loaded features, and reuse of still-live class loaders by source path.
 */
package com.huawei.featurelayer.featureframework;

import android.content.Context;

import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.util.HashMap;

/**
 * IFeatureManager Interface
 */
public interface IFeatureManager {

    boolean isSystem();

    boolean isSystemService();

    boolean isLoadByBoot();

    Context getHostContext();

    ClassLoader getRequireClassLoader(String className);

    FeatureVersion getRequireFeatureVersion(String targetPkg);

    Feature getRequireFeature(String className);

    HashMap<String, Feature> getLoadedFeatures();

    Feature getLoadedFeature(String pkg);

    ClassLoader getLastClassLoaderByWR(String srcDir);
}
