/*
 * Handles intercepted service requests. A null ComponentName or a false return makes the callers
 * forward the request to the system.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

public interface IServiceController {
    ComponentName startService(Intent service);

    boolean stopService(Intent service);

    boolean bindService(Intent service, IBinder serviceConnection);

    boolean unbindService(IBinder serviceConnection);
}
