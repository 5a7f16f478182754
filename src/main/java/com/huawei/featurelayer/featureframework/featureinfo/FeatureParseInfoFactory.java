/*
 * Builds FeatureParseInfo objects for features and for the host. It wraps an IFeatureInfo, or
 * reads feature/featureinfo.json from an apk archive or a context's assets, or reads a system json
 * file. The JSON paths log failures and return null instead of throwing, so callers must check for
 * null.
 */
package com.huawei.featurelayer.featureframework.featureinfo;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.huawei.featurelayer.featureframework.IFeatureInfo;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;

import org.json.JSONException;

public class FeatureParseInfoFactory {
    private static final String TAG = "FPIF";
    private static final String FEATURE_INFO_JSON_NAME = "feature/featureinfo.json";
    /**
     * Inside the apk archive the assets folder is part of the entry path, while the context assets
     * lookup below takes the name without it.
     */
    private static final String FEATURE_INFO_JSON_PATH =
            "assets/" + FEATURE_INFO_JSON_NAME;

    public static FeatureParseInfo create(String srcDir, IFeatureInfo featureInfo) {
        return new FeatureParseInfo(srcDir, featureInfo);
    }

    /**
     * Builds the host info from the app's apk, the system json file (no context),
     * or the context's assets otherwise.
     */
    public static FeatureParseInfo createHostFeatureInfo(Context context) {
        FeatureParseInfo featureParseInfo;

        // The Application test must come first: a null context is not an instance of Application,
        // so it falls through to the system-host branch, and any other non-null context reads its
        // own assets.
        if (isAppHost(context)) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            featureParseInfo = createFeatureInfoFromApk(applicationInfo.publicSourceDir, true);
        } else if (isSystemHost(context)) {
            featureParseInfo = createFeatureInfoFromJson(Constant.SYSTEM_FEATURE_REQUIRES, true);
        } else {
            featureParseInfo = createHostFeatureInfoForSystemService(context);
        }

        return featureParseInfo;
    }

    private static boolean isAppHost(Context context) {
        return context instanceof Application;
    }

    private static boolean isSystemHost(Context context) {
        return context == null;
    }

    public static FeatureParseInfo createFeatureInfoFromApk(String apkPath, boolean isHost) {
        FeatureParseInfo featureParseInfo = null;
        // An empty or missing json string skips parsing and yields null, as does a parse failure,
        // which is logged with the apk path.
        String jsonStr = FileUtil.getStringFromApk(apkPath, FEATURE_INFO_JSON_PATH);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                featureParseInfo = new FeatureParseInfo(apkPath, jsonStr, isHost);
            } catch (JSONException e) {
                FLLog.e(TAG, "createFeatureInfoFromApk() error ! apk: " + apkPath, e);
            }
        }

        return featureParseInfo;
    }

    public static FeatureParseInfo createFeatureInfoFromJson(String jsonName, boolean isHost) {
        FeatureParseInfo featureParseInfo;
        try {
            String jsonStr = FileUtil.readStringFromFile(new File(jsonName));
            // Passing null as srcDir leaves the export version without a path; only JSONException
            // is caught here.
            featureParseInfo = new FeatureParseInfo(null, jsonStr, isHost);
        } catch (JSONException e) {
            featureParseInfo = null;
            FLLog.e(TAG, "createFeatureInfoFromJson() error ! jsonFile: " + jsonName);
        }

        return featureParseInfo;
    }

    private static FeatureParseInfo createHostFeatureInfoForSystemService(Context context) {
        FeatureParseInfo featureParseInfo;
        String jsonStr = FileUtil.getStringFromAssets(context, FEATURE_INFO_JSON_NAME);

        try {
            // The asset text is parsed without an emptiness check; an empty string fails as
            // JSONException and returns null.
            featureParseInfo = new FeatureParseInfo(null, jsonStr, true);
        } catch (JSONException e) {
            FLLog.e(TAG, "createHostFeatureInfoForSystemService() error!");
            featureParseInfo = null;
        }

        return featureParseInfo;
    }
}
