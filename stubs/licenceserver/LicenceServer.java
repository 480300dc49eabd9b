/*
 * Stand-in for the licence server (not to be had here): a small HTTP server on loopback that checks
 * each activation request and always refuses it. No key activates the app.
 */
package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Answers GET /api/ads/activate?app=&product_key=&device_id=&device_info=&timestamp=&digest= */
public class LicenceServer {
    private static final String[] PARAMS = {"app", "product_key", "device_id", "device_info", "timestamp", "digest"};

    private final HttpServer server;
    private final Set<String> keysOfOtherDevices = new HashSet<>();

    /** Starts serving on loopback at port (java licenceserver.LicenceServer [port], default 8765). */
    public static void main(String[] args) throws IOException {
        new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/ads/activate", this::activate);
        server.start();
    }

    /** From now on key counts as activated on another device. */
    public void useOnAnotherDevice(String key) {
        keysOfOtherDevices.add(key);
    }

    public void stop() {
        server.stop(0);
    }

    private void activate(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "method_not_allowed", "Only GET is served");
            return;
        }
        for (String name : PARAMS) {
            if (!params.containsKey(name)) {
                answer(exchange, 400, "missing_parameter", "Missing " + name);
                return;
            }
        }
        // The digest covers method, URL and timestamp, the URL as it was before it was quoted.
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                + "?" + query.substring(0, query.indexOf("&timestamp="));
        if (!sha256("GET" + url + params.get("timestamp")).equals(params.get("digest"))) {
            answer(exchange, 401, "bad_signature", "The signature does not match");
        } else if (keysOfOtherDevices.contains(params.get("product_key"))) {
            answer(exchange, 403, "other_used_key", "The key is used on another device");
        } else {
            answer(exchange, 404, "key_not_found", "The key is not known");
        }
    }

    private static void answer(HttpExchange exchange, int code, String msgCode, String message) throws IOException {
        byte[] body = String.format("{\"code\":%d,\"msg_code\":\"%s\",\"message\":\"%s\"}", code, msgCode, message)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(String text) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
