/*
 * Represents one feature implementation as a package name, a file path, a three-part version and a
 * built-in flag. Instances are built from a JSON "features" array, from a cache name
 * "package@version", or directly, and they serialize back to the same JSON shape. Equality and
 * hashing use only package and version, so entries that differ only in path or flag count as one.
 * The comparison methods defer to Version only when both sides have the same package.
 */
package com.huawei.featurelayer.featureframework.version;

import android.text.TextUtils;

import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个feature版本一个实例对象。
 *
 */
public class FeatureVersion {
    private static final String TAG = "FV";

    /**
     * Joins package and version in cache directory names, both when parsing them and when building
     * them.
     */
    protected static final String FEATURE_SPLIT = "@";
    private static final String PATH_SPLIT = "/";

    private static final String FEATURES = "features";
    private static final String PKG = "package";
    private static final String PATH = "file";
    private static final String VER = "version";

    private final String mPkg;
    private final Version mVersion;
    private String mPath;
    private boolean mIsBuildIn = false;

    /**
     * A null or empty package throws IllegalArgumentException. The version string is parsed at
     * once, so a malformed one throws from Version. The path may be null.
     */
    public FeatureVersion(String pkg, String path, String version) {
        mPkg = pkg;
        if (TextUtils.isEmpty(mPkg)) {
            throw new IllegalArgumentException("FeatureVersion pkg is empty");
        }
        mPath = path;
        mVersion = new Version(version);
    }

    /**
     * Reads the keys "package", "file" and "version". A missing key throws JSONException.
     */
    public FeatureVersion(JSONObject json) throws JSONException {
       this(json.getString(PKG), json.getString(PATH), json.getString(VER));
    }

    public Version getVersion() {
        return mVersion;
    }

    public String getPkg() {
        return mPkg;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setBuildIn(boolean isBuildIn) {
        mIsBuildIn = isBuildIn;
    }

    public boolean isBuildIn() {
        return mIsBuildIn;
    }

    /**
     * 是否符合要求的版本
     * @param requireFeature 要求的版本
     * @return 版本一致返回true
     */
    public boolean match(FeatureVersion requireFeature) {
        boolean match = false;
        // A null requirement or a different package gives false without logging.
        if (requireFeature != null && mPkg.equals(requireFeature.mPkg)) {
            match = mVersion.match(requireFeature.mVersion);
            if (!match) {
                FLLog.w(TAG, "feature " + mPkg + " require " + requireFeature.mVersion + " but " + mVersion);
            }
        }
        return match;
    }

    /**
     * 是否比输入的版本高
     * @param preFeature 要比较的版本
     * @return 比输入版本高
     */
    public boolean isHigherThan(FeatureVersion preFeature) {
        // A null argument or a different package gives true. This lets the first candidate beat an
        // empty selection.
        boolean high = true;
        if (preFeature != null && mPkg.equals(preFeature.mPkg)) {
            high = mVersion.isHigherThan(preFeature.mVersion);
        }
        return high;
    }

    /**
     * 是否是同一个版本，相同的表示是同类型的实现（大版本号相同的）
     * @param preFeature 要比较的版本
     * @return 相同类型
     */
    public boolean isSameType(FeatureVersion preFeature) {
        boolean sameType = false;
        // A null argument or a different package gives false.
        if (preFeature != null && mPkg.equals(preFeature.mPkg)) {
            sameType = mVersion.isSameType(preFeature.mVersion);
        }
        return sameType;
    }

    public static FeatureVersion fromPathName(String path, String name) {
        String[] strs = name.split(FEATURE_SPLIT);
        FeatureVersion featureVersion = null;
        if (strs.length >= 2) {
            StringBuilder subPath = new StringBuilder();
            subPath.append(path).append(PATH_SPLIT);
            subPath.append(name).append(PATH_SPLIT).append(Constant.BASE_FPK);
            featureVersion = new FeatureVersion(strs[0], subPath.toString(), strs[1]);
        }
        return featureVersion;
    }

    /**
     * Produces the same "package@version" directory name that fromPathName parses.
     */
    public String buildSubPath() {
        StringBuilder subPath = new StringBuilder();
        subPath.append(mPkg).append(FEATURE_SPLIT).append(mVersion.toString());
        return subPath.toString();
    }

    /**
     * Text that is not valid JSON, or that lacks the "features" array, gives an empty list.
     */
    public static ArrayList<FeatureVersion> fromJson(String json) {
        ArrayList<FeatureVersion> features = new ArrayList<FeatureVersion>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray jsonFeatures = obj.getJSONArray(FEATURES);
            int len = jsonFeatures.length();
            // 某个服务可以有多个feature
            for (int i = 0; i < len; ++i) {
                // A missing key, an empty package or a bad version string skips only its entry.
                try {
                    FeatureVersion featureVersion = new FeatureVersion(jsonFeatures.getJSONObject(i));
                    features.add(featureVersion);
                } catch (JSONException | RuntimeException e) {
                    // 单个错误不影响其他项
                    FLLog.e(TAG, "fromJson error " + i, e);
                }
            }
        } catch (JSONException e) {
            // 整体json错误则全部无效
            FLLog.e(TAG, "fromJson error", e);
        } catch (RuntimeException exception) {
            FLLog.e(TAG, "fromJson exception", exception);
        }
        return features;
    }

    /**
     * Entries whose JSON could not be built are left out of the array.
     */
    public static String toJson(List<FeatureVersion> features) {
        JSONArray jsonFeatures = new JSONArray();
        for (FeatureVersion version : features) {
            JSONObject json = version.toJson();
            if (json != null) {
                jsonFeatures.put(json);
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put(FEATURES, jsonFeatures);
        } catch (JSONException e) {
            FLLog.e(TAG, "toJson error ", e);
        }
        return object.toString();
    }

    private JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(PKG, mPkg);
            json.put(PATH, mPath);
            json.put(VER, mVersion);
        } catch (JSONException e) {
            // 此处不应抛出异常
            FLLog.e(TAG, "toJson error", e);
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof FeatureVersion) {
            FeatureVersion version = (FeatureVersion) obj;
            equal = mPkg.equals(version.mPkg) && mVersion.equals(version.mVersion);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use only package and version.
        return mPkg.hashCode() + mVersion.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureVersion: [package: " + mPkg + "] path: [" + mPath + "] version: [" + mVersion + "]";
    }

    /**
     * Deletes the file and then its parent directory. A warning reports which of the two still
     * exist when either deletion fails. A null path does nothing.
     */
    public void delete() {
        if (mPath != null) {
            File file = new File(mPath);
            boolean delFile = file.delete();
            File path = file.getParentFile();
            boolean delPath = FileUtil.deleteDirWithFile(path);
            if (delFile && delPath) {
                FLLog.i(TAG, "delete success for " + mPath);
            } else {
                FLLog.w(TAG, "delete for " + mPath + ", file exist:" + file.exists() + ", path exist:" + path.exists());
            }
        }
    }
}
