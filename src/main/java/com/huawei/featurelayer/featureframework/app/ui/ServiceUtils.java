/*
 * Reflection helpers for running a service outside the usual system path. attachService calls the
 * hidden Service.attach with the current ActivityThread, using its application-thread binder as
 * the token. invokeServiceConnected reports a connection to a client's IServiceConnection binder,
 * choosing the form of the call by SDK level. Failures inside the reflective calls are logged
 * rather than thrown.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.ActivityThread;
import android.app.Application;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.huawei.featurelayer.featureframework.utils.ReflectUtil;

public class ServiceUtils {
    private static final String TAG = "FLTAG.SU";

    /**
     * attach receives appContext, the thread, the component's class name, the token, context and
     * amService in that order. context fills the Application parameter, so it is expected to be an
     * Application instance.
     */
    public static void attachService(ComponentName componentName, Context context, Context appContext, Service service,
            Object activityThread, Object amService) {
        ActivityThread at = (ActivityThread) activityThread;
        IBinder token = ((IInterface) at.getApplicationThread()).asBinder();
        ReflectUtil.invokeNoException(Service.class, service, "attach",
                new Class[] {Context.class, ActivityThread.class, String.class, IBinder.class, Application.class,
                        Object.class},
                new Object[] {appContext, at, componentName.getClassName(), token, context, amService});
    }

    public static void invokeServiceConnected(ComponentName name, IBinder service, IBinder serviceConnection) {
        IServiceConnection connection = IServiceConnection.Stub.asInterface(serviceConnection);
        try {
            // From O onward, connected takes an extra boolean, passed as false here.
            // ServiceConnectionUtils is tried first, and if it throws, the interface method is
            // called directly with three arguments. Before O, only the name and the service binder
            // are passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Class cls = Class.forName("android.app.ServiceConnectionUtils");
                    ReflectUtil.invoke(cls, null, "connected",
                            new Class[] {Object.class, ComponentName.class, IBinder.class, boolean.class},
                            new Object[] {connection, name, service, false});
                } catch (Exception e) {
                    Log.i(TAG, "This version is less than the P Version, can not use the ServiceConnectionUtils");
                    ReflectUtil.invokeNoException(IServiceConnection.class, connection, "connected",
                            new Class[] {ComponentName.class, IBinder.class, boolean.class},
                            new Object[] {name, service, false});
                }
            } else {
                ReflectUtil.invokeNoException(IServiceConnection.class, connection, "connected",
                        new Class[] {ComponentName.class, IBinder.class},
                        new Object[] {name, service});
            }
        } catch (Exception e) {
            Log.e(TAG, "getStaticField Exception:" + e.getMessage());
        }
    }
}
