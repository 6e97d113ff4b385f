/*
 * Part of the replacement for the portal server (see PortalServer.java): blogs and columns — the
 * blog and column grids, a post's comments, the author's profile header, subscriptions, the blog
 * composer (server time, preview page, publish and drafts, picture uploads) and the profile's
 * list of blogs and drafts.
 *
 * Each mod is one method, registered by name in register(). Answers are built from the Store and
 * the request only; writes change the Store, and later answers show them.
 */
package portal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class ApiBlog {
    private ApiBlog() {
    }

    static void register() {
        PortalServer.mod("blogazine.get_more_grids", ApiBlog::moreGrids);
        PortalServer.mod("blogazine.fetch_comment_by_aid", ApiNews::comments);
        PortalServer.mod("blogazine.post_comment_by_token", r -> ApiNews.postComment(r, Store.BLOGS, "blog"));
        PortalServer.mod("blogazine.set_subscriber", r -> subscribe(r, true));
        PortalServer.mod("blogazine.set_unsubscriber", r -> subscribe(r, false));
        PortalServer.mod("blogazine.compose", ApiBlog::compose);
        PortalServer.mod("user.get_profile_by_token", ApiBlog::profile);
        PortalServer.mod("user.get_blogs_by_token", ApiBlog::userBlogs);
        PortalServer.mod("mobile.get_server_time", r -> Json.obj("success", "yes", "datetime", Store.now()));
        PortalServer.page("/mobile/blog/app_preview.php", ApiBlog::preview);
    }

    // ---------------------------------------------------------------- grids

    /**
     * POST (blog grid) or GET (column grid): offset, limit (10), is_becb (authors of groupid 20),
     * is_befb (21, 41), is_subscribed (bloggers the token user subscribes to; needs the token),
     * is_columnlist (columns instead of blogs), last_aid (the page starts after that post),
     * reserve_ids ("5, 9, ": posts already given, skipped unless repeat=yes), token (liked, favourited).
     * Published posts, newest first: {"success":"yes","data":[row…],"reserve_ids":[aid…],"last_aid":aid}.
     */
    static Object moreGrids(Request r) {
        Store s = r.store();
        Long me = r.uid();
        Long subscriber = "1".equals(r.get("is_subscribed")) ? r.requireUid() : null;
        String kind = "1".equals(r.get("is_columnlist")) ? "column" : "blog";
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> b : Pages.sorted(s.table(Store.BLOGS))) {
            long author = Store.num(b, "uid", 0);
            String group = Store.str(s.user(author), "groupid");
            if (Store.num(b, "status", 0) != 0 || !kind.equals(Store.str(b, "kind"))
                    || "1".equals(r.get("is_becb")) && !group.equals("20")
                    || "1".equals(r.get("is_befb")) && !group.equals("21") && !group.equals("41")
                    || subscriber != null && subscription(s, subscriber, author) == null) {
                continue;
            }
            list.add(b);
        }
        int start = (int) Math.max(0, r.getLong("offset", 0));
        String last = r.get("last_aid", "").trim();
        for (int i = 0; i < list.size(); i++) {
            if (Store.str(list.get(i), "aid").equals(last)) {
                start = i + 1;
            }
        }
        Set<String> reserved = new HashSet<>();
        if (!"yes".equals(r.get("repeat"))) {
            for (String id : r.get("reserve_ids", "").split(",")) {
                reserved.add(id.trim());
            }
        }
        long limit = r.getLong("limit", 10) > 0 ? r.getLong("limit", 10) : 10;
        List<Object> data = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (int i = start; i < list.size() && data.size() < limit; i++) {
            if (!reserved.contains(Store.str(list.get(i), "aid"))) {
                data.add(row(s, list.get(i), me));
                ids.add(Store.num(list.get(i), "aid", 0));
            }
        }
        return Json.obj("success", "yes", "data", data, "reserve_ids", ids, "last_aid", ids.isEmpty() ? last : ids.get(ids.size() - 1));
    }

    /** A blog or column as the grids and lists show it. */
    static Map<String, Object> row(Store s, Map<String, Object> b, Long me) {
        long aid = Store.num(b, "aid", 0);
        long oid = Store.num(b, "object_id", 0);
        long author = Store.num(b, "uid", 0);
        return Json.obj("aid", aid, "title", Store.str(b, "title"), "uid", author, "nickname", s.nickname(author),
                "likes", s.likeCount(oid), "comments", s.commentCount(aid), "favorites", s.favouriteCount(oid),
                "liked", s.isLiked(oid, me) ? "liked" : "no", "favourited", s.isFavourited(oid, me) ? "favourited" : "no",
                "object_id", oid, "dateline", Store.num(b, "dateline", 0),
                "grid_width", Store.num(b, "grid_width", 300), "grid_height", Store.num(b, "grid_height", 300),
                "summary", Store.str(b, "summary"), "label", "column".equals(Store.str(b, "kind")) ? "COLUMN" : "BLOG");
    }

    // ---------------------------------------------------------------- profile, subscriptions, buddies

    /**
     * POST or GET uid (default: the token user), token (optional: sets is_subscribed and is_friend).
     * {"success":"yes","uid","username","nickname","cover_pic":"/…","groupid","facebook","instagram","weibo",
     * "bio","is_subscribed":"yes"|"no","is_friend":"yes"|"request"|"no","subscribe_count","blog_count",
     * "thread_count","fav_count"}.
     */
    static Object profile(Request r) {
        Store s = r.store();
        Long me = r.uid();
        long uid = r.getLong("uid", me == null ? -1 : me);
        Map<String, Object> u = s.user(uid);
        if (u == null) {
            throw new ApiError(me == null && !r.has("uid") ? "Please log in first." : "No such user.");
        }
        String friend = "no";
        for (Map<String, Object> b : s.findAll(Store.BUDDIES, "uid", me == null ? -1 : me)) {
            if (Store.num(b, "buddy_uid", -1) == uid) {
                friend = "friend".equals(Store.str(b, "status")) ? "yes" : "request";
            }
        }
        int blogs = 0;
        for (Map<String, Object> b : s.findAll(Store.BLOGS, "uid", uid)) {
            blogs += Store.num(b, "status", 0) == 0 ? 1 : 0;
        }
        return Json.obj("success", "yes", "uid", uid, "username", Store.str(u, "username"), "nickname", Store.str(u, "nickname"),
                "cover_pic", Store.str(u, "cover_pic"), "groupid", Store.str(u, "groupid"),
                "facebook", Store.str(u, "facebook"), "instagram", Store.str(u, "instagram"), "weibo", Store.str(u, "weibo"),
                "bio", Store.str(u, "bio"), "is_subscribed", me != null && subscription(s, me, uid) != null ? "yes" : "no",
                "is_friend", friend, "subscribe_count", s.findAll(Store.SUBSCRIPTIONS, "blog_uid", uid).size(),
                "blog_count", blogs, "thread_count", s.findAll(Store.THREADS, "authorid", uid).size(),
                "fav_count", s.findAll(Store.FAVOURITES, "uid", uid).size());
    }

    static Map<String, Object> subscription(Store s, long subscriber, long blogUid) {
        for (Map<String, Object> x : s.findAll(Store.SUBSCRIPTIONS, "subscriber_uid", subscriber)) {
            if (Store.num(x, "blog_uid", -1) == blogUid) {
                return x;
            }
        }
        return null;
    }

    /** POST token, blog_uid: subscribes to (or unsubscribes from) the blogger. {"success":"yes","is_subscribed":…}. */
    static Object subscribe(Request r, boolean on) {
        long me = r.requireUid();
        Store s = r.store();
        long blogUid = r.getLong("blog_uid", -1);
        if (s.user(blogUid) == null) {
            throw new ApiError("No such blogger.");
        }
        Map<String, Object> x = subscription(s, me, blogUid);
        if (on && x == null) {
            s.table(Store.SUBSCRIPTIONS).add(Json.obj("subscriber_uid", me, "blog_uid", blogUid, "dateline", Store.now()));
        } else if (!on && x != null) {
            s.table(Store.SUBSCRIPTIONS).remove(x);
        }
        return Json.obj("success", "yes", "blog_uid", blogUid, "is_subscribed", on ? "yes" : "no");
    }

    // ---------------------------------------------------------------- composer

    /**
     * POST token, title, content, dateline ("yyyy-MM-dd HH:mm:ss", Hong Kong time), article_status
     * ("0" published, "22" draft)[, aid: edits the user's own post or draft in place].
     * {"success":"yes","aid":N}.
     */
    static Object compose(Request r) {
        long me = r.requireUid();
        Store s = r.store();
        String title = r.get("title", "").trim();
        if (title.isEmpty()) {
            throw new ApiError("Please enter a title.");
        }
        Map<String, Object> b;
        if (!r.get("aid", "").isEmpty()) {
            b = s.find(Store.BLOGS, "aid", r.get("aid"));
            if (b == null || Store.num(b, "uid", -1) != me) {
                throw new ApiError("You cannot edit this blog.");
            }
        } else {
            long aid = s.nextId(Store.BLOGS, "aid");
            b = Json.obj("aid", aid, "uid", me, "kind", "26".equals(Store.str(s.user(me), "groupid")) ? "column" : "blog",
                    "views", 0, "grid_width", 300, "grid_height", 300, "object_id", 1000 + aid);
            s.table(Store.BLOGS).add(b);
        }
        String content = r.get("content", "");
        String text = content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        b.put("title", title);
        b.put("content", content);
        b.put("summary", text.length() > 120 ? text.substring(0, 120) : text);
        b.put("dateline", parseDate(r.get("dateline", "")));
        b.put("status", "22".equals(r.get("article_status")) ? 22L : 0L);
        return Json.obj("success", "yes", "aid", b.get("aid"));
    }

    /** "yyyy-MM-dd HH:mm:ss" in Hong Kong time (single-digit fields allowed) to unix seconds; now if unreadable. */
    static long parseDate(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            return f.parse(text.trim()).getTime() / 1000L;
        } catch (ParseException e) {
            return Store.now();
        }
    }

    /**
     * POST content (the post's HTML): the preview page that the composer shows. Its
     * script defines preview.get_content(), which gives the HTML back.
     */
    static Object preview(Request r) {
        String content = r.get("content", "");
        return Pages.page("Preview", "<div id=\"content\" class=\"content\">" + content + "</div>"
                + "<script>var preview={get_content:function(){return document.getElementById('content').innerHTML;}};</script>");
    }

    // ---------------------------------------------------------------- profile's blogs

    /**
     * GET token or uid, limit (20), offset, draft=yes (the token user's drafts).
     * {"success":"yes","blogs":[row + "shorttitle","content"…]}, newest first.
     */
    static Object userBlogs(Request r) {
        Store s = r.store();
        Long me = r.uid();
        boolean drafts = "yes".equals(r.get("draft"));
        long uid = drafts ? r.requireUid() : r.getLong("uid", me == null ? -1 : me);
        if (s.user(uid) == null) {
            throw new ApiError("No such user.");
        }
        long offset = Math.max(0, r.getLong("offset", 0));
        long limit = r.getLong("limit", 20) > 0 ? r.getLong("limit", 20) : 20;
        List<Object> out = new ArrayList<>();
        int n = 0;
        for (Map<String, Object> b : Pages.sorted(s.findAll(Store.BLOGS, "uid", uid))) {
            if (Store.num(b, "status", 0) == (drafts ? 22 : 0) && n++ >= offset && out.size() < limit) {
                Map<String, Object> row = row(s, b, me);
                row.put("shorttitle", Store.str(b, "title"));
                row.put("content", Store.str(b, "content"));
                out.add(row);
            }
        }
        return Json.obj("success", "yes", "blogs", out);
    }
}
