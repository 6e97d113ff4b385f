/*
 * Replacement for the portal server, for running and testing the app here. The real portal's PHP
 * API (api.php?mod=…, index.php?mod=get_main_grids, pages under /mobile/) cannot be had, so this
 * small server on the JDK alone (com.sun.net.httpserver) answers the app's requests in the shapes
 * its code reads, from in-memory data loaded from seed.json (see Store). Writes (tokens, likes,
 * favourites, devices, …) change that data, and later answers show them.
 *
 * Routing: /api.php and /index.php dispatch on the "mod" parameter (query or form body) to one
 * handler per mod, registered by name (see mod(); Api.register() holds the first ones). Other
 * paths are pages (page()), stored uploads, or pictures made on the fly (any *.png, *.jpg, *.gif
 * path). JSON answers carry Content-Type application/json; charset=utf-8. An unknown mod, or a
 * missing or invalid token where one is needed, is answered {"success":"no","error":"…"}.
 *
 * Running: java -cp <classes> portal.PortalServer [port]  (default 18080, or -Dportal.port=…).
 * In tests: PortalServer.start(18080) (a no-op when already running in this JVM), reset() to go
 * back to the seed, store() to read or change the data, stop() to end it.
 */
package portal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PortalServer {
    public static final int DEFAULT_PORT = 18080;

    /** A request handler: returns a Reply, or a Map/List that is sent as JSON. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static final Map<String, Handler> MODS = new ConcurrentHashMap<>();
    private static final Map<String, Handler> PAGES = new ConcurrentHashMap<>();
    private static volatile boolean log = Boolean.getBoolean("portal.log");

    static {
        System.setProperty("java.awt.headless", "true");
        Api.register();
        ApiSignIn.register();
        ApiForum.register();
        ApiBlog.register();
        Pages.register();
        ApiSearch.register();
        ApiWeb.register();
        ApiMessages.register();
        ApiNews.register();
        ApiProfile.register();
    }

    private PortalServer() {
    }

    /** Registers the handler of an api.php / index.php "mod". */
    public static void mod(String name, Handler h) {
        MODS.put(name, h);
    }

    /** Registers the handler of a page path (e.g. "/mobile/betv.php"; a directory ends in "/"). */
    public static void page(String path, Handler h) {
        PAGES.put(path, h);
    }

    // ---------------------------------------------------------------- life cycle

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("portal.port", DEFAULT_PORT);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        log = !Boolean.getBoolean("portal.quiet");
        start(port);
        System.out.println("Portal server replacement listening on http://localhost:" + port() + "/");
    }

    /**
     * Starts the server on localhost:port (0 picks a free port; see port()). When a server is
     * already running in this JVM — started by this or another class loader — this does nothing.
     * The data is loaded from the seed on the first start in the JVM and kept across stop/start;
     * call reset() to go back to the seed.
     */
    public static void start(int port) throws IOException {
        Map<String, Object> state = Shared.state();
        synchronized (state) {
            if (state.get(Shared.SERVER) != null) {
                return;
            }
            data(state);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
            AtomicInteger n = new AtomicInteger();
            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "portal-server-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.createContext("/", PortalServer::serve);
            server.start();
            state.put(Shared.EXECUTOR, pool);
            state.put(Shared.PORT, server.getAddress().getPort());
            state.put(Shared.SERVER, server);
        }
    }

    /** Starts on portal.port or 18080. */
    public static void start() throws IOException {
        start(Integer.getInteger("portal.port", DEFAULT_PORT));
    }

    /** Stops the server if it runs (the data stays). */
    public static void stop() {
        Map<String, Object> state = Shared.state();
        synchronized (state) {
            Object server = state.remove(Shared.SERVER);
            Object pool = state.remove(Shared.EXECUTOR);
            state.remove(Shared.PORT);
            if (server instanceof HttpServer) {
                ((HttpServer) server).stop(0);
            }
            if (pool instanceof ExecutorService) {
                ((ExecutorService) pool).shutdownNow();
            }
        }
    }

    public static boolean isRunning() {
        return Shared.state().get(Shared.SERVER) != null;
    }

    /** The port the server listens on, or -1 when it is not running. */
    public static int port() {
        Object p = Shared.state().get(Shared.PORT);
        return p instanceof Integer ? (Integer) p : -1;
    }

    /** "http://localhost:<port>" of the running server. */
    public static String baseUrl() {
        return "http://localhost:" + port();
    }

    /** Puts all data back to the seed (sessions, devices and uploads are dropped). */
    public static void reset() {
        Store s = store();
        synchronized (s.lock()) {
            s.resetToSeed();
        }
    }

    /** The data the server answers from (loaded from the seed if nothing was loaded yet). */
    public static Store store() {
        return new Store(data(Shared.state()));
    }

    /** Turns the one-line request log on standard output on or off. */
    public static void setLogging(boolean on) {
        log = on;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> state) {
        synchronized (state) {
            Object d = state.get(Shared.DATA);
            if (d == null) {
                Map<String, Object> root = new LinkedHashMap<>();
                new Store(root).resetToSeed();
                state.put(Shared.DATA, root);
                d = root;
            }
            return (Map<String, Object>) d;
        }
    }

    // ---------------------------------------------------------------- serving

    private static void serve(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Store store = store();
            Reply reply;
            String label;
            Request r = new Request(ex, body, store, port());
            try {
                Route route = route(r, store);
                label = route.label;
                Object result;
                synchronized (store.lock()) {
                    result = route.handler.handle(r);
                }
                reply = result instanceof Reply ? (Reply) result : Reply.json(result);
            } catch (ApiError e) {
                label = r.get("mod", r.path);
                reply = Reply.json(Json.obj("success", "no", "error", e.getMessage()));
            } catch (Exception e) {
                label = r.get("mod", r.path);
                e.printStackTrace();
                reply = Reply.json(Json.obj("success", "no", "error", "Server error: " + e));
            }
            if (log) {
                System.out.println("[portal] " + r.method + " " + ex.getRequestURI() + " -> " + reply.status + " " + label
                        + " (" + reply.contentType + ", " + reply.body.length + " bytes)");
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if (reply.location != null) {
                ex.getResponseHeaders().set("Location", reply.location);
            }
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        }
    }

    private static final class Route {
        final String label;
        final Handler handler;

        Route(String label, Handler handler) {
            this.label = label;
            this.handler = handler;
        }
    }

    private static Route route(Request r, Store store) {
        String path = r.path;
        String mod = r.get("mod");
        if ((path.equals("/api.php") || path.equals("/index.php")) && mod != null) {
            Handler h = MODS.get(mod.trim());
            if (h == null) {
                return new Route("unknown mod " + mod, x -> {
                    throw new ApiError("Unknown mod: " + mod);
                });
            }
            return new Route(mod, h);
        }
        if (path.equals("/api.php")) {
            return new Route("no mod", x -> {
                throw new ApiError("Missing mod.");
            });
        }
        if (path.equals("/") || path.equals("/index.php")) {
            return new Route("home page", x -> Reply.redirect(x.abs("/mobile/")));
        }
        Handler page = PAGES.get(path);
        if (page == null && !path.endsWith("/")) {
            page = PAGES.get(path + "/");
        }
        if (page != null) {
            return new Route("page " + path, page);
        }
        if (Images.isImagePath(path)) {
            return new Route("picture " + path, x -> {
                Reply up = Api.uploaded(store, path);
                if (up != null) {
                    return up;
                }
                int[] size = Images.sizeForPath(path);
                Map<String, Object> grid = store.find(Store.INDEX_GRIDS, "image", path);
                if (grid != null) {
                    size = new int[] {(int) Store.num(grid, "grid_width", 300), (int) Store.num(grid, "grid_height", 300)};
                }
                return Reply.png(Images.png(path, size[0], size[1]));
            });
        }
        return new Route("not found " + path, x -> Reply.notFound(path));
    }
}
