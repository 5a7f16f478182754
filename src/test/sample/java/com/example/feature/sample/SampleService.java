/*
 * Appends each lifecycle callback's name to the static EVENTS list and keeps the latest created
 * instance in sLast, so a test can read the order of calls. Nothing here clears either field, so
 * entries pile up across instances in one class loader.
 */
package com.example.feature.sample;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the lifecycle calls it gets, for the host to read.
 */
public class SampleService extends Service {
    public static final List<String> EVENTS = new ArrayList<>();

    public static Service sLast;

    public static final IBinder BINDER = new Binder();

    @Override
    public void onCreate() {
        sLast = this;
        EVENTS.add("create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EVENTS.add("start " + startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        EVENTS.add("bind");
        return BINDER;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        EVENTS.add("unbind");
        // Returning false asks for no onRebind on a later bind.
        return false;
    }

    @Override
    public void onDestroy() {
        EVENTS.add("destroy");
    }
}
