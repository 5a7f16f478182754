/*
 * Tracks the feature versions installed for a host app and keeps them current. The constructor
 * loads versions from the cache folder, and in a system-service host it also loads them from a
 * built-in JSON list. It then starts one background thread. In a system-service host that thread
 * waits for the activity manager service and then registers the version and package receivers. In
 * an app host it registers the version receiver, binds the dispatch service to pull downloaded
 * features, and later prunes older versions. The receivers call back into the handle methods, and
 * DispatchServiceConnection uses this controller's single executor and cache path to install
 * features.
 */
package com.huawei.featurelayer.featureframework.app.version;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import com.huawei.featurelayer.featureframework.IFeatureManager;
import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.service.FeatureDispatchService;
import com.huawei.featurelayer.featureframework.system.SysFeatureVersionController;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.ReflectUtil;
import com.huawei.featurelayer.featureframework.utils.concurrent.FLSingleExecutor;
import com.huawei.featurelayer.featureframework.version.AbsFeatureVersionController;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppVersionController extends AbsFeatureVersionController {
    private static final String TAG = "VC";

    /**
     * Upper bound of the retry counter in RegisterRunnable; because the loop tests count <= 30,
     * the activity manager is polled up to 31 times.
     */
    private static final int SYSTEM_SERVICE_REGISTER_MAX_TIMES = 30;

    /**
     * The first wait before polling; later waits use the period below, so the worst case is 5000 +
     * 30 * 2000 = 65000 ms before the receivers are registered.
     */
    private static final long SYSTEM_SERVICE_REGISTER_DELAY = 5000;

    private static final long SYSTEM_SERVICE_REGISTER_PERIOD = 2000;

    private static final long DELETE_OLD_VERSION_DELAY = 2000;

    private static final String FEATURE_PATH = "feature";

    /**
     * Shared with every DispatchServiceConnection this controller creates; its pending task count
     * decides whether another update run is queued.
     */
    private final FLSingleExecutor mFLSingleExecutor = new FLSingleExecutor();

    /**
     * Lazily filled asset listing of the built-in features; null means the assets have not been
     * listed yet.
     */
    private ArrayList<String> mBuildInNames = null;

    private BroadcastReceiver mVersionUpdateReceiver;

    private BroadcastReceiver mFeatureFrameworkChangedReceiver;

    public AppVersionController(IAppFeatureManager featureManager) {
        super(featureManager);
        init();
    }

    private void init() {
        long start = System.currentTimeMillis();

        // Receiver setup runs on a new thread in both branches, so the constructor does not wait
        // through the sleeps those runnables make.
        if (mFeatureManager.isSystemService()) {
            getFeatureVersionFromJson(Constant.BUILDIN_SYSTEM_SERVICE_FEATURES,true);
            FLLog.i(TAG,"registerReceiver delayed " + SYSTEM_SERVICE_REGISTER_DELAY);
            new Thread(new RegisterRunnable(),"registerReceiver").start();
        } else {
            new Thread(new InitRunnable(), "InitRunnable").start();
        }

        // This runs on the constructor thread for both host types, so cached versions are loaded
        // before the constructor returns.
        File cachePath = getCachePath();
        getFeatureVersionFromCache(cachePath);

        long end = System.currentTimeMillis();
        FLLog.i(TAG,"init cost in millis: "+ (end -start));
    }

    private class RegisterRunnable implements Runnable {
        @Override
        public void run() {
            int count = 0;
            // Polls for the activity manager service through reflection until it is non-null or
            // the counter passes the limit; the receivers below are registered in either case.
            while (count <= SYSTEM_SERVICE_REGISTER_MAX_TIMES){
                try {
                    long delayed;
                    if(count == 0){
                        delayed = SYSTEM_SERVICE_REGISTER_DELAY;
                    } else {
                        delayed = SYSTEM_SERVICE_REGISTER_PERIOD;
                        FLLog.i(TAG,"ams is null, try again delayed " + delayed + ", times " + count);
                    }
                    // An interrupted sleep is only logged, so the poll still happens and the loop
                    // carries on.
                    Thread.sleep(delayed);
                } catch (InterruptedException e) {
                    FLLog.w(TAG,"RegisterRunnable",e);
                }
                count++;
                Object ams = null;
                try {
                    ams = ReflectUtil.invoke(ActivityManager.class,null,"getService", new Class[0]);
                } catch (Exception e){
                    FLLog.w(TAG,"get ams is Exception",e);
                }

                if(ams != null){
                    FLLog.i(TAG,"ams is not null: " + ams);
                    break;
                }
            }

            registerVersionReceiver();
            registerPackageReceiver();
        }
    }

    /**
     * App-host startup: listen for download broadcasts, pull any features already waiting in the
     * dispatch service, then prune older versions after a delay.
     */
    private class InitRunnable implements Runnable {

        @Override
        public void run() {
            registerVersionReceiver();
            handleNewAppFeatureDownloaded(null);
            FLLog.i(TAG,"deleteOldVersions in " + DELETE_OLD_VERSION_DELAY);
            try {
                // bindService returns at once and the update runs later on the executor, so
                // pruning is only postponed by DELETE_OLD_VERSION_DELAY and is not ordered after
                // the update.
                Thread.sleep(DELETE_OLD_VERSION_DELAY);
            } catch (InterruptedException e) {
                FLLog.w(TAG,"DeleteRunnable", e);
            }
            deleteOldVersions();
        }
    }

    @Override
    public void release(){
        super.release();
        unregisterReceiver();
    }

    File getCachePath(){
        return ((IAppFeatureManager) mFeatureManager).getCachePath();
    }

    void registerVersionReceiver(){
        try {
            FLLog.i(TAG,"registerVersionReceiver for " + mHostContext.getPackageName());
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constant.OUT_NEW_FEATURE_DOWNLOADED);
            mVersionUpdateReceiver = new VersionUpdateReceiver(this);
            // Registered with the update permission, so only senders holding it can deliver the
            // download broadcast to this receiver.
            mHostContext.registerReceiver(mVersionUpdateReceiver, filter,
                    Constant.PERMISSION_UPDATE_SIGNATURE,null);
        } catch (RuntimeException e){
            FLLog.e(TAG,"registerVersionReceiver", e);
        }
    }

    void registerPackageReceiver(){
        try {
            FLLog.i(TAG,"registerPackageReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI, so without this data scheme the filter
            // would match none of them.
            filter.addDataScheme("package");
            mFeatureFrameworkChangedReceiver = new FeatureFrameworkChangedReceiver(this);
            mHostContext.registerReceiver(mFeatureFrameworkChangedReceiver, filter);
        } catch (RuntimeException e){
            FLLog.e(TAG,"registerPackageReceiver", e);
        }
    }

    /**
     * Each field is cleared after it is unregistered so a second call skips it; a receiver that
     * was never created stays null and is skipped.
     */
    private void unregisterReceiver() {
        if(mVersionUpdateReceiver != null){
            mHostContext.unregisterReceiver(mVersionUpdateReceiver);
            mVersionUpdateReceiver = null;
        }
        if(mFeatureFrameworkChangedReceiver != null){
            mHostContext.unregisterReceiver(mFeatureFrameworkChangedReceiver);
            mFeatureFrameworkChangedReceiver = null;
        }
    }

    void handleFeatureFrameworkChanged(Intent intent) {
        FLLog.i(TAG,"handleFeatureFrameworkChanged");
        try {
            // Does nothing when no system feature manager is available; each call builds a new
            // controller rather than keeping one.
            IFeatureManager featureManager = SysFeatureVersionController.getSysFeatureManager();
            if (featureManager != null) {
                SysFeatureVersionController controller = new SysFeatureVersionController(featureManager);
                controller.featureFrameworkChanged(mHostContext);
            }
        } catch (RuntimeException e){
            FLLog.e(TAG,"handleFeatureFrameworkChanged RuntimeException", e);
        }
    }

    @Override
    protected File getFeatureFile(FeatureVersion requireVersion) {
        // When the in-memory map has no match, the cache folder for this package is scanned and
        // the lookup is retried only if the scan reports success; otherwise null is returned.
        File file = super.getFeatureFile(requireVersion);
        if(file == null){
            boolean success = getFeatureVersionFromCacheByPkg(getCachePath(), requireVersion.getPkg());
            if (success) {
                file = super.getFeatureFile(requireVersion);
            }
        }
        return file;
    }

    FLSingleExecutor getFLSingleExecutor(){
        return mFLSingleExecutor;
    }

    void handleNewAppFeatureDownloaded(Intent intent) {
        FLLog.i(TAG,"handleNewAppFeatureDownloaded");
        Intent service = new Intent();
        // Explicit component in the framework package; BIND_AUTO_CREATE starts the service if
        // needed, and each call makes a new connection that unbinds itself after its update run or
        // when it is turned away.
        service.setClassName(Constant.FEATURE_FRAMEWORK_PKG, FeatureDispatchService.class.getCanonicalName());
        service.setPackage(Constant.FEATURE_FRAMEWORK_PKG);
        try {
            mHostContext.bindService(service, new DispatchServiceConnection(this,mFeatureManager.getHostContext()), Context.BIND_AUTO_CREATE);
        } catch (Exception e){
            FLLog.w(TAG,"bindFeatureService fail",e);
        }
    }

    @Override
    protected IFeatureManager getFeatureManager(){
        return mFeatureManager;
    }

    @Override
    protected boolean isBuildIn(FeatureVersion feature) {
        boolean buildIn;
        // System-service hosts use the parent's rule; app hosts count a feature as built in when
        // the assets feature folder holds a file named by its sub path plus the FPK suffix.
        if(mFeatureManager.isSystemService()){
            buildIn = super.isBuildIn(feature);
        } else{
            ArrayList<String> buildInNames = getBuildInNames();

            buildIn = buildInNames.contains(feature.buildSubPath() + Constant.FPK_SUFFIX);
        }
        return buildIn;
    }

    private ArrayList<String> getBuildInNames() {
        // The first result is kept even when listing failed or returned nothing, so the assets are
        // listed at most once per controller.
        if(mBuildInNames != null){
            return mBuildInNames;
        }
        AssetManager assetManager = mHostContext.getAssets();
        String[] features = null;
        try {
            features = assetManager.list(FEATURE_PATH);
        } catch (IOException e) {
            FLLog.e(TAG,"list file error");
        }
        mBuildInNames = new ArrayList<>();
        if(features == null || features.length == 0){
            FLLog.i(TAG,"features is empty");
        }else {
            mBuildInNames.addAll(Arrays.asList(features));
        }
        return mBuildInNames;
    }


    private void deleteOldVersions() {
        final List<FeatureVersion> toDeleteFeatures = new ArrayList<>();
        final VersionComparator comparator = new VersionComparator();

        // Only the collection step holds the map lock; the file deletions run after the lock is
        // released, so code that reads the map is not held up by disk work.
        synchronized (mFeatureVersionMap) {
            FLLog.i(TAG,"deleteOldVersions");
            for (List<FeatureVersion> list : mFeatureVersionMap.values()) {
                toDeleteFeatures.addAll(getToDeleteFeatures(list,comparator));
            }
        }

        int size = toDeleteFeatures.size();
        for (int i = 0; i < size; i++) {
            toDeleteFeatures.get(i).delete();
        }
    }

}
