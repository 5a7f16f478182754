/*
 * Checks what the framework does when a host asks for a shared feature it cannot load: loadFeature
 * returns null and a DownloadFeatureActivity intent is queued on the app. startOfferedActivity
 * takes that intent and runs the activity, whose dialog offers the app market. Each test then
 * clicks a button or presses back, idles the main looper and checks what was started. tearDown
 * drops the process-wide manager so that each test's connect starts from nothing.
 */
package com.huawei.featurelayer.featureframework.view;

import static host.TestHost.SAMPLE;
import static host.TestHost.SHARED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.huawei.featurelayer.featureframework.IFeatureFramework;

import host.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadFeatureTest {
    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void missingSharedFeatureOffersInstallFromTheMarket() throws Exception {
        IFeatureFramework framework = TestHost.connect();
        // Besides returning null, this call queues the offer intent that startOfferedActivity
        // takes next.
        assertNull(framework.loadFeature(SHARED, SHARED + ".IDemo"));

        ActivityController<DownloadFeatureActivity> controller = startOfferedActivity();
        // setup() showed the dialog during the activity's start, so the latest dialog is this
        // activity's.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The feature " + SHARED + " is not installed. Install it from the app market?",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Clicking the positive button should start a market search and finish the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, so they must run before anything is
        // checked.
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals("com.huawei.appmarket.appmarket.intent.action.SearchActivity", market.getAction());
        assertEquals("com.huawei.appmarket", market.getPackage());
        // The search term is the feature's package name, here SHARED.
        assertEquals(SHARED, market.getStringExtra("keyWord"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void outdatedSharedFeatureOffersUpdateAndCancelStartsNothing() throws Exception {
        TestHost.connect().loadFeature(SHARED, SHARED + ".IDemo");
        // Peeking leaves the intent queued, so startOfferedActivity gets it with the added
        // is_version_low extra, which turns the install wording into the update wording.
        Intent offer = shadowOf(TestHost.app()).peekNextStartedActivity();
        offer.putExtra("is_version_low", true);

        ActivityController<DownloadFeatureActivity> controller = startOfferedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The installed version of the feature " + SHARED
                + " is too old. Update it from the app market?", shadowOf(dialog).getMessage().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Nothing follows the offer in the queue, so a null here means cancel started no market
        // search.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backDeclinesAndMissingMarketIsOnlyLogged() throws Exception {
        TestHost.connect().loadFeature(SHARED, SHARED + ".IDemo");
        ActivityController<DownloadFeatureActivity> controller = startOfferedActivity();
        // Pressing back on the dialog counts as declining, and the activity must still finish.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(controller.get().isFinishing());

        // A second load queues a fresh offer, because the first one was consumed.
        TestHost.connect().loadFeature(SHARED, SHARED + ".IDemo");
        controller = startOfferedActivity();
        // With checkActivities(true), starting an activity that nothing resolves throws, since no
        // market app is installed; the click must not crash the activity, which still finishes.
        shadowOf(TestHost.app()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void featureThatIsNotSharedGetsNoDialog() throws Exception {
        // SAMPLE is not installed in this test and is not a shared feature, so the load gives null
        // without an offer.
        assertNull(TestHost.connect().loadFeature(SAMPLE, SAMPLE + ".ISampleFeature"));
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Runs the activity that the framework started, as the system would.
     */
    private static ActivityController<DownloadFeatureActivity> startOfferedActivity() {
        // getNextStartedActivity removes the intent, so each offer can be started only once.
        Intent offer = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(DownloadFeatureActivity.class.getName(), offer.getComponent().getClassName());
        // setup() drives create, start and resume, as the system would after startActivity.
        return Robolectric.buildActivity(DownloadFeatureActivity.class, offer).setup();
    }
}
