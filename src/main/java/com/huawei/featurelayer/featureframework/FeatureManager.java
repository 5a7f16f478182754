/*
 * Provides the shared bookkeeping of a feature manager, with subclasses supplying release and
 * existence checks. Loaded features live in mLoadedFeatures keyed by package name. Class loaders
 * are kept weakly per source path so that a Feature built for the same srcDir can reuse one that
 * is still alive. loadFeature serves a class only if its package is loaded and exports it.
 * Requirement queries combine the host's own requirements, built once in the constructor, with
 * every loaded feature's requirements. mLoadedFeatures is read here without locking; only
 * mClassLoaderWRs is guarded.
 */
package com.huawei.featurelayer.featureframework;

import android.content.Context;

import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfo;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfoFactory;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * abstract FeatureManager
 */
public abstract class FeatureManager implements IFeatureManager, IFeatureFramework {
    private static final String TAG = "FM";

    protected final FeatureParseInfo mHostFeatureParseInfo;

    protected HashMap<String, Feature> mLoadedFeatures = new HashMap<String, Feature>();

    protected HashMap<String, WeakReference<ClassLoader>> mClassLoaderWRs =
        new HashMap<String, WeakReference<ClassLoader>>();

    public FeatureManager(Context hostContext) {
        // Order: start from an empty host info, add the requirements parsed from the host context,
        // then add the framework requirement on top.
        mHostFeatureParseInfo = FeatureParseInfo.getEmptyHostFeatureInfo();
        mHostFeatureParseInfo.addRequires(FeatureParseInfoFactory.createHostFeatureInfo(hostContext));
        mHostFeatureParseInfo.addFeatureFrameworkRequire();
    }

    @Override
    public IFeature loadFeature(String fromPkg, String className) {
        FLLog.i(TAG, "loadFeature class:" + className);

        IFeature iFeature = null;
        Feature feature = getFeature(fromPkg);
        if (feature == null) {
            FLLog.e(TAG, "loadFeature error, it not found: " + fromPkg);
        } else if (!feature.exportsClass(className)) {
            FLLog.w(TAG, "loadFeature error, " + fromPkg + " does not export " + className);
        } else {
            iFeature = feature.loadFeature(fromPkg, className);
        }

        return iFeature;
    }

    protected Feature getFeature(String pkg) {
        return mLoadedFeatures.get(pkg);
    }

    @Override
    public String getLibraryPath(String fromPkg, String libName) {
        Feature feature = mLoadedFeatures.get(fromPkg);
        if (feature == null) {
            FLLog.w(TAG, "feature is null: " + fromPkg);
            return null;
        }
        String srcDir = feature.getSrcDir();
        // Example: srcDir "/a/b.fpk" and libName "lib/arm64-v8a/libx.so" give
        // "/a/b.fpk!/lib/arm64-v8a/libx.so".
        String libSrcPath = new StringBuilder(srcDir).append("!/").append(libName).toString();
        FLLog.i(TAG, "getLibraryPath: " + libSrcPath);
        return libSrcPath;
    }

    @Override
    public ClassLoader getRequireClassLoader(String className) {
        // The base returns null for every class, and Feature.loadFeature treats null as a refusal
        // in system mode.
        return null;
    }

    @Override
    public FeatureVersion getRequireFeatureVersion(String requirePkg) {
        // Starts from the host's requirement, then keeps any loaded feature's version that is
        // strictly higher; on a tie the earlier value stays.
        FeatureVersion maxVersion = mHostFeatureParseInfo.getRequireFeatureVersion(requirePkg);
        for (Feature feature : mLoadedFeatures.values()) {
            FeatureVersion tmpVersion = feature.getRequireFeatureVersion(requirePkg);
            if (tmpVersion != null && tmpVersion.isHigherThan(maxVersion)) {
                maxVersion = tmpVersion;
            }
        }
        return maxVersion;
    }

    @Override
    public Feature getRequireFeature(String className) {
        // Three checks in order: some loaded feature names a package for the class, that package
        // is loaded, and it actually exports the class; any failure returns null.
        String pkg = getRequireFeatureUnchecked(className);
        if (pkg == null) {
            FLLog.i(TAG, "getRequireFeature it maybe not in a feature:" + className);
            return null;
        }

        Feature feature = mLoadedFeatures.get(pkg);
        if (feature == null) {
            FLLog.i(TAG, "getRequireFeature feature maybe not loaded:" + pkg);
            return null;
        }

        if (!feature.exportsClass(className)) {
            FLLog.e(TAG, "getRequireFeature it is not exported by:" + pkg);
            return null;
        }

        return feature;
    }

    protected String getRequireFeatureUnchecked(String className) {
        String pkgName = null;
        // The first feature that names a package wins, so when several do, the result depends on
        // HashMap iteration order.
        for (Feature feature : mLoadedFeatures.values()) {
            pkgName = feature.getRequirePackage(className);
            if (pkgName != null) {
                break;
            }
        }
        return pkgName;
    }

    @Override
    public abstract int releaseFeature(IFeature iFeature);

    @Override
    public HashMap<String, Feature> getLoadedFeatures() {
        // Returns the live map, so changes made by a caller change this manager's state.
        return mLoadedFeatures;
    }

    @Override
    public Feature getLoadedFeature(String pkg) {
        return mLoadedFeatures.get(pkg);
    }

    @Override
    public abstract boolean isFeatureExist(String featureName);

    @Override
    public ClassLoader getLastClassLoaderByWR(String srcDir) {
        // Locks on the map object itself, so any code that writes entries must lock the same
        // object.
        synchronized (mClassLoaderWRs) {
            WeakReference<ClassLoader> classLoaderWR = mClassLoaderWRs.get(srcDir);
            if (classLoaderWR == null) {
                return null;
            }

            ClassLoader classLoader = classLoaderWR.get();
            // A cleared reference returns null, but its entry stays in the map.
            if (classLoader != null) {
                FLLog.w(TAG, "ClassLoader last release fail and exist, reused: " + classLoader);
                return classLoader;
            }
            return null;
        }
    }
}
