/*
 * Combines one feature's export item with the items it requires, keyed by package, built from an
 * IFeatureInfo, from a JSON document, or as an empty host entry. Host infos carry no export item
 * and use a fixed package label. Callers can merge another info's requirements with addRequires
 * and put the running framework's export in place with addFeatureFrameworkRequire. They can then
 * ask which required package provides a class or which version of a package is required.
 */
package com.huawei.featurelayer.featureframework.featureinfo;

import com.huawei.featurelayer.featureframework.FeatureException;
import com.huawei.featurelayer.featureframework.IFeatureInfo;
import com.huawei.featurelayer.featureframework.utils.Constant;
import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureParseInfo {
    private static final String TAG = "FPI";

    private final String mPackage;
    private final FeatureInfoItem mExportItem;
    /**
     * Keyed by package, so a later item with the same package replaces an earlier one, both while
     * parsing and in addRequires.
     */
    private final HashMap<String, FeatureInfoItem> mRequireItems = new HashMap<>();

    private static final String HOST_PACKAGE = "host_package";
    private static final String EXPORT = "export";
    private static final String REQUIRES = "requires";

    /**
     * Host placeholder with no export item and no requirements, reached through
     * getEmptyHostFeatureInfo.
     */
    private FeatureParseInfo() {
        mExportItem = null;
        mPackage = HOST_PACKAGE;
    }

    FeatureParseInfo(String srcDir, IFeatureInfo featureInfo) {
        // The export array needs at least a package and a version entry, or FeatureInfoItem throws
        // IllegalArgumentException.
        mExportItem = new FeatureInfoItem(featureInfo.getExport());
        mPackage = mExportItem.getPackage();
        FeatureVersion featureVersion = mExportItem.getVersion();
        // Records the directory the feature was loaded from on its export version object.
        featureVersion.setPath(srcDir);
        String[][] requires = featureInfo.getRequires();

        int index = 0;

        if (requires != null) {
            int size = requires.length;

            while (index < size) {
                String[] requireArray = requires[index];
                // A null row is logged and skipped so one bad entry does not drop the remaining
                // requirements.
                if (requireArray == null) {
                    FLLog.e(TAG, "requires info index " + index + " is null for " + mPackage);
                } else {
                    FeatureInfoItem require = new FeatureInfoItem(requireArray);
                    mRequireItems.put(require.getPackage(), require);
                }
                ++index;
            }
        }
    }

    /**
     * A JSONException propagates to the caller for a malformed document, a missing export object
     * on non-host input, or a require entry without package or version.
     */
    FeatureParseInfo(String srcDir, String jsonStr, boolean isHost) throws JSONException {
        JSONObject feature = new JSONObject(jsonStr);
        if (isHost) {
            mExportItem = null;
            mPackage = HOST_PACKAGE;

        } else {
            mExportItem = new FeatureInfoItem(feature.getJSONObject(EXPORT));
            FeatureVersion featureVersion = mExportItem.getVersion();
            featureVersion.setPath(srcDir);
            mPackage = mExportItem.getPackage();
        }

        // The requires array is optional; without it the map stays empty.
        if (feature.has(REQUIRES)) {
            JSONArray requires = feature.getJSONArray(REQUIRES);
            int size = requires.length();

            for (int index = 0; index < size; ++index) {
                FeatureInfoItem require = new FeatureInfoItem(requires.getJSONObject(index));
                mRequireItems.put(require.getPackage(), require);
            }
        }
    }

    public static FeatureParseInfo getEmptyHostFeatureInfo() {
        return new FeatureParseInfo();
    }

    public FeatureVersion getVersion() {
        return mExportItem.getVersion();
    }

    public FeatureVersion getRequireFeatureVersion(String featurePackage) {
        FeatureInfoItem infoItem = mRequireItems.get(featurePackage);
        return infoItem != null ? infoItem.getVersion() : null;
    }

    /**
     * Scans all requirement items and returns the package of the first one listing the class, or
     * null when none does. HashMap iteration order is unspecified, so if two packages list the
     * same class either may be returned.
     */
    public String getRequirePackage(String canonicalClass) {

        for (FeatureInfoItem featureInfoItem : mRequireItems.values()) {
            if (featureInfoItem.contains(canonicalClass)) {
                return featureInfoItem.getPackage();
            }
        }
        return null;
    }

    public boolean exportsClass(String canonicalClass) {
        return mExportItem.contains(canonicalClass);
    }

    /**
     * Copies the other info's requirement map in; entries for a package already present are
     * overwritten by the other info's items.
     */
    public void addRequires(FeatureParseInfo requireFeatureInfo) {
        if (requireFeatureInfo != null) {
            mRequireItems.putAll(requireFeatureInfo.mRequireItems);
        }
    }

    /**
     * Replaces any feature framework requirement with the running framework's export,
     * failing if the running framework does not match the required version.
     */
    public void addFeatureFrameworkRequire() {
        FeatureInfoItem requireFromFeature = null;
        if (mRequireItems.containsKey(Constant.FEATURE_FRAMEWORK_PKG)) {
            requireFromFeature = mRequireItems.remove(
                    Constant.FEATURE_FRAMEWORK_PKG);
        }

        FeatureInfo featureInfo = new FeatureInfo();
        FeatureInfoItem featureFrameworkRequire = new FeatureInfoItem(featureInfo.getExport());
        // Checked only when the feature declared a framework requirement; a mismatch fails with
        // FEATURE_FRAMEWORK_VERSION_LOW.
        if (requireFromFeature != null && !featureFrameworkRequire.getVersion().match(
                requireFromFeature.getVersion())) {
            FLLog.e(TAG, "FeatureFramework Version is too low, require" + requireFromFeature.getVersion()
                            + ", but " + featureFrameworkRequire.getVersion());
            throw new FeatureException(FeatureException.FEATURE_FRAMEWORK_VERSION_LOW,
                    "FeatureFramework Version is too low");
        }
        FLLog.i(TAG, "FeatureFramework version:" + featureFrameworkRequire.getVersion().toString());
        // Adding this even when the feature declared no framework requirement lets
        // getRequirePackage resolve framework interfaces such as IFeature to the running framework
        // package.
        mRequireItems.put(featureFrameworkRequire.getPackage(), featureFrameworkRequire);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FeatureParseInfo: [").append(mPackage).append("]");
        builder.append(" Export: [").append(mExportItem).append("]");

        builder.append(" Requires: [");
        // An explicit iterator lets the comma separator go only between items, not after the last
        // one.
        Iterator<FeatureInfoItem> iterator = mRequireItems.values().iterator();
        while (iterator.hasNext()) {
            FeatureInfoItem item = iterator.next();
            builder.append("[").append(item.toString()).append("]:");
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
