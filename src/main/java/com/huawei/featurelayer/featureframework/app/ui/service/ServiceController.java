/*
 * Intercepts start, stop, bind and unbind requests for feature services and turns each into a
 * startService call on a stub service. The stub intent carries the real intent and a command code
 * as extras. Each request is first filtered by checkParam2Hook, then resolved through a feature
 * taken from the feature manager, either by class name or by the package named in the intent
 * extras. startStubService sends it to the framework's proxy stub when the intent's package equals
 * the service's own package, and otherwise to a local or remote stub in the host. bindService
 * records a trimmed intent per connection binder so unbindService can rebuild the request from the
 * binder alone.
 */
package com.huawei.featurelayer.featureframework.app.ui.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.IServiceController;
import com.huawei.featurelayer.featureframework.app.ui.UIConstant.ServiceConstant;
import com.huawei.featurelayer.featureframework.app.ui.UIConstant;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;

/**
 * the Feature manger is a service manger for execute FA sub level UISErvice.
 */

public class ServiceController implements IServiceController {
    /**
     * log tag
     */
    private static final String TAG = "SC";

    private final IAppFeatureManager mFeatureManager;
    /**
     * Created per controller and holds the connection-to-intent records that bindService and
     * unbindService share.
     */
    private final ServiceCache mServiceCache;

    private ServiceController(IAppFeatureManager featureManager) {
        mFeatureManager = featureManager;
        mServiceCache = ServiceCache.newInstance();
    }

    /**
     * newInstance
     * @param featureManager
     * @return ServiceController
     */
    public static ServiceController newInstance(IAppFeatureManager featureManager) {
        return new ServiceController(featureManager);
    }

    /**
     * checkParam2Hook
     * @param service
     * @param logTag
     * @return whether the intent should be handled here
     */
    private boolean checkParam2Hook(Intent service, String logTag) {
        boolean ret = false;
        // The do-while(false) block lets each failed check break out to the single return of
        // false.
        do {
            if (service == null) {
                FLLog.e(TAG, logTag + " service is null", new RuntimeException());
                break;
            }

            ComponentName cn = service.getComponent();
            if (cn == null) {
                FLLog.e(TAG, "Please set the ComponentName of Intent");
                break;
            }

            // Intents that target the framework package itself return false and are not handled
            // here.
            if (cn.getPackageName().equals(Constant.FEATURE_FRAMEWORK_PKG)) {
                // request from FeatureFramework package itself
                FLLog.d(TAG, logTag + " from FeatureFramework package, ignore it.");
                break;
            }

            ret = true;
        } while (false);
        return ret;
    }

    /**
     * start Service
     * @param service
     * @return ComponentName
     */
    @Override
    public ComponentName startService(Intent service) {
        // Stays null when any check or resolution fails, so callers get null for intents not
        // handled here.
        ComponentName started = null;
        do {
            if (!checkParam2Hook(service, "startService")) {
                break;
            }

            FLLog.d(TAG, "startService from Intent: " + service);
            ResolveInfo ri = resolveService(service);
            if (ri == null || ri.serviceInfo == null) {
                FLLog.d(TAG, "Cannot resolve service information : " + service);
                break;
            }
            // A start needs no extra bundle; the command code alone tells the stub which operation
            // this is.
            started = startStubService(service, ri.serviceInfo, null, ServiceConstant.EXTRA_COMMAND_START_SERVICE);
        } while (false);

        return started;
    }

    @Override
    public boolean stopService(Intent service) {
        boolean ret = false;
        do {
            if (!checkParam2Hook(service, "stopService")) {
                break;
            }
            FLLog.d(TAG, "stopService from Intent: " + service);
            ResolveInfo ri = resolveService(service);
            if (ri == null || ri.serviceInfo == null) {
                FLLog.d(TAG, "Cannot resolve service information from features: " + service);
                break;
            }
            // The stub's result is ignored, so true only means the request was resolved and sent.
            startStubService(service, ri.serviceInfo, null, ServiceConstant.EXTRA_COMMAND_STOP_SERVICE);
            ret = true;
        } while (false);
        return ret;
    }

    @Override
    public boolean bindService(Intent service, IBinder sConn) {
        boolean ret = false;
        do {
            if (!checkParam2Hook(service, "bindService")) {
                break;
            }
            // A null connection is only logged; the request goes on, and null is stored as the
            // binder and as the record key.
            if (sConn == null) {
                FLLog.e(TAG, "bindService iServiceConnection is null from Intent: " + service);
            }
            FLLog.d(TAG, "bindService from Intent: " + service);
            ResolveInfo ri = resolveService(service);
            if (ri == null || ri.serviceInfo == null) {
                FLLog.d(TAG, "Cannot resolve service information from features: " + service);
                break;
            }

            Bundle bundle = new Bundle();
            bundle.putBinder(ServiceConstant.EXTRA_SERVICE_CONNECTION, sConn);
            // remember a copy that only keeps the component and the feature package
            Intent newIntent = new Intent();
            ComponentName cn = service.getComponent();
            newIntent.setComponent(new ComponentName(cn.getPackageName(), cn.getClassName()));
            Bundle extras = service.getExtras();
            if (extras != null) {
                // Reading a string extra unparcels the extras, which may throw
                // BadParcelableException; the feature package is then left out but binding
                // continues.
                try {
                    // resolveService falls back to this extra when no feature is registered for
                    // the class name, which lets unbind resolve the same feature later.
                    String featureName = service.getStringExtra(UIConstant.FEATURE_PKG);
                    FLLog.d(TAG, "Feature package Name " + featureName);
                    newIntent.putExtra(UIConstant.FEATURE_PKG, featureName);
                } catch (BadParcelableException ex) {
                    FLLog.i(TAG, "bindService getFeaturePkgName BadParcelableException " + ex.getMessage());
                }
            }
            // The record is stored before the stub is started, so it exists even if
            // startStubService fails.
            mServiceCache.rememberIServiceConnection(sConn, newIntent);

            // The original intent, not the trimmed copy, goes to the stub, and the bundle holding
            // the connection is merged into the stub intent's extras.
            startStubService(service, ri.serviceInfo, bundle, ServiceConstant.EXTRA_COMMAND_BIND_SERVICE);
            ret = true;
        } while (false);
        return ret;
    }

    @Override
    public boolean unbindService(IBinder sConn) {
        boolean ret = false;
        do {
            if (sConn == null) {
                //  do not intercept it, and leave it to app to handle
                FLLog.e(TAG, "unbindService iServiceConnection is null", new RuntimeException());
                break;
            }

            // The record is removed here, so a second unbind for the same connection finds nothing
            // and returns false.
            Intent intent = mServiceCache.forgetIServiceConnection(sConn);
            if (intent == null) {
                //  do not intercept it, and leave it to app to handle
                break;
            }
            FLLog.d(TAG, "unbindService from Intent: " + intent);
            ResolveInfo ri = resolveService(intent);
            if (ri == null || ri.serviceInfo == null) {
                FLLog.d(TAG, "Cannot resolve service information from features: " + intent);
                break;
            }

            Bundle bundle = new Bundle();
            bundle.putBinder(ServiceConstant.EXTRA_SERVICE_CONNECTION, sConn);

            // For unbind, the connection binder goes onto the target intent itself rather than
            // into the stub extras, unlike bindService.
            intent.putExtras(bundle);
            startStubService(intent, ri.serviceInfo, null, ServiceConstant.EXTRA_COMMAND_UNBIND_SERVICE);
            ret = true;
        } while (false);
        return ret;
    }

    private ResolveInfo resolveService(Intent intent) {
        return resolveService(intent, 0);
    }

    private ResolveInfo resolveService(Intent intent, int flags) {
        ResolveInfo ri = null;
        do {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                break;
            }

            String className = cn.getClassName();
            // The lookup by class name comes first; the feature-package extra is tried only when
            // it returns null.
            Feature f = mFeatureManager.getRequireFeature(className);
            Bundle extras = intent.getExtras();
            if (f == null && extras != null) {
                try {
                    String featureName = intent.getStringExtra(UIConstant.FEATURE_PKG);
                    FLLog.d(TAG, "Feature package Name " + featureName);
                    f = mFeatureManager.getLoadedFeature(featureName);
                } catch (BadParcelableException ex) {
                    FLLog.i(TAG, "resolveService BadParcelableException " + ex.getMessage());
                }
            }
            if (f == null) {
                FLLog.d(TAG, "Feature cannot been obtained");
                break;
            }

            // Only a UIFeature can resolve services; any other feature type leaves the request
            // unhandled.
            if (!(f instanceof UIFeature)) {
                FLLog.d(TAG, "Feature is not UIFeature");
                break;
            }
            FLLog.d(TAG, "Feature has been obtained: " + f.getPkgName());
            ri = ((UIFeature) f).resolveService(intent, flags);
        } while (false);
        return ri;
    }

    private ComponentName startStubService(Intent intent, ServiceInfo targetSi, Bundle extras, int cmd) {

        Intent stubIntent = new Intent();
        // A service counts as local when it declares no process name or its process name equals
        // its package name; for example, process "pkg:remote" in package "pkg" is remote.
        boolean isLocalService = TextUtils.isEmpty(targetSi.processName)
                || targetSi.applicationInfo.packageName.equals(targetSi.processName);
        ComponentName cn = intent.getComponent();
        ComponentName started;
        // A null component always takes the host branch below.
        if (cn != null && TextUtils.equals(cn.getPackageName(), targetSi.applicationInfo.packageName)) {
            // services of shared features run through the FeatureFramework proxy service
            FLLog.d(TAG, "Run External Process for the Services of Shared Features: " + intent);
            stubIntent.putExtra(ServiceConstant.EXTRA_IS_LOCAL_SERVICE, isLocalService);
            //for remoteService
            if (!isLocalService) {
                // Remote services also pass their process name along with the local flag.
                stubIntent.putExtra(ServiceConstant.EXTRA_PROCESSES_NAME, targetSi.processName);
            }
            started = new ComponentName(Constant.FEATURE_FRAMEWORK_PKG,
                    ServiceConstant.STUB_SERVICE_IN_FFK);
        } else {
            FLLog.d(TAG, "obtainSubService host stubservice for : " + intent);
            String className;
            if (isLocalService) {
                className = ServiceConstant.STUB_SERVICE;
            } else {
                className = ServiceConstant.REMOTE_STUB_SERVICE;
            }
            // The target intent is rewritten in place to point at the resolved package and class,
            // which also changes the Intent object the caller passed in.
            intent.setComponent(new ComponentName(targetSi.applicationInfo.packageName, targetSi.name));
            // The host context supplies the package name for the stub component.
            started = new ComponentName(mFeatureManager.getHostContext(), className);
        }
        stubIntent.setComponent(started);
        stubIntent.putExtra(ServiceConstant.EXTRA_TARGET_INTENT, intent);
        stubIntent.putExtra(ServiceConstant.EXTRA_COMMAND, cmd);
        if (extras != null) {
            stubIntent.putExtras(extras);
        }
        // A RuntimeException, such as a SecurityException from the system, is logged and turned
        // into a null result.
        try {
            // Returns the component the system reports as started, replacing the one computed
            // above; the platform returns null when no such service exists.
            started = mFeatureManager.getHostContext().startService(stubIntent);
        } catch (RuntimeException e) {
            FLLog.e(TAG, "startStubService RuntimeException", e);
            started = null;
        }

        return started;
    }
}
