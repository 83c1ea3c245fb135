package de.norrotix.djiscreenrec;

import android.content.Intent;

/**
 * In-process holder for the MediaProjection consent result (result code + Intent).
 *
 * <p>Static-only: the service and the trampoline activity share the same
 * process.
 */
public class TokenStore {
    /**
     * Static fields exist only while the process lives; a restarted process starts with no token.
     */
    private static int    sResultCode = -1;
    private static Intent sResultData = null;
    private static boolean sSaved     = false;

    public static void save(int resultCode, Intent data) {
        sResultCode = resultCode;
        sResultData = data;
        sSaved      = true;
    }

    public static boolean hasToken() {
        // Requires both a save() call and non-null data.
        return sSaved && sResultData != null;
    }

    public static int getResultCode() { return sResultCode; }
    public static Intent getResultData() { return sResultData; }

    /** Drop the cached consent result. */
    public static void clear() {
        // Restores the initial values.
        sResultCode = -1;
        sResultData = null;
        sSaved      = false;
    }
}
