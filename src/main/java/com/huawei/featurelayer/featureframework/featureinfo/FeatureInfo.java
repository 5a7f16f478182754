/*
 * Describes the framework's own export and requirement lists in the array layout that
 * FeatureInfoItem parses: package, then version string, then canonical interface names. It
 * declares no requirements.
 */
package com.huawei.featurelayer.featureframework.featureinfo;

import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureCallback;
import com.huawei.featurelayer.featureframework.IFeatureEntry;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IFeatureInfo;
import com.huawei.featurelayer.featureframework.IUiController;

public class FeatureInfo implements IFeatureInfo {
    /**
     * Element order is fixed. Index 0 is the package, index 1 the version, and every later element
     * is a fully qualified interface name matched by FeatureInfoItem.contains.
     */
    private static final String[] EXPORT = new String[]{
            "com.huawei.featurelayer.featureframework",
            "1.0.301",
            IFeature.class.getCanonicalName(),
            IFeatureCallback.class.getCanonicalName(),
            IFeatureEntry.class.getCanonicalName(),
            IFeatureInfo.class.getCanonicalName(),
            IFeatureFramework.class.getCanonicalName(),
            IUiController.class.getCanonicalName(),

    };
    private static final String[][] REQUIRES = new String[0][];

    @Override
    public String[] getExport() {
        // Returns a shallow copy so callers cannot reorder or replace entries of the shared static
        // array.
        return EXPORT.clone();
    }

    @Override
    public String[][] getRequires() {
        return REQUIRES.clone();
    }
}
