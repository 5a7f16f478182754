/*
 * Shared string constants: package file names, install directories under a common data root, the
 * paths of the built-in and installed feature JSON lists, broadcast actions with their extra keys,
 * permissions, and keys for an app-store search intent. Paths marked as directories end in a slash
 * so that names can be appended directly.
 */
package com.huawei.featurelayer.featureframework.utils;

/**
 * 特性框架中使用到的一些常量
 */
public class Constant {
    /**
     * 特性框架自身使用到的一些常量
     */
    public static final String FPK_SUFFIX = ".fpk";
    /**
     * Evaluates to "base.fpk".
     */
    public static final String BASE_FPK = "base" + FPK_SUFFIX;
    public static final String APP_FEATURE = "appfeature";
    /**
     * This and the other install directories all sit under ROOT_INSTALL_PATH.
     */
    public static final String SYSTEM_SERVICE_FEATURE_INSTALL_PATH = "/data/systemfeature/systemfeature/systemservicefeature/";
    public static final String SHARED_FEATURE = "sharedfeature";
    public static final String SYSTEM_FEATURE_INSTALL_PATH = "/data/systemfeature/systemfeature/systemfeature/";
    public static final String SYSTEMSERVICE_FEATURE = "systemservicefeature";
    public static final String SYSTEM_FEATURE = "systemfeature";
    public static final String SYSTEM_APP_FEATURE_INSTALL_PATH = "/data/systemfeature/systemappfeature/";


    /**
     * 特性框架包名及特性信息文件路径
     */
    public static final String FEATURE_FRAMEWORK_PKG = "com.huawei.featurelayer.featureframework";
    public static final String SYSTEM_FEATURE_REQUIRES = "/system/etc/featureinfo.json";
    /**
     * Inside SYSTEM_FEATURE_INSTALL_PATH. SysFeatureVersionController rewrites this file on each
     * change and creates its parent directory if it is missing.
     */
    public static final String INSTALLED_SYSTEM_FEATURES = "/data/systemfeature/systemfeature/systemfeature/featurelist.json";
    /**
     * Read-only built-in list, read before the installed list when the controller starts.
     */
    public static final String BUILDIN_SYSTEM_FEATURES = "/system/etc/featurelist.json";
    public static final String BUILDIN_SYSTEM_SERVICE_FEATURES = "/system/etc/servicefeaturelist.json";
    public static final String ROOT_INSTALL_PATH = "/data/systemfeature/";


    /**
     * 特性框架的其他信息
     */
    public static final String OUT_NEW_FEATURE_DOWNLOADED = "com.huawei.featurelayer.featureframework.action.OUT_NEW_FEATURE_DOWNLOADED";
    /**
     * Actions and permissions are prefixed with the framework package name to keep them unique.
     */
    public static final String OUT_UPDATE_FEATURE_RESULT = "com.huawei.featurelayer.featureframework.action.OUT_UPDATE_FEATURE_RESULT";
    /**
     * Keys for extras carried by the broadcasts above.
     */
    public static final String EXTRA_HOST_PKG = "host_pkg";
    public static final String EXTRA_FEATUERE_NAMES = "feature_names";
    public static final String EXTRA_DOWNLOAD_FEATURE = "download_feature";
    public static final String EXTRA_UPDATE_RESULTS = "update_results";
    public static final String EXTRA_IS_VERSION_LOW = "is_version_low";
    public static final String PERMISSION_UPDATE_SIGNATURE = "com.huawei.featurelayer.featureframework.permission.UPDATE_SIGNATURE";
    public static final String PERMISSION_UPDATE_NORMAL = "com.huawei.featurelayer.featureframework.permission.UPDATE_NORMAL";
    public static final String DOWNLOADED_FEATURE_CACHE = "/download";
    /**
     * The Android platform's own package name.
     */
    public static final String SYSTEM_SERVICE_PKG = "android";


    /**
     * 应用市场使用到的常量
     */
    public static final String APPMARKET_PKG_NAME = "com.huawei.appmarket";//应用市场的包名
    public static final String APPMARKET_ACTION_SEARCH = "com.huawei.appmarket.appmarket.intent.action.SearchActivity";//从第三方应用跳转到应用市场的intent
    public static final String APPMARKET_BUNDLE_SEARCH_KEY = "keyWord";//搜索关键字的key
    public static final String APPMARKET_THIRDID_VALUE = "YOUR_THIRD_ID";//从第三方应用上报应用市场的thirdId
    public static final String APPMARKET_THIRDID = "thirdId";
}
