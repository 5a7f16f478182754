package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.IFeatureFramework;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the tests: the host apk and feature archives that the build makes.
 */
public final class TestHost {
    public static final String SAMPLE = "com.example.feature.sample";

    public static final String FRAMEWORK = "com.huawei.featurelayer.featureframework";

    /**
     * A shared feature that the host requires at 1.2.0 and that no test installs as a package.
     */
    public static final String SHARED = "com.example.sharedfeature.demo";

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static IFeatureFramework connect() throws ReflectiveOperationException {
        HostProcess.attach(app(), new File("target/host.apk").getAbsolutePath());
        return FeatureEntry.connect(app());
    }

    /**
     * Puts an archive into the host's cache as feature/<dirName>/base.fpk.
     */
    public static File install(String archive, String dirName) throws IOException {
        File target = new File(app().getCacheDir(), "feature/" + dirName + "/base.fpk");
        target.getParentFile().mkdirs();
        Files.copy(new File(archive).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    public static File installSample() throws IOException {
        return install("target/sample.fpk", SAMPLE + "@1.0.0");
    }

    /**
     * Writes an apk that holds only assets/feature/featureinfo.json exporting pkg at version.
     */
    public static File featureInfoApk(String pkg, String version) throws IOException {
        File apk = new File(app().getCacheDir(), pkg + "-" + version + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/feature/featureinfo.json"));
            zip.write(("{\"export\":{\"package\":\"" + pkg + "\",\"version\":\"" + version + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return apk;
    }

    /**
     * A static field of the sample's SampleService, as the feature's loader defined it.
     */
    public static Object sampleServiceField(ClassLoader featureLoader, String name) throws Exception {
        return featureLoader.loadClass(SAMPLE + ".SampleService").getField(name).get(null);
    }

    /**
     * The host app as installed, signed by the build's "host" key.
     */
    public static void signHost() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/keys.p12")) {
            keys.load(in, "android".toCharArray());
        }
        Signature host = new Signature(keys.getCertificate("host").getEncoded());
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {host};
    }

    /**
     * The folder where the framework app keeps pushed features.
     */
    public static File downloads() {
        return new File(app().createDeviceProtectedStorageContext().getCacheDir(), "download");
    }

    /**
     * The next service the app started, past the framework's dispatch service that the host binds.
     */
    public static Intent nextStartedService() {
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started.getComponent().getClassName().endsWith("FeatureDispatchService"));
        return started;
    }

    /**
     * Runs the main looper until a broadcast of the action was sent, for ten seconds at most.
     */
    public static Intent awaitBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Forgets the process-wide manager, as a new process would.
     */
    public static void reset() {
        FeatureEntry.releaseAppFeatureManager();
    }
}
