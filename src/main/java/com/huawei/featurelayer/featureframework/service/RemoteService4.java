/*
 * Acts as stub 4 by setting its canonical name before ProxyService.onCreate, so the inherited
 * logic takes storage index 4 from the name's last character, and logs each start.
 */
package com.huawei.featurelayer.featureframework.service;

import android.content.Intent;

import com.huawei.featurelayer.featureframework.utils.FLLog;

public class RemoteService4 extends ProxyService {
    private static final String TAG = "RemoteService4";

    @Override
    public void onCreate() {
        super.setRemoteServiceName(this.getClass().getCanonicalName());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FLLog.d(TAG,"Running onStartCommand");
        return super.onStartCommand(intent,flags,startId);
    }
}
