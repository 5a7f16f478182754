package com.huawei.featurelayer.featureframework;

/**
 * Exported by the framework for features that call back into their host.
 */
public interface IFeatureCallback {
}
