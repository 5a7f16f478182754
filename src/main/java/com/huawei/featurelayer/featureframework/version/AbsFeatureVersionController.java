/*
 * Keeps a registry, per package, of the feature versions read from JSON lists and from cache
 * directories named "package@version". It uses that registry to turn a package into the file of
 * the highest registered version that meets the version the feature manager requires. Every loader
 * registers entries through addFeatureVersion, which rejects an entry whose package and version
 * are already registered. Each method here that reads or changes the map does so while holding the
 * map's lock. addFeatureVersionIfNeeded registers a new version and then deletes the older
 * installs that share its major number, sparing built-in and currently loaded ones.
 */
package com.huawei.featurelayer.featureframework.version;

import android.content.Context;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.IFeatureManager;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 版本管理逻辑抽象
 *
 */
public abstract class AbsFeatureVersionController {
    private static final String TAG = "AFVC";

    /**
     * Versions that pruning removes from the map are also removed from this list.
     */
    protected final ArrayList<FeatureVersion> mInstalledVersions = new ArrayList<FeatureVersion>();
    /**
     * Keyed by package name. Each list holds versions that are distinct by package and version. A
     * list stays in insertion order until getToDeleteFeatures sorts it in place.
     */
    protected final HashMap<String, ArrayList<FeatureVersion>> mFeatureVersionMap
        = new HashMap<String, ArrayList<FeatureVersion>>();
    private static class FpkFilenameFilter implements FilenameFilter {
        private final String mPkg;
        FpkFilenameFilter(String pkg) {
            mPkg = pkg;
        }

        public boolean accept(File dir, String name) {
            return name.startsWith(mPkg + FeatureVersion.FEATURE_SPLIT);
        }
    }

    protected final IFeatureManager mFeatureManager;
    protected final Context mHostContext;

    public AbsFeatureVersionController(IFeatureManager featureManager) {
        mFeatureManager = featureManager;
        mHostContext = featureManager.getHostContext();
    }

    protected abstract IFeatureManager getFeatureManager();

    public void release() {
        synchronized (mFeatureVersionMap) {
            mFeatureVersionMap.clear();
        }
    }

    public Set<String> getAllFeaturePkgs() {
        synchronized (mFeatureVersionMap) {
            // The returned set is the map's own key view, so later changes to the map show through
            // it after the lock is released.
            return mFeatureVersionMap.keySet();
        }
    }

    /**
     * Returns true only when the entry is newly stored. An entry equal by package and version is
     * refused even if its path or built-in flag differs. The package's list is created on the
     * first add.
     */
    public boolean addFeatureVersion(FeatureVersion featureVersion) {
        boolean success = false;
        synchronized (mFeatureVersionMap) {
            String pkg = featureVersion.getPkg();
            ArrayList<FeatureVersion> versionList = mFeatureVersionMap.get(pkg);
            if (versionList == null) {
                versionList = new ArrayList<FeatureVersion>();
                mFeatureVersionMap.put(pkg, versionList);
            }
            if (!versionList.contains(featureVersion)) {
                success = versionList.add(featureVersion);
            } else {
                FLLog.w(TAG, "addFeatureVersion is already exist for " + featureVersion);
            }
        }
        return success;
    }

    /**
     * Every parsed entry is flagged with isBuildIn and then registered. The returned list holds
     * all parsed entries, including ones the registry refused as duplicates. Empty file text gives
     * an empty list and registers nothing.
     */
    protected ArrayList<FeatureVersion> getFeatureVersionFromJson(String jsonPath, boolean isBuildIn) {
        File jsonFile = new File(jsonPath);
        String strJson = FileUtil.readStringFromFile(jsonFile);
        ArrayList<FeatureVersion> featureList;
        if (strJson.isEmpty()) {
            FLLog.i(TAG, "getFeatureVersionFromJson feature list is empty:" + jsonPath);
            featureList = new ArrayList<FeatureVersion>();
        } else {
            featureList = FeatureVersion.fromJson(strJson);
            int count = featureList.size();
            FLLog.i(TAG, "getFeatureVersionFromJson feature list size:" + count);
            for (int i = 0; i < count; ++i) {
                FeatureVersion featureVersion = featureList.get(i);
                featureVersion.setBuildIn(isBuildIn);
                addFeatureVersion(featureVersion);
            }
        }
        return featureList;
    }

    /**
     * Each child name of the directory is parsed into a version whose path is dir/name/BASE_FPK.
     * Names without "@" give null and are skipped, and a missing or unreadable directory adds
     * nothing.
     */
    protected void getFeatureVersionFromCache(File externalCacheFile) {
        if (externalCacheFile != null) {
            String[] features = externalCacheFile.list();
            if (features != null && features.length != 0) {
                for (String featureFile : features) {
                    FeatureVersion fv = FeatureVersion.fromPathName(externalCacheFile.getAbsolutePath(), featureFile);
                    if (fv != null) {
                        addFeatureVersion(fv);
                    }
                }
            }
        }
    }

    /**
     * Returns true if at least one matching entry parsed, even when every such entry was already
     * registered.
     */
    protected boolean getFeatureVersionFromCacheByPkg(File externalCacheFile, String pkg) {
        boolean success = false;
        if (externalCacheFile != null) {
            String[] features = externalCacheFile.list(new FpkFilenameFilter(pkg));
            if (features != null && features.length != 0) {
                for (String featureFile : features) {
                    FeatureVersion fv = FeatureVersion.fromPathName(externalCacheFile.getAbsolutePath(), featureFile);
                    if (fv != null) {
                        addFeatureVersion(fv);
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Returns null when the manager has no requirement for pkg or when no registered match has a
     * file on disk.
     */
    public File getFeatureFile(String pkg) {
        File featureFile = null;
        FeatureVersion requireVersion = mFeatureManager.getRequireFeatureVersion(pkg);
        if (requireVersion == null) {
            FLLog.w(TAG, "getFeatureFile requireVersion is null for:" + pkg);
        } else {
            // 得到规则对应版本的所有feature信息
            featureFile = getFeatureFile(requireVersion);
        }
        return featureFile;
    }

    /**
     * Keeps the highest matching version whose file exists. For a requirement of 2.1.0 with 2.0.5,
     * 2.1.3, 2.4.0 and 3.0.0 registered, only 2.1.3 and 2.4.0 match. The result is 2.4.0's file,
     * or 2.1.3's if 2.4.0's file is missing. Against a null resVer, isHigherThan returns true, so
     * the first existing match is taken.
     */
    protected File getFeatureFile(FeatureVersion requireVersion) {
        FeatureVersion resVer = null;
        File resFile = null;
        ArrayList<FeatureVersion> featureList;
        synchronized (mFeatureVersionMap) {
            featureList = mFeatureVersionMap.get(requireVersion.getPkg());
            if (featureList != null) {
                for (int i = 0, size = featureList.size();i < size; ++i) {
                    FeatureVersion ver = featureList.get(i);
                    if (ver.match(requireVersion)) {
                        // 某个feature可能有多个版本，选择最高版本的实现
                        if (ver.isHigherThan(resVer)) {
                            File file = new File(ver.getPath());
                            if (file.exists()) {
                                resVer = ver;
                                resFile = file;
                            } else {
                                FLLog.w(TAG, "featureVersion is not exist " + ver);
                            }
                        }
                    }
                }
            }
            if (null == resFile) {
                FLLog.w(TAG, "featureVersion is null for " + requireVersion + ", list:" + featureList);
            }
        }
        return resFile;
    }

    /**
     * Returns false for null input or for a version already registered. Otherwise it returns
     * whether the new version survived pruning, which it does not if a higher version with the
     * same major number exists and the new one is neither built-in nor loaded.
     */
    public boolean addFeatureVersionIfNeeded(FeatureVersion newFeature) {
        boolean success = false;
        if (newFeature != null) {
            synchronized (mFeatureVersionMap) {
                // 得到版本规则列表
                List<FeatureVersion> allVersionList = mFeatureVersionMap.get(newFeature.getPkg());
                if (allVersionList == null) {
                    // 列表为空则无需删除
                    success = addFeatureVersion(newFeature);
                } else {
                    if (allVersionList.contains(newFeature)) {
                        FLLog.w(TAG, "newFeature is already exist for " + newFeature);
                    } else {
                        addFeatureVersion(newFeature);
                        // Passing the live list means it gets sorted in place before entries are
                        // removed from it.
                        List<FeatureVersion> toDeleteList = getToDeleteFeatures(allVersionList, new VersionComparator());
                        int delCount = toDeleteList.size();
                        for (int i = 0; i < delCount; ++i) {
                            FeatureVersion toDeleteVersion = toDeleteList.get(i);
                            // Removes the version's file and folder from disk before the entry is
                            // dropped from memory.
                            toDeleteVersion.delete();
                            mInstalledVersions.remove(toDeleteVersion);
                            allVersionList.remove(toDeleteVersion);
                        }
                        success = allVersionList.contains(newFeature);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Orders higher versions first, so after sorting, the first entry of each major number is that
     * group's highest.
     */
    public static class VersionComparator implements Comparator<FeatureVersion>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(FeatureVersion left, FeatureVersion right) {
            return left.getVersion().isHigherThan(right.getVersion()) ? -1 : 1;
        }
    }

    /**
     * Relies on the comparator placing higher versions first. The first version of each
     * major-number group is kept, and later ones in the group are marked unless built-in or
     * currently loaded. For 3.1.0, 3.0.2, 2.5.0, 2.4.1, it keeps 3.1.0 and 2.5.0 and marks 3.0.2
     * and 2.4.1. Fewer than two entries mark nothing.
     */
    protected List<FeatureVersion> getToDeleteFeatures(List<FeatureVersion> allVersionList, Comparator<FeatureVersion> comparator) {
        List<FeatureVersion> toDeleteList = new ArrayList<>();
        if (allVersionList != null && allVersionList.size() >= 2) {
            // 依据版本比较器规则，对同一个feature的版本进行排序
            allVersionList.sort(comparator);
            FeatureVersion maxFeature = null;
            FeatureVersion loadedVersion = null;
            for (int i = 0, len = allVersionList.size(); i < len; ++i) {
                // 按照feature的大版本收集到删除列表，但要去掉第一个、内置的和当前加载的feature
                FeatureVersion ver = allVersionList.get(i);
                if (maxFeature != null && ver.isSameType(maxFeature)) {
                    if (!isBuildIn(ver) && !ver.equals(loadedVersion)) {
                        toDeleteList.add(ver);
                    }
                } else {
                    maxFeature = ver;
                    // The loaded version is looked up again at the start of each group.
                    Feature loadedFeature = mFeatureManager.getLoadedFeature(ver.getPkg());
                    if (loadedFeature != null) {
                        loadedVersion = loadedFeature.getFeatureVersion();
                    }
                }
            }
        }
        return toDeleteList;
    }

    /**
     * Subclasses can override this test, which pruning uses to spare built-in versions.
     */
    protected boolean isBuildIn(FeatureVersion featureVersion) {
        return featureVersion.isBuildIn();
    }
}
