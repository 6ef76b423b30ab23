/*
 * Stand-in for the SYVIVIK API, which can't be had here: a small HTTP server on loopback, on the JDK
 * alone, that starts verifications as SyvivikApiClient asks and serves their verify pages. The device
 * phone it is started with stands in for the mobile network knowing the SIM's number: a verification
 * matches when its phone equals it.
 * Run alone: java stubs/com/syvivik/stub/SyvivikApiStub.java <port> <device phone>
 */
package com.syvivik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SyvivikApiStub {

    private static final String CREATE_PATH = "/secure-api/v1/verifications";
    private static final String VERIFY_PATH = "/verify/";
    private static final Set<String> PURPOSES = Set.of("registration", "forgot_password", "login");
    /** A string member of a JSON object, and an escape inside a JSON string. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private final String devicePhone;
    private final Map<String, Map<String, String>> verifications = new ConcurrentHashMap<>();

    private SyvivikApiStub(String devicePhone) {
        this.devicePhone = devicePhone;
    }

    public static HttpServer start(int port, String devicePhone) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SyvivikApiStub(devicePhone)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Listening on http://127.0.0.1:" + args[0] + "/syvivik");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int verify = path.indexOf(VERIFY_PATH);
        if ("POST".equals(ex.getRequestMethod()) && path.endsWith(CREATE_PATH)) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host")
                    + path.substring(0, path.length() - CREATE_PATH.length());
            create(ex, base);
        } else if ("GET".equals(ex.getRequestMethod()) && verify >= 0) {
            page(ex, path.substring(verify + VERIFY_PATH.length()));
        } else {
            refuse(ex, 404, "NOT_FOUND", "No such endpoint");
        }
    }

    private void create(HttpExchange ex, String base) throws IOException {
        Map<String, String> request = new HashMap<>();
        Matcher field = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) {
            request.put(field.group(1), unescape(field.group(2)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("Bearer \\S.*")) {
            refuse(ex, 401, "UNAUTHORIZED", "Missing API key");
        } else if (request.getOrDefault("projectId", "").isBlank()) {
            refuse(ex, 400, "MISSING_PROJECT", "projectId is required");
        } else if (!request.getOrDefault("phone", "").matches("\\d+")) {
            refuse(ex, 400, "INVALID_PHONE", "phone must be digits only");
        } else if (!PURPOSES.contains(request.get("purpose"))) {
            refuse(ex, 400, "INVALID_PURPOSE", "purpose must be registration, forgot_password or login");
        } else {
            String id = UUID.randomUUID().toString();
            verifications.put(id, request);
            send(ex, 200, "application/json", "{\"success\":true,\"data\":{\"verificationId\":" + quote(id)
                    + ",\"verifyUrl\":" + quote(base + VERIFY_PATH + id) + "}}");
        }
    }

    /** Hands the result to the app's bridge, or in a browser goes to the return or cancel URL. */
    private void page(HttpExchange ex, String id) throws IOException {
        Map<String, String> v = verifications.get(id);
        String result;
        String next = null;
        if (v == null) {
            result = "{\"matched\":false,\"code\":\"NOT_FOUND\",\"message\":\"Verification not found\"}";
        } else if (v.get("phone").equals(devicePhone)) {
            result = "{\"matched\":true,\"verificationId\":" + quote(id) + ",\"purpose\":" + quote(v.get("purpose"))
                    + ",\"referenceId\":" + quote(v.get("referenceId")) + "}";
            next = v.get("returnUrl");
        } else {
            result = "{\"matched\":false,\"code\":\"PHONE_MISMATCH\",\"message\":\"Phone number does not match this device\"}";
            next = v.get("cancelUrl");
        }
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><body><p>Verifying your phone…</p><script>\n"
                + "var result = " + result + ";\n"
                + "if (window.SyvivikHost) SyvivikHost.onResult(JSON.stringify(result));\n"
                + "else if (" + quote(next) + ") location.href = " + quote(next) + ";\n"
                + "</script></body></html>\n");
    }

    private static void refuse(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "application/json", "{\"success\":false,\"code\":" + quote(code)
                + ",\"message\":" + quote(message) + "}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A JSON string literal, with '<' escaped too so that it can stand inside a script element. */
    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String unescape(String s) {
        Matcher m = ESCAPE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            int simple = "bfnrt".indexOf(e.charAt(0));
            char c = e.length() > 1 ? (char) Integer.parseInt(e.substring(1), 16)
                    : simple >= 0 ? "\b\f\n\r\t".charAt(simple) : e.charAt(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return m.appendTail(sb).toString();
    }
}
