package com.huawei.featurelayer.featureframework.app.version;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the framework that new features were downloaded for this host: the controller pulls them.
 */
class VersionUpdateReceiver extends BroadcastReceiver {
    private final AppVersionController mVersionController;

    VersionUpdateReceiver(AppVersionController controller) {
        mVersionController = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mVersionController.handleNewAppFeatureDownloaded(intent);
    }
}
