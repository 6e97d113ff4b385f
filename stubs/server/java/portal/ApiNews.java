/*
 * Part of the replacement for the portal server (see PortalServer.java): the news — the news grid
 * of NewsFrag, the comments of an article page (BodyFrag) and an article fetched by its id (push
 * messages and deep links). The article page itself is Pages.newsDetail.
 */
package portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ApiNews {
    private ApiNews() {
    }

    static void register() {
        PortalServer.mod("article.get_more_grids", ApiNews::moreGrids);
        PortalServer.mod("article.fetch_comment_by_aid", ApiNews::comments);
        PortalServer.mod("article.post_comment_by_token", r -> postComment(r, Store.ARTICLES, "article"));
        PortalServer.mod("article.fetch_article_by_id", ApiNews::articleById);
    }

    /**
     * GET offset, limit (default 10), cat (all|beauty|style|lifestyle), token (optional: sets
     * liked/favourited). {"success":"yes","data":[{aid,title,likes,comments,favorites,liked,
     * favourited,object_id,dateline,grid_width,grid_height,label,category}…]}: the published
     * articles of the category, newest first; past the end "data":[].
     */
    static Object moreGrids(Request r) {
        Store s = r.store();
        Long uid = r.uid();
        String cat = r.get("cat", "all");
        long offset = Math.max(0, r.getLong("offset", 0));
        long limit = r.getLong("limit", 10);
        List<Object> data = new ArrayList<>();
        int n = 0;
        for (Map<String, Object> a : Pages.sorted(s.table(Store.ARTICLES))) {
            if (Store.num(a, "status", 0) != 0 || !(cat.equals("all") || cat.equals(Store.str(a, "category")))) {
                continue;
            }
            if (n++ >= offset && data.size() < limit) {
                long aid = Store.num(a, "aid", 0);
                long oid = Store.num(a, "object_id", 0);
                data.add(Json.obj("aid", aid, "title", Store.str(a, "title"), "likes", s.likeCount(oid),
                        "comments", s.commentCount(aid), "favorites", s.favouriteCount(oid),
                        "liked", s.isLiked(oid, uid) ? "liked" : "no", "favourited", s.isFavourited(oid, uid) ? "favourited" : "no",
                        "object_id", oid, "dateline", Store.num(a, "dateline", 0),
                        "grid_width", Store.num(a, "grid_width", 300), "grid_height", Store.num(a, "grid_height", 300),
                        "label", Api.categoryLabel(Store.str(a, "category")), "category", Store.str(a, "category")));
            }
        }
        return Json.obj("success", "yes", "data", data);
    }

    /**
     * GET aid (an article or a blog). {"success":"yes","data":[{cid,username,message,uid,timeago}…]}, newest first;
     * "username" is the name shown, the commenter's nickname.
     */
    static Object comments(Request r) {
        Store s = r.store();
        List<Map<String, Object>> rows = new ArrayList<>(s.findAll(Store.COMMENTS, "aid", r.getLong("aid", 0)));
        rows.sort(Comparator.<Map<String, Object>>comparingLong(c -> Store.num(c, "dateline", 0))
                .thenComparingLong(c -> Store.num(c, "cid", 0)).reversed());
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> c : rows) {
            long uid = Store.num(c, "uid", 0);
            data.add(Json.obj("cid", Store.num(c, "cid", 0), "username", s.nickname(uid), "message", Store.str(c, "message"),
                    "uid", uid, "timeago", timeAgo(Store.num(c, "dateline", 0))));
        }
        return Json.obj("success", "yes", "data", data);
    }

    /** GET token, message, aid (an article, or a blog). Needs a valid token and some text. {"success":"yes","cid":N}. */
    static Object postComment(Request r, String table, String what) {
        long uid = r.requireUid();
        Store s = r.store();
        long aid = r.getLong("aid", 0);
        String message = r.get("message", "").trim();
        if (s.find(table, "aid", aid) == null) {
            throw new ApiError("This " + what + " no longer exists.");
        }
        if (message.isEmpty()) {
            throw new ApiError("Please write a comment.");
        }
        long cid = s.nextId(Store.COMMENTS, "cid");
        s.table(Store.COMMENTS).add(Json.obj("cid", cid, "aid", aid, "uid", uid, "message", message, "dateline", Store.now()));
        return Json.obj("success", "yes", "cid", cid);
    }

    /**
     * GET aid (an article, blog or column: one aid space), token optional.
     * {"success":"yes","title":{aid,uid,title,summary,category,dateline},"likes","comments",
     * "favorites","object_id","liked","favourited"}.
     */
    static Object articleById(Request r) {
        Store s = r.store();
        long aid = r.getLong("aid", 0);
        Map<String, Object> a = s.find(Store.ARTICLES, "aid", aid);
        if (a == null) {
            a = s.find(Store.BLOGS, "aid", aid);
        }
        if (a == null) {
            throw new ApiError("This article no longer exists.");
        }
        Long uid = r.uid();
        long oid = Store.num(a, "object_id", 0);
        Map<String, Object> title = Json.obj("aid", aid, "uid", Store.num(a, "uid", 0), "title", Store.str(a, "title"),
                "summary", Store.str(a, "summary"), "category", Store.str(a, a.containsKey("kind") ? "kind" : "category"),
                "dateline", Store.num(a, "dateline", 0));
        return Json.obj("success", "yes", "title", title, "likes", s.likeCount(oid), "comments", s.commentCount(aid),
                "favorites", s.favouriteCount(oid), "object_id", oid,
                "liked", s.isLiked(oid, uid) ? "liked" : "no", "favourited", s.isFavourited(oid, uid) ? "favourited" : "no");
    }

    /** "just now", "5 minutes ago", "3 hours ago", "2 days ago", else the date. */
    static String timeAgo(long dateline) {
        long d = Store.now() - dateline;
        if (d < 60) {
            return "just now";
        }
        if (d < 3600) {
            return ago(d / 60, "minute");
        }
        if (d < 86400) {
            return ago(d / 3600, "hour");
        }
        return d < 86400 * 30 ? ago(d / 86400, "day") : Store.displayDate(dateline);
    }

    private static String ago(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }
}
