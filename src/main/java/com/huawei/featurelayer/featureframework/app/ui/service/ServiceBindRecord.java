/*
 * Pairs the binder a service returned from binding with a changeable flag that records whether it
 * is still bound; the constructor sets the flag's starting value.
 */
package com.huawei.featurelayer.featureframework.app.ui.service;

import android.os.IBinder;

class ServiceBindRecord {
    final IBinder mBinder;
    boolean mHasBound = true;

    ServiceBindRecord(IBinder binder, boolean hasBound) {
        mBinder = binder;
        mHasBound = hasBound;
    }

    IBinder getOnBindResult() {
        return mBinder;
    }

    boolean getHasBound() {
        return mHasBound;
    }

    void setHasBound(boolean bound) {
        this.mHasBound = bound;
    }
}
