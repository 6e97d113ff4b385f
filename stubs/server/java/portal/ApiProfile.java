/*
 * Part of the replacement for the portal server (see PortalServer.java): the profile's tabs (fans,
 * forum posts, favourites), deleting a blog or draft, and editing the own profile (nickname, links,
 * avatar and cover). The header (user.get_profile_by_token) and the blog tab
 * (user.get_blogs_by_token) are in ApiBlog.
 *
 * Each mod is one method, registered by name in register(). Answers are built from the Store and
 * the request only; writes change the Store, and later answers show them.
 */
package portal;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class ApiProfile {
    private ApiProfile() {
    }

    static void register() {
        PortalServer.mod("user.get_fans_by_token", ApiProfile::fans);
        PortalServer.mod("user.get_posts_by_token", ApiProfile::posts);
        PortalServer.mod("user.get_fav_by_token", ApiProfile::favourites);
        PortalServer.mod("blogazine.delete", ApiProfile::delete);
        PortalServer.mod("user.edit_profile_by_token", ApiProfile::edit);
    }

    /** The uid parameter, else the token user (which then must be logged in). */
    static long who(Request r) {
        long uid = r.has("uid") ? r.getLong("uid", -1) : r.requireUid();
        if (r.store().user(uid) == null) {
            throw new ApiError("No such user.");
        }
        return uid;
    }

    /** The rows from offset, at most limit of them (limit defaults to def). */
    static <T> List<T> page(Request r, List<T> rows, long def) {
        long limit = r.getLong("limit", def) > 0 ? r.getLong("limit", def) : def;
        int from = (int) Math.min(rows.size(), Math.max(0, r.getLong("offset", 0)));
        return rows.subList(from, (int) Math.min(rows.size(), from + limit));
    }

    /** GET token or uid, limit (999), offset: {"success":"yes","subscribers":[{subscriber_uid,nickname,blog_uid}…]}, newest first. */
    static Object fans(Request r) {
        Store s = r.store();
        long uid = who(r);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : page(r, Pages.sorted(s.findAll(Store.SUBSCRIPTIONS, "blog_uid", uid)), 999)) {
            long fan = Store.num(x, "subscriber_uid", 0);
            out.add(Json.obj("subscriber_uid", fan, "nickname", s.nickname(fan), "blog_uid", uid));
        }
        return Json.obj("success", "yes", "subscribers", out);
    }

    /** GET token or uid, limit (20), offset: the user's forum threads, {"success":"yes","threads":[THREAD + likes…]}, newest first. */
    static Object posts(Request r) {
        Store s = r.store();
        long uid = who(r);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : page(r, Pages.sorted(s.findAll(Store.THREADS, "authorid", uid)), 20)) {
            Map<String, Object> row = ApiForum.thread(s, t, r.uid());
            row.put("likes", s.likeCount(Store.num(t, "object_id", 0)));
            out.add(row);
        }
        return Json.obj("success", "yes", "threads", out);
    }

    /**
     * GET token or uid, limit (20), offset: {"success":"yes","fav_list":[{id,type ARTICLE|BLOG|THREAD|GRID,title,
     * likes,comments,favorites,liked,favourited,object_id,owner_uid,add_datetime}…]}, newest first. No "aid" or "tid"
     * (the app tells the rows of its tabs apart by those keys).
     */
    static Object favourites(Request r) {
        Store s = r.store();
        long uid = who(r);
        Long me = r.uid();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : page(r, Pages.sorted(s.findAll(Store.FAVOURITES, "uid", uid)), 20)) {
            long oid = Store.num(f, "object_id", 0);
            String table = s.objectTable(oid);
            Map<String, Object> o = s.object(oid);
            boolean thread = Store.THREADS.equals(table);
            long id = Store.num(o, thread ? "tid" : Store.INDEX_GRIDS.equals(table) ? "id" : "aid", 0);
            out.add(Json.obj("id", id, "type", table == null ? "" : thread ? "THREAD" : Store.BLOGS.equals(table) ? "BLOG"
                    : Store.ARTICLES.equals(table) ? "ARTICLE" : "GRID",
                    "title", Store.str(o, thread ? "subject" : o != null && o.containsKey("caption") ? "caption" : "title"),
                    "likes", s.likeCount(oid), "comments", thread ? s.findAll(Store.POSTS, "tid", id).size() - 1 : s.commentCount(id),
                    "favorites", s.favouriteCount(oid), "liked", s.isLiked(oid, me) ? "liked" : "no",
                    "favourited", s.isFavourited(oid, me) ? "favourited" : "no", "object_id", oid,
                    "owner_uid", Store.num(o, thread ? "authorid" : "uid", 0), "add_datetime", Store.displayDateTime(Store.num(f, "dateline", 0))));
        }
        return Json.obj("success", "yes", "fav_list", out);
    }

    /** GET token, aid: deletes the token user's own blog or draft (with its comments, likes and favourites). {"success":"yes","aid":N}. */
    static Object delete(Request r) {
        long me = r.requireUid();
        Store s = r.store();
        Map<String, Object> b = s.find(Store.BLOGS, "aid", r.getLong("aid", -1));
        if (b == null || Store.num(b, "uid", -1) != me) {
            throw new ApiError("You cannot delete this blog.");
        }
        s.table(Store.BLOGS).remove(b);
        s.table(Store.COMMENTS).removeIf(c -> Store.same(c.get("aid"), b.get("aid")));
        s.table(Store.LIKES).removeIf(x -> Store.same(x.get("object_id"), b.get("object_id")));
        s.table(Store.FAVOURITES).removeIf(x -> Store.same(x.get("object_id"), b.get("object_id")));
        return Json.obj("success", "yes", "aid", b.get("aid"));
    }

    /**
     * POST token, nickname, facebook, instagram, weibo[, profile_pic, cover_pic: base64 JPEG]. A nickname that another
     * user has is refused. A new avatar is served by user.show_profile_pic, a new cover at the new cover_pic path.
     * {"success":"yes","nickname","cover_pic","profile_pic"}.
     */
    static Object edit(Request r) {
        long me = r.requireUid();
        Store s = r.store();
        Map<String, Object> u = s.user(me);
        String nickname = r.get("nickname", "").trim();
        if (nickname.isEmpty()) {
            throw new ApiError("Please enter a nickname.");
        }
        for (Map<String, Object> other : s.table(Store.USERS)) {
            if (Store.num(other, "uid", -1) != me && Store.str(other, "nickname").equalsIgnoreCase(nickname)) {
                throw new ApiError("This nickname is already taken.");
            }
        }
        String avatar = picture(r, "profile_pic", "/data/avatar/" + me + "_");
        String cover = picture(r, "cover_pic", "/data/cover/user_" + me + "_");
        u.put("nickname", nickname);
        for (String link : new String[] {"facebook", "instagram", "weibo"}) {
            u.put(link, r.get(link, "").trim());
        }
        if (avatar != null) {
            u.put("avatar", avatar);
        }
        if (cover != null) {
            u.put("cover_pic", cover);
        }
        return Json.obj("success", "yes", "nickname", nickname, "cover_pic", Store.str(u, "cover_pic"),
                "profile_pic", "/api.php?mod=user.show_profile_pic&uid=" + me);
    }

    /** Stores the base64 picture of that parameter under a new path (prefix + n + ".jpg"); null when none was sent. */
    static String picture(Request r, String name, String prefix) {
        byte[] image = Base64.getMimeDecoder().decode(r.get(name, "").replace(' ', '+'));
        if (image.length == 0) {
            return null;
        }
        Map<String, Object> uploads = r.store().mapTable(Store.UPLOADS);
        int n = 0;
        while (uploads.containsKey(prefix + (++n) + ".jpg")) {
            continue;
        }
        uploads.put(prefix + n + ".jpg", image);
        return prefix + n + ".jpg";
    }
}
