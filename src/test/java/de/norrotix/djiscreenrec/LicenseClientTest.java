/*
 * Runs LicenseClient calls against a stub LicenseServer whose base URL reaches the client through
 * a system property, with a fresh server per test. Callbacks store their arguments in
 * AtomicReferences, and await polls them while idling the main looper, since results are delivered
 * through it. Covers refusal reasons and their user messages, a network failure when the server is
 * down, the app state and scan log carried in feedback, and the key normalizing and format rules.
 */
package de.norrotix.djiscreenrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LicenseServer server;

    @Before
    public void setUp() throws Exception {
        // base() gives the URL the client reads from SERVER_PROPERTY.
        server = LicenseServer.start(0);
        System.setProperty(LicenseClient.SERVER_PROPERTY, server.base());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so later tests do not point at a stopped server.
        System.clearProperty(LicenseClient.SERVER_PROPERTY);
    }

    /** Idles the main looper until the callback has delivered its result. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; if nothing arrived it returns null and
        // the caller's assertion fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private String[] activate(String key) throws InterruptedException {
        AtomicReference<String[]> r = new AtomicReference<>();
        // The boolean is turned into "true" or "false" so all three fields fit one String array.
        LicenseClient.activate(app, key, (ok, reason, name) -> r.set(new String[] {"" + ok, reason, name}));
        return await(r);
    }

    private String trial(String email, boolean consent) throws InterruptedException {
        AtomicReference<String> r = new AtomicReference<>();
        // An empty reason leaves a trailing space, which is why a refusal with no reason reads
        // "false ".
        LicenseClient.trial(app, email, consent, (ok, reason, expires, days) -> r.set(ok + " " + reason));
        return await(r);
    }

    @Test
    public void activateIsRefusedAsUnknownKey() throws Exception {
        String[] r = activate("ABCD-2345");
        assertEquals("false", r[0]);
        assertEquals("unknown", r[1]);
        assertEquals("Key not found — please check for typos.", LicenseClient.message(r[1]));
    }

    @Test
    public void trialGetsTheReasonItsInputEarns() throws Exception {
        assertEquals("false consent_required", trial("pilot@example.com", false));
        assertEquals("Please accept the terms to start your trial.",
                LicenseClient.trialMessage("consent_required"));
        assertEquals("false invalid_email", trial("pilot.example.com", true));
        assertEquals("Please enter a valid email address.", LicenseClient.trialMessage("invalid_email"));
        // A valid address with consent is still refused with an empty reason, and the empty reason
        // maps to the generic retry message.
        assertEquals("false ", trial("pilot@example.com", true));
        assertEquals("Could not start the trial. Please try again.", LicenseClient.trialMessage(""));
    }

    @Test
    public void feedbackCarriesStateAndArmLog() throws Exception {
        // ARM mode plus a window event from the DJI package makes the watcher scan and append a
        // line to the arm log, which the feedback report then carries.
        Prefs.setRecMode(app, Prefs.MODE_REC_ARM);
        DJIWatcherService watcher = Robolectric.setupService(DJIWatcherService.class);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.dji.industry.pilot");
        watcher.onAccessibilityEvent(e);

        AtomicReference<Boolean> ok = new AtomicReference<>();
        LicenseClient.sendFeedback(app, "Recording stops early", ok::set);

        assertTrue(await(ok));
        String msg = server.reports().get(server.reports().size() - 1).get("message");
        // Quality shows High because no quality was set; canRecord is false since neither a trial
        // nor a licence exists.
        assertTrue(msg.startsWith("Recording stops early\n\n--- app state ---\nmode=ARM quality=High"));
        assertTrue(msg.contains("projection=false canRecord=false recording=false"
                + " foreground=com.dji.industry.pilot"));
        assertTrue(msg.contains("--- REC on Arm log (last scans) ---\n"));
    }

    @Test
    public void unreachableServerIsANetworkFailure() throws Exception {
        // Stopping the server before the calls makes both activation and trial report the
        // "network" reason.
        server.stop();
        assertEquals("network", activate("ABCD-2345")[1]);
        assertEquals("false network", trial("pilot@example.com", true));
    }

    @Test
    public void keyRules() {
        // normalizeKey trims, drops the dash and uppercases; pretty puts a dash after four
        // characters only for an eight-character key, so "abc-234" stays undashed.
        assertEquals("ABCD2345", LicenseClient.normalizeKey(" abcd-2345 "));
        assertTrue(LicenseClient.isValidFormat("abcd-2345"));
        assertEquals("ABCD-2345", LicenseClient.pretty("abcd2345"));
        assertFalse(LicenseClient.isValidFormat("ABC-234"));
        assertEquals("ABC234", LicenseClient.pretty("abc-234"));
        // The normalized result here has seven characters, so the key fails the format check.
        assertEquals("AB2CD34", LicenseClient.normalizeKey("ab12-cd34"));
        assertFalse(LicenseClient.isValidFormat("ab12-cd34"));
    }
}
