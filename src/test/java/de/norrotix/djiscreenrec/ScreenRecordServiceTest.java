/*
 * Drives ScreenRecordService through Host, which grants consent as the system would, and by
 * sending its action intents directly. Checks the foreground notification channel and projection
 * lifetime, that a pending start without licence or trial records nothing, the output file,
 * bitrate and even height of a trial recording, the consent request when START comes with no
 * projection, and the bounded arm log.
 */
package de.norrotix.djiscreenrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubs.MediaProjectionStub;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception { Host.reset(); }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), ScreenRecordService.class).setAction(action);
    }

    @Test
    public void consentMakesItForegroundAndHoldsTheProjection() throws Exception {
        ScreenRecordService service = Host.grantConsent();

        Notification n = shadowOf(service).getLastForegroundNotification();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.channel_name),
                nm.getNotificationChannel(n.getChannelId()).getName().toString());
        assertTrue(ScreenRecordService.isProjectionActive());

        // Revoking fires onStop on the main looper; idling runs it, which clears the projection.
        MediaProjectionStub.revoke();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ScreenRecordService.isProjectionActive());
    }

    @Test
    public void pendingStartWithoutLicenceOrTrialRecordsNothing() {
        // Set before consent so the INIT sent on grant tries to start, then stops at the licence
        // gate.
        ProjectionRequestActivity.pendingManualStart = true;
        Host.grantConsent();

        assertFalse(ProjectionRequestActivity.pendingManualStart);
        assertFalse(ScreenRecordService.sRecording);
    }

    @Test
    public void startWithTrialRecordsToOutputDirAtQualityUntilStopped() throws Exception {
        // A one-day trial opens the gate, and quality level 1 gives the 4.5 Mbps bitrate checked
        // below.
        Prefs.setTrial(app, "a@b.c", System.currentTimeMillis() + 86_400_000L);
        Prefs.setQuality(app, 1);
        ScreenRecordService service = Host.grantConsent();
        service.onStartCommand(action(ScreenRecordService.ACTION_START), 0, 2);

        assertTrue(ScreenRecordService.sRecording);
        // The recorder field is private, so reflection reads it to reach its shadow.
        Field f = ScreenRecordService.class.getDeclaredField("recorder");
        f.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) f.get(service));
        File out = new File(recorder.getOutputPath());
        assertEquals(Prefs.getOutputDir(app), out.getParentFile());
        assertTrue(out.getName().matches("REC_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(4_500_000, recorder.getVideoEncodingBitRate());
        // The rounding step in startRecording keeps the height even.
        assertEquals(0, recorder.getVideoHeight() % 2);

        service.onStartCommand(action(ScreenRecordService.ACTION_STOP), 0, 3);
        assertFalse(ScreenRecordService.sRecording);
    }

    @Test
    public void startWithoutProjectionAsksForConsent() {
        // START with no projection opens the consent activity and leaves the pending flag set.
        Host.startService(action(ScreenRecordService.ACTION_START));

        assertTrue(ProjectionRequestActivity.pendingManualStart);
        assertEquals(new ComponentName(app, ProjectionRequestActivity.class),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void armLogKeepsOnlyItsLastLines() {
        // 60 lines against a bound of 50 drop the first 10.
        for (int i = 0; i < 60; i++) ScreenRecordService.armLog("scan " + i);

        String[] lines = ScreenRecordService.armLogDump().split("\n");
        assertEquals(50, lines.length);
        assertEquals("scan 10", lines[0]);
        assertEquals("scan 59", lines[49]);
    }
}
