/*
 * Shows one forum thread as a scrolling list of posts. Around the list are a seek bar for jumping
 * through replies, a comment bar for posting, and like, favourite and share buttons in the
 * activity's top bar. onCreateView fills the static detailarr with one placeholder row per post
 * plus ad marker rows. When detailAdapter draws a placeholder, getView starts a getdetail task for
 * the 20-post page that holds it, so posts arrive as they scroll into view. getdetail, pullrefresh
 * and sendcomment do their network work on the thread pool, then edit detailarr and notify
 * detailAdapter on the main thread; postno and rowofpost convert between list rows and server post
 * offsets by skipping ad rows. All state is kept in static fields shared by the fragment, its
 * tasks and both adapters, so fid, tid, treplies and the other thread fields must be set before
 * the view is created.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;
import com.vellevan.bemobile.custom_view.MySeekBar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every thread field and view reference is static, so a newer instance's view replaces an older
 * one's and the tasks of either write into the same list; only likepop belongs to the instance.
 */
public class ForumpostFrag extends allfrag {
    /**
     * Compared with "yes" in onCreateView to decide whether the list jumps to its last row once
     * laid out; onAttach resets it, so only a value set after attach has that effect.
     */
    static String replayer = "nah";
    /**
     * object_id names the thread in the like and favourite requests; liked is "liked" once liked,
     * with null counting as not liked, and favourited is "favourited" when the add button should
     * start full.
     */
    static String object_id, liked,favourited;
    /**
     * Read by onCreateView, the tasks and the adapters but not assigned in onCreateView, so they
     * must be set first; treplies is the reply count without the opening post, must parse as an
     * int, and grows as pull refresh or a sent reply finds new posts.
     */
    static String fid, tid, tsubject,treplies,forumname,views,adtype;
    static TextView floattxt;
    static detailAdapter detailadapter;
    static DummyAdapter dummyadapter;
    static LinearLayout forumbanlin;
    /**
     * gettingdummy lets one placeholder-driven page fetch run at a time, seekbarmove stops the
     * scroll listener from moving the thumb while it is dragged, and dragdummy stops placeholder
     * fetches and lets progress changes move the list during a drag.
     */
    static boolean isloading,gettingdummy,seekbarmove,dragdummy;
    static Context context;
    static ProgressDialog preloadpro;
    /**
     * One JSONObject per list row, told apart by authorid: a fetched post, a "dummyrecord"
     * placeholder waiting for its page, or an ad marker, "threadros" or "forumshowcase", that
     * holds no post.
     */
    static JSONArray detailarr;
    static EditText commentfield;
    static TextView btnsend;
    static PullToRefreshListView detaillist;
    static ListView dummylist;
    /**
     * Layout listener that jumps to the last row on every layout pass; it is removed at the next
     * touch, on pause and at the start of the next onCreateView, so it only runs until the user
     * takes over.
     */
    static ViewTreeObserver.OnGlobalLayoutListener tempvlis;
    /**
     * Record shared with other code; the like and favourite tasks write the new state into it.
     */
    static JSONObject callbjson;
    static MySeekBar timerBar;
    /**
     * Heart icon of the share popup, set when the edit button builds the popup and null before
     * that.
     */
    ImageView likepop;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Clears any earlier jump-to-end request, so a fresh attach opens the thread at its top.
        replayer = "nah";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_forum_post, container, false);
        // The static context is used by the adapters, tasks and toasts after this method returns.
        context = view.getContext();

        detaillist = (PullToRefreshListView)view.findViewById(R.id.detaillist);
        timerBar = (MySeekBar) view.findViewById(R.id.forumseekbar);
        Log.i("emploghkjdsakdas","dsadsadasdsadas");
        try {
            // Drops the listener left by an earlier view of this fragment before a new one is
            // made; removeOnGlobalLayoutListener does not exist before API 16, so the
            // NoSuchMethodError branch falls back to the older name.
            detaillist.getRefreshableView().getViewTreeObserver().removeOnGlobalLayoutListener(tempvlis);
        }catch (NoSuchMethodError er){
            detaillist.getRefreshableView().getViewTreeObserver().removeGlobalOnLayoutListener(tempvlis);
        }
        tempvlis = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Posted so the jump runs after the current layout pass; the index lies beyond the
                // adapter's rows, aiming at the bottom, and the thumb goes to its end to match.
                detaillist.getRefreshableView().post(new Runnable() {
                    public void run() {
                        detaillist.getRefreshableView().setSelection(detailadapter.getCount() + 1);
                        timerBar.setProgress(timerBar.getMax());
                    }
                });

            }

        };
        // Any touch on the page, the list or the seek bar removes the jump-to-end listener. It
        // returns false so the touch still reaches the view, which lets the user scroll away after
        // an automatic jump.
        View.OnTouchListener o =new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    detaillist.getRefreshableView().getViewTreeObserver().removeOnGlobalLayoutListener(tempvlis);
                }catch (NoSuchMethodError er){
                    detaillist.getRefreshableView().getViewTreeObserver().removeGlobalOnLayoutListener(tempvlis);
                }
                return false;
            }
        };
        view.setOnTouchListener(o);
        detaillist.getRefreshableView().setOnTouchListener(o);
        timerBar.setOnTouchListener(o);
        // The list stays hidden and the dialog stays up until the first getdetail result, which
        // dismisses the dialog and shows the list even when that fetch failed.
        detaillist.setVisibility(View.INVISIBLE);
        preloadpro = new ProgressDialog(context);
        preloadpro.setMessage("Loading......");
        preloadpro.show();
        // A new array each time, so rows from an earlier view never carry over into this one.
        detailarr = new JSONArray();
        gettingdummy = false;
        dragdummy = false;
        LinearLayout commentbarlin = (LinearLayout)view.findViewById(R.id.commentbar);
        MainActivity2.changepage("FORUMcontent",getResources().getString(R.string.server_add)+"/forum.php?mod=viewthread&tid="+tid);

        final ImageView btnmoredetail = (ImageView) view.findViewById(R.id.moredetelimg);
        btnmoredetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full reply screen and moves any text typed in the comment bar into it,
                // clearing the bar so the draft lives in one place.
                ReplyFragemo replyfs = new ReplyFragemo();
                replyfs.tid = tid;
                replyfs.fid = fid;
                replyfs.quomes = "";
                replyfs.messbody = commentfield.getText().toString();
                replyfs.fragtemp = ForumpostFrag.this;
                ForumpostFrag.commentfield.setText("");
                MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer,replyfs,"detailreply").addToBackStack("detailreply").commit();

            }
        });
        // A thread may come without a liked value; treating it as not liked keeps the equals calls
        // here and in the like listener from failing.
        if(liked == null){
            liked = "";
        }
        // The heart's alpha carries the like state: 1.0 for liked, 0.5 for not.
        if(liked.equals("liked")){
            MainActivity2.btnheart.setAlpha(1.0f);
        }else{
            MainActivity2.btnheart.setAlpha(0.5f);
        }
        // Kept in a variable because the share popup gets the same listener, so liking from the
        // popup and from the top bar takes one path.
        View.OnClickListener likelisten =new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a token only the toast shows; the next condition also fails, so nothing
                // is sent.
                if(MainActivity2.devicetoken.equals("")){
                    Toast.makeText(context.getApplicationContext(), "Please Login.", Toast.LENGTH_SHORT).show();
                }

                // Liking only goes one way. A request is sent only when the thread is not yet
                // liked and the heart is still dimmed, and the heart is filled before sending, so
                // taps while the request runs send nothing more.
                if (!(MainActivity2.devicetoken.equals("")) && !liked.equals("liked") && MainActivity2.btnheart.getAlpha() != 1.0f) {
                    MainActivity2.btnheart.setAlpha(1.0f);
                    if (likepop != null) { // the share popup, which holds it, may not have opened yet
                        likepop.setAlpha(1.0f);
                    }

                    // Run on the thread pool, so it does not wait behind other tasks on the serial
                    // executor.
                    new AsyncTask<String, String, String>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected String doInBackground(String... loc) {
                            URL json = null;
                            String result = "";
                            try {
                                // A GET with object_id and the login token in the query; the whole
                                // body is read into memory in 50-byte chunks.
                                json = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=objects.like&object_id=" + object_id + "&token=" + MainActivity2.devicetoken);
                                InputStream input = json.openConnection().getInputStream();
                                BufferedInputStream buff = new BufferedInputStream(input);
                                ByteArrayOutputStream baout = new ByteArrayOutputStream();
                                int readcnt;
                                byte[] buf = new byte[50];
                                try {
                                    while ((readcnt = buff.read(buf, 0, buf.length)) != -1) {
                                        baout.write(buf, 0, readcnt);
                                    }
                                    // Bytes become text in the platform's default charset; a
                                    // failed connect or read leaves result empty.
                                    result = new String(baout.toByteArray());
                                    input.close();
                                    buff.close();
                                } catch (IOException ss) {
                                }

                            } catch (IOException ee) {
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // Only a JSON body whose success is "yes" records the like, in both
                            // the shared record and the static flag; an empty or malformed body
                            // throws and is ignored.
                            try {
                                JSONObject rr = new JSONObject(result);
                                if (rr.getString("success").equals("yes")) {
                                    callbjson.put("liked", "liked");
                                    liked = "liked";
                                }
                            } catch (JSONException e) {
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        MainActivity2.btnheart.setOnClickListener(likelisten);

        // As with the heart, the add button's alpha is the favourite state: 1.0 on, 0.5 off.
        if(favourited.equals("favourited")){
            MainActivity2.btnadd.setAlpha(1.0f);
        }else{
            MainActivity2.btnadd.setAlpha(0.5f);
        }
        MainActivity2.btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivity2.devicetoken.equals("")){
                    Toast.makeText(context.getApplicationContext(), "Please Login.", Toast.LENGTH_SHORT).show();
                }
                // Unlike the like button, favouriting toggles both ways.
                if(MainActivity2.devicetoken.equals("")){
                }else{
                    new AsyncTask<String, String, String>() {

                        @Override
                        protected void onPreExecute() {
                            // The flip happens before the request so doInBackground can read the
                            // new state: a button that went from 1.0 to 0.5 means the favourite is
                            // being removed.
                            if(MainActivity2.btnadd.getAlpha() == 0.5){
                                MainActivity2.btnadd.setAlpha(1.0f);
                            }else {
                                MainActivity2.btnadd.setAlpha(0.5f);
                            }
                        }

                        @Override
                        protected String doInBackground(String... loc) {
                            URL json = null;
                            String result="";
                            try {
                                String delets="";
                                // After the flip, 0.5 means the user just turned the favourite
                                // off, so the request carries delete=yes; at 1.0 it adds the
                                // favourite.
                                if (MainActivity2.btnadd.getAlpha() == 0.5) {
                                    delets = "&delete=yes";
                                }
                                Log.e("AA", "resylt fomr forum frag delete " + delets);
                                json = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=objects.favourite&object_id="+object_id+"&token="+MainActivity2.devicetoken+delets);
                                InputStream input = json.openConnection().getInputStream();
                                BufferedInputStream buff = new BufferedInputStream(input);
                                ByteArrayOutputStream baout = new ByteArrayOutputStream();
                                int readcnt;
                                byte[] buf = new byte[50];
                                while ((readcnt = buff.read(buf, 0, buf.length)) != -1) {
                                    baout.write(buf, 0, readcnt);
                                }
                                result = new String(baout.toByteArray());;
                                input.close();
                                buff.close();
                            } catch (IOException e) {
                                Log.d("newsjson error","Error: " + e);
                            }
                            Log.e("AA","resylt fomr forum frag object_id "+object_id);
                            Log.e("AA","resylt fomr forum token "+result);
                            return result;
                        }
                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                JSONObject rr = new JSONObject(result);
                                // On success the shared record follows the button, "false" when it
                                // is now dimmed and "favourited" when full, and the static
                                // favourited is cleared either way.
                                if(rr.getString("success").equals("yes")){
                                    favourited = "";
                                    if(MainActivity2.btnadd.getAlpha() == 0.5){
                                        callbjson.put("favourited","false");
                                    }else{
                                        callbjson.put("favourited", "favourited");
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        Log.i("emploghuu",treplies+"chk");
        // Placeholder rows; real posts are fetched in pages of 20 as they come into view
        for (int i = 0; i<Integer.parseInt(treplies)+2;i++){
            // One placeholder per post, the opening post plus treplies replies, and one more for
            // the ad row set just below; treplies 5 gives 7 rows, 0 to 6.
            try {
                detailarr.put(i,new JSONObject("{authorid:'dummyrecord'}"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Row 1 becomes an ad marker, the reason the loop made one row more than there are
            // posts.
            detailarr.put(1,new JSONObject("{authorid:'threadros'}"));
        }catch (Exception ee){
        }
        Log.i("emplouyyy",""+detailarr.length());
        Log.i("emplouyyy2",""+detailarr.toString());
        try {
            // With treplies 5 the 7 rows grow to 8, then row 4 becomes an ad, leaving rows 0, 2,
            // 3, 5, 6 and 7 for the 6 posts.
            if (detailarr.length() > 4) {
                // the ad row 4 takes a post's row: one more placeholder for the last post
                detailarr.put(new JSONObject("{authorid:'dummyrecord'}"));
            }
            // JSONArray.put at an index equal to the length appends, so with 2, 3 or 4 rows the
            // marker is added after the last post instead of taking its place; treplies 0 ends as
            // placeholder, ad, ad.
            if (detailarr.length() >= 4) {
                detailarr.put(4,new JSONObject("{authorid:'threadros'}"));
            } else if (detailarr.length() == 3) {
                detailarr.put(3,new JSONObject("{authorid:'threadros'}"));
            } else if (detailarr.length() == 2) {
                detailarr.put(2,new JSONObject("{authorid:'threadros'}"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Then every sixth row from 12 up to 114 becomes an ad row too, and each adds a
        // placeholder at the end.
        adrows();
        Log.i("emplogjfidlska",detailarr.toString());
        commentfield = (EditText) view.findViewById(R.id.commentfield);

        btnsend = (TextView) view.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivity2.devicetoken.equals("")) {
                    Toast.makeText(context.getApplicationContext(), "Please login first", Toast.LENGTH_SHORT).show();
                }else {
                    if(!commentfield.getText().toString().equals("")) {
                        // The 3-character minimum counts the untrimmed text, while sendcomment
                        // sends it trimmed.
                        if (commentfield.getText().toString().length() < 3) {
                            Toast.makeText(context.getApplicationContext(), "Atlest 3 characters required.", Toast.LENGTH_SHORT).show();
                        } else {
                            // cooldown is raised for 30 seconds after each reply posted.
                            if (MainActivity2.cooldown) {
                                Toast.makeText(context.getApplicationContext(), "Please wait 30 secs.", Toast.LENGTH_SHORT).show();
                            } else {
                                // The send button's alpha marks a reply in flight: dimmed here,
                                // restored when sendcomment finishes, so taps in between send
                                // nothing.
                                if (btnsend.getAlpha() == 1.0f) {
                                    btnsend.setAlpha(0.5f);
                                    new sendcomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                }
            }
        });
        floattxt = (TextView) view.findViewById(R.id.floattxt);


        // Pulling from either end runs pullrefresh, which checks the server for new replies.
        detaillist.setMode(PullToRefreshBase.Mode.BOTH);
        detaillist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new pullrefresh().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // A row moved to the scrap heap is blanked, web content included, so a recycled row does
        // not show the previous post before getView refills it; on rows without these views the
        // lookups fail inside the try and the row is left as it is.
        detaillist.getRefreshableView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                LinearLayout lin = (LinearLayout)view;

                WebView web = (WebView)lin.findViewById(R.id.testweb);

                ImageView icon = (ImageView) lin.findViewById(R.id.detailuserprofilepic);
                TextView titles = (TextView) lin.findViewById(R.id.detailusername);
                TextView desc = (TextView) lin.findViewById(R.id.detailgrade);

                try {
                    titles.setText(" ");
                    desc.setText(" ");
                    icon.setImageResource(R.drawable.profilepic);
                    web.loadUrl("about:blank");
                }catch (Exception ww){
                }
            }
        });

        detailadapter = new detailAdapter();
        detaillist.setAdapter(detailadapter);

        // The dummy list holds bare post numbers and is only visible while the seek bar is
        // dragged, as a preview of where the thumb points.
        dummylist = (ListView)view.findViewById(R.id.dummylist);
        dummyadapter = new DummyAdapter();
        dummylist.setAdapter(dummyadapter);
        // The thumb gets one step per post: 5 replies give a max of 6.
        timerBar.setMax(Integer.parseInt(treplies)+1);
        if (timerBar != null)
            timerBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                            floattxt.setVisibility(View.GONE);
                            dummylist.setVisibility(View.GONE);
                            seekbarmove = false;
                            // Ending a drag hides the preview and redraws the real list; the
                            // layout this requests runs after dragdummy is cleared below, so
                            // placeholders now in view can start their page fetch.
                            detailadapter.notifyDataSetChanged();
                            dragdummy = false;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar arg0) {
                            // dragdummy goes up first so rows drawn during the drag do not start a
                            // fetch for every page passed over.
                            dragdummy = true;
                            floattxt.setVisibility(View.VISIBLE);
                            dummylist.setSelection(timerBar.getProgress());
                            dummylist.setVisibility(View.VISIBLE);
                            seekbarmove = true;
                        }

                        @Override
                        public void onProgressChanged(SeekBar arg0, int minn, boolean changed) {
                            if(dragdummy) {
                                Rect rr = timerBar.getSeekBarThumb().getBounds();
                                // The label reads post over total and a page of 10 posts: progress
                                // 25 with treplies 30 gives 25/31 (Page 3).
                                floattxt.setText(minn + "/" + (Integer.parseInt(treplies) + 1) + " (Page " + ((minn / 10) + 1) + ")");
                                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                int width = size.x;
                                // The label is centred on the thumb's left edge with a 20 px
                                // nudge. Near the screen's right side it is pinned to the right
                                // edge, and where centring would push it past the left it is put
                                // at 0.
                                if (rr.left > (width - floattxt.getWidth() / 2) - 20) {
                                    floattxt.setX(width - floattxt.getWidth());
                                } else {
                                    if ((rr.left - (floattxt.getWidth()) / 2.0f) <= 0) {
                                        floattxt.setX(0);
                                    } else {
                                        floattxt.setX(rr.left - (floattxt.getWidth()) / 2 + 20);
                                    }
                                }
                                // Both the real list and the preview jump to the thumb's index
                                // while dragging.
                                detaillist.getRefreshableView().setSelection(timerBar.getProgress());
                                dummylist.setSelection(minn);
                                Log.v("thumbpos", "(" + rr.left + ", " + rr.top + ", " + rr.right + ", " + rr.bottom + ")");
                            }
                        }
                    }
            );

        detaillist.setOnScrollListener(new AbsListView.OnScrollListener() {
            // stat holds the last scroll state, so onScroll only moves the thumb during a touch
            // scroll or fling, not for calls that arrive while idle.
            int stat =0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                stat = scrollState;

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(stat != SCROLL_STATE_IDLE){
                    if(!seekbarmove) {
                        timerBar.setProgress(firstVisibleItem);
                    }
                    if(firstVisibleItem+visibleItemCount >= totalItemCount){
                        // At the bottom the thumb is set to the row count, which the seek bar
                        // clamps to its max, so it reaches the end even though the row count
                        // includes ad rows.
                        timerBar.setProgress(totalItemCount);
                    }
                }
            }
        });

        TextView viewposttitle = (TextView)view.findViewById(R.id.txtposttitle);
        // The subject may hold HTML entities or tags, so it is rendered through Html.fromHtml.
        viewposttitle.setText(Html.fromHtml(tsubject));
        MainActivity2.top_menu_text.setText(forumname);

        context = view.getContext();
        View header = getActivity().getLayoutInflater().inflate(R.layout.forumpostheader, null);
        // forumbanlin is kept static so onDestroyView can empty it; the shared superbanner is
        // first detached from any earlier parent, since a view may have only one.
        forumbanlin = (LinearLayout)header.findViewById(R.id.forumsuperlin);
        try {
            ((LinearLayout)homelesssuperbanner.getParent()).removeAllViews();
        }catch (Exception eee){
        }
        if(adtype != null) {
            if (adtype.equals("house")) {
                forumbanlin.addView(homelesssuperbanner);
            } else {
                // Other ad types get a web banner with JavaScript enabled in the header's WebView,
                // and this branch adds the header to the list.
                WebView websuper = (WebView)header.findViewById(R.id.ads_webview);
                websuper.getSettings().setJavaScriptEnabled(true);
                websuper.loadUrl("http://banners.example/banner/app/mobile_super.html");
                detaillist.getRefreshableView().addHeaderView(header);
            }
        }
        // With "yes" the list jumps to its last row once laid out, and keeps doing so until the
        // user touches it.
        if(replayer.equals("yes")){
            detaillist.getRefreshableView().getViewTreeObserver().addOnGlobalLayoutListener(tempvlis);
        }
        ImageView btnedit= (ImageView) getActivity().findViewById(R.id.btnedit);
        btnedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored at the button's screen x and its bottom edge within its
                // parent.
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Point point = new Point();
                point.x = location[0];
                point.y = view.getBottom();
                String shareurl = context.getResources().getString(R.string.server_share) + "/forum.php?mod=viewthread&tid=" + tid;
                LayoutInflater layoutInflater
                        = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.status_popup_layout, null);
                // likepop is kept so the shared like listener can fill the popup's heart as well.
                likepop = (ImageView) popupView.findViewById(R.id.likedpop);
                showStatusPopup(context, popupView, point,shareurl,liked,tid,likelisten,btnedit);
            }
        });
        Log.i("emplgihdjksa","Dsa");
        // The activity's splayout is hidden whenever the thread page opens.
        if(MainActivity2.splayout.getVisibility() != View.GONE){
            MainActivity2.splayout.setVisibility(View.GONE);
        }
        Log.i("emplgihdjksa","2a");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Releases the shared banner held in forumbanlin so another page can attach it.
            forumbanlin.removeAllViews();
        }catch (Exception e){
        }
    }

    /**
     * Blocking network read and decode, so it must run off the main thread; any failure gives
     * null, and resources come from the static context, so a view must have been created first.
     */
    public static BitmapDrawable getBitmap(String url)
    {
        try
        {
            InputStream is = (InputStream) new URL(url).getContent();
            Bitmap d = BitmapFactory.decodeStream(is);
            is.close();
            return new BitmapDrawable(context.getResources(), d);
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loading dialog is tied to the activity window, so it is dismissed before the
        // fragment leaves, and the jump listener is removed with it.
        preloadpro.dismiss();
        try {
            detaillist.getRefreshableView().getViewTreeObserver().removeOnGlobalLayoutListener(tempvlis);
        }catch (NoSuchMethodError er){
            detaillist.getRefreshableView().getViewTreeObserver().removeGlobalOnLayoutListener(tempvlis);
        }
    }

    /**
     * Asks the server for the thread's current reply count and, if it grew, adds placeholders for
     * the new posts; their content arrives later through getdetail when their rows are drawn.
     */
    private class pullrefresh extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            isloading = true;

        }

        @Override
        protected String doInBackground(String... loc) {
            URL json = null;
            String result = "";
            try {
                // The forum's thread list endpoint, narrowed by tid; only data.replies is read
                // from the answer.
                json = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=forum.fetch_threads_by_fid&fid=" + fid + "&mobile_app=yes&tid="+tid);
                InputStream input = json.openConnection().getInputStream();
                BufferedInputStream buff = new BufferedInputStream(input);
                ByteArrayOutputStream baout = new ByteArrayOutputStream();
                int readcnt;
                byte[] buf = new byte[50];
                while ((readcnt = buff.read(buf, 0, buf.length)) != -1) {
                    baout.write(buf, 0, readcnt);
                }
                result = new String(baout.toByteArray());
                input.close();
                buff.close();
            } catch (IOException e) {
                Log.d("newsjson error","Error: " + e);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // The pull spinner stops first, whether or not the body parses.
            detaillist.onRefreshComplete();

            try {
                JSONObject rr = new JSONObject(result);
                rr = rr.getJSONObject("data");
                // Treplies 5 and a server count of 7 append two placeholders.
                if (Integer.parseInt(rr.getString("replies")) > Integer.parseInt(treplies)) {
                    for (int i = Integer.parseInt(treplies); i < Integer.parseInt(rr.getString("replies")); i++) {
                        try {
                            detailarr.put(new JSONObject("{authorid:'dummyrecord'}"));
                        } catch (Exception ww) {
                        }
                    }
                    try {
                        // Row 1 switches to the other kind of ad, drawn as view type 0.
                        detailarr.put(1,new JSONObject("{authorid:'forumshowcase'}"));
                    }catch (Exception ee){
                    }

                    try {
                        // adrow(4) is normally already true from onCreateView, so the extra
                        // placeholder is only added when row 4 was not yet an ad, as in a thread
                        // that opened with 3 or fewer rows.
                        if (detailarr.length() > 4 && !adrow(4)) {
                            // the ad row 4 takes a new post's row: one more placeholder, as when the page opens
                            detailarr.put(new JSONObject("{authorid:'dummyrecord'}"));
                        }
                        if (detailarr.length() >= 4) {
                            detailarr.put(4,new JSONObject("{authorid:'threadros'}"));
                        } else if (detailarr.length() == 3) {
                            detailarr.put(3,new JSONObject("{authorid:'threadros'}"));
                        } else if (detailarr.length() == 2) {
                            detailarr.put(2,new JSONObject("{authorid:'threadros'}"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adrows();
                    detailadapter.notifyDataSetChanged();
                    // After a pull from the bottom the list moves to its last row, where the new
                    // placeholders load as they are drawn.
                    if (detaillist.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                        detaillist.getRefreshableView().post(new Runnable() {
                            @Override
                            public void run() {

                                detaillist.getRefreshableView().setSelection(detailadapter.getCount() - 1);

                            }
                        });
                    }

                }

                // Stored even when the count did not grow, so treplies matches the server.
                treplies = rr.getString("replies");
            } catch (JSONException e) {
            }

        isloading = false;

        }
    }

    /**
     * Posts the comment bar's text as a reply to this thread, then adds a row for it and fetches
     * the page that holds it.
     */
    private class sendcomment extends AsyncTask<String, String, String> {
        String sdcomm ="";
        Toast sending;
        @Override
        protected void onPreExecute() {


            // Text is taken and the field emptied before the request, so typing during the send
            // starts a new reply.
            sdcomm = commentfield.getText().toString().trim();
            commentfield.setText("");
            sending = Toast.makeText(context.getApplicationContext(), "Sending reply.", Toast.LENGTH_SHORT);
            sending.show();
            commentfield.clearFocus();
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentfield.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

        }

        @Override
        protected String doInBackground(String... loc) {
            String result = "";
            try {
                // The fields are URL-encoded in UTF-8 and POSTed; an IOException leaves result
                // empty, which fails JSON parsing and shows the wait toast below.
                List<NameValuePair> map = new ArrayList<NameValuePair>(4);
                map.add(new BasicNameValuePair("token", MainActivity2.devicetoken));
                map.add(new BasicNameValuePair("message", sdcomm));
                map.add(new BasicNameValuePair("fid", fid));
                map.add(new BasicNameValuePair("tid", tid));
                HttpClient hc = new DefaultHttpClient();
                HttpPost hp = new HttpPost(getResources().getString(R.string.server_add)+"/api.php?mod=forum.post_thread");

                UrlEncodedFormEntity ur = new UrlEncodedFormEntity(map, "UTF-8");
                hp.setEntity(ur);
                HttpResponse hrr =  hc.execute(hp);
                HttpEntity he = hrr.getEntity();
                result = EntityUtils.toString(he);

            } catch (IOException e) {
                Log.d("newsjson error","Error: " + e);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // Re-enables the send button whatever the outcome.
            btnsend.setAlpha(1.0f);
            try {

                JSONObject rr = new JSONObject(result);
                // On success the thread grows by one: a placeholder is appended for the new post
                // and ad rows are refilled past the new length.
                if (rr.getString("success").equals("yes")) {
                    MainActivity2.cooldown = true;
                    treplies = String.valueOf(Integer.parseInt(treplies) + 1);
                    detailarr.put(new JSONObject("{authorid:'dummyrecord'}"));
                    adrows();
                    // The new post's index equals the new treplies, so this fetches the 20-post
                    // page holding it: treplies 20 gives offset 20, treplies 19 gives offset 0.
                    new getdetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer.parseInt(treplies) / 20) * 20);
                    sending.cancel();
                    Toast.makeText(context.getApplicationContext(), "Reply posted.", Toast.LENGTH_LONG).show();
                    // cooldown blocks sends and quotes for 30 seconds, then clears itself.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity2.cooldown = false;
                        }
                    }, 30000);
                    // The thumb goes to the end and the jump listener is added again, so after
                    // each layout, including the one after the page fetch, the list settles on the
                    // new post until the user touches the screen.
                    timerBar.setProgress(timerBar.getMax());
                    detaillist.getRefreshableView().getViewTreeObserver().addOnGlobalLayoutListener(tempvlis);
                } else {

                    // The server's own error text is shown and the cooldown lifted.
                    Toast.makeText(context.getApplicationContext(), rr.getString("error"), Toast.LENGTH_LONG).show();
                    MainActivity2.cooldown = false;
                }
            } catch (JSONException e) {
                // Any body that is not JSON with success and error, including the empty one from a
                // failed request, lands here.
                Toast.makeText(context.getApplicationContext(), "Please wait for 30 seconds.", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Fetches 20 posts from a server offset and writes them over the matching placeholder rows;
     * the offset counts posts only, not list rows.
     */
    private class getdetail extends AsyncTask<Integer, String, String> {
        int fetchpo=0;
        @Override
        protected void onPreExecute() {
        isloading = true;
            Log.i("emploghkdjsa",detailarr.toString());
        }

        @Override
        protected String doInBackground(Integer... loc) {
            URL json = null;
            String result = "";
            // Kept in the task so onPostExecute can turn it into a row.
            fetchpo = loc[0];
            Log.i("emplogjkdsa",""+fetchpo);

            try {

                // offset counts posts, and limit 20 matches the page size getView asks for.
                json = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=forum.fetch_posts_by_tid&mobile_app=yes&limit=20&offset="+loc[0]+"&tid=" + tid);
                InputStream input = json.openConnection().getInputStream();
                BufferedInputStream buff = new BufferedInputStream(input);
                ByteArrayOutputStream baout = new ByteArrayOutputStream();
                int readcnt;

                byte[] buf = new byte[50];
                while ((readcnt = buff.read(buf, 0, buf.length)) != -1) {
                    baout.write(buf, 0, readcnt);
                }
                result = new String(baout.toByteArray());
                input.close();
                buff.close();
            } catch (IOException e) {
                Log.d("newsjson error","Error: " + e);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {

            Log.i("emplojdlsazzzzz",result);
            try {
                JSONArray rr = new JSONObject(result).getJSONArray("data");
                // The post offset becomes a row: with ads at rows 1 and 4, offset 3 gives row 5.
                fetchpo = rowofpost(fetchpo);
                try {

                    for(int i = 0; i<rr.length();i++){
                        JSONObject ss =  rr.getJSONObject(i);
                        // Skip the ad rows so posts land on placeholder slots
                        try {
                            // Each post first skips any ad rows in its path: from offset 0, posts
                            // 0 to 3 land on rows 0, 2, 3 and 5. Past the array's end the lookup
                            // throws, the skip stops, and put extends the array.
                            while(detailarr.getJSONObject(fetchpo).getString("authorid").equals("threadros") || detailarr.getJSONObject(fetchpo).getString("authorid").equals("forumshowcase")){
                                Log.i("emploghkdjsa",detailarr.getJSONObject(fetchpo).getString("authorid"));
                                fetchpo++;
                            }
                        }catch (Exception ee){
                            ee.printStackTrace();
                        }

                        try {
                            // A fetched post replaces the placeholder, and the next post starts
                            // from the following row.
                            detailarr.put(fetchpo, ss);
                            fetchpo++;
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception e) {

                }
                detailadapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("emplojdlsa","dsda");

            // This runs even when the request failed, so the dialog goes, the list shows and
            // gettingdummy drops; placeholders that are drawn again will ask again.
            if(preloadpro.isShowing()){
                preloadpro.dismiss();
            }
            detaillist.setVisibility(View.VISIBLE);
            gettingdummy = false;
        }
    }



    // The ad rows hold no post: the server offset of a row, and the row of a post
    static boolean adrow(int row) {
        // Rows past the end, null rows and rows without authorid all count as posts, since the
        // lookup throws.
        try {
            String authorid = detailarr.getJSONObject(row).getString("authorid");
            return authorid.equals("threadros") || authorid.equals("forumshowcase");
        } catch (Exception e) {
            return false;
        }
    }

    // Rows 12, 18, ... 114 show a banner (getItemViewType): each holds an ad row, and the
    // placeholder it held moves to the end
    static void adrows() {
        // Appending grows the length, so the loop can reach ad positions it just created; rows
        // already marked are left alone, so a repeat call changes only positions that came into
        // range. For example, 15 rows make row 12 an ad and grow to 16.
        for (int p = 12; p <= 114 && p < detailarr.length(); p += 6) {
            if (!adrow(p)) {
                try {
                    detailarr.put(p, new JSONObject("{authorid:'threadros'}"));
                    detailarr.put(new JSONObject("{authorid:'dummyrecord'}"));
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Counts the non-ad rows before row, which is the server offset of the post that row holds:
     * with ads at 1 and 4, row 5 gives 3.
     */
    static int postno(int row) {
        int n = 0;
        for (int i = 0; i < row; i++) {
            if (!adrow(i)) n++;
        }
        return n;
    }

    /**
     * Inverse of postno: walks rows counting posts until the n-th post, counted from 0, is
     * reached. Rows past the end count as posts, so the loop always ends; n 0 gives row 0, and n 1
     * with an ad at row 1 gives row 2.
     */
    static int rowofpost(int n) {
        int row = -1;
        while (n >= 0) {
            row++;
            if (!adrow(row)) n--;
        }
        return row;
    }

    /**
     * Draws detailarr: type 0 and 1 rows show ads, and type 2 rows show a post or, for a
     * placeholder, an empty row that triggers the fetch of its page.
     */
    public class detailAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(context);

        public detailAdapter() {
        }

        @Override
        public int getCount() {
            // One row per array entry, ads and placeholders included.
            return detailarr.length();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            try {
                // forumshowcase rows are type 0; threadros rows and the fixed positions 12, 18 up
                // to 114 are type 1, the same rows adrows marks; a lookup that throws gives type
                // 2.
                if (detailarr.getJSONObject(position).getString("authorid").equals("forumshowcase")) {
                    return 0;
                } else if (detailarr.getJSONObject(position).getString("authorid").equals("threadros") || (
                        position == 12 || position == 18 || position == 24|| position == 30|| position == 36|| position == 42
                        || position == 48|| position == 54|| position == 60|| position == 66|| position == 72|| position == 78
                        || position == 84|| position == 90|| position == 96|| position == 102|| position == 108|| position == 114
                        )) {
                    return 1;
                }
                else{
                    return 2;
                }
            } catch (Exception e) {
                return 2;
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from detailarr directly, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String authorid = "";
            String message = "",username="",grade ="",scoreform="",dateline="",status="0",replies2form="0",views2form="0",regdate = "0";
            // Fields default to empty or "0"; placeholder and ad rows carry only authorid, so the
            // lookup throws at dateline with just authorid filled.
            try {
                Log.i("ddddddd",detailarr.toString()+"yyy");
                JSONObject obj = detailarr.getJSONObject(position);
                Log.i("chkobj",""+obj.toString());
                Log.i("ddddddd",""+detailarr.toString());
                authorid = obj.getString("authorid");
                dateline = obj.getString("dateline");
                message = obj.getString("message");
                username = obj.getJSONObject("profile").getString("nickname");
                grade = obj.getJSONObject("profile").getString("groupid");
                scoreform = obj.getJSONObject("profile").getString("score");
                regdate = obj.getJSONObject("profile").getString("regdate");
                status = obj.getString("status");
                replies2form = obj.getString("replies");
                views2form = obj.getString("views");

            }catch (Exception ee){
                ee.printStackTrace();
            }

            int type = getItemViewType(position);
            Holder_Forumpost viewHolder;

            // Holders and inflated views are made only for a new row; a recycled convertView has
            // the same view type, so its ad or post views are reused as they stand.
            if (convertView == null) {
                viewHolder = new Holder_Forumpost();
                switch (type) {
                    // The shared showcase view is detached from its last row before this row takes
                    // it, since a view may have only one parent.
                    case 0:

                        try {
                            ((LinearLayout) forumshowcase.getParent()).removeAllViews();
                        } catch (Exception eee) {
                        }
                        View shocas = mInflater.inflate(R.layout.banner_forumshowcase, null);
                        LinearLayout showcaseads = (LinearLayout)shocas.findViewById(R.id.banshowcaseads);
                        if (adtype != null) {
                            if (adtype.equals("house")) {
                                showcaseads.addView(forumshowcase);
                            } else {
                                WebView webshowcase = (WebView) shocas.findViewById(R.id.ads_webview2);
                                webshowcase.getSettings().setJavaScriptEnabled(true);
                                webshowcase.loadUrl("http://banners.example/banner/app/forum_sc.html");
                            }
                        }
                        convertView = shocas;
                        break;
                    // Likewise for the shared forumros view in type 1 ad rows.
                    case 1:
                        try {
                            ((LinearLayout) forumros.getParent()).removeAllViews();
                        } catch (Exception eee) {
                        }
                        View adplaceholderban = mInflater.inflate(R.layout.banner_hlshowcase, null);
                        LinearLayout hlros = (LinearLayout)adplaceholderban.findViewById(R.id.hlros);
                        if (adtype != null) {
                            if (adtype.equals("house")) {
                                hlros.addView(forumros);
                            } else {
                                WebView webbanner = (WebView) adplaceholderban.findViewById(R.id.ads_webview);
                                webbanner.getSettings().setJavaScriptEnabled(true);
                                webbanner.loadUrl("http://banners.example/banner/app/hl_rsc.html");


                            }
                        }
                        Log.i("emplogjooooo","dsa");
                        convertView = adplaceholderban;
                        break;
                    default:
                        // Only post rows fill the holder; ad rows store an empty one.
                        convertView = mInflater.inflate(R.layout.forumdetail_item, null);

                        viewHolder.username = (TextView)convertView.findViewById(R.id.detailusername);
                        viewHolder.pdate = (TextView)convertView.findViewById(R.id.pdate);
                        viewHolder.usericon = (ImageView)convertView.findViewById(R.id.forumgroupimage);
                        viewHolder.viewtitle = (TextView)convertView.findViewById(R.id.detailgrade);
                        viewHolder.viewdesc = (TextView)convertView.findViewById(R.id.quoteadd);
                        viewHolder.txtmess = (TextView)convertView.findViewById(R.id.contenttxt);
                        viewHolder.txtmess.setMovementMethod(LinkMovementMethod.getInstance());
                        viewHolder.txtadd = (TextView)convertView.findViewById(R.id.txtsendpm);
                        viewHolder.viewreplytxt = (TextView)convertView.findViewById(R.id.viewreplytxt);
                        viewHolder.webblog = (WebView)convertView.findViewById(R.id.testweb);
                        // The post WebView gets no file or content access and no zoom controls.
                        viewHolder.webblog.getSettings().setAllowContentAccess(false);
                        viewHolder.webblog.getSettings().setAllowFileAccess(false);
                        viewHolder.webblog.getSettings().setBuiltInZoomControls(false);
                        // Posts are other users' HTML: no script runs in them, so no frame reaches the bridge
                        viewHolder.webblog.getSettings().setJavaScriptEnabled(false);
                        viewHolder.webblog.addJavascriptInterface(new WebAppInterface(context, viewHolder.webblog), "Android");
                        // The second client replaces the first: each link in a post opens
                        // PopupActivity with its url, and returning true keeps the WebView from
                        // loading it itself.
                        viewHolder.webblog.setWebViewClient(new WebViewClient());
                        viewHolder.webblog.setWebViewClient(new WebViewClient(){
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                Bundle bund = new Bundle();
                                bund.putString("url",url);
                                Intent popup = new Intent(context, PopupActivity.class);
                                popup.putExtras(bund);
                                startActivity(popup);
                                return true;
                            }
                        });
                        viewHolder.viewicon = (ImageView)convertView.findViewById(R.id.detailuserprofilepic);
                        break;
                }
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (Holder_Forumpost)convertView.getTag();
            }

            // Ad rows need no binding after they are created.
            if (type == 0 || type ==1) {

            } else {
                Log.i("emplllood",""+position);
                // A placeholder starts the fetch of the 20-post page that holds it, unless a fetch
                // is running or the seek bar is being dragged; with ads at 1, 4, 12, 18 and 24,
                // row 25 holds post 20 and asks for offset 20.
                if (authorid.equals("dummyrecord") || authorid.equals("forumshowcase") || authorid.equals("threadros")) {
                    if(!authorid.equals("forumshowcase") && !authorid.equals("threadros") && !gettingdummy && !dragdummy){
                        gettingdummy = true;
                        new getdetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (postno(position) / 20) * 20);
                    }

                } else {
                    Log.i("emplllood","in a");
                    Log.i("emplllood",authorid+"kk");
                    Holder_Forumpost finalViewHolder = viewHolder;
                    viewHolder.viewdesc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A dimmed quote link, as set for posts whose status is "1", does
                            // nothing.
                            if (finalViewHolder.viewdesc.getAlpha() == 0.5) {
                                return;
                            }
                            if (!MainActivity2.cooldown) {
                                try {

                                    if(MainActivity2.devicetoken.equals("")) {
                                        Toast.makeText(context.getApplicationContext(), "Please login first", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Quoting reads the row's JSON again for dateline, pid and tid
                                    // and opens the reply screen with the quoted text.
                                    JSONObject rr = detailarr.getJSONObject(position);
                                    ReplyFragemo replyfs = new ReplyFragemo();
                                    replyfs.touserid = finalViewHolder.username.getText().toString();
                                    replyfs.dateline = rr.getString("dateline");
                                    replyfs.nickname = rr.getJSONObject("profile").getString("nickname");
                                    replyfs.pid = rr.getString("pid");
                                    replyfs.tid = rr.getString("tid");
                                    replyfs.fid = fid;
                                    replyfs.messbody = "";
                                    replyfs.fragtemp = ForumpostFrag.this;
                                    if(finalViewHolder.txtmess.getVisibility() == View.VISIBLE) {
                                        // U+FFFC is the character Html.fromHtml puts where an
                                        // image was, so smileys drop out of the quote.
                                        replyfs.quomes = finalViewHolder.txtmess.getText().toString().replace("\uFFFC", "");
                                    }else{
                                        replyfs.quomes = Html.fromHtml(rr.getString("message")).toString().replace("\uFFFC", "").trim();
                                    }
                                    MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer, replyfs, "quotemessage").addToBackStack("quotemessage").commit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(context.getApplicationContext(), "Please wait 30 secs.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Only the opening post's row shows the thread's reply and view counts.
                    if(position == 0){
                        viewHolder.viewreplytxt.setText("回覆 / 查看 :"+replies2form+"/"+views2form);
                        viewHolder.viewreplytxt.setVisibility(View.VISIBLE);
                    }else{
                        viewHolder.viewreplytxt.setVisibility(View.GONE);
                    }

                    viewHolder.txtadd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(MainActivity2.devicetoken.equals("")) {
                                Toast.makeText(context.getApplicationContext(), "Please login first", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The message link is dimmed on the viewer's own posts, so writing to
                            // oneself is blocked.
                            if (finalViewHolder.txtadd.getAlpha() == 0.5) {
                                return;
                            }
                            NewmessageFragemo addfrag = new NewmessageFragemo();

                            addfrag.touserid = finalViewHolder.username.getText().toString();
                            addfrag.type = "message";
                            addfrag.fid = "";
                            MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer,addfrag,"newmessage").addToBackStack("newmessage").commit();
                        }
                    });
                    viewHolder.username.setText(Html.fromHtml(username));

                    // Captured for the two profile listeners, which open the profile of this row's
                    // author id.
                    String usertp = authorid;

                    viewHolder.viewicon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileFrag profilefrag = new ProfileFrag();
                            Bundle bundle = new Bundle();
                            bundle.putString("user",usertp);
                            profilefrag.setArguments(bundle);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, profilefrag).addToBackStack("userprofile").commit();
                        }
                    });
                    viewHolder.username.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileFrag profilefrag = new ProfileFrag();
                            Bundle bundle = new Bundle();
                            bundle.putString("user",usertp);
                            profilefrag.setArguments(bundle);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, profilefrag).addToBackStack("userprofile").commit();
                        }
                    });
                    Log.i("emploghdsakj",message+"pp");

                    String mess;
                    // Keeps the inner HTML of the content div: its opening tag is 18 characters,
                    // so when the span from it to the last closing div is longer than 17 the tag
                    // is cut off; a message of that tag, Hi and a closing div gives Hi.
                    if (message.substring(message.indexOf("<div id=\"content\">"),message.lastIndexOf("</div>")).length() > 17) {
                        mess = message.substring(message.indexOf("<div id=\"content\">")+18,message.lastIndexOf("</div>"));
                    } else{
                        mess = message.substring(message.indexOf("<div id=\"content\">"),message.lastIndexOf("</div>"));
                    }

                    // Rich content goes to the WebView, plain text with smileys to the TextView
                    if(mess.contains("<img style=") || mess.contains("<img id") || mess.contains("<iframe") ||((mess.contains("/static/image/smiley/") && mess.contains(".gif")))|| mess.contains("<img") && !mess.contains("smilieid") || mess.contains("<input type=\"submit\" name=\"pollsubmit\"")){
                        // The WebView gets the full message, not just the inner part, with the
                        // server as base URL so relative image and smiley paths resolve.
                        viewHolder.webblog.loadDataWithBaseURL(getResources().getString(R.string.server_add), message, "text/html", "UTF-8", null);
                        viewHolder.webblog.setVisibility(View.VISIBLE);
                        viewHolder.txtmess.setVisibility(View.GONE);
                    }else{
                        // Plain text keeps links clickable through the movement method set when
                        // the row was made.
                        viewHolder.txtmess.setText(Html.fromHtml(mess, new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                Drawable d;
                                if(!source.contains("http")){
                                    source = getResources().getString(R.string.server_add)+source;

                                }
                                    AssetManager ass = context.getAssets();
                                    InputStream ins = null;
                                    // Smileys come from the app's emoticons assets, named by the
                                    // part of the path after /static/image/smiley/, whose 21
                                    // characters are skipped; the server prefix added above does
                                    // not change that part.
                                    String gif = "emoticons/" + source.substring(source.indexOf("/static/image/smiley/") + 21, source.length());
                                    try {
                                        ins = ass.open(gif);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    d = Drawable.createFromStream(ins, "icon");
                                    try {
                                        // The intrinsic width is scaled by density twice, once by
                                        // applyDimension and once by the multiply, and used for
                                        // both sides: width 20 at density 2 gives 80 by 80 px.
                                        float density = getResources().getDisplayMetrics().density;
                                        float px = TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                d.getIntrinsicWidth(),
                                                getResources().getDisplayMetrics());
                                        float totalPx = density * px;

                                        d.setBounds(0, 0, (int) totalPx, (int) totalPx);
                                    }catch (Exception eew){

                                    }

                                return d;
                            }
                        }, null));
                        viewHolder.webblog.setVisibility(View.GONE);
                        viewHolder.txtmess.setVisibility(View.VISIBLE);
                    }
                    // Own posts are recognised by the nickname matching the menu's user name.
                    if(username.equals(MainActivity2.menuusername.getText())){
                        viewHolder.txtadd.setAlpha(0.5f);
                    }else{
                        viewHolder.txtadd.setAlpha(1.0f);
                    }

                    // groupid picks a grade icon: 20, then 21 or 41, then 26 have one; any other
                    // clears it.
                    if(grade.equals("20")){
                        viewHolder.usericon.setImageResource(R.drawable.grade_becb);
                    }else if(grade.equals("21") || grade.equals("41")){
                        viewHolder.usericon.setImageResource(R.drawable.grade_befb);
                    }else if(grade.equals("26")){
                        viewHolder.usericon.setImageResource(R.drawable.grade_columnist);
                    }else{
                        viewHolder.usericon.setImageDrawable(null);
                        viewHolder.viewtitle.setText("");
                    }

                    viewHolder.viewtitle.setText("註冊日期: "+getDate(Long.parseLong(regdate),"yyyy-M-d")+"  積分: "+scoreform);
                    viewHolder.pdate.setText("發佈時間: "+getDate(Long.parseLong(dateline),"yyyy-M-d HH:mm"));
                    // Status "1" dims the quote link, which its listener then ignores.
                    if(status.equals("1")){
                        viewHolder.viewdesc.setAlpha(0.5f);
                    }else{
                        viewHolder.viewdesc.setAlpha(1.0f);
                    }

                    // Picasso loads the author's picture by id into the row, with the default
                    // picture while loading; a new request on the same recycled view replaces the
                    // earlier one.
                    Picasso.with(context).load(getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+authorid)
                            .placeholder(R.drawable.profilepic)
                            .into(viewHolder.viewicon);
                }
            }
            return convertView;
        }
    }

    /**
     * One numbered row per post, treplies + 1 of them, for the drag preview.
     */
    public class DummyAdapter extends BaseAdapter {



        private LayoutInflater mInflater = LayoutInflater.from(context);
        public DummyAdapter() {}
        @Override
        public int getCount() {
            return Integer.parseInt(treplies)+1;
        }
        @Override
        public int getViewTypeCount() {
            return 10;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder_Forumpost viewHolder;

            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dummyitem, null);
                viewHolder = new Holder_Forumpost();

                viewHolder.txtmess = (TextView)convertView.findViewById(R.id.dumytext);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (Holder_Forumpost)convertView.getTag();
            }
            // Each row is a third of the list's height, so three numbers fill the preview and the
            // selected one sits at the top.
            viewHolder.txtmess.getLayoutParams().height = dummylist.getHeight()/3;
            // Numbers start at 1: row 0 shows 1.
            viewHolder.txtmess.setText(String.valueOf(position+1));

            return convertView;
        }

    }

}
