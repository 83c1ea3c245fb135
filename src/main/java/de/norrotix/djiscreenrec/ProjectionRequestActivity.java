package de.norrotix.djiscreenrec;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

/**
 * One-shot trampoline that requests the MediaProjection consent dialog
 * and immediately stashes the (resultCode, intent) pair in {@link TokenStore}.
 * The activity finishes as soon as the system returns control.
 */
public class ProjectionRequestActivity extends Activity {

    private static final int REQ = 99;
    private static final String TAG = "ProjRequest";

    /** Set when a manual start is pending; handled by the service. */
    public static boolean pendingManualStart = false;

    /** Intent extra: when set, the trampoline launches DJI PILOT 2 once the
     * consent dialog has returned. */
    public static final String EXTRA_LAUNCH_DJI_AFTER = "launch_dji_after";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Log.d(TAG, "Requesting MediaProjection");
        MediaProjectionManager mgr =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Every creation shows the consent dialog; REQ only matches the result to this request.
        startActivityForResult(mgr.createScreenCaptureIntent(), REQ);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted result with data is stored; a cancel skips all of this but still finishes
        // below.
        if (requestCode == REQ && resultCode == RESULT_OK && data != null) {
            Log.d("ezBTS", "onActivityResult: requestCode=" + requestCode
                    + " resultCode=" + resultCode + " RESULT_OK=" + RESULT_OK);
            // Stored before the service is started, so the token is in place when INIT_PROJECTION
            // is sent.
            TokenStore.save(resultCode, data);
            Log.d("ezBTS", "TokenStore saved: code=" + resultCode
                    + " hasToken=" + TokenStore.hasToken());
            Prefs.setProjectionGranted(this, true);
            // Hand the fresh grant to the service.
            Intent i = new Intent(this, ScreenRecordService.class)
                    .setAction(ScreenRecordService.ACTION_INIT);
            // A service started this way must call startForeground promptly or Android stops it.
            startForegroundService(i);
            Log.d(TAG, "Projection granted, service started");
            // Tell any listeners that the grant just landed.
            sendBroadcast(new Intent("de.norrotix.djiscreenrec.PROJECTION_GRANTED"));

            /* A pending manual start is left to the service. */
            if (pendingManualStart) {
                Log.d(TAG, "pendingManualStart — will be handled by service");
            }
        }
        // Launch DJI PILOT 2 if the caller asked for it, whatever the dialog result.
        if (getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_LAUNCH_DJI_AFTER, false)) {
            try {
                Intent djiLaunch = getPackageManager()
                        .getLaunchIntentForPackage("com.dji.industry.pilot");
                // Null when the package is not installed; nothing is launched then.
                if (djiLaunch != null) {
                    djiLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(djiLaunch);
                }
            } catch (Exception ignored) {}
            // No transition animation.
            overridePendingTransition(0, 0);
        }
        // Always finishes, so the trampoline never stays on screen.
        finish();
    }
}
