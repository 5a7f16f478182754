package com.huawei.featurelayer.featureframework.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

/**
 * The entry point of the feature downloader.
 *
 */
public class FeatureDownloaderEntry {
    private static final String TAG = "FD";

    /**
     * Opens the app market search for the feature.
     *
     * @param featurename the feature name to search for in the app market
     * @param context the context to start app market
     */
    public static void downloadApk(Context context, String featurename) {
        Intent intent = new Intent();

        intent.setAction(Constant.APPMARKET_ACTION_SEARCH);
        intent.putExtra(Constant.APPMARKET_BUNDLE_SEARCH_KEY, featurename);
        intent.putExtra(Constant.APPMARKET_THIRDID, "THIRD_ID_PLACEHOLDER");
        // Pinning the package keeps another app from handling the search action.
        intent.setPackage(Constant.APPMARKET_PKG_NAME);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            FLLog.e(TAG, "App Market is not found");
        }
    }

}
