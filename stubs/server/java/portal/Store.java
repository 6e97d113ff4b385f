/*
 * Part of the replacement for the portal server (see PortalServer.java): the in-memory data.
 *
 * All data lives in one tree of plain JDK types (Map<String,Object>, List<Object>, String, Long,
 * Boolean, byte[]), loaded from seed.json. Each table is a list of records (maps); a few are
 * maps ("tokens": token -> uid). Because the tree holds JDK types only, it can be shared with
 * copies of these classes loaded by another class loader (a second Robolectric sandbox in the same
 * JVM): see Shared. A Store is just a thin view on that tree.
 *
 * Thread safety: the server runs every request while holding lock(); tests that read or change
 * the data while the server runs should do the same (synchronized (store.lock()) {...}).
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Store {
    // Table names (all lists of records unless noted).
    public static final String USERS = "users";
    public static final String ARTICLES = "articles";        // news, aid 1..99
    public static final String BLOGS = "blogs";              // blogs and columns (kind), aid 101..
    public static final String FORUMS = "forums";
    public static final String THREADS = "threads";
    public static final String POSTS = "posts";
    public static final String PMS = "pms";
    public static final String BUDDIES = "buddies";          // {uid, buddy_uid, status friend|request}
    public static final String SUBSCRIPTIONS = "subscriptions"; // {subscriber_uid, blog_uid}
    public static final String COMMENTS = "comments";        // {cid, aid, uid, message, dateline}
    public static final String LIKES = "likes";              // {object_id, uid, dateline}
    public static final String FAVOURITES = "favourites";    // {object_id, uid, dateline}
    public static final String INDEX_GRIDS = "index_grids";
    public static final String COVERS = "covers";
    public static final String BETV = "betv";
    public static final String MENU = "menu";
    public static final String DEVICES = "devices";
    /** A map, not a list: session token -> uid (Long). */
    public static final String TOKENS = "tokens";
    /** A map, not a list: path -> byte[] of stored uploads. */
    public static final String UPLOADS = "uploads";

    /** Tables that hold likeable objects, each record with an "object_id". */
    static final String[] OBJECT_TABLES = {ARTICLES, BLOGS, THREADS, INDEX_GRIDS};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Object> root;

    Store(Map<String, Object> root) {
        this.root = root;
    }

    /** The lock every request holds while it runs. */
    public Object lock() {
        return root;
    }

    /** The whole data tree (JDK types only). */
    public Map<String, Object> root() {
        return root;
    }

    // ---------------------------------------------------------------- seed

    /**
     * Reads the seed: the file named by the system property portal.seed, else the class path
     * resource portal/seed.json beside these classes, else stubs/server/java/portal/seed.json
     * under the working directory.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readSeed() {
        String text;
        try {
            String prop = System.getProperty("portal.seed");
            if (prop != null && !prop.isEmpty()) {
                text = Files.readString(Paths.get(prop), StandardCharsets.UTF_8);
            } else {
                InputStream in = Store.class.getResourceAsStream("seed.json");
                if (in != null) {
                    try (in) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        in.transferTo(out);
                        text = out.toString(StandardCharsets.UTF_8);
                    }
                } else {
                    Path p = Paths.get("stubs", "server", "java", "portal", "seed.json");
                    if (!Files.exists(p)) {
                        throw new IllegalStateException("portal seed.json not found (class path resource "
                                + "portal/seed.json, or set -Dportal.seed=<file>)");
                    }
                    text = Files.readString(p, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the portal seed", e);
        }
        Map<String, Object> seed = (Map<String, Object>) Json.parse(text);
        seed.remove("_comment");
        return seed;
    }

    /** Replaces the whole tree, in place, by a fresh copy of the seed. */
    void resetToSeed() {
        Map<String, Object> seed = readSeed();
        synchronized (root) {
            root.clear();
            root.putAll(seed);
            root.put(TOKENS, new LinkedHashMap<String, Object>());
            root.put(UPLOADS, new LinkedHashMap<String, Object>());
            if (!(root.get(DEVICES) instanceof List)) {
                root.put(DEVICES, new ArrayList<Object>());
            }
        }
    }

    // ---------------------------------------------------------------- tables

    /** A table (a list of records); an absent one is created empty. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        Object t = root.get(name);
        if (!(t instanceof List)) {
            t = new ArrayList<Object>();
            root.put(name, t);
        }
        return (List<Map<String, Object>>) t;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> mapTable(String name) {
        Object t = root.get(name);
        if (!(t instanceof Map)) {
            t = new LinkedHashMap<String, Object>();
            root.put(name, t);
        }
        return (Map<String, Object>) t;
    }

    /** The first record of the table whose field equals value (numbers and digit strings compare as equal). */
    public Map<String, Object> find(String table, String field, Object value) {
        for (Map<String, Object> r : table(table)) {
            if (same(r.get(field), value)) {
                return r;
            }
        }
        return null;
    }

    /** All records of the table whose field equals value. */
    public List<Map<String, Object>> findAll(String table, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(table)) {
            if (same(r.get(field), value)) {
                out.add(r);
            }
        }
        return out;
    }

    /** One more than the highest value of the numeric field in the table (1 for an empty table). */
    public long nextId(String table, String field) {
        long max = 0;
        for (Map<String, Object> r : table(table)) {
            max = Math.max(max, num(r, field, 0));
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- users and tokens

    public Map<String, Object> user(long uid) {
        return find(USERS, "uid", uid);
    }

    /** The user whose username or email equals name, ignoring case. */
    public Map<String, Object> userByLogin(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        for (Map<String, Object> u : table(USERS)) {
            if (str(u, "username").equalsIgnoreCase(n) || (!str(u, "email").isEmpty() && str(u, "email").equalsIgnoreCase(n))) {
                return u;
            }
        }
        return null;
    }

    public String nickname(long uid) {
        Map<String, Object> u = user(uid);
        return u == null ? "" : str(u, "nickname");
    }

    /** Makes a new session token for the user. */
    public String issueToken(long uid) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) {
            t.append(String.format("%02x", x & 0xff));
        }
        mapTable(TOKENS).put(t.toString(), uid);
        return t.toString();
    }

    /** The uid a token belongs to, or null for a missing, empty or unknown token. */
    public Long uidForToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Object v = mapTable(TOKENS).get(token.trim());
        return v == null ? null : toLong(v, 0);
    }

    /** Ends a session; true when the token existed. */
    public boolean dropToken(String token) {
        return token != null && mapTable(TOKENS).remove(token.trim()) != null;
    }

    /** The live session tokens (token -> uid). */
    public Map<String, Object> tokens() {
        return mapTable(TOKENS);
    }

    // ---------------------------------------------------------------- likeable objects

    /** The table of the article, blog, thread or index grid with this object_id, or null. */
    public String objectTable(long objectId) {
        for (String t : OBJECT_TABLES) {
            if (find(t, "object_id", objectId) != null) {
                return t;
            }
        }
        return null;
    }

    /** The article, blog, thread or index grid with this object_id, or null. */
    public Map<String, Object> object(long objectId) {
        for (String t : OBJECT_TABLES) {
            Map<String, Object> r = find(t, "object_id", objectId);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    public int likeCount(long objectId) {
        return findAll(LIKES, "object_id", objectId).size();
    }

    public boolean isLiked(long objectId, Long uid) {
        return uid != null && findMark(LIKES, objectId, uid) != null;
    }

    public int favouriteCount(long objectId) {
        return findAll(FAVOURITES, "object_id", objectId).size();
    }

    public boolean isFavourited(long objectId, Long uid) {
        return uid != null && findMark(FAVOURITES, objectId, uid) != null;
    }

    /** Adds (on) or removes a like; a second like by the same user changes nothing. True if changed. */
    public boolean setLike(long objectId, long uid, boolean on) {
        return setMark(LIKES, objectId, uid, on);
    }

    /** Adds (on) or removes a favourite; true if changed. */
    public boolean setFavourite(long objectId, long uid, boolean on) {
        return setMark(FAVOURITES, objectId, uid, on);
    }

    private Map<String, Object> findMark(String table, long objectId, long uid) {
        for (Map<String, Object> r : table(table)) {
            if (num(r, "object_id", -1) == objectId && num(r, "uid", -1) == uid) {
                return r;
            }
        }
        return null;
    }

    private boolean setMark(String table, long objectId, long uid, boolean on) {
        Map<String, Object> found = findMark(table, objectId, uid);
        if (on && found == null) {
            table(table).add(Json.obj("object_id", objectId, "uid", uid, "dateline", now()));
            return true;
        }
        if (!on && found != null) {
            table(table).remove(found);
            return true;
        }
        return false;
    }

    /** Number of comments on an article or blog (one aid space for both). */
    public int commentCount(long aid) {
        return findAll(COMMENTS, "aid", aid).size();
    }

    // ---------------------------------------------------------------- small helpers

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A record field as text: "" when absent or null. */
    public static String str(Map<String, Object> r, String field) {
        Object v = r == null ? null : r.get(field);
        if (v == null) {
            return "";
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return Long.toString(((Double) v).longValue());
        }
        return v.toString();
    }

    /** A record field as a number, or def when absent or not a number. */
    public static long num(Map<String, Object> r, String field, long def) {
        return toLong(r == null ? null : r.get(field), def);
    }

    static long toLong(Object v, long def) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** Equality that treats 5, 5L and "5" alike. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            long x = toLong(a, Long.MIN_VALUE);
            long y = toLong(b, Long.MIN_VALUE + 1);
            return x == y;
        }
        return a.toString().equals(b.toString());
    }

    /** Shown dates, e.g. "16 Dec 2024", in the portal's time zone (Hong Kong). */
    public static String displayDate(long unixSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        return f.format(new Date(unixSeconds * 1000L));
    }

    /** "yyyy-MM-dd HH:mm", Hong Kong time. */
    public static String displayDateTime(long unixSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        return f.format(new Date(unixSeconds * 1000L));
    }
}
