/*
 * Listens for package add and remove broadcasts and passes those for the feature framework package
 * to the version controller, which hands them to a system feature version controller.
 */
package com.huawei.featurelayer.featureframework.app.version;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.featurelayer.featureframework.utils.Constant;

class FeatureFrameworkChangedReceiver extends BroadcastReceiver {
    private final AppVersionController mVersionController;

    FeatureFrameworkChangedReceiver (AppVersionController controller){
        mVersionController = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        if(TextUtils.isEmpty(action)){
            return;
        }

        switch (action){
            case  Intent.ACTION_PACKAGE_ADDED:
                handlePackageChanged(intent);
                break;

            case  Intent.ACTION_PACKAGE_REMOVED:
                // A removal flagged as replacing is the first half of a package update; it is
                // skipped, and the add broadcast that follows triggers the handling.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if(!replacing){
                    handlePackageChanged(intent);
                }
                break;

            default:
        }
    }

    private void handlePackageChanged(Intent intent) {
        Uri data = intent.getData();
        // For a package: URI the scheme-specific part is the package name, so only changes to the
        // framework package get through.
        if((data != null) && TextUtils.equals(data.getSchemeSpecificPart(), Constant.FEATURE_FRAMEWORK_PKG)){
            mVersionController.handleFeatureFrameworkChanged(intent);
        }
    }
}
