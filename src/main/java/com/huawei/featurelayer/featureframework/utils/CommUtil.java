/*
 * Derives a package file's path from a class loader by locating a root-level manifest resource and
 * cutting the path out of its URL.
 */
package com.huawei.featurelayer.featureframework.utils;

import java.net.URL;

public class CommUtil {
    /**
     * To obtain ClassLoader a file path, assuming AndroidManifest.xml in the root
     */
    private final static String A_FILE_IN_ROOT = "AndroidManifest.xml";

    /**
     * 由特性框架的类加载器获取特性路径
     *
     * @param classLoader
     * @return 特性路径
     */
    public static String getApkPathByClassLoader(ClassLoader classLoader) {
        // A null loader, a missing manifest resource, or a URL without "!/" each gives an empty
        // string rather than null.
        if (classLoader == null) {
            return "";
        }
        URL url = classLoader.getResource(A_FILE_IN_ROOT);
        if (url == null) {
            return "";
        }
        String fullpath = url.toString();
        // For "jar:file:/data/app/base.apk!/AndroidManifest.xml", first is 9 and last points at
        // "!/", giving "/data/app/base.apk".
        int first = fullpath.indexOf("/");
        int last = fullpath.indexOf("!/");
        if (first > 0 && first < last && last < fullpath.length()) {
            return fullpath.substring(first, last);
        } else {
            return "";
        }
    }
}
