/*
 * Stand-in for the OS vendor's activity manager helper, which android-all 15 lacks. It gives the
 * binder codes of the service calls that this platform's ContextImpl sends to IActivityManager;
 * a bind goes through bindServiceInstance.
 */
package android.app;

public class ActivityManagerUtils {
    public static int getStartServiceTransCode() {
        return IActivityManager.Stub.TRANSACTION_startService;
    }

    public static int getStopServiceTransCode() {
        return IActivityManager.Stub.TRANSACTION_stopService;
    }

    public static int getBindServiceTransCode() {
        return IActivityManager.Stub.TRANSACTION_bindServiceInstance;
    }

    public static int getUnbindServiceTransCode() {
        return IActivityManager.Stub.TRANSACTION_unbindService;
    }
}
