package de.norrotix.djiscreenrec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.MediaProjectionStub;

/** The host's part in the tests: consent answered as the system does, and a clean slate. */
final class Host {
    private Host() {}

    /** Opens the consent activity, grants, and runs ScreenRecordService with the intent it sent. */
    static ScreenRecordService grantConsent() {
        ProjectionRequestActivity activity =
                Robolectric.buildActivity(ProjectionRequestActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, MediaProjectionStub.grantResult());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return startService(sent);
    }

    static ScreenRecordService startService(Intent intent) {
        ServiceController<ScreenRecordService> c = Robolectric.buildService(ScreenRecordService.class, intent);
        return c.create().startCommand(0, 1).get();
    }

    /** Drops the static state the app keeps for its process's life. */
    static void reset() throws Exception {
        MediaProjectionStub.revoke();
        shadowOf(Looper.getMainLooper()).idle();
        TokenStore.clear();
        ProjectionRequestActivity.pendingManualStart = false;
    }
}
