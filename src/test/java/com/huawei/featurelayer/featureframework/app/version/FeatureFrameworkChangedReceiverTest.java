/*
 * Drives the framework-change receiver with package broadcasts and checks how it rewrites the
 * installed system feature list on disk. Each test starts from a two-entry JSON list, with the
 * sample at 1.0.0 and the framework at 1.0.301. It then points the shadowed package manager's
 * source directory for the framework at an archive or a system path, delivers one or two intents,
 * and parses the file back. The receiver works through the version controller of a connected host,
 * so setUp connects before building it, and tearDown resets the host and removes the written file.
 */
package com.huawei.featurelayer.featureframework.app.version;

import static host.TestHost.FRAMEWORK;
import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.huawei.featurelayer.featureframework.app.AppFeatureManager;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FileUtil;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import host.SystemFiles;
import host.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureFrameworkChangedReceiverTest {
    private final SystemFiles mFiles = new SystemFiles();

    private FeatureFrameworkChangedReceiver mReceiver;

    @Before
    public void setUp() throws Exception {
        mFiles.write(Constant.INSTALLED_SYSTEM_FEATURES, "{\"features\": ["
                + "{\"package\": \"" + SAMPLE + "\", \"file\": \"/data/s.fpk\", \"version\": \"1.0.0\"},"
                + "{\"package\": \"" + FRAMEWORK + "\", \"file\": \"/data/app/f.apk\", \"version\": \"1.0.301\"}]}");
        AppFeatureManager manager = (AppFeatureManager) TestHost.connect();
        // The receiver reaches the list only through this controller, so it is taken from the
        // manager the host just connected.
        mReceiver = new FeatureFrameworkChangedReceiver(manager.getVersionController());
    }

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
        mFiles.removeAll();
    }

    @Test
    public void addedFrameworkReplacesItsInstalledVersion() throws Exception {
        // The framework now resolves to an archive whose feature info says 1.0.400, newer than the
        // 1.0.301 already listed.
        setFrameworkPath(TestHost.featureInfoApk(FRAMEWORK, "1.0.400").getAbsolutePath());
        mReceiver.onReceive(TestHost.app(), packageIntent(Intent.ACTION_PACKAGE_ADDED, FRAMEWORK));

        List<FeatureVersion> installed = installedList();
        assertEquals(2, installed.size());
        // The expected entries carry an empty path yet compare equal, because FeatureVersion
        // equality looks only at package and version, as VersionRulesTest checks; the list keeps
        // its order.
        assertEquals(new FeatureVersion(SAMPLE, "", "1.0.0"), installed.get(0));
        assertEquals(new FeatureVersion(FRAMEWORK, "", "1.0.400"), installed.get(1));
    }

    @Test
    public void frameworkBackOnSystemLeavesTheInstalledList() throws Exception {
        // A path under /system means the framework is the built-in copy again, so its entry is
        // dropped and only the sample remains.
        setFrameworkPath("/system/app/FeatureFramework/FeatureFramework.apk");
        mReceiver.onReceive(TestHost.app(), packageIntent(Intent.ACTION_PACKAGE_REMOVED, FRAMEWORK));

        List<FeatureVersion> installed = installedList();
        assertEquals(1, installed.size());
        assertEquals(SAMPLE, installed.get(0).getPkg());
    }

    @Test
    public void replacingRemovalAndOtherPackagesChangeNothing() throws Exception {
        setFrameworkPath(TestHost.featureInfoApk(FRAMEWORK, "1.0.400").getAbsolutePath());
        Intent replacing = packageIntent(Intent.ACTION_PACKAGE_REMOVED, FRAMEWORK);
        // With EXTRA_REPLACING set, the removal is one half of an update and must neither drop nor
        // change the entry.
        replacing.putExtra(Intent.EXTRA_REPLACING, true);
        mReceiver.onReceive(TestHost.app(), replacing);
        // An added package other than the framework is ignored, even though the framework's path
        // now leads to 1.0.400.
        mReceiver.onReceive(TestHost.app(), packageIntent(Intent.ACTION_PACKAGE_ADDED, SAMPLE));

        // Index 1 is the framework entry written in setUp, still at 1.0.301 after both intents.
        assertEquals(new FeatureVersion(FRAMEWORK, "", "1.0.301"), installedList().get(1));
    }

    private static void setFrameworkPath(String path) {
        // The shadow hands out the mutable PackageInfo, so the receiver's later lookup of the
        // framework sees this path.
        shadowOf(TestHost.app().getPackageManager()).getInternalMutablePackageInfo(FRAMEWORK)
                .applicationInfo.publicSourceDir = path;
    }

    private static Intent packageIntent(String action, String pkg) {
        // Real package broadcasts carry the package as a package: URI, so the intent is built the
        // same way.
        return new Intent(action, Uri.parse("package:" + pkg));
    }

    private static List<FeatureVersion> installedList() {
        return FeatureVersion.fromJson(FileUtil.readStringFromFile(new File(Constant.INSTALLED_SYSTEM_FEATURES)));
    }
}
