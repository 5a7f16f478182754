/*
 * Stand-in for the host app's part of a process that Robolectric does not play: on a device the
 * process's ActivityThread is current and the app's apk path is known. The framework reads both.
 */
package host;

import android.app.ActivityThread;
import android.app.Application;

import java.lang.reflect.Field;

public final class HostProcess {
    private HostProcess() {
    }

    /**
     * Makes the ActivityThread current and points the app's apk path at the host archive, whose
     * assets/feature/featureinfo.json lists the host's requires.
     */
    public static void attach(Application app, String hostApk) throws ReflectiveOperationException {
        Field current = ActivityThread.class.getDeclaredField("sCurrentActivityThread");
        current.setAccessible(true);
        current.set(null, ActivityThread.currentActivityThread());
        app.getApplicationInfo().publicSourceDir = hostApk;
    }
}
