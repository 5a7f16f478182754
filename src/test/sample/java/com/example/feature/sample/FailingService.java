package com.example.feature.sample;

/**
 * A service whose creation fails.
 */
public class FailingService extends SampleService {
    @Override
    public void onCreate() {
        EVENTS.add("create");
        throw new IllegalStateException("creation failed");
    }
}
