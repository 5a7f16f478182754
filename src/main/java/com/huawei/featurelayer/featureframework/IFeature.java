package com.huawei.featurelayer.featureframework;

/**
 * An object handed out by a feature through IFeatureFramework.loadFeature.
 */
public interface IFeature {
}
