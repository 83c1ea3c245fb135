/*
 * Wraps one private SharedPreferences file with static getters and setters for storage, quality,
 * overlay, recording mode, update, licence, trial and one-time permission settings, and every
 * accessor reaches the store through prefs(). Setters use apply(), so later reads in the same
 * process see the new value at once while the disk write happens in the background. Index-valued
 * settings are clamped: quality through qIdx and recording mode through clampMode. getOutputDir
 * combines the save mode and custom path into a directory and creates it if it is missing.
 */
package de.norrotix.djiscreenrec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/** Central persisted settings — keys/defaults in this ONE place. */
public class Prefs {

    /**
     * The SharedPreferences file name; changing it makes every getter fall back to its default on
     * existing installs, because the old values stay in the old file.
     */
    private static final String NAME = "djiscreenrec";

    /**
     * getOutputDir treats any value other than "dcim" or "custom", including "saf", as the Movies
     * folder.
     */
    public static final String KEY_SAVE_MODE   = "save_mode";      // "movies" | "dcim" | "custom"
    public static final String KEY_CUSTOM_PATH = "custom_path";
    public static final String KEY_AUTO_DELETE = "auto_delete_old"; // default: aus
    public static final String KEY_QUALITY     = "rec_quality";    // 0=hoch,1=mittel,2=niedrig
    public static final String QUALITY_NAMES[] = {"High","Medium","Low"};
    /**
     * Parallel to QUALITY_NAMES and read only through qIdx, so a stored index outside 0..2 maps to
     * the nearest entry.
     */
    private static final int QUALITY_BITRATE[] = {8_000_000, 4_500_000, 2_500_000};
    /**
     * Example: Low on a 1920-wide display yields 1280; High yields 1920 because 0 means no cap.
     */
    private static final int QUALITY_WIDTH[]   = {0, 0, 1280}; // 0 = volle Display-Breite
    public static final String KEY_OVERLAY     = "overlay";        // "Aufnahme läuft"-Overlay
    public static final String KEY_OVERLAY_X   = "overlay_x";
    public static final String KEY_OVERLAY_Y   = "overlay_y";
    public static final String KEY_AUTOSTART   = "autostart";
    public static final String KEY_REC_MODE    = "rec_mode";
    /*
     * Recording mode:
     *  0=Auto
     *  1=Manuell
     *  2=Scharf (Brillenmodus)
     *
     * Migration: bestehende Installationen hatten nur KEY_MANUAL_MODE.
     * Wenn KEY_REC_MODE nie gesetzt wurde, übernehmen wir KEY_MANUAL_MODE
     * als Startwert (true -> MODE_MANUAL, false -> MODE_AUTO).
     */
    public static final int MODE_REC_AUTO   = 0;
    public static final int MODE_REC_MANUAL = 1;
    public static final int MODE_REC_ARM    = 2;
    public static final String KEY_MANUAL_MODE = "manual_mode"; // Legacy
    public static final String KEY_AUTO_UPDATE = "auto_update";   // default: an
    public static final String KEY_PROJ_GRANTED = "projection_granted_once";
    public static final String KEY_OVERLAY_PROMPTED = "overlay_perm_prompted_once";
    public static final String KEY_LICENSED    = "licensed";     // Gerät als lizenziert markiert
    public static final String KEY_LICENSE_NAME = "license_name";
    public static final String KEY_LICENSE_KEY  = "license_key";
    public static final String KEY_TRIAL_EXPIRES = "trial_expires"; // epoch millis, 0=keiner
    public static final String KEY_TRIAL_EMAIL   = "trial_email";
    public static final String KEY_SAF_TREE       = "saf_tree_uri";   // SAF output folder tree
    public static final String MODE_SAF           = "saf";

    /* Writable SAF output folder. */
    public static boolean isSafOutput(Context c) {
        // SAF output needs both the "saf" mode and a stored tree URI; with mode "saf" but no tree
        // this is false, and getOutputDir still resolves that mode to the Movies folder.
        return MODE_SAF.equals(getSaveMode(c)) && !getSafTree(c).isEmpty();
    }
    public static String getSafTree(Context c) { return prefs(c).getString(KEY_SAF_TREE, ""); }
    public static void setSafTree(Context c, String v) {
        // A null tree is stored as "", so getSafTree never yields null and the isEmpty check in
        // isSafOutput holds.
        prefs(c).edit().putString(KEY_SAF_TREE, v == null ? "" : v).apply(); }

    /* Low free-space threshold (~1.5 GB). */
    public static final long LOW_SPACE_BYTES = 1_500_000_000L;

    public static final String MODE_DCIM   = "dcim";
    public static final String MODE_MOVIES = "movies";
    public static final String MODE_CUSTOM = "custom";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /* ---- Save mode ---- */
    public static String getSaveMode(Context c) {
        return prefs(c).getString(KEY_SAVE_MODE, MODE_MOVIES);
    }
    public static void setSaveMode(Context c, String mode) {
        prefs(c).edit().putString(KEY_SAVE_MODE, mode).apply();
    }

    /* ---- Custom path ---- */
    public static String getCustomPath(Context c) {
        return prefs(c).getString(KEY_CUSTOM_PATH, "");
    }
    public static void setCustomPath(Context c, String path) {
        prefs(c).edit().putString(KEY_CUSTOM_PATH, path).apply();
    }

    /* ---- Quality ---- */
    public static int getQuality(Context c) { return prefs(c).getInt(KEY_QUALITY, 0); }
    /**
     * setQuality clamps before storing, so 5 is saved as 2, but getQuality returns the raw stored
     * int; the name, bitrate and width accessors clamp it again.
     */
    public static void setQuality(Context c, int q) { prefs(c).edit().putInt(KEY_QUALITY, qIdx(q)).apply(); }
    public static String getQualityName(Context c) { return QUALITY_NAMES[qIdx(getQuality(c))]; }
    /** Whether old recordings are deleted automatically. Default OFF. */
    public static boolean isAutoDelete(Context c) { return prefs(c).getBoolean(KEY_AUTO_DELETE, false); }
    public static void setAutoDelete(Context c, boolean on) { prefs(c).edit().putBoolean(KEY_AUTO_DELETE, on).apply(); }
    private static int qIdx(int q) { return Math.max(0, Math.min(QUALITY_NAMES.length - 1, q)); }
    public static int qualityBitrate(Context c) { return QUALITY_BITRATE[qIdx(getQuality(c))]; }
    /**
     * Returns displayW unchanged when there is no cap or the cap is wider than the screen;
     * otherwise the cap is rounded down to an even number. Example: Low on a 1080-wide display
     * gives 1080, while on a 1920-wide display it gives 1280.
     */
    public static int qualityWidth(Context c, int displayW) {
        int w = QUALITY_WIDTH[qIdx(getQuality(c))];
        if (w <= 0 || w > displayW) return displayW;
        return w - (w % 2);
    }

    /* ---- "Aufnahme läuft" overlay + position ---- */
    public static boolean getOverlay(Context c) { return prefs(c).getBoolean(KEY_OVERLAY, true); }
    public static void setOverlay(Context c, boolean on) { prefs(c).edit().putBoolean(KEY_OVERLAY, on).apply(); }
    /**
     * def is returned until a position has been saved, so each caller supplies its own starting
     * position.
     */
    public static int getOverlayX(Context c, int def) { return prefs(c).getInt(KEY_OVERLAY_X, def); }
    public static int getOverlayY(Context c, int def) { return prefs(c).getInt(KEY_OVERLAY_Y, def); }
    /**
     * Both coordinates go into one editor so they are written together.
     */
    public static void setOverlayPos(Context c, int x, int y) {
        prefs(c).edit().putInt(KEY_OVERLAY_X, x).putInt(KEY_OVERLAY_Y, y).apply();
    }

    /** Start the service automatically when the device boots. */
    public static boolean getAutoStart(Context c) { return prefs(c).getBoolean(KEY_AUTOSTART, false); }
    public static void setAutoStart(Context c, boolean on) { prefs(c).edit().putBoolean(KEY_AUTOSTART, on).apply(); }

    /* ---- Recording mode (Auto / Manual / Arm) ---- */
    public static int getRecMode(Context c) {
        SharedPreferences p = prefs(c);
        // contains() separates "never set" from "set to Auto"; a stored value out of range is
        // clamped, so 7 becomes MODE_REC_ARM.
        if (p.contains(KEY_REC_MODE)) return clampMode(p.getInt(KEY_REC_MODE, MODE_REC_AUTO));
        // Migration: alten Manual-Bool in neue Auswahl übersetzen.
        return p.getBoolean(KEY_MANUAL_MODE, false) ? MODE_REC_MANUAL : MODE_REC_AUTO;
    }
    public static void setRecMode(Context c, int mode) {
        // Storing the new mode also rewrites the legacy boolean, so Arm and Auto both store false
        // and code that still reads KEY_MANUAL_MODE sees only Manual as true.
        int m = clampMode(mode);
        // Beim Setzen auch den Legacy-Bool mitziehen.
        prefs(c).edit()
                .putInt(KEY_REC_MODE, m)
                .putBoolean(KEY_MANUAL_MODE, m == MODE_REC_MANUAL)
                .apply();
    }
    public static boolean isManualMode(Context c) { return getRecMode(c) == MODE_REC_MANUAL; }
    public static boolean isArmMode(Context c)    { return getRecMode(c) == MODE_REC_ARM; }

    /** Convenience: setze aus Legacy-Bool zurück (kompatibel mit altem Code-Pfad). */
    public static void setManualMode(Context c, boolean on) {
        setRecMode(c, on ? MODE_REC_MANUAL : MODE_REC_AUTO);
    }
    /**
     * Relies on the mode constants running 0, 1, 2 in that order.
     */
    private static int clampMode(int m) {
        if (m < MODE_REC_AUTO) return MODE_REC_AUTO;
        if (m > MODE_REC_ARM)  return MODE_REC_ARM;
        return m;
    }

    /** Auto-update enabled by default. */
    public static boolean isAutoUpdate(Context c) {
        return prefs(c).getBoolean(KEY_AUTO_UPDATE, true);
    }
    public static void setAutoUpdate(Context c, boolean on) {
        prefs(c).edit().putBoolean(KEY_AUTO_UPDATE, on).apply();
    }

    /* ---- Licence ---- */
    public static boolean isLicensed(Context c) { return prefs(c).getBoolean(KEY_LICENSED, false); }
    public static void setLicensed(Context c, boolean on) {
        prefs(c).edit().putBoolean(KEY_LICENSED, on).apply();
    }
    /** Recording gate: licensed OR active trial. */
    public static boolean canRecord(Context c) { return isLicensed(c) || isTrialActive(c); }
    public static String getLicenseKey(Context c) { return prefs(c).getString(KEY_LICENSE_KEY, ""); }
    public static void setLicense(Context c, String key, String name) {
        // Activation sets the licensed flag together with the key and name in one write; a null
        // name is stored as "", and the key is stored as given.
        prefs(c).edit().putBoolean(KEY_LICENSED, true).putString(KEY_LICENSE_KEY, key)
                .putString(KEY_LICENSE_NAME, name == null ? "" : name).apply();
    }

    /* ---- Trial ---- */
    public static void setTrial(Context c, String email, long expiresMs) {
        prefs(c).edit().putString(KEY_TRIAL_EMAIL, email == null ? "" : email)
                .putLong(KEY_TRIAL_EXPIRES, expiresMs).apply();
    }
    public static String getTrialEmail(Context c) { return prefs(c).getString(KEY_TRIAL_EMAIL, ""); }
    public static long getTrialExpires(Context c) { return prefs(c).getLong(KEY_TRIAL_EXPIRES, 0); }
    /**
     * True for any trial ever started, even an expired one; isTrialActive additionally compares
     * with the current clock.
     */
    public static boolean hasTrial(Context c) { return getTrialExpires(c) > 0; }
    public static boolean isTrialActive(Context c) { return getTrialExpires(c) > System.currentTimeMillis(); }
    public static int trialDaysLeft(Context c) {
        // Partial days round up: 1 ms left gives 1 and 36 hours gives 2, while an expired trial or
        // no trial (0) gives 0.
        long ms = getTrialExpires(c) - System.currentTimeMillis();
        if (ms <= 0) return 0;
        return (int) Math.ceil(ms / 86_400_000d);
    }

    /** One-time MediaProjection consent flag. */
    public static boolean isProjectionGranted(Context c) {
        return prefs(c).getBoolean(KEY_PROJ_GRANTED, false);
    }
    public static void setProjectionGranted(Context c, boolean on) {
        prefs(c).edit().putBoolean(KEY_PROJ_GRANTED, on).apply();
    }

    /** One-time flag for the SYSTEM_ALERT_WINDOW prompt. */
    public static boolean isOverlayPrompted(Context c) {
        return prefs(c).getBoolean(KEY_OVERLAY_PROMPTED, false);
    }
    public static void setOverlayPrompted(Context c, boolean on) {
        prefs(c).edit().putBoolean(KEY_OVERLAY_PROMPTED, on).apply();
    }

    /** Resolve the active output directory based on the chosen save mode. */
    public static File getOutputDir(Context c) {
        File dir;
        // Strings are compared with equals, so only the exact stored values "dcim" and "custom"
        // leave the default branch.
        switch (getSaveMode(c)) {
            case MODE_DCIM:
                dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "DJIScreenRec");
                break;
            case MODE_CUSTOM:
                // An empty custom path falls back to the Movies folder instead of resolving a
                // relative File.
                String p = getCustomPath(c);
                dir = (p == null || p.isEmpty())
                        ? defaultDir(c)
                        : new File(p);
                break;
            default:
                dir = defaultDir(c);
                break;
        }
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Shared by the default and empty-custom cases; it creates its folder itself, so the later
     * exists() check in getOutputDir finds it already present.
     */
    private static File defaultDir(Context c) {
        File d = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "DJIScreenRec");
        if (!d.exists()) d.mkdirs();
        return d;
    }
}
