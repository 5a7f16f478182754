/*
 * Provides the single entry point that hands out process-wide feature managers, one for apps and
 * one for the system, each created lazily on first use and then cached. All access to the two
 * static slots goes through sLock. A null context selects the system manager. Later calls return
 * the cached instance whatever context they pass. Only the app slot can be cleared, which makes
 * the next connect with a context build a fresh AppFeatureManager.
 */
package com.huawei.featurelayer.featureframework;

import android.content.Context;

import com.huawei.featurelayer.featureframework.app.AppFeatureManager;
import com.huawei.featurelayer.featureframework.system.SysFeatureManager;

/**
 * Feature framework public api.
 */
public final class FeatureEntry {

    private static final Object sLock = new Object();

    private static IFeatureManager sAppFeatureManager = null;

    private static IFeatureManager sSysFeatureManager = null;

    // connect for both app and system
    public static IFeatureFramework connect(Context context) {
        if (context == null) {
            return createSysFeatureManager();
        } else {
            return createAppFeatureManager(context);
        }
    }

    private static IFeatureFramework createAppFeatureManager(Context context) {
        synchronized (sLock) {
            // The instanceof test also serves as the null check, so a cleared slot falls through
            // to creation.
            if (sAppFeatureManager instanceof IFeatureFramework) {
                return (IFeatureFramework) sAppFeatureManager;
            }
            sAppFeatureManager = new AppFeatureManager(context);
            return (IFeatureFramework) sAppFeatureManager;
        }
    }

    private static IFeatureFramework createSysFeatureManager() {
        synchronized (sLock) {
            if (sSysFeatureManager instanceof IFeatureFramework) {
                return (IFeatureFramework) sSysFeatureManager;
            }
            sSysFeatureManager = new SysFeatureManager();
            return (IFeatureFramework) sSysFeatureManager;
        }
    }

    /**
     * get the app feature manager
     *
     * @return sAppFeatureManager
     */
    public static IFeatureManager getAppFeatureManager() {
        synchronized (sLock) {
            return sAppFeatureManager;
        }
    }

    /**
     * release feature manager
     */
    public static void releaseAppFeatureManager() {
        synchronized (sLock) {
            // Only the reference is dropped here; nothing is released on the old manager itself.
            sAppFeatureManager = null;
        }
    }
}
