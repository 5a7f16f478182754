/*
 * Holds the two permission name strings of the feature framework as constants in a nested
 * permission class, mirroring Android's Manifest.permission layout.
 */
package com.huawei.featurelayer.featureframework;

/**
 * 声明Permisson的UPDATE_SIGNATURE和UPDATE_NORMAL时,使用它
 */
public final class Manifest {

    /**
     * permission
     */
    public static final class permission {

        public static final String UPDATE_NORMAL = "com.huawei.featurelayer.featureframework.permission.UPDATE_NORMAL";

        public static final String UPDATE_SIGNATURE = "com.huawei.featurelayer.featureframework.permission.UPDATE_SIGNATURE";
    }
}
