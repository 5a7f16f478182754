/*
 * Declares the hooks that a host's Instrumentation and main-thread handler call so that feature
 * activities and services run inside host stubs. fakeActivity points an outgoing intent at a stub,
 * and handleMessage patches launch and configuration messages. newActivity and the activity
 * callbacks build and set up the feature class, and dispatchService hands stub-service intents
 * over.
 */
package com.huawei.featurelayer.featureframework;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;

/**
 * Runs feature activities and services in the host's stubs. The host's Instrumentation and main
 * thread handler call it.
 */
public interface IUiController extends IFeature {
    boolean fakeActivity(Context who, Intent intent);

    Activity newActivity(Instrumentation base, ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    void callActivityOnCreate(Activity activity, Bundle icicle);

    void callActivityOnDestroy(Activity activity);

    boolean handleMessage(Message message);

    int dispatchService(Intent intent);

    Resources getFeatureResources(String pkg);

    LayoutInflater getFeatureLayoutInflater(String pkg);
}
