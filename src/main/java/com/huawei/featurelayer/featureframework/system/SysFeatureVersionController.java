/*
 * Keeps the version records of system features and writes the installed ones to a JSON file. On
 * construction it reads the read-only built-in list and the installed list, keeping the installed
 * entries in mInstalledVersions. Every change to that list is made while holding the lock of
 * mFeatureVersionMap, and the whole list is then written back to the installed-list file. New
 * feature versions come in through addFeatureVersionIfNeeded. featureFrameworkChanged replaces the
 * framework's own entry from what the package manager reports.
 */
package com.huawei.featurelayer.featureframework.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.featurelayer.HwFeatureLoader;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IFeatureManager;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfo;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfoFactory;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;
import com.huawei.featurelayer.featureframework.version.AbsFeatureVersionController;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Feature-manager lookups go through the process-wide instance from the loader, not the manager
 * passed to the constructor.
 */
public class SysFeatureVersionController extends AbsFeatureVersionController {
    private static final String TAG = "SFVC";

    public SysFeatureVersionController(IFeatureManager featureManager) {
        super(featureManager);
        init();
    }

    private void init() {

        // 从"/system/etc/featurelist.json"读取内置特性信息
        getFeatureVersionFromJson(Constant.BUILDIN_SYSTEM_FEATURES, true);
        // 从"/data/systemfeature/systemfeature/systemfeature/featurelist.json"读取已安装特性信息
        synchronized (mFeatureVersionMap) {
            // The installed read is appended under the same lock the mutating methods use. The
            // built-in read's return value is not kept here.
            mInstalledVersions.addAll(getFeatureVersionFromJson(Constant.INSTALLED_SYSTEM_FEATURES, false));
        }
    }

    @Override
    protected IFeatureManager getFeatureManager() {
        return getSysFeatureManager();
    }

    /**
     * 获取当前进程的SysFeatureManager对象
     *
     * @return IFeatureManager
     */
    public static IFeatureManager getSysFeatureManager() {
        // Returns null both when the loader throws and when the framework it returns is not an
        // IFeatureManager.
        IFeatureFramework featureFramework = null;
        try {
            featureFramework = HwFeatureLoader.SystemFeature.getFeatureFramework();
        } catch (Exception e) {
            FLLog.w(TAG, "getSysFeatureManager", e);
            return null;
        }
        if (featureFramework instanceof IFeatureManager) {
            return (IFeatureManager) featureFramework;
        } else {
            return null;
        }
    }

    @Override
    public boolean addFeatureVersionIfNeeded(FeatureVersion newFeature) {
        // True only if the base class accepted the version and the file write then succeeded. If
        // the write fails, the version is still in memory but false is returned.
        boolean ret = false;
        synchronized (mFeatureVersionMap) {
            boolean featureAdded = super.addFeatureVersionIfNeeded(newFeature);
            if (featureAdded) {
                mInstalledVersions.add(newFeature);
                ret = updateFeatureListLocked(mInstalledVersions);
            }
        }
        return ret;
    }

    /**
     * 更新Json文件中的版本信息
     *
     * @param featureVersions
     * @return boolean
     */
    private boolean updateFeatureListLocked(ArrayList<FeatureVersion> featureVersions) {
        // Callers must hold the mFeatureVersionMap lock; both callers do. The full list is
        // serialized and overwrites the file each time.
        String jsonStr = FeatureVersion.toJson(featureVersions);
        File file = new File(Constant.INSTALLED_SYSTEM_FEATURES);
        File dir = file.getParentFile();
        boolean ret = false;
        // mkdirs also returns false when the directory already exists, so the exists check tells
        // that case apart from a real failure.
        if (!dir.mkdirs() && !dir.exists()) {
            FLLog.e(TAG, "updateFeatureListLocked mkdirs error and not exist path=" + dir);
        } else {
            ret = FileUtil.writeStringToFile(file, jsonStr);
        }
        return ret;
    }

    /**
     * 处理特性框架更新通知，更新内存以及json文件中的已安装特性版本信息
     *
     * @param context
     */
    public void featureFrameworkChanged(Context context) {
        // NameNotFoundException and RuntimeException are only logged, so the caller never sees a
        // failure. Memory and file are then left unchanged unless the error came after the lock
        // was taken.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(Constant.FEATURE_FRAMEWORK_PKG, 0);
            String path = pkgInfo.applicationInfo.publicSourceDir;
            FLLog.i(TAG, "featureFrameworkChanged path=" + path);
            if (!TextUtils.isEmpty(path)) {
                // A source path such as "/system/app/x.apk" counts as the built-in copy. Its entry
                // is removed and not re-added, so only an updated copy outside /system is
                // recorded.
                boolean systemApp = path.startsWith("/system/");
                synchronized (mFeatureVersionMap) {
                    // 先删除，再增加
                    Iterator<FeatureVersion> iterator = mInstalledVersions.iterator();
                    while (iterator.hasNext()) {
                        FeatureVersion featureVersion = iterator.next();
                        if (Constant.FEATURE_FRAMEWORK_PKG.equals(featureVersion.getPkg())) {
                            iterator.remove();
                            // Only the first matching entry is removed.
                            break;
                        }
                    }
                    if (!systemApp) {
                        // If parsing fails, the file is still rewritten without any framework
                        // entry.
                        FeatureParseInfo info = FeatureParseInfoFactory.createFeatureInfoFromApk(path, false);
                        if (info != null) {
                            FeatureVersion newVersion = info.getVersion();
                            mInstalledVersions.add(newVersion);
                        } else {
                            FLLog.e(TAG,"handleFeatureFrameworkChanged FeatureParseInfo is null for "+path);
                        }
                    }
                    updateFeatureListLocked(mInstalledVersions);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            FLLog.e(TAG, "handleFeatureFrameworkChanged NameNotFoundException");
        } catch (RuntimeException e) {
            FLLog.e(TAG, "handleFeatureFrameworkChanged RuntimeException", e);
        }
    }
}
