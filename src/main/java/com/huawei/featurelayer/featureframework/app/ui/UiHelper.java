/*
 * Resolves display data for a feature activity from its manifest entry. getLabel tries the
 * activity label, then the feature application label, both from the feature's resources, then the
 * host application's label, and finally the activity class name. getTheme finds the target feature
 * and class from the intent extras set by UiController.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import com.huawei.featurelayer.featureframework.Feature;
import com.huawei.featurelayer.featureframework.IFeatureManager;

/**
 * Utils to hold some layer specific detail.
 */

public class UiHelper {

    private static final String TAG = "UH";

    public static String getLabel(UIFeature feature, ActivityInfo ai) {
        Resources res = feature.getResources();
        String label = getLabelById(res, ai.labelRes);

        if (label == null) {
            label = getLabelById(res, ai.applicationInfo.labelRes);
            if (label == null) {
                Application hostApp = feature.getHostApplication();
                label = getLabelById(hostApp.getResources(),
                        hostApp.getApplicationInfo().labelRes);
                label = label != null ? label : ai.name;
            }
        }

        return label;
    }

    /**
     * Returns null for id 0 or for a resource that does not exist, so callers can move on to the
     * next fallback.
     */
    public static String getLabelById(Resources res, int id) {
        String label = null;

        if (id != 0) {
            try {
                label = res.getString(id);
            } catch (Resources.NotFoundException e) {
            }
        }

        return label;
    }

    public static int getTheme(ActivityInfo fakeAi, IFeatureManager featureManager, Intent intent) {
        // Stays 0 when the target package is not a loaded UIFeature or does not declare the target
        // class.
        int theme = 0;
        String targetPkg = intent.getStringExtra(UIConstant.TARGET_PKG);
        String targetClass = intent.getStringExtra(UIConstant.TARGET_CLASS);
        Feature feature = featureManager.getLoadedFeatures().get(targetPkg);
        if (feature instanceof UIFeature) {
            UIFeature uiFeature = (UIFeature) feature;
            ActivityInfo featureAi = uiFeature.getActivityInfo(targetClass);
            if (featureAi != null) {
                theme = featureAi.getThemeResource();
            }
        }

        return theme;
    }
}
