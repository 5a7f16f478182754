/*
 * Manages features in a host app or the system service process: it checks whether a feature
 * exists, creates and caches features by package, releases them, and routes class loading. The
 * constructor builds a FeatureClassLoader and, unless the framework came from the boot path, makes
 * it the parent of the framework's class loader, so class names containing "feature" resolve
 * through getRequireClassLoader, which checks the host's parse info and then each loaded feature.
 * Loaded features live in mLoadedFeatures, with their class loaders held weakly in mClassLoaderWRs
 * by source directory. Releasing this manager itself tears everything down only when no other
 * feature is loaded.
 */
package com.huawei.featurelayer.featureframework.app;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.FeatureFactory;
import com.huawei.featurelayer.featureframework.FeatureManager;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IUiController;
import com.huawei.featurelayer.featureframework.app.ui.IUiControllerInner;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;
import com.huawei.featurelayer.featureframework.app.ui.UiController;
import com.huawei.featurelayer.featureframework.app.version.AppVersionController;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfo;
import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfoFactory;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.ReflectUtil;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;
import com.huawei.featurelayer.featureframework.view.ViewEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;

public class AppFeatureManager extends FeatureManager implements IAppFeatureManager {

    private static final String TAG = "AFM";
    private final Context mHostContext;
    private final boolean mIsSystemService;
    /**
     * Null when initCachePath could neither create nor find the directory.
     */
    private final File mCachePath;
    private final FeatureClassLoader mFeatureClassLoader;
    /**
     * True when the framework's class loader has no parent, i.e. it was loaded from the boot path;
     * the routing loader is then not inserted above it.
     */
    private final boolean mIsLoadFromBoot;
    private final AppVersionController mVersionController;
    private final IUiControllerInner mUiController;
    protected IHostRes mHostRes = null;
    /**
     * Null in the system service process; otherwise the framework loaded as a feature of its own
     * package.
     */
    private final Feature mFwkFeature;
    /**
     * Resolved lazily by getInstrumentation and cached after the first non-null result.
     */
    private Instrumentation mInstrumentation;
    public Object mActivityThread = null;

    public AppFeatureManager(Context app) {
        super(app);
        mHostContext = app;
        // Must be set before initCachePath runs, since that method reads it to choose the cache
        // directory.
        mIsSystemService = Constant.SYSTEM_SERVICE_PKG.equals(mHostContext.getPackageName());
        mCachePath = initCachePath();
        mHostRes = new AppHostRes(app);
        // The routing loader takes the host loader's parent as its own parent, so names it does
        // not route resolve as that parent would.
        mFeatureClassLoader = FeatureClassLoader.create(mHostContext.getClassLoader(), this);
        ClassLoader fwkCl = this.getClass().getClassLoader();
        // Reads the private "parent" field of the framework's class loader by reflection; null
        // there means it sits directly on the boot loader.
        mIsLoadFromBoot = (ReflectUtil.getFieldNoException(ClassLoader.class, fwkCl, "parent") == null);
        mVersionController = new AppVersionController(this);

        // The system service gets no UI controller and no framework feature, so loadFeature
        // returns null for the UI controller there.
        if (mIsSystemService) {
            mUiController = null;
            mFwkFeature = null;
        } else {
            mFwkFeature = FeatureFactory.createAppFeature(mHostContext, Constant.FEATURE_FRAMEWORK_PKG, this);
            if (!mIsLoadFromBoot) {
                // Makes the routing loader the parent of the loader that loaded this class, so its
                // lookups pass through FeatureClassLoader.loadClass first.
                mFeatureClassLoader.setParentClassLoader(fwkCl);
            }
            this.mClassLoaderWRs.put(mFwkFeature.getSrcDir(), new WeakReference<ClassLoader>(mFwkFeature.getClassLoader()));
            ((UIFeature)mFwkFeature).makeApplication();
            mUiController = UiController.newInstance(this);
            // Registering the framework here is why releaseFeatureFramework allows one remaining
            // entry in an app process.
            this.mLoadedFeatures.put(Constant.FEATURE_FRAMEWORK_PKG, mFwkFeature);
        }
    }

    @Override
    public boolean isFeatureExist(String pkg) {
        // Checks run in order: empty name gives false, an already loaded package gives true, a
        // name containing the shared marker is checked as an installed package with version, and
        // anything else by its APK file.
        boolean exist = false;
        if (TextUtils.isEmpty(pkg)) {
            FLLog.i(TAG, "feature pkg is empty, not exist");
        } else if (mLoadedFeatures.containsKey(pkg)) {
            FLLog.i(TAG, "feature exist and loaded: " + pkg);
            exist = true;
        } else if (pkg.contains(Constant.SHARED_FEATURE)) {
            exist = isSharedFeatureExist(pkg);
        } else {
            exist = isAppFeatureExist(pkg);
        }
        return exist;
    }

    private boolean isSharedFeatureExist(String pkg) {
        boolean exist = false;
        try {
            // An uninstalled package throws NameNotFoundException, which is logged and yields
            // false.
            ApplicationInfo pkgInfo = mHostContext.getPackageManager().getApplicationInfo(pkg, 0);
            exist = isSharedFeatureMatch(pkgInfo);
        } catch (PackageManager.NameNotFoundException e) {
            FLLog.w(TAG, "shared feature not exist: " + pkg);
        }
        return exist;
    }

    private boolean isSharedFeatureMatch(ApplicationInfo pkgInfo) {
        boolean exist = false;
        // Unlike createFeature, a missing required version counts as not existing here.
        FeatureVersion requireVersion = getRequireFeatureVersion(pkgInfo.packageName);
        if (requireVersion == null) {
            FLLog.w(TAG, "shared feature requireVersion is null for:" + pkgInfo.packageName);
        } else {
            // Parses the installed APK at its public source path; the parsed version must match
            // the required one.
            FeatureParseInfo fpi = FeatureParseInfoFactory.createFeatureInfoFromApk(pkgInfo.publicSourceDir, false);
            if (fpi == null) {
                FLLog.w(TAG, "shared feature FeatureParseInfo is null for:" + pkgInfo.packageName);
            } else if (!fpi.getVersion().match(requireVersion)) {
                FLLog.w(TAG, "shared feature FeatureVersion is not match for:" + pkgInfo.packageName);
            } else {
                FLLog.i(TAG, "shared feature exist: " + pkgInfo.packageName);
                exist = true;
            }
        }
        return exist;
    }

    private boolean isAppFeatureExist(String pkg) {
        // getFeatureFile may return null, which is treated like a missing file.
        File apk = mVersionController.getFeatureFile(pkg);
        boolean exist = (apk != null && apk.exists());
        FLLog.i(TAG, "feature " + pkg + ", exist ? " + exist);
        return exist;
    }

    @Override
    public IFeature loadFeature(String pkg, String clazz) {
        // A request for the framework's IUiController returns the shared controller instead of
        // loading a class; every other request goes to the superclass.
        return Constant.FEATURE_FRAMEWORK_PKG.equals(pkg) && IUiController.class.getCanonicalName().equals(clazz) ?
                mUiController : super.loadFeature(pkg, clazz);
    }

    @Override
    public int releaseFeature(IFeature feature) {
        // Result is 0 only when a containing feature released fully and was removed; -1 for null,
        // an unknown feature, or a partial release.
        int re = -1;
        if (feature == null) {
            FLLog.i(TAG, "releaseFeature feature is null");
        } else if (feature == this) {
            // Passing this manager itself releases the whole framework, returning its result.
            re = releaseFeatureFramework();
        } else {
            boolean found = false;
            Iterator<Feature> it = mLoadedFeatures.values().iterator();
            while (it.hasNext()) {
                Feature tmpFeature = it.next();
                // Only the first loaded feature that contains the instance is asked to release it;
                // the loop stops there either way.
                if (tmpFeature.contains(feature)) {
                    found = true;
                    if (tmpFeature.release(feature) == 0) {
                        // Removal goes through the iterator so the map can be changed while
                        // iterating.
                        it.remove();
                        re = 0;
                    }
                    break;
                }
            }
            if (!found) {
                FLLog.i(TAG, "releaseFeature no feature contains IFeature:" + feature);
            }
        }
        return re;
    }

    private int releaseFeatureFramework() {
        int re = -1;
        // Any entry besides the framework's own (which the system service does not register)
        // means other features are still loaded. The size is returned, e.g. 3 means two others
        // remain in an app.
        if (mLoadedFeatures.size() > (mIsSystemService ? 0 : 1)) {
            FLLog.w(TAG, "releaseFeatureFramework some feature not released yet:" + mLoadedFeatures.toString());
            re = mLoadedFeatures.size();
        } else {
            FLLog.i(TAG, "releaseFeatureFramework");
            mLoadedFeatures.clear();
            mVersionController.release();
            if (mUiController != null) {
                mUiController.release();
            }
            // Clears the "parent" field of the framework feature's class loader, under the same
            // condition (not loaded from boot) in which the constructor inserted the routing
            // loader.
            if (!mIsLoadFromBoot && mFwkFeature != null) {
                ReflectUtil.setFieldNoException(ClassLoader.class, mFwkFeature.getClassLoader(), "parent", null);
            }
            FeatureEntry.releaseAppFeatureManager();
            re = 0;
        }
        return re;
    }

    @Override
    protected Feature getFeature(String pkg) {
        // A cache miss creates the feature; only a successful creation is stored, so a failed
        // package is retried on the next call.
        Feature feature = super.getFeature(pkg);
        if (feature == null) {
            feature = createFeature(pkg);
            if (feature != null) {
                mLoadedFeatures.put(pkg, feature);
                // The class loader is kept weakly, keyed by the feature's source directory, like
                // the framework's own entry in the constructor.
                mClassLoaderWRs.put(feature.getSrcDir(), new WeakReference<ClassLoader>(feature.getClassLoader()));
                if (feature instanceof  UIFeature) {
                    ((UIFeature)feature).makeApplication();
                }
            }
        }
        return feature;
    }

    private Feature createFeature(String pkg) {
        // A null result shows the download dialog with false as the last argument; a version below
        // the requirement shows it with true and returns null.
        Feature feature = FeatureFactory.createAppFeature(mHostContext, pkg, this);
        if (feature == null) {
            FLLog.w(TAG, "feature is not exist or invalid, please download: " + pkg);
            ViewEntry.showDownloadFeatureDialog(mFwkFeature, pkg, false);
        } else {
            FeatureVersion requireVersion = getRequireFeatureVersion(pkg);
            // No required version means any version is accepted.
            if (requireVersion == null || feature.getFeatureVersion().getVersion().match(requireVersion.getVersion())) {
                FLLog.i(TAG, "createFeature success:" + pkg);
            } else {
                FLLog.i(TAG, "SharedFeature Version is too low, require" + requireVersion.getVersion()
                                + ", but " + feature.getFeatureVersion().getVersion());
                ViewEntry.showDownloadFeatureDialog(mFwkFeature, pkg, true);
                feature = null;
            }
        }
        return feature;
    }

    @Override
    protected String getRequireFeatureUnchecked(String className) {
        // The host's own declared requirements take precedence; the superclass lookup is only the
        // fallback.
        String pkg = mHostFeatureParseInfo.getRequirePackage(className);
        if (pkg == null) {
            pkg = super.getRequireFeatureUnchecked(className);
        }
        return pkg;
    }

    @Override
    public boolean isLoadByBoot() {
        return mIsLoadFromBoot;
    }

    @Override
    public boolean isSystem() {
        // Always false for an app manager; isSystemService tells the system service process apart.
        return false;
    }

    @Override
    public boolean isSystemService() {
        return mIsSystemService;
    }

    @Override
    public Context getHostContext() {
        return mHostContext;
    }

    @Override
    public ClassLoader getRequireClassLoader(String className) {
        // Null is returned when the host parse info is absent or nothing declares the class, which
        // makes FeatureClassLoader fall back to normal delegation.
        ClassLoader cl = null;
        if (mHostFeatureParseInfo != null) {
            String pkg = mHostFeatureParseInfo.getRequirePackage(className);
            if (pkg == null) {
                // When the host does not declare the class, the first loaded feature that does
                // supplies its own class loader.
                for(Feature f : mLoadedFeatures.values()) {
                    pkg = f.getRequirePackage(className);
                    if (pkg != null) {
                        cl = f.getClassLoader();
                        break;
                    }
                }
            } else {
                // A class the host declares is loaded by the host app's class loader.
                cl = mHostContext.getClassLoader();
            }
        }
        return cl;
    }

    @Override
    public File getCachePath() {
        return mCachePath;
    }

    @Override
    public AppVersionController getVersionController() {
        return mVersionController;
    }

    @Override
    public String getHostString(String resName) {
        // Falls back to the name itself when there is no host resource helper; AppHostRes returns
        // the name too when the resource is missing.
        String re = resName;
        IHostRes hr = getHostRes();
        if (hr != null) {
            re = hr.getString(resName);
        }
        return re;
    }

    private IHostRes getHostRes() {
        return mHostRes;
    }

    @Override
    public FeatureClassLoader getFeatureClassLoader() {
        return mFeatureClassLoader;
    }

    @Override
    public Object getActivityThread() {
        // Cached after the first non-null lookup; a null result is retried on the next call.
        if (mActivityThread == null) {
            mActivityThread = ReflectUtil.getActivityThread();
        }
        return mActivityThread;
    }

    @Override
    public Instrumentation getInstrumentation() {
        if (mInstrumentation == null) {
            // Depends on getActivityThread, so both are resolved on first use.
            mInstrumentation = ReflectUtil.getInstrumentation(getActivityThread());
        }
        return mInstrumentation;
    }

    @Override
    public void applyConfigurationToResources() {
        FLLog.i(TAG, "applyConfigurationToResources");
        for (Feature f : mLoadedFeatures.values()) {
            // Only UI features hold resources that need the new configuration.
            if (f instanceof UIFeature) {
                ((UIFeature)f).applyConfigurationToResources();
            }
        }
    }

    private File initCachePath() {
        File cachePath;
        // Choice order: fixed install path for the system service, device-protected storage cache
        // for direct-boot-aware hosts, else the normal cache directory, each with a "feature"
        // subdirectory.
        if (mIsSystemService) {
            cachePath = new File(Constant.SYSTEM_SERVICE_FEATURE_INSTALL_PATH);
        } else if (isDirectBootAware(mHostContext)) {
            cachePath = new File(mHostContext.createDeviceProtectedStorageContext().getCacheDir() + "/feature");
        } else {
            cachePath = new File(mHostContext.getCacheDir() + "/feature");
        }
        FLLog.i(TAG, "getCachePath:" + cachePath.getAbsolutePath());
        // mkdirs returns false when the directory already exists, so exists() separates that case
        // from a real failure.
        if (!cachePath.mkdirs() && !cachePath.exists()) {
            FLLog.e(TAG, "getCachePath feature path mkdirs false and not exists:" + cachePath.getAbsolutePath());
            cachePath = null;
        }
        return cachePath;
    }

    private boolean isDirectBootAware(Context context) {
        boolean isDirectBootAware = false;
        // Only an Application context is checked; any other context counts as not direct-boot
        // aware.
        if (context instanceof Application) {
            try {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                try {
                    // use the ApplicationInfoEx to reflect
                    FLLog.i(TAG, "Use the ApplicationInfoEx to reflect isDirectBootAware");
                    // First tries a static helper taking the ApplicationInfo; if that throws, the
                    // ApplicationInfo's own method is called reflectively.
                    isDirectBootAware = (Boolean) ReflectUtil.invoke("com.huawei.android.content.pm.ApplicationInfoEx",
                            null, "isDirectBootAware", new Class[]{ApplicationInfo.class}, applicationInfo);
                } catch (Exception e) {
                    // the version is less than the P Version
                    FLLog.i(TAG, "This version is less than the P Version, can not use the ApplicationInfoEx");
                    isDirectBootAware = (Boolean) ReflectUtil.invoke(ApplicationInfo.class,
                            applicationInfo, "isDirectBootAware", null);
                }
            } catch (Exception e) {
                // Failure of the fallback call is logged and leaves the result false.
                FLLog.e(TAG, "isDirectBootAware Exception:", e);
            }
        }
        return isDirectBootAware;
    }
}
