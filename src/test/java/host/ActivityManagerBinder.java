package host;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.os.Binder;
import android.os.Parcel;
import android.util.Singleton;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity manager's binder of the host process, which Robolectric leaves empty: it only
 * records the transactions that reach it.
 */
public final class ActivityManagerBinder extends Binder {
    public final List<Integer> mCodes = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        mCodes.add(code);
        return true;
    }

    /**
     * Makes a new one the process's activity manager binder, as before the framework connects.
     */
    public static ActivityManagerBinder install() {
        ActivityManagerBinder binder = new ActivityManagerBinder();
        setInstance(IActivityManager.Stub.asInterface(binder));
        return binder;
    }

    public static IActivityManager activityManager() {
        return singleton().get();
    }

    public static void uninstall() {
        setInstance(null);
    }

    private static void setInstance(IActivityManager am) {
        ReflectionHelpers.setField(Singleton.class, singleton(), "mInstance", am);
    }

    private static Singleton<IActivityManager> singleton() {
        return ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
    }
}
