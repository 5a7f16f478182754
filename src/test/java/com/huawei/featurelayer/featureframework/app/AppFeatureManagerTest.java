/*
 * Robolectric tests of the framework object that FeatureEntry.connect returns for a host app. They
 * use TestHost helpers to put archives into the feature cache and to connect. The tests check that
 * connect shares one manager, and how isFeatureExist weighs the name, loaded features, cached
 * archives and the host's required version. They also check what loadFeature returns for exported,
 * unexported and missing classes, and how releaseFeature counts loaded features until releasing
 * the framework itself ends the connection.
 */
package com.huawei.featurelayer.featureframework.app;

import static host.TestHost.FRAMEWORK;
import static host.TestHost.SAMPLE;
import static host.TestHost.SHARED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.example.feature.sample.ISampleFeature;
import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IUiController;
import com.huawei.featurelayer.featureframework.app.ui.UIFeature;

import host.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppFeatureManagerTest {
    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void connectMakesOneManagerWithHostRequiresFrameworkAndCache() throws Exception {
        TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();
        AppFeatureManager manager = (AppFeatureManager) framework;

        // A second connect for the same app returns the same object, so both calls share one
        // manager.
        assertSame(framework, FeatureEntry.connect(TestHost.app()));
        // The host requires the sample at 1.0.0, which is the version the greeting in the load
        // test reports.
        assertEquals("1.0.0", manager.getRequireFeatureVersion(SAMPLE).getVersion().toString());
        // The framework registers itself as a loaded feature under its own package, as a
        // UIFeature.
        assertTrue(manager.getLoadedFeature(FRAMEWORK) instanceof UIFeature);
        assertEquals(new File(TestHost.app().getCacheDir(), "feature"), manager.getCachePath());
        // the cache scanned at connect already knows the archive
        assertNotNull(manager.getVersionController().getFeatureFile(SAMPLE));
        // Asking the framework package for the IUiController name yields the controller that the
        // host's hooks use.
        assertTrue(framework.loadFeature(FRAMEWORK, IUiController.class.getCanonicalName()) instanceof IUiController);
    }

    @Test
    public void isFeatureExistChecksNameLoadedCacheAndVersion() throws Exception {
        IFeatureFramework framework = TestHost.connect();
        // An empty name gives false, and so does a package that is neither loaded nor cached. The
        // framework package counts because connect loaded it.
        assertFalse(framework.isFeatureExist(""));
        assertFalse(framework.isFeatureExist(SAMPLE));
        assertTrue(framework.isFeatureExist(FRAMEWORK));

        // a cached version outside the host's requirement does not count
        TestHost.install("target/sample.fpk", SAMPLE + "@2.0.0");
        assertFalse(framework.isFeatureExist(SAMPLE));
        // Installing the required version after connect is seen without reconnecting.
        TestHost.installSample();
        assertTrue(framework.isFeatureExist(SAMPLE));
    }

    @Test
    public void sharedFeatureExistsWhenItsInstalledVersionMatches() throws Exception {
        IFeatureFramework framework = TestHost.connect();
        assertFalse(framework.isFeatureExist(SHARED));

        // A shared feature is an installed package rather than a cached archive. Here 1.1.0 fails
        // the host's requirement and 1.2.5 meets it.
        installSharedFeature("1.1.0");
        assertFalse(framework.isFeatureExist(SHARED));
        installSharedFeature("1.2.5");
        assertTrue(framework.isFeatureExist(SHARED));
    }

    @Test
    public void loadFeatureMakesTheArchivesObject() throws Exception {
        TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();

        // The class name is an interface in the archive's export, and the returned object
        // implements it. Its greeting shows the archive's version and the host package.
        IFeature feature = framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        assertTrue(framework.isFeatureExist(SAMPLE));
        assertEquals("Hello host, from the sample feature 1.0.0 in " + TestHost.app().getPackageName(),
                ((ISampleFeature) feature).greet("host"));
        // loaded from the archive, not from the host's class path
        assertNotSame(TestHost.app().getClassLoader(), feature.getClass().getClassLoader());
    }

    @Test
    public void loadFeatureGivesNullPlaceholderOrNothingByExport() throws Exception {
        TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();

        // IHidden gives null, Sample gives a placeholder that does not implement ISampleFeature,
        // and an unknown package gives null.
        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".IHidden"));
        IFeature placeholder = framework.loadFeature(SAMPLE, SAMPLE + ".Sample");
        assertNotNull(placeholder);
        assertFalse(placeholder instanceof ISampleFeature);
        assertNull(framework.loadFeature("com.example.feature.missing", SAMPLE + ".ISampleFeature"));
    }

    @Test
    public void cachedFeatureOfAnotherVersionIsNotLoaded() throws Exception {
        // Only a 2.0.0 archive is cached, so neither the feature's classes nor its native
        // libraries are served.
        TestHost.install("target/sample.fpk", SAMPLE + "@2.0.0");
        IFeatureFramework framework = TestHost.connect();

        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature"));
        assertNull(framework.getLibraryPath(SAMPLE, "lib/x86_64/libsample.so"));
    }

    @Test
    public void anUnreadableArchiveIsDroppedWhenTheHostHasNoCopy() throws Exception {
        File archive = TestHost.installSample();
        // Overwriting the archive with plain text makes it fail to open at load time.
        Files.write(archive.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        IFeatureFramework framework = TestHost.connect();

        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature"));
        // the host's assets hold no archive to extract again, so no empty file is left
        assertFalse(archive.exists());
    }

    @Test
    public void libraryPathPointsIntoTheLoadedArchive() throws Exception {
        File archive = TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();
        framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");

        // The path is the archive's absolute path, then "!/", then the entry name, so it points
        // inside the archive rather than at an extracted file.
        assertEquals(archive.getAbsolutePath() + "!/lib/arm64-v8a/libsample.so",
                framework.getLibraryPath(SAMPLE, "lib/arm64-v8a/libsample.so"));
    }

    @Test
    public void releaseCountsFeaturesAndFreesTheFramework() throws Exception {
        TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();
        IFeature first = framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        IFeature second = framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");

        // An object the framework never handed out gives -1, and so does null.
        assertEquals(-1, framework.releaseFeature(new IFeature() { }));
        assertEquals(-1, framework.releaseFeature(null));
        // the framework and the sample are loaded
        assertEquals(2, framework.releaseFeature(framework));
        // The first of the two sample objects gives -1 and leaves the sample loaded. The second
        // gives 0 and removes the sample from the loaded map.
        assertEquals(-1, framework.releaseFeature(first));
        assertTrue(framework.isFeatureExist(SAMPLE));
        assertEquals(0, framework.releaseFeature(second));
        assertFalse(((AppFeatureManager) framework).getLoadedFeatures().containsKey(SAMPLE));

        // With only the framework left, releasing it returns 0 and ends the connection, so the
        // next connect builds a new manager.
        assertEquals(0, framework.releaseFeature(framework));
        assertNotSame(framework, FeatureEntry.connect(TestHost.app()));
    }

    /**
     * Registers with the shadow package manager an installed package whose APK carries the shared
     * feature's info at the given version, so isFeatureExist can find it there.
     */
    private static void installSharedFeature(String version) throws Exception {
        File apk = TestHost.featureInfoApk(SHARED, version);
        PackageInfo info = new PackageInfo();
        info.packageName = SHARED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SHARED;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(TestHost.app().getPackageManager()).installPackage(info);
    }
}
