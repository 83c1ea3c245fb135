/*
 * Holds a screen-capture projection for the whole process and records the screen into an MP4 file
 * when asked. Every intent reaches onStartCommand, which first makes the service foreground and
 * then dispatches on the action. INIT turns the stored consent token into a MediaProjection kept
 * in a static field. START builds a MediaRecorder whose input surface feeds a mirroring virtual
 * display, and STOP tears both down. The projection and the recording flag are static so the
 * accessibility watcher can read them without binding. A START with no projection opens the
 * consent activity and sets a flag, so the INIT that follows consent starts the recording.
 */
package de.norrotix.djiscreenrec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground service that holds the MediaProjection granted in {@link ProjectionRequestActivity}
 * and records the screen to an MP4 file while asked to.
 */
public class ScreenRecordService extends Service {

    /**
     * The three actions onStartCommand dispatches on; any other action, or a null intent, only
     * makes the service foreground.
     */
    public static final String ACTION_INIT  = "de.norrotix.djiscreenrec.INIT_PROJECTION";
    public static final String ACTION_START = "de.norrotix.djiscreenrec.START_RECORDING";
    public static final String ACTION_STOP  = "de.norrotix.djiscreenrec.STOP_RECORDING";

    private static final String TAG = "ScreenRec";
    private static final String CHANNEL_ID = "recording";
    private static final int NOTIFICATION_ID = 1;
    /** How many REC-on-Arm scan lines are kept. */
    private static final int ARM_LOG_MAX = 50;

    /** True while a recording runs. */
    public static volatile boolean sRecording = false;

    /**
     * Shared by every instance in the process; it is set only after its stop callback is
     * registered and cleared by that callback, and isProjectionActive reports whether it is
     * non-null.
     */
    private static MediaProjection sProjection;
    /**
     * Touched only inside the two synchronized static methods, so the class lock guards it across
     * the watcher's and the service's threads.
     */
    private static final ArrayDeque<String> sArmLog = new ArrayDeque<>();

    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;

    public static boolean isProjectionActive() { return sProjection != null; }

    /** Adds one scan line to the REC-on-Arm log, dropping the oldest past its bound. */
    public static synchronized void armLog(String line) {
        if (sArmLog.size() >= ARM_LOG_MAX) sArmLog.removeFirst();
        sArmLog.addLast(line);
    }

    /** The REC-on-Arm log joined by newlines; "" when empty. */
    public static synchronized String armLogDump() { return String.join("\n", sArmLog); }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go foreground before anything else.
        goForeground();
        // A null intent yields a null action, which matches none of the branches below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_INIT.equals(action)) {
            initProjection();
        } else if (ACTION_START.equals(action)) {
            startRecording();
        } else if (ACTION_STOP.equals(action)) {
            stopRecording();
        }
        // Not sticky: after the process is killed the system does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Finalizes any running file and frees the display; the projection itself is left to its
        // own callback.
        stopRecording();
        super.onDestroy();
    }

    private void goForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.channel_description));
        nm.createNotificationChannel(channel);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
        // The overload that takes a service type exists from Android Q on; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    private void initProjection() {
        // INIT without a saved token does nothing, so sProjection stays as it was.
        if (!TokenStore.hasToken()) {
            Log.w(TAG, "INIT_PROJECTION without a consent token");
            return;
        }
        MediaProjectionManager mgr =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        MediaProjection projection =
                mgr.getMediaProjection(TokenStore.getResultCode(), TokenStore.getResultData());
        if (projection == null) {
            Log.w(TAG, "Consent token gave no projection");
            return;
        }
        // Registered before any virtual display is made (required from Android 14 on).
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d(TAG, "Projection stopped");
                // Runs on the main looper through the handler, so the recording is stopped before
                // the projection reference is dropped.
                stopRecording();
                sProjection = null;
            }
        }, new Handler(Looper.getMainLooper()));
        sProjection = projection;
        Log.d(TAG, "Projection ready");
        // The flag is cleared before startRecording, so a start refused by the licence gate is not
        // retried on a later INIT.
        if (ProjectionRequestActivity.pendingManualStart) {
            ProjectionRequestActivity.pendingManualStart = false;
            startRecording();
        }
    }

    private void startRecording() {
        // Repeated START requests are ignored while one recording runs.
        if (sRecording) return;
        if (sProjection == null) {
            // No projection yet: ask for consent; the start follows once it is granted.
            ProjectionRequestActivity.pendingManualStart = true;
            startActivity(new Intent(this, ProjectionRequestActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // Checked after the projection, so a START with no projection asks for consent even when
        // recording is not allowed.
        if (!Prefs.canRecord(this)) {
            Log.w(TAG, "Not recording: no licence and no active trial");
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = Prefs.qualityWidth(this, dm.widthPixels);
        // Keeps the screen's aspect ratio at the chosen width, e.g. width 1280 on a 1920x1201
        // screen gives round(1280 * 1201 / 1920) = round(800.67) = 801.
        int height = Math.round((float) width * dm.heightPixels / dm.widthPixels);
        // H.264 needs even dimensions, so an odd height drops by one: 801 becomes 800.
        height -= height % 2;
        String name = "REC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date()) + ".mp4";
        File file = new File(Prefs.getOutputDir(this), name);
        MediaRecorder r = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then output format, then encoder, rate
            // and size, then prepare.
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            r.setVideoEncodingBitRate(Prefs.qualityBitrate(this));
            r.setVideoFrameRate(30);
            r.setVideoSize(width, height);
            r.setOutputFile(file.getAbsolutePath());
            r.prepare();
            // The surface exists only after prepare, and the virtual display draws the mirrored
            // screen into it.
            virtualDisplay = sProjection.createVirtualDisplay("ScreenRec", width, height,
                    dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    r.getSurface(), null, null);
            r.start();
        } catch (Exception e) {
            Log.e(TAG, "Recording failed to start", e);
            r.release();
            if (virtualDisplay != null) virtualDisplay.release();
            virtualDisplay = null;
            return;
        }
        // The recorder is stored only after a successful start, so stopRecording never meets a
        // half-built one.
        recorder = r;
        sRecording = true;
        Log.d(TAG, "Recording to " + file);
    }

    private void stopRecording() {
        // Each part is checked for null, so this also runs when nothing is recording, as from
        // onDestroy or the projection's onStop.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was captured; the file is unusable then.
                Log.w(TAG, "Recorder stop failed", e);
            }
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // Cleared whether or not stop succeeded, so a failed stop still allows a new START.
        sRecording = false;
    }
}
