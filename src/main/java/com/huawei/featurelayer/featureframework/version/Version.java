/*
 * Holds a version of three integers "x.y.z", with strict ordering, a compatibility check and
 * grouping by major number.
 */
package com.huawei.featurelayer.featureframework.version;

/**
 * 三位版本号
 *
 */
public class Version {
    private final int x;
    private final int y;
    private final int z;

    public Version(String version) {
        String[] strs = version.split("\\.");
        if (strs.length < 3) {
            throw new IllegalArgumentException("invalid version: " + version);
        }
        x = Integer.valueOf(strs[0]);
        y = Integer.valueOf(strs[1]);
        z = Integer.valueOf(strs[2]);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof Version) {
            Version version = (Version) obj;
            equal = (x == version.x) && (y == version.y) && (z == version.z);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "" + x + "." + y + "." + z;
    }

    /**
     * Compares x, then y, then z. Equal versions give false.
     */
    public boolean isHigherThan(Version preVersion) {
        boolean higher = false;
        if (x != preVersion.x) {
            higher = x > preVersion.x;
        } else if (y != preVersion.y) {
            higher = y > preVersion.y;
        } else {
            higher = z > preVersion.z;
        }
        return higher;
    }

    /**
     * 相同版本号也可以使用
     * @param requireVersion 要求的版本
     * @return true表示可用
     */
    public boolean match(Version requireVersion) {
        boolean match = true;
        if (x != requireVersion.x) {
            // x需要完全相同
            match = false;
        } else if (y != requireVersion.y) {
            // y版本向上兼容
            match = y > requireVersion.y;
        } else {
            // z版本号不能低于要求版本
            match = z >= requireVersion.z;
        }
        return match;
    }

    /**
     * Only the major number decides the group that pruning keeps one entry from.
     */
    public boolean isSameType(Version preVersion) {
        return x == preVersion.x;
    }
}
