/*
 * Part of the replacement for the portal server (see PortalServer.java): the forum — thread lists,
 * one thread, the posts of a thread, new replies and threads — and the picture upload of the
 * compose screens (objects.upload_image).
 *
 * Stored post messages are HTML; the answers wrap each in <div id="content">…</div> (the app
 * cuts the text out of that div) and turn smiley codes into <img src="/static/image/smiley/
 * <set>/<file>" smilieid="…"> after the seed's "smilies" table. The pictures under
 * /static/image/smiley/ are served like every other picture path (PortalServer); an uploaded
 * picture's <img> gets a style, which sends the post to the app's WebView. Replies and
 * the last post are computed from the posts.
 */
package portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ApiForum {
    private ApiForum() {
    }

    static void register() {
        PortalServer.mod("forum.fetch_threads_by_fid", ApiForum::threads);
        PortalServer.mod("forum.fetch_posts_by_tid", ApiForum::posts);
        PortalServer.mod("forum.post_thread", ApiForum::postThread);
    }

    /**
     * With tid (the thread page's pull, a push or deep link): that thread, its fields both flat and
     * under "data". Else fid, offset, limit (20), token (optional: liked/favourited):
     * {"success":"yes","data":[THREAD…]}, pinned (displayorder) first, then by last post, newest first.
     */
    static Object threads(Request r) {
        Store s = r.store();
        Long uid = r.uid();
        if (!r.get("tid", "").isEmpty()) {
            Map<String, Object> t = s.find(Store.THREADS, "tid", r.getLong("tid", 0));
            if (t == null) {
                throw new ApiError("This thread no longer exists.");
            }
            Map<String, Object> out = thread(s, t, uid);
            out.put("success", "yes");
            out.put("data", thread(s, t, uid));
            return out;
        }
        List<Map<String, Object>> list = new ArrayList<>(s.findAll(Store.THREADS, "fid", r.getLong("fid", 0)));
        list.sort(Comparator.<Map<String, Object>>comparingLong(t -> Store.num(t, "displayorder", 0))
                .thenComparingLong(t -> Store.num(last(s, t), "dateline", 0)).reversed());
        List<Object> data = new ArrayList<>();
        long offset = Math.max(0, r.getLong("offset", 0));
        long limit = r.getLong("limit", 20);
        for (long i = offset; i < list.size() && i < offset + limit; i++) {
            data.add(thread(s, list.get((int) i), uid));
        }
        return Json.obj("success", "yes", "data", data);
    }

    static Map<String, Object> thread(Store s, Map<String, Object> t, Long uid) {
        long tid = Store.num(t, "tid", 0);
        long oid = Store.num(t, "object_id", 0);
        Map<String, Object> last = last(s, t);
        return Json.obj("tid", tid, "fid", Store.num(t, "fid", 0), "subject", Store.str(t, "subject"),
                "replies", s.findAll(Store.POSTS, "tid", tid).size() - 1, "views", Store.num(t, "views", 0),
                "liked", s.isLiked(oid, uid) ? "liked" : "no", "favourited", s.isFavourited(oid, uid) ? "favourited" : "no",
                "object_id", oid, "dateline", Store.num(t, "dateline", 0), "authorid", Store.num(t, "authorid", 0),
                "nickname", s.nickname(Store.num(t, "authorid", 0)),
                "lastposter_nickname", s.nickname(Store.num(last, "authorid", 0)), "lastpost", Store.num(last, "dateline", 0),
                "displayorder", Store.num(t, "displayorder", 0),
                "forum_name", Store.str(s.find(Store.FORUMS, "fid", Store.num(t, "fid", 0)), "name"));
    }

    /** The newest post of the thread (the thread itself when it has none). */
    static Map<String, Object> last(Store s, Map<String, Object> t) {
        Map<String, Object> last = t;
        for (Map<String, Object> p : s.findAll(Store.POSTS, "tid", Store.num(t, "tid", 0))) {
            if (Store.num(p, "pid", 0) > Store.num(last, "pid", 0)) {
                last = p;
            }
        }
        return last;
    }

    /** GET tid, offset, limit (20): {"success":"yes","data":[POST…]}, oldest first (the first is the thread's start). */
    static Object posts(Request r) {
        Store s = r.store();
        Map<String, Object> t = s.find(Store.THREADS, "tid", r.getLong("tid", 0));
        if (t == null) {
            throw new ApiError("This thread no longer exists.");
        }
        List<Map<String, Object>> list = new ArrayList<>(s.findAll(Store.POSTS, "tid", Store.num(t, "tid", 0)));
        list.sort(Comparator.comparingLong(p -> Store.num(p, "pid", 0)));
        List<Object> data = new ArrayList<>();
        long offset = Math.max(0, r.getLong("offset", 0));
        long limit = r.getLong("limit", 20);
        for (long i = offset; i < list.size() && i < offset + limit; i++) {
            Map<String, Object> p = list.get((int) i);
            Map<String, Object> u = s.user(Store.num(p, "authorid", 0));
            data.add(Json.obj("pid", Store.num(p, "pid", 0), "tid", Store.num(p, "tid", 0), "fid", Store.num(t, "fid", 0),
                    "authorid", Store.num(p, "authorid", 0), "dateline", Store.num(p, "dateline", 0),
                    "message", "<div id=\"content\">" + smileys(s, Store.str(p, "message")
                            .replace("<img src=", "<img style=\"max-width:100%\" src=")) + "</div>",
                    "profile", Json.obj("nickname", Store.str(u, "nickname"), "groupid", Store.str(u, "groupid"),
                            "score", Store.num(u, "score", 0), "regdate", Store.num(u, "regdate", 0)),
                    "status", Store.num(p, "status", 0), "replies", list.size() - 1, "views", Store.num(t, "views", 0)));
        }
        return Json.obj("success", "yes", "data", data);
    }

    /** Smiley codes to their pictures, longest codes first; line breaks to <br />. */
    @SuppressWarnings("unchecked")
    static String smileys(Store s, String html) {
        Object table = s.root().get("smilies");
        if (table instanceof Map) {
            List<String> codes = new ArrayList<>(((Map<String, Object>) table).keySet());
            codes.sort(Comparator.comparingInt(String::length).reversed());
            for (String code : codes) {
                html = html.replace(code, "<img src=\"/static/image/smiley/" + ((Map<String, Object>) table).get(code)
                        + "\" smilieid=\"" + (codes.indexOf(code) + 1) + "\" border=\"0\" alt=\"\" />");
            }
        }
        return html.replace("\n", "<br />");
    }

    /**
     * POST token, message (HTML), tid: a reply to that thread. Without
     * tid: a new thread in fid with subject. {"success":"yes","tid":N,"pid":N}.
     */
    static Object postThread(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        String message = r.get("message", "").trim();
        if (message.isEmpty()) {
            throw new ApiError("Please enter your message.");
        }
        Map<String, Object> t;
        if (!r.get("tid", "").isEmpty()) {
            t = s.find(Store.THREADS, "tid", r.getLong("tid", 0));
            if (t == null) {
                throw new ApiError("This thread no longer exists.");
            }
        } else {
            Map<String, Object> f = s.find(Store.FORUMS, "fid", r.getLong("fid", 0));
            String subject = r.get("subject", "").trim();
            if (f == null) {
                throw new ApiError("Please choose a forum.");
            }
            if (subject.isEmpty()) {
                throw new ApiError("Please enter a subject.");
            }
            long tid = s.nextId(Store.THREADS, "tid");
            t = Json.obj("tid", tid, "fid", Store.num(f, "fid", 0), "authorid", uid, "subject", subject, "dateline", Store.now(),
                    "views", 0L, "displayorder", 0L, "object_id", 5000 + tid);
            s.table(Store.THREADS).add(t);
        }
        long pid = s.nextId(Store.POSTS, "pid");
        boolean first = s.findAll(Store.POSTS, "tid", Store.num(t, "tid", 0)).isEmpty();
        s.table(Store.POSTS).add(Json.obj("pid", pid, "tid", Store.num(t, "tid", 0), "fid", Store.num(t, "fid", 0), "authorid", uid,
                "dateline", Store.now(), "message", message, "first", first ? 1L : 0L, "status", 0L));
        return Json.obj("success", "yes", "tid", Store.num(t, "tid", 0), "pid", pid);
    }
}
