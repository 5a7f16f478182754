/*
 * Covers how a feature file pushed to the framework reaches a host. The framework service stores
 * the file and the host's version receiver hears of it; the host then binds the dispatch service,
 * pulls the file, checks its signature and installs it into its cache. The first test runs that
 * whole chain through real services bound inside Robolectric. The second skips the framework side
 * and feeds a DispatchServiceConnection a fake dispatcher to see which archives survive the
 * signature and parse checks. setUp signs the host and grants both update permissions, and
 * tearDown resets the shared test host.
 */
package com.huawei.featurelayer.featureframework.app.version;

import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.Manifest;
import com.huawei.featurelayer.featureframework.app.AppFeatureManager;
import com.huawei.featurelayer.featureframework.service.FeatureDispatchService;
import com.huawei.featurelayer.featureframework.service.FeatureFrameworkService;
import com.huawei.featurelayer.featureframework.service.IFeatureDispatchService;
import com.huawei.featurelayer.featureframework.service.IFeatureDispatcher;
import com.huawei.featurelayer.featureframework.service.IFeatureFrameworkService;
import com.huawei.featurelayer.featureframework.utils.Constant;

import host.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeaturePullTest {
    /**
     * Pushed names are the host package, then ".appfeature.", then a name and ".fpk"; the prefix
     * before ".appfeature" picks the host the file is for.
     */
    private static final String PUSHED = TestHost.app().getPackageName() + ".appfeature.sample.fpk";

    @Before
    public void setUp() throws Exception {
        TestHost.signHost();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.UPDATE_NORMAL,
                Manifest.permission.UPDATE_SIGNATURE);
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void pushedFeatureIsInstalledIntoTheHostsCacheAndLoads() throws Exception {
        // The dispatch service is created directly and its binder is registered under the
        // framework's component name, so a host bind to that component gets this binder without a
        // second app.
        IBinder dispatch = Robolectric.buildService(FeatureDispatchService.class).create().get().onBind(new Intent());
        shadowOf(TestHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestHost.FRAMEWORK, FeatureDispatchService.class.getName()), dispatch);
        // The sample is installed at 1.0.0 first, so the pushed 1.0.5 has an older version of the
        // same major to replace.
        File old = TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();
        // The download receiver is registered some time after connect, so the test polls for it; a
        // push before that would broadcast to no receiver.
        awaitVersionReceiver();

        IBinder push = Robolectric.buildService(FeatureFrameworkService.class).create().get().onBind(new Intent());
        // The pushed archive is signed with the same key that signHost gave the host, so it passes
        // the host's signature check.
        IFeatureFrameworkService.Stub.asInterface(push).installFeatures(new String[] {PUSHED}, new ParcelFileDescriptor[] {
            ParcelFileDescriptor.open(new File("target/sample-105-host.fpk"), ParcelFileDescriptor.MODE_READ_ONLY)});

        // The result broadcast is the last step of the chain, so once it arrives the install has
        // finished.
        Intent result = TestHost.awaitBroadcast(Constant.OUT_UPDATE_FEATURE_RESULT);
        assertArrayEquals(new String[] {PUSHED}, result.getStringArrayExtra("feature_names"));
        assertArrayEquals(new boolean[] {true}, result.getBooleanArrayExtra("update_results"));
        // the newer 1.0.5 replaced 1.0.0 of the same major version
        assertFalse(old.exists());
        // Installed archives live at cache/feature/package@version/base.fpk, the layout that
        // FeatureVersion.fromPathName parses.
        File installed = new File(TestHost.app().getCacheDir(), "feature/" + SAMPLE + "@1.0.5/base.fpk");
        assertTrue(installed.exists());
        assertTrue(framework.isFeatureExist(SAMPLE));
        framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        // The library path points inside the archive: the archive path followed by "!/lib".
        assertEquals(installed.getAbsolutePath() + "!/lib", framework.getLibraryPath(SAMPLE, "lib"));
    }

    @Test
    public void filesSignedByAnotherKeyOrUnparsableAreDeletedAndReportedFalse() throws Exception {
        AppFeatureManager manager = (AppFeatureManager) TestHost.connect();
        FakeDispatcher dispatcher = new FakeDispatcher("target/sample-105-host.fpk", "target/sample-105-other.fpk",
                "target/host.apk");
        // Calling onServiceConnected by hand starts the pull at once; the null component shows the
        // connection needs only the binder.
        new DispatchServiceConnection(manager.getVersionController(), TestHost.app())
                .onServiceConnected(null, dispatcher.service());

        // The outcome arrives through the results callback, so the latch caps the wait at ten
        // seconds.
        assertTrue(dispatcher.mDone.await(10, TimeUnit.SECONDS));
        // Results follow the archive order: the host-signed sample passes, the one signed by
        // another key fails, and the host APK is not a feature and fails to parse.
        assertArrayEquals(new boolean[] {true, false, false}, dispatcher.mResults);
        File cache = manager.getCachePath();
        assertTrue(new File(cache, SAMPLE + "@1.0.5/base.fpk").exists());
        // The rejected files are deleted, leaving only the 1.0.5 entry in the cache.
        assertEquals(1, cache.list().length);
    }

    /**
     * Polls at most 500 rounds with a 20 ms sleep each, about ten seconds, idling the main looper
     * every round so that posted registration work runs.
     */
    private static void awaitVersionReceiver() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (shadowOf(TestHost.app()).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver instanceof VersionUpdateReceiver)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the host registered no receiver for downloads");
    }

    /**
     * The framework app's side, offering the given archives in this order.
     */
    private static final class FakeDispatcher extends IFeatureDispatcher.Stub {
        private final String[] mArchives;
        /**
         * Counted down by sendInstallFeatureResults so the test can wait for the pull; the await
         * also makes mResults, written during that call, visible to the waiting thread.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        private boolean[] mResults;

        FakeDispatcher(String... archives) {
            mArchives = archives;
        }

        /**
         * Wraps this dispatcher in a dispatch service that returns it for any package name, since
         * the connection first asks the service for a dispatcher.
         */
        IBinder service() {
            return new IFeatureDispatchService.Stub() {
                @Override
                public IBinder getFeatureDispatcher(String packageName) {
                    return FakeDispatcher.this;
                }
            };
        }

        @Override
        public String[] getFeatureFileNames(String hostPkg) {
            String[] names = new String[mArchives.length];
            for (int i = 0; i < names.length; i++) {
                // Names run f0, f1, f2 and so on, so each name carries the position of its
                // archive.
                names[i] = hostPkg + ".appfeature.f" + i + ".fpk";
            }
            return names;
        }

        @Override
        public ParcelFileDescriptor getFeatureFile(String featureName) throws android.os.RemoteException {
            // The char five from the end is the digit just before ".fpk"; for "...f2.fpk" it gives
            // index 2. Only one digit is read, so the scheme covers up to ten archives.
            int index = featureName.charAt(featureName.length() - 5) - '0';
            try {
                return ParcelFileDescriptor.open(new File(mArchives[index]), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                // A missing archive surfaces as a RemoteException, the checked exception this
                // binder method declares.
                throw new android.os.RemoteException(e.getMessage());
            }
        }

        @Override
        public void sendInstallFeatureResults(String[] featureNames, boolean[] results) {
            mResults = results;
            mDone.countDown();
        }
    }
}
