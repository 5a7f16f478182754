/*
 * Checks how the framework's proxy service runs a host's feature services. A local service runs
 * inside the proxy, while a service for another process is forwarded to a remote stub. Each stub
 * RemoteServiceN keeps a cache file named after it, with lines of the form "process---stubClass"
 * for the process it serves. A stub stays taken while its framework process is running. setUp
 * installs and loads the sample in the host, so the sample's service classes and their static
 * EVENTS log come from the host's loaded feature.
 */
package com.huawei.featurelayer.featureframework.service;

import static host.TestHost.FRAMEWORK;
import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.huawei.featurelayer.featureframework.app.AppFeatureManager;
import com.huawei.featurelayer.featureframework.app.ui.service.ServiceController;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import host.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {
    /**
     * The process key the stubs record for the sample's RemoteSampleService.
     */
    private static final String REMOTE_PROCESS = SAMPLE + ":sample";

    private AppFeatureManager mManager;

    @Before
    public void setUp() throws Exception {
        TestHost.installSample();
        mManager = (AppFeatureManager) TestHost.connect();
        // the requesting host has the feature loaded
        mManager.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void sharedFeatureServicesRunInTheProxyOrAFreeRemoteService() throws Exception {
        // a local service is dispatched in the proxy itself
        ProxyService proxy = deliver(ProxyService.class, request("SampleService"));
        // The sample service logs its lifecycle into EVENTS, so a create followed by a start shows
        // it ran in the proxy.
        assertEquals(Arrays.asList("create", "start 0"), events());

        // a service of another process gets the first free remote stub, which records its process
        deliver(ProxyService.class, request("RemoteSampleService"));
        Intent routed = TestHost.nextStartedService();
        // No stub has recorded a process yet, so the first one, RemoteService1, is chosen.
        assertEquals(FRAMEWORK + ".service.RemoteService1", routed.getComponent().getClassName());
        deliver(RemoteService1.class, routed);
        assertEquals(Arrays.asList("create", "start 0", "create", "start 0"), events());
        // After its start, the stub's storage maps the sample's remote process to the stub's own
        // class.
        assertEquals(Collections.singletonMap(REMOTE_PROCESS, FRAMEWORK + ".service.RemoteService1"), storage("1"));
        // The proxy keeps running while it hosts the local service.
        assertFalse(shadowOf(proxy).isStoppedBySelf());
    }

    @Test
    public void runningRemoteProcessesKeepTheirStub() throws Exception {
        // RemoteService1's storage already claims the sample's remote process.
        FileUtil.writeStringToFile(new File(TestHost.app().getCacheDir(), "RemoteService1"),
                REMOTE_PROCESS + "---" + FRAMEWORK + ".service.RemoteService1\n");
        ActivityManager.RunningAppProcessInfo remote1 = new ActivityManager.RunningAppProcessInfo();
        // RemoteService1 runs in the framework's :remote_1 process; listing that process as
        // running keeps the stub's claim alive.
        remote1.processName = FRAMEWORK + ":remote_1";
        ActivityManager am = (ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(remote1));

        ProxyService proxy = deliver(ProxyService.class, request("RemoteSampleService"));
        // A request from the process the stub already serves goes back to that same stub.
        assertEquals(FRAMEWORK + ".service.RemoteService1", TestHost.nextStartedService().getComponent().getClassName());
        Intent otherProcess = request("RemoteSampleService").putExtra("processes_name", SAMPLE + ":other");
        // The command is delivered straight to the same proxy instance with the next start id, 2,
        // after the first delivery's 1.
        proxy.onStartCommand(otherProcess, 0, 2);
        // RemoteService1 is held by a running process, so a different process gets the next stub,
        // RemoteService2.
        assertEquals(FRAMEWORK + ".service.RemoteService2", TestHost.nextStartedService().getComponent().getClassName());

        // the proxy holds no service: asked to check, it stops
        proxy.onStartCommand(new Intent().putExtra("check_to_stopservice", true), 0, 3);
        assertTrue(shadowOf(proxy).isStoppedBySelf());
    }

    @Test
    public void restartWithoutTargetClearsTheStubsStorage() throws Exception {
        File storage = new File(TestHost.app().getCacheDir(), "RemoteService3");
        FileUtil.writeStringToFile(storage, REMOTE_PROCESS + "---" + FRAMEWORK + ".service.RemoteService3\n");
        // The stub is started with an intent that has no target, and it then empties its record
        // instead of keeping the stale process.
        deliver(RemoteService3.class, new Intent());
        assertTrue(FileUtil.readHashMapFromFile(storage).isEmpty());
    }

    /**
     * The framework's proxy request for a service of the sample, as the host's controller sends it.
     */
    private Intent request(String service) {
        Intent target = new Intent().setClassName(SAMPLE, SAMPLE + "." + service).putExtra("featurePkg", SAMPLE);
        // The controller turns the direct start into a request to the framework's proxy, which
        // Robolectric records as the next started service.
        ServiceController.newInstance(mManager).startService(target);
        return TestHost.nextStartedService();
    }

    /**
     * Starts the service as the system would.
     */
    private static <T extends Service> T deliver(Class<T> service, Intent intent) {
        // Flags 0 and start id 1 match a first start delivered by the system.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    @SuppressWarnings("unchecked")
    private List<String> events() throws Exception {
        // The sample class is looked up through the feature's class loader, so the static list
        // read is the one the running service wrote to.
        return (List<String>) TestHost.sampleServiceField(mManager.getLoadedFeature(SAMPLE).getClassLoader(), "EVENTS");
    }

    private static java.util.Map<String, String> storage(String index) {
        // A stub's storage is the cache file named RemoteService followed by its index.
        return FileUtil.readHashMapFromFile(new File(TestHost.app().getCacheDir(), "RemoteService" + index));
    }
}
