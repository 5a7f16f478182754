/*
 * Tests FeatureEntry.connect when the caller is the system. With no context it reads the built-in
 * feature list and the system requires list. With a context named "android" it loads from the
 * system service install path. A feature is visible only when it is both listed and required, and
 * only required interfaces can be loaded. releaseFeature returns a count that reaches 0 once
 * nothing is held, and the files written through SystemFiles are removed after each test.
 */
package com.huawei.featurelayer.featureframework.system;

import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.example.feature.sample.ISampleFeature;
import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IUiController;
import com.huawei.featurelayer.featureframework.utils.Constant;

import host.HostProcess;
import host.SystemFiles;
import host.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SysFeatureManagerTest {
    private final SystemFiles mFiles = new SystemFiles();

    @After
    public void tearDown() throws Exception {
        mFiles.removeAll();
    }

    @Test
    public void connectWithoutContextLoadsTheListedSystemFeatures() throws Exception {
        // The built-in list points the sample at the test archive, at version 1.0.0.
        mFiles.write(Constant.BUILDIN_SYSTEM_FEATURES, "{\"features\": [{\"package\": \"" + SAMPLE
                + "\", \"file\": \"" + new File("target/sample.fpk").getAbsolutePath() + "\", \"version\": \"1.0.0\"}]}");
        // The requires list allows only the sample's .ISampleFeature, written relative to the
        // package.
        mFiles.write(Constant.SYSTEM_FEATURE_REQUIRES, "{\"requires\": [{\"package\": \"" + SAMPLE
                + "\", \"version\": \"1.0.0\", \"interfaces\": [\".ISampleFeature\"]}]}");

        // A null context yields the system manager rather than an app manager.
        IFeatureFramework framework = FeatureEntry.connect(null);
        assertTrue(framework instanceof SysFeatureManager);
        assertTrue(framework.isFeatureExist(SAMPLE));
        assertFalse(framework.isFeatureExist("com.example.feature.missing"));

        IFeature feature = framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        // The greeting carries the version and where it runs, confirming that the 1.0.0 archive
        // loaded in the system.
        assertEquals("Hello system, from the sample feature 1.0.0 in the system",
                ((ISampleFeature) feature).greet("system"));
        // exported, but not required by the system
        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".Sample"));
        // Releasing the only loaded feature leaves a count of 0.
        assertEquals(0, framework.releaseFeature(feature));
    }

    @Test
    public void systemServiceHostLoadsFeaturesFromItsOwnCache() throws Exception {
        // The system server loads installed features from the install path followed by
        // package@version/base.fpk.
        String archive = Constant.SYSTEM_SERVICE_FEATURE_INSTALL_PATH + SAMPLE + "@1.0.0/base.fpk";
        mFiles.expect(archive);
        Files.copy(new File("target/sample.fpk").toPath(), new File(archive).toPath());
        AssetManager hostAssets = AssetManager.class.newInstance();
        hostAssets.addAssetPath(new File("target/host.apk").getAbsolutePath());
        // The caller poses as package "android" with the host APK's assets, which is how connect
        // is made to treat it as the system server.
        Context systemServer = new ContextWrapper(TestHost.app()) {
            @Override
            public String getPackageName() {
                return "android";
            }

            @Override
            public AssetManager getAssets() {
                return hostAssets;
            }
        };
        HostProcess.attach(TestHost.app(), new File("target/host.apk").getAbsolutePath());

        IFeatureFramework framework = FeatureEntry.connect(systemServer);
        try {
            assertTrue(framework.isFeatureExist(SAMPLE));
            IFeature feature = framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
            assertEquals("Hello server, from the sample feature 1.0.0 in android",
                    ((ISampleFeature) feature).greet("server"));
            // no UI controller in the system server
            assertNull(framework.loadFeature(TestHost.FRAMEWORK, IUiController.class.getCanonicalName()));
            // the sample is still loaded, then the framework is freed
            assertEquals(1, framework.releaseFeature(framework));
            // Releasing the sample then drops the count to 0, and releasing the framework again
            // does not go below 0.
            assertEquals(0, framework.releaseFeature(feature));
            assertEquals(0, framework.releaseFeature(framework));
        } finally {
            // The reset runs even when an assertion fails, so the attached host does not carry
            // over into later tests.
            TestHost.reset();
        }
    }

    @Test
    public void featuresTheSystemDoesNotRequireAreNotLoaded() throws Exception {
        mFiles.write(Constant.BUILDIN_SYSTEM_FEATURES, "{\"features\": [{\"package\": \"" + SAMPLE
                + "\", \"file\": \"" + new File("target/sample.fpk").getAbsolutePath() + "\", \"version\": \"1.0.0\"}]}");

        // No requires file was written, so the listed sample counts as absent and cannot be
        // loaded.
        IFeatureFramework framework = FeatureEntry.connect(null);
        assertFalse(framework.isFeatureExist(SAMPLE));
        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature"));
    }
}
