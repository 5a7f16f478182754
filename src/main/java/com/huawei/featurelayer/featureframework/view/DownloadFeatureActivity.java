package com.huawei.featurelayer.featureframework.view;

import android.app.Activity;
import android.os.Bundle;

import com.huawei.featurelayer.featureframework.utils.Constant;

/**
 * Asks whether a missing or outdated shared feature should be fetched from the app market. Either
 * answer finishes the activity.
 */
public class DownloadFeatureActivity extends Activity implements DownloadFeatureDialog.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String feature = getIntent().getStringExtra(Constant.EXTRA_DOWNLOAD_FEATURE);
        boolean isVersionLow = getIntent().getBooleanExtra(Constant.EXTRA_IS_VERSION_LOW, false);
        new DownloadFeatureDialog(this, 0, feature, isVersionLow, this).show();
    }

    @Override
    public void onChoose(boolean install, String featureName) {
        if (install) {
            FeatureDownloaderEntry.downloadApk(this, featureName);
        }
        finish();
    }
}
