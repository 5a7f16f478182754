package com.huawei.featurelayer.featureframework;

/**
 * The framework as a host sees it after FeatureEntry.connect. Passing the framework itself to
 * releaseFeature releases the framework.
 */
public interface IFeatureFramework extends IFeature {
    IFeature loadFeature(String pkg, String clazz);

    int releaseFeature(IFeature iFeature);

    boolean isFeatureExist(String pkg);

    String getLibraryPath(String pkg, String libName);
}
