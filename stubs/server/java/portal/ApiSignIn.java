/*
 * Part of the replacement for the portal server (see PortalServer.java): sign-in beyond login and
 * logout (those are in Api) — the forgotten password and the sign-up page.
 *
 * user.forget_password records the reset mail it would send (table "password_resets"), so a test
 * can see it. /mobile/register.php serves the sign-up form; its submission creates the user, and
 * the answer page hands the new login to the app through the JavaScript bridge that PopupActivity
 * registers as "Android" (Logininterface.setUserInfo).
 */
package portal;

import java.util.Map;

final class ApiSignIn {
    static final String RESETS = "password_resets"; // {uid, email, dateline}

    private ApiSignIn() {
    }

    static void register() {
        PortalServer.mod("user.forget_password", ApiSignIn::forgetPassword);
        PortalServer.page("/mobile/register.php", ApiSignIn::registerPage);
    }

    /**
     * GET email, username (ForgetFrag). When both belong to one user, the reset mail is recorded:
     * {"success":"yes"}; otherwise {"success":"no","error":…}.
     */
    static Object forgetPassword(Request r) {
        Store s = r.store();
        String email = r.get("email", "").trim();
        Map<String, Object> u = s.userByLogin(r.get("username", ""));
        if (email.isEmpty() || u == null || !Store.str(u, "email").equalsIgnoreCase(email)) {
            throw new ApiError("The user name and e-mail address do not match any account.");
        }
        s.table(RESETS).add(Json.obj("uid", Store.num(u, "uid", 0), "email", Store.str(u, "email"), "dateline", Store.now()));
        return Json.obj("success", "yes");
    }

    /**
     * GET: the form (username, nickname, email, password). POST of the form: creates the user
     * (a member, groupid 10) and answers a page that calls Android.setUserInfo(username, password);
     * a refused form comes back with the reason above it.
     */
    static Object registerPage(Request r) {
        String error = "";
        if ("POST".equals(r.method)) {
            Store s = r.store();
            String name = r.get("username", "").trim();
            String nickname = r.get("nickname", "").trim().isEmpty() ? name : r.get("nickname", "").trim();
            String email = r.get("email", "").trim();
            String password = r.get("password", "");
            if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
                error = "Please fill in user name, e-mail and password.";
            } else if (s.userByLogin(name) != null || s.userByLogin(email) != null) {
                error = "That user name or e-mail address is already registered.";
            } else {
                s.table(Store.USERS).add(Json.obj("uid", s.nextId(Store.USERS, "uid"), "username", name, "password", password,
                        "email", email, "nickname", nickname, "groupid", 10, "facebook", "", "instagram", "", "weibo", "",
                        "bio", "", "regdate", Store.now(), "score", 0, "cover_pic", ""));
                String call = "Android.setUserInfo(" + Json.write(name) + "," + Json.write(password) + ")";
                return Pages.page("Welcome", "<h1>Welcome, " + Pages.esc(nickname) + "</h1><p>Your account is ready. "
                        + "Close this page to continue.</p><script>if (window.Android) " + call.replace("</", "<\\/") + ";</script>");
            }
        }
        String action = "/mobile/register.php?mobile=yes&mobile_app=yes";
        return Pages.page("Sign up", "<h1>Sign up</h1>" + (error.isEmpty() ? "" : "<p class=\"label\">" + Pages.esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + Pages.esc(r.abs(action)) + "\">"
                + "<p>User name<br><input name=\"username\" value=\"" + Pages.esc(r.get("username")) + "\"></p>"
                + "<p>Nickname<br><input name=\"nickname\" value=\"" + Pages.esc(r.get("nickname")) + "\"></p>"
                + "<p>E-mail<br><input name=\"email\" type=\"email\" value=\"" + Pages.esc(r.get("email")) + "\"></p>"
                + "<p>Password<br><input name=\"password\" type=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Sign up\"></p></form>");
    }
}
