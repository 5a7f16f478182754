/*
 * Redirects this process's service calls to the activity manager so an IServiceController can
 * handle them first, falling back to the real manager when it declines. hookAMS replaces the
 * mRemote binder inside the activity manager singleton's instance with a RemoteProxy, so
 * startService, stopService, bindService and unbindService transactions reach the controller
 * before the system. The class also acts as a java.lang.reflect.Proxy handler around an
 * IActivityManager. Its invoke sends the same four method names to the controller and forwards
 * every other call unchanged to the wrapped instance. release writes the wrapped instance back
 * into the singleton's mInstance field while a handler is held in the static field.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Singleton;

import com.huawei.featurelayer.featureframework.utils.ReflectUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ActivityManagerProxy implements InvocationHandler {
    private static final String TAG = "FLTAG.AMP";

    /**
     * Gets the first chance at the four service calls, and its answer decides whether the wrapped
     * instance is called at all.
     */
    private IServiceController mServiceController;
    /**
     * The real activity manager: unhandled calls are forwarded to it, and release writes it back
     * into the singleton.
     */
    private IActivityManager mActivityManager;
    /**
     * Set by newInstance; release treats a non-null value as a handler being installed and clears
     * it after restoring.
     */
    private static ActivityManagerProxy sActivityManagerProxy = null;

    /**
     * Returns the singleton's IActivityManager after its binder has been replaced, or null if the
     * binder could not be read or any reflective step threw. Every caller that uses this same
     * instance then transacts through the RemoteProxy.
     */
    public static Object hookAMS(IServiceController serviceController) {
        Object proxyObj = null;
        try {
            Singleton<IActivityManager> defaultSingleton = (Singleton<IActivityManager>) ReflectUtil.getField(
                    ActivityManager.class, null, "IActivityManagerSingleton");
            IBinder defaultRemote = (IBinder) ReflectUtil.getField(defaultSingleton.get().getClass(),
                    defaultSingleton.get(), "mRemote");
            // Without the original binder the RemoteProxy would have nothing to forward to, so no
            // hook is installed.
            if (defaultRemote == null) {
                Log.e(TAG, "hookAMS defaultRemote is null!");
                return proxyObj;
            }
            RemoteProxy remoteProxy = new RemoteProxy(defaultRemote, serviceController);
            ReflectUtil.setField(defaultSingleton.get().getClass(), defaultSingleton.get(), "mRemote",
                    remoteProxy);
            proxyObj = defaultSingleton.get();
        } catch (Exception e) {
            Log.e(TAG, "hookAMS Exception:" + e.getMessage());
        }
        return proxyObj;
    }

    /**
     * The mInstance field is looked up on the superclass of the singleton's runtime class, because
     * it is declared there rather than on the concrete singleton object.
     */
    public static void release() {
        if (sActivityManagerProxy != null) {
            try {
                Singleton<IActivityManager> defaultSingleton = (Singleton<IActivityManager>) ReflectUtil.getField(
                        ActivityManager.class, null, "IActivityManagerSingleton");
                ReflectUtil.setField(defaultSingleton.getClass().getSuperclass(), defaultSingleton, "mInstance",
                        sActivityManagerProxy.mActivityManager);
                sActivityManagerProxy = null;
            } catch (Exception e) {
                Log.e(TAG, "release Exception:" + e.getMessage());
            }
        }
    }

    private static IActivityManager newInstance(IServiceController iServiceController,
            IActivityManager activityManager) {
        sActivityManagerProxy = new ActivityManagerProxy(iServiceController, activityManager);
        return (IActivityManager) Proxy.newProxyInstance(activityManager.getClass().getClassLoader(),
                new Class[] {IActivityManager.class}, sActivityManagerProxy);
    }

    private ActivityManagerProxy(IServiceController iServiceController, IActivityManager activityManager) {
        this.mServiceController = iServiceController;
        this.mActivityManager = activityManager;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Dispatch is by method name only, so any overloads sharing one of these names also reach
        // the same handler.
        switch (method.getName()) {
            case "startService":
                return startService(method, args);
            case "stopService":
                return stopService(method, args);
            case "bindService":
                return bindService(method, args);
            case "unbindService":
                return unbindService(method, args);
            default:
                return method.invoke(mActivityManager, args);
        }
    }

    /**
     * args[1] is taken as the Intent. A non-null ComponentName from the controller becomes the
     * result; null means the controller declined, and the real call runs with the same arguments.
     */
    private Object startService(Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[1];
        Object result = mServiceController.startService(intent);
        if (result == null) {
            result = method.invoke(mActivityManager, args);
        }

        return result;
    }

    private Object stopService(Method method, Object[] args) throws Throwable {
        Intent intent = (Intent) args[1];
        boolean isSuccess = mServiceController.stopService(intent);
        // A handled stop returns the integer 1 without contacting the system; otherwise the result
        // of the real call is returned.
        return isSuccess ? 1 : method.invoke(mActivityManager, args);
    }

    private Object bindService(Method method, Object[] args) throws Throwable {
        // The Intent comes from args[2] and the connection binder from args[4], positions that
        // follow the IActivityManager bindService signature.
        Intent intent = (Intent) args[2];
        IBinder serviceConnection = (IBinder) args[4];
        boolean isSuccess = mServiceController.bindService(intent, serviceConnection);
        return isSuccess ? 1 : method.invoke(mActivityManager, args);
    }

    private Object unbindService(Method method, Object[] args) throws Throwable {
        // The connection binder is the first argument here, and a handled unbind reports true.
        IBinder serviceConnection = (IBinder) args[0];
        boolean isSuccess = mServiceController.unbindService(serviceConnection);
        return isSuccess ? true : method.invoke(mActivityManager, args);
    }
}
