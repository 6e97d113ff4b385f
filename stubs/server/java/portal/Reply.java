/*
 * Part of the replacement for the portal server (see PortalServer.java): an answer that is not
 * plain JSON (a picture, a page, a redirect), or JSON with a status of its own. A handler that
 * returns a Map or a List is answered with that JSON and status 200.
 */
package portal;

import java.nio.charset.StandardCharsets;

public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final String location;

    private Reply(int status, String contentType, byte[] body, String location) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        this.location = location;
    }

    public static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), null);
    }

    public static Reply html(String page) {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    public static Reply png(byte[] bytes) {
        return new Reply(200, "image/png", bytes, null);
    }

    public static Reply bytes(String contentType, byte[] bytes) {
        return new Reply(200, contentType, bytes, null);
    }

    public static Reply notFound(String what) {
        return new Reply(404, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body><h1>Not found</h1><p>" + Pages.esc(what) + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8), null);
    }

    public static Reply redirect(String url) {
        return new Reply(302, "text/plain; charset=utf-8", new byte[0], url);
    }
}
