/*
 * Part of the replacement for the portal server (see PortalServer.java): the API calls of the app
 * shell and the home feed — login and logout, the side menu, the home grid and its cover
 * carousel, device registration, like and favourite, and the generated pictures.
 *
 * Each mod is one method, registered by name in register(). Answers are built from the Store and
 * the request only; writes change the Store, and later answers show them.
 */
package portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Api {
    private Api() {
    }

    static void register() {
        PortalServer.mod("mobile.login", Api::login);
        PortalServer.mod("mobile.logout", Api::logout);
        PortalServer.mod("mobile.get_app_menu", Api::appMenu);
        PortalServer.mod("get_main_grids", Api::mainGrids);
        PortalServer.mod("indexcover.get_display_records", Api::coverRecords);
        PortalServer.mod("objects.register_device", Api::registerDevice);
        PortalServer.mod("objects.like", Api::like);
        PortalServer.mod("objects.favourite", Api::favourite);
        PortalServer.mod("user.show_profile_pic", Api::profilePic);
        PortalServer.mod("article.show_thumbnail", r -> thumbnail(r, r.getLong("article_id", r.getLong("aid", 0))));
        PortalServer.mod("blogazine.show_thumbnail", r -> thumbnail(r, r.getLong("blog_id", r.getLong("aid", 0))));
    }

    // ---------------------------------------------------------------- session

    /**
     * POST username, password, device_token, device_type (MainActivity2.loginuser / loginreg).
     * {"success":"yes","token":…,"user":{"uid","username","nickname","profile_pic","groupid","email"}}
     * or {"success":"no","error":…}.
     */
    static Object login(Request r) {
        Store s = r.store();
        String name = r.get("username", "").trim();
        if (name.isEmpty() || r.get("password", "").isEmpty()) {
            throw new ApiError("Please enter your username and password.");
        }
        Map<String, Object> u = s.userByLogin(name);
        String pw = Store.str(u, "password");
        if (u == null || !pw.equals(r.get("password"))) {
            throw new ApiError("Invalid username or password.");
        }
        long uid = Store.num(u, "uid", 0);
        String token = s.issueToken(uid);
        String deviceToken = r.get("device_token", "");
        if (!deviceToken.isEmpty() && !"null".equals(deviceToken)) {
            Map<String, Object> d = s.find(Store.DEVICES, "device_token", deviceToken);
            if (d == null) {
                d = Json.obj("device_id", s.nextId(Store.DEVICES, "device_id"), "device_type", deviceType(r.get("device_type", "")),
                        "device_identifier", "", "device_token", deviceToken, "app_version", "", "access_type", "apps");
                s.table(Store.DEVICES).add(d);
            }
            d.put("uid", uid);
            d.put("updated", Store.now());
        }
        return Json.obj("success", "yes", "token", token, "user", userInfo(u));
    }

    static Map<String, Object> userInfo(Map<String, Object> u) {
        long uid = Store.num(u, "uid", 0);
        return Json.obj("uid", uid, "username", Store.str(u, "username"), "nickname", Store.str(u, "nickname"),
                "profile_pic", "/api.php?mod=user.show_profile_pic&uid=" + uid,
                "groupid", Store.str(u, "groupid"), "email", Store.str(u, "email"));
    }

    /**
     * POST token. Ends the session: {"success":"yes"}. An unknown token counts as logged out
     * already (also "yes"), so an app holding a token from before a server restart can still
     * log out; only a request without any token fails.
     */
    static Object logout(Request r) {
        String token = r.get("token");
        if (token == null || token.trim().isEmpty()) {
            throw new ApiError("You are not logged in.");
        }
        Store s = r.store();
        Long uid = s.uidForToken(token);
        s.dropToken(token);
        if (uid != null && !s.tokens().containsValue(uid)) {
            for (Map<String, Object> d : s.table(Store.DEVICES)) {
                if (Store.num(d, "uid", -1) == uid) {
                    d.remove("uid");
                }
            }
        }
        return Json.obj("success", "yes");
    }

    // ---------------------------------------------------------------- menu

    /**
     * GET, with the app's postparam (device_type, device_identifier, app_version[, device_token]).
     * {"success":"yes","ad_type":"house","menu":[{"name","text","link","image","theme_colour":{red,green,blue},
     * "menu_colour":{…}}]}; links are absolute URLs of pages this server serves.
     */
    @SuppressWarnings("unchecked")
    static Object appMenu(Request r) {
        Store s = r.store();
        List<Object> menu = new ArrayList<>();
        for (Map<String, Object> m : s.table(Store.MENU)) {
            menu.add(Json.obj("name", Store.str(m, "name"), "text", Store.str(m, "text"), "link", r.abs(Store.str(m, "path")),
                    "image", Store.str(m, "image").isEmpty() ? "" : r.abs(Store.str(m, "image")),
                    "theme_colour", m.get("theme_colour"), "menu_colour", m.get("menu_colour")));
        }
        Object settings = s.root().get("settings");
        String adType = settings instanceof Map ? Store.str((Map<String, Object>) settings, "ad_type") : "house";
        return Json.obj("success", "yes", "ad_type", adType.isEmpty() ? "house" : adType, "menu", menu);
    }

    // ---------------------------------------------------------------- home grid

    /**
     * index.php?mod=get_main_grids, POST or GET: start, limit (default 20, at most 50), token
     * (optional: sets liked/favourited), b g a f m fm mobile_app (carried into "next").
     * {"data":[card…],"next":"/index.php?mod=get_main_grids&…&start=<after this page>…"}: published
     * news, blogs, columns and index grid items, newest first. Past the end: "data":[] and the
     * same "next" again. No "success" key (the app reads none).
     */
    static Object mainGrids(Request r) {
        Store s = r.store();
        Long uid = r.uid();
        List<Map<String, Object>> items = homeFeed(s);
        long start = Math.max(0, r.getLong("start", 0));
        long limit = r.getLong("limit", 20);
        if (limit <= 0) {
            limit = 20;
        }
        limit = Math.min(limit, 50);
        List<Object> data = new ArrayList<>();
        for (long i = start; i < items.size() && i < start + limit; i++) {
            data.add(card(r, items.get((int) i), uid));
        }
        long next = start + data.size();
        StringBuilder n = new StringBuilder("/index.php?mod=get_main_grids");
        for (String flag : new String[] {"b", "g", "a", "f", "m"}) {
            n.append('&').append(flag).append('=').append(urlPart(r.get(flag, flag.equals("g") || flag.equals("m") ? "1" : "0")));
        }
        n.append("&start=").append(next).append("&limit=").append(limit).append("&fm=json&mobile_app=yes");
        return Json.obj("data", data, "next", n.toString());
    }

    /** The home feed's records (articles, published blogs and columns, index grid items), newest first. */
    static List<Map<String, Object>> homeFeed(Store s) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> a : s.table(Store.ARTICLES)) {
            if (Store.num(a, "status", 0) == 0) {
                items.add(a);
            }
        }
        for (Map<String, Object> b : s.table(Store.BLOGS)) {
            if (Store.num(b, "status", 0) == 0) {
                items.add(b);
            }
        }
        items.addAll(s.table(Store.INDEX_GRIDS));
        items.sort(Comparator.<Map<String, Object>>comparingLong(m -> Store.num(m, "dateline", 0)).reversed()
                .thenComparing(Comparator.<Map<String, Object>>comparingLong(m -> Store.num(m, "object_id", 0)).reversed()));
        return items;
    }

    /** One card of the home grid, built from an article, blog/column or index grid record. */
    static Map<String, Object> card(Request r, Map<String, Object> rec, Long uid) {
        Store s = r.store();
        long objectId = Store.num(rec, "object_id", 0);
        if (rec.containsKey("caption")) { // index_grids
            long id = Store.num(rec, "id", 0);
            return Json.obj("id", id, "caption", Store.str(rec, "caption"),
                    "likes", s.likeCount(objectId), "comments", 0, "favorites", s.favouriteCount(objectId),
                    "liked", s.isLiked(objectId, uid) ? "liked" : "no",
                    "favourited", s.isFavourited(objectId, uid) ? "favourited" : "no",
                    "object_id", objectId, "link", r.abs(Store.str(rec, "link")),
                    "display_date", Store.displayDate(Store.num(rec, "dateline", 0)), "object_type", "index_grids",
                    "content", Store.str(rec, "image"),
                    "grid_height", Store.num(rec, "grid_height", 300), "grid_width", Store.num(rec, "grid_width", 300),
                    "label", Store.str(rec, "label"), "title", Store.str(rec, "caption"), "summary", Store.str(rec, "summary"),
                    "uid", 0, "nickname", "", "dateline", Store.num(rec, "dateline", 0));
        }
        long aid = Store.num(rec, "aid", 0);
        boolean blog = rec.containsKey("kind");
        long author = Store.num(rec, "uid", 0);
        return Json.obj("id", aid, "caption", Store.str(rec, "title"),
                "likes", s.likeCount(objectId), "comments", s.commentCount(aid), "favorites", s.favouriteCount(objectId),
                "liked", s.isLiked(objectId, uid) ? "liked" : "no",
                "favourited", s.isFavourited(objectId, uid) ? "favourited" : "no",
                "object_id", objectId,
                "link", blog ? "/mobile/blog/blog_detail.php?blog_id=" + aid + "&mobile_app=yes"
                        : "/mobile/news/news_detail.php?aid=" + aid + "&mobile_app=yes",
                "display_date", Store.displayDate(Store.num(rec, "dateline", 0)),
                "object_type", blog ? "blog" : "article",
                "content", blog ? "/api.php?mod=blogazine.show_thumbnail&blog_id=" + aid : "/api.php?mod=article.show_thumbnail&article_id=" + aid,
                "grid_height", Store.num(rec, "grid_height", 300), "grid_width", Store.num(rec, "grid_width", 300),
                "label", blog ? ("column".equals(Store.str(rec, "kind")) ? "COLUMN" : "BLOG") : categoryLabel(Store.str(rec, "category")),
                "category", blog ? Store.str(rec, "kind") : Store.str(rec, "category"),
                "uid", author, "nickname", s.nickname(author),
                "title", Store.str(rec, "title"), "summary", Store.str(rec, "summary"),
                "views", Store.num(rec, "views", 0), "dateline", Store.num(rec, "dateline", 0));
    }

    /**
     * The label of a news category. "style" shows as FASHION: the app sends cards labelled
     * exactly "STYLE" to an outside site, so that label is never used.
     */
    static String categoryLabel(String category) {
        switch (category) {
            case "beauty":
                return "BEAUTY";
            case "style":
                return "FASHION";
            case "lifestyle":
                return "LIFESTYLE";
            default:
                return category.toUpperCase();
        }
    }

    /**
     * POST mobile_app, position, is_mobile. A top-level JSON array (not an object):
     * [{"id","label":"COVER","remark","title","content":"/cover/N.png","link":<absolute URL>,"position"}].
     */
    static Object coverRecords(Request r) {
        long position = r.getLong("position", -1);
        List<Map<String, Object>> covers = new ArrayList<>(r.store().table(Store.COVERS));
        covers.sort(Comparator.comparingLong(m -> Store.num(m, "displayorder", 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : covers) {
            if (position >= 0 && c.containsKey("position") && Store.num(c, "position", -1) != position) {
                continue;
            }
            out.add(Json.obj("id", Store.num(c, "id", 0), "label", Store.str(c, "label"), "remark", Store.str(c, "remark"),
                    "title", Store.str(c, "title"), "content", Store.str(c, "content"), "link", r.abs(Store.str(c, "link")),
                    "position", Store.num(c, "position", 1)));
        }
        return Reply.json(out);
    }

    // ---------------------------------------------------------------- devices

    /**
     * GET access_type, device_type, device_identifier, app_version, device_token[, token].
     * Stores or updates the device (matched by identifier and type, else by a push token known
     * without identifier):
     * {"success":"yes","device_id":N}.
     */
    static Object registerDevice(Request r) {
        Store s = r.store();
        String ident = r.get("device_identifier", "");
        String devToken = r.get("device_token", "");
        String type = deviceType(r.get("device_type", ""));
        if (ident.isEmpty() && devToken.isEmpty()) {
            throw new ApiError("Missing device_identifier or device_token.");
        }
        Map<String, Object> d = null;
        for (Map<String, Object> x : s.table(Store.DEVICES)) {
            if (!ident.isEmpty() && ident.equals(Store.str(x, "device_identifier")) && type.equals(Store.str(x, "device_type"))) {
                d = x;
                break;
            }
        }
        if (d == null && !devToken.isEmpty()) {
            // e.g. a device first seen in a login form, which carries only the push token
            for (Map<String, Object> x : s.table(Store.DEVICES)) {
                if (devToken.equals(Store.str(x, "device_token")) && Store.str(x, "device_identifier").isEmpty()) {
                    d = x;
                    break;
                }
            }
        }
        if (d == null) {
            d = Json.obj("device_id", s.nextId(Store.DEVICES, "device_id"));
            s.table(Store.DEVICES).add(d);
        }
        d.put("device_type", type);
        d.put("device_identifier", ident);
        if (!devToken.isEmpty() || !d.containsKey("device_token")) {
            d.put("device_token", devToken);
        }
        d.put("app_version", r.get("app_version", ""));
        d.put("access_type", r.get("access_type", ""));
        Long uid = r.uid();
        if (uid != null) {
            d.put("uid", uid);
        }
        d.put("updated", Store.now());
        return Json.obj("success", "yes", "device_id", d.get("device_id"));
    }

    /** "2" (the login form's code) and "android" both mean Android. */
    static String deviceType(String t) {
        if (t == null || t.isEmpty() || "2".equals(t)) {
            return "android";
        }
        if ("1".equals(t)) {
            return "ios";
        }
        return t.toLowerCase();
    }

    // ---------------------------------------------------------------- like and favourite

    /**
     * GET or POST object_id, token[, delete=yes]. Needs a valid token. A like counts once per
     * user; delete=yes takes it back. {"success":"yes","object_id":N,"likes":<count now>,"liked":"liked"|"no"}.
     */
    static Object like(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        long oid = objectId(r);
        boolean delete = "yes".equalsIgnoreCase(r.get("delete", ""));
        s.setLike(oid, uid, !delete);
        return Json.obj("success", "yes", "object_id", oid, "likes", s.likeCount(oid),
                "liked", s.isLiked(oid, uid) ? "liked" : "no");
    }

    /**
     * GET or POST object_id, token[, delete=yes]. Needs a valid token. Once per user; delete=yes
     * removes. {"success":"yes","object_id":N,"favorites":<count now>,"favourited":"favourited"|"no"}.
     */
    static Object favourite(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        long oid = objectId(r);
        boolean delete = "yes".equalsIgnoreCase(r.get("delete", ""));
        s.setFavourite(oid, uid, !delete);
        return Json.obj("success", "yes", "object_id", oid, "favorites", s.favouriteCount(oid),
                "favourited", s.isFavourited(oid, uid) ? "favourited" : "no");
    }

    private static long objectId(Request r) {
        long oid = r.getLong("object_id", -1);
        if (oid < 0 || r.store().object(oid) == null) {
            throw new ApiError("This item no longer exists.");
        }
        return oid;
    }

    // ---------------------------------------------------------------- pictures

    /** GET uid: the avatar (an uploaded one if the user has it, else a 120x120 PNG of the user's colour). */
    static Object profilePic(Request r) {
        Store s = r.store();
        long uid = r.getLong("uid", 0);
        Map<String, Object> u = s.user(uid);
        Reply uploaded = uploaded(s, Store.str(u, "avatar"));
        if (uploaded != null) {
            return uploaded;
        }
        return Reply.png(Images.png("user:" + (u == null ? 0 : uid), 120, 120));
    }

    /** The thumbnail of an article, blog or column (one aid space), in the card's grid size. */
    static Object thumbnail(Request r, long aid) {
        Store s = r.store();
        Map<String, Object> rec = s.find(Store.ARTICLES, "aid", aid);
        if (rec == null) {
            rec = s.find(Store.BLOGS, "aid", aid);
        }
        Reply uploaded = uploaded(s, Store.str(rec, "thumbnail"));
        if (uploaded != null) {
            return uploaded;
        }
        int w = (int) Store.num(rec, "grid_width", 120);
        int h = (int) Store.num(rec, "grid_height", 120);
        return Reply.png(Images.png("aid:" + aid, w, h));
    }

    /** A stored upload at this path, or null. */
    static Reply uploaded(Store s, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        Object b = s.mapTable(Store.UPLOADS).get(path);
        if (b instanceof byte[]) {
            String p = path.toLowerCase();
            return Reply.bytes(p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : "image/jpeg", (byte[]) b);
        }
        return null;
    }

    /** Percent-encodes a query value (only what would break the query). */
    static String urlPart(String v) {
        return java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8);
    }
}
