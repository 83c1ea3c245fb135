package de.norrotix.djiscreenrec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.MediaProjectionStub;

/**
 * The app's start in its host (README: mvn -q test -Dtest=AppStart). Does Android's part as a
 * device would and prints what the app did. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1. The launcher opens the activity the manifest names as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // 2. The system's consent dialog answers: granted.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                MediaProjectionStub.grantResult());

        // 3. Android runs the service the app started.
        Intent sent = shadowOf(app).getNextStartedService();
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class, sent)
                .create().startCommand(0, 1).get();

        // 4. The accessibility system binds the watcher; DJI Pilot 2 comes to the front.
        DJIWatcherService watcher = Robolectric.setupService(DJIWatcherService.class);
        AccessibilityEvent front = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        front.setPackageName("com.dji.industry.pilot");
        watcher.onAccessibilityEvent(front);
        Intent asked = shadowOf(app).getNextStartedService();
        if (asked != null) service.onStartCommand(asked, 0, 2);

        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("launcher activity: " + launcher.getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("consent saved: token=" + TokenStore.hasToken()
                + " projectionGranted=" + Prefs.isProjectionGranted(app));
        System.out.println("foreground notification: \""
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" on channel \""
                + app.getSystemService(NotificationManager.class)
                        .getNotificationChannel(n.getChannelId()).getName() + "\"");
        System.out.println("projection active: " + ScreenRecordService.isProjectionActive());
        System.out.println("foreground package: " + DJIWatcherService.getForegroundPackage());
        System.out.println("watcher asked: " + (asked == null ? "nothing" : asked.getAction()));
        System.out.println("recording=" + ScreenRecordService.sRecording
                + " (canRecord=" + Prefs.canRecord(app) + ")");
    }
}
