/*
 * Stand-in for the OS's feature loader, which a device's system process holds and which this
 * project does not ship. It hands out the system process's feature framework, the one that
 * FeatureEntry.connect(null) gives.
 */
package com.huawei.featurelayer;

import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.IFeatureFramework;

public class HwFeatureLoader {
    /**
     * System-side part of the loader.
     */
    public static class SystemFeature {
        public static IFeatureFramework getFeatureFramework() {
            return FeatureEntry.connect(null);
        }
    }
}
