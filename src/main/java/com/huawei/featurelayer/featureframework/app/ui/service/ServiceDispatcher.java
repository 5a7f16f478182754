/*
 * Runs Service classes supplied by features inside a host by accepting wrapped commands on a stub
 * Service and calling the target Service's lifecycle methods directly. dispatchService unwraps the
 * target Intent and command, and may first have RemoteControllerUtil load the feature. It then
 * routes the command to the start, stop, bind or unbind handler. These handlers share the service
 * cache and four maps, keyed by component or by connection binder, and use them to decide when
 * onCreate, onStartCommand, onBind, onUnbind and onDestroy run. A client whose process dies is
 * sent back through the same unbind bookkeeping on the main thread.
 */
package com.huawei.featurelayer.featureframework.app.ui.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.app.IAppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.ActivityManagerProxy;
import com.huawei.featurelayer.featureframework.app.ui.ServiceUtils;
import com.huawei.featurelayer.featureframework.app.ui.UIConstant.ServiceConstant;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;
import com.huawei.featurelayer.featureframework.utils.FLLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ServiceDispatcher {
    private static final String TAG = "SD";

    // the name of the actual Service registered in AMS
    private String mStubServiceName;
    /**
     * Handed to ServiceUtils.attachService for every Service instance created here; it is the
     * hooked proxy when the two-argument newInstance is used.
     */
    private final Object mActivityManager;
    private IAppFeatureManager mFeatureManager;
    private IFeatureFramework mFeatureFramework;
    private ServiceCache mServiceCache;
    private RemoteControllerUtil mRemoteControllerUtil;
    /**
     * One record per component, created on its first bind; it holds the onBind result reused by
     * later binds and the hasBound flag checked on unbind.
     */
    private HashMap<ComponentName, ServiceBindRecord> mComponentBindRecords =
            new HashMap<>();
    /**
     * Client connection binders currently bound to each component; when a set becomes empty,
     * onUnbind runs and destruction may follow.
     */
    private HashMap<ComponentName, HashSet<IBinder>> mServiceConnections =
            new HashMap<>();
    /**
     * Keeps the recipient linked to each connection so that unbinding can unlink that same object.
     */
    private HashMap<IBinder, BinderDeathRecipient> mBinderDeathRecipients =
            new HashMap<>();
    /**
     * true after startService, false after a stopService that found live bindings; a missing entry
     * means never started or already destroyed, and the unbind paths treat that as stoppable.
     */
    private HashMap<ComponentName, Boolean> mStartRequested =
            new HashMap<>();

    /**
     * context may be null, in which case RemoteControllerUtil receives a null cache directory.
     */
    private ServiceDispatcher(final Object activityManager, IAppFeatureManager featureManager, Context context) {
        this.mActivityManager = activityManager;
        mServiceCache = ServiceCache.newInstance();
        mFeatureManager = featureManager;
        // The manager must also implement IFeatureFramework, or this cast throws
        // ClassCastException.
        mFeatureFramework = (IFeatureFramework) mFeatureManager;
        mRemoteControllerUtil = RemoteControllerUtil.newInstance(
                mFeatureFramework,
                context == null ? null : context.getCacheDir());
    }

    /**
     * @param activityManager real activity manager or hooked activity manager
     */
    public static ServiceDispatcher newInstance(final Object activityManager, IAppFeatureManager featureManager, Context context) {
        return new ServiceDispatcher(activityManager, featureManager, context);
    }

    /**
     * Builds a ServiceController, hooks the activity manager with it, and passes the hooked object
     * to every Service attached later.
     */
    public static ServiceDispatcher newInstance(IAppFeatureManager featureManager, Context context) {
        ServiceController serviceController = ServiceController.newInstance(featureManager);
        final Object amsHooked = ActivityManagerProxy.hookAMS(serviceController);
        return newInstance(amsHooked, featureManager, context);
    }

    /**
     * The destroy paths use the same cache check to decide whether the stub Service can stop.
     */
    public boolean existsService() {
        return mServiceCache.existService();
    }

    /**
     * Handle the Commands posted from ServiceController
     *
     * @param wrapperIntent wrapper of the targetIntent, which includes the targetIntent, handle Command.
     */
    public int dispatchService(Intent wrapperIntent, boolean isFeatureFrameworkProcess) {
        // Both extras are required; if either is missing, the call only logs and still returns
        // START_STICKY.
        if (wrapperIntent != null &&
                wrapperIntent.hasExtra(ServiceConstant.EXTRA_TARGET_INTENT) &&
                wrapperIntent.hasExtra(ServiceConstant.EXTRA_COMMAND)) {
            Intent targetIntent = wrapperIntent.getParcelableExtra(ServiceConstant.EXTRA_TARGET_INTENT);
            int command = wrapperIntent.getIntExtra(ServiceConstant.EXTRA_COMMAND, 0);
            // A missing command reads as 0, so only positive commands are handled; anything else
            // is dropped without a log.
            if (targetIntent != null && command > 0) {
                // The target intent must name an explicit component: its package selects the
                // loaded feature and its class names the Service.
                ComponentName targetCn = targetIntent.getComponent();
                String targetPkgName = targetCn.getPackageName();
                String targetClassName = targetCn.getClassName();
                // Only requests from the framework process load the feature here; in other cases
                // it must already be loaded, or the lookup below fails and the command is dropped.
                if (isFeatureFrameworkProcess) {
                    mRemoteControllerUtil.loadFeature(targetPkgName, targetClassName);
                }
                Feature feature = mFeatureManager.getLoadedFeature(targetPkgName);
                if (feature == null) {
                    FLLog.e(TAG, "feature has been not loaded; targetPkgName: " + targetPkgName);
                } else {
                    // target class loader
                    ClassLoader featureClassLoader = feature.getClassLoader();
                    // Extras are unmarshalled with the feature's class loader, so Parcelable types
                    // defined by the feature can be read.
                    targetIntent.setExtrasClassLoader(featureClassLoader);
                    commandHandler(command, targetIntent, wrapperIntent, isFeatureFrameworkProcess);
                }
            }
        } else {
            FLLog.i(TAG, "dispatchService wrapperIntent is null, or NO EXTRA_TARGET_INTENT, or NO EXTRA_COMMAND");
        }
        // Always START_STICKY, whatever happened to the command, so Android keeps the stub started
        // and recreates it after its process is killed.
        return Service.START_STICKY;
    }

    /**
     * service starts handler，binds/unbind handler， stops the Service create or get.
     *
     * @param command         the command of the targetIntent.
     * @param targetIntent    Real target Intent
     * @param wrapperIntent   wrapper of the targetIntent, which includes the targetIntent and handle Command.
     * @param isFeatureFrameworkProcess is trigger by FeatureFramework process request
     */
    private void commandHandler(int command, Intent targetIntent, Intent wrapperIntent, boolean isFeatureFrameworkProcess) {
        // the name of the actual Service registered in AMS
        final ComponentName cn = wrapperIntent.getComponent();
        // Recorded before dispatch because createTargetService and stopStubService read it.
        mStubServiceName = cn.getClassName();
        // process name of the request
        String processesName = wrapperIntent.getStringExtra(ServiceConstant.EXTRA_PROCESSES_NAME);

        // Any other positive command is silently ignored.
        switch (command) {
            case ServiceConstant.EXTRA_COMMAND_STOP_SERVICE:
                // service stop handler
                commandStopServiceHandler(targetIntent, isFeatureFrameworkProcess);
                break;
            case ServiceConstant.EXTRA_COMMAND_START_SERVICE:
                // service start handler
                commandStartServiceHandler(targetIntent, processesName);
                break;
            case ServiceConstant.EXTRA_COMMAND_BIND_SERVICE:
                // service bind handler
                final Bundle extras = wrapperIntent.getExtras();
                commandBindServiceHandler(targetIntent, extras, processesName);
                break;
            case ServiceConstant.EXTRA_COMMAND_UNBIND_SERVICE:
                // service unbind handler
                commandUnbindServiceHandler(targetIntent, isFeatureFrameworkProcess);
                break;
        }
    }

    /**
     * @param targetIntent Real target Intent
     * @param processesName process name that target Service located, null for local process
     */
    private void commandStartServiceHandler(Intent targetIntent, String processesName) {
        FLLog.i(TAG, "Handle startService Command: " + targetIntent);
        // Returns the cached instance if there is one; onCreate runs only when a new instance is
        // built.
        final Service targetService = createTargetService(targetIntent, processesName);
        if (targetService == null) {
            FLLog.e(TAG, "targetService is null");
            return;
        }
        ComponentName cn = targetIntent.getComponent();
        // Marks the component as started, so a later stopService is accepted and an unbind alone
        // does not destroy it.
        mStartRequested.put(cn, true);
        // flags is 0; the startId comes from a per-instance counter, and getAndIncrement gives the
        // value before the increment, so repeated starts get consecutive ids.
        targetService.onStartCommand(targetIntent, 0, mServiceCache.getServiceCounter(targetService).getAndIncrement());
    }

    private void commandStopServiceHandler(Intent targetIntent, boolean isFeatureFrameworkProcess) {
        FLLog.i(TAG, "Handle stopService Command: " + targetIntent);
        final ComponentName component = targetIntent.getComponent();
        // A stop that arrives before any start, or after the Service was destroyed and its entry
        // removed, is ignored.
        if (!mStartRequested.containsKey(component)) {
            FLLog.w(TAG, "Ignore, need to run startService firstly");
        } else {
            // Cleared before the binding check, so that if bindings keep the Service alive, the
            // unbind that empties its set sees false and destroys it.
            mStartRequested.put(component, false);
            if (!needStopService(component)) {
                FLLog.i(TAG, "The Service is binding");
                return;
            }
            // Bind state is dropped before onDestroy, so a later bind creates new records and
            // calls onBind again.
            mComponentBindRecords.remove(component);
            mServiceConnections.remove(component);
            final Service service = mServiceCache.forgetService(component);
            FLLog.i(TAG, "Handle stopService Command--->Stop Service start");
            if (service != null) {
                try {
                    service.onDestroy();
                    // The entry is removed only if onDestroy returns normally; if it throws, the
                    // entry stays false and the exception is logged.
                    mStartRequested.remove(component);
                    if (isFeatureFrameworkProcess) {
                        // detach from proxy service
                        mRemoteControllerUtil.releaseFeature(component);
                        mRemoteControllerUtil.detachFromProxyService(component);
                        // check and stop proxy service
                        if (!mServiceCache.existService()) {
                            stopStubService(mStubServiceName);
                        }
                    }
                } catch (Exception e) {
                    FLLog.w(TAG, "Unable to stop service " + service, e);
                }
            } else {
                FLLog.e(TAG, "service is not found");
            }
        }
    }

    /**
     * Returns true when no bind record or connection set exists, or when the set is empty and
     * hasBound is false. With one live connection it returns false and the stop is deferred to the
     * last unbind.
     */
    private boolean needStopService(ComponentName component) {
        final ServiceBindRecord cbr = mComponentBindRecords.get(component);
        final HashSet<IBinder> binds = mServiceConnections.get(component);
        if (cbr != null && binds != null) {
            if (binds.size() > 0 || cbr.getHasBound()) {
                FLLog.i(TAG, "needStopService false, serviceConnections: " + binds.size()
                        + ", hasBound: " + cbr.getHasBound());
                return false;
            } else {
                FLLog.i(TAG, "needStopService true");
                return true;
            }
        } else {
            // never bound, so it can be stopped
            FLLog.i(TAG, "needStopService false, ServiceBindRecord and binds is empty");
            return true;
        }
    }

    /**
     * Stops the stub Service by its class name in the host's package, through the host context.
     */
    private void stopStubService(String stubClass) {
        Intent stopStubIntent = new Intent();
        ComponentName cn = new ComponentName(mFeatureManager.getHostContext(), stubClass);
        stopStubIntent.setComponent(cn);
        mFeatureManager.getHostContext().stopService(stopStubIntent);
    }

    /**
     * @param targetIntent  Real target Intent
     * @param bundle        extras of the wrapper intent, which hold the service connection binder
     * @param processesName process name that target Service located, null for local process
     */
    private void commandBindServiceHandler(Intent targetIntent, Bundle bundle, String processesName) {
        FLLog.i(TAG, "Handle bindService Command: " + targetIntent);
        final Service targetService = createTargetService(targetIntent, processesName);
        IBinder serviceConnection = null;
        if (bundle != null) {
            serviceConnection = bundle.getBinder(ServiceConstant.EXTRA_SERVICE_CONNECTION);
        }
        // Both a target Service and a connection binder are required; otherwise nothing is bound
        // and the client gets no callback.
        if (targetService != null && serviceConnection != null) {
            IBinder binder = null;
            try {
                binder = bindServiceProcess(targetIntent, targetService, serviceConnection);
                ComponentName component = targetIntent.getComponent();
                // Delivers the component's shared onBind binder to the client connection;
                // exceptions from binding or delivery are logged, not rethrown.
                ServiceUtils.invokeServiceConnected(component, binder, serviceConnection);
                FLLog.i(TAG, "Handle bindService Command--->finished");
            } catch (Exception e) {
                FLLog.e(TAG, "Handle bindService Command:", e);
            }
        } else {
            FLLog.e(TAG, "targetService or ServiceConnection is null");
        }
    }

    /**
     * onBind runs once per component until its bind state is cleared; later binds get the cached
     * result, even if their intents differ.
     */
    private IBinder bindServiceProcess(Intent targetIntent, Service targetService, IBinder serviceConnection) {
        ComponentName component = targetIntent.getComponent();
        if (!mComponentBindRecords.containsKey(component)) {
            FLLog.i(TAG, "first bind this service");
            IBinder result = targetService.onBind(targetIntent);
            ServiceBindRecord cbr = new ServiceBindRecord(result, true);
            mComponentBindRecords.put(component, cbr);
            HashSet<IBinder> serviceConnectionSet = new HashSet<>();
            mServiceConnections.put(component, serviceConnectionSet);
        }
        // A HashSet, so binding the same connection twice counts it once and links it once.
        if (mServiceConnections.get(component).add(serviceConnection)) {
            // Linking to death lets a client that dies without unbinding be removed; the recipient
            // is stored so unbind can unlink it.
            try {
                BinderDeathRecipient recipient = new BinderDeathRecipient(serviceConnection);
                mBinderDeathRecipients.put(serviceConnection, recipient);
                serviceConnection.linkToDeath(recipient, 0);
            } catch (RemoteException e) {
                FLLog.e(TAG, "linkToDeath error", e);
            }
        }
        // The result is the record's stored binder, whether it was created just now or by an
        // earlier bind.
        return mComponentBindRecords.get(component).getOnBindResult();
    }

    /**
     * @param targetIntent Real target Intent
     * @param isFeatureFrameworkProcess is trigger by FeatureFramework process request
     */
    private void commandUnbindServiceHandler(Intent targetIntent, boolean isFeatureFrameworkProcess) {
        FLLog.i(TAG, "Handle unbindService Command: " + targetIntent);
        final ComponentName component = targetIntent.getComponent();
        final ServiceBindRecord cbr = mComponentBindRecords.get(component);
        final HashSet<IBinder> serviceConnectionSet = mServiceConnections.get(component);
        final Bundle extra = targetIntent.getExtras();
        IBinder serviceConnection = null;
        if (extra != null) {
            // Unlike bind, the connection binder is read from the target intent's own extras.
            serviceConnection = extra.getBinder(ServiceConstant.EXTRA_SERVICE_CONNECTION);
        }
        final Service service = mServiceCache.getService(component);
        // Unbinding requires an existing record, connection set, Service and connection; otherwise
        // it only logs.
        if (cbr != null && serviceConnectionSet != null && serviceConnection != null && service != null) {
            // The client connection receives a null binder before the bookkeeping below runs.
            ServiceUtils.invokeServiceConnected(component, null, serviceConnection);
            unBindService(serviceConnectionSet, serviceConnection, cbr, targetIntent, service);
            try {
                // A missing flag counts as removable; a true flag keeps the Service until
                // stopService. Example: two clients bound and not started. The first unbind leaves
                // one connection, so the Service is kept; the second empties the set, so it is
                // destroyed.
                boolean toBeRemoved = mStartRequested.get(component) != null ? !mStartRequested.get(component) : true;
                if (toBeRemoved && serviceConnectionSet.size() == 0) {
                    FLLog.i(TAG, "Handle unbindService Command--->start onDestory");
                    destroyService(component, mStubServiceName, service, isFeatureFrameworkProcess);
                }
            } catch (Exception e) {
                FLLog.e(TAG, "Unable to unbind service " + service + ": " + e.toString());
            }
        } else {
            FLLog.e(TAG, "Need to bindService, firstly");
        }
    }

    /**
     * onUnbind runs only when the last connection leaves while hasBound is true; the flag is then
     * cleared so it runs once. Removing a connection not in the set changes nothing, and the death
     * link is removed if one was stored.
     */
    private void unBindService(HashSet<IBinder> serviceConnectionSet, IBinder serviceConnection, ServiceBindRecord cbr, Intent targetIntent, Service service) {
        if (cbr.getHasBound()) {
            serviceConnectionSet.remove(serviceConnection);
            if (serviceConnectionSet.size() == 0) {
                cbr.setHasBound(false);
                service.onUnbind(targetIntent);
            }
        } else {
            serviceConnectionSet.remove(serviceConnection);
        }
        BinderDeathRecipient recipient = mBinderDeathRecipients.remove(serviceConnection);
        if (recipient != null) {
            serviceConnection.unlinkToDeath(recipient, 0);
        }
    }

    /**
     * 服务解绑后销毁
     *
     * @param isFeatureFrameworkProcess is trigger by FeatureFramework process request
     */
    private void destroyService(ComponentName component, String stubClass, Service service, boolean isFeatureFrameworkProcess) {
        // All bookkeeping for the component is cleared before onDestroy, so the next start or bind
        // builds a fresh instance.
        mServiceCache.forgetService(component);
        mComponentBindRecords.remove(component);
        mServiceConnections.remove(component);
        mStartRequested.remove(component);
        service.onDestroy();
        // detach from proxy service
        if (isFeatureFrameworkProcess) {
            mRemoteControllerUtil.releaseFeature(component);
            mRemoteControllerUtil.detachFromProxyService(component);
            // check and stop proxy service
            if (!mServiceCache.existService()) {
                stopStubService(stubClass);
            }
        }
    }

    /**
     * The feature is looked up by class name first, then by package; only a UIFeature can host a
     * Service. The class is loaded with the feature's class loader and its no-argument
     * constructor. Any Throwable is logged and gives null.
     */
    private Service createTargetService(Intent targetIntent, String processesName) {
        final ComponentName component = targetIntent.getComponent();
        String targetClass = component.getClassName();
        Service targetService = mServiceCache.getService(component);
        if (targetService == null) {
            FLLog.i(TAG, "Create Service start from intent: " + targetIntent);
            try {
                Feature feature = mFeatureManager.getRequireFeature(targetClass);
                if (feature == null) {
                    String featurePkg = component.getPackageName();
                    feature = mFeatureManager.getLoadedFeature(featurePkg);
                }
                if (!(feature instanceof UIFeature)) {
                    FLLog.e(TAG, "Cannot find the feature for the Intent: " + targetIntent);
                } else {
                    // with the featurecontext
                    final Context featureContext = ((UIFeature) feature).getFeatureContext();
                    targetService = (Service) feature.getClassLoader().loadClass(component.getClassName()).newInstance();
                    ServiceUtils.attachService(component, mFeatureManager.getHostContext(), featureContext,
                            targetService, mFeatureManager.getActivityThread(), mActivityManager);
                    // attach to proxy service
                    if (processesName != null &&
                            ServiceConstant.STUB_SERVICE_IN_FFK.equals(mStubServiceName)) {
                        mRemoteControllerUtil.attach2ProxyService(processesName, component);
                    }
                    targetService.onCreate();
                    // The instance is cached only after onCreate returns, so if onCreate throws,
                    // the next command builds the Service again.
                    mServiceCache.rememberService(component, targetService);
                }
            } catch (Throwable t) {
                FLLog.e(TAG, "createTargetService", t);
                targetService = null;
            }
        }
        return targetService;
    }

    /**
     * Death callbacks carry only the binder, so every component's connection set is scanned; the
     * first match is returned, or null if none.
     */
    private ComponentName getComponentNameFromBinder(IBinder connection) {
        ComponentName ret = null;
        Iterator<Map.Entry<ComponentName, HashSet<IBinder>>> iterator =
                mServiceConnections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ComponentName, HashSet<IBinder>> entry = iterator.next();
            HashSet<IBinder> binders = entry.getValue();
            if (binders.contains(connection)) {
                ret = entry.getKey();
                break;
            }
        }
        return ret;
    }

    // whether the stub service is the framework's proxy or remote service
    private boolean isFeatureFrameworkProcess() {
        return (mStubServiceName != null
                && (mStubServiceName.equals(ServiceConstant.STUB_SERVICE_IN_FFK)
                || mStubServiceName.startsWith(ServiceConstant.STUB_SERVICE_IN_SUB_PROCESSES_PRE)));
    }

    /**
     * Follows the unbind path, but sends no null binder to the dead client and builds a bare
     * intent holding only the component for onUnbind.
     */
    private void onConnectionDied(IBinder connection) {
        ComponentName component = getComponentNameFromBinder(connection);
        // null when an explicit unbind already removed the connection, in which case nothing is
        // done.
        if (component != null) {
            final HashSet<IBinder> serviceConnectionSet = mServiceConnections.get(component);
            final Service service = mServiceCache.getService(component);
            final ServiceBindRecord cbr = mComponentBindRecords.get(component);
            if (cbr != null && serviceConnectionSet != null && connection != null && service != null) {
                final Intent targetIntent = new Intent();
                targetIntent.setComponent(component);
                unBindService(serviceConnectionSet, connection, cbr, targetIntent, service);
                try {
                    boolean toBeRemoved = mStartRequested.get(component) != null ? !mStartRequested.get(component) : true;
                    if (toBeRemoved && serviceConnectionSet.size() == 0) {
                        FLLog.i(TAG, "onConnectionDied, Handle unbindService Command--->start onDestory");
                        destroyService(component, mStubServiceName, service, isFeatureFrameworkProcess());
                    }
                } catch (Exception e) {
                    FLLog.e(TAG, "onConnectionDied, Unable to unbind service " + service + ": " + e.toString());
                }
            } else {
                FLLog.e(TAG, "onConnectionDied, Need to bindService, firstly");
            }
        }
    }

    /**
     * One instance per linked connection; it remembers which binder to report when that binder
     * dies.
     */
    private class BinderDeathRecipient implements IBinder.DeathRecipient {
        private final IBinder mConnection;

        BinderDeathRecipient(IBinder connection) {
            mConnection = connection;
        }

        @Override
        public void binderDied() {
            FLLog.i(TAG, "binderDied()");
            // Runs when the client process dies without unbinding, so its connection does not keep
            // the Service alive. Called on a binder thread, so it is handed to the main thread,
            // where the commands run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onConnectionDied(mConnection);
                }
            });
        }
    }
}
