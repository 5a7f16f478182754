/*
 * Builds Feature objects for three situations and returns null, after logging, whenever one cannot
 * be built. A system feature is built from a given file with no parent loader. A system-service
 * feature is built from the version controller's file with the manager's feature loader as parent.
 * An app feature is built as a UIFeature from a PackageInfo. The PackageInfo comes from the
 * installed APK, from an fpk archive located through the version controller, or, for the
 * framework, from the APK the running code was loaded from. Unparseable fpk archives are
 * re-extracted from assets once and parsed again.
 */
package com.huawei.featurelayer.featureframework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;
import com.huawei.featurelayer.featureframework.utils.CommUtil;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;

/**
 * FeatureFactory
 */
public class FeatureFactory {

    private static final String TAG = "FF";

    /**
     * Appended to an archive path, "!/" points inside the archive, e.g. "/d/x.fpk" +
     * "!/lib/arm64-v8a"; the ABI is chosen per process in getLibDirSuffix.
     */
    private static final String LIB_DIR_SUFFIX_32 = "!/lib/armeabi-v7a";

    private static final String LIB_DIR_SUFFIX_64 = "!/lib/arm64-v8a";

    /**
     * @param context          context
     * @param pkgName          package
     * @param iAppFeatureManager iAppFeatureManager
     * @return feature
     */
    public static Feature createAppFeature(Context context, String pkgName, IAppFeatureManager iAppFeatureManager) {
        return iAppFeatureManager.isSystemService() ? createForSystemService(pkgName, iAppFeatureManager)
            : createForApp(context, pkgName, iAppFeatureManager);
    }

    public static Feature createSysFeature(String pkgName, File featureFile, IFeatureManager iFeatureManager) {
        if (featureFile == null) {
            FLLog.w(TAG, "createSysFeature feature File is null!");
            return null;
        }
        if (!featureFile.exists()) {
            FLLog.w(TAG, "createSysFeature feature File not exists: " + featureFile.getAbsolutePath());
            return null;
        }

        Feature feature = null;
        try {
            String srcDir = featureFile.getAbsolutePath();
            String nativeLibPath = srcDir + getLibDirSuffix();
            // RuntimeExceptions from Feature construction, such as a failed entry load, are caught
            // below and turned into a null result.
            feature = new Feature(pkgName, srcDir, nativeLibPath, null, iFeatureManager);
        } catch (RuntimeException e) {
            FLLog.e(TAG, "create system feature error for " + pkgName, e);
            feature = null;
        }
        return feature;
    }

    private static Feature createForSystemService(String pkgName, IAppFeatureManager iAppFeatureManager) {
        try {
            File featureFile = iAppFeatureManager.getVersionController().getFeatureFile(pkgName);
            if (featureFile == null || !featureFile.exists()) {
                return null;
            }
            String srcDir = featureFile.getAbsolutePath();
            String nativeLibPath = srcDir + getLibDirSuffix();
            // The parent loader is the manager's feature class loader, so feature code can resolve
            // framework classes through it.
            return new Feature(pkgName, srcDir, nativeLibPath, iAppFeatureManager.getFeatureClassLoader(),
                iAppFeatureManager);
        } catch (RuntimeException e) {
            FLLog.e(TAG, "create system service feature error for " + pkgName, e);
            return null;
        }
    }

    private static Feature createForApp(Context context, String pkgName, IAppFeatureManager iAppFeatureManager) {
        PackageInfo packageInfo = getFeaturePackageInfo(context, pkgName, iAppFeatureManager);
        if (packageInfo == null) {
            FLLog.e(TAG, "feature not fount: " + pkgName);
            return null;
        }

        if (packageInfo.applicationInfo == null) {
            FLLog.e(TAG, "applicationInfo of feature not fount: " + pkgName);
            return null;
        }

        Feature feature = null;
        try {
            feature = new UIFeature(packageInfo, iAppFeatureManager);
        } catch (RuntimeException e) {
            FLLog.e(TAG, "create app feature error for " + pkgName, e);
        }
        return feature;
    }

    private static PackageInfo getFeaturePackageInfo(Context context, String pkgName, IAppFeatureManager iAppFeatureManager) {
        // These flags fill in the activity and service lists of the returned PackageInfo.
        int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES;
        // Order matters: an exact framework package match is tested before the SHARED_FEATURE
        // substring, and every other name is treated as an fpk.
        if (pkgName.equals(Constant.FEATURE_FRAMEWORK_PKG)) {
            // feature framework
            return getFeatureFrameworkPackageInfo(context, iAppFeatureManager, flags);
        }
        if (pkgName.contains(Constant.SHARED_FEATURE)) {
            // shared feature installed as apk
            return getApkFeaturePackageInfo(context, pkgName, iAppFeatureManager, flags);
        }
        // feature stored as fpk
        return getFpkFeaturePackageInfo(context, pkgName, null, iAppFeatureManager, flags);
    }

    private static PackageInfo getFeatureFrameworkPackageInfo(Context context, IAppFeatureManager iAppFeatureManager,
        int flags) {
        PackageInfo packageInfo = getApkFeaturePackageInfo(context, Constant.FEATURE_FRAMEWORK_PKG,
            iAppFeatureManager, flags);
        boolean isLoadByBoot = iAppFeatureManager.isLoadByBoot();
        // When loaded by boot, the installed framework APK may not be the one the running classes
        // came from. If the paths differ, the running APK's path is parsed instead. If that path
        // is null or missing, getFpkFeaturePackageInfo falls back to the version controller's
        // file.
        if (isLoadByBoot) {
            String thisApkPath = CommUtil.getApkPathByClassLoader(IAppFeatureManager.class.getClassLoader());
            String pkgPath = (packageInfo == null || packageInfo.applicationInfo == null) ? null
                : packageInfo.applicationInfo.publicSourceDir;
            if (!TextUtils.equals(thisApkPath, pkgPath)) {
                packageInfo = getFpkFeaturePackageInfo(context, Constant.FEATURE_FRAMEWORK_PKG, thisApkPath,
                    iAppFeatureManager, flags);
            }
        }
        return packageInfo;
    }

    private static PackageInfo getApkFeaturePackageInfo(Context context, String pkgName,
        IAppFeatureManager iAppFeatureManager, int flags) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            FLLog.w(TAG, "sharedfeature not found " + pkgName);
            if (pkgName.equals(Constant.FEATURE_FRAMEWORK_PKG)) {
                packageInfo = getFpkFeaturePackageInfo(context,
                    Constant.FEATURE_FRAMEWORK_PKG, null,
                    iAppFeatureManager, flags);
            }
        }
        return packageInfo;
    }

    private static PackageInfo getFpkFeaturePackageInfo(Context context, String pkgName, String targetCodePath,
        IAppFeatureManager iAppFeatureManager, int flags) {
        File targetFile = null;
        if (targetCodePath != null) {
            targetFile = new File(targetCodePath);
        }

        // An explicit path is preferred only if the file exists; otherwise the version
        // controller's file for pkgName is used.
        if (targetFile == null || !targetFile.exists()) {
            targetFile = iAppFeatureManager.getVersionController().getFeatureFile(pkgName);
        }
        if (targetFile == null || !targetFile.exists()) {
            return null;
        }
        FLLog.i(TAG, "getFeaturePackageInfo in " + targetFile.getAbsolutePath());

        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(targetFile.getAbsolutePath(), flags);
        // Retried once, and only outside the system service: the file is deleted and re-extracted
        // from assets, then the version controller is asked for the file again before reparsing.
        if (packageInfo == null && !iAppFeatureManager.isSystemService()) {
            // the fpk could not be parsed: extract it from the assets again and retry
            FLLog.w(TAG, "getFeaturePackageInfo PackageInfo is null and decompressFeature again");
            forceDecompressFeature(context, targetFile, pkgName);
            targetFile = iAppFeatureManager.getVersionController().getFeatureFile(pkgName);
            if (targetFile != null && targetFile.exists()) {
                packageInfo = context.getPackageManager().getPackageArchiveInfo(targetFile.getAbsolutePath(), flags);
            }
        }

        if (packageInfo != null && packageInfo.applicationInfo != null) {
            // publicSourceDir is pointed at the actual archive. An app process reads native
            // libraries from inside it, e.g. "<path>!/lib/arm64-v8a", while the system UID uses
            // the host's own nativeLibraryDir.
            packageInfo.applicationInfo.publicSourceDir = targetFile.getAbsolutePath();
            if (Process.myUid() != Process.SYSTEM_UID) {
                // app
                String targetLibPath = packageInfo.applicationInfo.publicSourceDir + getLibDirSuffix();
                packageInfo.applicationInfo.nativeLibraryDir = targetLibPath;
            } else {
                // host
                packageInfo.applicationInfo.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            }
        }
        return packageInfo;
    }

    /**
     * Extracts the feature again only when the old file was deleted or is already gone. The asset
     * name comes from the parent directory's name, not the file's: "/x/com.foo/a.fpk" reads asset
     * "feature/com.foo" + FPK_SUFFIX.
     */
    public static void forceDecompressFeature(Context context, File file, String pkgName) {
        if (context == null || file == null || pkgName == null) {
            FLLog.w(TAG, "hostContext, file or pkg is null");
            return;
        }
        if (!file.delete() && file.exists()) {
            FLLog.w(TAG, "errorFpk delete fail and exist " + pkgName);
        } else {
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                FLLog.w(TAG, "parent file is null for " + file.getAbsolutePath());
            } else {
                String assetFile = "feature/" + parentFile.getName() + Constant.FPK_SUFFIX;
                FileUtil.decompressFileFormAsset(context, file, assetFile);
            }
        }
    }

    private static String getLibDirSuffix() {
        return Process.is64Bit() ? LIB_DIR_SUFFIX_64 : LIB_DIR_SUFFIX_32;
    }

}
