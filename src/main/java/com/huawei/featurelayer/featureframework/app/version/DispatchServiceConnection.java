/*
 * Handles one binding to the feature dispatch service and pulls the host's pending feature files
 * through it. On connect it queues a single update run on the controller's executor, or unbinds at
 * once if tasks are already waiting. The run asks the dispatch service for this package's
 * dispatcher. For each offered file it copies the file from its descriptor into the app or system
 * cache, checks it, moves it into its version sub folder and registers the version with the
 * matching controller. Per-file results go back to the dispatcher, and the binding is released
 * when the run ends.
 */
package com.huawei.featurelayer.featureframework.app.version;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.huawei.featurelayer.featureframework.IFeatureManager;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfo;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfoFactory;
import com.huawei.featurelayer.featureframework.security.FeatureChecker;
import com.huawei.featurelayer.featureframework.service.IFeatureDispatchService;
import com.huawei.featurelayer.featureframework.service.IFeatureDispatcher;
import com.huawei.featurelayer.featureframework.system.SysFeatureVersionController;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;
import com.huawei.featurelayer.featureframework.utils.concurrent.FLSingleExecutor;
import com.huawei.featurelayer.featureframework.version.AbsFeatureVersionController;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.io.File;

public class DispatchServiceConnection implements ServiceConnection {
    private static final String TAG = "DSC";
    private final AppVersionController mVersionController;
    private final Context mHostContext;

    /**
     * Created on the first system feature and kept for later ones; it stays null while no system
     * feature manager is available, and creation is retried on the next system feature.
     */
    private SysFeatureVersionController mSysFeatureVersionController = null;

    DispatchServiceConnection (AppVersionController controller, Context context){
        mVersionController = controller;
        mHostContext = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        FLLog.i(TAG, "onServiceConnected " + hashCode());

        IFeatureDispatchService iFeatureDispatchService = IFeatureDispatchService.Stub.asInterface(service);

        FLSingleExecutor executor = mVersionController.getFLSingleExecutor();
        FLLog.i(TAG, "onServiceConnected getDequeTaskNum " + executor.getDequeTaskNum());
        // Only queues work when the executor has nothing waiting; a connection that arrives while
        // tasks are pending is unbound instead of adding another run.
        if(executor.getDequeTaskNum() <= 0) {
            VersionUpdateRunnable runnable = new VersionUpdateRunnable(iFeatureDispatchService);
            executor.execute(runnable);
        } else {
            try {
                mHostContext.unbindService(this);
            } catch (RuntimeException e) {
                FLLog.w(TAG, "onServiceConnected unbindService exception", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        FLLog.i(TAG, "onServiceDisconnected " + hashCode());
    }

    @Override
    public void onBindingDied(ComponentName name) {
        FLLog.i(TAG, "onBindingDied " + hashCode());
    }

    private boolean isSystemFeature(String featureName){
        // Plain substring test, so any name that contains the system marker anywhere is routed to
        // the system cache and controller.
        return featureName.contains(Constant.SYSTEM_FEATURE);
    }

    private void updateFeatures(IFeatureDispatcher service) throws RemoteException, RuntimeException {
        String[] featureNames = service.getFeatureFileNames(mHostContext.getPackageName());
        // With no names, nothing is reported back to the dispatcher.
        if(featureNames == null || featureNames.length == 0) {
            FLLog.i(TAG, "updateFeatures features is empty");
        } else {
            int size = featureNames.length;
            // Kept parallel to featureNames; a slot stays false for each file that was skipped or
            // failed to install.
            boolean[] results = new boolean[size];
            FLLog.i(TAG, "updateFeatures feature length:" + size);

            File appCachePath = mVersionController.getCachePath();
            File systemCachePath = new File(Constant.SYSTEM_FEATURE_INSTALL_PATH);
            FeatureChecker featureChecker = new FeatureChecker(mHostContext,mHostContext.getPackageName());
            for (int i = 0; i < size; i++) {
                String featureName = featureNames[i];
                // The descriptor is fetched for every name, even when no controller exists;
                // updateOneFeatures closes it in that case.
                ParcelFileDescriptor pfd = service.getFeatureFile(featureName);

                boolean systemFeature = isSystemFeature(featureName);
                File cachePath = systemFeature ? systemCachePath : appCachePath;
                AbsFeatureVersionController controller = getFeatureVersionController(systemFeature);

                results[i] = updateOneFeatures(featureName,pfd,cachePath,featureChecker, controller);

            }

            // Each name is reported with its outcome only after the whole batch; a remote or
            // runtime failure partway through skips this report.
            service.sendInstallFeatureResults(featureNames,results);
        }
    }
    private AbsFeatureVersionController getFeatureVersionController(boolean systemFeature) {
        AbsFeatureVersionController controller;
        if(systemFeature){
            if(mSysFeatureVersionController == null){
                IFeatureManager featureManager = SysFeatureVersionController.getSysFeatureManager();
                if(featureManager != null){
                    mSysFeatureVersionController = new SysFeatureVersionController(featureManager);
                }
            }
            controller = mSysFeatureVersionController;
        } else {
            controller = mVersionController;
        }
        return controller;
    }

    private boolean updateOneFeatures(String featureName, ParcelFileDescriptor pfd, File parentCache, FeatureChecker featureChecker, AbsFeatureVersionController controller) throws RemoteException, RuntimeException {
        boolean updateVersionRet = false;
        // A null controller means no system feature manager was available for a system feature;
        // the file is not copied and its result stays false.
        if(controller != null){
                //复制文件
            File newFeature = copyAndCheckFeature(parentCache,featureName,pfd,featureChecker);
            if(newFeature != null){
                FeatureVersion featureVersion = installFeature(parentCache, newFeature, featureName);
                if(featureVersion != null){
                    // The returned result shows whether the controller accepted the version, not
                    // only whether the file was installed.
                    updateVersionRet = controller.addFeatureVersionIfNeeded(featureVersion);
                    if(updateVersionRet){
                        FLLog.i(TAG, "update success for " + featureVersion);
                    }else {
                        FLLog.w(TAG, "update fail for " + featureVersion);
                    }
                }
            }
        } else {
            FileUtil.closeQuietly(pfd);
        }
        return updateVersionRet;
    }

    private File copyAndCheckFeature(File parentCache, String featureName, ParcelFileDescriptor pfd, FeatureChecker featureChecker) {
        File newFeature;
        // mkdirs returns false both on failure and when the folder already exists, so existence is
        // checked before giving up.
        if (!parentCache.mkdirs() && !parentCache.exists()) {
            FLLog.e(TAG, "copyAndCheckFeature path not exist: " + parentCache.getAbsolutePath());

            newFeature = null;
        } else {
            newFeature = new File(parentCache, featureName);
            // The copy lands directly under the cache folder with the dispatched name;
            // installFeature moves it into its version folder later.
            boolean success = FileUtil.copyFileFromPfd(pfd, newFeature);
            if (!success) {
                FLLog.e(TAG, "copyAndCheckFeature copy fail: " + featureName);

                newFeature = null;
            } else{
                FLLog.i(TAG, "copyAndCheckFeature " + newFeature.getAbsolutePath());
                // A file that fails the check is deleted, so it is never parsed or registered.
                boolean isLegal = featureChecker.check(newFeature);
                if(!isLegal){
                    boolean delete = newFeature.delete();
                    FLLog.w(TAG, "copyAndCheckFeature check failed for " + featureName + ", delete success ? " + delete);

                    newFeature = null;
                }
            }
        }
        return newFeature;
    }

    private FeatureVersion installFeature(File cachePath, File newFeature, String featureName) {
        FeatureVersion featureVersion;

        // Parsing the copied package yields the version, whose sub path names the folder the file
        // is moved into.
        FeatureParseInfo fpi = FeatureParseInfoFactory
                .createFeatureInfoFromApk(newFeature.getAbsolutePath(), false);

        if(fpi == null){
            boolean delete = newFeature.delete();
            FLLog.w(TAG, "installFeature get FeatureParseInfo failed for " + featureName + ", delete success ? " + delete);

            featureVersion = null;
        }else {
            featureVersion = fpi.getVersion();

            String subPath = featureVersion.buildSubPath();
            File file = new File(cachePath, subPath);
            // The mkdir result is only logged; a folder that already exists is fine, and success
            // is judged afterwards by whether dest exists.
            boolean mkSubPath = file.mkdir();
            File dest = new File(file, Constant.BASE_FPK);
            // An installed file for this exact version is never replaced; the new copy is deleted
            // and null is returned, so the controller is not asked to add it.
            if(dest.exists()){
                boolean delete = newFeature.delete();
                FLLog.w(TAG, "dest file newFeature is already exist for " + dest.getName() + ", delete " + delete + " for " + featureName);
                featureVersion = null;
            } else{
                boolean rename = newFeature.renameTo(dest);
                FLLog.i(TAG, "mkSubPath " + mkSubPath + ", rename " + rename + " for " + featureName);

                // Success is judged by whether the destination exists, not by the rename return
                // value; on success the version's path points at the moved file.
                if(dest.exists()){
                    featureVersion.setPath(dest.getAbsolutePath());
                } else{
                    featureVersion = null;
                }
            }
        }
        return featureVersion;
    }

    private class VersionUpdateRunnable implements Runnable {
        private final IFeatureDispatchService mFeatureDispatchService;

        VersionUpdateRunnable(IFeatureDispatchService featureDispatchService){
            mFeatureDispatchService = featureDispatchService;
        }

        @Override
        public void run() {
            try {
                // The dispatcher is requested per host package; a null binder ends the run early,
                // and the finally block still unbinds.
                IBinder iBinder = mFeatureDispatchService.getFeatureDispatcher(mHostContext.getPackageName());
                if(iBinder == null){
                    FLLog.e(TAG, "updateFeatures iBinder is null");
                    return;
                }
                IFeatureDispatcher service = IFeatureDispatcher.Stub.asInterface(iBinder);

                updateFeatures(service);

            } catch (RemoteException e) {
                FLLog.e(TAG, "updateFeatures RemoteException", e);
            } catch (RuntimeException e) {
                FLLog.e(TAG, "updateFeatures RuntimeException", e);
            } finally {
                try {
                    // Runs after success, an early return or any caught failure, and releases the
                    // binding made in handleNewAppFeatureDownloaded.
                    mHostContext.unbindService(DispatchServiceConnection.this);
                } catch (RuntimeException e) {
                    FLLog.w(TAG, "run unbindService exception", e);
                }
            }
        }

    }

}
