/*
 * Routes service start requests inside the feature framework's package. An intent either names a
 * target to run in this process, which goes to a ServiceDispatcher, or is forwarded to a stub
 * service chosen for its process name. Subclasses set mRemoteServiceName in onCreate and act as
 * stubs; without it an instance acts as the proxy. Mappings from process name to stub persist in
 * cache-directory files, one per stub index plus one for the proxy: they are written on first
 * start, read when picking a stub, and emptied on restart or destroy. A destroyed stub sends a
 * check-to-stop request.
 */
package com.huawei.featurelayer.featureframework.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.UIConstant.ServiceConstant;
import com.huawei.featurelayer.featureframework.app.ui.service.ServiceDispatcher;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Proxy Service is defined for dispatching service to different process.
 *
 */
public class ProxyService extends Service{
    private static final String TAG = "ProxyService";
    /**
     * Null until the first start that carries a target intent, so it marks whether the one-time
     * setup in onStartCommand has run; mServiceDispatcher is created right after it.
     */
    private IFeatureFramework mFeatureFramework = null;
    private ServiceDispatcher mServiceDispatcher = null;
    /**
     * Null for the proxy itself; stub subclasses set it to their canonical class name, whose last
     * character becomes the storage file index.
     */
    private String mRemoteServiceName = null;

    /**
     * Must run before the first onStartCommand, because the first-start branch and the storage
     * index both read the name; the subclasses call it in onCreate.
     */
    void setRemoteServiceName(String remoteServiceName) {
        mRemoteServiceName = remoteServiceName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is driven only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRemoteServiceName == null) {
            FLLog.d(TAG, "onDestroy ProxyService");
        } else {
            FLLog.d(TAG, "onDestroy " + mRemoteServiceName);
        }
        // Empties this instance's storage file, so a dead stub's process mapping is no longer
        // counted as in use.
        handleServiceDestroyed();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FLLog.d(TAG, "onStartCommand intent: " + intent + " flags: " + flags + " startId: " + startId);
        int ret = START_STICKY;
        // A null intent comes from a sticky restart by the system; nothing is redone and the
        // service is not made sticky again.
        if (intent == null) {
            ret = START_NOT_STICKY;
        } else {
            boolean checkServiceToStop = intent.getBooleanExtra(ServiceConstant.EXTRA_CHECK_TO_STOPSERVICE, false);
            // Check-to-stop requests come from a destroyed stub. The service stops only if a
            // dispatcher exists and reports no services, and the request never makes it sticky.
            if (checkServiceToStop) {
                if (mServiceDispatcher != null) {
                    if(!mServiceDispatcher.existsService()) {
                        FLLog.d(TAG, "onStartCommand stopSelf");
                        stopSelf();
                    }
                }
                ret = START_NOT_STICKY;
            } else {
                boolean isRemoteService = mRemoteServiceName != null;
                Intent targetIntent = intent.getParcelableExtra(ServiceConstant.EXTRA_TARGET_INTENT);
                // A start without a target intent is treated as a restart: this instance's storage
                // file is emptied and START_STICKY is returned without dispatching.
                if (targetIntent == null) {
                    FLLog.e(TAG, "target Intent is null, service may restart, clear the storage file");
                    handleServiceRestarted();
                    return ret;
                }
                String processName = intent.getStringExtra(ServiceConstant.EXTRA_PROCESSES_NAME);
                boolean isLocalService = intent.getBooleanExtra(ServiceConstant.EXTRA_IS_LOCAL_SERVICE, false);
                // One-time setup: the storage file is reset or seeded before connecting, and the
                // dispatcher needs the connected framework, so these steps must keep this order.
                if (mFeatureFramework == null) {
                    if (isRemoteService) {
                        FLLog.d(TAG, "handleRemoteServiceFirstStarted processesName: " + processName);
                        handleRemoteServiceFirstStarted(processName);
                    } else {
                        FLLog.d(TAG, "handleProxyServiceFirstStarted");
                        handleProxyServiceFirstStarted();
                    }
                    mFeatureFramework = FeatureEntry.connect(this.getApplication());
                    mServiceDispatcher = ServiceDispatcher.newInstance((IAppFeatureManager)mFeatureFramework, this);
                }
                // Local requests, including those forwarded by startStubService with the flag set
                // to true, go to the dispatcher, and its return value becomes the start mode; all
                // others are handed to a stub.
                if (isLocalService) {
                    FLLog.i(TAG, "dispatchService " + targetIntent.getComponent());
                    ret = mServiceDispatcher.dispatchService(intent, true);
                } else {
                    int command = intent.getIntExtra(ServiceConstant.EXTRA_COMMAND, 0);
                    Bundle extrasBundle = intent.getExtras();
                    startStubService(intent, processName, command, extrasBundle);
                }
            }
        }
        return ret;
    }

    /**
     * Picks the stub for processName: the proxy's own file first, then the files of running stubs,
     * then a free stub. Example: with nothing recorded and stubs prefix+1 and prefix+2 in use,
     * prefix+3 is chosen. Only a fallback to STUB_SERVICE_IN_FFK is written to the proxy file.
     */
    private void startStubService(Intent intent, String processName, int command, Bundle extrasBundle) {
        FLLog.i(TAG, "startStubService");
        HashMap<String, String> usedRemoteService = getUsedStubServicesFromRunning();

        // The storage file is independent for proxyService
        HashMap<String, String> usedRemoteProxyService = new HashMap<String, String>();
        usedRemoteProxyService.putAll(FileUtil.readHashMapFromFile(new File(this.getCacheDir(), ServiceConstant.STORAGE_FILE_NAME + ServiceConstant.PROXYSERVICE_FILE_INDEX)));
        String runStubService = usedRemoteProxyService.get(processName);
        if (runStubService == null) {
            runStubService = usedRemoteService.get(processName);
        }
        if (runStubService == null) {
            runStubService = getStubService(usedRemoteService);
            // Stubs record their own mapping in handleRemoteServiceFirstStarted, so the proxy file
            // only has to hold the fallback entries.
            if (runStubService.equals(ServiceConstant.STUB_SERVICE_IN_FFK)) {
                usedRemoteProxyService.put(processName, runStubService);
                FileUtil.writeHashMapToFile(new File(this.getCacheDir(), ServiceConstant.STORAGE_FILE_NAME + ServiceConstant.PROXYSERVICE_FILE_INDEX),
                        usedRemoteProxyService);
            }
        }
        FLLog.d(TAG, "Target Service processName--->Run Stub Service: " + processName + "--->" + runStubService);
        startStubService(runStubService, intent, command, extrasBundle);
    }

    /**
     * The whole incoming intent is wrapped as the target extra, then all of its extras are merged
     * in, so keys present in extrasBundle replace the target and command put just before.
     */
    private void startStubService(String stubServiceName, Intent targetIntent, int command, Bundle extrasBundle) {
        ComponentName stubCompName = new ComponentName(Constant.FEATURE_FRAMEWORK_PKG, stubServiceName);
        Intent startIntent = new Intent();
        startIntent.setComponent(stubCompName);
        startIntent.putExtra(ServiceConstant.EXTRA_TARGET_INTENT, targetIntent);
        startIntent.putExtra(ServiceConstant.EXTRA_COMMAND, command);
        if (extrasBundle != null) {
            startIntent.putExtras(extrasBundle);
        }
        // Set after putExtras so the copied extras cannot override it; the receiving stub then
        // takes the dispatch branch instead of forwarding again.
        startIntent.putExtra(ServiceConstant.EXTRA_IS_LOCAL_SERVICE, true);
        startService(startIntent);
    }

    /**
     * Returns the lowest-numbered stub whose name is not a value in usedRemoteService. It falls
     * back to STUB_SERVICE_IN_FFK when all MAX_COUNT_STUB_SERVICE stubs are taken or the count is
     * below one.
     */
    private String getStubService(HashMap<String, String> usedRemoteService) {
        String freeStubService = ServiceConstant.STUB_SERVICE_IN_FFK;
        for(int i = 1; i <= ServiceConstant.MAX_COUNT_STUB_SERVICE; i++) {
            String service = ServiceConstant.STUB_SERVICE_IN_SUB_PROCESSES_PRE + i;
            if (!usedRemoteService.containsValue(service)) {
                freeStubService = service;
                break;
            }
        }
        return freeStubService;
    }

    /**
     * Builds the union of the mapping files of stub processes now running. A process name with the
     * stub prefix is cut to its last character, so a name ending in 3 reads STORAGE_FILE_NAME + 3,
     * and only single-character indices work. On a duplicate process name the later file wins.
     */
    private HashMap<String, String> getUsedStubServicesFromRunning() {
        ArrayList<String> usedRemoteServiceId = new ArrayList<String>();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : appList) {
            // only the framework's remote stub processes are of interest
            if (app.processName.contains(ServiceConstant.STUB_PROCESSES_NAME_PRE)) {
                String subProcessId = app.processName.substring(app.processName.length()-1);
                FLLog.d(TAG, "getUsedStubServicesFromRunning RemoteService" + subProcessId);
                usedRemoteServiceId.add(subProcessId);
            }
        }

        HashMap<String, String> usedRemoteService = new HashMap<String, String>();
        int runningRemoteServiceCount = usedRemoteServiceId.size();
        for (int i = 0; i < runningRemoteServiceCount; i++) {
            HashMap<String, String> subUsedRemoteService = FileUtil.readHashMapFromFile(new File(this.getCacheDir(),
                    ServiceConstant.STORAGE_FILE_NAME + usedRemoteServiceId.get(i)));
            if (subUsedRemoteService.isEmpty()) {
                FLLog.i(TAG, "getUsedStubServicesFromRunning map empty RemoteService" + usedRemoteServiceId.get(i));
                continue;
            }
            usedRemoteService.putAll(subUsedRemoteService);
        }
        return usedRemoteService;
    }

    private void handleProxyServiceFirstStarted() {
        clearStorageFile(ServiceConstant.PROXYSERVICE_FILE_INDEX);
    }

    /**
     * Overwrites this stub's file with a single entry mapping processName to this stub's name; for
     * example, a name ending in 5 writes STORAGE_FILE_NAME + 5.
     */
    private void handleRemoteServiceFirstStarted(String processName) {
        String storageIdx = mRemoteServiceName.substring(mRemoteServiceName.length()-1);
        HashMap<String, String> usedRemoteService = new HashMap<String, String>();
        usedRemoteService.put(processName, mRemoteServiceName);
        FileUtil.writeHashMapToFile(new File(this.getCacheDir(), ServiceConstant.STORAGE_FILE_NAME + storageIdx),
                usedRemoteService);
    }

    private void handleServiceRestarted() {
        // PROXYSERVICE_FILE_INDEX for ProxyService, otherwise the stub's own digit.
        clearStorageFile(mRemoteServiceName != null, mRemoteServiceName);
    }

    /**
     * The flag is read by the check-to-stop branch of onStartCommand in the receiving service.
     */
    private void notifyProxyServiceCheckToStop() {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(Constant.FEATURE_FRAMEWORK_PKG,
                ServiceConstant.STUB_SERVICE_IN_FFK);
        intent.setComponent(componentName);
        intent.putExtra(ServiceConstant.EXTRA_CHECK_TO_STOPSERVICE, true);
        startService(intent);
    }

    private void handleServiceDestroyed() {
        clearStorageFile(mRemoteServiceName != null, mRemoteServiceName);
        if (mRemoteServiceName != null) {
            notifyProxyServiceCheckToStop();
        }
    }

    /**
     * Uses the proxy index unless this is a stub with a name, in which case the name's last
     * character is the index.
     */
    private void clearStorageFile(boolean isRemoteService, String remoteServiceName) {
        String storageIdx = ServiceConstant.PROXYSERVICE_FILE_INDEX;
        if (isRemoteService && remoteServiceName != null) {
            storageIdx = remoteServiceName.substring(remoteServiceName.length()-1);
        }
        clearStorageFile(storageIdx);
    }

    private void clearStorageFile(String storageIdx) {
        // Empties the file by writing an empty string; the file itself stays in the cache
        // directory.
        FileUtil.writeStringToFile(new File(this.getCacheDir(), ServiceConstant.STORAGE_FILE_NAME + storageIdx), "");
    }
}
