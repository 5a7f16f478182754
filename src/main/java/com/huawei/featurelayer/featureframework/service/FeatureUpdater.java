/*
 * Writes feature archives received as descriptors into the downloaded-feature cache that
 * FeatureRetriever reads, and reports install results. updateFeatures works out each file's host
 * package from its name and skips names that resolve outside the cache directory. It copies the
 * descriptor's content and then notifies VersionEntry once for each host that received at least
 * one file. sendUpdateResult broadcasts names and results only to receivers holding
 * UPDATE_SIGNATURE.
 */
package com.huawei.featurelayer.featureframework.service;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;
import com.huawei.featurelayer.featureframework.version.VersionEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class FeatureUpdater {
    private static final String TAG = "FU";

    private final Context mContext;

    public FeatureUpdater(Context context) {
        mContext = context;
    }

    private File getFeatureCachePath() {
        Context dpContext = mContext.createDeviceProtectedStorageContext();

        File dir = new File(dpContext.getCacheDir() + Constant.DOWNLOADED_FEATURE_CACHE);

        // mkdirs returns false when the directory already exists, so the exists check separates
        // that case from a real failure.
        if (!dir.mkdirs() && !dir.exists()) {
            FLLog.e(TAG, "getFeatureCachePath mkdirs false and not exists:" + dir.getAbsolutePath());
            return null;
        }

        return dir;
    }

    /**
     * @param featureName name of the feature file
     * @return the host package of the feature, "android" for system features, or null if invalid
     */
    private String getHostPackage(String featureName) {
        String targetPkg;
        // Example: for "com.example." + APP_FEATURE + ".x" the index falls just after the dot, and
        // substring(0, index - 1) yields "com.example". An index of 0 (no package before the
        // marker) falls through to the system checks.
        int index = featureName.indexOf(Constant.APP_FEATURE);
        if (index > 0) {
            targetPkg = featureName.substring(0, index - 1);
        } else if (featureName.contains(Constant.SYSTEMSERVICE_FEATURE) || featureName.contains(Constant.SYSTEM_FEATURE)){
            targetPkg = Constant.SYSTEM_SERVICE_PKG;
        } else {
            FLLog.e(TAG, "getHostPackage featureName invalid: " + featureName);
            targetPkg = null;
        }
        return targetPkg;
    }

    public void updateFeatures(String[] featureNames, ParcelFileDescriptor[] fds) {

        // A length mismatch rejects the whole batch, because names and descriptors are paired by
        // index.
        if ((featureNames == null) || (fds == null) || (featureNames.length != fds.length)) {
            FLLog.e(TAG, "updateFeatures input invalid!");
            return;
        }

        File path = getFeatureCachePath();
        if (path == null) {
            return;
        }

        // The set removes duplicates, so a host that receives several files is notified once.
        Set<String> updatedHostPkgs = new HashSet<>();

        for (int i = 0; i < featureNames.length; i++) {
            String pkg = getHostPackage(featureNames[i]);
            if (pkg == null) {
                continue;
            }
            File target = new File(path, featureNames[i]);
            // Rejects names that resolve outside the cache, such as ones containing "..", before
            // anything is written.
            if (!isInsideDir(path, target)) {
                FLLog.e(TAG, "updateFeatures featureName invalid: " + featureNames[i]);
                continue;
            }
            boolean result = FileUtil.copyFileFromPfd(fds[i], target);
            if (result) {
                FLLog.i(TAG, "updateFeatures feature: " + featureNames[i]);
                updatedHostPkgs.add(pkg);
            }
        }

        // Hosts are notified only after every copy has been attempted.
        for (String hostPkg : updatedHostPkgs) {
            VersionEntry.newAppFeatureDownloaded(mContext, hostPkg);
        }
    }

    private boolean isInsideDir(File dir, File target) {
        try {
            // The trailing separator stops a sibling directory whose name only starts with the
            // cache directory's name from passing.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            FLLog.e(TAG, "isInsideDir IOException", e);
            return false;
        }
    }

    public void sendUpdateResult(String[] featureNames, boolean[] results) {
        Intent intent = new Intent(Constant.OUT_UPDATE_FEATURE_RESULT);
        intent.putExtra(Constant.EXTRA_FEATUERE_NAMES, featureNames);
        intent.putExtra(Constant.EXTRA_UPDATE_RESULTS, results);

        try {
            // Only receivers holding UPDATE_SIGNATURE get the broadcast; runtime failures are
            // logged and not passed back to the binder caller.
            mContext.sendBroadcast(intent, Constant.PERMISSION_UPDATE_SIGNATURE);
        } catch (RuntimeException e) {
            FLLog.e(TAG, "sendUpdateResult RuntimeException", e);
        }
    }
}
