package host;

import com.example.feature.sample.ISampleFeature;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a host app that connects to the framework and uses a feature from an archive.
 * Run it with: mvn test -Dtest=HostExample -Dhost.feature=path/to/feature.fpk
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String PKG = TestHost.SAMPLE;

    @Test
    public void run() throws Exception {
        IFeatureFramework framework = TestHost.connect();
        System.out.println("connect: " + framework.getClass().getSimpleName());
        // the host's cache gets the feature archive as <pkg>@<version>/base.fpk
        TestHost.install(System.getProperty("host.feature", "target/sample.fpk"), PKG + "@1.0.0");

        System.out.println("isFeatureExist(" + PKG + "): " + framework.isFeatureExist(PKG));
        IFeature feature = framework.loadFeature(PKG, PKG + ".ISampleFeature");
        System.out.println("loadFeature(" + PKG + ".ISampleFeature): " + feature);
        if (feature instanceof ISampleFeature) {
            System.out.println("greet(\"host\"): " + ((ISampleFeature) feature).greet("host"));
        }
        System.out.println("getLibraryPath: " + framework.getLibraryPath(PKG, "lib/x86_64/libsample.so"));
        System.out.println("releaseFeature(feature): " + framework.releaseFeature(feature));
        System.out.println("releaseFeature(framework): " + framework.releaseFeature(framework));
    }
}
