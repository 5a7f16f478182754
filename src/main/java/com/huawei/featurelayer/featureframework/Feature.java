/*
 * Represents one loaded feature package and its class loader. The constructor reuses a class
 * loader still reachable for the same source path, or creates one. The framework package itself
 * uses the manager's own loader and has no entry object. Every other package gets a FeatureEntry
 * instance loaded reflectively from its own code. loadFeature hands out IFeature objects and
 * records their hash codes. release drops them, and once none are left it detaches the class
 * loader from its parent. Export, version and requirement queries are answered from the parse info
 * built at construction.
 */
package com.huawei.featurelayer.featureframework;

import android.content.Context;

import com.huawei.featurelayer.featureframework.featureinfo.FeatureInfo;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfo;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfoFactory;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.ReflectUtil;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.util.HashSet;

/**
 * Feature
 */
public class Feature {
    private static final String TAG = "F";

    private static final String FEATURE_ENTRY = "com.huawei.featurelayer.feature.FeatureEntry";

    /**
     * Hash codes of IFeature objects handed out by loadFeature and not yet released; two objects
     * with equal hash codes share one entry, so they count once.
     */
    private final HashSet<Integer> mIFeatureHashCodes = new HashSet<Integer>();

    private final String mPkgName;

    private final String mSrcDir;

    protected final IFeatureManager mFeatureManager;

    private final ClassLoader mClassLoader;

    private final IFeatureEntry mFeatureEntry;

    private final FeatureParseInfo mFeatureParseInfo;

    /**
     * @param pkg              pkg
     * @param srcDir           srcDir
     * @param nativeLibPath    nativeLibPath
     * @param parentClassLoader parentClassLoader
     * @param iFeatureManager iFeatureManager
     */
    public Feature(String pkg, String srcDir, String nativeLibPath, ClassLoader parentClassLoader,
        IFeatureManager iFeatureManager) {
        mPkgName = pkg;
        mSrcDir = srcDir;
        mFeatureManager = iFeatureManager;

        // A non-null result means a loader for this srcDir is still reachable through the
        // manager's weak references, and it is reused instead of building a second one.
        ClassLoader lastClassLoader = iFeatureManager.getLastClassLoaderByWR(srcDir);
        if (Constant.FEATURE_FRAMEWORK_PKG.equals(mPkgName)) {
            // the feature framework itself is loaded by the manager's own class loader
            mClassLoader = (lastClassLoader == null) ? iFeatureManager.getClass().getClassLoader() : lastClassLoader;
            mFeatureEntry = null;
            mFeatureParseInfo = FeatureParseInfoFactory.create(srcDir, new FeatureInfo());
        } else {
            // parentClassLoader may be null, which FeatureFactory.createSysFeature passes; the
            // loader then has no feature-framework parent.
            mClassLoader = (lastClassLoader == null) ? new PathClassLoader(srcDir, nativeLibPath, parentClassLoader) : lastClassLoader;
            // mClassLoader must be assigned before this call because loadFeatureEntry loads the
            // entry class through it; any failure surfaces here as a RuntimeException out of the
            // constructor.
            mFeatureEntry = loadFeatureEntry();
            mFeatureParseInfo = FeatureParseInfoFactory.create(srcDir, mFeatureEntry.getFeatureInfo());
        }
    }

    /**
     * Loads the fixed entry class through this feature's loader and calls its (Context,
     * IFeatureFramework) constructor with the host context and the manager. The manager must
     * therefore also implement IFeatureFramework. Every failure, whether the class is missing, the
     * constructor is absent or the argument types do not match, is rethrown as a RuntimeException.
     */
    private IFeatureEntry loadFeatureEntry() {
        Constructor<?> constructor;
        try {
            Class<?> clazz = mClassLoader.loadClass(FEATURE_ENTRY);
            constructor = clazz.getDeclaredConstructor(Context.class, IFeatureFramework.class);
            Context context = mFeatureManager.getHostContext();
            return (IFeatureEntry) constructor.newInstance(context, mFeatureManager);
        } catch (Exception e) {
            FLLog.i(TAG, "loadFeatureEntry Exception");
            throw new RuntimeException("loadFeatureEntry Exception", e);
        }
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getSrcDir() {
        return mSrcDir;
    }

    public IFeature loadFeature(String pkg, String clazz) {
        IFeature iFeature = null;
        // In system mode a class is only served when the manager returns a class loader for it;
        // otherwise null is returned and nothing is recorded.
        if (mFeatureManager.isSystem() && (mFeatureManager.getRequireClassLoader(clazz) == null)) {
            FLLog.w(TAG, "loadFeature class illegal for " + clazz);
            return iFeature;
        }

        if (mFeatureEntry != null) {
            iFeature = mFeatureEntry.loadFeature(pkg, clazz);
        }

        // Example: "a.b.IFoo" with no entry result stays null, while "a.b.Foo" gets a
        // DummyIFeature. The same applies to the framework package, which has no entry.
        if (iFeature == null && !isInterface(clazz)) {
            // return dummyIFeature when the class is not an I-prefixed interface
            iFeature = new DummyIFeature();
        }

        if (iFeature != null) {
            mIFeatureHashCodes.add(iFeature.hashCode());
        }

        return iFeature;
    }

    /**
     * Tests whether the simple name after the last dot begins with "I". Names without a dot
     * ("IFoo", i = -1) or ending in a dot ("a.b.", i + 1 == length) count as false.
     */
    private boolean isInterface(String clazz) {
        boolean isInterface = false;
        int i = clazz.lastIndexOf(".");
        if (i > 0 && i + 1 < clazz.length()) {
            isInterface = clazz.substring(i + 1).startsWith("I");
        }
        return isInterface;
    }

    /**
     * Returns how many distinct hash codes are still held. When it reaches 0, the loader's private
     * "parent" field is set to null by reflection, and a failure there is only logged.
     */
    public int release(IFeature iFeature) {
        mIFeatureHashCodes.remove(iFeature.hashCode());
        if (mFeatureEntry != null) {
            mFeatureEntry.releaseFeature(iFeature);
        }

        if (mIFeatureHashCodes.isEmpty()) {
            // no feature is held anymore: clear the parent of mClassLoader
            try {
                ReflectUtil.setField(ClassLoader.class, mClassLoader, "parent", null);
            } catch (Exception e) {
                FLLog.e(TAG, "restoreParentClassLoader error", e);
            }
            return 0;
        } else {
            return mIFeatureHashCodes.size();
        }
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public boolean exportsClass(String canonicalClass) {
        return mFeatureParseInfo.exportsClass(canonicalClass);
    }

    public FeatureVersion getRequireFeatureVersion(String requirePkg) {
        return mFeatureParseInfo.getRequireFeatureVersion(requirePkg);
    }

    public FeatureVersion getFeatureVersion() {
        return mFeatureParseInfo.getVersion();
    }

    public String getRequirePackage(String canonicalClass) {
        return mFeatureParseInfo.getRequirePackage(canonicalClass);
    }

    /**
     * Membership is by hash code only, so any object with the same hash code as a held feature
     * also matches.
     */
    public boolean contains(IFeature iFeature) {
        return mIFeatureHashCodes.contains(iFeature.hashCode());
    }

    /**
     * dummy class
     */
    private static class DummyIFeature implements IFeature {
    }

}
