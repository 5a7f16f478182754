/*
 * Tracks services by component name, one AtomicInteger counter per service, and a map from
 * service-connection binders to the intent each was bound with. The service and counter maps are
 * guarded together by the lock on mServices. Connections use their own lock, so the two groups are
 * updated independently.
 */
package com.huawei.featurelayer.featureframework.app.ui.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cache of started services, their counters and bound service connections.
 */

class ServiceCache {
    private HashMap<ComponentName, Service> mServices = new HashMap<>();
    /**
     * Keyed by the Service object itself; rememberService always starts the counter at zero.
     */
    private HashMap<Service, AtomicInteger> mServiceCounters = new HashMap<>();
    private HashMap<IBinder, Intent> mBoundServices = new HashMap<>();

    private ServiceCache(){
    }


    static ServiceCache newInstance(){
        return new ServiceCache();
    }

    void rememberService(ComponentName name, Service service) {
        synchronized (mServices) {
            mServices.put(name, service);
            mServiceCounters.put(service, new AtomicInteger(0));
        }
    }

    /**
     * Removes the counter of the removed service; for an unknown name it returns null, and
     * removing a null key changes nothing.
     */
    Service forgetService(ComponentName name) {
        synchronized (mServices) {
            Service service = mServices.remove(name);
            mServiceCounters.remove(service);
            return service;
        }
    }

    /**
     * Returns the live counter object, so callers change it in place; it is null for a service
     * never remembered or already forgotten.
     */
    AtomicInteger getServiceCounter(Service service) {
        synchronized (mServices) {
            return mServiceCounters.get(service);
        }
    }

    Service getService(ComponentName name) {
        synchronized (mServices) {
            return mServices.get(name);
        }
    }

    void rememberIServiceConnection(IBinder conn, Intent intent) {
        synchronized (mBoundServices) {
            mBoundServices.put(conn, intent);
        }
    }

    /**
     * Returns the stored intent and removes it, so a second call for the same connection yields
     * null.
     */
    Intent forgetIServiceConnection(IBinder conn) {
        synchronized (mBoundServices) {
            return mBoundServices.remove(conn);
        }
    }

    boolean existService() {
        synchronized (mServices) {
            return mServices.size() > 0;
        }
    }
}
