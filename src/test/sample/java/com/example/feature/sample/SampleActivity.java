package com.example.feature.sample;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the sample's own layout, inflated from the feature's resources.
 */
public class SampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("sample_view", "layout", "com.example.feature.sample"));
    }

}
