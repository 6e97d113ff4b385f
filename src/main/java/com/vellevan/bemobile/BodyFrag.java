/*
 * Shows one news article: a WebView loading the article page for newsaid sits in the header of a
 * comment list, and shared banner views are moved into that header and the footer. setholder must
 * run first, since onCreateView reads the static like, favourite and id values it stores. Like,
 * favourite and comment actions each send a GET to the server's api.php on a pool thread and parse
 * a JSON reply whose "success" field must be "yes". Only then do they update the views and the
 * shared jsontemp object. getbodycomment refills commentarray, which commentadapter renders row by
 * row.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BodyFrag extends allfrag {
    /**
     * Like and message counts as text, set by setholder and written straight into the header
     * labels.
     */
    static String likeno;
    static String messno;
    static String favno;
    static String object_id;
    /**
     * Article id used in the page, share and comment URLs; object_id is the separate id sent with
     * the like and favourite calls.
     */
    static String newsaid;
    /**
     * Compared with "liked" to light or dim the like icons; it must be non-null before
     * onCreateView, and becomes "liked" after a like the server accepts.
     */
    static String liked;
    /**
     * While true, favourite taps are ignored; a successful favourite reply sets it back to false.
     */
    static boolean favboo;
    /**
     * Compared with "favourited" to set the add button's starting alpha; must be non-null before
     * onCreateView.
     */
    static String favorited;
    /**
     * Static so fblog can reload the page without an instance; it holds the WebView of the most
     * recently created view.
     */
    static WebView tempweb;
    /**
     * The "Sending comment." toast, kept so it can be cancelled once the post succeeds.
     */
    static Toast sending;

    public void onDestroyView() {
        super.onDestroyView();
        // Loading about:blank replaces the article before pausing, so its page stops along with
        // the view; a failure here is only logged.
        try {

            tempweb.loadUrl("about:blank");
            tempweb.onPause();
            tempweb.stopLoading();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Emptying the super-banner holder and the forumros parent frees those shared views, which
        // can have only one parent, for the next onCreateView; errors such as a null field are
        // ignored.
        try {
            bodysuplin.removeAllViews();
        } catch (Exception e) {
        }

        try {
            ((LinearLayout) forumros.getParent()).removeAllViews();
        } catch (Exception e) {
        }


    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_body, container, false);
        // Starts empty so the adapter reports zero rows until getbodycomment replies.
        commentarray = new JSONArray();
        context = rootView.getContext();
        // The URL given to changepage is the same article page the WebView loads below.
        MainActivity2.changepage("body", getResources().getString(R.string.server_add) + "/mobile/news/news_detail.php?aid=" + newsaid + "&mobile_app=yes");

        LayoutInflater inflater2 = getActivity().getLayoutInflater();

        // Header and footer are inflated without a parent because the ListView attaches them
        // itself.
        final View header = inflater2.inflate(R.layout.fragment_body_header, null);
        final View footer = inflater2.inflate(R.layout.banner_hlshowcase, null);

        bodyconlin = (LinearLayout) rootView.findViewById(R.id.bodyconlin);

        imgmessbody = (ImageView) header.findViewById(R.id.imgmessbody);

        // forumros may still sit in an earlier footer; a view with a parent cannot be added again,
        // so its old parent is emptied first, and a missing parent is ignored.
        try {
            ((LinearLayout) forumros.getParent()).removeAllViews();
        } catch (Exception e) {
        }

        LinearLayout hlros = (LinearLayout) footer.findViewById(R.id.hlros);
        hlros.addView(forumros);


        bodycommentlist = (ListView) rootView.findViewById(R.id.bodycommentlist);

        // Header and footer are added before setAdapter; the header then takes list position 0, so
        // the first comment is at position 1.
        bodycommentlist.addHeaderView(header);
        bodycommentlist.addFooterView(footer);

        bodysuplin = (LinearLayout) header.findViewById(R.id.bodysuplin);
        // Same detach step as for forumros, so homelesssuperbanner can be added to bodysuplin.
        try {
            ((LinearLayout) homelesssuperbanner.getParent()).removeAllViews();
        } catch (Exception e) {
        }

        bodysuplin.addView(homelesssuperbanner);


        // tempweb is replaced here, so fblog and onDestroyView act on this view's WebView.
        tempweb = (WebView) header.findViewById(R.id.bodywebv);
        tempweb.setWebViewClient(new WebViewClient() {
            // Links never load inside the article: a Facebook plugin opt-in URL with login_params
            // opens Dialogfblogin, and every other URL opens in PopupActivity; returning true
            // keeps the WebView on the article.
            public boolean shouldOverrideUrlLoading(WebView view, final String url2) {
                if (url2.contains("login_params") && url2.contains("m.facebook.com/v2.0/dialog/plugin.optin?")) {
                    Dialogfblogin dialog = Dialogfblogin.newInstance(url2, "news");

                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    return true;
                }
                Bundle b = new Bundle();
                b.putString("url", url2);
                Intent intent = new Intent(context, PopupActivity.class);
                intent.putExtras(b);
                startActivity(intent);

                return true;
            }
        });

        // JavaScript must be on for the page to call the WebAppInterface object exposed to it as
        // Android.
        tempweb.getSettings().setJavaScriptEnabled(true);
        tempweb.addJavascriptInterface(new WebAppInterface(context, tempweb), "Android");
        tempweb.loadUrl(getResources().getString(R.string.server_add) + "/mobile/news/news_detail.php?aid=" + newsaid + "&mobile_app=yes");
        // Consuming long clicks and disabling them keeps the WebView from starting text selection.
        tempweb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        tempweb.setLongClickable(false);

        txtlike = (TextView) header.findViewById(R.id.bodytxtlike);
        txtmess = (TextView) header.findViewById(R.id.txtmess);
        peoplelike = (TextView) header.findViewById(R.id.peoplelike);

        // The add and heart buttons belong to the activity, not this view, so each new BodyFrag
        // replaces their listeners.
        ImageView btnadd = (ImageView) getActivity().findViewById(R.id.btnadd);
        ImageView heart = (ImageView) getActivity().findViewById(R.id.btnheart);
        final ImageView likedimg = (ImageView) header.findViewById(R.id.bodylikedimg);


        // Alpha doubles as state: 1 means liked or favourited, 0.5 means not, and the like
        // listener and favourite task read these alphas back; a null liked or favorited throws
        // here.
        if (liked.equals("liked")) {
            likedimg.setAlpha(1f);
            heart.setAlpha(1f);
        } else {
            likedimg.setAlpha(0.5f);
            heart.setAlpha(0.5f);
        }

        if (favorited.equals("favourited")) {
            btnadd.setAlpha(1f);
        } else {
            btnadd.setAlpha(0.5f);
        }


        imgmessbody.setAlpha(0.5f);

        txtlike.setText(likeno);
        txtmess.setText(messno);
        peoplelike.setText(likeno + " people likes this.");


        // The fetch starts before the adapter exists, but onPostExecute runs later on the main
        // thread, after commentadapter is assigned below.
        new getbodycomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        commentadapter = new commentadapter();
        bodycommentlist.setAdapter(commentadapter);


        TextView btnsend = (TextView) rootView.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                // Blank or whitespace-only text sends nothing; sendcomment reads and clears the
                // field itself.
                if (!commentfield.getText().toString().trim().equals("")) {

                    new sendcomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });


        SharedPreferences prefs = rootView.getContext().getSharedPreferences(
                "userprofile", Context.MODE_PRIVATE);
        // An empty stored token hides the comment bar, so only users with a saved token can write;
        // sendcomment sends this token.
        usertoken = prefs.getString("token", "");
        LinearLayout commentbar = (LinearLayout) rootView.findViewById(R.id.commentbar);
        if (usertoken.equals("")) {
            commentbar.setVisibility(commentbar.GONE);
        } else {
            commentbar.setVisibility(commentbar.VISIBLE);
        }

        // Assigned after the send listener is set; the field is only read when the button is
        // clicked.
        commentfield = (EditText) rootView.findViewById(R.id.commentfield);


        final View.OnClickListener likelisten = new View.OnClickListener() {
            public void onClick(View v) {
                // Without a device token the user is asked to log in and nothing is sent.
                if (MainActivity2.devicetoken.equals("")) {
                    Toast.makeText(context.getApplicationContext(),
                            "Please Login.",
                            Toast.LENGTH_LONG).show();
                }

                if (MainActivity2.devicetoken.equals("")) {
                    return;
                }
                // No request when already liked by state or by a lit icon; since the icons are lit
                // before sending, this also blocks a second tap while a request is pending.
                if (liked.equals("liked") || likedimg.getAlpha() == 1f) {
                    return;
                }

                // Icons light at once and are dimmed again in onPostExecute if the server does not
                // confirm.
                heart.setAlpha(1f);
                likedimg.setAlpha(1f);

                new AsyncTask<String, String, String>() {
                    protected void onPreExecute() {
                    }

                    protected String doInBackground(
                            String... args) {
                        // An empty string is returned on any IO failure, which then fails JSON
                        // parsing and leaves liked unchanged.
                        String xml = "";
                        try {
                            URL url = new URL(
                                    getResources()
                                            .getString(
                                                    R.string.server_add)
                                            + "/api.php?mod=objects.like" + "&object_id=" + object_id + "&token=" + MainActivity2.devicetoken);

                            URLConnection connection = url
                                    .openConnection();
                            InputStream responseStream = connection.getInputStream();
                            BufferedInputStream responseStreamBuffered = new BufferedInputStream(
                                    responseStream);
                            ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
                            int current = 0;
                            // The body is read in 50-byte chunks into a growing buffer until read
                            // returns -1, then decoded with the platform default charset.
                            byte[] data = new byte[50];
                            while ((current = responseStreamBuffered.read(
                                    data, 0, data.length)) != -1) {
                                byteArrayBuffer.write(data, 0, current);
                            }
                            xml = new String(byteArrayBuffer.toByteArray());
                            responseStream.close();
                            responseStreamBuffered.close();


                        } catch (IOException e) {
                        }
                        return xml;
                    }

                    protected void onPostExecute(String xml) {

                        JSONObject json = null;
                        try {
                            json = new JSONObject(xml);
                            // The shown count is the server's "likes" field, while jsontemp's
                            // count is its own stored value plus one, e.g. "12" becomes "13"; if
                            // that fails, only the jsontemp update is skipped.
                            if (json.getString("success").equals("yes")) {
                                txtlike.setText(json.getString("likes"));
                                peoplelike.setText(json.getString("likes") + " people likes this.");
                                liked = "liked";


                                try {
                                    jsontemp.put("liked", "liked");
                                    jsontemp.put("likes", "" + (Integer.parseInt(jsontemp.getString("likes")) + 1));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                        }
                        // a like that the server did not record can be tried again
                        if (!liked.equals("liked")) {
                            heart.setAlpha(0.5f);
                            likedimg.setAlpha(0.5f);
                        }


                        likedimg.setVisibility(View.VISIBLE);


                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        };

        likedimg.setOnClickListener(likelisten);
        heart.setOnClickListener(likelisten);


        btnadd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (favboo == true) {
                    return;
                }

                if (MainActivity2.devicetoken.equals("")) {
                    Toast.makeText(context.getApplicationContext(),
                            "Please Login.",
                            Toast.LENGTH_LONG).show();
                }

                if (MainActivity2.devicetoken.equals("")) {
                    return;
                }

                new AsyncTask<String, String, String>() {
                    // Holds the suffix chosen in onPreExecute, read again in onPostExecute to undo
                    // a failed toggle.
                    String delete = "";

                    protected void onPreExecute() {

                        // The alpha is flipped first and the new value decides the request: from
                        // 0.5 to 1 adds a favourite with no suffix, from 1 to 0.5 sends
                        // &delete=yes to remove it.
                        if (btnadd.getAlpha() == 0.5) {
                            btnadd.setAlpha(1f);
                        } else {
                            btnadd.setAlpha(0.5f);
                        }

                        delete = btnadd.getAlpha() == 0.5 ? "&delete=yes" : "";


                    }

                    protected String doInBackground(
                            String... args) {
                        String xml = "";
                        try {
                            URL url = new URL(
                                    getResources()
                                            .getString(
                                                    R.string.server_add)
                                            + "/api.php?mod=objects.favourite" + "&object_id=" + object_id + "&token=" + MainActivity2.devicetoken + delete);

                            URLConnection connection = url
                                    .openConnection();
                            InputStream responseStream = connection.getInputStream();
                            BufferedInputStream responseStreamBuffered = new BufferedInputStream(
                                    responseStream);
                            ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
                            int current = 0;
                            byte[] data = new byte[50];
                            while ((current = responseStreamBuffered.read(
                                    data, 0, data.length)) != -1) {
                                byteArrayBuffer.write(data, 0, current);
                            }
                            xml = new String(byteArrayBuffer.toByteArray());
                            responseStream.close();
                            responseStreamBuffered.close();


                        } catch (IOException e) {

                            Log.d("newsjson error", "Error: " + e);
                        }
                        Log.e("AA", "resylt fomr body frag " + xml);
                        return xml;
                    }

                    protected void onPostExecute(String xml) {

                        JSONObject json = null;
                        try {
                            json = new JSONObject(xml);
                            // On success jsontemp's favourited mirrors the button: alpha 0.5
                            // stores an empty string, alpha 1 stores "favourited".
                            if (json.getString("success").equals("yes")) {
                                favboo = false;


                                try {
                                    if (btnadd.getAlpha() == 0.5) {
                                        jsontemp.put("favourited", "");
                                    } else {
                                        jsontemp.put("favourited", "favourited");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (JSONException e) {
                        }
                        // a toggle that the server did not take is undone
                        if (json == null || !json.optString("success").equals("yes")) {
                            // An add (empty delete) returns to 0.5 and a removal returns to 1, the
                            // alpha from before the tap.
                            btnadd.setAlpha(delete.equals("") ? 0.5f : 1f);
                        }


                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        });


        // The activity's splayout is hidden whenever an article is shown.
        if (MainActivity2.splayout.getVisibility() != View.GONE) {
            MainActivity2.splayout.setVisibility(View.GONE);
        }


        ImageView btnedit = (ImageView) getActivity().findViewById(R.id.btnedit);

        btnedit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The popup is anchored at the button's screen x and at its bottom edge within its
                // parent as y.
                int[] location = new int[2];
                view.getLocationOnScreen(location);


                // Get the x, y location and store it in the location[] array
                // location[0] = x, location[1] = y.
                Point point = new Point();
                point.x = location[0];
                point.y = view.getBottom();

                // The share link uses the server_share host rather than server_add and leaves out
                // mobile_app=yes.
                String sharelink = context.getResources().getString(R.string.server_share) + "/mobile/news/news_detail.php?aid=" + newsaid;

                LayoutInflater layoutInflater
                        = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.status_popup_layout, null);

                likepop = (ImageView) popupView.findViewById(R.id.likedpop);
                // likepop is reassigned to the new popup's icon on each tap; the popup is handed
                // likelisten, the current liked value and the article id.
                showStatusPopup(context, popupView, point, sharelink, liked, newsaid, likelisten, btnedit);

            }
        });


        return rootView;
    }

    /**
     * Reloads whatever page tempweb shows now; a BodyFrag view must have been created first.
     */
    public static void fblog() {
        tempweb.loadUrl(tempweb.getUrl());
    }

    Context context;
    static EditText commentfield;
    ListView bodycommentlist;
    static LinearLayout bodyconlin;
    TextView peoplelike;
    static LinearLayout bodysuplin;
    JSONArray commentarray;
    TextView txtlike;
    TextView txtmess;
    /**
     * Read from the "userprofile" preferences in onCreateView and used for comments; like and
     * favourite send MainActivity2.devicetoken instead.
     */
    static String usertoken;
    ImageView imgmessbody;
    commentadapter commentadapter;
    /**
     * The object passed to setholder; accepted likes and favourites write "liked", "likes" and
     * "favourited" into it.
     */
    static JSONObject jsontemp;
    ImageView likepop;


    /**
     * Call before the fragment's view is created, because onCreateView reads liked, favorited,
     * newsaid and object_id; ptemp is kept by reference, so later writes reach the caller's
     * object.
     */
    public void setholder(String plike, String pmess, String pfav, String paid, String pid, String pliked, String pfavorited, JSONObject ptemp) {
        likeno = plike;
        messno = pmess;
        favno = pfav;
        object_id = pid;
        newsaid = paid;
        favorited = pfavorited;
        liked = pliked;
        jsontemp = ptemp;
    }


    /**
     * Posts the trimmed field text with the saved usertoken; the field is cleared up front and
     * refilled if the post fails.
     */
    private class sendcomment extends AsyncTask<String, String, String> {
        String sdcomm = "";

        protected void onPreExecute() {
            // The text is captured on the main thread before clearing, so doInBackground sends
            // what was typed.
            sdcomm = commentfield.getText().toString().trim();
            commentfield.setText("");
            sending = Toast.makeText(context.getApplicationContext(),
                    "Sending comment.",
                    Toast.LENGTH_SHORT);
            sending.show();
            commentfield.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentfield.getWindowToken(), 0);

        }

        protected String doInBackground(
                String... args) {
            String xml = "";
            try {
                // The message is URL-encoded as UTF-8 so spaces and symbols survive the query
                // string.
                URL url = new URL(
                        getResources()
                                .getString(
                                        R.string.server_add)
                                + "/api.php?mod=article.post_comment_by_token"
                                + "&token=" + usertoken + "&message=" + URLEncoder.encode(sdcomm, "UTF-8") + "&aid=" + newsaid);

                URLConnection connection = url
                        .openConnection();
                InputStream responseStream = connection.getInputStream();
                BufferedInputStream responseStreamBuffered = new BufferedInputStream(
                        responseStream);
                ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
                int current = 0;
                byte[] data = new byte[50];
                while ((current = responseStreamBuffered.read(
                        data, 0, data.length)) != -1) {
                    byteArrayBuffer.write(data, 0, current);
                }
                xml = new String(byteArrayBuffer.toByteArray());
                responseStream.close();
                responseStreamBuffered.close();


            } catch (IOException e) {

                Log.d("newsjson error", "Error: " + e);
            }


            return xml;
        }

        protected void onPostExecute(String xml) {

            JSONObject json = null;
            try {
                json = new JSONObject(xml);
                // On success the list is fetched again after a one-second pause and scrolled so
                // position 1, the first comment under the header, sits at the top.
                if (json.getString("success").equals("yes")) {
                    Log.i("emplogtest2", "begin");

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new getbodycomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.i("emplogtest2", "begin2");
                    sending.cancel();

                    Toast.makeText(context.getApplicationContext(),
                            "Comment posted.",
                            Toast.LENGTH_LONG).show();
                    bodycommentlist.requestFocus();
                    // Posting defers the scroll to a later pass of the main thread's message
                    // queue.
                    bodycommentlist.post(new Runnable() {
                        @Override
                        public void run() {
                            bodycommentlist.setSelectionFromTop(1, 0);
                        }
                    });


                } else {
                    // the comment goes back into the field, to be sent again
                    commentfield.setText(sdcomm);
                    // The server's "error" text is shown; if that key is missing, getString throws
                    // and the catch below shows the generic message.
                    Toast.makeText(context.getApplicationContext(),
                            json.getString("error"),
                            Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {

                e.printStackTrace();
                // Reached when the reply is empty or not JSON, as after an IO failure, or lacks
                // "success" or "error"; the typed text is restored.
                commentfield.setText(sdcomm);
                Toast.makeText(context.getApplicationContext(), "The comment could not be sent.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the comments for newsaid and replaces commentarray as a whole, so a fetch after
     * posting shows the new list.
     */
    private class getbodycomment extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            Log.i("emplogtest2", "begin3");

        }

        protected String doInBackground(
                String... args) {
            String xml = "";
            try {
                URL url = new URL(
                        getResources()
                                .getString(
                                        R.string.server_add)
                                + "/api.php?mod=article.fetch_comment_by_aid&aid=" + newsaid);
                Log.i("emplog", url.toString());
                URLConnection connection = url
                        .openConnection();
                InputStream responseStream = connection.getInputStream();
                BufferedInputStream responseStreamBuffered = new BufferedInputStream(
                        responseStream);
                ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
                int current = 0;
                byte[] data = new byte[50];
                while ((current = responseStreamBuffered.read(
                        data, 0, data.length)) != -1) {
                    byteArrayBuffer.write(data, 0, current);
                }
                xml = new String(byteArrayBuffer.toByteArray());
                responseStream.close();
                responseStreamBuffered.close();


            } catch (IOException e) {

                Log.d("newsjson error", "Error: " + e);
            }


            return xml;
        }

        protected void onPostExecute(String xml) {
            Log.i("emplogtest2", "begin4");
            Log.i("emplog2", xml);


            JSONObject json = null;
            try {
                json = new JSONObject(xml);
                if (json.getString("success").equals("yes")) {

                    // A missing data key, or a JSON null whose text is "null", keeps the current
                    // array instead of clearing the list.
                    if (json.has("data") && json.get("data") != null && !json.get("data").toString().equals("null")) {
                        commentarray = json.getJSONArray("data");

                        // The adapter reads commentarray directly, so notifying after the swap is
                        // what redraws the rows.
                        commentadapter.notifyDataSetChanged();

                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Rows are read straight from commentarray on each call; getItem and getItemId carry no data,
     * returning null and 0.
     */
    public class commentadapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public int getCount() {
            return commentarray.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String user = "";
            String desc = "";
            String uid = "";
            String timeago = "";

            // A missing key stops the reads there: if "uid" is absent, user and desc are filled
            // while uid and timeago stay empty strings.
            try {
                JSONObject commentobj = commentarray.getJSONObject(position);
                Log.i("emplog", commentobj.toString());

                user = commentobj.getString("username");
                desc = commentobj.getString("message");
                uid = commentobj.getString("uid");
                timeago = commentobj.getString("timeago");

            } catch (Exception e) {
            }
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                // Creates a ViewHolder and stores references to the child views

                LayoutInflater minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = minflater.inflate(R.layout.bodycommentitem, null);

                holder = new ViewHolder();
                holder.username = (TextView) convertView.findViewById(R.id.commentusername);
                holder.viewdesc = (TextView) convertView.findViewById(R.id.commentusermessage);
                holder.usericon = (ImageView) convertView.findViewById(R.id.commentprofilepic);
                holder.viewdate = (TextView) convertView.findViewById(R.id.commenttime);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }


            holder.username.setText(user);
            holder.viewdesc.setText(desc);
            holder.viewdate.setText(timeago);

            // A final copy lets the click listeners capture this row's uid; listeners are set
            // again on every bind, so a recycled row opens the right profile.
            final String puid = uid;

            // Name and picture open the same ProfileFrag for this uid, replacing fragcontainer and
            // pushing a "userprofile" back-stack entry.
            holder.username.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ProfileFrag fragment;
                    fragment = new ProfileFrag();
                    Bundle args = new Bundle();
                    args.putString("user", puid);
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, fragment).addToBackStack("userprofile").commit();
                }
            });

            holder.usericon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ProfileFrag fragment;

                    fragment = new ProfileFrag();
                    Bundle args = new Bundle();
                    args.putString("user", puid);
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, fragment).addToBackStack("userprofile").commit();
                }
            });


            // A picture request starts on every bind, including rebinds of recycled rows, with the
            // row's uid in the URL.
            new downloadprofilepic(holder.usericon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid=" + uid);

            return convertView;
        }
    }
}
