/*
 * Shows the private-message conversation with one other user as chat bubbles, lets the user send
 * new messages and offers an emoticon keyboard. onCreateView resets the shared static counters and
 * starts getinboxjson, which fetches the newest page of messages as JSON. setitemmessage then
 * builds one bubble per message, and initchk reveals the list and scrolls to the bottom once
 * enough messages have been counted. getmoremessage prepends older pages, sendcomment appends the
 * user's own sent message, and getnewfrompush appends the single latest message. Most state is
 * static (inboxarray, page, datesep, initint, initboo and the views), so one instance's values
 * carry into the next until onCreateView resets them.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the emoticon grid's KeyClickListener, so the adapter built in enablePopUpView reports
 * taps back to keyClickedIndex, which types the chosen code into commentfield.
 */
public class InboxmessageFrag extends allfrag implements EmoticonsGridAdapter.KeyClickListener{

    /**
     * The last page of messages fetched by getinboxjson or getmoremessage. setitemmessage inserts
     * each entry at the top of the list, so index 0 ends up topmost, and its pmid becomes lastpid.
     */
    static JSONArray inboxarray = new JSONArray();
    /**
     * Sent as touid in every request this class makes. Nothing in this class assigns it, so it
     * must already hold the other user's id when the tasks run.
     */
    static String userid = "";
    /**
     * Shown as the title in MainActivity2's top menu when the view is created.
     */
    static String username = "";
    /**
     * Taken from the root view in onCreateView. The background tasks, initchk and keyClickedIndex
     * use it after the view exists.
     */
    static Context context;
    /**
     * The logged-in user's id from the "userprofile" preferences. A message whose msgfromid equals
     * it is drawn as an outgoing bubble on the right.
     */
    static String myid;
    /**
     * The stored login token, used only by sendcomment. The read requests send
     * MainActivity2.devicetoken instead.
     */
    static String usertoken;

    /**
     * Its alpha also acts as a busy flag: 0.5 while sendcomment runs, 1.0 otherwise. The click
     * handler and sendcomment.onPreExecute both test it.
     */
    static TextView btnsend;
    static EditText commentfield;
    static LinearLayout messagecontentlin;
    /**
     * Stays visible until initchk has counted enough rendered messages, and reappears while
     * getmoremessage loads older ones.
     */
    static LinearLayout messloadspinner;

    /**
     * Maps an emoticon asset path to the text code that goes into the message. emoticon() reads it
     * to turn a tapped picture into sendable text.
     */
    public static Map<String, String> map = new HashMap<String, String>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * The pmid of inboxarray's first entry from the most recent page load. getmoremessage sends it
     * as lastpid, together with page, to ask for older messages.
     */
    String lastpid = "";

    // filled with the class, as NewmessageFragemo's emoticon keyboard uses it too
    static {
        // Keys are paths inside the app's assets. Each value is exactly what keyClickedIndex
        // inserts and what sendcomment later sends to the server.
        map.put("emoticons/default/smile.gif", ":)");
        map.put("emoticons/default/sad.gif", ":(");
        map.put("emoticons/default/biggrin.gif", ":D");
        map.put("emoticons/default/cry.gif", ":\'(");
        map.put("emoticons/default/huffy.gif", ":@");
        map.put("emoticons/default/shocked.gif", ":o");
        map.put("emoticons/default/tongue.gif", ":P");
        map.put("emoticons/default/shy.gif", ":$");
        map.put("emoticons/default/titter.gif", ";P");
        map.put("emoticons/default/sweat.gif", ":L");
        map.put("emoticons/default/mad.gif", ":Q");
        map.put("emoticons/default/lol.gif", ":lol");
        map.put("emoticons/default/loveliness.gif", ":loveliness:");
        map.put("emoticons/default/funk.gif", ":funk:");
        map.put("emoticons/default/curse.gif", ":curse:");
        map.put("emoticons/default/dizzy.gif", ":dizzy:");
        map.put("emoticons/default/shutup.gif", ":shutup:");
        map.put("emoticons/default/sleepy.gif", ":sleepy:");
        map.put("emoticons/default/hug.gif", ":hug:");
        map.put("emoticons/default/victory.gif", ":victory:");
        map.put("emoticons/default/time.gif", ":time:");
        map.put("emoticons/default/kiss.gif", ":kiss:");
        map.put("emoticons/default/handshake.gif", ":handshake");
        map.put("emoticons/default/call.gif", ":call:");
        map.put("emoticons/default/face_34.gif", "{:1_81:}");
        map.put("emoticons/default/face_41.gif", "{:1_82:}");
        map.put("emoticons/default/face_02.gif", "{:1_85:}");
        map.put("emoticons/default/face_21.gif", "{:1_86:}");
        map.put("emoticons/default/face_32.gif", "{:1_87:}");
        map.put("emoticons/default/face_12.gif", "{:1_88:}");
        map.put("emoticons/default/face_44.gif", "{:1_89:}");
        map.put("emoticons/default/face_03.gif", "{:1_90:}");
        map.put("emoticons/default/face_36.gif", "{:1_91:}");
        map.put("emoticons/default/face_11.gif", "{:1_92:}");
        map.put("emoticons/default/face_05.gif", "{:1_93:}");
        map.put("emoticons/default/face_29.gif", "{:1_94:}");
        map.put("emoticons/default/face_43.gif", "{:1_95:}");
        map.put("emoticons/default/face_15.gif", "{:1_96:}");
        map.put("emoticons/default/face_25.gif", "{:1_97:}");
        map.put("emoticons/default/face_16.gif", "{:1_98:}");
        map.put("emoticons/default/face_19.gif", "{:1_99:}");
        map.put("emoticons/default/face_26.gif", "{:1_100:}");
        map.put("emoticons/default/face_13.gif", "{:1_101:}");
        map.put("emoticons/default/face_06.gif", "{:1_102:}");
        map.put("emoticons/default/face_04.gif", "{:1_103:}");
        map.put("emoticons/default/face_28.gif", "{:1_104:}");
        map.put("emoticons/default/face_31.gif", "{:1_105:}");
        map.put("emoticons/default/face_47.gif", "{:1_106:}");
        map.put("emoticons/default/face_14.gif", "{:1_107:}");
        map.put("emoticons/default/face_18.gif", "{:1_108:}");
        map.put("emoticons/default/face_08.gif", "{:1_109:}");
        map.put("emoticons/default/face_09.gif", "{:1_110:}");
        map.put("emoticons/default/face_42.gif", "{:1_111:}");
        map.put("emoticons/default/face_38.gif", "{:1_112:}");
        map.put("emoticons/default/face_24.gif", "{:1_113:}");
        map.put("emoticons/default/face_39.gif", "{:1_114:}");
        map.put("emoticons/default/face_07.gif", "{:1_115:}");
        map.put("emoticons/default/face_46.gif", "{:1_116:}");
        map.put("emoticons/default/face_23.gif", "{:1_117:}");
        map.put("emoticons/default/face_10.gif", "{:1_118:}");
        map.put("emoticons/default/face_17.gif", "{:1_119:}");
        map.put("emoticons/default/face_01.gif", "{:1_120:}");
        map.put("emoticons/default/face_30.gif", "{:1_121:}");
        map.put("emoticons/default/face_40.gif", "{:1_122:}");
        map.put("emoticons/default/face_35.gif", "{:1_123:}");
        map.put("emoticons/default/face_33.gif", "{:1_124:}");
        map.put("emoticons/default/face_20.gif", "{:1_125:}");
        map.put("emoticons/default/face_27.gif", "{:1_246:}");
        map.put("emoticons/default/face_37.gif", "{:1_247:}");
        // The entries that enablePopUpView lists directly under assets/emoticons, such as this
        // folder and emoticons/default, become the strings it passes to the pager adapter.
        map.put("emoticons/be/04.png", "{:7_206:}");
        map.put("emoticons/be/07.png", "{:7_207:}");
        map.put("emoticons/be/05.png", "{:7_208:}");
        map.put("emoticons/be/01.png", "{:7_209:}");
        map.put("emoticons/be/08.png", "{:7_210:}");
        map.put("emoticons/be/09.png", "{:7_211:}");
        map.put("emoticons/be/10.png", "{:7_212:}");
        map.put("emoticons/be/06.png", "{:7_213:}");
        map.put("emoticons/be/02.png", "{:7_214:}");
        map.put("emoticons/be/03.png", "{:7_215:}");
        map.put("emoticons/plastic_thing/emoji_3.jpg", "{:8_216:}");
        map.put("emoticons/plastic_thing/BE_11.jpg", "{:8_217:}");
        map.put("emoticons/plastic_thing/BE_9.jpg", "{:8_218:}");
        map.put("emoticons/plastic_thing/luison-4.jpg", "{:8_219:}");
        map.put("emoticons/plastic_thing/emoji_5.jpg", "{:8_220:}");
        map.put("emoticons/plastic_thing/luison-2.jpg", "{:8_221:}");
        map.put("emoticons/plastic_thing/emoji_4.jpg", "{:8_222:}");
        map.put("emoticons/plastic_thing/BE_14-1.jpg", "{:8_223:}");
        map.put("emoticons/plastic_thing/BE_2.jpg", "{:8_224:}");
        map.put("emoticons/plastic_thing/emoji_9.jpg", "{:8_225:}");
        map.put("emoticons/plastic_thing/BE_6.jpg", "{:8_226:}");
        map.put("emoticons/plastic_thing/BE_13-1.jpg", "{:8_227:}");
        map.put("emoticons/plastic_thing/BE_16B.jpg", "{:8_228:}");
        map.put("emoticons/plastic_thing/BE_7-1.jpg", "{:8_229:}");
        map.put("emoticons/plastic_thing/luison-1.jpg", "{:8_230:}");
        map.put("emoticons/plastic_thing/BE_13.jpg", "{:8_231:}");
        map.put("emoticons/plastic_thing/BE_8.jpg", "{:8_232:}");
        map.put("emoticons/plastic_thing/sailormoon-1.jpg", "{:8_233:}");
        map.put("emoticons/plastic_thing/emoji_1.jpg", "{:8_234:}");
        map.put("emoticons/plastic_thing/BE_10-1.jpg", "{:8_235:}");
        map.put("emoticons/plastic_thing/BE_4.jpg", "{:8_236:}");
        map.put("emoticons/plastic_thing/BE_3.jpg", "{:8_237:}");
        map.put("emoticons/plastic_thing/emoji_10.jpg", "{:8_238:}");
        map.put("emoticons/plastic_thing/emoji_2.jpg", "{:8_239:}");
        map.put("emoticons/plastic_thing/BE_17-1.jpg", "{:8_240:}");
        map.put("emoticons/plastic_thing/luison-3.jpg", "{:8_241:}");
        map.put("emoticons/plastic_thing/BE_16-1.jpg", "{:8_242:}");
        map.put("emoticons/plastic_thing/BE_20.jpg", "{:8_243:}");
        map.put("emoticons/plastic_thing/luison-5.jpg", "{:8_244:}");
        map.put("emoticons/plastic_thing/BE_11-1.jpg", "{:8_245:}");
        map.put("emoticons/mandycat/emoji_mandy6.png", "{:9_248:}");
        map.put("emoticons/mandycat/emoji_mandy5.png", "{:9_249:}");
        map.put("emoticons/mandycat/emoji_mandy10.png", "{:9_250:}");
        map.put("emoticons/mandycat/emoji_mandy4.png", "{:9_251:}");
        map.put("emoticons/mandycat/emoji_mandy8.png", "{:9_252:}");
        map.put("emoticons/mandycat/emoji_mandy1.png", "{:9_253:}");
        map.put("emoticons/mandycat/emoji_mandy9.png", "{:9_254:}");
        map.put("emoticons/mandycat/emoji_mandy3.png", "{:9_255:}");
        map.put("emoticons/mandycat/emoji_mandy2.png", "{:9_256:}");
        map.put("emoticons/mandycat/emoji_mandy7.png", "{:9_257:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei17.png", "{:10_258:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei14.png", "{:10_259:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei6.png", "{:10_260:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei13.png", "{:10_261:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei1.png", "{:10_262:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei9.png", "{:10_263:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei15.png", "{:10_264:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei3.png", "{:10_265:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei8.png", "{:10_266:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei20.png", "{:10_267:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei18.png", "{:10_268:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei16.png", "{:10_269:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei10.png", "{:10_270:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei11.png", "{:10_271:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei7.png", "{:10_272:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei2.png", "{:10_273:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei5.png", "{:10_274:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei12.png", "{:10_275:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei19.png", "{:10_276:}");
        map.put("emoticons/tseasaipei/emoji_tsesaipei4.png", "{:10_277:}");
    }

    /** The smiley code of an emoticon asset, shown in a text field as its picture. */
    static CharSequence emoticon(Context c, String path) {
        // The span text is the code itself, so commentfield.getText() still yields ":)" and the
        // like for sending, while the ImageSpan only changes how it is drawn.
        SpannableString code = new SpannableString(map.get(path));
        try {
            // A missing asset or a stream that cannot be decoded throws inside the try. The code
            // is then returned as plain text without a picture.
            Drawable d = Drawable.createFromStream(c.getAssets().open(path), path);
            float density = c.getResources().getDisplayMetrics().density;
            // Scales the intrinsic size to screen pixels. For example, a 20×20 GIF at density 2.0
            // gets bounds of 40×40.
            d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * density), (int) (d.getIntrinsicHeight() * density));
            code.setSpan(new ImageSpan(d), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        return code;
    }

    /**
     * A message's HTML for a WebView: the page's own script (before the content div) still runs and
     * its pictures still call Android.showimg, but no other script in the text that users wrote runs.
     */
    static String ownscriptonly(String html) {
        // If the content div is absent, indexOf gives -1 and Math.max turns it into 0, so the
        // policy tag goes at the very start and governs the whole document. Otherwise it lands
        // just before `<div id="content">`.
        int content = Math.max(0, html.indexOf("<div id=\"content\">"));
        return html.substring(0, content) + "<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'unsafe-hashes' "
                + "'sha256-cJq+BseyzFio/PtC43cXL0bfoE4W6qzqBA1FtiIGa8k='\">" + html.substring(content); // the hash of "Android.showimg(this.src)"
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_inbox_message, container, false);

        // These fields are static and keep the previous instance's values, so they must be zeroed
        // before getinboxjson's results are counted and dated.
        initint = 0;
        datesep = "";
        initboo = true;
        page = 0;

        context = rootView.getContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "userprofile", Context.MODE_PRIVATE);
        // Empty defaults apply when nothing is stored. In that case myid matches no real sender
        // id.
        myid = prefs.getString("userid", "");
        usertoken = prefs.getString("token","");

        messagecontentlin = (LinearLayout) rootView.findViewById(R.id.messagecontentlin);
        messloadspinner = (LinearLayout) rootView.findViewById(R.id.messloadspinner);
        // onPostExecute is posted to the main thread, which is still running this method. The
        // result is therefore handled only after sclmes, popupWindow and the listeners below have
        // been set up.
        new getinboxjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        sclmes = (ScrollView) rootView.findViewById(R.id.mesxcroll);

        parentLayout = (LinearLayout) rootView.findViewById(R.id.list_parentemoinb);
        emoticonsCover = (LinearLayout) rootView.findViewById(R.id.footer_for_emoticons);
        // Inflated without a parent because enablePopUpView makes it the content of the
        // PopupWindow.
        popUpView = inflater.inflate(R.layout.emoticons_popup, null);

        // Seeds keyboardHeight from a resource until checkKeyboardHeight measures the real
        // keyboard. It runs before enablePopUpView, so the popup is first created at this height.
        changeKeyboardHeight((int) getResources().getDimension(R.dimen.keyboard_height));

        final ImageView emoBtn = (ImageView) rootView.findViewById(R.id.emoticons_button);
        emoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // popupWindow is created by enablePopUpView later in this method, but clicks can
                // only arrive after onCreateView returns.
                if (!popupWindow.isShowing()) {

                    popupWindow.setHeight(keyboardHeight);

                    // emoticonsCover is sized to keyboardHeight by changeKeyboardHeight. With the
                    // keyboard down, the cover reserves that space at the bottom; with the
                    // keyboard up, its space is already taken and the cover is hidden.
                    if (isKeyBoardVisible) {
                        emoticonsCover.setVisibility(View.GONE);
                    } else {
                        emoticonsCover.setVisibility(View.VISIBLE);
                    }
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

                } else {
                    popupWindow.dismiss();
                }
            }
        });

        messagecontentlin.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                if ((left == 0 && top == 0 && right == 0 && bottom == 0)) {
                    return;
                }

                if (!initboo)
                    return;
                sclmes.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });

        commentfield = (EditText) rootView.findViewById(R.id.commentfield);
        // Focusing the field closes the emoticon popup and its cover so the soft keyboard takes
        // their place, and clears initboo.
        commentfield.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    initboo = false;
                    emoticonsCover.setVisibility(View.GONE);
                    popupWindow.dismiss();

                }
            }
        });
        // Starts unfocused, so the focus listener first fires when the user taps the field.
        commentfield.clearFocus();

        btnsend = (TextView) rootView.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String infotxt = commentfield.getText().toString().trim();
                // 0.5f is exact in binary, so this float-to-double comparison matches what
                // sendcomment sets.
                if (btnsend.getAlpha() == 0.5)
                    return;
                // The text is trimmed first, so a field holding only spaces sends nothing.
                if (!infotxt.equals("")) {
                    // The serial executor runs sends one after another in tap order, while the
                    // fetch tasks share the thread pool.
                    new sendcomment().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        });

        MainActivity2.changepage("contentmessage", "");

        MainActivity2.top_menu_text.setText(username);
        MainActivity2.splayout.setVisibility(View.GONE);

        // enablePopUpView must run before checkKeyboardHeight, because the global-layout listener
        // may call popupWindow.dismiss on its first pass.
        super.onCreateView(inflater, container, savedInstanceState);
        enablePopUpView();
        checkKeyboardHeight(parentLayout);
        enableFooterView();


        return rootView;
    }

    static ScrollView sclmes;

    /**
     * Loads the newest page (limit=10) for the conversation and hands it to setitemmessage. A
     * failure of any kind still ends in initchk, so the spinner can go away.
     */
    private class getinboxjson extends
            AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            String jsonc = "";

            try {
                URL url;
                InputStream is = null;
                BufferedInputStream bis = null;
                ByteArrayOutputStream buf = null;
                String checksum = "";
                try {
                    // If hashing throws, the checksum stays empty and the request is still made.
                    checksum =  MainActivity2.MD5(MainActivity2.devicetoken + "fongcheung");
                } catch (Exception e) {
                }
                // Reads are keyed by MainActivity2.devicetoken. The token and ids are concatenated
                // into the query without encoding.
                url = new URL( context.getResources().getString(R.string.server_add) + "/api.php?mod=user.get_pm_by_token&token=" + MainActivity2.devicetoken + "&checksum=" + checksum + "&subop=view&touid=" + userid + "&limit=10");
                is = url.openConnection().getInputStream();
                bis = new BufferedInputStream(is);

                buf = new ByteArrayOutputStream();
                int result;
                byte[] data = new byte[50];
                // Copies the response in 50-byte chunks until read returns -1 at end of stream.
                while ((result = bis.read(data, 0, data.length)) != -1) {

                    buf.write(data, 0, result);
                }
                // Decodes with the platform default charset.
                jsonc = new String(buf.toByteArray());
                is.close();
                bis.close();

            } catch (IOException e) {
                // On an I/O error, jsonc stays "". new JSONObject("") then throws in onPostExecute
                // and takes the initchk path.
                Log.d("inboxjson error", "Error: " + e);
            }
            return jsonc;

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jobj = new JSONObject( result);
                inboxarray = jobj.getJSONArray("data");
                // page comes back as a string field and is parsed. A non-numeric value throws
                // NumberFormatException, which this catch does not handle.
                page = Integer.parseInt(jobj.getString("page"));

                // An empty data array throws here after inboxarray has already been replaced.
                // initchk then counts 1 >= 0 and reveals the empty list.
                JSONObject jobjj = inboxarray.getJSONObject(0);
                lastpid = jobjj.getString("pmid");
                setitemmessage();
            } catch (JSONException e) {
                initchk();
            }

        }

    }

    /**
     * The number of messages finished so far. A text bubble counts as soon as it is built; a
     * WebView bubble counts when its page finishes loading.
     */
    static int initint;
    /**
     * The "d MMM, y" date of the last message placed. It is kept across pages so a header can be
     * added where one page's dates meet the next.
     */
    static String datesep;
    /**
     * Set true when the view is created and while a send starts; cleared when the field gains
     * focus or older messages are requested.
     */
    static boolean initboo;
    /**
     * The server's page value from the latest fetch. Above 1, setitemmessage adds the load-more
     * row; getmoremessage sends it back.
     */
    static int page;

    /**
     * Walks inboxarray from the last index to 0, inserting every bubble at position 0, so the
     * entry at index 0 ends up on top of the list.
     */
    public void setitemmessage(){
        for (int i = inboxarray.length() - 1; i >= 0; i--) {
            JSONObject jobjj = null;

            String inmsgtxt = "";

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = mInflater.inflate(R.layout.inboxmessageitem, null);

            WebView messageweb = (WebView) itemView.findViewById(R.id.messageweb);
            TextView inboxdatelinetxt = (TextView) itemView.findViewById(R.id.inboxdateline);

            LinearLayout inlin = (LinearLayout) itemView.findViewById(R.id.messagebglin);
            TextView tempmes = (TextView) itemView.findViewById(R.id.messagetxt);

            int width = context.getResources().getDisplayMetrics().widthPixels;
            // Text bubbles are capped at two thirds of the screen width, for example 720 px on a
            // 1080 px wide screen.
            tempmes.setMaxWidth((int) (width * 2.0f / 3.0f));

            try {

                jobjj = inboxarray.getJSONObject(i);

                String dateline = jobjj.getString("dateline");
                String inmsgfromidtxt = jobjj.getString("msgfromid");
                String messagetxt = jobjj.getString("message");

                // Empty only for the first message after onCreateView. Seeding it with that
                // message's own date avoids a header below the newest bubble.
                if (datesep.equals("")) {
                    datesep = getDate(Long.parseLong(dateline),
                            "d MMM, y");
                }
                // When the date changes, the header carries the previous datesep, the day of the
                // bubbles just placed beneath it. For example, with two messages from day B
                // followed by one from day A, a "day B" header goes above the day B pair before
                // the day A bubble goes on top.
                if (!(getDate(Long.parseLong(dateline),
                        "d MMM, y")).equals(datesep)) {
                    View itemView1 = mInflater.inflate(
                            R.layout.tempdatesep, null);
                    TextView inboxdatesep = (TextView) itemView1
                            .findViewById(R.id.inboxdateseptxt);
                    inboxdatesep.setText(datesep);
                    messagecontentlin.addView(itemView1, 0);
                }

                datesep = getDate(Long.parseLong(dateline), "d MMM, y");

                // Plain text rendering is used only when there is no iframe, no `<img style=` or
                // `<img id`, no GIF under the server smiley path, and every image carries
                // smilieid. Everything else goes to a WebView.
                if (messagetxt.contains("<img style=")
                        || messagetxt.contains("<img id")
                        || messagetxt.contains("<iframe")
                        || (messagetxt.contains("/static/image/smiley/") && messagetxt
                        .contains(".gif"))
                        || (messagetxt.contains("<img") && !messagetxt
                        .contains("smilieid"))) {

                    messageweb.setBackgroundColor(0x00000000);
                    // Scripts are enabled for the page's own code and its Android bridge.
                    // ownscriptonly limits which scripts in the message may run.
                    messageweb.getSettings().setJavaScriptEnabled(true);
                    // A WebView bubble is counted by initchk only when its page has finished
                    // loading.
                    messageweb.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            initchk();
                        }
                    });
                    messageweb.addJavascriptInterface(new WebAppInterface(
                            context, messageweb), "Android");
                    messageweb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    messageweb.getSettings().setRenderPriority(
                            WebSettings.RenderPriority.HIGH);

                    // Using the server address as base URL lets relative image and script paths in
                    // the message resolve against the server.
                    messageweb.loadDataWithBaseURL( getResources().getString(R.string.server_add), ownscriptonly(messagetxt), "text/html", "UTF-8", null);
                    messageweb.setVisibility(View.VISIBLE);
                } else {
                    Html.ImageGetter imgGetter2 = new Html.ImageGetter() {

                        @Override
                        public Drawable getDrawable(String source) {

                            // Relative sources are first given the server prefix, but only the
                            // part after the smiley directory is used below.
                            if (!source.contains("http"))
                                source = getResources().getString(R.string.server_add) + source;
                            Drawable d = null;
                            AssetManager mngr = context.getAssets();
                            InputStream in = null;

                            // smileys are bundled as assets under the same relative path
                            String emoticonsPath=  source.substring(source.indexOf("/static/image/smiley/") + 21);
                            // 21 is the length of "/static/image/smiley/". For example,
                            // ".../static/image/smiley/default/smile.gif" becomes
                            // "emoticons/default/smile.gif".
                            String path = "emoticons/"+emoticonsPath;
                            try {
                                in = mngr.open(path);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            d = Drawable.createFromStream(in, "icon");

                            try {
                                float scale = getResources()
                                        .getDisplayMetrics().density;
                                // applyDimension already multiplies by density, and the result is
                                // multiplied by scale again. A 20 px wide smiley at density 2.0
                                // becomes 80×80, square because the width is used for both sides.
                                int size = (int) (TypedValue
                                        .applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                d.getIntrinsicWidth(),
                                                getResources()
                                                        .getDisplayMetrics()) * scale);
                                d.setBounds(0, 0, size, size);
                            } catch (Exception e) {

                            }


                            return d;
                        }
                    };
                    // 18 is the length of `<div id="content">`, so only the text between that tag
                    // and the last `</div>` is kept. For example, `<div id="content">hi</div>`
                    // yields "hi".
                    inmsgtxt = messagetxt.substring(
                            messagetxt.indexOf("<div id=\"content\">") + 18,
                            messagetxt.lastIndexOf("</div>"));
                    tempmes.setText(Html.fromHtml(inmsgtxt,
                            imgGetter2, null));
                    tempmes.setVisibility(View.VISIBLE);
                    ((LinearLayout) tempmes.getParent())
                            .setVisibility(View.VISIBLE);
                    // A TextView is ready at once, so it is counted immediately rather than on a
                    // load callback.
                    initchk();
                }

                inboxdatelinetxt.setText(getDate(Long.parseLong(dateline),
                        "h:mm a"));

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inlin
                        .getLayoutParams();
                // Own messages get the right-aligned outgoing balloon; all others are left-aligned
                // as incoming.
                if (inmsgfromidtxt.equals(myid)) {
                    params.gravity = Gravity.RIGHT;
                    inlin.setBackgroundResource(R.drawable.balloon_outgoing_normal);
                } else {
                    params.gravity = Gravity.LEFT;
                    inlin.setBackgroundResource(R.drawable.balloon_incoming_normal);
                }
                inlin.setLayoutParams(params);

            } catch (Exception e) {
                initchk(); // a message that cannot be shown still counts, so the list appears
            }

            messagecontentlin.addView(itemView, 0);

            // After the topmost (index 0) bubble is inserted, the load-more row goes above it, but
            // only when the server reports page above 1.
            if (i == 0) {
                View itemView1 = mInflater
                        .inflate(R.layout.tempfetchpage, null);
                TextView getmoremestxt = (TextView) itemView1
                        .findViewById(R.id.getmoremestxt);
                getmoremestxt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The row hides itself so one tap starts one request. The empty
                        // ProgressBar array satisfies the task's varargs.
                        getmoremestxt.setVisibility(View.GONE);
                        new getmoremessage()
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        new ProgressBar[0]);
                    }
                });
                if (page > 1) {
                    messagecontentlin.addView(itemView1, 0);
                }
            }

        }
    }

    /**
     * Once initint reaches inboxarray's length, this shows the list, scrolls to the bottom and
     * hides the spinner. initint is reset only in onCreateView, so after an older page arrives the
     * test already holds (for example 11 >= 10), and every call scrolls down again.
     */
    private void initchk(){
        initint++;
        if (initint >= inboxarray.length()) {
            messagecontentlin.setVisibility(View.VISIBLE);
            sclmes.post(new Runnable() {
                public void run() {
                    // Posted so the scroll runs after the newly added children have been laid out.
                    sclmes.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            messloadspinner.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the typed text with usertoken. On success it appends the message HTML returned by the
     * server as an outgoing bubble; on failure it puts the text back into the field.
     */
    private class sendcomment extends AsyncTask<String, String, String> {


        String messagetxt = "";
        ProgressBar tempp;

        @Override
        protected void onPreExecute() {
            // A spinner appended at the bottom stands in for the message until the reply arrives.
            // onPostExecute hides it.
            tempp = new ProgressBar(context);
            messagecontentlin.addView(tempp, messagecontentlin.getChildCount());
            sclmes.post(new Runnable() {
                public void run() {
                    sclmes.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            initboo = true;
            if (btnsend.getAlpha() == 0.5)
                return;
            // Marks a send as running; onPostExecute restores full alpha after both success and
            // failure.
            btnsend.setAlpha(0.5f);
            // The text is read and cleared here on the UI thread, because doInBackground may not
            // touch views. The copy in messagetxt lets failures restore it.
            messagetxt = commentfield.getText().toString().trim();
            commentfield.setText("");
            commentfield.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentfield.getWindowToken(), 0);

        }

        @Override
        protected String doInBackground(String... params) {


            String jsonc = "";

            try {
                URL url;
                InputStream is = null;
                BufferedInputStream bis = null;
                ByteArrayOutputStream buf = null;
                String checksum = "";
                try {

                    checksum = MainActivity2.MD5(MainActivity2.devicetoken + "fongcheung");
                } catch (Exception e) {
                }
                // The message is URL-encoded as UTF-8, so "a b" becomes "a+b" and ":)" becomes
                // "%3A%29".
                url = new URL( context.getResources().getString(R.string.server_add) + "/api.php?mod=user.send_pm_by_token&token=" + usertoken + "&message="+ URLEncoder.encode(messagetxt,"UTF-8")+"&touid=" + userid + "&checksum=" + checksum + "&subop=view");
                is = url.openConnection().getInputStream();
                bis = new BufferedInputStream(is);

                buf = new ByteArrayOutputStream();
                int result;
                byte[] data = new byte[50];
                while ((result = bis.read(data, 0, data.length)) != -1) {
                    buf.write(data, 0, result);
                }
                jsonc = new String(buf.toByteArray());
                is.close();
                bis.close();

            } catch (IOException e) {
                Log.d("newsjson error", "Error: " + e);
            }
            return jsonc;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jobj = new JSONObject(result);

                // Only the string "yes" counts as sent. Any other value shows the server's error
                // text.
                if (jobj.getString("success").equals("yes")) {
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View itemView = mInflater.inflate(R.layout.inboxmessageitem, null);
                    WebView messageweb = (WebView) itemView.findViewById(R.id.messageweb);
                    TextView inboxdatelinetxt = (TextView) itemView.findViewById(R.id.inboxdateline);
                    LinearLayout inlin = (LinearLayout) itemView.findViewById(R.id.messagebglin);

                    int width = context.getResources().getDisplayMetrics().widthPixels;
                    messageweb.setBackgroundColor(0x00000000);
                    messageweb.getSettings().setJavaScriptEnabled(true);
                    messageweb.addJavascriptInterface(new WebAppInterface(context, messageweb), "Android");
                    messageweb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    messageweb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    // The bubble shows the HTML returned by the server, not the typed text. No
                    // onPageFinished hook is set because the list is already visible.
                    messageweb.loadDataWithBaseURL( context.getResources().getString(R.string.server_add), ownscriptonly(jobj.getString("message")), "text/html", "UTF-8", null);
                    messageweb.setVisibility(View.VISIBLE);
                    ((LinearLayout) messageweb.getParent()).setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inlin.getLayoutParams();
                    params.gravity = Gravity.RIGHT;
                    inlin.setBackgroundResource(R.drawable.balloon_outgoing_normal);
                    inlin.setLayoutParams(params);
                    // The time label comes from the device clock, formatted in English, rather
                    // than from a server dateline.
                    inboxdatelinetxt.setText(new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date()));
                    // Appended after the placeholder spinner, at the current end of the list.
                    messagecontentlin.addView(itemView, messagecontentlin.getChildCount());
                    sclmes.post(new Runnable() {
                        public void run() {
                            sclmes.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    commentfield.setText(messagetxt);
                    Toast.makeText(context.getApplicationContext(), jobj.getString("error"), Toast.LENGTH_LONG).show();
                }
                // The placeholder is only hidden, so it stays in messagecontentlin as a GONE
                // child.
                tempp.setVisibility(View.GONE);
            } catch (Exception e) {
                // not sent: the text goes back into the field
                tempp.setVisibility(View.GONE);
                // Reached on malformed JSON or a missing field. The same restore is done as for a
                // server-reported error.
                commentfield.setText(messagetxt);
                Toast.makeText(context.getApplicationContext(), "The message could not be sent.", Toast.LENGTH_LONG).show();
            }
            btnsend.setAlpha(1.0f);
        }

    }

    /**
     * Appends the single newest message of the conversation. With an empty ProgressBar array,
     * getnewfrompush keeps fromme false and draws it as incoming.
     */
    public void setlastmsg() {
        new getnewfrompush()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new ProgressBar[]{});
    }

    private class getnewfrompush extends
            AsyncTask<ProgressBar, String, String> {


        ProgressBar tempp;
        boolean fromme = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(ProgressBar... params) {

            // Only when a ProgressBar is passed is the message treated as the user's own, and that
            // bar is removed once the bubble is ready.
            if (params.length > 0) {
                fromme = true;
                tempp = params[0];
            }
            String jsonc = "";

            try {
                URL url;
                InputStream is = null;
                BufferedInputStream bis = null;
                ByteArrayOutputStream buf = null;
                String checksum = "";
                try {

                    checksum =  MainActivity2.MD5(MainActivity2.devicetoken + "fongcheung");
                } catch (Exception e) {
                }
                url = new URL(context.getResources().getString(R.string.server_add)
                        + "/api.php?mod=user.get_pm_by_token&token="
                        + MainActivity2.devicetoken + "&checksum=" + checksum + "&subop=view&touid="
                        + userid + "&limit=1");
                is = url.openConnection().getInputStream();
                bis = new BufferedInputStream(is);

                buf = new ByteArrayOutputStream();
                int result;
                byte[] data = new byte[50];
                while ((result = bis.read(data, 0, data.length)) != -1) {
                    buf.write(data, 0, result);
                }
                jsonc = new String(buf.toByteArray());
                is.close();
                bis.close();

            } catch (IOException e) {
                Log.d("inboxjson error", "Error: " + e);
            }
            return jsonc;

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jobj = new JSONObject(result);
                JSONArray dataarray = jobj.getJSONArray("data");
                page = Integer.parseInt(jobj.getString("page"));

                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View itemView = mInflater.inflate(R.layout.inboxmessageitem,
                        null);
                WebView messageweb = (WebView) itemView
                        .findViewById(R.id.messageweb);
                TextView inboxdatelinetxt = (TextView) itemView
                        .findViewById(R.id.inboxdateline);
                LinearLayout inlin = (LinearLayout) itemView
                        .findViewById(R.id.messagebglin);
                TextView tempmes = (TextView) itemView
                        .findViewById(R.id.messagetxt);

                int width = context.getResources().getDisplayMetrics().widthPixels;
                tempmes.setMaxWidth((int) (width * 2.0f / 3.0f));

                JSONObject jobjj = null;

                try {
                    // Takes the last element of data, which for limit=1 is the one message
                    // returned.
                    jobjj = dataarray.getJSONObject(dataarray.length() - 1);

                    String dateline = jobjj.getString("dateline");
                    String inmsgfromidtxt = jobjj.getString("msgfromid");
                    String messagetxt = jobjj.getString("message");

                    // Updates datesep so later page logic sees this message's day. No date header
                    // is inserted here.
                    datesep = getDate(Long.parseLong(dateline), "d MMM, y");

                    // Any `<img ` tag sends the message to a WebView. Otherwise the text starts at
                    // `</script>` when present, so the script's body is left out; with no script
                    // tag, Math.max(0, -1) keeps the whole string.
                    if (messagetxt.indexOf("<img ")==-1) {

                        tempmes.setText(Html.fromHtml(messagetxt.substring(Math.max(0, messagetxt.indexOf("</script>")))));
                        tempmes.setVisibility(View.VISIBLE);
                        ((LinearLayout) tempmes.getParent()).setVisibility(View.VISIBLE);
                        initchk();
                    } else {
                        messageweb.setBackgroundColor(0x00000000);
                        messageweb.getSettings().setJavaScriptEnabled(true);
                        messageweb.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                initchk();
                            }
                        });
                        messageweb.addJavascriptInterface(new WebAppInterface(
                                context, messageweb), "Android");
                        messageweb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        messageweb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                        messageweb.loadDataWithBaseURL( getResources().getString(R.string.server_add), ownscriptonly(messagetxt), "text/html", "UTF-8", null);
                        messageweb.setVisibility(View.VISIBLE);
                    }

                    inboxdatelinetxt.setText(getDate(Long.parseLong(dateline),
                            "h:mm a"));

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inlin
                            .getLayoutParams();
                    if (fromme) {
                        params.gravity = Gravity.RIGHT;
                        inlin.setBackgroundResource(R.drawable.balloon_outgoing_normal);
                        messagecontentlin.removeView(tempp);
                    } else {
                        params.gravity = Gravity.LEFT;
                        inlin.setBackgroundResource(R.drawable.balloon_incoming_normal);
                    }
                    inlin.setLayoutParams(params);

                } catch (Exception e) {

                }

                // An index of -1 appends at the end of the list, under the newest bubble.
                messagecontentlin.addView(itemView, -1);

                sclmes.post(new Runnable() {
                    public void run() {
                        sclmes.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

            } catch (JSONException e) {

            }
        }
    }

    /**
     * Fetches the next older page using page and lastpid. The result replaces inboxarray, and
     * setitemmessage stacks it above the bubbles already shown.
     */
    private class getmoremessage extends
            AsyncTask<ProgressBar, String, String> {

        @Override
        protected void onPreExecute() {
            initboo = false;
            messloadspinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(ProgressBar... params) {

            String jsonc = "";

            try {
                URL url;
                InputStream is = null;
                BufferedInputStream bis = null;
                ByteArrayOutputStream buf = null;
                String checksum = "";
                try {

                    checksum =  MainActivity2.MD5(MainActivity2.devicetoken + "fongcheung");
                } catch (Exception e) {
                }
                url = new URL( context.getResources().getString(R.string.server_add) + "/api.php?mod=user.get_pm_by_token&token=" + MainActivity2.devicetoken + "&checksum=" + checksum + "&subop=view&touid=" + userid + "&limit=10&page=" + page + "&lastpid=" + lastpid );
                is = url.openConnection().getInputStream();
                bis = new BufferedInputStream(is);

                buf = new ByteArrayOutputStream();
                int result;
                byte[] data = new byte[50];
                while ((result = bis.read(data, 0, data.length)) != -1) {
                    buf.write(data, 0, result);
                }
                jsonc = new String(buf.toByteArray());
                is.close();
                bis.close();

            } catch (IOException e) {
                Log.d("inboxjson error", "Error: " + e);
            }
            return jsonc;

        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden before parsing, so the spinner also disappears when the response cannot be
            // used.
            messloadspinner.setVisibility(View.GONE);
            try {
                JSONObject jobj = new JSONObject(result);
                inboxarray = jobj.getJSONArray("data");
                page = Integer.parseInt(jobj.getString("page"));
                // Advances lastpid to the new page's first entry, which will be the top bubble
                // after setitemmessage runs.
                JSONObject jobjj = inboxarray.getJSONObject(0);
                lastpid = jobjj.getString("pmid");
                setitemmessage();
            } catch (JSONException e) {



            }
        }
    }

    //-----------------------------------------emoticons view

    private LinearLayout parentLayout;
    /**
     * A spacer below the input row, sized to keyboardHeight. It holds the keyboard's space while
     * the emoticon popup is open without the keyboard.
     */
    private LinearLayout emoticonsCover;
    /**
     * Created unfocusable in enablePopUpView, so commentfield keeps input focus while it is shown.
     */
    private PopupWindow popupWindow;
    private View popUpView;

    /**
     * The last measured soft-keyboard height in pixels, always above 100 once set by
     * changeKeyboardHeight. The popup takes this height each time it opens.
     */
    private int keyboardHeight;
    /**
     * Updated on every global layout; it decides whether the cover is shown when the popup opens.
     */
    private boolean isKeyBoardVisible;

    /**
     * Tapping the field while the popup is open closes it, leaving room for the soft keyboard.
     */
    private void enableFooterView() {

        commentfield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (popupWindow.isShowing()) {

                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * The hidden-height value from the previous global layout, used to notice the keyboard
     * closing.
     */
    int previousHeightDifference = 0;

    /**
     * Measures how much of the root view the visible frame leaves out at the bottom. For example,
     * a 1920 px root with a frame bottom of 1100 gives 820, treated as an open keyboard of that
     * height.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentLayout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom);

                // A drop of more than 50 px since the last layout, such as 820 to 0, means the
                // keyboard closed, so the popup is closed too.
                if (previousHeightDifference - heightDifference > 50) {

                    popupWindow.dismiss();
                }

                if (heightDifference > 100) {

                    isKeyBoardVisible = true;
                    // Resizes only when the measured height changed, avoiding a new layout pass on
                    // every callback.
                    if (previousHeightDifference != heightDifference) {
                        changeKeyboardHeight(heightDifference);
                    }

                } else {

                    isKeyBoardVisible = false;
                }

                previousHeightDifference = heightDifference;

            }
        });

    }

    /**
     * Heights of 100 px or less are ignored, so a closed keyboard or small inset never shrinks the
     * popup or cover. A new height reaches the popup when it is next shown.
     */
    private void changeKeyboardHeight(int height) {

        if (height > 100) {

            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsCover.setLayoutParams(params);
        }
    }

    private void enablePopUpView() {

        final ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        // Keeps up to four pages on each side of the current one attached.
        pager.setOffscreenPageLimit(4);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

                // arg0 is the position of the leftmost visible page, so during a swipe the
                // highlighted icon follows that page. Positions above 4 leave all icons dimmed.
                ImageView emocat1 = (ImageView) popUpView.findViewById(R.id.emocat1);
                ImageView emocat2 = (ImageView) popUpView.findViewById(R.id.emocat2);
                ImageView emocat3 = (ImageView) popUpView.findViewById(R.id.emocat3);
                ImageView emocat4 = (ImageView) popUpView.findViewById(R.id.emocat4);
                ImageView emocat5 = (ImageView) popUpView.findViewById(R.id.emocat5);

                emocat1.setAlpha(0.3f);
                emocat2.setAlpha(0.3f);
                emocat3.setAlpha(0.3f);
                emocat4.setAlpha(0.3f);
                emocat5.setAlpha(0.3f);

                switch (arg0) {
                    case 0:
                        emocat1.setAlpha(1.0f);
                        break;
                    case 1:
                        emocat2.setAlpha(1.0f);
                        break;
                    case 2:
                        emocat3.setAlpha(1.0f);
                        break;
                    case 3:
                        emocat4.setAlpha(1.0f);
                        break;
                    case 4:
                        emocat5.setAlpha(1.0f);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageSelected(int arg0) {

            }
        });

        ArrayList<String> emolist = new ArrayList<String>();

        try {

            // Lists the entries directly under assets/emoticons. If listing fails, the adapter
            // gets an empty list.
            String[] files = getActivity().getAssets().list("emoticons");

            for (String filename : files) {
                emolist.add("emoticons/" + filename);
            }

        } catch (Exception e) {
        }

        ImageView emocat1 = (ImageView) popUpView.findViewById(R.id.emocat1);

        emocat1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pager.setCurrentItem(0);
            }
        });

        ImageView emocat2 = (ImageView) popUpView.findViewById(R.id.emocat2);

        emocat2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pager.setCurrentItem(1);
            }
        });

        ImageView emocat3 = (ImageView) popUpView.findViewById(R.id.emocat3);

        emocat3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pager.setCurrentItem(2);
            }
        });

        ImageView emocat4 = (ImageView) popUpView.findViewById(R.id.emocat4);

        emocat4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pager.setCurrentItem(3);
            }
        });

        ImageView emocat5 = (ImageView) popUpView.findViewById(R.id.emocat5);

        emocat5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pager.setCurrentItem(4);
            }
        });

        // Passing this as the listener routes emoticon taps to keyClickedIndex.
        pager.setAdapter(new EmoticonsPagerAdapter(getActivity(), emolist, this));

        // Created with keyboardHeight as it stands now, which is the resource value set earlier in
        // onCreateView. The click handler resets the height before each showing.
        popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // Dismissing from any path, including the keyboard listener and the field's
                // handlers, also hides the spacer so the layout expands back.
                emoticonsCover.setVisibility(LinearLayout.GONE);
            }
        });

    }

    @Override
    public void keyClickedIndex(String path,int index) {
            // Inserts at the selection start; index is not used. For example, with "hithere" and
            // the cursor after "hi", the result is "hi:)there", with ":)" drawn as its picture.
            int cursorPosition = commentfield.getSelectionStart();
                commentfield.getText().insert(cursorPosition,emoticon(context, path));


    }


}
