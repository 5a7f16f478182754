/*
 * Keeps a cache of features loaded through the feature framework, keyed by class name, and a map
 * from sub-feature process names to the stub services attached to them. loadFeature asks the
 * framework only on a cache miss. releaseFeature hands the cached entry back to the framework and
 * then drops it. attach2ProxyService and detachFromProxyService maintain the process-to-stub map.
 * When a detach leaves a process with no stubs, that process is removed from the map and also from
 * a key-value file stored under the directory given at creation.
 */
package com.huawei.featurelayer.featureframework.app.ui.service;

import android.content.ComponentName;
import android.util.ArraySet;

import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.app.ui.UIConstant.ServiceConstant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * RemoteControllerUtil
 */
public class RemoteControllerUtil {
    /*
     * log tag
     */
    private static final String TAG = "RCU";

    /**
     * Used only as the parent directory of the storage file that updateStorageFile rewrites.
     */
    private File mCacheFile = null;
    /**
     * Each key maps to a non-empty set of stub components, because detachFromProxyService drops a
     * key as soon as its set becomes empty.
     */
    private HashMap<String, ArraySet<ComponentName>> mProcessName2StubService = new HashMap<>();
    /**
     * Keyed by class name alone, so two packages that use the same class name share one entry.
     */
    private HashMap<String, IFeature> mIFeatures = new HashMap<>();

    private IFeatureFramework mFeatureFramework;

    private RemoteControllerUtil(IFeatureFramework featureFramework, File cacheDir) {
        mFeatureFramework = featureFramework;
        mCacheFile = cacheDir;
    }

    /**
     * newInstance
     * @param featureFramework
     * @param file cache directory
     * @return RemoteControllerUtil
     */
    public static RemoteControllerUtil newInstance(IFeatureFramework featureFramework, File file) {
        return new RemoteControllerUtil(featureFramework, file);
    }

    /**
     * load feature handling
     * @param packageName packageName
     * @param className className
     */
    public void loadFeature(String packageName, String className) {
        FLLog.d(TAG, "loadFeature need load feature: " + className);
        IFeature iFeature = mIFeatures.get(className);
        if (iFeature == null) {
            // Whatever the framework returns is stored, null included; a stored null reads back as
            // a miss, so the next call asks the framework again.
            iFeature = mFeatureFramework.loadFeature(packageName, className);
            mIFeatures.put(className, iFeature);
        }
    }

    /**
     * releaseFeature handling
     * @param stubService stubService
     */
    public void releaseFeature(ComponentName stubService) {
        String className = stubService.getClassName();
        IFeature iFeature = mIFeatures.get(className);
        // The cached entry is removed only after the framework has been asked to release it.
        mFeatureFramework.releaseFeature(iFeature);
        mIFeatures.remove(className);
    }

    /**
     * attach a stub RemoteService to the sub feature process
     *
     * @param processName   sub feature processName
     * @param stubService stub ProxyService
     */
    public void attach2ProxyService(String processName, ComponentName stubService) {
        FLLog.d(TAG, "attach2ProxyService processesName: " + processName + " StubService: " + stubService.getClassName());
        // The set is created on the first stub for a process; because it is an ArraySet, attaching
        // the same stub twice leaves one entry.
        if (mProcessName2StubService.get(processName) == null) {
            ArraySet<ComponentName> stubServices = new ArraySet<>();
            mProcessName2StubService.put(processName, stubServices);
        }
        mProcessName2StubService.get(processName).add(stubService);
    }

    /**
     * detach a stub RemoteService to the sub feature process
     *
     * @param stubService stub service
     */
    public void detachFromProxyService(ComponentName stubService) {
        // Collects only the processes whose last stub is removed by this call; processes that
        // still have stubs keep their storage entry.
        HashSet<String> unmapProcesses = new HashSet<>();
        // Entries are removed through the iterator, so the map can shrink during the scan without
        // a ConcurrentModificationException.
        Iterator<Map.Entry<String, ArraySet<ComponentName>>> i = mProcessName2StubService.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry<String, ArraySet<ComponentName>> entry = i.next();
            ArraySet<ComponentName> stubServices = entry.getValue();
            // The stub is removed from every process set that holds it, not just the first match.
            if (stubServices.remove(stubService)) {
                // Example: a process mapped to {A, B} keeps {B} after A is detached and is left
                // alone; detaching B then empties the set, drops the key and schedules a storage
                // update.
                if (stubServices.size() == 0) {
                    unmapProcesses.add(entry.getKey());
                    i.remove();
                }
            }
        }

        // Skips reading and writing the file when no process lost its last stub.
        if (!unmapProcesses.isEmpty()) {
            updateStorageFile(unmapProcesses);
        }
    }

    private void updateStorageFile(HashSet<String> unmapProcesses) {
        HashMap<String, String> storage = new HashMap<>();
        // The stored map is read and merged into a new local HashMap, so the removals below work
        // on that local map.
        storage.putAll(FileUtil.readHashMapFromFile(new File(mCacheFile, ServiceConstant.STORAGE_FILE_NAME + ServiceConstant.PROXYSERVICE_FILE_INDEX)));
        Iterator<String> iter = unmapProcesses.iterator();
        while(iter.hasNext()) {
            String processName = iter.next();
            storage.remove(processName);
        }
        // The whole map is written back to the same file, so entries for other processes are kept.
        FileUtil.writeHashMapToFile(new File(mCacheFile, ServiceConstant.STORAGE_FILE_NAME + ServiceConstant.PROXYSERVICE_FILE_INDEX), storage);
    }
}
