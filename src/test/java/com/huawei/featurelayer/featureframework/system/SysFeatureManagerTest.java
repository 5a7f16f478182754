package com.huawei.featurelayer.featureframework.system;

import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.feature.sample.ISampleFeature;
import com.huawei.featurelayer.featureframework.FeatureEntry;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.utils.Constant;

import host.SystemFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SysFeatureManagerTest {
    private final SystemFiles mFiles = new SystemFiles();

    @After
    public void tearDown() throws Exception {
        mFiles.removeAll();
    }

    @Test
    public void connectWithoutContextLoadsTheListedSystemFeatures() throws Exception {
        mFiles.write(Constant.BUILDIN_SYSTEM_FEATURES, "{\"features\": [{\"package\": \"" + SAMPLE
                + "\", \"file\": \"" + new File("target/sample.fpk").getAbsolutePath() + "\", \"version\": \"1.0.0\"}]}");
        mFiles.write(Constant.SYSTEM_FEATURE_REQUIRES, "{\"requires\": [{\"package\": \"" + SAMPLE
                + "\", \"version\": \"1.0.0\", \"interfaces\": [\".ISampleFeature\"]}]}");

        IFeatureFramework framework = FeatureEntry.connect(null);
        assertTrue(framework instanceof SysFeatureManager);
        assertTrue(framework.isFeatureExist(SAMPLE));
        assertFalse(framework.isFeatureExist("com.example.feature.missing"));

        IFeature feature = framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        assertEquals("Hello system, from the sample feature 1.0.0 in the system",
                ((ISampleFeature) feature).greet("system"));
        // exported, but not required by the system
        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".Sample"));
        assertEquals(0, framework.releaseFeature(feature));
    }

    @Test
    public void featuresTheSystemDoesNotRequireAreNotLoaded() throws Exception {
        mFiles.write(Constant.BUILDIN_SYSTEM_FEATURES, "{\"features\": [{\"package\": \"" + SAMPLE
                + "\", \"file\": \"" + new File("target/sample.fpk").getAbsolutePath() + "\", \"version\": \"1.0.0\"}]}");

        IFeatureFramework framework = FeatureEntry.connect(null);
        assertFalse(framework.isFeatureExist(SAMPLE));
        assertNull(framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature"));
    }
}
