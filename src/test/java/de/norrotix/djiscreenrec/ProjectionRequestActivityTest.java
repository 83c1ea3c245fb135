/*
 * Opens ProjectionRequestActivity, answers the system consent request it makes, and checks what
 * follows. A grant must save the token, mark the projection as granted, send INIT to
 * ScreenRecordService and broadcast PROJECTION_GRANTED; a cancel must store and start nothing.
 * With the launch flag set, the DJI app is started after the answer only when the package manager
 * knows a launcher activity for it. Host.reset clears the static token and projection after each
 * test.
 */
package de.norrotix.djiscreenrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.MediaProjectionStub;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRequestActivityTest {
    private static final String DJI = "com.dji.industry.pilot";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception { Host.reset(); }

    /**
     * Builds the activity with the launch flag, checks the request code 99, feeds the given answer
     * back and requires the activity to finish.
     */
    private ProjectionRequestActivity answer(boolean launchDji, int resultCode, Intent data) {
        Intent start = new Intent(app, ProjectionRequestActivity.class)
                .putExtra(ProjectionRequestActivity.EXTRA_LAUNCH_DJI_AFTER, launchDji);
        ProjectionRequestActivity activity =
                Robolectric.buildActivity(ProjectionRequestActivity.class, start).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(99, request.requestCode);
        // Drains the consent dialog from the started-activity queue, so later reads see only what
        // was started after the answer.
        shadowOf(activity).getNextStartedActivity(); // the consent dialog itself
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void grantSavesTokenAndHandsItToTheService() {
        answer(false, Activity.RESULT_OK, MediaProjectionStub.grantResult());

        assertTrue(TokenStore.hasToken());
        assertEquals(Activity.RESULT_OK, TokenStore.getResultCode());
        assertTrue(Prefs.isProjectionGranted(app));
        // The service receives INIT, which turns the saved token into a projection.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ScreenRecordService.class), service.getComponent());
        assertEquals("de.norrotix.djiscreenrec.INIT_PROJECTION", service.getAction());
        assertEquals("de.norrotix.djiscreenrec.PROJECTION_GRANTED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStoresAndStartsNothing() {
        ProjectionRequestActivity activity = answer(false, Activity.RESULT_CANCELED, null);

        assertFalse(TokenStore.hasToken());
        assertFalse(Prefs.isProjectionGranted(app));
        // Cancel starts neither the service nor any other activity.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchesDjiAfterTheAnswerOnlyWhenInstalled() {
        // With the flag set but no launcher for the package, nothing is launched.
        ProjectionRequestActivity absent = answer(true, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(absent).getNextStartedActivity());

        ComponentName djiMain = new ComponentName(DJI, DJI + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a main launcher activity for the package so a launch intent resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(djiMain);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(djiMain, launcher);
        ProjectionRequestActivity present = answer(true, Activity.RESULT_CANCELED, null);
        Intent launched = shadowOf(present).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals(DJI, launched.getComponent().getPackageName());
    }

    @Test
    public void resourcesResolveThroughRJavaNumbers() {
        // Confirms string resources resolve in the test build.
        assertEquals("Screen Rec", app.getString(R.string.app_name));
        assertFalse(app.getString(R.string.channel_name).isEmpty());
    }
}
