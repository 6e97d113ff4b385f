/*
 * Part of the replacement for the portal server (see PortalServer.java): search (SearchFrag).
 *
 * POST srchtxt (the word), search_option
 * (title|author), offset, limit, token (optional: sets liked/favourited), srchfid, type.
 * search.portal: published articles (type article) or blogs and columns (type blog) whose title,
 * or whose author's nickname, contains the word (ignoring case). search.forum: threads whose
 * subject or author's nickname contains it, only in forum srchfid when that is given.
 * Newest first. {"success":"yes","data":[item…]} in the fields SearchFrag reads.
 */
package portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ApiSearch {
    private ApiSearch() {
    }

    static void register() {
        PortalServer.mod("search.portal", ApiSearch::portal);
        PortalServer.mod("search.forum", ApiSearch::forum);
    }

    /** Items {type, aid, uid, nickname, title, likes, comments, favorites, object_id, liked, favourited, dateline}. */
    static Object portal(Request r) {
        Store s = r.store();
        boolean blog = "blog".equals(r.get("type", ""));
        String word = word(r);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : s.table(blog ? Store.BLOGS : Store.ARTICLES)) {
            if (Store.num(a, "status", 0) == 0 && matches(r, s, word, Store.str(a, "title"), Store.num(a, "uid", 0))) {
                found.add(a);
            }
        }
        Long uid = r.uid();
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : page(r, found)) {
            long aid = Store.num(a, "aid", 0);
            long author = Store.num(a, "uid", 0);
            long oid = Store.num(a, "object_id", 0);
            data.add(Json.obj("type", blog ? "blog" : "article", "aid", aid, "uid", author, "nickname", s.nickname(author),
                    "title", Store.str(a, "title"), "likes", s.likeCount(oid), "comments", s.commentCount(aid),
                    "favorites", s.favouriteCount(oid), "object_id", oid,
                    "liked", s.isLiked(oid, uid) ? "liked" : "no", "favourited", s.isFavourited(oid, uid) ? "favourited" : "no",
                    "dateline", Store.num(a, "dateline", 0)));
        }
        return Json.obj("success", "yes", "data", data);
    }

    /**
     * Items {tid, fid, forumname, subject, author_nickname, dateline, replies, views, lastpost,
     * lastposter_nickname, displayorder, object_id, liked, favourited}.
     */
    static Object forum(Request r) {
        Store s = r.store();
        String fid = r.get("srchfid", "").trim();
        String word = word(r);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> t : s.table(Store.THREADS)) {
            if ((fid.isEmpty() || Store.str(t, "fid").equals(fid))
                    && matches(r, s, word, Store.str(t, "subject"), Store.num(t, "authorid", 0))) {
                found.add(t);
            }
        }
        Long uid = r.uid();
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> t : page(r, found)) {
            long oid = Store.num(t, "object_id", 0);
            long replies = 0;
            Map<String, Object> last = null;
            for (Map<String, Object> p : s.findAll(Store.POSTS, "tid", t.get("tid"))) {
                if (Store.num(p, "first", 0) == 0) {
                    replies++;
                }
                if (last == null || Store.num(p, "dateline", 0) >= Store.num(last, "dateline", 0)) {
                    last = p;
                }
            }
            data.add(Json.obj("tid", Store.num(t, "tid", 0), "fid", Store.num(t, "fid", 0),
                    "forumname", Store.str(s.find(Store.FORUMS, "fid", t.get("fid")), "name"),
                    "subject", Store.str(t, "subject"), "author_nickname", s.nickname(Store.num(t, "authorid", 0)),
                    "dateline", Store.num(t, "dateline", 0), "replies", replies, "views", Store.num(t, "views", 0),
                    "lastpost", last == null ? Store.num(t, "dateline", 0) : Store.num(last, "dateline", 0),
                    "lastposter_nickname", s.nickname(Store.num(last == null ? t : last, "authorid", 0)),
                    "displayorder", Store.num(t, "displayorder", 0), "object_id", oid,
                    "liked", s.isLiked(oid, uid) ? "liked" : "no", "favourited", s.isFavourited(oid, uid) ? "favourited" : "no"));
        }
        return Json.obj("success", "yes", "data", data);
    }

    /** The word searched for, in lower case. */
    private static String word(Request r) {
        String word = r.get("srchtxt", "").trim().toLowerCase();
        if (word.isEmpty()) {
            throw new ApiError("Please enter a keyword.");
        }
        return word;
    }

    /** Whether the title (search_option title) or the author's nickname (author) holds the word. */
    private static boolean matches(Request r, Store s, String word, String title, long author) {
        String in = "author".equals(r.get("search_option", "title")) ? s.nickname(author) : title;
        return in.toLowerCase().contains(word);
    }

    /** The records newest first, from offset, at most limit (default 20). */
    private static List<Map<String, Object>> page(Request r, List<Map<String, Object>> found) {
        found.sort(Comparator.<Map<String, Object>>comparingLong(m -> Store.num(m, "dateline", 0)).reversed());
        int offset = (int) Math.max(0, r.getLong("offset", 0));
        long limit = r.getLong("limit", 20);
        int end = (int) Math.min(found.size(), offset + (limit > 0 ? limit : 20));
        return offset >= end ? new ArrayList<>() : found.subList(offset, end);
    }
}
