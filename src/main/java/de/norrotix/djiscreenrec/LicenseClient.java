/*
 * Sends license activation, trial and feedback requests to a server as URL-encoded form POSTs and
 * reads JSON replies. It also has offline helpers that clean and format license keys and turn
 * server reason codes into user-facing text. Each of the three network methods reads the device id
 * and makes a main-thread Handler on the calling thread. It then runs the HTTP exchange on a new
 * Thread and posts the result through that Handler. Any exception, including a reply body that is
 * not JSON, becomes reason "network", or false for feedback. The server base is looked up again on
 * every request.
 */
package de.norrotix.djiscreenrec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Talks to the activation server and handles key format.
 * Network is executed on a background thread; the callback is delivered on the main thread.
 */
public class LicenseClient {
    /** System property that points the client at another server base, e.g. a local one. */
    public static final String SERVER_PROPERTY = "djiscreenrec.server";
    private static final String DEFAULT_SERVER = "https://license.example";
    private static final String ACTIVATE_PATH = "/api/activate.php";
    private static final String TRIAL_PATH = "/api/trial.php";
    private static final String FEEDBACK_PATH = "/api/feedback.php";
    /**
     * The 30 allowed key characters are the digits 2 to 9 and the letters A to Z without I, L, O
     * and U. normalizeKey silently drops any other character, so a typed 0 or O is removed rather
     * than mapped to something else.
     */
    private static final String KEY_ALPHABET = "23456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** Read at each request, so a change of the property takes effect at once. */
    private static String server() { return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER); }

    /**
     * name is null unless the activation reply carries a "name" field.
     */
    public interface Callback { void onResult(boolean ok, String reason, String name); }
    /**
     * expiresMs is in milliseconds, converted from the server's epoch seconds, and is 0 when the
     * field is absent or the call failed.
     */
    public interface TrialCb { void onResult(boolean ok, String reason, long expiresMs, int daysLeft); }
    public interface FeedbackCb { void onResult(boolean ok); }

    /** POST device+email+consent to the trial endpoint. Callback runs on the main thread. */
    public static void trial(final Context ctx, final String email, final boolean consent, final TrialCb cb) {
        // The device id and Handler are made before the thread starts, so the Context is only used
        // on the caller's thread.
        final String device = deviceId(ctx);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            // This default survives only when an exception skips the JSON parsing below.
            String reason = "network";
            long expiresMs = 0L;
            int daysLeft = 0;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(server() + TRIAL_PATH).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String body = "device=" + URLEncoder.encode(device, "UTF-8")
                        + "&email=" + URLEncoder.encode(email != null ? email : "", "UTF-8")
                        + "&consent=" + (consent ? "1" : "0");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
                int code = conn.getResponseCode();
                // Error responses are read too, so a 4xx reply with a JSON body still yields the
                // server's reason, such as rate_limited. A null error stream leaves the body
                // empty, and new JSONObject("") throws, which ends up as "network".
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                }
                JSONObject json = new JSONObject(sb.toString());
                ok = json.optBoolean("valid", false);
                // A reply without "reason" gives an empty string, which trialMessage maps to its
                // default text.
                reason = json.optString("reason", "");
                // Seconds become milliseconds, for example 86400 becomes 86400000. A missing field
                // stays 0.
                expiresMs = json.optLong("expires_epoch", 0L) * 1000L;
                daysLeft = json.optInt("days_left", 0);
            } catch (Exception e) {
                // report as a network failure
                reason = "network";
                // ok and expiresMs need no reset, because the opt* reads after parsing do not
                // throw and so cannot leave them half set.
                daysLeft = 0;
            } finally {
                if (conn != null) conn.disconnect();
            }
            // The lambda can only capture effectively final variables, so the results are copied
            // first.
            final boolean fOk = ok;
            final String fReason = reason;
            final long fExpires = expiresMs;
            final int fDays = daysLeft;
            main.post(() -> cb.onResult(fOk, fReason, fExpires, fDays));
        }).start();
    }

    /** Copy-ready text shown when trial() returns an invalid reason. */
    public static String trialMessage(String reason) {
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // reason. trial() itself only produces a parsed string or "network".
        switch (reason) {
            case "email_used":
                return "This email has already used its free trial. Activate a license to keep recording.";
            case "has_license":
                return "This email already owns a license — cancel and choose “I have a key” to activate it.";
            case "expired":
                return "Your trial has ended. Activate a license to keep recording.";
            case "invalid_email":
                return "Please enter a valid email address.";
            case "consent_required":
                return "Please accept the terms to start your trial.";
            case "rate_limited":
                return "Too many attempts — please try again in a few minutes.";
            case "network":
                return "No connection — check the internet and try again.";
            default:
                return "Could not start the trial. Please try again.";
        }
    }

    /** Uppercase and keep only allowed chars (drops dashes/spaces). */
    public static String normalizeKey(String input) {
        if (input == null) return "";
        // 8 is only a starting capacity. Longer input gives a longer result, which isValidFormat
        // then rejects.
        StringBuilder sb = new StringBuilder(8);
        // Lower case is accepted. For example, "ab cd-ef gh" becomes "ABCDEFGH".
        for (char c : input.toUpperCase().toCharArray()) {
            if (KEY_ALPHABET.indexOf(c) >= 0) sb.append(c);
        }
        return sb.toString();
    }

    /** True when the normalized key has all 8 characters. */
    public static boolean isValidFormat(String input) {
        // Length must be exactly 8 after cleaning, so a 9-character key is rejected even if every
        // character is allowed.
        return normalizeKey(input).length() == 8;
    }

    /** Formatted XXXX-XXXX for display, or the normalized key while incomplete. */
    public static String pretty(String input) {
        String k = normalizeKey(input);
        // An incomplete key comes back unformatted. For example, "abc" gives "ABC", while
        // "abcdefgh" gives "ABCD-EFGH".
        if (k.length() != 8) return k;
        return k.substring(0, 4) + "-" + k.substring(4);
    }

    public static String deviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to the literal "unknown" when ANDROID_ID is missing or empty, so the server
        // gets the same id for all such devices.
        return (id == null || id.isEmpty()) ? "unknown" : id;
    }

    /** POST key+device to the server. Callback runs on the main thread. */
    public static void activate(final Context ctx, final String key, final Callback cb) {
        final String device = deviceId(ctx);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String reason = "network";
            String name = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(server() + ACTIVATE_PATH).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The key is sent exactly as passed, because activate does not call normalizeKey.
                // A null key makes URLEncoder throw inside the try, which reports "network".
                String body = "key=" + URLEncoder.encode(key, "UTF-8")
                        + "&device=" + URLEncoder.encode(device, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }

                int code = conn.getResponseCode();
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                }
                JSONObject json = new JSONObject(sb.toString());
                ok = json.optBoolean("valid", false);
                reason = json.optString("reason", "");
                // The name is only read when the field exists, otherwise it stays null.
                if (json.has("name")) name = json.optString("name", null);
            } catch (Exception e) {
                reason = "network";
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean fOk = ok;
            final String fReason = reason;
            final String fName = name;
            main.post(() -> cb.onResult(fOk, fReason, fName));
        }).start();
    }

    /**
     * POST a feedback/bug report to the feedback endpoint. Auto-attaches the
     * device id, app version, language, app-state snapshot and (if present) the
     * recent REC-on-Arm diagnostic log, then invokes the callback on the main
     * thread.
     */
    public static void sendFeedback(final Context ctx, String userText, final FeedbackCb cb) {
        final String device = deviceId(ctx);

        // Trial email and/or license key for server-side correlation.
        // Null-safe: a missing field is sent as an empty string.
        final String email = Prefs.getTrialEmail(ctx);
        // The key is only attached while the app reports itself licensed, otherwise it is sent
        // empty.
        final String licenseKey = Prefs.isLicensed(ctx) ? Prefs.getLicenseKey(ctx) : "";

        // App-state snapshot
        int mode = Prefs.getRecMode(ctx);
        // Any mode value other than the ARM and MANUAL constants is reported as AUTO.
        String modeName = (mode == Prefs.MODE_REC_ARM) ? "ARM"
                : (mode == Prefs.MODE_REC_MANUAL ? "MANUAL" : "AUTO");
        // A null userText starts the report empty, so only the state block is sent.
        StringBuilder meta = new StringBuilder(userText == null ? "" : userText);
        meta.append("\n\n--- app state ---")
            .append("\nmode=").append(modeName)
            .append(" quality=").append(Prefs.getQualityName(ctx))
            .append(" lang=").append(Locale.getDefault().getLanguage())
            .append(" projection=").append(ScreenRecordService.isProjectionActive())
            .append(" canRecord=").append(Prefs.canRecord(ctx))
            .append(" recording=").append(ScreenRecordService.sRecording)
            .append(" foreground=").append(DJIWatcherService.getForegroundPackage());

        // Recent REC-on-Arm diagnostic log
        String armLog = ScreenRecordService.armLogDump();
        // The log section is left out entirely when the dump is empty.
        if (!armLog.isEmpty()) {
            meta.append("\n\n--- REC on Arm log (last scans) ---\n").append(armLog);
        }

        // The report is built before the thread starts, so it holds the app state at call time,
        // not at send time.
        final String message = meta.toString();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(server() + FEEDBACK_PATH).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(12000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String body = "message=" + URLEncoder.encode(message, "UTF-8")
                        + "&device=" + URLEncoder.encode(device, "UTF-8")
                        + "&version=" + URLEncoder.encode("1.3.12", "UTF-8")
                        + "&email=" + URLEncoder.encode(email != null ? email : "", "UTF-8")
                        + "&key=" + URLEncoder.encode(licenseKey != null ? licenseKey : "", "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
                int code = conn.getResponseCode();
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                }
                JSONObject json = new JSONObject(sb.toString());
                // Feedback success is read from "ok", not from "valid" as the other two endpoints
                // use. A reply without it counts as failure.
                ok = json.optBoolean("ok", false);
            } catch (Exception e) {
                // No reason is kept, so callers cannot tell a network error from a rejection by
                // the server.
                ok = false;
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean fOk = ok;
            // The callback receives only the boolean, on the main thread like the others.
            main.post(() -> cb.onResult(fOk));
        }).start();
    }

    /** Copy-ready text shown when activation fails. */
    public static String message(String reason) {
        // Takes the reason from activate(). As in trialMessage, a null reason throws, and empty or
        // unlisted reasons get the generic text.
        switch (reason) {
            case "network":
                return "No connection — check the internet and try again.";
            case "unknown":
                return "Key not found — please check for typos.";
            case "revoked":
                return "This key has been revoked. Please contact support.";
            case "device_mismatch":
                return "This key is already activated on another remote.\nContact support to reset it.";
            case "rate_limited":
                return "Too many attempts — please try again in a few minutes.";
            default:
                return "Activation failed. Please try again.";
        }
    }
}
