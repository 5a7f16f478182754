/*
 * Context for the code of a loaded UIFeature. It wraps the host application for system access, but
 * answers the application context, class loader, resources, assets and theme from the feature.
 * Layout inflation uses a clone of the host's inflater bound to this context, created on first use
 * and reused. Starting activities and starting, stopping or binding services first sets the
 * feature's class loader for the intent's extras. It then tags the intent with the feature's
 * package name under FEATURE_PKG before passing it on.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;

public class FeatureContext extends ContextWrapper {

    private final UIFeature mFeature;

    private LayoutInflater mLayoutInflater;

    public FeatureContext(UIFeature feature) {
        super(feature.getHostApplication());
        mFeature = feature;
    }

    @Override
    public Context getApplicationContext() {
        return mFeature.getFeatureApplication();
    }

    @Override
    public ClassLoader getClassLoader() {
        return mFeature.getClassLoader();
    }

    @Override
    public Object getSystemService(String name) {
        // Only the layout inflater is replaced; every other service name is resolved by the host
        // application.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            return getLayoutInflater();
        }

        return super.getSystemService(name);
    }

    /**
     * Cloning with this context makes inflated views receive this context, so they resolve the
     * feature's resources, theme and class loader through the overrides here.
     */
    LayoutInflater getLayoutInflater() {
        if (mLayoutInflater == null) {
            LayoutInflater inflater = LayoutInflater.from(mFeature.getHostApplication());
            mLayoutInflater = inflater.cloneInContext(this);
        }
        return mLayoutInflater;
    }

    @Override
    public Resources getResources() {
        return mFeature.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return mFeature.getAssets();
    }

    @Override
    public Resources.Theme getTheme() {
        return mFeature.getTheme();
    }

    @Override
    public void startActivity(Intent intent) {
        addClassLoader(intent);
        intent.putExtra(UIConstant.FEATURE_PKG, mFeature.getPackageInfo().packageName);
        super.startActivity(intent);
    }

    @Override
    public ComponentName startService(Intent service) {
        addClassLoader(service);
        service.putExtra(UIConstant.FEATURE_PKG, mFeature.getPackageInfo().packageName);
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        addClassLoader(name);
        name.putExtra(UIConstant.FEATURE_PKG, mFeature.getPackageInfo().packageName);
        return super.stopService(name);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        addClassLoader(service);
        service.putExtra(UIConstant.FEATURE_PKG, mFeature.getPackageInfo().packageName);
        return super.bindService(service, conn, flags);
    }

    UIFeature getFeature() {
        return mFeature;
    }

    /**
     * Lets extras placed by feature classes be unparcelled with the feature's class loader instead
     * of the host's.
     */
    private void addClassLoader(Intent intent) {
        if (intent != null) {
            intent.setExtrasClassLoader(mFeature.getClassLoader());
        }
    }
}
