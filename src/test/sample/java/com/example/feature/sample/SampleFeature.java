/*
 * A sample feature whose greeting names the host's package, or "the system" when built with a null
 * context.
 */
package com.example.feature.sample;

import android.content.Context;

public class SampleFeature implements ISampleFeature {
    private final Context mHost;

    public SampleFeature(Context host) {
        mHost = host;
    }

    @Override
    public String greet(String who) {
        return "Hello " + who + ", from the sample feature 1.0.0 in " + (mHost == null ? "the system" : mHost.getPackageName());
    }
}
