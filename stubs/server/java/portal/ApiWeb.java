/*
 * Part of the replacement for the portal server (see PortalServer.java): what the web version
 * (MainActivity) asks for besides the pages of Pages.java — the pre-site check and the pre-site
 * page that PreSiteActivity shows. The side menu and device registration are in Api.java.
 */
package portal;

import java.util.Map;

final class ApiWeb {
    private ApiWeb() {
    }

    static void register() {
        PortalServer.mod("mobile.check_presite", ApiWeb::checkPresite);
        PortalServer.page("/mobile/presite.php", ApiWeb::presite);
    }

    /**
     * GET access_type, device_type, device_token, device_identifier, app_version (MainActivity.checkPresite).
     * {"is_show":"yes","url":<absolute URL of the pre-site page>} while a pre-site is set to show,
     * else {"is_show":"no","url":""}.
     */
    static Object checkPresite(Request r) {
        Map<String, Object> p = r.store().find("presites", "show", "yes");
        if (p == null) {
            return Json.obj("is_show", "no", "url", "");
        }
        return Json.obj("is_show", "yes", "url", r.abs("/mobile/presite.php?id=" + Store.num(p, "id", 0)));
    }

    /** mobile/presite.php?id=: the pre-site's picture, title and text, linking to its page. */
    static Object presite(Request r) {
        Map<String, Object> p = r.store().find("presites", "id", r.getLong("id", 0));
        if (p == null) {
            return Reply.notFound("No pre-site " + r.get("id"));
        }
        String link = Pages.esc(r.abs(Store.str(p, "link")));
        return Pages.page(Store.str(p, "title"), "<a href=\"" + link + "\"><img src=\"" + Pages.esc(r.abs(Store.str(p, "image")))
                + "\" width=\"300\" alt=\"\"></a><h1>" + Pages.esc(Store.str(p, "title")) + "</h1><p>" + Pages.esc(Store.str(p, "text"))
                + "</p><p><a href=\"" + link + "\">Find out more</a></p>");
    }
}
