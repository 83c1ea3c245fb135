/*
 * Stand-in for the app's licence server, which cannot be reached here. Not part of the app.
 * A small HTTP server on 127.0.0.1 serving the three endpoints LicenseClient posts to:
 *   /api/activate.php  always refuses: it holds no keys ({"valid":false,"reason":"unknown"});
 *   /api/trial.php     grants no trial: consent_required, invalid_email, or a bare refusal;
 *   /api/feedback.php  keeps and prints each report, {"ok":true} ({"ok":false} for no message).
 * Run: java stubs/LicenseServer.java 8089, then point the app at it with
 * -Ddjiscreenrec.server=http://127.0.0.1:8089
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LicenseServer {
    private final HttpServer server;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/activate.php",
                ex -> answer(ex, "{\"valid\":false,\"reason\":\"unknown\"}"));
        server.createContext("/api/trial.php", ex -> {
            Map<String, String> f = form(ex);
            if (!"1".equals(f.get("consent"))) {
                answer(ex, "{\"valid\":false,\"reason\":\"consent_required\"}");
            } else if (!f.getOrDefault("email", "").contains("@")) {
                answer(ex, "{\"valid\":false,\"reason\":\"invalid_email\"}");
            } else {
                answer(ex, "{\"valid\":false}");
            }
        });
        server.createContext("/api/feedback.php", ex -> {
            Map<String, String> f = form(ex);
            if (f.getOrDefault("message", "").isEmpty()) {
                answer(ex, "{\"ok\":false}");
                return;
            }
            reports.add(f);
            System.out.println("feedback from " + f.get("device") + " (version " + f.get("version")
                    + ", email " + f.get("email") + ", key " + f.get("key") + "):\n" + f.get("message"));
            answer(ex, "{\"ok\":true}");
        });
    }

    /** Starts a server on 127.0.0.1 at the port, 0 for any free one. */
    public static LicenseServer start(int port) throws IOException {
        LicenseServer s = new LicenseServer(port);
        s.server.start();
        return s;
    }

    /** The base URL for the djiscreenrec.server property. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The feedback reports kept so far, each its form fields. */
    public List<Map<String, String>> reports() { return reports; }

    public void stop() { server.stop(0); }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenseServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("licence server stand-in on " + s.base());
    }
}
