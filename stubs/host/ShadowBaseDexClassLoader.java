/*
 * Stand-in for a device's dex class loading, which Robolectric lacks: a feature archive here holds
 * .class entries instead of dex, and this shadow of BaseDexClassLoader.findClass defines them in
 * the loader itself, so they resolve their references through its parent chain as on a device.
 * A loader made without parent (a system feature's) gets the rest from the Robolectric sandbox,
 * which plays the system process's boot class path: the platform and the framework.
 * Registered for the tests in robolectric.properties (shadows=).
 */
package host;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject
    private BaseDexClassLoader mRealLoader;

    private List<?> mArchivePaths;

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String entryName = name.replace('.', '/') + ".class";
        for (Object archive : archivePaths()) {
            try (ZipFile zip = new ZipFile((String) archive)) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry != null) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        return define(name, in.readAllBytes());
                    }
                }
            } catch (IOException e) {
                // not a readable archive: try the next one
            }
        }
        // a loader without parent sits on the boot class path, which the sandbox plays
        if (mRealLoader.getParent() == null) {
            return ShadowBaseDexClassLoader.class.getClassLoader().loadClass(name);
        }
        throw new ClassNotFoundException(name + " in " + mRealLoader);
    }

    private Class<?> define(String name, byte[] bytes) throws ClassNotFoundException {
        try {
            Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class,
                    int.class, int.class);
            defineClass.setAccessible(true);
            return (Class<?>) defineClass.invoke(mRealLoader, name, bytes, 0, bytes.length);
        } catch (ReflectiveOperationException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /**
     * The archives the real loader was made for, as its DexPathList recorded them; read once.
     */
    private synchronized List<?> archivePaths() throws ClassNotFoundException {
        if (mArchivePaths != null) {
            return mArchivePaths;
        }
        try {
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(mRealLoader);
            Method getDexPaths = pathList.getClass().getDeclaredMethod("getDexPaths");
            getDexPaths.setAccessible(true);
            mArchivePaths = (List<?>) getDexPaths.invoke(pathList);
            return mArchivePaths;
        } catch (ReflectiveOperationException e) {
            throw new ClassNotFoundException("no archive paths in " + mRealLoader, e);
        }
    }
}
