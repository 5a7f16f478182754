/*
 * Resolves a host app string resource by name, returning its text, or the name unchanged when the
 * host package has no such string.
 */
package com.huawei.featurelayer.featureframework.app;

import android.content.Context;

import com.huawei.featurelayer.featureframework.utils.FLLog;

public class AppHostRes implements IHostRes {

    private static final String TAG = "FLTAG.L";
    private final Context mHostContext;

    AppHostRes(Context app) {
        mHostContext = app;
    }

    @Override
    public String getString(String name) {
        int resId = mHostContext.getResources().getIdentifier(name, "string", mHostContext.getPackageName());
        // getIdentifier returns 0 when no string of that name exists in the host package.
        if (resId == 0) {
            FLLog.w(TAG, "string not found for " + name);
        } else {
            name = mHostContext.getString(resId);
        }
        return name;
    }

}
