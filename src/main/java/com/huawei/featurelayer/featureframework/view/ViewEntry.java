package com.huawei.featurelayer.featureframework.view;

import android.content.Context;
import android.content.Intent;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

/**
 * The entry point of features which depends on fwk-view.
 *
 */
public class ViewEntry {
    private static final String TAG = "FD";

    /**
     * showDownloadFeatureDialog.
     *
     * @param fwkFeature the framework feature
     * @param feature the apk to be downloaded
     * @param isVersionLow whether the installed version of the feature is too low.
     */
    public static void showDownloadFeatureDialog(Feature fwkFeature, String feature, boolean isVersionLow) {
        // Only a UIFeature supplies the context that starts the activity. Other feature types are
        // logged and ignored.
        if (!(fwkFeature instanceof UIFeature)) {
            FLLog.e(TAG, "fwkFeature is not instanceof UIFeature");
            return;
        }

        // Feature must be non-null. Only names containing "sharedfeature" get the dialog; others
        // return quietly.
        if (!feature.contains(Constant.SHARED_FEATURE)) {
            FLLog.i(TAG, "The feature is not shared feature, do not show dialog");
            return;
        }

        Context context = ((UIFeature) fwkFeature).getFeatureContext();
        Intent intent = new Intent(context, DownloadFeatureActivity.class);
        intent.putExtra(Constant.EXTRA_DOWNLOAD_FEATURE, feature);
        intent.putExtra(Constant.EXTRA_IS_VERSION_LOW, isVersionLow);
        // The context wraps the host application, which starts activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
