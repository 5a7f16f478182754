/*
 * Lists and hands out feature archives from the downloaded-feature cache in device-protected
 * storage. getFilenameFilter chooses which cached names belong to a host: system-service features
 * for the system host, and names with the host's own prefix for any other package. For app hosts,
 * getDownloadedFeatures also requires every matched archive to carry the host's first signature.
 * retrieveFeature opens one file as a descriptor and then deletes it, so each file is served once.
 */
package com.huawei.featurelayer.featureframework.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ParcelFileDescriptor;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 应用分发基础接口
 */

class FeatureRetriever {
    private static final String TAG = "FR";

    /**
     * Used for the package manager and for the device-protected storage context.
     */
    private Context mContext;

    public FeatureRetriever(Context context) {
        mContext = context;
    }

    /**
     * For the system host, all system and system-service features match. Otherwise the prefix is
     * the host, a dot, APP_FEATURE and a dot. For host com.example this gives "com.example." +
     * APP_FEATURE + ".".
     */
    private FilenameFilter getFilenameFilter(String hostPkg) {
        FilenameFilter filter;
        if (Constant.SYSTEM_SERVICE_PKG.equals(hostPkg)) {
            filter = new SystemServiceFeatureFilter();
        } else {
            String prefix = new StringBuilder(hostPkg).append(".").append(Constant.APP_FEATURE).append(".").toString();
            filter = new AppFeatureFilter(prefix);
        }
        return filter;
    }

    private String getFeatureCachePath() {
        // Device-protected storage can be read before the user unlocks the device.
        Context dpContext = mContext.createDeviceProtectedStorageContext();

        // The constant is appended directly to the cache path, so it must carry its own leading
        // separator. FeatureUpdater builds the same path to write files here.
        return dpContext.getCacheDir() + Constant.DOWNLOADED_FEATURE_CACHE;
    }

    /**
     * 尝试获取可用的feature
     */
    public String[] getDownloadedFeatures(String hostPkg) {
        // listFiles returns null when the directory is missing or unreadable; that case falls into
        // the empty branch.
        File[] files = new File(getFeatureCachePath()).listFiles(getFilenameFilter(hostPkg));
        String[] fileNames;
        if (files != null && files.length != 0) {
            // For app hosts, the first signature of every matched archive must equal the host's
            // first signature. A mismatch, or an unknown host package, throws SecurityException
            // instead of returning names.
            if (!Constant.SYSTEM_SERVICE_PKG.equals(hostPkg)) {
                try {
                    PackageManager pm = mContext.getPackageManager();
                    // Throws NameNotFoundException when the host is not installed, which becomes a
                    // SecurityException below.
                    PackageInfo piHost = pm.getPackageInfo(hostPkg, PackageManager.GET_SIGNATURES);
                    Signature sigHost = getFirstSignature(piHost);
                    for (File file : files) {
                        // An archive that cannot be parsed yields null info and so a null
                        // signature, which fails the comparison and rejects the whole list.
                        PackageInfo piFeature = pm.getPackageArchiveInfo(file
                                .getAbsolutePath(), PackageManager.GET_SIGNATURES);
                        Signature sigFeature = getFirstSignature(piFeature);
                        // A single mismatching file rejects the whole list; no names are returned
                        // for the host.
                        if (sigHost == null || !sigHost.equals(sigFeature))
                            throw new SecurityException("Host or feature's signature is null or not match");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    throw new SecurityException("Host or feature's signature is null or not match");
                }
            }
            // Names keep the order returned by listFiles, which is not sorted.
            int fileCount = files.length;
            fileNames = new String[fileCount];
            for (int i = 0; i < fileCount; i++) {
                fileNames[i] = files[i].getName();
                FLLog.d(TAG, "getDownloadedFeatures " + fileNames[i]);
            }
        } else {
            FLLog.d(TAG, "getDownloadedFeatures empty for " + hostPkg);
            fileNames = new String[0];
        }

        return fileNames;
    }

    /**
     * Returns null for missing info or an empty signature array; only the first signature is ever
     * compared.
     */
    private Signature getFirstSignature(PackageInfo pi) {
        if (pi == null || pi.signatures == null || pi.signatures.length <= 0) {
            return null;
        }
        return pi.signatures[0];
    }

    /**
     * 返回可用的apk文件
     */
    public ParcelFileDescriptor retrieveFeature(String featureFileName) {
        // The name is resolved inside the cache directory; dispatcher callers only reach here with
        // names from the listed set.
        File featureFile = new File(getFeatureCachePath(), featureFileName);
        if (!featureFile.exists()) {
            FLLog.e(TAG, "getDownloadedFeature it not exists: " + featureFileName);
            return null;
        }

        // Deletion follows only a successful open, so a failed open leaves the file in place for a
        // later attempt.
        ParcelFileDescriptor pfdResult = FileUtil.getParcelFileDescriptor(featureFile);

        if (null != pfdResult) {
            boolean deleteResult = featureFile.delete();
            if (!deleteResult) {
                FLLog.w(TAG, "retrieveFeature delete false for " + featureFileName);
            }
        }

        return pfdResult;
    }

    /**
     * For filter xxxx.appfeature.*.fpk
     */
    private static class AppFeatureFilter implements FilenameFilter {
        private final String mPrefix;

        AppFeatureFilter(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Both the host prefix and the feature suffix must match. For prefix "com.example." +
            // APP_FEATURE + ".", a name for host com.other is rejected.
            if (name.startsWith(mPrefix) && name.endsWith(Constant.FPK_SUFFIX)) {
                return true;
            }
            return false;
        }
    }

    /**
     * For filter *systemservicefeature*.fpk and *systemfeature*.fpk
     */
    private static class SystemServiceFeatureFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Either system marker may appear anywhere in the name, but the name must still end
            // with the feature suffix.
            if ((name.contains(Constant.SYSTEMSERVICE_FEATURE) || name.contains(Constant.SYSTEM_FEATURE)) && name.endsWith(Constant.FPK_SUFFIX)) {
                return true;
            }
            return false;
        }
    }
}
