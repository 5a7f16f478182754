/*
 * Robolectric tests of how the framework runs a feature's services inside the host's stub service.
 * setUp installs the ActivityManagerBinder double, connects, loads the sample and the UI
 * controller, and takes the activity manager interface that tests call. Calls the framework does
 * not handle reach the double, which records their codes. A feature service start returns the stub
 * service. dispatchStarted hands the stub's started intent to dispatchService, which drives the
 * feature service's lifecycle, and the sample service records that lifecycle in EVENTS.
 */
package com.huawei.featurelayer.featureframework.app.ui.service;

import static host.TestHost.FRAMEWORK;
import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IActivityManager;
import android.app.IServiceConnection;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IUiController;
import com.huawei.featurelayer.featureframework.app.AppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.FeatureContext;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;

import host.ActivityManagerBinder;
import host.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FeatureServiceTest {
    private ActivityManagerBinder mRealBinder;

    private IActivityManager mAm;

    private IUiController mUi;

    private UIFeature mFeature;

    @Before
    public void setUp() throws Exception {
        // Installed before connect. mRealBinder records every transaction code that passes through
        // untouched.
        mRealBinder = ActivityManagerBinder.install();
        TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();
        framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        mUi = (IUiController) framework.loadFeature(FRAMEWORK, IUiController.class.getCanonicalName());
        mFeature = (UIFeature) ((AppFeatureManager) framework).getLoadedFeature(SAMPLE);
        mAm = ActivityManagerBinder.activityManager();
    }

    @After
    public void tearDown() {
        ActivityManagerBinder.uninstall();
        TestHost.reset();
    }

    @Test
    public void featureServiceRunsInTheHostsStubService() throws Exception {
        Intent service = featureIntent("SampleService");
        Connection connection = new Connection();
        // Starting twice creates the service once and starts it with ids 0 and 1.
        startService(service);
        startService(service);
        List<String> events = events();
        assertEquals(Arrays.asList("create", "start 0", "start 1"), events);
        // sLast is the last sample service created; its base context is a FeatureContext rather
        // than the host's.
        Service created = (Service) TestHost.sampleServiceField(mFeature.getClassLoader(), "sLast");
        assertTrue(created.getBaseContext() instanceof FeatureContext);

        // this platform's ContextImpl binds through bindServiceInstance
        assertEquals(1, mAm.bindServiceInstance(null, null, service, null, connection, 0, null, FRAMEWORK, 0));
        dispatchStarted();
        assertSame(sampleBinder(), connection.mService);

        // stopped while bound: destroyed only once the last connection leaves
        assertEquals(1, mAm.stopService(null, service, null, 0));
        dispatchStarted();
        // unbindService returns true for a connection the framework knows. Only after this do the
        // unbind and destroy events appear.
        assertTrue(mAm.unbindService(connection));
        dispatchStarted();
        assertEquals(Arrays.asList("create", "start 0", "start 1", "bind", "unbind", "destroy"), events);
        // None of these calls reached the real activity manager.
        assertTrue(mRealBinder.mCodes.isEmpty());
    }

    @Test
    public void aDeadClientIsUnboundOnTheMainThread() throws Exception {
        Connection connection = new Connection();
        mAm.bindServiceInstance(null, null, featureIntent("SampleService"), null, connection, 0, null, FRAMEWORK, 0);
        dispatchStarted();

        // binderDied runs on another thread, and unbind and destroy appear only after the main
        // looper idles, as the events before and after show.
        Thread binderThread = new Thread(() -> connection.mLinked.iterator().next().binderDied());
        binderThread.start();
        binderThread.join();
        assertEquals(Arrays.asList("create", "bind"), events());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("create", "bind", "unbind", "destroy"), events());
        // Unbinding also unlinks the death recipient from the dead client.
        assertTrue(connection.mLinked.isEmpty());
    }

    @Test
    public void aFeatureWithoutServicesOrActivitiesResolvesNothing() {
        // With null service and activity lists, both resolve methods return null.
        mFeature.getPackageInfo().services = null;
        mFeature.getPackageInfo().activities = null;
        assertNull(mFeature.resolveService(featureIntent("SampleService"), 0));
        assertNull(mFeature.resolveActivity(new Intent().setClassName(SAMPLE, SAMPLE + ".SampleActivity"), 0));
    }

    @Test
    public void otherComponentsCodesAndUnknownConnectionsPassToTheRealBinder() throws Exception {
        // An undeclared feature service, a framework-package service, an unknown connection and an
        // unrelated call each reach the real binder, four codes in all.
        mAm.startService(null, featureIntent("Undeclared"), null, false, FRAMEWORK, null, 0);
        mAm.startService(null, new Intent().setClassName(FRAMEWORK, FRAMEWORK + ".service.ProxyService"), null,
                false, FRAMEWORK, null, 0);
        mAm.unbindService(new Connection());
        mAm.getProcessLimit();
        assertEquals(4, mRealBinder.mCodes.size());
    }

    private void startService(Intent service) throws Exception {
        // Each feature service start is redirected to the same StubService class.
        ComponentName stub = mAm.startService(null, service, null, false, FRAMEWORK, null, 0);
        assertEquals("com.huawei.featurelayer.featureframework.StubService", stub.getClassName());
        dispatchStarted();
    }

    /**
     * The host's stub service hands the intent that started it to the framework.
     */
    private void dispatchStarted() {
        mUi.dispatchService(TestHost.nextStartedService());
    }

    /**
     * An intent as a feature's context in a host app starts a service with it. The tests' app has
     * the framework's package, whose own requests the framework leaves alone, so another host
     * package stands in.
     */
    private static Intent featureIntent(String service) {
        Intent intent = new Intent().setClassName("com.example.host", SAMPLE + "." + service);
        intent.putExtra("featurePkg", SAMPLE);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private List<String> events() throws Exception {
        return (List<String>) TestHost.sampleServiceField(mFeature.getClassLoader(), "EVENTS");
    }

    private IBinder sampleBinder() throws Exception {
        return (IBinder) TestHost.sampleServiceField(mFeature.getClassLoader(), "BINDER");
    }

    /**
     * A client connection that keeps the binder it receives and the death recipients linked to it,
     * so a test can simulate the client dying by calling binderDied.
     */
    private static final class Connection extends IServiceConnection.Stub {
        private IBinder mService;

        private final Set<DeathRecipient> mLinked = new HashSet<>();

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            mService = service;
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            mLinked.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return mLinked.remove(recipient);
        }
    }
}
