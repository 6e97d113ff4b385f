/*
 * Part of the replacement for the portal server (see PortalServer.java): one parsed request.
 *
 * Parameters come from the query string and from an application/x-www-form-urlencoded body, like
 * PHP's $_REQUEST (a body value wins over a query value of the same name). Every value is
 * URL-encoded once (the app's form posts, allfrag.conhttp among them, and its query strings), so it
 * is decoded once.
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public final class Request {
    public final String method;
    public final String path;
    private final Map<String, String> query;
    private final Map<String, String> form;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final String base;
    private final Store store;
    private final byte[] body;

    Request(HttpExchange ex, byte[] body, Store store, int port) {
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath());
        this.body = body;
        this.store = store;
        this.query = parse(ex.getRequestURI().getRawQuery());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        boolean formBody = body.length > 0 && (ct == null || ct.toLowerCase().contains("application/x-www-form-urlencoded"));
        String bodyText = formBody ? new String(body, StandardCharsets.ISO_8859_1) : null;
        this.form = formBody ? parse(bodyText) : Collections.emptyMap();
        params.putAll(query);
        params.putAll(form);
        String host = ex.getRequestHeaders().getFirst("Host");
        this.base = "http://" + (host == null || host.isEmpty() ? "localhost:" + port : host);
    }

    /** A parameter (query or body), or null when absent. */
    public String get(String name) {
        return params.get(name);
    }

    /** A parameter, or def when absent. */
    public String get(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    /** A parameter as a number, or def when absent or not a whole number. */
    public long getLong(String name, long def) {
        String v = params.get(name);
        if (v == null) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** All parameters. */
    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    public byte[] body() {
        return body;
    }

    public Store store() {
        return store;
    }

    /** "http://host:port" as the client addressed this server. */
    public String base() {
        return base;
    }

    /** An absolute URL: a path gets base() in front, an absolute URL is kept. */
    public String abs(String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) {
            return base;
        }
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        return base + (pathOrUrl.startsWith("/") ? "" : "/") + pathOrUrl;
    }

    /** The user of the "token" parameter, or null when absent or unknown. */
    public Long uid() {
        return store.uidForToken(get("token"));
    }

    /** The user of the "token" parameter; fails with {"success":"no","error":…} otherwise. */
    public long requireUid() {
        String t = get("token");
        if (t == null || t.trim().isEmpty()) {
            throw new ApiError("Please log in first.");
        }
        Long uid = store.uidForToken(t);
        if (uid == null) {
            throw new ApiError("Invalid token. Please log in again.");
        }
        return uid;
    }

    // ---------------------------------------------------------------- decoding

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue; // the app's URLs carry "&&" and a trailing "&"
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty()) {
                m.put(k, v);
            }
        }
        return m;
    }

    /**
     * Form decoding that never fails: '+' is a space, %XX a byte (bytes read as UTF-8), and a '%'
     * not followed by two hex digits stays as it is.
     */
    public static String decode(String s) {
        if (s.indexOf('%') < 0 && s.indexOf('+') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
                continue;
            }
            if (bytes.size() > 0) {
                out.append(bytes.toString(StandardCharsets.UTF_8));
                bytes.reset();
            }
            out.append(c == '+' ? ' ' : c);
        }
        if (bytes.size() > 0) {
            out.append(bytes.toString(StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
