/*
 * Robolectric tests of the IUiController that the framework hands out. They cover how fakeActivity
 * maps feature activities onto the host's stub activities and how handleMessage patches launch and
 * configuration messages. They also check that newActivity and callActivityOnCreate give a feature
 * activity its own class loader, context, application and resources. setUp declares the stubs,
 * connects, loads the controller and the sample, then waits for the controller's background scan
 * of the stubs. Each intent is built the way a feature context would build it.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import static host.TestHost.FRAMEWORK;
import static host.TestHost.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ConfigurationChangeItem;
import android.app.servertransaction.LaunchActivityItem;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.huawei.featurelayer.featureframework.IFeatureFramework;
import com.huawei.featurelayer.featureframework.IUiController;
import com.huawei.featurelayer.featureframework.app.AppFeatureManager;

import host.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UiControllerTest {
    /**
     * Prefix of the host's stub activity classes. Each stub name is a group letter, a $ and a
     * number.
     */
    private static final String STUBS = "com.huawei.featurelayer.featureloader.";

    private AppFeatureManager mManager;

    private IUiController mUi;

    @Before
    public void setUp() throws Exception {
        // the host declares the stub activities
        for (String mode : new String[] {"A$", "B$", "C$", "D$"}) {
            for (int i = 1; i <= 8; i++) {
                declareHostActivity(STUBS + mode + i, ActivityInfo.LAUNCH_MULTIPLE);
            }
        }
        declareHostActivity(STUBS + "Stub$101", ActivityInfo.LAUNCH_MULTIPLE);
        TestHost.installSample();
        IFeatureFramework framework = TestHost.connect();
        mManager = (AppFeatureManager) framework;
        mUi = (IUiController) framework.loadFeature(FRAMEWORK, IUiController.class.getCanonicalName());
        framework.loadFeature(SAMPLE, SAMPLE + ".ISampleFeature");
        // the controller reads the host's stubs on a background task: wait until it ran
        CountDownLatch scanned = new CountDownLatch(1);
        // This countdown is queued on AsyncTask's serial executor behind the scan, so it runs only
        // once the scan task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
        assertTrue(scanned.await(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void featureActivityRunsInAHostStubWithTheFeaturesResources() throws Exception {
        Intent intent = featureIntent("SampleActivity");
        // The intent is rewritten in place: its component becomes the first free standard stub,
        // and the original class moves to the targetClass extra.
        assertTrue(mUi.fakeActivity(TestHost.app(), intent));
        assertEquals(STUBS + "A$1", intent.getComponent().getClassName());
        assertEquals(SAMPLE + ".SampleActivity", intent.getStringExtra("targetClass"));

        // An empty ActivityInfo; handling the launch message fills in the feature activity's
        // theme.
        ActivityInfo stubInfo = new ActivityInfo();
        mUi.handleMessage(launchTransaction(intent, stubInfo));
        UIFeature feature = (UIFeature) mManager.getLoadedFeature(SAMPLE);
        int theme = feature.getResources().getIdentifier("SampleTheme", "style", SAMPLE);
        assertEquals(theme, stubInfo.theme);
        // the launch record of older releases
        ActivityThread.ActivityClientRecord record = new ActivityThread.ActivityClientRecord();
        ActivityInfo recordInfo = new ActivityInfo();
        ReflectionHelpers.setField(record, "intent", intent);
        ReflectionHelpers.setField(record, "activityInfo", recordInfo);
        // The same theme patching happens when the message object is an ActivityClientRecord
        // instead of a ClientTransaction.
        mUi.handleMessage(Message.obtain(null, 100, record));
        assertEquals(theme, recordInfo.theme);

        // Asked for the stub class with the host's class loader, the controller builds the feature
        // class named in the intent, using the feature's loader.
        Activity activity = mUi.newActivity(ActivityThread.currentActivityThread().getInstrumentation(),
                TestHost.app().getClassLoader(), STUBS + "A$1", intent);
        assertSame(feature.getClassLoader(), activity.getClass().getClassLoader());
        ActivityController<Activity> controller = ActivityController.of(activity, intent);
        mUi.callActivityOnCreate(activity, null);
        controller.create();

        // The base context, application, title, orientation, icon and layout all come from the
        // feature and its resources, not from the stub.
        assertSame(feature.getFeatureContext(), activity.getBaseContext());
        assertSame(feature.getFeatureApplication(), activity.getApplication());
        assertEquals("Sample screen", activity.getTitle().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ActivityInfo shown = ReflectionHelpers.getField(activity, "mActivityInfo");
        assertEquals(feature.getResources().getIdentifier("sample_icon", "drawable", SAMPLE), shown.icon);
        View text = activity.findViewById(feature.getResources().getIdentifier("sample_text", "id", SAMPLE));
        assertEquals("Sample screen", ((TextView) text).getText().toString());
    }

    @Test
    public void stubsArePooledByLaunchModeAndDestroyedOnesReused() throws Exception {
        // Starting TopActivity again gets B$1 again, so that stub is not used up. Each standard
        // activity takes the next free A$ stub until all eight are taken.
        assertStub("TopActivity", "B$1");
        assertStub("TaskActivity", "C$1");
        assertStub("InstanceActivity", "D$1");
        assertStub("OptionsActivity", "Stub$101");
        assertStub("TopActivity", "B$1");
        for (int i = 1; i <= 8; i++) {
            assertStub("Standard" + i, "A$" + i);
        }
        // every standard stub is taken: the shared fallback, not recorded
        assertStub("SampleActivity", "A$1");

        // Destroying an activity whose intent names C$1 frees that stub, and the next standard
        // activity is placed there instead of in the fallback.
        mUi.callActivityOnDestroy(ActivityController.of(new Activity(),
                new Intent().setClassName(TestHost.app(), STUBS + "C$1")).get());
        assertStub("SampleActivity", "C$1");
    }

    @Test
    public void intentsWithoutComponentOrForUndeclaredClassesAreLeftAlone() {
        // An implicit intent is reported false and keeps no component. An intent for a class the
        // feature does not declare keeps its original component.
        Intent implicit = new Intent("some.ACTION");
        assertFalse(mUi.fakeActivity(TestHost.app(), implicit));
        assertNull(implicit.getComponent());

        Intent undeclared = featureIntent("Undeclared");
        assertFalse(mUi.fakeActivity(TestHost.app(), undeclared));
        assertEquals(SAMPLE + ".Undeclared", undeclared.getComponent().getClassName());
    }

    @Test
    public void configurationChangeIsReappliedToFeatureResources() throws Exception {
        // A copy of the host's configuration with only the locale changed to French.
        Configuration french = new Configuration(TestHost.app().getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(ConfigurationChangeItem.obtain(french, 0));
        // Handling the same transaction twice leaves two items, the original and one added item,
        // so the added item is not duplicated.
        mUi.handleMessage(Message.obtain(null, 159, transaction));
        mUi.handleMessage(Message.obtain(null, 159, transaction));
        assertEquals(2, transaction.getTransactionItems().size());

        // the main thread's handler runs the transaction: the host's configuration, then the
        // framework's item
        Message.obtain(ActivityThread.currentActivityThread().getHandler(), 159, transaction).sendToTarget();
        // Idling the main looper runs the transaction, after which the feature's resources return
        // French strings.
        shadowOf(Looper.getMainLooper()).idle();
        Resources featureResources = mUi.getFeatureResources(SAMPLE);
        assertEquals("Écran exemple",
                featureResources.getString(featureResources.getIdentifier("sample_title", "string", SAMPLE)));
    }

    @Test
    public void featureResourcesAndInflaterComeFromTheLoadedFeature() {
        // The resources and the inflater come from the loaded sample, and inflated views get a
        // FeatureContext. A package that is not loaded gives null for both.
        Resources resources = mUi.getFeatureResources(SAMPLE);
        assertEquals("Sample feature", resources.getString(resources.getIdentifier("sample_label", "string", SAMPLE)));
        View view = mUi.getFeatureLayoutInflater(SAMPLE)
                .inflate(resources.getIdentifier("sample_view", "layout", SAMPLE), null);
        assertEquals("Sample screen", ((TextView) view).getText().toString());
        assertTrue(view.getContext() instanceof FeatureContext);

        assertNull(mUi.getFeatureResources("com.example.feature.missing"));
        assertNull(mUi.getFeatureLayoutInflater("com.example.feature.missing"));
    }

    /**
     * Runs fakeActivity and checks only the stub class it wrote, ignoring the boolean result.
     */
    private void assertStub(String activity, String stub) {
        Intent intent = featureIntent(activity);
        mUi.fakeActivity(TestHost.app(), intent);
        assertEquals(STUBS + stub, intent.getComponent().getClassName());
    }

    /**
     * An intent as the feature's context starts it.
     */
    private Intent featureIntent(String activity) {
        Intent intent = new Intent().setClassName(SAMPLE, SAMPLE + "." + activity);
        intent.setExtrasClassLoader(mManager.getLoadedFeature(SAMPLE).getClassLoader());
        // The featurePkg extra names the loaded feature that owns the class.
        intent.putExtra("featurePkg", SAMPLE);
        return intent;
    }

    private static Message launchTransaction(Intent intent, ActivityInfo info) throws Exception {
        // LaunchActivityItem is built by reflection, which also sets the intent and info fields
        // that the controller reads.
        LaunchActivityItem item = ReflectionHelpers.callConstructor(LaunchActivityItem.class);
        ReflectionHelpers.setField(item, "mIntent", intent);
        ReflectionHelpers.setField(item, "mInfo", info);
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(item);
        return Message.obtain(null, 159, transaction);
    }

    /**
     * Adds an activity to the host's entry in the shadow package manager, which is where the
     * controller's scan finds its stubs.
     */
    private static void declareHostActivity(String name, int launchMode) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = TestHost.app().getPackageName();
        info.name = name;
        info.launchMode = launchMode;
        info.applicationInfo = TestHost.app().getApplicationInfo();
        shadowOf(TestHost.app().getPackageManager()).addOrUpdateActivity(info);
    }
}
