/*
 * Pins the version rules. A Version is three dot-separated numbers, and match accepts the same
 * major when it is not older than the required version. FeatureVersion adds a package and a file
 * path. Its comparisons count only entries of the same package, and its equality ignores the path.
 * The JSON form and the package@version path-name form both round-trip.
 */
package com.huawei.featurelayer.featureframework.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.featurelayer.featureframework.featureinfo.FeatureParseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VersionRulesTest {

    @Test
    public void matchKeepsMajorAndAcceptsNewerMinorOrPatch() {
        Version required = new Version("1.2.3");
        assertTrue(new Version("1.2.3").match(required));
        assertTrue(new Version("1.2.9").match(required));
        // 1.3.0 matches 1.2.3 because a newer minor outweighs a lower patch.
        assertTrue(new Version("1.3.0").match(required));
        assertFalse(new Version("1.2.2").match(required));
        // 1.1.9 fails even with a higher patch, because its minor is lower.
        assertFalse(new Version("1.1.9").match(required));
        assertFalse(new Version("2.2.3").match(required));
    }

    @Test
    public void orderAndTypeFollowTheThreeParts() {
        assertTrue(new Version("2.0.0").isHigherThan(new Version("1.9.9")));
        assertTrue(new Version("1.3.0").isHigherThan(new Version("1.2.9")));
        assertFalse(new Version("1.2.3").isHigherThan(new Version("1.2.3")));
        assertTrue(new Version("1.0.0").isSameType(new Version("1.7.2")));
        // A fourth part is accepted but dropped from the string form.
        assertEquals("1.2.3", new Version("1.2.3.4").toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void versionNeedsThreeParts() {
        // Two parts are rejected with IllegalArgumentException.
        new Version("1.2");
    }

    @Test
    public void featureVersionComparesOnlyTheSamePackage() {
        FeatureVersion a = new FeatureVersion("a.b", "", "1.2.0");
        assertTrue(a.match(new FeatureVersion("a.b", "", "1.1.0")));
        assertFalse(a.match(new FeatureVersion("c.d", "", "1.1.0")));
        assertFalse(a.match(null));
        // another package, or none, never outranks
        assertTrue(a.isHigherThan(new FeatureVersion("c.d", "", "9.0.0")));
        assertTrue(a.isHigherThan(null));
        // Equality ignores the path, "/x" against "".
        assertEquals(new FeatureVersion("a.b", "/x", "1.2.0"), a);
    }

    @Test
    public void featureVersionPathNamesAndJson() {
        // A package@version name under a directory becomes directory/name/base.fpk.
        FeatureVersion fv = FeatureVersion.fromPathName("/cache", "a.b@1.2.0");
        assertEquals("/cache/a.b@1.2.0/base.fpk", fv.getPath());
        assertEquals("a.b@1.2.0", fv.buildSubPath());
        // A cache entry such as a stub's RemoteService0 file is not a feature and yields null.
        assertNull(FeatureVersion.fromPathName("/cache", "RemoteService0"));

        List<FeatureVersion> back = FeatureVersion.fromJson(FeatureVersion.toJson(List.of(fv)));
        assertEquals(1, back.size());
        assertEquals(fv, back.get(0));
        assertEquals(fv.getPath(), back.get(0).getPath());
        // a bad entry keeps the ones before it
        assertEquals(1, FeatureVersion.fromJson("{\"features\":[{\"package\":\"a\",\"file\":\"f\",\"version\":\"1.0.0\"},"
                + "{\"package\":\"b\",\"file\":\"f\",\"version\":\"x\"}]}").size());
    }

    @Test
    public void hostInfoWithoutExportStillDescribesItself() {
        // A host with no export still prints a placeholder package, a null export and an empty
        // requires list.
        assertEquals("FeatureParseInfo: [host_package] Export: [null] Requires: []",
                FeatureParseInfo.getEmptyHostFeatureInfo().toString());
    }
}
