package com.example.feature.sample;

import com.huawei.featurelayer.featureframework.IFeature;

/**
 * The sample feature's API, which the host requires; the archive's classes implement it.
 */
public interface ISampleFeature extends IFeature {
    String greet(String who);
}
