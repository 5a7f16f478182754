/*
 * Stand-in for the host app's class loading, which Robolectric does not play: on a device the
 * app's class loader sits on the boot class loader, which holds the platform's classes. Here the
 * Robolectric sandbox holds the platform's classes (android-all and the JDK) and the app's own,
 * while the JVM's class path below it holds plain copies that a sandboxed app must never see.
 * Set as the tests' application in robolectric.properties.
 */
package host;

import android.app.Application;

import java.net.URL;

public class HostApplication extends Application {
    private static final ClassLoader SANDBOX = HostApplication.class.getClassLoader();

    private final ClassLoader mClassLoader = new AppClassLoader();

    @Override
    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    /**
     * The platform's classes, as the sandbox has them.
     */
    private static final class BootClassLoader extends ClassLoader {
        BootClassLoader() {
            super(null);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            URL url = SANDBOX.getResource(name.replace('.', '/') + ".class");
            if (name.startsWith("java.") || (url != null && url.getPath().contains("/android-all"))) {
                return SANDBOX.loadClass(name);
            }
            throw new ClassNotFoundException(name);
        }
    }

    /**
     * The app's own classes, after the platform's.
     */
    private static final class AppClassLoader extends ClassLoader {
        AppClassLoader() {
            super(new BootClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            return SANDBOX.loadClass(name);
        }
    }
}
