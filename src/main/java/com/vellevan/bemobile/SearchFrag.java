/*
 * Runs paged keyword searches against the server and lists the results, opening a detail screen
 * when a row is tapped. Pressing search resets the shared static state (searcharray, searchoffset)
 * and starts gosearch, which posts the query, the title/author choice, the offset, a page size of
 * 20, fid and type, then appends the returned "data" items to searcharray. Two adapters read that
 * same array: ForumAdapter for the "forum" and "FORUMthread" types and SearchAdapter for the rest.
 * Scrolling down near the end fetches the next page when isloading is false. The static type and
 * forumname must be non-null before the view is created, because onCreateView calls equals on
 * both.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFrag extends allfrag {

    /**
     * Context of the inflated view, kept statically; both adapter constructors and the
     * keyboard-hiding code read it, so it is assigned in onCreateView before the adapters are
     * built.
     */
    static Context context = null;
    /**
     * The search box belongs to the activity's layout rather than this fragment's, so it is found
     * through getActivity() and outlives this fragment's views.
     */
    static EditText searchedit = null;
    /**
     * Every loaded page of the current query, in server order. A new query replaces the array
     * instead of clearing it, and gosearch relies on that change of reference to drop replies to
     * an older query.
     */
    static JSONArray searcharray = new JSONArray();
    static ListView searchlist;
    static SearchAdapter schadapter;
    static ForumAdapter forumada;
    /**
     * Load-more footer, shown while a request is running and hidden when its reply is handled.
     */
    static LinearLayout footerloadmorelin;
    TextView searchtxt;
    /**
     * True from a request's onPreExecute until its onPostExecute ends; the scroll listener does
     * not start another page while it is set.
     */
    static boolean isloading = false;
    /**
     * Offset sent with the next request: 0 means the first page of a new query, and each parsed
     * reply adds 20.
     */
    static int searchoffset = 0;
    /**
     * Sent as srchfid with every request.
     */
    static String fid = "";
    /**
     * When not empty, shown in the header text as the forum being searched.
     */
    static String forumname;
    /**
     * Chooses the endpoint, the adapter, the row layouts and what a tap opens; "forum" and
     * "FORUMthread" are handled alike throughout.
     */
    static String type;
    /**
     * First visible row at the previous scroll callback, so that only downward scrolling can start
     * a page load.
     */
    public static int mLastFirstVisibleItem = 0;

    /**
     * Either "title" or "author", sent as search_option; read when each request runs, so toggling
     * it also changes the next page of the current query.
     */
    static String selected = "title";

    /**
     * Starts each attachment with an empty result array, so results left in the static field by an
     * earlier instance are not shown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        searcharray = new JSONArray();
    }

    /**
     * Builds the list with a header at position 0 and a load-more footer, creates both adapters,
     * wires scrolling, tapping, the title/author toggle and the search key, and sets the header
     * text from forumname.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        MainActivity2.changepage("SEARCH", "");

        context = view.getContext();

        searchlist = (ListView) view.findViewById(R.id.searchlist);
        // The header becomes list position 0, which shifts every result row down by one; the item
        // click handler undoes this shift.
        View header = inflater.inflate(R.layout.fragment_search_header, null);
        View footer = inflater.inflate(R.layout.loadmore_footer, null);
        footerloadmorelin = (LinearLayout) footer.findViewById(R.id.footerloadmorelin);
        // Hidden until a request starts.
        footerloadmorelin.setVisibility(View.GONE);
        searchlist.addFooterView(footer);
        searchlist.addHeaderView(header);
        searchtxt = (TextView) view.findViewById(R.id.searchtxt);

        // Both adapters need context, assigned above. SearchAdapter is attached for now; a new
        // search swaps in the adapter matching type.
        schadapter = new SearchAdapter();
        forumada = new ForumAdapter();
        searchlist.setAdapter(schadapter);

        searchlist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // load the next page when scrolling down past 70% of the list
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    // totalItemCount includes the header and footer. Example: 20 results give 22
                    // rows; with firstVisibleItem 12 and 5 visible rows, 17/22 is about 0.77,
                    // which exceeds 0.7, so the next page is requested.
                    if ((float) (firstVisibleItem + visibleItemCount) / (float) totalItemCount > 0.7) {

                        if (!isloading) {
                            // Uses the text in the box now, so text changed after the last search
                            // is what the next page is fetched for.
                            new gosearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    searchedit.getText().toString());
                        }
                    }
                }
                mLastFirstVisibleItem = firstVisibleItem;

            }
        });

        searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header. A tap on the footer maps past the end of searcharray,
                // getJSONObject throws, and the catch below only prints it.
                if (position == 0)
                    return;
                try {
                    // Hides the soft keyboard; any failure here is ignored so that the item still
                    // opens.
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchedit.getWindowToken(), 0);
                } catch (Exception e) {
                }
                try {
                    JSONObject jsonobj = null;
                    // position - 1 turns a list row into an array index, because of the header.
                    jsonobj = searcharray.getJSONObject(position - 1);
                    // Forum results open a thread screen filled from the item's fields; a missing
                    // key throws JSONException before the transaction, so nothing opens.
                    if (type.equals("forum") || type.equals("FORUMthread")) {
                        ForumpostFrag frag = new ForumpostFrag();
                        frag.tid = jsonobj.getString("tid");
                        frag.fid = jsonobj.getString("fid");
                        frag.tsubject = jsonobj.getString("subject");
                        frag.treplies = jsonobj.getString("replies");
                        frag.forumname = jsonobj.getString("forumname");
                        frag.liked = jsonobj
                                .getString("liked");
                        frag.favourited = jsonobj.getString("favourited");
                        frag.object_id = jsonobj.getString("object_id");
                        frag.callbjson = searcharray.getJSONObject(position - 1);
                        // Replacing the container and adding to the back stack lets the back
                        // button return to this search screen.
                        MainActivity2.fragman.beginTransaction()
                                .replace(R.id.fragcontainer, frag, "forumpost")
                                .addToBackStack("forumpost")
                                .commit();
                    } else {
                        // For other search types, each item's own "type" field picks the screen:
                        // "blog" or "article"; any other value opens nothing.
                        String itemtype = jsonobj.getString("type");
                        if (itemtype.equals("blog")) {
                            BlogbodyFrag blogbodyFrag = new BlogbodyFrag();
                            blogbodyFrag.aid = jsonobj.getString("aid");
                            blogbodyFrag.uid = jsonobj
                                    .getString("uid");
                            blogbodyFrag.likeno = jsonobj.getString("likes");
                            blogbodyFrag.commentno = jsonobj
                                    .getString("comments");
                            blogbodyFrag.object_id = jsonobj
                                    .getString("object_id");
                            blogbodyFrag.favorited = jsonobj
                                    .getString("favourited");
                            blogbodyFrag.liked = jsonobj
                                    .getString("liked");
                            blogbodyFrag.btype = "BLOG";
                            blogbodyFrag.jsontemp = jsonobj;
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragcontainer, blogbodyFrag)
                                    .addToBackStack("bgfrag").commit();
                        } else if (itemtype.equals("article")) {
                            BodyFrag bodyFrag = new BodyFrag();
                            // Arguments in order: likes, comments, favorites, aid, object_id,
                            // liked, favourited, then the whole item.
                            bodyFrag.setholder(jsonobj
                                    .getString("likes"), jsonobj
                                    .getString("comments"),
                                    jsonobj.getString("favorites"),
                                    jsonobj.getString("aid"), jsonobj.getString("object_id"),
                                    jsonobj.getString("liked"), jsonobj.getString("favourited"),
                                    jsonobj);
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragcontainer, bodyFrag)
                                    .addToBackStack("body").commit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final TextView txttitle = (TextView) view.findViewById(R.id.searchtitletxt);
        final TextView txtauthor = (TextView) view.findViewById(R.id.searchauthortxt);

        // The title/author toggle is shown only for blog and forum searches. Every type starts
        // on title search, as the toggle shows.
        selected = "title";
        // Blog searches use the _blog drawables and the cat_shadow header background; forum
        // searches use the plain drawables.
        if (type.equals("blog")) {
            LinearLayout headlin = (LinearLayout) header.findViewById(R.id.searchheaderlin);
            headlin.setBackgroundResource(R.drawable.cat_shadow);
            txttitle.setBackgroundResource(R.drawable.searchbar_title_selected_bg_blog);
            txtauthor.setBackgroundResource(R.drawable.searchbar_author_not_selected_bg_blog);
            headlin.setVisibility(View.VISIBLE);
        } else if (type.equals("forum") || type.equals("FORUMthread")) {
            LinearLayout headlin = (LinearLayout) header.findViewById(R.id.searchheaderlin);
            headlin.setBackgroundResource(R.drawable.cat_bg_shadow);
            txttitle.setBackgroundResource(R.drawable.searchbar_title_selected_bg);
            txtauthor.setBackgroundResource(R.drawable.searchbar_author_not_selected_bg);
            headlin.setVisibility(View.VISIBLE);
        } else {
            // For other types the header with the toggle is hidden, so selected stays "title" for
            // every request.
            LinearLayout headlin = (LinearLayout) header.findViewById(R.id.searchheaderlin);
            headlin.setBackgroundResource(R.drawable.cat_bg_shadow);
            txttitle.setBackgroundResource(R.drawable.searchbar_title_selected_bg);
            txtauthor.setBackgroundResource(R.drawable.searchbar_author_not_selected_bg);
            headlin.setVisibility(View.GONE);
        }
        // Each toggle only records the choice and swaps backgrounds; nothing is fetched until the
        // next search or page.
        txttitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = "title";
                if (type.equals("blog")) {
                    txttitle.setBackgroundResource(R.drawable.searchbar_title_selected_bg_blog);
                    txtauthor.setBackgroundResource(R.drawable.searchbar_author_not_selected_bg_blog);
                } else {
                    txttitle.setBackgroundResource(R.drawable.searchbar_title_selected_bg);
                    txtauthor.setBackgroundResource(R.drawable.searchbar_author_not_selected_bg);
                }
            }
        });
        txtauthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = "author";
                if (type.equals("blog")) {
                    txttitle.setBackgroundResource(R.drawable.searchbar_title_not_selected_bg_blog);
                    txtauthor.setBackgroundResource(R.drawable.searchbar_author_selected_bg_blog);
                } else {
                    txttitle.setBackgroundResource(R.drawable.searchbar_title_not_selected_bg);
                    txtauthor.setBackgroundResource(R.drawable.searchbar_author_selected_bg);
                }
            }
        });

        // The listener is set again each time the view is created, replacing the one from an
        // earlier view.
        searchedit = (EditText) getActivity().findViewById(R.id.searchedit);
        searchedit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The soft keyboard's search action (no key event) or a hardware key's press (its
                // release comes too) starts a search. Returning false leaves the event to default
                // handling.
                if (event != null ? event.getAction() == KeyEvent.ACTION_DOWN : actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Resetting the offset and replacing the array makes any request still running
                    // see a different array and drop its reply.
                    searchoffset = 0;
                    searcharray = new JSONArray();
                    // Picks the adapter for the current type, since both read the same
                    // searcharray.
                    if (type.equals("forum") || type.equals("FORUMthread")) {
                        searchlist.setAdapter(forumada);
                    } else {
                        searchlist.setAdapter(schadapter);
                    }
                    new gosearch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            searchedit.getText().toString());
                }
                // Returning false does not consume the event.
                return false;
            }
        });

        // A non-empty forumname shows which forum is searched; otherwise the text is hidden.
        if (!forumname.equals("")) {
            searchtxt.setText("Search in " + forumname + " forum");
            searchtxt.setVisibility(View.VISIBLE);
        } else {
            searchtxt.setText("");
            searchtxt.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Clears the shared search box when this fragment's views go away, including when a result
     * screen replaces them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchedit.setText("");
    }

    /**
     * One page request: onPreExecute and onPostExecute run on the UI thread and doInBackground on
     * a pool thread. pagearray records which searcharray the request was started for.
     */
    private class gosearch extends AsyncTask<String, String, String> {
        JSONArray pagearray;

        @Override
        protected void onPreExecute() {
            isloading = true;
            searchtxt.setVisibility(View.GONE);
            try {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchedit.getWindowToken(), 0);
            } catch (Exception e) {
            }
            // On the first page, a fresh array is set and both adapters are refreshed so old rows
            // disappear before the reply arrives.
            if (searchoffset == 0) {
                searcharray = new JSONArray();
                schadapter.notifyDataSetChanged();
                forumada.notifyDataSetChanged();
            }
            pagearray = searcharray;
            footerloadmorelin.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if the request fails; the empty string then fails to parse in
            // onPostExecute, so the offset does not move.
            String resp = "";
            try {
                List<NameValuePair> postvals = new ArrayList<NameValuePair>();
                // params[0] is the query text. selected and searchoffset are read here, on the
                // background thread, at the moment the request runs.
                postvals.add(new BasicNameValuePair("srchtxt", params[0]));
                postvals.add(new BasicNameValuePair("search_option", selected));
                postvals.add(new BasicNameValuePair("offset", searchoffset + ""));
                // Page size 20, matching the amount onPostExecute adds to searchoffset.
                postvals.add(new BasicNameValuePair("limit", "20"));
                postvals.add(new BasicNameValuePair("token", MainActivity2.devicetoken));
                postvals.add(new BasicNameValuePair("srchfid", fid));
                postvals.add(new BasicNameValuePair("type", type));
                HttpClient client = new DefaultHttpClient();
                HttpPost post;
                // Forum types go to search.forum and all others to search.portal, under the
                // server_add string resource.
                if (type.equals("forum") || type.equals("FORUMthread")) {
                    post = new HttpPost(getResources().getString(R.string.server_add)
                            + "/api.php?mod=search.forum");
                } else {
                    post = new HttpPost(getResources().getString(R.string.server_add)
                            + "/api.php?mod=search.portal");
                }
                // The form is UTF-8 encoded so non-ASCII queries are sent intact.
                post.setEntity(new UrlEncodedFormEntity(postvals, HTTP.UTF_8));
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                // The body is read whatever the HTTP status; only its JSON content is checked
                // later.
                resp = EntityUtils.toString(httpEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("emplog", resp);
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            if (pagearray != searcharray) {
                return; // a newer query emptied the list: this page belongs to the old one
            }
            try {
                footerloadmorelin.setVisibility(View.GONE);
                JSONObject json_data = new JSONObject(result);
                // A missing "success" key throws JSONException, which is handled like a parse
                // failure.
                if (json_data.getString("success").equals("yes")) {
                    JSONArray data = json_data.getJSONArray("data");

                    // Appends the new page to the existing results. Example: at offset 20, a reply
                    // of 20 items grows the array from 20 to 40 entries.
                    for (int i = 0; i < data.length(); i++) {
                        searcharray.put(data.get(i));
                    }

                    if (type.equals("forum") || type.equals("FORUMthread")) {
                        forumada.notifyDataSetChanged();
                    } else {
                        schadapter.notifyDataSetChanged();
                    }

                } else {
                    // A reply that is not successful shows the server's "error" text.
                    Toast.makeText(context.getApplicationContext(),
                            json_data.getString("error"), Toast.LENGTH_LONG)
                            .show();
                }
                // Advanced by one page (limit=20) after any reply that parses, including an error
                // reply. A parse failure skips this, so the same offset is requested again.
                searchoffset += 20;
            } catch (JSONException e) {
                Log.i("test", "fail, " + e.toString());
            }
            // Cleared once the reply is handled or fails to parse, so scrolling can start another
            // page.
            isloading = false;
        }
    }

    /**
     * Rows for blog and article results. getCount follows searcharray, and getItem returns null
     * because the click handler reads searcharray directly.
     */
    public class SearchAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public SearchAdapter() {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return searcharray.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Fields are read in order; a missing key stops reading there and leaves the later values
         * empty. For example, without "nickname" only the title is set.
         */
        public View getView(int position, View view, ViewGroup parent) {
            JSONObject json_data = null;
            String titletxt = "", likes = "", comments = "", date = "", usernametxt = "", uid = "";
            try {
                json_data = searcharray.getJSONObject(position);
                titletxt = json_data.getString("title");
                usernametxt = json_data.getString("nickname");
                uid = json_data.getString("uid");
                comments = json_data.getString("comments");
                likes = json_data.getString("likes");
                date = json_data.getString("dateline");
            } catch (Exception e) {
                Log.i("emplog json error: ", e.toString());
            }
            Holder_news holder;
            // New rows choose their layout by type and store their child views in a holder;
            // recycled rows reuse that holder.
            if (view == null) {
                holder = new Holder_news();
                if (type.equals("blog")) {
                    view = mInflater.inflate(R.layout.searchlistitem,
                            null);
                } else {
                    view = mInflater.inflate(R.layout.searcharlistitem,
                            null);
                }
                holder.viewicon = (ImageView) view
                        .findViewById(R.id.searchlistuser);
                holder.viewtitle = (TextView) view
                        .findViewById(R.id.searchlisttitle);
                holder.txtmess = (TextView) view.findViewById(R.id.txtmess);
                holder.txtadd = (TextView) view.findViewById(R.id.txtlike);
                holder.username = (TextView) view
                        .findViewById(R.id.usernamesearchtxt);
                holder.imglike = (ImageView) view
                        .findViewById(R.id.searchlikedimg);
                holder.imgmess = (ImageView) view
                        .findViewById(R.id.searchbubble);
                holder.viewdate = (TextView) view.findViewById(R.id.searchtime);

                view.setTag(holder);
            } else {
                holder = (Holder_news) view.getTag();
            }

            // Blog rows start a new avatar download on every bind, using the row's uid; other
            // types hide the avatar.
            if (type.equals("blog")) {
                holder.viewicon.setVisibility(View.VISIBLE);
                new downloadprofilepic(holder.viewicon)
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                getResources().getString(R.string.server_add)
                                        + "/api.php?mod=user.show_profile_pic&uid="
                                        + uid);
                holder.username.setText(Html.fromHtml(usernametxt));
                holder.imglike.setImageResource(R.drawable.feedbtn_33x33_beige_heart);
                holder.imgmess.setImageResource(R.drawable.feedbtn_33x33_beige_bubble);
            } else {
                holder.viewicon.setVisibility(View.GONE);
                holder.imglike.setImageResource(R.drawable.feedbtn_22x22_heart);
                holder.imgmess.setImageResource(R.drawable.feedbtn_33x33_pink_bubble);
            }

            holder.txtmess.setText(comments);
            holder.txtadd.setText(likes);
            holder.viewtitle.setText(Html.fromHtml(titletxt));
            // The date is set only when dateline is non-empty and numeric; otherwise the view
            // keeps whatever text it already had.
            if (date != null && !date.equals("")) {
                try {
                    holder.viewdate.setText(getDate(
                            Long.parseLong(date), "yyyy-M-d HH:mm"));
                } catch (NumberFormatException e) {
                }
            }

            // Final copy for the listeners below. They are set again on every bind, so a recycled
            // row opens the profile of its current user.
            final String puid = uid;

            holder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileFrag fragobj = new ProfileFrag();
                    Bundle args = new Bundle();
                    args.putString("user", puid);
                    fragobj.setArguments(args);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragcontainer, fragobj)
                            .addToBackStack("userprofile").commit();
                }
            });
            holder.viewicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileFrag fragobj = new ProfileFrag();
                    Bundle args = new Bundle();
                    args.putString("user", puid);
                    fragobj.setArguments(args);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragcontainer, fragobj)
                            .addToBackStack("userprofile").commit();
                }
            });

            return view;
        }
    }

    /**
     * Rows for forum thread results, read from the same searcharray as SearchAdapter.
     */
    public class ForumAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ForumAdapter() {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public int getCount() {
            return searcharray.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            getItemViewType(position);
            String viewtitling = "", username = "", txtmess = "", views = "";
            // Default "0" values give Long.parseLong a number when lastpost or dateline is missing
            // from the item.
            String lastpost = "0", dateline = "0";
            String icon = "", lastposter = "";
            JSONObject json_data = null;

            final Holder_forumthread holder;
            if (view == null) {
                holder = new Holder_forumthread();
                view = mInflater.inflate(R.layout.thread_item, null);
                holder.viewtitle = (TextView) view
                        .findViewById(R.id.threadtitletxt);
                holder.username = (TextView) view
                        .findViewById(R.id.threadnicknametxt);
                holder.txtmess = (TextView) view
                        .findViewById(R.id.threadreplytxt);
                holder.viewdate = (TextView) view
                        .findViewById(R.id.threadlastreply);
                holder.txtadd = (TextView) view
                        .findViewById(R.id.threadlastdate);
                holder.createdate = (TextView) view
                        .findViewById(R.id.threadcreatedate);
                holder.viewicon = (ImageView) view
                        .findViewById(R.id.posttypeimg);
                view.setTag(holder);
            } else {
                holder = (Holder_forumthread) view.getTag();
            }
            // Keys are read in order, and a missing one leaves it and all later fields at their
            // defaults.
            try {
                json_data = searcharray.getJSONObject(position);
                dateline = json_data.getString("dateline");
                username = json_data.getString("author_nickname");
                txtmess = json_data.getString("replies");
                views = json_data.getString("views");
                viewtitling = json_data.getString("subject");
                lastposter = json_data.getString("lastposter_nickname");
                lastpost = json_data.getString("lastpost");
                icon = json_data.getString("displayorder");

            } catch (Exception e) {
            }
            // displayorder 1 to 3 selects an arrow icon and 0 selects a folder; any other value
            // leaves the image from the row's earlier use.
            if (icon.equals("1")) {
                holder.viewicon.setImageResource(R.drawable.icon_arrow1);
            } else if (icon.equals("2")) {
                holder.viewicon.setImageResource(R.drawable.icon_arrow2);
            } else if (icon.equals("3")) {
                holder.viewicon.setImageResource(R.drawable.icon_arrow3);
            } else if (icon.equals("0")) {
                holder.viewicon.setImageResource(R.drawable.icon_folder);
            }
            holder.viewtitle.setText(Html.fromHtml(viewtitling));
            holder.username.setText(Html.fromHtml(username));
            // Shown as replies/views, for example "5/120".
            holder.txtmess.setText(txtmess + "/" + views);
            holder.txtadd.setText(getDate(
                    Long.parseLong(lastpost), "yyyy-MM-dd HH:mm"));
            holder.viewdate.setText("Last: " + Html.fromHtml(lastposter));
            holder.createdate.setText(getDate(
                    Long.parseLong(dateline), "yyyy-MM-dd HH:mm"));
            return view;
        }
    }
}
