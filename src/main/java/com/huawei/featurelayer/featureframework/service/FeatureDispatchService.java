/*
 * Serves downloaded feature files to client processes in two steps. onBind returns a
 * DispatchBinder, and its getFeatureDispatcher checks the caller and builds a DispatcherBinder for
 * one host package. That binder lists the host's downloaded feature files once, when it is
 * created. It then hands them out as file descriptors and forwards install results to
 * FeatureUpdater, which broadcasts them. Both binders let the system UID through and otherwise
 * require the UPDATE_NORMAL permission; the outer binder also requires the calling UID to own the
 * requested host package.
 */
package com.huawei.featurelayer.featureframework.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

import java.util.Arrays;

public class FeatureDispatchService extends Service {
    private static final String TAG = "FDS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        FLLog.i(TAG, "onBind");
        // Each bind gets a fresh, stateless DispatchBinder.
        return new DispatchBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FLLog.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Hands out the downloaded features of one host package.
     */
    private class DispatcherBinder extends IFeatureDispatcher.Stub {

        /**
         * Snapshot of the host's feature file names, taken once in the constructor; files
         * downloaded later appear only in a newly requested dispatcher.
         */
        private final String[] mFeatureFileNames;

        DispatcherBinder(String hostPkg) {
            FeatureRetriever retriever = new FeatureRetriever(FeatureDispatchService.this);
            // getDownloadedFeatures throws SecurityException when an app host's signature does not
            // match its features; it propagates out of getFeatureDispatcher to the remote caller.
            mFeatureFileNames = retriever.getDownloadedFeatures(hostPkg);
        }

        @Override
        public String[] getFeatureFileNames(String hostPkg) throws RemoteException {
            enforceCallingPermission();
            // The argument is not consulted; the list fixed at construction is returned.
            return mFeatureFileNames;
        }

        @Override
        public ParcelFileDescriptor getFeatureFile(String featureName) throws RemoteException {
            enforceCallingPermission();
            if (mFeatureFileNames.length == 0) {
                return null;
            }
            // Only files listed for this host may be handed out
            if (!Arrays.asList(mFeatureFileNames).contains(featureName)) {
                return null;
            }
            FeatureRetriever retriever = new FeatureRetriever(FeatureDispatchService.this);
            // retrieveFeature deletes the file once it has opened a descriptor, so a second
            // request for the same name finds nothing and returns null.
            return retriever.retrieveFeature(featureName);
        }

        @Override
        public void sendInstallFeatureResults(String[] featureNames, boolean[] results) throws RemoteException {
            enforceCallingPermission();
            // Results are broadcast only when this dispatcher's host had at least one downloaded
            // feature.
            if (mFeatureFileNames.length == 0) {
                return;
            }
            FeatureUpdater updater = new FeatureUpdater(FeatureDispatchService.this);
            updater.sendUpdateResult(featureNames, results);
        }

        /**
         * Throws SecurityException, which the binder carries back to the caller, unless the caller
         * is the system UID or holds UPDATE_NORMAL.
         */
        private void enforceCallingPermission() {
            final int callingUid = Binder.getCallingUid();
            if (Process.SYSTEM_UID != callingUid) {
                if (checkCallingPermission(Constant.PERMISSION_UPDATE_NORMAL) != PackageManager.PERMISSION_GRANTED) {
                    FLLog.w(TAG, "Don't have permisson UPDATE_NORMAL for uid=" + callingUid);
                    throw new SecurityException("Don't have permisson UPDATE_NORMAL for uid=" + callingUid);
                }
            }
        }
    }

    /**
     * Checks the caller and returns a dispatcher for its host package.
     */
    private class DispatchBinder extends IFeatureDispatchService.Stub {

        @Override
        public IBinder getFeatureDispatcher(String hostPkg) throws RemoteException {
            // A failed check becomes a SecurityException for the caller instead of a null binder.
            boolean checkResult = checkPermission(hostPkg);
            if (!checkResult) {
                throw new SecurityException("Host pkg name error");
            }
            return new DispatcherBinder(hostPkg);
        }

        /**
         * Passes in three cases in order: system UID; then, without UPDATE_NORMAL, fails; then
         * succeeds only if the host is among the caller UID's packages. Example: a UID sharing
         * packages {com.a, com.b} asking for com.b passes, and asking for com.c fails.
         */
        private boolean checkPermission(String hostPkg) {
            int callingUid = Binder.getCallingUid();
            if (Process.SYSTEM_UID == callingUid) {
                return true;
            }
            if (checkCallingPermission(Constant.PERMISSION_UPDATE_NORMAL) != PackageManager.PERMISSION_GRANTED) {
                FLLog.w(TAG, "Don't have permisson UPDATE_NORMAL for " + hostPkg);
                return false;
            }

            PackageManager pkgManager = getPackageManager();
            // getPackagesForUid can return null, which is treated as no match.
            String[] callingPkgs = pkgManager.getPackagesForUid(Binder.getCallingUid());
            if (callingPkgs != null && Arrays.asList(callingPkgs).contains(hostPkg)) {
                return true;
            } else {
                FLLog.w(TAG, "hostPkg " + hostPkg + " is not match with calling uid " + callingUid);
                return false;
            }

        }
    }
}
