/*
 * Compares the first signing certificate of an archive file against the host package's first
 * signature. The host signature is fetched once in the constructor through PackageManager, and
 * check can then be called for each candidate apk.
 */
package com.huawei.featurelayer.featureframework.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.huawei.featurelayer.featureframework.utils.FLLog;

import java.io.File;

/**
 * Checks that a feature apk is signed with the same first signature as the host package.
 */
public class FeatureChecker {
    private static final String TAG = "FC";
    private final Signature mHostSignature;
    private final PackageManager mPackageManager;

    public FeatureChecker(Context context, String packageName) {
        mPackageManager = context.getPackageManager();
        PackageInfo hostPackageInfo = null;
        try {
            // If the host package is not found, the info stays null and the stored signature
            // becomes null, so every later check returns false.
            hostPackageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            FLLog.e(TAG, "package is not found for " + packageName);
        }

        mHostSignature = getFirstSignature(hostPackageInfo);
    }

    public boolean check(File file) {
        boolean result = false;

        if (file == null) {
            FLLog.e(TAG, "file is null");
        } else if (mPackageManager == null) {
            FLLog.e(TAG, "packageManager is null");
        } else {
            // Reads the archive's signatures without installing it; a file that cannot be parsed
            // gives null and a false result.
            PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                FLLog.w(TAG, "packageInfo is null for " + file.getAbsolutePath());
            } else {
                Signature signature = getFirstSignature(packageInfo);
                if (mHostSignature != null && mHostSignature.equals(signature)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Only index 0 is compared, so extra signatures on either side are ignored; null info or a
     * null or empty signature array gives null.
     */
    private Signature getFirstSignature(PackageInfo packageInfo) {
        if (packageInfo != null && packageInfo.signatures != null && packageInfo
                .signatures.length > 0) {
            return packageInfo.signatures[0];
        }
        return null;
    }
}
