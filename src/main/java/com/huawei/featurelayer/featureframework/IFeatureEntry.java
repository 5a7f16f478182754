package com.huawei.featurelayer.featureframework;

/**
 * Implemented by each feature archive's com.huawei.featurelayer.feature.FeatureEntry, which must
 * declare a (Context, IFeatureFramework) constructor.
 */
public interface IFeatureEntry {
    IFeatureInfo getFeatureInfo();

    IFeature loadFeature(String pkg, String clazz);

    void releaseFeature(IFeature iFeature);
}
