/*
 * Part of the replacement for the portal server (see PortalServer.java): private messages and
 * buddies (InboxFrag, InboxmessageFrag, BuddyFrag), and what the compose screen NewmessageFragemo
 * sends: a new forum thread and the pictures it puts into its text.
 *
 * A message is stored as the text the user typed (smiley codes and <img src="…"> of uploaded
 * pictures in it) and answered as the HTML the app shows: a script that tells the bubble's height to
 * the app's "Android" bridge, then the text in <div id="content">, smiley codes as pictures under
 * /static/image/smiley/ and pictures opening in the app's viewer (Android.showimg).
 */
package portal;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApiMessages {
    private ApiMessages() {
    }

    static void register() {
        PortalServer.mod("user.get_pm_by_token", ApiMessages::pms);
        PortalServer.mod("user.send_pm_by_token", ApiMessages::sendPm);
        PortalServer.mod("buddy.get_buddys_by_token", ApiMessages::buddies);
        PortalServer.mod("buddy.add_buddy_by_uid", ApiMessages::addBuddy);
        PortalServer.mod("buddy.remove_buddy_by_uid", ApiMessages::removeBuddy);
        PortalServer.mod("objects.upload_image", ApiMessages::uploadImage);
    }

    // ---------------------------------------------------------------- private messages

    /**
     * GET token (the checksum is not checked: the app computes it with two different salts).
     * Without subop: the conversations, latest first, {"data":[{touid,tonickname,lastsummary,dateline}]}.
     * subop=view, touid, limit (10)[, lastpid]: the last `limit` messages with touid (before lastpid),
     * oldest first, {"data":[{pmid,dateline,msgfromid,msgtoid,message}],"page":<pages left, this one included>}.
     */
    static Object pms(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> pm : s.table(Store.PMS)) {
            if (Store.num(pm, "from_uid", 0) == uid || Store.num(pm, "to_uid", 0) == uid) {
                mine.add(pm);
            }
        }
        mine.sort(Comparator.comparingLong(pm -> Store.num(pm, "pmid", 0)));
        List<Object> data = new ArrayList<>();
        if (!"view".equals(r.get("subop", ""))) {
            Map<Long, Map<String, Object>> last = new LinkedHashMap<>();
            for (int i = mine.size() - 1; i >= 0; i--) {
                last.putIfAbsent(other(mine.get(i), uid), mine.get(i));
            }
            for (Map.Entry<Long, Map<String, Object>> e : last.entrySet()) {
                String text = Store.str(e.getValue(), "message").replaceAll("<img[^>]*>", "[picture]");
                data.add(Json.obj("touid", e.getKey(), "tonickname", s.nickname(e.getKey()), "lastsummary", Pages.esc(text),
                        "dateline", Store.num(e.getValue(), "dateline", 0)));
            }
            return Json.obj("success", "yes", "data", data);
        }
        long touid = r.getLong("touid", 0);
        long lastpid = r.getLong("lastpid", 0);
        mine.removeIf(pm -> other(pm, uid) != touid || (lastpid > 0 && Store.num(pm, "pmid", 0) >= lastpid));
        long limit = Math.max(1, r.getLong("limit", 10));
        for (Map<String, Object> pm : mine.subList((int) Math.max(0, mine.size() - limit), mine.size())) {
            data.add(Json.obj("pmid", Store.num(pm, "pmid", 0), "dateline", Store.num(pm, "dateline", 0),
                    "msgfromid", Store.num(pm, "from_uid", 0), "msgtoid", Store.num(pm, "to_uid", 0),
                    "message", html(Store.str(pm, "message"))));
        }
        return Json.obj("success", "yes", "data", data, "page", (mine.size() + limit - 1) / limit);
    }

    private static long other(Map<String, Object> pm, long uid) {
        long from = Store.num(pm, "from_uid", 0);
        return from == uid ? Store.num(pm, "to_uid", 0) : from;
    }

    /**
     * GET or POST token, message, and tonickname (NewmessageFragemo) or touid (InboxmessageFrag).
     * Stores the message: {"success":"yes","pmid":N,"message":<its HTML>}. An unknown recipient,
     * oneself or an empty text is refused.
     */
    static Object sendPm(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        String nickname = r.get("tonickname", "").trim();
        Map<String, Object> to = nickname.isEmpty() ? s.user(r.getLong("touid", 0)) : s.find(Store.USERS, "nickname", nickname);
        if (to == null) {
            throw new ApiError(nickname.isEmpty() ? "Please enter the recipient." : "There is no member called " + nickname + ".");
        }
        long touid = Store.num(to, "uid", 0);
        if (touid == uid) {
            throw new ApiError("You cannot send a message to yourself.");
        }
        String text = r.get("message", "").trim();
        if (text.isEmpty()) {
            throw new ApiError("Please enter a message.");
        }
        long pmid = s.nextId(Store.PMS, "pmid");
        s.table(Store.PMS).add(Json.obj("pmid", pmid, "from_uid", uid, "to_uid", touid, "dateline", Store.now(),
                "message", text, "is_new", 1L));
        return Json.obj("success", "yes", "pmid", pmid, "message", html(text));
    }

    /** The HTML of a message as the app shows it (TextView: the part in the content div; WebView: all). */
    static String html(String text) {
        StringBuilder b = new StringBuilder();
        next:
        for (int i = 0; i < text.length();) {
            for (int k = 0; k < SMILEYS.length; k += 2) {
                if (text.startsWith(SMILEYS[k + 1], i)) {
                    b.append("<img src=\"/static/image/smiley/").append(SMILEYS[k]).append("\" smilieid=\"").append(k / 2 + 1).append("\">");
                    i += SMILEYS[k + 1].length();
                    continue next;
                }
            }
            b.append(text.charAt(i) == '\n' ? "<br>" : Pages.esc(text.substring(i, i + 1)));
            i++;
        }
        String body = b.toString().replaceAll("&lt;img src=&quot;((?:/|https?://)[^&\\s]*)&quot;&gt;",
                "<img src=\"$1\" style=\"max-width:100%\" onclick=\"Android.showimg(this.src)\">");
        return "<script>window.onload=function(){Android.resizeweb(String(document.body.scrollHeight))}</script>"
                + "<div id=\"content\">" + body + "</div>";
    }

    /** Smiley set/file and its code, as the app's emoticon keyboard inserts it (InboxmessageFrag.map). */
    static final String[] SMILEYS = (""
            + "default/smile.gif :) default/sad.gif :( default/biggrin.gif :D default/cry.gif :'( "
            + "default/huffy.gif :@ default/shocked.gif :o default/tongue.gif :P default/shy.gif :$ "
            + "default/titter.gif ;P default/sweat.gif :L default/mad.gif :Q default/lol.gif :lol "
            + "default/loveliness.gif :loveliness: default/funk.gif :funk: default/curse.gif :curse: "
            + "default/dizzy.gif :dizzy: default/shutup.gif :shutup: default/sleepy.gif :sleepy: default/hug.gif "
            + ":hug: default/victory.gif :victory: default/time.gif :time: default/kiss.gif :kiss: "
            + "default/handshake.gif :handshake default/call.gif :call: default/face_34.gif {:1_81:} "
            + "default/face_41.gif {:1_82:} default/face_02.gif {:1_85:} default/face_21.gif {:1_86:} "
            + "default/face_32.gif {:1_87:} default/face_12.gif {:1_88:} default/face_44.gif {:1_89:} "
            + "default/face_03.gif {:1_90:} default/face_36.gif {:1_91:} default/face_11.gif {:1_92:} "
            + "default/face_05.gif {:1_93:} default/face_29.gif {:1_94:} default/face_43.gif {:1_95:} "
            + "default/face_15.gif {:1_96:} default/face_25.gif {:1_97:} default/face_16.gif {:1_98:} "
            + "default/face_19.gif {:1_99:} default/face_26.gif {:1_100:} default/face_13.gif {:1_101:} "
            + "default/face_06.gif {:1_102:} default/face_04.gif {:1_103:} default/face_28.gif {:1_104:} "
            + "default/face_31.gif {:1_105:} default/face_47.gif {:1_106:} default/face_14.gif {:1_107:} "
            + "default/face_18.gif {:1_108:} default/face_08.gif {:1_109:} default/face_09.gif {:1_110:} "
            + "default/face_42.gif {:1_111:} default/face_38.gif {:1_112:} default/face_24.gif {:1_113:} "
            + "default/face_39.gif {:1_114:} default/face_07.gif {:1_115:} default/face_46.gif {:1_116:} "
            + "default/face_23.gif {:1_117:} default/face_10.gif {:1_118:} default/face_17.gif {:1_119:} "
            + "default/face_01.gif {:1_120:} default/face_30.gif {:1_121:} default/face_40.gif {:1_122:} "
            + "default/face_35.gif {:1_123:} default/face_33.gif {:1_124:} default/face_20.gif {:1_125:} "
            + "default/face_27.gif {:1_246:} default/face_37.gif {:1_247:} be/04.png {:7_206:} be/07.png {:7_207:} "
            + "be/05.png {:7_208:} be/01.png {:7_209:} be/08.png {:7_210:} be/09.png {:7_211:} be/10.png {:7_212:} "
            + "be/06.png {:7_213:} be/02.png {:7_214:} be/03.png {:7_215:} plastic_thing/emoji_3.jpg {:8_216:} "
            + "plastic_thing/BE_11.jpg {:8_217:} plastic_thing/BE_9.jpg {:8_218:} plastic_thing/luison-4.jpg "
            + "{:8_219:} plastic_thing/emoji_5.jpg {:8_220:} plastic_thing/luison-2.jpg {:8_221:} "
            + "plastic_thing/emoji_4.jpg {:8_222:} plastic_thing/BE_14-1.jpg {:8_223:} plastic_thing/BE_2.jpg "
            + "{:8_224:} plastic_thing/emoji_9.jpg {:8_225:} plastic_thing/BE_6.jpg {:8_226:} "
            + "plastic_thing/BE_13-1.jpg {:8_227:} plastic_thing/BE_16B.jpg {:8_228:} plastic_thing/BE_7-1.jpg "
            + "{:8_229:} plastic_thing/luison-1.jpg {:8_230:} plastic_thing/BE_13.jpg {:8_231:} "
            + "plastic_thing/BE_8.jpg {:8_232:} plastic_thing/sailormoon-1.jpg {:8_233:} plastic_thing/emoji_1.jpg "
            + "{:8_234:} plastic_thing/BE_10-1.jpg {:8_235:} plastic_thing/BE_4.jpg {:8_236:} "
            + "plastic_thing/BE_3.jpg {:8_237:} plastic_thing/emoji_10.jpg {:8_238:} plastic_thing/emoji_2.jpg "
            + "{:8_239:} plastic_thing/BE_17-1.jpg {:8_240:} plastic_thing/luison-3.jpg {:8_241:} "
            + "plastic_thing/BE_16-1.jpg {:8_242:} plastic_thing/BE_20.jpg {:8_243:} plastic_thing/luison-5.jpg "
            + "{:8_244:} plastic_thing/BE_11-1.jpg {:8_245:} mandycat/emoji_mandy6.png {:9_248:} "
            + "mandycat/emoji_mandy5.png {:9_249:} mandycat/emoji_mandy10.png {:9_250:} mandycat/emoji_mandy4.png "
            + "{:9_251:} mandycat/emoji_mandy8.png {:9_252:} mandycat/emoji_mandy1.png {:9_253:} "
            + "mandycat/emoji_mandy9.png {:9_254:} mandycat/emoji_mandy3.png {:9_255:} mandycat/emoji_mandy2.png "
            + "{:9_256:} mandycat/emoji_mandy7.png {:9_257:} tseasaipei/emoji_tsesaipei17.png {:10_258:} "
            + "tseasaipei/emoji_tsesaipei14.png {:10_259:} tseasaipei/emoji_tsesaipei6.png {:10_260:} "
            + "tseasaipei/emoji_tsesaipei13.png {:10_261:} tseasaipei/emoji_tsesaipei1.png {:10_262:} "
            + "tseasaipei/emoji_tsesaipei9.png {:10_263:} tseasaipei/emoji_tsesaipei15.png {:10_264:} "
            + "tseasaipei/emoji_tsesaipei3.png {:10_265:} tseasaipei/emoji_tsesaipei8.png {:10_266:} "
            + "tseasaipei/emoji_tsesaipei20.png {:10_267:} tseasaipei/emoji_tsesaipei18.png {:10_268:} "
            + "tseasaipei/emoji_tsesaipei16.png {:10_269:} tseasaipei/emoji_tsesaipei10.png {:10_270:} "
            + "tseasaipei/emoji_tsesaipei11.png {:10_271:} tseasaipei/emoji_tsesaipei7.png {:10_272:} "
            + "tseasaipei/emoji_tsesaipei2.png {:10_273:} tseasaipei/emoji_tsesaipei5.png {:10_274:} "
            + "tseasaipei/emoji_tsesaipei12.png {:10_275:} tseasaipei/emoji_tsesaipei19.png {:10_276:} "
            + "tseasaipei/emoji_tsesaipei4.png {:10_277:} "
            ).trim().split(" ");

    // ---------------------------------------------------------------- buddies

    /**
     * POST token, status friend|request: the user's buddies, or the requests others sent the user,
     * {"success":"yes","data":[{uid,fuser_nickname}]}.
     */
    static Object buddies(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        boolean requests = "request".equals(r.get("status", "friend"));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> b : s.table(Store.BUDDIES)) {
            if (requests ? Store.num(b, "buddy_uid", 0) == uid && "request".equals(Store.str(b, "status"))
                    : Store.num(b, "uid", 0) == uid && "friend".equals(Store.str(b, "status"))) {
                long other = Store.num(b, requests ? "uid" : "buddy_uid", 0);
                data.add(Json.obj("uid", other, "fuser_nickname", Pages.esc(s.nickname(other))));
            }
        }
        return Json.obj("success", "yes", "data", data);
    }

    /**
     * POST or GET token, uid. Accepts uid's request (both become buddies), or else sends uid a
     * request: {"success":"yes"}.
     */
    static Object addBuddy(Request r) {
        long uid = r.requireUid();
        Store s = r.store();
        long other = r.getLong("uid", 0);
        if (other == uid || s.user(other) == null) {
            throw new ApiError("This member cannot be added.");
        }
        Map<String, Object> theirs = buddy(s, other, uid);
        Map<String, Object> mine = buddy(s, uid, other);
        if (theirs != null) {
            theirs.put("status", "friend");
            if (mine == null) {
                s.table(Store.BUDDIES).add(Json.obj("uid", uid, "buddy_uid", other, "status", "friend", "dateline", Store.now()));
            } else {
                mine.put("status", "friend");
            }
        } else if (mine == null) {
            s.table(Store.BUDDIES).add(Json.obj("uid", uid, "buddy_uid", other, "status", "request", "dateline", Store.now()));
        }
        return Json.obj("success", "yes");
    }

    /** POST or GET token, uid: ends the buddyship, or rejects or withdraws a request: {"success":"yes"}. */
    static Object removeBuddy(Request r) {
        long uid = r.requireUid();
        long other = r.getLong("uid", 0);
        if (!r.store().table(Store.BUDDIES).removeIf(b -> Store.num(b, "uid", 0) == uid && Store.num(b, "buddy_uid", 0) == other
                || Store.num(b, "uid", 0) == other && Store.num(b, "buddy_uid", 0) == uid)) {
            throw new ApiError("This member is not in your buddy list.");
        }
        return Json.obj("success", "yes");
    }

    private static Map<String, Object> buddy(Store s, long uid, long buddyUid) {
        for (Map<String, Object> b : s.table(Store.BUDDIES)) {
            if (Store.num(b, "uid", 0) == uid && Store.num(b, "buddy_uid", 0) == buddyUid) {
                return b;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- pictures

    /** POST token, image (base64 JPEG): stores the picture, {"success":"yes","url":"/data/attachment/app/N.jpg"}. */
    static Object uploadImage(Request r) {
        r.requireUid();
        byte[] image = Base64.getMimeDecoder().decode(r.get("image", "").replace(' ', '+'));
        if (image.length == 0) {
            throw new ApiError("Please choose a picture.");
        }
        Map<String, Object> uploads = r.store().mapTable(Store.UPLOADS);
        int n = uploads.size();
        String path;
        do {
            path = "/data/attachment/app/" + (++n) + ".jpg";
        } while (uploads.containsKey(path));
        uploads.put(path, image);
        return Json.obj("success", "yes", "url", path);
    }
}
