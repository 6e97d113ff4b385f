/*
 * Shows a paged, pull-to-refresh staggered grid of blog entries fetched from the server, split
 * into four feeds keyed "all", "becb", "befb" and "sub" by the static currenttype. Each feed keeps
 * its own JSON array, next offset, reserve-id list and last aid in static fields. The getblogjson
 * task advances these page by page and the pullrefresh task resets them to the first page.
 * Superadapter reads whichever array currenttype selects, so changetype and both tasks end by
 * notifying or resetting the adapter. Scrolling past 70% of the list loads the next page unless
 * isloading is set, and tapping an entry copies its fields into BlogbodyFrag's static fields
 * before swapping that fragment in.
 */
package com.vellevan.bemobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.squareup.picasso.Picasso;
import com.vellevan.bemobile.custom_view.cusstagg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state below is static, so it outlives the view and is shared by every instance; a recreated
 * fragment appends to the feeds it already holds instead of starting from empty.
 */
public class SuperFrag extends allfrag{
	static LinearLayout blogsuperlin;
	static LinearLayout testros;
	static TextView txtall;
	static TextView txtbecb;
	static TextView txtbefb;
	static TextView txtsub;
	View header;
	static Context context;
	/**
	 * One array per feed; besides server entries each can hold a placeholder object whose aid is
	 * "rosads", inserted at index 1, which the adapter renders as the banner row.
	 */
	static JSONArray blogarray=new JSONArray();
	static JSONArray becbarray=new JSONArray();
	static JSONArray befbarray=new JSONArray();
	static JSONArray subarray=new JSONArray();
	/**
	 * Previous first visible position, compared in onScroll to tell a downward scroll from an
	 * upward one.
	 */
	public static int mLastFirstVisibleItem = 0;
	/**
	 * Set while a fetch task runs; only the scroll listener checks it, so changetype and
	 * pull-to-refresh can start a request while another is still in flight.
	 */
	public static boolean isloading=false;
	/**
	 * Offset sent with the next page request of each feed; getblogjson adds 10 while building the
	 * URL, and pullrefresh sets it to 10 after asking for offset 0.
	 */
	static int alloffset=0;
	static int becboffset=0;
	static int befboffset=0;
	static int suboffset=0;
	/**
	 * Selects the feed used by the adapter, the click handler and new requests; "becb", "befb" and
	 * "sub" are matched, and any other value is treated as "all".
	 */
	static String currenttype="all";
	String usertoken="";
	static cusstagg superview;
	/**
	 * Reserve ids from the last response, joined as "id, id, " with a trailing separator and sent
	 * URL-encoded on the next page request.
	 */
	static String allreserveids="";
	static String becbreserveids="";
	static String befbreserveids="";
	static String subreserveids="";
	/**
	 * last_aid from each feed's last response, sent on the next page request; it is null until a
	 * response sets it, and string concatenation then puts the text "null" in the query.
	 */
	static String alllastaid;
	static String becblastaid;
	static String befblastaid;
	static String sublastaid;

	/**
	 * Static so the fetch tasks can notify it; each onCreateView replaces it with a new instance.
	 */
	static Superadapter superadapter;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The adapter constructor reads this static context for its inflater, so it has to be set
		// before superadapter is created below.
		View rootView = inflater.inflate(R.layout.fragment_blog, container,false);
		SuperFrag.context=rootView.getContext();
		superview= (cusstagg) rootView.findViewById(android.R.id.list);
		// Header and footer count in the totalItemCount that the scroll listener receives, so the
		// 70% threshold is measured over them as well.
		superview.getRefreshableView().addHeaderView(header);
		superview.getRefreshableView().addFooterView(MainActivity2.footer);
		superadapter =new Superadapter();
		superview.getRefreshableView().setAdapter(superadapter);				
		// Token from the "userprofile" preferences, empty if none is saved; it is appended to
		// every feed request.
		usertoken =rootView.getContext().getSharedPreferences("userprofile", Context.MODE_PRIVATE).getString("token", "");
		superview.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//find scroll direction - Go down
				if (firstVisibleItem > mLastFirstVisibleItem){
					// Fraction of the list reached: with 5 first visible, 4 visible and 12 total,
					// (5+4)/12 = 0.75 passes the 0.7 threshold. The float cast keeps the division
					// from truncating to 0.
					float past = (float)(firstVisibleItem+visibleItemCount)/totalItemCount; 
					if (past>0.7) {
						if (!isloading) {
							// Fetches the next page of the current feed on the thread pool, so it
							// can overlap with a refresh or a type-change request.
							new getblogjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currenttype);
						} 
					}
				}				
				// Updated on every callback, so a load triggers only on a callback where the first
				// visible item moved down.
				mLastFirstVisibleItem = firstVisibleItem;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	
		superview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@SuppressLint("CommitTransaction")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		try {
			JSONObject jsonobjit=null;
			// position 0 is the header view
			if (currenttype.equals("becb")) {
				// The array is chosen by the same currenttype rule as getCount. A tap on the
				// footer gives an index past the array and throws here; a tap on the banner
				// placeholder throws at getString("uid") after BlogbodyFrag.aid is already set to
				// "rosads". In both cases the empty catch drops the tap.
				jsonobjit =becbarray.getJSONObject(position-1);
			}else if (currenttype.equals("befb")) {
				jsonobjit =befbarray.getJSONObject(position-1);
			}else if (currenttype.equals("sub")) {
				jsonobjit =subarray.getJSONObject(position-1);
			}else{
				jsonobjit =blogarray.getJSONObject(position-1);
			}
			BlogbodyFrag frag =new BlogbodyFrag();
			// Values reach BlogbodyFrag through its static fields rather than arguments, and are
			// all written before the transaction commits.
			BlogbodyFrag.aid =jsonobjit.getString("aid");
			BlogbodyFrag.uid =jsonobjit.getString("uid");
			BlogbodyFrag.likeno=jsonobjit.getString("likes");
			BlogbodyFrag.commentno=jsonobjit.getString("comments");
			BlogbodyFrag.object_id=jsonobjit.getString("object_id");
			BlogbodyFrag.favorited=jsonobjit.getString("favourited");
			BlogbodyFrag.liked=jsonobjit.getString("liked");
			BlogbodyFrag.btype="BLOG";
			BlogbodyFrag.jsontemp=jsonobjit;

			// The transaction goes on the back stack under "bgfrag", so Back returns to this grid.
			getActivity().
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragcontainer, frag).addToBackStack("bgfrag").commit();

		}catch (JSONException e) {
		}
		}
		});
		
		blogsuperlin = (LinearLayout) header.findViewById(R.id.blogsuperlin);
		// The shared banner view may still sit in a previous header; removing it from its old
		// parent first avoids adding a view that already has a parent. With no parent, the call on
		// null throws and the empty catch skips it.
		try {  ((LinearLayout)homelesssuperbanner.getParent()).removeAllViews();} catch (Exception e) { }
		blogsuperlin.addView(homelesssuperbanner);
		superview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
				// Reloads the first page of the current feed, replacing rather than appending.
				new pullrefresh().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currenttype);
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// testros is set only once a banner row has been built, so it may be null here and the
		// catch covers that; detaching both containers frees the shared banner views for the next
		// view to re-add.
		try { 
			testros.removeAllViews();
			blogsuperlin.removeAllViews();
		} catch (Exception e) { }
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the grid and adapter exist when changetype loads the "all"
		// feed.
		changetype("all");
	}
	/**
	 * Switches the feed, requests its next page and highlights its tab. The request starts from
	 * the feed's stored offset, so returning to a feed fetches the page after what it already
	 * holds.
	 */
	public void changetype(String apiset) {
		currenttype=apiset;
		new getblogjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currenttype);
		// All four tabs are reset to unselected before the chosen one is highlighted; an unmatched
		// apiset leaves none highlighted.
		txtall.setBackgroundResource(Color.TRANSPARENT);
		txtbefb.setBackgroundResource(Color.TRANSPARENT);
		txtbecb.setBackgroundResource(Color.TRANSPARENT);
		txtsub.setBackgroundResource(Color.TRANSPARENT);
		txtall.setTextColor(Color.parseColor("#cccccc"));
		txtbefb.setTextColor(Color.parseColor("#cccccc"));
		txtbecb.setTextColor(Color.parseColor("#cccccc"));
		txtsub.setTextColor(Color.parseColor("#cccccc"));
		if (apiset.equals("all")) {
			txtall.setBackgroundResource(R.drawable.triangle);
			txtall.setTextColor(Color.parseColor("#ffffff"));
		}else if (apiset.equals("becb"))  {
			txtbecb.setBackgroundResource(R.drawable.triangleblog);
			txtbecb.setTextColor(Color.parseColor("#ffffff"));
		}else if (apiset.equals("befb")) {
			txtbefb.setBackgroundResource(R.drawable.triangleblog);
			txtbefb.setTextColor(Color.parseColor("#ffffff"));
		}else if (apiset.equals("sub")) {
			txtsub.setBackgroundResource(R.drawable.triangleblog);
			txtsub.setTextColor(Color.parseColor("#ffffff"));
		}
		// Redraws at once with whatever the newly selected array already holds, before the request
		// returns.
		superadapter.notifyDataSetChanged();

	}


	/**
	 * Row count and content come straight from the feed array selected by currenttype; getItem and
	 * getItemId return fixed values, so nothing here relies on them.
	 */
	public class Superadapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public Superadapter() {
			// Uses the static context, so it must be constructed after onCreateView has set it.
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// getItemViewType and getView pick the array by the same rule, so positions always
			// index the feed being counted.
			if (currenttype.equals("becb")) {
				return becbarray.length();
			}else if (currenttype.equals("befb")) {
				return befbarray.length();
			}else if (currenttype.equals("sub")) {
				return subarray.length();
			}else {
				return blogarray.length();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public int getViewTypeCount() {
			// Two row kinds, banner placeholder and blog card, so recycling never hands a banner
			// view to a blog row or the reverse.
			return 2;
		}
		@Override
		public int getItemViewType(int position) {

			JSONArray tempjarray=null;
			if (currenttype.equals("becb")) {
				tempjarray=becbarray;
			}else if (currenttype.equals("befb")) {
				tempjarray=befbarray;
			}else if (currenttype.equals("sub")) {
				tempjarray=subarray;
			}else {
				tempjarray=blogarray;
			}

			// 0 = banner placeholder row, 1 = blog row
			try {
				// A row whose object cannot be read, such as an out-of-range position, counts as a
				// blog row.
				String stemp=tempjarray.getJSONObject(position).getString("aid");
				if (stemp.equals("rosads")) {
					return 0;
				}else {
					return 1;
				}
			} catch (Exception e) {
			return 1;	
			}
		}
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView , ViewGroup parent) {
			int rowType = getItemViewType(position);
			Holder_blog holder;
			if (convertView==null) {
				// A holder is created for both row kinds but filled only for blog rows; banner
				// rows store an empty holder as their tag.
				holder=new Holder_blog();
				switch (rowType) {
				case 0:
					convertView = mInflater.inflate(R.layout.banner_rosdum, null);
					LinearLayout rosdumlin =(LinearLayout) convertView.findViewById(R.id.rosdumlin);
					// homelessrightshowcase is one shared view; it is moved out of any earlier
					// parent into this row, and testros keeps the container so onDestroyView can
					// detach it.
					try {  ((LinearLayout)allfrag.homelessrightshowcase.getParent()).removeAllViews();} catch (Exception e) { }
					rosdumlin.addView(allfrag.homelessrightshowcase);
					testros=rosdumlin;
					break;
				case 1:
					convertView = mInflater.inflate(R.layout.bloglist, null);
					holder.viewicon=(ImageView) convertView.findViewById(R.id.icon);
					holder.viewtitle=(TextView) convertView.findViewById(R.id.Titletxt);
					holder.username=(TextView) convertView.findViewById(R.id.username);
					holder.usericon=(ImageView) convertView.findViewById(R.id.usericon);
					holder.txtadd=(TextView) convertView.findViewById(R.id.txtlike);
					holder.txtmess=(TextView) convertView.findViewById(R.id.txtmess);
					holder.viewdate=(TextView) convertView.findViewById(R.id.datetxt);
					holder.imgfav=(ImageView) convertView.findViewById(R.id.favedimg);
					holder.imglike=(ImageView) convertView.findViewById(R.id.likedimg);
					holder.imgmess=(ImageView) convertView.findViewById(R.id.btnmessblog);
					break;
				default:
					break;
				}
				convertView.setTag(holder);
			}
			else{
				holder=(Holder_blog)convertView.getTag();
			}
			if (rowType==0) {

			}else {
				// Defaults apply when a key is missing: getString throws at the first missing key,
				// the catch swallows it, and every field read after that keeps its default. For
				// example, grid sizes of "0" make the thumbnail load without a resize.
				String aid="";
				String uid="";
				String likes="";
				String comments="";
				String nickname="";
				String title="";
				String liked="das";
				String favourited="false";
				String datetime="";
				String grid_width="0";
				String grid_height="0";
				try {
					JSONObject jsonobjit=null;

					if (currenttype.equals("becb")) {
						jsonobjit =becbarray.getJSONObject(position);
					}else if (currenttype.equals("befb")) {
						jsonobjit =befbarray.getJSONObject(position);
					}else if (currenttype.equals("sub")) {
						jsonobjit =subarray.getJSONObject(position);
					}else {
						jsonobjit =blogarray.getJSONObject(position);
					}

					aid=jsonobjit.getString("aid");
					title=jsonobjit.getString("title");
					uid=jsonobjit.getString("uid");
					nickname =jsonobjit.getString("nickname");
					likes=jsonobjit.getString("likes");
					comments =jsonobjit.getString("comments");
					liked =jsonobjit.getString("liked");
					favourited =jsonobjit.getString("favourited");
					datetime=jsonobjit.getString("dateline");
					grid_height=jsonobjit.getString("grid_height");
					grid_width=jsonobjit.getString("grid_width");

				} catch (Exception e) { }

				// Alpha is reset on every bind because a recycled view keeps the state of the row
				// it showed before.
				holder.imglike.setAlpha(0.5f);
				holder.imgfav.setAlpha(0.5f);
				holder.imgmess.setAlpha(0.5f);
				if (liked.equals("liked")) { 
					holder.imglike.setAlpha(1.0f);
					holder.imglike.setTag("done");
				}
				if (favourited.equals("favourited")) { 
					holder.imgfav.setAlpha(1.0f);
					holder.imgfav.setTag("done");
				}
				// dateline is parsed as a long and formatted as "dd MMM yyyy" by getDate; an empty
				// value leaves the date blank.
				holder.viewdate.setText(datetime.equals("")?"":getDate(Long.parseLong(datetime),"dd MMM yyyy"));
				holder.viewtitle.setText(Html.fromHtml(title));	
				holder.username.setText(nickname);
				holder.txtmess.setText(comments);
				holder.txtadd.setText(likes);
				// The avatar loads through a separate task started on each bind, on the thread
				// pool.
				new downloadprofilepic(holder.usericon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+uid);						

				// Resizes only when both server sizes are positive, so the thumbnail takes the
				// cell size the server reported; otherwise Picasso loads it at its own size.
				if (Integer.parseInt(grid_height)>0 && Integer.parseInt(grid_width)>0) {
					Picasso.with(context).load(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.show_thumbnail&blog_id="+aid).resize(Integer.parseInt(grid_width), Integer.parseInt(grid_height)).placeholder(R.drawable.placeholderbe).into(holder.viewicon);
				}else {
						Picasso.with(context).load(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.show_thumbnail&blog_id="+aid).placeholder(R.drawable.placeholderbe).into(holder.viewicon);
				}
			}
			return convertView;
		}
	}

	/**
	 * Appends the next page of a feed. blogtype is set in doInBackground and read in
	 * onPostExecute, which AsyncTask runs after the background step has finished.
	 */
	private class getblogjson extends AsyncTask<String, String, String> {
		String blogtype="";
		@Override
		protected void onPreExecute() {
			isloading=true;
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				Hashtable<String, String> hashtable=new Hashtable<String,String>();
				hashtable.put("United Kingdom","London");
				hashtable.put("Spain","Madrid");
				hashtable.put("Argentina","Buenos Aires");
				String end_url="/api.php?mod=blogazine.get_more_grids";
				conhttp(end_url, hashtable);
				URL urlstr;
				blogtype=params[0];
				Log.i("emplogcountisze", ""+superadapter.getCount());
				if (params[0].equals("becb")) { 
					// The offset moves by 10 as soon as the URL is built, whether or not the
					// request then succeeds.
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset="+becboffset+"&limit=10&is_befb=0&is_becb=1&is_subscribed=0&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(becbreserveids,"UTF-8")+"&last_aid="+becblastaid);
					becboffset+=10;
				} else if (params[0].equals("befb")) { 
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset="+befboffset+"&limit=10&is_befb=1&is_becb=0&is_subscribed=0&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(befbreserveids,"UTF-8")+"&last_aid="+befblastaid);
					befboffset+=10;
				}else if (params[0].equals("sub")) { 
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset="+suboffset+"&limit=10&is_befb=0&is_becb=0&is_subscribed=1&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(subreserveids,"UTF-8")+"&last_aid="+sublastaid);
					suboffset+=10;
				}else {
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset="+alloffset+"&limit=10&is_befb=0&is_becb=0&is_subscribed=0&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(allreserveids,"UTF-8")+"&last_aid="+alllastaid);
					alloffset+=10;
				}
				Log.i("emplogurl", urlstr.getHost()+urlstr.getPath());
				URLConnection con = urlstr.openConnection();
				InputStream inStream = con.getInputStream();
				BufferedInputStream bInStream = new BufferedInputStream(inStream);
				ByteArrayOutputStream baf = new ByteArrayOutputStream();
				// Reads the whole body into memory in 50-byte chunks; new String decodes it with
				// the platform default charset.
				byte[] buffer = new byte[50];
				int current = 0;
				while ((current = bInStream.read(buffer, 0, buffer.length)) != -1) {
					baf.write(buffer, 0, current);
				}
				result = new String(baf.toByteArray());
				inStream.close();
				bInStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}          	
			// Any failure returns an empty string; onPostExecute then fails to parse it and the
			// grid stays as it was.
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// The response must hold "data", "reserve_ids" and "last_aid"; if any is missing,
				// the JSONException skips everything after it, but isloading is still cleared
				// after the catch.
				JSONObject jsonvalues = new JSONObject(result);
				JSONArray jArray = jsonvalues.getJSONArray("data");
				JSONArray jArray2 = jsonvalues.getJSONArray("reserve_ids");
				if (blogtype.equals("becb")) {
					becblastaid=jsonvalues.getString("last_aid");
				}else if (blogtype.equals("befb")) {
					befblastaid=jsonvalues.getString("last_aid");
				}else if (blogtype.equals("sub")) {
					sublastaid=jsonvalues.getString("last_aid");
				}else {
					alllastaid=jsonvalues.getString("last_aid");
				}
				// a banner placeholder is inserted as the second item
				for (int i=0; i< jArray.length(); i++){ 
					// Trace for a first page of 10 into an empty array: i=0 appends, giving length
					// 1; at i=1 the placeholder goes to index 1 and the entry follows at index 2,
					// ending with 11 items. Later pages start above length 1 and add no
					// placeholder; a one-entry first page gets none until the next page arrives.
					if (blogtype.equals("becb")) { 
						try {
							if (becbarray.length()==1) {becbarray.put(1, new JSONObject("{aid:'rosads'}"));}
						} catch (Exception e) { }
						becbarray.put(jArray.get(i));
					}else if (blogtype.equals("befb")) {
						try {
							if (befbarray.length()==1) {befbarray.put(1, new JSONObject("{aid:'rosads'}"));}
						} catch (Exception e) { }
						befbarray.put(jArray.get(i));
					}else if (blogtype.equals("sub")) {
						try {
							if (subarray.length()==1) {subarray.put(1, new JSONObject("{aid:'rosads'}"));}
						} catch (Exception e) { }
						subarray.put(jArray.get(i));
					}else {
						try {
							if (blogarray.length()==1) { blogarray.put(1, new JSONObject("{aid:'rosads'}")); }
						} catch (Exception e) { }
						blogarray.put(jArray.get(i));
					}
				}
				//----reserve ids----
				becbreserveids="";	befbreserveids="";	subreserveids="";allreserveids="";
				// All four lists are cleared above but only the current feed's is refilled, so
				// after loading one feed the others send an empty reserve list on their next
				// request.
				for (int i=0; i< jArray2.length(); i++){ 
					if (blogtype.equals("becb")) { 
						becbreserveids+=jArray2.get(i)+", ";
					}else if (blogtype.equals("befb")) {
						befbreserveids+=jArray2.get(i)+", ";
					}else if (blogtype.equals("sub")) {
						subreserveids+=jArray2.get(i)+", ";
					}else {
						allreserveids+=jArray2.get(i)+", ";
					}
				}
				// Refreshes the grid from the array that was just appended to.
				superadapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Cleared after the catch, so a failed parse still lets scrolling trigger the next
			// load.
			isloading=false;	
		}
	}


	/**
	 * Reloads the first page of a feed and replaces its array instead of appending.
	 */
	private class pullrefresh extends AsyncTask<String, String, String> {
		String blogtype="";
		@Override
		protected void onPreExecute() {
			isloading=true;
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				blogtype=params[0];
				// The reserve lists are emptied before the URL is built, so a refresh always sends
				// an empty reserve_ids and no last_aid.
				becbreserveids="";
				befbreserveids="";
				subreserveids="";
				allreserveids="";
				URL urlstr;
				if (params[0].equals("becb")) { 
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset=0&limit=10&is_befb=0&is_becb=1&is_subscribed=0&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(becbreserveids,"UTF-8"));
					// Set to 10 because this request takes offset 0 with limit 10, so the next
					// scroll-triggered page asks for offset 10.
					becboffset=10;
				} else if (params[0].equals("befb")) { 
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset=0&limit=10&is_befb=1&is_becb=0&is_subscribed=0&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(befbreserveids,"UTF-8"));
					befboffset=10;
				}else if (params[0].equals("sub")) { 
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset=0&limit=10&is_befb=0&is_becb=0&is_subscribed=1&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(subreserveids,"UTF-8"));
					suboffset=10;
				}else {
					urlstr = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.get_more_grids&get_content=no&offset=0&limit=10&is_befb=0&is_becb=0&is_subscribed=0&repeat=no&mobile_app=yes&token="+usertoken+"&reserve_ids="+URLEncoder.encode(allreserveids,"UTF-8"));
					alloffset=10;
				}							
				URLConnection con = urlstr.openConnection();
				InputStream inStream = con.getInputStream();
				BufferedInputStream bInStream = new BufferedInputStream(inStream);
				ByteArrayOutputStream baf = new ByteArrayOutputStream();
				byte[] buffer = new byte[50];
				int current = 0;
				while ((current = bInStream.read(buffer, 0, buffer.length)) != -1) {
					baf.write(buffer, 0, current);
				}
				result = new String(baf.toByteArray());
				inStream.close();
				bInStream.close();
			} catch (Exception e) {
				Log.d("newsjson error", "Error: " + e);
			}          	
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// Called first so the pull indicator stops even if the response fails to parse.
			superview.onRefreshComplete();
			try {
				JSONObject jsonvalues = new JSONObject(result);
				JSONArray jArray = jsonvalues.getJSONArray("data");
				JSONArray jArray2 = jsonvalues.getJSONArray("reserve_ids");
				if (blogtype.equals("becb")) {
					// Only this feed's array is replaced; the loop below rebuilds the placeholder
					// at index 1 the same way getblogjson does.
					becbarray=new JSONArray();
					becblastaid=jsonvalues.getString("last_aid");
				}else if (blogtype.equals("befb")) {
					befbarray=new JSONArray();
					befblastaid=jsonvalues.getString("last_aid");
				}else if (blogtype.equals("sub")) {
					subarray=new JSONArray();
					sublastaid=jsonvalues.getString("last_aid");
				}else {
					blogarray = new JSONArray();
					alllastaid=jsonvalues.getString("last_aid");
				}
				for (int i=0; i< jArray.length(); i++){ 
					if (blogtype.equals("becb")) { 
						try {
							if (becbarray.length()==1) {becbarray.put(1, new JSONObject("{aid:'rosads'}"));}
						} catch (Exception e) { }
						becbarray.put(jArray.get(i));
					}else if (blogtype.equals("befb")) {
						try {
							if (befbarray.length()==1) {befbarray.put(1, new JSONObject("{aid:'rosads'}"));}
						} catch (Exception e) { }
						befbarray.put(jArray.get(i));
					}else if (blogtype.equals("sub")) {
						try {
							if (subarray.length()==1) {subarray.put(1, new JSONObject("{aid:'rosads'}"));}
						} catch (Exception e) { }
						subarray.put(jArray.get(i));
					}else {
						try {
							if (blogarray.length()==1) { blogarray.put(1, new JSONObject("{aid:'rosads'}")); }
						} catch (Exception e) { }
						blogarray.put(jArray.get(i));
					}
				}
				//----reserve ids----
				becbreserveids="";befbreserveids="";subreserveids="";allreserveids="";	
				for (int i=0; i< jArray2.length(); i++){ 
					if (blogtype.equals("becb")) { 
						becbreserveids+=jArray2.get(i)+", ";
					}else if (blogtype.equals("befb")) {
						befbreserveids+=jArray2.get(i)+", ";
					}else if (blogtype.equals("sub")) {
						subreserveids+=jArray2.get(i)+", ";
					}else {
						allreserveids+=jArray2.get(i)+", ";
					}
				}
				// Setting the adapter again, rather than only notifying it, makes the grid reload
				// every row from the replaced array.
				superview.getRefreshableView().setAdapter(superadapter);
			} catch (JSONException e) {
			}
			// As in getblogjson, cleared whether or not parsing succeeded.
			isloading=false;	
		}



	}
	





}
