/*
 * Builds a two-button dialog that asks the user to install, or to update when the installed
 * version is too low, a named feature, then reports the choice through a callback. The constructor
 * picks the message and positive-button text, and the dialog itself listens to both buttons.
 */
package com.huawei.featurelayer.featureframework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.huawei.featurelayer.featureframework.R;

/**
 * Dialog when shared feature is not install.
 *
 */
public class DownloadFeatureDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final Callback mCallback;
    private final String mFeatureName;

    interface Callback {
        void onChoose(boolean install, String featureName);
    }

    public DownloadFeatureDialog(Context context, int themeResId, String featurename, boolean isVersionLow,
            Callback callback) {
        super(context, themeResId);
        mCallback = callback;
        String download = context.getString(R.string.download_feature_install);
        mFeatureName = featurename;
        String message = String.format(context.getString(R.string.install_feature_message), featurename);
        String cancel = context.getString(R.string.download_feature_cancel);
        // The update wording replaces the install wording chosen above, while the cancel text
        // stays the same.
        if (isVersionLow) {
            message = String.format(context.getString(R.string.update_feature_message), featurename);
            download = context.getString(R.string.download_feature_update);
        }

        setMessage(message);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, this);
        this.setButton(DialogInterface.BUTTON_POSITIVE, download, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null) {
            // Only the positive button reports true; the negative button reports false.
            mCallback.onChoose(which == DialogInterface.BUTTON_POSITIVE, mFeatureName);
        }

    }

    @Override
    public void onBackPressed() {
        // Pressing back counts as declining, like the cancel button.
        super.onBackPressed();
        if (mCallback != null) {
            mCallback.onChoose(false, mFeatureName);
        }
    }
}
