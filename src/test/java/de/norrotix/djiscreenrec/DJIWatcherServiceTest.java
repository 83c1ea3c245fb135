/*
 * Drives DJIWatcherService with synthetic accessibility events and reads back the service intents
 * it started from the application's shadow. Checks that only window-state events move the
 * foreground package, that ARM mode scans the window tree for a REC label and logs the scan, and
 * that AUTO sends START and STOP while MANUAL sends nothing. Host.reset clears the projection and
 * token after each test.
 */
package de.norrotix.djiscreenrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DJIWatcherServiceTest {
    private static final String DJI = "com.dji.industry.pilot";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DJIWatcherService watcher = Robolectric.setupService(DJIWatcherService.class);

    @After
    public void tearDown() throws Exception { Host.reset(); }

    private void event(int type, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        watcher.onAccessibilityEvent(e);
    }

    /**
     * Pops the next started service intent; the watcher sends none without a projection, so tests
     * that expect an action call Host.grantConsent first.
     */
    private String nextAction() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getAction();
    }

    @Test
    public void foregroundFollowsWindowStateEvents() {
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.maps");
        // A content-changed event does not move the foreground, even from the DJI constant's
        // package.
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, DJI);
        assertEquals("com.example.maps", DJIWatcherService.getForegroundPackage());
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, DJI);
        assertEquals(DJI, DJIWatcherService.getForegroundPackage());
    }

    @Test
    public void armStartsWhenDjiShowsRecAndLogsTheScan() {
        Host.grantConsent();
        Prefs.setRecMode(app, Prefs.MODE_REC_ARM);
        AccessibilityNodeInfo root = new AccessibilityNodeInfo();
        AccessibilityNodeInfo badge = new AccessibilityNodeInfo();
        // Mixed case still matches, since isRec trims and compares ignoring case.
        badge.setText("Rec");
        shadowOf(root).addChild(badge);
        shadowOf(watcher).setRootInActiveWindow(root);

        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, DJI);

        assertEquals(ScreenRecordService.ACTION_START, nextAction());
        String[] log = ScreenRecordService.armLogDump().split("\n");
        // nodes=2 counts the root and the badge; the breadth-first scan stops at the badge, the
        // second node polled.
        assertTrue(log[log.length - 1].endsWith("nodes=2 rec=true asked=start"));
    }

    @Test
    public void autoFollowsDjiInFrontAndManualLeavesRecordingAlone() {
        // No mode is set here, so this relies on AUTO being the default mode.
        Host.grantConsent();
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, DJI);
        assertEquals(ScreenRecordService.ACTION_START, nextAction());
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.maps");
        assertEquals(ScreenRecordService.ACTION_STOP, nextAction());

        Prefs.setRecMode(app, Prefs.MODE_REC_MANUAL);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, DJI);
        // MANUAL sends nothing although a projection is held.
        assertNull(nextAction());
    }
}
