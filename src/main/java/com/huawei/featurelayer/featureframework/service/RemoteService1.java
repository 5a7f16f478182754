/*
 * Acts as stub 1 by setting its canonical name before ProxyService.onCreate, so the inherited
 * logic takes storage index 1 from the name's last character, and logs each start.
 */
package com.huawei.featurelayer.featureframework.service;

import android.content.Intent;

import com.huawei.featurelayer.featureframework.utils.FLLog;

public class RemoteService1 extends ProxyService {
    private static final String TAG = "RemoteService1";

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
