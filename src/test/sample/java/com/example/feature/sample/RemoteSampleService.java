package com.example.feature.sample;

/**
 * The sample's service in a process of its own.
 */
public class RemoteSampleService extends SampleService {
}
