package com.huawei.featurelayer.featureframework;

/**
 * Export and requirements of a feature. The export is [package, version, interface...], each
 * require entry has the same layout.
 */
public interface IFeatureInfo {
    String[] getExport();

    String[][] getRequires();
}
