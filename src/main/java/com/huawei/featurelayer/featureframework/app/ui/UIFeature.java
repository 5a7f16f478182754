/*
 * Loads the UI side of a packaged feature from its PackageInfo. It builds a Resources object over
 * the feature APK's path, then a Theme from those resources, and a FeatureContext. It also creates
 * the feature's Application lazily through the manager's Instrumentation and caches it. Activity
 * and service lookups scan only the components declared in the PackageInfo and match explicit
 * component names. applyConfigurationToResources copies the host's current configuration and
 * display metrics into the feature resources so the two stay in step.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.ReflectUtil;

public class UIFeature extends Feature {
    private static final String TAG = "UF";
    private final PackageInfo mPackageInfo;
    private final Application mHostApplication;
    private Application mFeatureApplication;
    private FeatureContext mFeatureContext;
    private Resources mResources;
    private Theme mTheme;

    /**
     * The host context returned by the manager is cast to Application, so any other Context type
     * fails here with ClassCastException.
     */
    public UIFeature(PackageInfo packageInfo, IAppFeatureManager featureManager) {
        super(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir, packageInfo.applicationInfo.nativeLibraryDir, featureManager.getFeatureClassLoader(), featureManager);
        this.mFeatureContext = new FeatureContext(this);
        this.mPackageInfo = packageInfo;
        this.mHostApplication = (Application) featureManager.getHostContext();
        ReflectUtil.setContextImplVisible();
        // This must run before initTheme, which creates the theme from mResources; reversing the
        // two steps would throw NullPointerException.
        this.mResources = createResources(this.mHostApplication);
        this.mTheme = initTheme();
    }

    /**
     * Returns the cached Application when there is one. Otherwise it uses the manifest's
     * application class, or android.app.Application when that name is null or empty, and
     * instantiates it with the feature class loader and FeatureContext. It then runs onCreate and
     * caches the instance only after both steps succeed. On any exception it returns null and
     * leaves the cache empty, so a later call tries again.
     */
    public Application makeApplication() {
        Application application;
        if (this.mFeatureApplication != null) {
            application = this.mFeatureApplication;
        } else {
            String appClass = this.mPackageInfo.applicationInfo.className;
            if (TextUtils.isEmpty(appClass)) {
                appClass = "android.app.Application";
            }
            try {
                Instrumentation instrumentation = ((IAppFeatureManager) this.mFeatureManager).getInstrumentation();
                application = instrumentation.newApplication(getClassLoader(), appClass, this.mFeatureContext);
                instrumentation.callApplicationOnCreate(application);
                this.mFeatureApplication = application;
            } catch (Exception e) {
                FLLog.e(TAG, "makeApplication Exception", e);
                application = null;
            }
        }
        return application;
    }

    /**
     * mResources is an object separate from the host resources, so locale or orientation changes
     * reaching the host are not seen here until this is called.
     */
    public void applyConfigurationToResources() {
        Resources hostResources = this.mHostApplication.getResources();
        this.mResources.updateConfiguration(hostResources.getConfiguration(), hostResources.getDisplayMetrics());
    }

    private Resources createResources(Context ctx) {
        Resources hostResources = ctx.getResources();
        // The asset manager holds only the feature APK's public source path, so lookups resolve
        // against the feature package rather than the host package.
        AssetManager assets = createAssetManager(ctx, this.mPackageInfo.applicationInfo.publicSourceDir);
        try {
            return createResources(hostResources, assets);
        } catch (Exception e) {
            FLLog.e(TAG, "createResources", e);
            // The constructor has no handler, so any failure here aborts construction of the
            // UIFeature.
            throw new RuntimeException(e);
        }
    }

    // Tries ResourcesEx first, then the host Resources class constructor, then plain Resources.
    private static Resources createResources(Resources baseRes, AssetManager assets) throws Exception {
        Resources feaResources;
        try {
            FLLog.i(TAG, "Use the ResourcesEx to reflect Resources");
            feaResources = (Resources) ReflectUtil.invoke("com.huawei.android.content.res.ResourcesEx", null, "buildResources", new Class[]{AssetManager.class, DisplayMetrics.class, Configuration.class}, assets, baseRes.getDisplayMetrics(), baseRes.getConfiguration());
        } catch (Exception e) {
            try {
                FLLog.i(TAG, "This version is less than the P Version, can not use the ResourcesEx");
                Class<? extends Resources> clazz = baseRes.getClass();
                feaResources = (Resources) ReflectUtil.invokeConstructor(clazz, new Class[]{AssetManager.class, DisplayMetrics.class, Configuration.class}, assets, baseRes.getDisplayMetrics(), baseRes.getConfiguration());
            } catch (Exception ex) {
                FLLog.e(TAG, "createResources Exception", ex);
                // This last attempt uses the same assets, metrics and configuration as the two
                // earlier ones; an exception from it propagates to the caller.
                feaResources = new Resources(assets, baseRes.getDisplayMetrics(), baseRes.getConfiguration());
            }
        }
        return feaResources;
    }

    private static AssetManager createAssetManager(Context baseCtx, String fullFeatureName) {
        try {
            Class<AssetManager> clazz = AssetManager.class;
            // The AssetManager is created and given its path by reflection. Any exception is
            // logged, and null is returned instead of being thrown.
            AssetManager assets = clazz.newInstance();
            ReflectUtil.invoke(clazz, assets, "addAssetPath", new Class[]{String.class}, fullFeatureName);
            return assets;
        } catch (RuntimeException e) {
            FLLog.e(TAG, "createAssetManager RuntimeException", e);
            return null;
        } catch (Exception e) {
            FLLog.e(TAG, "createAssetManager Exception", e);
            return null;
        }
    }

    /**
     * Only explicit intents resolve. With no component, no declared activities, or no matching
     * activity, the result is null. The first activity whose package and class both match wins.
     */
    public ResolveInfo resolveActivity(Intent intent, int flags) {
        // The flags argument is not consulted.
        ResolveInfo resolveInfo = null;
        ComponentName cn = intent.getComponent();
        if (cn == null || this.mPackageInfo.activities == null) {
            FLLog.i(TAG, "resolveActivity cn or activities is null");
        } else {
            FLLog.i(TAG, "resolveActivity cn=" + cn);
            for (ActivityInfo ai : this.mPackageInfo.activities) {
                if (matchActivity(cn, ai)) {
                    resolveInfo = new ResolveInfo();
                    resolveInfo.activityInfo = ai;
                    break;
                }
            }
        }
        return resolveInfo;
    }

    private boolean matchActivity(ComponentName cn, ActivityInfo ai) {
        return ai != null && cn != null && TextUtils.equals(cn.getPackageName(), ai.packageName) && TextUtils.equals(cn.getClassName(), ai.name);
    }

    /**
     * As with activities, only an explicit intent with a component can resolve. The first declared
     * service that matches wins, and null is returned otherwise. The flags argument is not read.
     */
    public ResolveInfo resolveService(Intent intent, int flags) {
        ResolveInfo resolveInfo = null;
        ComponentName cn = intent.getComponent();
        if (cn == null || this.mPackageInfo.services == null) {
            FLLog.i(TAG, "resolveService cn or services is null");
        } else {
            FLLog.i(TAG, "resolveService cn=" + cn);
            for (ServiceInfo si : this.mPackageInfo.services) {
                if (matchService(cn, si)) {
                    resolveInfo = new ResolveInfo();
                    resolveInfo.serviceInfo = si;
                    break;
                }
            }
        }
        return resolveInfo;
    }

    private boolean matchService(ComponentName cn, ServiceInfo si) {
        // Only the class name is compared, and unlike matchActivity the package name is ignored.
        // For example, a component naming another package but the same service class still
        // matches.
        return si != null && cn != null && TextUtils.equals(cn.getClassName(), si.name);
    }

    public Resources getResources() {
        return this.mResources;
    }

    public FeatureContext getFeatureContext() {
        return this.mFeatureContext;
    }

    public Application getFeatureApplication() {
        return this.mFeatureApplication;
    }

    public Application getHostApplication() {
        // Reads the host context from the manager on each call, rather than using the
        // mHostApplication field captured at construction.
        return (Application) this.mFeatureManager.getHostContext();
    }

    public AssetManager getAssets() {
        // The assets come from mResources, so this is the AssetManager built over the feature APK
        // in createAssetManager.
        return this.mResources.getAssets();
    }

    public Theme getTheme() {
        return this.mTheme;
    }

    private Theme initTheme() {
        Theme feaTheme = this.mResources.newTheme();
        // getIdentifier returns 0 when the named style is absent, and in that case the theme keeps
        // no applied style.
        int themeID = this.mResources.getIdentifier("androidhwext:style/Theme.Emui", null, null);
        if (themeID != 0) {
            feaTheme.applyStyle(themeID, true);
        }
        return feaTheme;
    }

    /**
     * Uses an exact, case-sensitive match on the fully qualified ActivityInfo.name and returns the
     * first match. It returns null when className is null, when no activities are declared, or
     * when nothing matches.
     */
    public ActivityInfo getActivityInfo(String className) {
        if (className == null || this.mPackageInfo.activities == null) {
            FLLog.e(TAG, "className or mPackageInfo.activities is null");
            return null;
        }
        for (ActivityInfo info : this.mPackageInfo.activities) {
            if (className.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    public PackageInfo getPackageInfo() {
        return this.mPackageInfo;
    }
}
