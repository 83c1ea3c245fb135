/*
 * Checks Prefs on a Robolectric context, each test starting from empty preferences. Covers the
 * recording mode read from a legacy boolean and clamped into range, quality levels mapping to
 * bitrate and capped width, the output directory chosen by save mode, when SAF output applies, and
 * how trial and licence open the canRecord gate.
 */
package de.norrotix.djiscreenrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void recModeMigratesFromLegacyBoolAndIsClamped() {
        assertEquals(Prefs.MODE_REC_AUTO, Prefs.getRecMode(c));
        // Writes the legacy key straight into the preferences file, so with no mode stored
        // getRecMode falls back to it.
        c.getSharedPreferences("djiscreenrec", Context.MODE_PRIVATE).edit()
                .putBoolean(Prefs.KEY_MANUAL_MODE, true).apply();
        assertEquals(Prefs.MODE_REC_MANUAL, Prefs.getRecMode(c));
        // Out-of-range modes are clamped: 7 becomes ARM, the highest, and -3 becomes AUTO, the
        // lowest.
        Prefs.setRecMode(c, 7);
        assertEquals(Prefs.MODE_REC_ARM, Prefs.getRecMode(c));
        assertTrue(Prefs.isArmMode(c));
        Prefs.setRecMode(c, -3);
        assertEquals(Prefs.MODE_REC_AUTO, Prefs.getRecMode(c));
        assertFalse(Prefs.isManualMode(c));
    }

    @Test
    public void qualityIsClampedAndGivesBitrateAndWidth() {
        assertEquals(8_000_000, Prefs.qualityBitrate(c));
        assertEquals(1080, Prefs.qualityWidth(c, 1080));
        // 5 is clamped to 2, the Low level.
        Prefs.setQuality(c, 5);
        assertEquals(2, Prefs.getQuality(c));
        assertEquals("Low", Prefs.getQualityName(c));
        assertEquals(2_500_000, Prefs.qualityBitrate(c));
        // Low caps the width at 1280: a 1920-pixel screen gives 1280, while 1080 is already below
        // the cap and is kept.
        assertEquals(1280, Prefs.qualityWidth(c, 1920));
        assertEquals(1080, Prefs.qualityWidth(c, 1080));
        Prefs.setQuality(c, -1);
        assertEquals("High", Prefs.getQualityName(c));
    }

    @Test
    public void outputDirFollowsSaveMode() {
        File movies = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "DJIScreenRec");
        assertEquals(movies, Prefs.getOutputDir(c));
        Prefs.setSaveMode(c, Prefs.MODE_DCIM);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "DJIScreenRec"), Prefs.getOutputDir(c));
        // Custom mode with no path yet falls back to the Movies folder.
        Prefs.setSaveMode(c, Prefs.MODE_CUSTOM);
        assertEquals(movies, Prefs.getOutputDir(c));
        File custom = new File(c.getCacheDir(), "recs");
        Prefs.setCustomPath(c, custom.getPath());
        assertEquals(custom, Prefs.getOutputDir(c));
        // getOutputDir creates the custom directory.
        assertTrue(custom.isDirectory());
        Prefs.setSaveMode(c, Prefs.MODE_SAF);
        // SAF mode still reports the Movies folder as its file path.
        assertEquals(movies, Prefs.getOutputDir(c));
    }

    @Test
    public void safOutputNeedsModeAndTree() {
        // A tree alone is not enough; SAF output also needs the SAF save mode.
        Prefs.setSafTree(c, "content://tree/recs");
        assertFalse(Prefs.isSafOutput(c));
        Prefs.setSaveMode(c, Prefs.MODE_SAF);
        assertTrue(Prefs.isSafOutput(c));
        Prefs.setSafTree(c, null);
        assertFalse(Prefs.isSafOutput(c));
    }

    @Test
    public void trialAndLicenceOpenTheRecordingGate() {
        assertFalse(Prefs.hasTrial(c));
        assertFalse(Prefs.canRecord(c));
        Prefs.setTrial(c, "a@b.c", System.currentTimeMillis() + 36 * 3_600_000L);
        assertTrue(Prefs.isTrialActive(c));
        // 36 hours left counts as 2 days, so partial days round up.
        assertEquals(2, Prefs.trialDaysLeft(c));
        assertTrue(Prefs.canRecord(c));
        // An expired trial still counts for hasTrial but gives 0 days and no recording.
        Prefs.setTrial(c, "a@b.c", System.currentTimeMillis() - 1000);
        assertTrue(Prefs.hasTrial(c));
        assertFalse(Prefs.isTrialActive(c));
        assertEquals(0, Prefs.trialDaysLeft(c));
        assertFalse(Prefs.canRecord(c));
        // A licence alone opens the gate even with the expired trial.
        Prefs.setLicense(c, "ABCD2345", null);
        assertTrue(Prefs.canRecord(c));
    }
}
