/*
 * Launches activities that live inside loaded features by routing them through stub activities
 * declared by the host, then swapping the real feature activity back in when the system creates
 * it. fakeActivity rewrites the outgoing intent with the feature package, target class and a
 * feature flag, and points its component at a stub picked by launch mode. newActivity and
 * callActivityOnCreate read those extras back: they build the target with the feature class loader
 * and graft the feature's resources, context and application onto it. handleMessage inspects
 * launch messages and transactions before they run, to set the extras class loader and the feature
 * theme. Two maps keep each target paired with its stub, and destroyed stubs are reused once every
 * numbered stub is taken, while a background scan of the host manifest adds extra host-declared
 * stubs.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.service.ServiceController;
import com.huawei.featurelayer.featureframework.app.ui.service.ServiceDispatcher;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.ReflectUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UiController implements IUiControllerInner, IConfigurationChangeHandler {
    private static final String TAG = "UC";

    /**
     * Value of message.what routed to handleLaunchActivity, which reads intent and activityInfo
     * fields from message.obj.
     */
    private static final int LAUNCH_ACTIVITY = 100;

    /**
     * Value of message.what routed to handleExecuteTransaction, which treats message.obj as a
     * client transaction holding a callback list.
     */
    private static final int EXECUTE_TRANSACTION = 159;

    /**
     * Only checked for being positive, so the constructor always runs the host scan in a
     * background task rather than inline; it is not used as an actual delay.
     */
    private static final long DELAY_TIMEOUT = 2000L;

    private final IAppFeatureManager mFeatureManager;

    /**
     * Target activity class to the stub class assigned to it; findStakeClass and stub reuse update
     * it together with mCachedStubToTargetActivity so the two stay inverse.
     */
    private HashMap<String, String> mCachedTargetToStubActivity = new HashMap<>();

    private HashMap<String, String> mCachedStubToTargetActivity = new HashMap<>();

    /**
     * Stub classes whose activity was destroyed and not created again since, in destroy order;
     * index 0 is the first one handed out again.
     */
    private ArrayList<String> mDestroyedStubActivity = new ArrayList<>();

    /**
     * Host-declared stubs per launch mode, filled by the background scan; copy-on-write lists let
     * that thread add while other threads read them.
     */
    private List<String> mCachedStubActivityStandard = new CopyOnWriteArrayList<>();

    private List<String> mCachedStubActivitySingleTop = new CopyOnWriteArrayList<>();

    private List<String> mCachedStubActivitySingleTask = new CopyOnWriteArrayList<>();

    private List<String> mCachedStubActivitySingleInstance = new CopyOnWriteArrayList<>();

    /**
     * Class loader of the feature resolved by the latest fakeActivity call with a component; a
     * weak reference, so it does not keep the loader alive, and handleLaunchActivityinner falls
     * back to the host loader once it is cleared.
     */
    private WeakReference<ClassLoader> mClassLoaderWR = null;

    private ServiceDispatcher mServiceDispatcher;
    private ServiceController mServiceController;

    private Object mActivityManagerProxy;
    private FLConfigurationChangeItem mFLConfigurationChangeItem;

    /**
     * hookAMS receives the service controller, so that controller must be built first; the stub
     * scan starts last and runs asynchronously.
     */
    private UiController(IAppFeatureManager featureManager) {
        mFeatureManager = featureManager;
        mServiceController = ServiceController.newInstance(mFeatureManager);
        mActivityManagerProxy = ActivityManagerProxy.hookAMS(mServiceController);
        cacheStubActivityFromHostAsync(mFeatureManager.getHostContext());
    }

    public static IUiControllerInner newInstance(IAppFeatureManager featureManager) {
        return new UiController(featureManager);
    }

    @Override
    public void release() {
        ActivityManagerProxy.release();
    }

    @Override
    public boolean fakeActivity(Context who, Intent intent) {
        boolean result = false;

        // Without an explicit component the intent is left unchanged and false is returned.
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            FLLog.i(TAG, "fakeActivity cn=" + cn);
            mClassLoaderWR = null;
            String targetClass = cn.getClassName();
            Bundle bundle = intent.getExtras();
            String featurePkg = null;
            // The feature package extra is read only when the extras already have a class loader;
            // otherwise featurePkg stays null and the owner comes from the caller's Activity
            // context or from getRequireFeature.
            if (bundle != null && bundle.getClassLoader() != null) {
                featurePkg = intent.getStringExtra(UIConstant.FEATURE_PKG);
            }
            Feature feature = getFeatureOwner(who, featurePkg, targetClass);
            if (feature == null) {
                feature = mFeatureManager.getRequireFeature(targetClass);
            }
            if (feature instanceof UIFeature) {
                mClassLoaderWR = new WeakReference<>(feature.getClassLoader());
                // the component may already name a stub; map it back to its real target
                if (mCachedStubToTargetActivity.containsKey(targetClass)){
                    String realTargetClass = mCachedStubToTargetActivity.get(targetClass);
                    FLLog.i(TAG, "fakeActivity targetClass is " + targetClass + " real is " + realTargetClass);
                    targetClass = realTargetClass;
                }
                // Lets parcelable extras whose classes live in the feature be unparcelled later.
                intent.setExtrasClassLoader(feature.getClassLoader());
                intent.putExtra(UIConstant.IS_FEATURE, true);
                intent.putExtra(UIConstant.TARGET_PKG, feature.getPkgName());
                intent.putExtra(UIConstant.TARGET_CLASS, targetClass);
                // Because feature is a UIFeature here, findStakeClass returns null only when the
                // feature declares no activity for targetClass; then the extras stay added but the
                // component is untouched and false is returned.
                String stakeClass = findStakeClass(feature, targetClass);
                if (stakeClass != null) {
                    ComponentName stakeCn = new ComponentName(mFeatureManager.getHostContext(), stakeClass);
                    intent.setComponent(stakeCn);
                    result = true;
                }
            }
        } else {
            FLLog.i(TAG,"fakeActivity cn is null");
        }
        return result;
    }

    /**
     * For an Activity caller, the owner is the feature whose FeatureContext is its base context;
     * for any other context, it is the loaded feature named featureName. The result is kept only
     * if it is a UIFeature that declares targetClass, else null.
     */
    private UIFeature getFeatureOwner(Context who, String featureName, String targetClass) {
        Feature feature = null;
        if (who instanceof Activity) {
            Context base = ((Activity) who).getBaseContext();
            if (base instanceof FeatureContext) {
                feature = ((FeatureContext) base).getFeature();
            }
        } else {
            feature = mFeatureManager.getLoadedFeature(featureName);
        }

        if (!(feature instanceof UIFeature) || ((UIFeature) feature).getActivityInfo(targetClass) == null) {
            feature = null;
        }
        return (UIFeature) feature;
    }

    @Override
    public Activity newActivity(Instrumentation base, ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Returns null when the intent has no target package, no target class, or the package is
        // not a loaded UIFeature.
        String targetPkg = getTargetPkg(intent);
        if (!TextUtils.isEmpty(targetPkg)) {
            String targetClass = intent.getStringExtra(UIConstant.TARGET_CLASS);
            FLLog.d(TAG, "newActivity targetPkg=" + targetPkg + ", targetClass=" + targetClass);
            Feature feature = mFeatureManager.getLoadedFeatures().get(targetPkg);
            if (!TextUtils.isEmpty(targetClass) && feature instanceof UIFeature) {
                ClassLoader targetClassLoader = feature.getClassLoader();
                // The target class is loaded through the feature's class loader, not the cl passed
                // in, because the class lives in the feature.
                Activity activity = base.newActivity(targetClassLoader, targetClass, intent);
                if (activity == null) {
                    FLLog.e(TAG, "newActivity activity is null");
                    return null;
                }
                activity.setIntent(intent);
                try {
                    // If writing the feature resources fails, the error is logged and the activity
                    // is still returned with stub resources.
                    ReflectUtil.setField(ContextThemeWrapper.class, activity,
                            "mResources", ((UIFeature) feature).getResources());
                } catch (Exception e) {
                    FLLog.e(TAG, "newActivity Exception ignored");
                }
                return activity;
            } else {
                FLLog.e(TAG, "newActivity expectClass or feature is null. targetPkg=" + targetPkg
                        + ", targetClass=" + targetClass + ", feature=" + feature);
            }
        }
        return null;
    }

    /**
     * Reading an extra can throw BadParcelableException when the extras hold a parcelable the
     * intent's class loader cannot resolve; that case yields null like a missing extra.
     */
    private String getTargetPkg(Intent intent) {
        String targetPkg = null;

        if (intent == null) {
            FLLog.w(TAG, "getTargetPkg intent is null");
        } else {
            try {
                targetPkg = intent.getStringExtra(UIConstant.TARGET_PKG);
            } catch (BadParcelableException e) {
                FLLog.w(TAG, "getTargetPkg", e);
            }
        }
        return targetPkg;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Only intents flagged by fakeActivity get the feature context; any exception in the
        // reflective writes skips the remaining steps, including updateActivityInfo, but is only
        // logged.
        Intent intent = activity.getIntent();
        if (hasFeature(intent)) {
            Context base = activity.getBaseContext();
            String targetPkg = intent.getStringExtra(UIConstant.TARGET_PKG);
            String targetClass = intent.getStringExtra(UIConstant.TARGET_CLASS);
            FLLog.d(TAG, "callActivityOnCreate targetPkg=" + targetPkg + ", targetClass=" + targetClass);
            Feature feature = mFeatureManager.getLoadedFeatures().get(targetPkg);
            try {
                if (!TextUtils.isEmpty(targetClass) && feature instanceof UIFeature) {
                    UIFeature uiFeature = (UIFeature) feature;
                    ReflectUtil.setField(base.getClass(), base, "mResources", uiFeature.getResources());
                    ReflectUtil.setField(ContextWrapper.class, activity, "mBase", uiFeature.getFeatureContext());
                    ReflectUtil.setField(Activity.class, activity, "mApplication", uiFeature.getFeatureApplication());
                    // Written without throwing, so a failure here still lets updateActivityInfo
                    // run.
                    ReflectUtil.setFieldNoException(ContextThemeWrapper.class, activity,
                            "mBase", uiFeature.getFeatureContext());
                    updateActivityInfo(activity, uiFeature, targetClass);
                }
            } catch (Exception e) {
                FLLog.e(TAG, "callActivityOnCreate Exception", e);
            }
        }
        // Runs for every activity: a stub created again is no longer free for reuse by
        // getAvailableStubActivity.
        String className = activity.getComponentName().getClassName();
        if (mDestroyedStubActivity.contains(className)) {
            mDestroyedStubActivity.remove(className);
        }
    }

    private boolean hasFeature(Intent intent) {
        boolean isFeature = false;

        if (intent == null) {
            FLLog.w(TAG, "hasFeature intent is null");
        } else {
            try {
                isFeature = intent.getBooleanExtra(UIConstant.IS_FEATURE, false);
            } catch (BadParcelableException e) {
                FLLog.w(TAG, "hasFeature", e);
            }
        }

        return isFeature;
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        // Only stubs under STUB_PACKAGE that do not start with HOST_STUB_PRE are recorded, each at
        // most once, so host-declared stubs are never recycled.
        String className = activity.getComponentName().getClassName();
        if (!mDestroyedStubActivity.contains(className)
                && className.startsWith(UIConstant.STUB_PACKAGE)
                && !className.startsWith(UIConstant.ServiceConstant.HOST_STUB_PRE)) {
            mDestroyedStubActivity.add(className);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Always returns false; the messages are only inspected and their intents and activity
        // infos edited in place.
        switch (message.what) {
            case LAUNCH_ACTIVITY:
                handleLaunchActivity(message);
                break;
            case EXECUTE_TRANSACTION:
                handleExecuteTransaction(message);
                break;
            default:
                break;
        }
        return false;
    }

    void handleExecuteTransaction(Message message) {
        Object clientTransaction = message.obj;
        List<Object> callbacks;
        try {
            // Callbacks come from ClientTransactionUtils.getCallbacks by reflection, falling back
            // to the transaction's own getCallbacks; if both fail, nothing is done.
            callbacks = (List<Object>) ReflectUtil.invoke(
                    "android.app.servertransaction.ClientTransactionUtils", null,
                    "getCallbacks", new Class[]{Object.class}, clientTransaction);
        } catch (Exception e) {
            // This version is less than the P Version
            try {
                FLLog.i(TAG, "This version is less than the P Version, can not use the ClientTransactionUtils:getCallbacks");
                callbacks = (List<Object>) ReflectUtil.invoke(
                        "android.app.servertransaction.ClientTransaction", clientTransaction, "getCallbacks", null);
            } catch (Exception error) {
                FLLog.w(TAG, "handleExecuteTransaction Exception", error);
                return;
            }
        }
        try {
            if (callbacks == null || callbacks.size() == 0) {
                return;
            }

            Object callback;
            String transactionName;
            // The size is read once, so a configuration item appended during this loop is not
            // visited in the same pass; for example, with one ConfigurationChangeItem the list
            // grows to 2 but the loop stops after index 0.
            int length = callbacks.size();
            for (int i = 0; i < length; i++) {
                callback = callbacks.get(i);
                transactionName = callback.getClass().getCanonicalName();
                if (transactionName.equals("android.app.servertransaction.LaunchActivityItem")) {
                    Intent intent;
                    ActivityInfo activityInfo;
                    try {
                        // Intent and activity info come from LaunchActivityItemUtils, or, if that
                        // fails, straight from the item's mIntent and mInfo fields.
                        intent = (Intent) ReflectUtil.invoke(
                                "android.app.servertransaction.LaunchActivityItemUtils", null,
                                "getIntent", new Class[]{Object.class}, callback);
                        activityInfo = (ActivityInfo) ReflectUtil.invoke(
                                "android.app.servertransaction.LaunchActivityItemUtils", null,
                                "getActivityInfo", new Class[]{Object.class}, callback);
                    } catch (Exception e) {
                        FLLog.i(TAG, "This version is less than the P Version, can not use the LaunchActivityItemUtils");
                        intent = (Intent) ReflectUtil.getField(callback.getClass(), callback, "mIntent");
                        activityInfo = (ActivityInfo) ReflectUtil.getField(callback.getClass(), callback, "mInfo");
                    }

                    handleLaunchActivityinner(intent, activityInfo);

                    // add FLConfigurationChangeItem
                } else if (transactionName.equals("android.app.servertransaction.ConfigurationChangeItem")) {
                    // One shared item is created lazily and passed this, so its changes reach
                    // handleConfigurationChanged.
                    if (mFLConfigurationChangeItem == null) {
                        mFLConfigurationChangeItem = new FLConfigurationChangeItem(this);
                    }
                    // The contains check keeps the item from being added twice to a list that
                    // already holds it.
                    if (!callbacks.contains(mFLConfigurationChangeItem)) {
                        try {
                            ReflectUtil.invoke("android.app.servertransaction.ClientTransactionUtils", null,
                                    "addCallback", new Class[]{Object.class, Object.class},
                                    clientTransaction, mFLConfigurationChangeItem);
                        } catch (Exception e) {
                            FLLog.i(TAG, "This version is less than the P Version, can not use the ClientTransactionUtils:addCallback");
                            callbacks.add(mFLConfigurationChangeItem);
                        }
                    }
                }
            }
        } catch (Exception error) {
            FLLog.w(TAG, "handleExecuteTransaction Exception", error);
        }
    }

    @Override
    public void handleConfigurationChanged() {
        // Reapplies the current configuration to feature resources through the feature manager.
        mFeatureManager.applyConfigurationToResources();
    }

    private void handleLaunchActivityinner(Intent intent, ActivityInfo activityInfo) {
        if (intent != null && activityInfo != null) {
            ClassLoader cl = null;
            // The extras class loader must be set before reading the feature flag, or unparcelling
            // feature classes can fail; the latest feature loader is used if still alive, else the
            // host's.
            if (mClassLoaderWR != null) {
                cl = mClassLoaderWR.get();
            }
            if (cl != null) {
                intent.setExtrasClassLoader(cl);
            } else {
                intent.setExtrasClassLoader(mFeatureManager.getHostContext().getClassLoader());
            }

            try {
                if (intent.getBooleanExtra(UIConstant.IS_FEATURE, false)) {
                    int theme = UiHelper.getTheme(activityInfo, mFeatureManager, intent);
                    FLLog.i(TAG, "handleLaunchActivityinner resolve feature theme:"
                            + Integer.toHexString(theme));
                    // A theme of 0 means the feature declares none, so the stub's theme from the
                    // host manifest is kept.
                    if (theme != 0) {
                        activityInfo.theme = theme;
                    }
                }
            } catch (BadParcelableException e) {
                FLLog.w(TAG, "handleLaunchActivityinner", e);
            }

        } else {
            FLLog.w(TAG, "handleLaunchActivityinner intent or activityInfo is null");
        }
    }

    void handleLaunchActivity(Message message) {
        Object record = message.obj;
        try {
            // Reads the launch record's intent and activityInfo fields by reflection; any failure
            // is logged and the launch goes on unmodified.
            Intent intent = (Intent) ReflectUtil.getField(record.getClass(), record, "intent");
            ActivityInfo activityInfo = (ActivityInfo) ReflectUtil.getField(record.getClass(), record, "activityInfo");
            handleLaunchActivityinner(intent, activityInfo);
        } catch (Exception e) {
            FLLog.w(TAG, "handleLaunchActivity Exception", e);
        }
    }

    /**
     * Example: a standard-mode target with uiOptions 0 and nothing cached gets
     * STUB_ACTIVITY_STANDARD followed by 1 if that stub is free, and the pair is stored in both
     * maps. Targets whose name contains DownloadFeatureActivity always get the dialog stub and are
     * never cached. When no stub is free, the first standard stub is returned without caching, so
     * it is shared with whatever target already holds it.
     */
    private String findStakeClass(Feature feature, String target) {
        String stubActivity;
        if (target.contains("DownloadFeatureActivity")) {
            return UIConstant.STUB_ACTIVITY_FOR_DIALOG;
        }
        stubActivity = mCachedTargetToStubActivity.get(target);
        if (stubActivity == null) {
            if (!(feature instanceof UIFeature)) {
                FLLog.w(TAG, "findStakeClass feature is not a UIFeature");
                return null;
            }
            ActivityInfo activityInfo = ((UIFeature) feature).getActivityInfo(target);
            if (activityInfo == null) {
                FLLog.w(TAG, "findStakeClass not register activity:" + target);
                return null;
            }
            stubActivity = getAvailableStubActivity(activityInfo.launchMode, activityInfo.uiOptions);
            if (stubActivity == null) {
                stubActivity = UIConstant.STUB_ACTIVITY_STANDARD + 1;
                FLLog.i(TAG, "Not have the available stubActivity, pls add the new subActivities");
            } else {
                mCachedTargetToStubActivity.put(target, stubActivity);
                mCachedStubToTargetActivity.put(stubActivity, target);
            }
        }
        return stubActivity;
    }

    /**
     * Any other launch mode gives null, which findStakeClass turns into the first standard stub.
     */
    private String getAvailableStubActivity(int launchMode, int uiOptions) {
        String res;
        switch (launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                res = getAvailableStubActivity(UIConstant.STUB_ACTIVITY_STANDARD, UIConstant.MAX_COUNT_STANDARD, uiOptions, mCachedStubActivityStandard);
                break;
            case ActivityInfo.LAUNCH_SINGLE_TOP:
                res = getAvailableStubActivity(UIConstant.STUB_ACTIVITY_SINGLETOP, UIConstant.MAX_COUNT_SINGLETOP, uiOptions, mCachedStubActivitySingleTop);
                break;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                res = getAvailableStubActivity(UIConstant.STUB_ACTIVITY_SINGLETASK, UIConstant.MAX_COUNT_SINGLETASK, uiOptions, mCachedStubActivitySingleTask);
                break;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                res = getAvailableStubActivity(UIConstant.STUB_ACTIVITY_SINGLEINSTANCE, UIConstant.MAX_COUNT_SINGLEINSTANCE, uiOptions, mCachedStubActivitySingleInstance);
                break;
            default:
                res = null;
        }
        return res;
    }

    /**
     * A stub counts as free when no target maps to it. With nonzero uiOptions the host-declared
     * stubs of this mode are tried first; if all are taken, the numbered stubs below are tried
     * anyway.
     */
    private String getAvailableStubActivity(String stubActivityPrefix, int maxCount, int uiOptions, List<String> cachedStubActivities) {
        String tmpStubActivity = null;
        if (uiOptions != 0) {
            int length = cachedStubActivities.size();
            for (int i = 0; i < length; i++) {
                tmpStubActivity = cachedStubActivities.get(i);
                if (!mCachedTargetToStubActivity.containsValue(tmpStubActivity)) {
                    return tmpStubActivity;
                }
            }
            FLLog.e(TAG, "Please add the stubActivity related to the uiOptions of appfeature activity in host App");
        }

        // Numbers run from 1 to maxCount; a prefix ending in A$ with 8 yields A$1 to
        // A$8.
        for (int i = 1; i <= maxCount; i++) {
            tmpStubActivity = stubActivityPrefix + i;
            if (!mCachedTargetToStubActivity.containsValue(tmpStubActivity)) {
                return tmpStubActivity;
            }
        }

        // all stubs are taken: reuse the oldest destroyed one
        if (!mDestroyedStubActivity.isEmpty()) {
            tmpStubActivity = mDestroyedStubActivity.get(0);
            // If the destroyed stub was never assigned, targetActivity is null and both removals
            // simply find nothing; otherwise the old target loses its stub and gets a new one on
            // its next launch.
            String targetActivity = mCachedStubToTargetActivity.get(tmpStubActivity);
            mCachedTargetToStubActivity.remove(targetActivity);
            mCachedStubToTargetActivity.remove(tmpStubActivity);
            mDestroyedStubActivity.remove(0);
            return tmpStubActivity;
        }
        return null;
    }

    /**
     * Copies the feature manifest's orientation, label and icon onto the running stub activity; a
     * missing declaration leaves the activity unchanged.
     */
    private void updateActivityInfo(Activity activity, UIFeature uiFeature, String targetClass)
            throws Exception {
        ActivityInfo featureAi = uiFeature.getActivityInfo(targetClass);
        if (featureAi != null) {
            // When unspecified, the stub's orientation is kept.
            if (featureAi.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                activity.setRequestedOrientation(featureAi.screenOrientation);
            }

            ActivityInfo fakeAi = (ActivityInfo) ReflectUtil.getField(Activity.class, activity, "mActivityInfo");
            String label = UiHelper.getLabel(uiFeature, featureAi);
            activity.setTitle(label);

            // The icon is written into the activity's own mActivityInfo, using the feature's
            // application icon when the activity declares none.
            fakeAi.icon = featureAi.icon != 0 ? featureAi.icon : featureAi.applicationInfo.icon;
        }
    }

    @Override
    public int dispatchService(Intent intent) {
        // Created on first use with the proxy returned by hookAMS in the constructor; the
        // dispatcher's result is returned unchanged.
        if (mServiceDispatcher == null) {
            mServiceDispatcher = ServiceDispatcher.newInstance(mActivityManagerProxy, mFeatureManager, null);
        }
        return mServiceDispatcher.dispatchService(intent, false);
    }

    @Override
    public Resources getFeatureResources(String pkg) {
        // Null unless pkg names a loaded UIFeature; the same holds for the layout inflater below.
        Feature feature = mFeatureManager.getLoadedFeature(pkg);
        return !(feature instanceof UIFeature) ? null
                : ((UIFeature) feature).getResources();
    }

    @Override
    public LayoutInflater getFeatureLayoutInflater(String pkg) {
        Feature feature = mFeatureManager.getLoadedFeature(pkg);
        return !(feature instanceof UIFeature) ? null
                : ((UIFeature) feature).getFeatureContext().getLayoutInflater();
    }

    private void cacheStubActivityFromHostAsync(Context hostApp) {
        cacheStubActivityFromHostAsync(hostApp, DELAY_TIMEOUT);
    }

    private void cacheStubActivityFromHostAsync(Context hostApp, long delayMillis) {
        // The delay only chooses between running the scan inline and starting a background task.
        if (delayMillis <= 0) {
            cacheStubActivityFromHost(hostApp);
        } else {
            new CacheStubActivityFromHostTask().execute(hostApp);
        }
    }

    private void cacheStubActivityFromHost(Context hostApp) {
        try {
            int flags = PackageManager.GET_ACTIVITIES;
            PackageInfo hostPackageInfo = hostApp.getPackageManager().
                    getPackageInfo(hostApp.getPackageName(), flags);
            ActivityInfo[] activityInfos = hostPackageInfo.activities;
            if (activityInfos != null) {
                for (ActivityInfo ai : activityInfos) {
                    // Only names longer than HOST_STUB_PRE whose remaining suffix parses as an
                    // integer of at least USER_SET_STUBACTIVITY_MIN_INDEX are cached, each under
                    // its launch mode; a non-numeric suffix is logged and skipped.
                    if (ai.name.startsWith(UIConstant.ServiceConstant.HOST_STUB_PRE)
                            && ai.name.length() > UIConstant.ServiceConstant.HOST_STUB_PRE.length()) {
                        String suffix = ai.name.substring(UIConstant.ServiceConstant.HOST_STUB_PRE.length());
                        try {
                            if (Integer.parseInt(suffix) >= UIConstant.USER_SET_STUBACTIVITY_MIN_INDEX){
                                cacheStubActivityFromHostLocked(ai.name, ai.launchMode);
                            }
                        } catch (NumberFormatException e) {
                            FLLog.w(TAG, "cacheStubActivityFromHost NumberFormatException for " + ai.name);
                        }
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            FLLog.e(TAG, "PackageManager cannot find" + e);
        }
    }

    private void cacheStubActivityFromHostLocked(String activityName, int launchMode) {
        // Launch modes other than the four known ones are ignored.
        switch (launchMode) {
            case ActivityInfo.LAUNCH_MULTIPLE:
                mCachedStubActivityStandard.add(activityName);
                break;
            case ActivityInfo.LAUNCH_SINGLE_TOP:
                mCachedStubActivitySingleTop.add(activityName);
                break;
            case ActivityInfo.LAUNCH_SINGLE_TASK:
                mCachedStubActivitySingleTask.add(activityName);
                break;
            case ActivityInfo.LAUNCH_SINGLE_INSTANCE:
                mCachedStubActivitySingleInstance.add(activityName);
                break;
            default:
                break;
        }
    }

    /**
     * Raw AsyncTask whose first parameter is the host context.
     */
    private class CacheStubActivityFromHostTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            cacheStubActivityFromHost((Context) objects[0]);
            return null;
        }
    }
}
