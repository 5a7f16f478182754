/*
 * Holds one feature's package, version and set of interface names, built either from a JSON object
 * or from a flat string array such as FeatureInfo's export. FeatureParseInfo uses these items to
 * answer which package provides a class and which version a package has.
 */
package com.huawei.featurelayer.featureframework.featureinfo;

import com.huawei.featurelayer.featureframework.version.FeatureVersion;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureInfoItem {
    private static final String PACKAGE = "package";
    private static final String VERSION = "version";
    private static final String INTERFACES = "interfaces";
    private final String mPackage;
    private final FeatureVersion mVersion;
    /**
     * Set semantics collapse duplicate interface names to one entry, and lookups are exact string
     * matches.
     */
    private HashSet<String> mInterfaces = new HashSet<>();

    /**
     * Needs string fields package and version, or getString throws JSONException; a missing
     * interfaces array leaves the set empty.
     */
    FeatureInfoItem(JSONObject feature) throws JSONException {
        mPackage = feature.getString(PACKAGE);
        mVersion = new FeatureVersion(mPackage, "",
                feature.getString(VERSION));
        JSONArray interfaces = null;
        if (feature.has(INTERFACES)) {
            interfaces = feature.getJSONArray(INTERFACES);
        }

        if (interfaces != null) {
            int size = interfaces.length();
            for (int index = 0; index < size; ++index) {
                // interface names in the json are relative to the package
                mInterfaces.add(mPackage + interfaces.get(index));
            }
        }
    }

    FeatureInfoItem(String[] itemArray) {
        if (itemArray == null || itemArray.length < 2) {
            throw new IllegalArgumentException("itemArray is nu ll or length < 3");
        }
        mPackage = itemArray[0];
        mVersion = new FeatureVersion(mPackage, "",
                itemArray[1]);
        int size = itemArray.length;
        // Array names are stored as given, unlike the JSON form, which prefixes the package; for
        // example {pkg, ver, a.b.C} yields the interface a.b.C.
        for (int index = 2; index < size; ++index) {
            mInterfaces.add(itemArray[index]);
        }
    }

    String getPackage() {
        return mPackage;
    }

    FeatureVersion getVersion() {
        return mVersion;
    }

    boolean contains(String canonicalClass) {
        return mInterfaces.contains(canonicalClass);
    }
}
