/*
 * Loads the built-in system features once, at construction, and answers lookups against them. A
 * version controller lists the feature packages, and each package except the framework's own is
 * built by the factory and stored in the inherited mLoadedFeatures map under its package name.
 * Class-loader requests go from a class name to the package that provides it (via
 * mHostFeatureParseInfo), then to the loaded feature, which must export that class. The remaining
 * overrides return fixed answers that mark this manager as system-level and boot-loaded.
 */
package com.huawei.featurelayer.featureframework.system;

import android.content.Context;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.FeatureFactory;
import com.huawei.featurelayer.featureframework.FeatureManager;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

import java.util.Set;

/**
 * 管理手机中内置的系统类型Feature
 *
 * 主要包含如下功能：
 * 1. 启动时，加载所有内置到手机中的系统类型Feature；
 * 2. 提供查询每个系统类型Feature的接口；
 * 3. 提供查询指定类加载器的接口；
 */
public class SysFeatureManager extends FeatureManager{

    private static final String TAG = "SFM";

    public SysFeatureManager() {
        // Loading runs after the base constructor, so the inherited map and parse info are set up
        // before any feature is put in.
        super(null);
        loadAllFeatures();
    }

    @Override
    public ClassLoader getRequireClassLoader(String fullname) {
        // Stays null in three cases: the class is not in the required list, its package has no
        // loaded feature, or the feature does not export it. For example, a class mapped to
        // package P, where P is loaded and exports it, yields P's class loader.
        ClassLoader ret = null;
        String pkg = mHostFeatureParseInfo.getRequirePackage(fullname);
        if (pkg == null) {
            FLLog.e(TAG, "getRequireClassLoader() " + fullname + " is not required!");
        } else {
            Feature feature = mLoadedFeatures.get(pkg);
            if (feature == null) {
                FLLog.e(TAG, "getRequireClassLoader() fail !! className: " + fullname);
            } else {
                if (feature.exportsClass(fullname)) {
                    FLLog.i(TAG, "getRequireClassLoader() succ ! className: " + fullname);
                    ret = feature.getClassLoader();
                } else {
                    FLLog.e(TAG, "getRequireClassLoader() fail, " + fullname + " not export");
                }
            }
        }
        return ret;
    }

    @Override
    public boolean isFeatureExist(String pkg) {
        // Checks only the loaded map, so a package whose creation returned null, or the
        // framework's own package, reports false.
        return mLoadedFeatures.containsKey(pkg);
    }

    @Override
    public int releaseFeature(IFeature iFeature) {
        return 0;
    }

    private void loadAllFeatures() {
        // The controller is built here just for this scan; its constructor already reads the
        // built-in and installed JSON lists.
        SysFeatureVersionController controller = new SysFeatureVersionController(this);
        Set<String> featNames = controller.getAllFeaturePkgs();
        for(String pkgname:featNames) {
            // The framework's own package is skipped so it never becomes a loaded feature.
            if (!Constant.FEATURE_FRAMEWORK_PKG.equals(pkgname)) {
                Feature feature = FeatureFactory.createSysFeature(pkgname, controller.getFeatureFile(pkgname), this);
                // A null result from the factory leaves no entry, so later lookups for that
                // package fail.
                if (feature != null) {
                    FLLog.i(TAG, "create system feature succ: " + pkgname);
                    mLoadedFeatures.put(pkgname, feature);
                }
            }
        }
    }

    @Override
    public Context getHostContext() {
        return null;
    }

    /**
     * Fixed flags: a system feature manager, loaded at boot, not the system-service variant.
     */
    @Override
    public boolean isSystem() {
        return true;
    }

    @Override
    public boolean isSystemService() {
        return false;
    }

    @Override
    public boolean isLoadByBoot() {
        return true;
    }
}
