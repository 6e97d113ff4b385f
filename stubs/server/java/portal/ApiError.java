/*
 * Part of the replacement for the portal server (see PortalServer.java): thrown by a handler to
 * answer {"success":"no","error":message}.
 */
package portal;

public final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ApiError(String message) {
        super(message);
    }
}
