package host;

import com.huawei.featurelayer.featureframework.FeatureEntry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The system side's fixed paths, written for a test and removed after it; a file that was
 * already there is never touched.
 */
public final class SystemFiles {
    private final Deque<File> mCreated = new ArrayDeque<>();

    public void write(String path, String text) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            throw new IllegalStateException(path + " exists already: the test leaves it alone");
        }
        mkdirs(file.getParentFile());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        mCreated.push(file);
    }

    /**
     * Marks a path that the code under test writes, so that it is removed too.
     */
    public void expect(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            throw new IllegalStateException(path + " exists already: the test leaves it alone");
        }
        mkdirs(file.getParentFile());
        mCreated.push(file);
    }

    private void mkdirs(File dir) {
        if (dir != null && !dir.exists()) {
            mkdirs(dir.getParentFile());
            dir.mkdir();
            mCreated.push(dir);
        }
    }

    /**
     * Removes what was written, newest first, and forgets the system's manager.
     */
    public void removeAll() throws ReflectiveOperationException {
        while (!mCreated.isEmpty()) {
            mCreated.pop().delete();
        }
        Field manager = FeatureEntry.class.getDeclaredField("sSysFeatureManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }
}
