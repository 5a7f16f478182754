/*
 * Tests the two services that move feature files. The framework service copies pushed files into
 * the downloads directory and tells each target host by broadcast. The dispatch service hands
 * those files out to the host they name. Copying needs the update-signature permission. Handing
 * out needs update-normal, a caller that is the named host, and every pending file for that host
 * signed with the host's key. A file is handed out once and deleted as it is given, and the host's
 * results return as a result broadcast.
 */
package com.huawei.featurelayer.featureframework.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.huawei.featurelayer.featureframework.Manifest;
import com.huawei.featurelayer.featureframework.utils.Constant;

import host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FeatureUpdateServicesTest {
    private static final String HOST = TestHost.app().getPackageName();

    private static final String PUSHED = HOST + ".appfeature.sample.fpk";

    @Test
    public void installFeaturesCopiesPushedFilesAndTellsEachHostOnce() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.UPDATE_SIGNATURE);
        // The names cover two app features for one host, a system feature, a path that climbs out
        // of the downloads directory, and a name of no known kind.
        String[] names = {"com.a.appfeature.x.fpk", "com.a.appfeature.y.fpk", "com.systemfeature.z.fpk",
            "../com.a.appfeature.evil.fpk", "unknown.fpk"};
        // Every name gets its own descriptor on the same archive, so only the name decides whether
        // and where a file is kept.
        frameworkService().installFeatures(names, descriptors(names.length));

        Set<String> files = new HashSet<>(Arrays.asList(TestHost.downloads().list()));
        // Only the three well-formed names are stored, each under its own name.
        assertEquals(new HashSet<>(Arrays.asList(names[0], names[1], names[2])), files);
        // The "../" name is not followed, so nothing appears beside the downloads directory.
        assertFalse(new File(TestHost.downloads().getParentFile(), "com.a.appfeature.evil.fpk").exists());
        Set<String> told = new HashSet<>();
        for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents()) {
            assertEquals(Constant.OUT_NEW_FEATURE_DOWNLOADED, intent.getAction());
            // add returns false on a second intent for one package, so the two files for com.a
            // must yield a single broadcast.
            assertTrue(told.add(intent.getPackage()));
        }
        // App features notify the package named before ".appfeature"; the system feature notifies
        // "android".
        assertEquals(new HashSet<>(Arrays.asList("com.a", "android")), told);
    }

    @Test
    public void installFeaturesNeedsUpdateSignature() throws Exception {
        // No permission was granted in this test, so the call stores no file and sends no
        // broadcast.
        frameworkService().installFeatures(new String[] {PUSHED}, descriptors(1));
        assertFalse(new File(TestHost.downloads(), PUSHED).exists());
        assertTrue(shadowOf(TestHost.app()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void dispatcherHandsEachListedFileOutOnceAndBroadcastsResults() throws Exception {
        TestHost.signHost();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.UPDATE_NORMAL);
        File pushed = download("target/sample-105-host.fpk", PUSHED);
        // A file for another host sits in the same directory and must be neither listed nor handed
        // to this host.
        download("target/sample-105-host.fpk", "other.host.appfeature.sample.fpk");

        IFeatureDispatcher dispatcher = IFeatureDispatcher.Stub.asInterface(dispatchService().getFeatureDispatcher(HOST));
        assertArrayEquals(new String[] {PUSHED}, dispatcher.getFeatureFileNames(HOST));
        byte[] expected = Files.readAllBytes(new File("target/sample-105-host.fpk").toPath());
        // The descriptor reads back exactly the bytes of the pushed archive.
        ParcelFileDescriptor pfd = dispatcher.getFeatureFile(PUSHED);
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        // Handing the file out deletes it, so a second request for the same name returns null.
        assertFalse(pushed.exists());
        assertNull(dispatcher.getFeatureFile(PUSHED));
        // A file meant for another host is refused even when asked for by its exact name.
        assertNull(dispatcher.getFeatureFile("other.host.appfeature.sample.fpk"));

        dispatcher.sendInstallFeatureResults(new String[] {PUSHED}, new boolean[] {true});
        Intent result = TestHost.awaitBroadcast(Constant.OUT_UPDATE_FEATURE_RESULT);
        assertArrayEquals(new String[] {PUSHED}, result.getStringArrayExtra("feature_names"));
        assertArrayEquals(new boolean[] {true}, result.getBooleanArrayExtra("update_results"));
    }

    @Test
    public void dispatcherChecksCallerPackageAndSignature() throws Exception {
        IFeatureDispatchService service = dispatchService();
        // Without update-normal the dispatcher is refused even for the caller's own package.
        assertRefused(service, HOST);
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.UPDATE_NORMAL);
        // With the permission granted, a package that is not the caller is still refused.
        assertRefused(service, "com.other.host");

        // a file signed by another key than the host's, beside one signed by the host's
        TestHost.signHost();
        download("target/sample-105-host.fpk", PUSHED);
        download("target/sample-105-other.fpk", HOST + ".appfeature.other.fpk");
        // One file signed by another key refuses the whole dispatcher, even though the host-signed
        // file beside it would pass.
        assertRefused(service, HOST);
    }

    /**
     * Only SecurityException counts as a refusal; any other exception propagates and fails the
     * test, and a normal return fails through fail().
     */
    private static void assertRefused(IFeatureDispatchService service, String hostPkg) throws Exception {
        try {
            service.getFeatureDispatcher(hostPkg);
            fail("dispatcher handed out for " + hostPkg);
        } catch (SecurityException expected) {
            // refused
        }
    }

    private static File download(String archive, String name) throws Exception {
        File file = new File(TestHost.downloads(), name);
        file.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so each name can be downloaded only once
        // per test.
        Files.copy(new File(archive).toPath(), file.toPath());
        return file;
    }

    private static ParcelFileDescriptor[] descriptors(int count) throws Exception {
        ParcelFileDescriptor[] fds = new ParcelFileDescriptor[count];
        for (int i = 0; i < count; i++) {
            // All descriptors open the same archive, since these tests check where files go and
            // who is told, not their content.
            fds[i] = ParcelFileDescriptor.open(new File("target/sample.fpk"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return fds;
    }

    private static IFeatureFrameworkService frameworkService() {
        // onBind of a freshly created service yields the local stub, and asInterface then returns
        // that stub itself, with no proxy.
        IBinder binder = Robolectric.buildService(FeatureFrameworkService.class).create().get().onBind(new Intent());
        return IFeatureFrameworkService.Stub.asInterface(binder);
    }

    private static IFeatureDispatchService dispatchService() {
        IBinder binder = Robolectric.buildService(FeatureDispatchService.class).create().get().onBind(new Intent());
        return IFeatureDispatchService.Stub.asInterface(binder);
    }
}
