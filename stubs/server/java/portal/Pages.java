/*
 * Part of the replacement for the portal server (see PortalServer.java): the HTML pages that the
 * app's WebViews and PopupActivity load (menu links, cover and promo links, article and blog
 * pages). Plain HTML made from the Store; no scripts (but the news pictures' calls to the app's
 * bridge), no outside resources.
 */
package portal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Pages {
    private Pages() {
    }

    static void register() {
        PortalServer.page("/mobile/", Pages::home);
        PortalServer.page("/mobile/index.php", Pages::home);
        PortalServer.page("/mobile/news/", Pages::newsList);
        PortalServer.page("/mobile/news/news_detail.php", Pages::newsDetail);
        PortalServer.page("/mobile/blog/", r -> blogList(r, "blog"));
        PortalServer.page("/mobile/column/", r -> blogList(r, "column"));
        PortalServer.page("/mobile/blog/blog_detail.php", Pages::blogDetail);
        PortalServer.page("/mobile/betv.php", Pages::betv);
        PortalServer.page("/mobile/promo.php", Pages::promo);
        PortalServer.page("/forum.php", Pages::forum);
        PortalServer.page("/home.php", Pages::space);
        PortalServer.page("/mobile/favourite/", r -> notice(r, "My favourites", "Your favourites are on your profile in the app."));
        PortalServer.page("/mobile/notice/", r -> notice(r, "Notices", "No new notices."));
    }

    // ---------------------------------------------------------------- pages

    static Object home(Request r) {
        StringBuilder b = new StringBuilder("<h1>BE Mobile</h1><ul class=\"list\">");
        int n = 0;
        for (Map<String, Object> rec : Api.homeFeed(r.store())) {
            if (n++ == 20) {
                break;
            }
            Map<String, Object> c = Api.card(r, rec, null);
            b.append("<li><a href=\"").append(esc(r.abs(Store.str(c, "link")))).append("\">")
                    .append("<img src=\"").append(esc(r.abs(Store.str(c, "content")))).append("\" width=\"60\" height=\"60\" alt=\"\">")
                    .append("<b>").append(esc(Store.str(c, "caption"))).append("</b></a><br><small>")
                    .append(esc(Store.str(c, "label"))).append(" · ").append(esc(Store.str(c, "display_date"))).append("</small></li>");
        }
        return page("BE Mobile", b.append("</ul>").toString());
    }

    static Object newsList(Request r) {
        String cat = r.get("cat", "all");
        List<Map<String, Object>> list = sorted(r.store().table(Store.ARTICLES));
        StringBuilder b = new StringBuilder("<h1>News</h1><p class=\"tabs\">");
        for (String c : new String[] {"all", "beauty", "style", "lifestyle"}) {
            b.append("<a href=\"").append(esc(r.abs("/mobile/news/?cat=" + c))).append("\">")
                    .append(c.equals("all") ? "ALL" : Api.categoryLabel(c)).append("</a> ");
        }
        b.append("</p><ul class=\"list\">");
        for (Map<String, Object> a : list) {
            if (!cat.equals("all") && !cat.equals(Store.str(a, "category"))) {
                continue;
            }
            long aid = Store.num(a, "aid", 0);
            b.append("<li><a href=\"").append(esc(r.abs("/mobile/news/news_detail.php?aid=" + aid + "&mobile_app=yes"))).append("\"><b>")
                    .append(esc(Store.str(a, "title"))).append("</b></a><br><small>").append(esc(Api.categoryLabel(Store.str(a, "category"))))
                    .append(" · ").append(esc(Store.displayDate(Store.num(a, "dateline", 0)))).append("</small><p>")
                    .append(esc(Store.str(a, "summary"))).append("</p></li>");
        }
        return page("News", b.append("</ul>").toString());
    }

    static Object newsDetail(Request r) {
        Store s = r.store();
        long aid = r.getLong("aid", 0);
        Map<String, Object> a = s.find(Store.ARTICLES, "aid", aid);
        if (a == null) {
            return Reply.notFound("No article " + aid);
        }
        String cat = Store.str(a, "category");
        // pictures open in the app's viewer through its "Android" bridge (WebAppInterface.showimg)
        return page(Store.str(a, "title"), article(r, a, Api.categoryLabel(cat)).replace("<img ", "<img onclick=\"Android.showimg(this.src)\" ")
                + "<p><a href=\"" + esc(r.abs("/mobile/news/?cat=" + cat)) + "\">More " + esc(Api.categoryLabel(cat)) + " news</a></p>");
    }

    static Object blogList(Request r, String kind) {
        StringBuilder b = new StringBuilder("<h1>").append(kind.equals("column") ? "Columns" : "Blogs").append("</h1><ul class=\"list\">");
        for (Map<String, Object> p : sorted(r.store().table(Store.BLOGS))) {
            if (!kind.equals(Store.str(p, "kind")) || Store.num(p, "status", 0) != 0) {
                continue;
            }
            long aid = Store.num(p, "aid", 0);
            b.append("<li><a href=\"").append(esc(r.abs("/mobile/blog/blog_detail.php?blog_id=" + aid + "&mobile_app=yes"))).append("\"><b>")
                    .append(esc(Store.str(p, "title"))).append("</b></a><br><small>")
                    .append(esc(r.store().nickname(Store.num(p, "uid", 0)))).append(" · ")
                    .append(esc(Store.displayDate(Store.num(p, "dateline", 0)))).append("</small><p>")
                    .append(esc(Store.str(p, "summary"))).append("</p></li>");
        }
        return page(kind.equals("column") ? "Columns" : "Blogs", b.append("</ul>").toString());
    }

    static Object blogDetail(Request r) {
        Store s = r.store();
        long aid = r.getLong("blog_id", r.getLong("aid", 0));
        Map<String, Object> p = s.find(Store.BLOGS, "aid", aid);
        if (p == null) {
            return Reply.notFound("No blog " + aid);
        }
        return page(Store.str(p, "title"), article(r, p, "column".equals(Store.str(p, "kind")) ? "COLUMN" : "BLOG"));
    }

    /** The body of an article or blog page: title, author and date, the HTML content, comments. */
    private static String article(Request r, Map<String, Object> a, String label) {
        Store s = r.store();
        long aid = Store.num(a, "aid", 0);
        long oid = Store.num(a, "object_id", 0);
        StringBuilder b = new StringBuilder();
        b.append("<p class=\"label\">").append(esc(label)).append("</p><h1>").append(esc(Store.str(a, "title"))).append("</h1>")
                .append("<p><small>").append(esc(s.nickname(Store.num(a, "uid", 0)))).append(" · ")
                .append(esc(Store.displayDate(Store.num(a, "dateline", 0)))).append(" · ")
                .append(Store.num(a, "views", 0)).append(" views · ").append(s.likeCount(oid)).append(" likes</small></p>")
                .append("<div class=\"content\">").append(absolutise(r, Store.str(a, "content"))).append("</div>");
        List<Map<String, Object>> comments = s.findAll(Store.COMMENTS, "aid", aid);
        b.append("<h2>Comments (").append(comments.size()).append(")</h2><ul class=\"list\">");
        for (Map<String, Object> c : comments) {
            b.append("<li><b>").append(esc(s.nickname(Store.num(c, "uid", 0)))).append("</b> ").append(esc(Store.str(c, "message")))
                    .append("<br><small>").append(esc(Store.displayDateTime(Store.num(c, "dateline", 0)))).append("</small></li>");
        }
        return b.append("</ul>").toString();
    }

    static Object betv(Request r) {
        StringBuilder b = new StringBuilder("<h1>BE TV</h1><ul class=\"list\">");
        for (Map<String, Object> v : sorted(r.store().table(Store.BETV))) {
            long id = Store.num(v, "id", 0);
            b.append("<li><img src=\"").append(esc(r.abs("/data/betv/" + id + ".png"))).append("\" width=\"120\" height=\"68\" alt=\"\">")
                    .append("<b>").append(esc(Store.str(v, "title"))).append("</b> <small>(").append(esc(Store.str(v, "duration")))
                    .append(")</small><p>").append(esc(Store.str(v, "description"))).append("</p><small>")
                    .append(esc(Store.displayDate(Store.num(v, "dateline", 0)))).append("</small></li>");
        }
        return page("BE TV", b.append("</ul>").toString());
    }

    static Object promo(Request r) {
        long id = r.getLong("id", 0);
        Map<String, Object> g = r.store().find(Store.INDEX_GRIDS, "id", id);
        if (g == null) {
            return Reply.notFound("No promotion " + id);
        }
        return page(Store.str(g, "caption"), "<p class=\"label\">" + esc(Store.str(g, "label")) + "</p><h1>" + esc(Store.str(g, "caption"))
                + "</h1><img src=\"" + esc(r.abs(Store.str(g, "image"))) + "\" width=\"300\" alt=\"\"><p>" + esc(Store.str(g, "summary")) + "</p>");
    }

    /** forum.php: the forum index, mod=forumdisplay&fid= (threads) or mod=viewthread&tid= (posts). */
    static Object forum(Request r) {
        Store s = r.store();
        String mod = r.get("mod", "");
        if (mod.equals("viewthread")) {
            Map<String, Object> t = s.find(Store.THREADS, "tid", r.getLong("tid", 0));
            if (t == null) {
                return Reply.notFound("No thread " + r.get("tid"));
            }
            StringBuilder b = new StringBuilder("<h1>").append(esc(Store.str(t, "subject"))).append("</h1><ul class=\"list\">");
            List<Map<String, Object>> posts = new ArrayList<>(s.findAll(Store.POSTS, "tid", Store.num(t, "tid", 0)));
            posts.sort(Comparator.comparingLong(p -> Store.num(p, "pid", 0)));
            for (Map<String, Object> p : posts) {
                b.append("<li><b>").append(esc(s.nickname(Store.num(p, "authorid", 0)))).append("</b> <small>")
                        .append(esc(Store.displayDateTime(Store.num(p, "dateline", 0)))).append("</small><p>")
                        .append(esc(Store.str(p, "message"))).append("</p></li>");
            }
            return page(Store.str(t, "subject"), b.append("</ul>").toString());
        }
        if (mod.equals("forumdisplay")) {
            Map<String, Object> f = s.find(Store.FORUMS, "fid", r.getLong("fid", 0));
            if (f == null) {
                return Reply.notFound("No forum " + r.get("fid"));
            }
            StringBuilder b = new StringBuilder("<h1>").append(esc(Store.str(f, "name"))).append("</h1><ul class=\"list\">");
            for (Map<String, Object> t : sorted(s.findAll(Store.THREADS, "fid", Store.num(f, "fid", 0)))) {
                b.append("<li><a href=\"").append(esc(r.abs("/forum.php?mod=viewthread&tid=" + Store.num(t, "tid", 0)))).append("\"><b>")
                        .append(esc(Store.str(t, "subject"))).append("</b></a><br><small>")
                        .append(esc(s.nickname(Store.num(t, "authorid", 0)))).append(" · ")
                        .append(esc(Store.displayDate(Store.num(t, "dateline", 0)))).append("</small></li>");
            }
            return page(Store.str(f, "name"), b.append("</ul>").toString());
        }
        StringBuilder b = new StringBuilder("<h1>Forum</h1><ul class=\"list\">");
        for (Map<String, Object> f : s.table(Store.FORUMS)) {
            long fid = Store.num(f, "fid", 0);
            b.append("<li><a href=\"").append(esc(r.abs("/forum.php?mod=forumdisplay&fid=" + fid))).append("\"><b>")
                    .append(esc(Store.str(f, "name"))).append("</b></a> <small>(").append(s.findAll(Store.THREADS, "fid", fid).size())
                    .append(" threads)</small><br><small>").append(esc(Store.str(f, "description"))).append("</small></li>");
        }
        return page("Forum", b.append("</ul>").toString());
    }

    /** home.php (inbox and profile in the web version): those need the app's own screens. */
    static Object space(Request r) {
        String what = r.get("do", "");
        if (what.equals("pm")) {
            return notice(r, "Inbox", "Log in in the app and open INBOX to read your messages.");
        }
        return notice(r, "Profile", "Log in in the app and tap your picture to see your profile.");
    }

    static Object notice(Request r, String title, String text) {
        return page(title, "<h1>" + esc(title) + "</h1><p>" + esc(text) + "</p>");
    }

    // ---------------------------------------------------------------- helpers

    static Reply page(String title, String body) {
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>"
                + "body{font-family:sans-serif;margin:0;color:#333}header{background:#e77a8f;color:#fff;padding:10px 14px;font-weight:bold}"
                + "main{padding:10px 14px}h1{font-size:1.3em}ul.list{list-style:none;padding:0}ul.list li{border-bottom:1px solid #eee;padding:8px 0}"
                + "ul.list img{float:left;margin:0 10px 4px 0}ul.list li:after{content:'';display:block;clear:both}"
                + "a{color:#b0405a;text-decoration:none}.label{color:#e77a8f;font-weight:bold;margin:0}.content img{max-width:100%}"
                + "</style></head><body><header>BE Mobile</header><main>" + body + "</main></body></html>");
    }

    /** Newest first by dateline. */
    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
        List<Map<String, Object>> l = new ArrayList<>(rows);
        l.sort(Comparator.<Map<String, Object>>comparingLong(m -> Store.num(m, "dateline", 0)).reversed());
        return l;
    }

    /** Makes src="/…" and href="/…" in stored HTML absolute, for pages shown outside this host. */
    static String absolutise(Request r, String html) {
        return html.replace("src=\"/", "src=\"" + r.base() + "/").replace("href=\"/", "href=\"" + r.base() + "/");
    }

    /** HTML escaping for text and attribute values. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
