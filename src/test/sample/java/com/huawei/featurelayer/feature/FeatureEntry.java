/*
 * Tells the framework what the archive exports through getFeatureInfo and hands out features
 * through loadFeature. loadFeature checks only the class name and ignores pkg, and each match
 * builds a new SampleFeature on the context this entry was made with. releaseFeature appends to
 * the static RELEASED list, which a test can read to see what the framework gave back.
 */
package com.huawei.featurelayer.feature;

import android.content.Context;

import com.example.feature.sample.SampleFeature;
import com.huawei.featurelayer.featureframework.IFeature;
import com.huawei.featurelayer.featureframework.IFeatureEntry;
import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IFeatureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry of the sample feature archive. It makes ISampleFeature objects and gives nothing for its
 * other exported name, "com.example.feature.sample.Sample".
 */
public class FeatureEntry implements IFeatureEntry {
    public static final List<IFeature> RELEASED = new ArrayList<>();

    private final Context mContext;

    public FeatureEntry(Context context, IFeatureFramework framework) {
        mContext = context;
    }

    @Override
    public IFeatureInfo getFeatureInfo() {
        return new IFeatureInfo() {
            @Override
            public String[] getExport() {
                // The array holds the package, then its version, then each exported class name.
                return new String[] {"com.example.feature.sample", "1.0.0",
                        "com.example.feature.sample.ISampleFeature", "com.example.feature.sample.Sample"};
            }

            @Override
            public String[][] getRequires() {
                // An empty array means this feature requires no other features.
                return new String[0][];
            }
        };
    }

    @Override
    public IFeature loadFeature(String pkg, String clazz) {
        // Any name but ISampleFeature, "com.example.feature.sample.Sample" included, gives null.
        return "com.example.feature.sample.ISampleFeature".equals(clazz) ? new SampleFeature(mContext) : null;
    }

    @Override
    public void releaseFeature(IFeature iFeature) {
        RELEASED.add(iFeature);
    }
}
