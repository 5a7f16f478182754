/*
 * Accepts feature files pushed by a privileged caller and stores them through FeatureUpdater.
 * Callers without UPDATE_SIGNATURE are ignored without an exception. Every bind receives the same
 * binder instance.
 */
package com.huawei.featurelayer.featureframework.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

public class FeatureFrameworkService extends Service {
    private static final String TAG = "FFS";

    /**
     * One binder instance is created with the service and shared by all bound clients.
     */
    private IBinder mBinder = new IFeatureFrameworkService.Stub() {
        @Override
        public void installFeatures(String[] featureNames, ParcelFileDescriptor[] fds) throws RemoteException {
            if (checkCallingPermission(Constant.PERMISSION_UPDATE_SIGNATURE) != PackageManager.PERMISSION_GRANTED) {
                // Denied callers get a normal return rather than a SecurityException, so on their
                // side the call looks successful.
                return;
            }

            FeatureUpdater updater = new FeatureUpdater(FeatureFrameworkService.this);
            updater.updateFeatures(featureNames, fds);

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        FLLog.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FLLog.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

}
