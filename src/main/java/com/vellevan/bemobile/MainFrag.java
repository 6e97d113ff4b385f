/*
 * Shows the home feed: a pull-to-refresh staggered grid whose header holds a cover pager with a
 * circle indicator and a banner slot, and whose rows come from the static JSONArray newsarray.
 * Entries 0 and 1 of newsarray are placeholder objects ('sponads', 'rosads') that the adapter
 * turns into banner rows hosting shared dummy views, and later entries are feed items from the
 * server. gethpc fills the header cover list on attach, getfromnull loads the first page when
 * newsarray is empty, getnewsjson appends the page named by MainActivity2.main_next, and
 * pullrefresh rebuilds the array from the start. Each of these three sets isloading in
 * onPreExecute and clears it in onPostExecute, and the scroll listener starts a page load only
 * while it is false. Tapping a row opens a popup activity, a blog body fragment or a body
 * fragment, depending on the item's fields.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.vellevan.bemobile.custom_view.cusstagg;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFrag extends allfrag{
	private static Handler mHandler;
	static cusstagg newsview;
	static Context context;
	static newsitemadapter newsadapter;
	/**
	 * Static, so the items outlive the view; onCreateView fetches only when this is still empty.
	 */
	static JSONArray newsarray = new JSONArray();
	/**
	 * First visible position from the previous scroll callback, compared with the new one to tell
	 * downward scrolling.
	 */
	public static int mLastFirstVisibleItem = 0;
	public static boolean isloading = false;
	static int totaloffset=20;
	static ViewPager mPager;
	/**
	 * Delay in milliseconds between runs of mStatusChecker.
	 */
	private static int mInterval = 7000;
	static float indhei = 0;
	static com.vellevan.bemobile.HpcPagerAdapter mAdapter;
	static Boolean inited = false;
	/**
	 * Replaced wholesale by gethpc; the swipe timer reads the combined size of this list and
	 * imgarray.
	 */
	static ArrayList<JSONObject> indexarray = new ArrayList<JSONObject>();
	static ArrayList<JSONObject> imgarray = new ArrayList<JSONObject>();
	/**
	 * Containers that currently hold the shared header and banner views, remembered so
	 * onDestroyView can empty them.
	 */
	static LinearLayout testsup;
	static LinearLayout testros;
	static LinearLayout testspon;
	Timer swipeTimer;
	
	/**
	 * Needs newsview and newsadapter from onCreateView. put(index, …) overwrites slots 0 and 1
	 * with the placeholders, and the items of k are appended after whatever the array already
	 * holds; if reading k fails partway, items already appended stay.
	 */
	public static void getmain(JSONArray k){
		// Placeholder rows for the sponsor and run-of-site banners
		try {
			newsarray.put(0, new JSONObject("{id:'sponads'}"));
		} catch (Exception e) {
		}	
		try {
			newsarray.put(1, new JSONObject("{id:'rosads'}"));
		} catch (Exception e) {
		}	
		try {
			for (int i=0; i<k.length(); i++ ){
				newsarray.put(k.get(i));
			}
		} catch (Exception e) {
			
		}
		// Setting the adapter again makes the grid rebuild every row from the updated array.
		newsview.getRefreshableView().setAdapter(newsadapter);
	}
	
	
	/**
	 * This stops the view's pager timer and detaches the shared banner views from their rows so
	 * the next view can re-add them.
	 * testros and testspon stay null until their banner rows are built, and the catch covers that
	 * case.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		swipeTimer.cancel();
		try {
			testsup.removeAllViews();
			testros.removeAllViews();
			testspon.removeAllViews();
		} catch (Exception e) {
		}
    }
	
	public void onDestroy() {
		super.onDestroy();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("emplogdsachangepage", "Main Frag onCreate");
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onAttach(Activity activity) {
            // Starts the cover fetch before the view exists; its onPostExecute uses mAdapter,
            // which onCreateView assigns.
            super.onAttach(activity);
            (new gethpc()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
        
        

            
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main,container, false);
    	context = rootView.getContext();
    	// Handler that mStatusChecker posts itself on.
    	mHandler = new Handler();
    	newsview = (cusstagg)rootView.findViewById(android.R.id.list);
    	
    	newsview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
		   		 new pullrefresh().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
    	MainActivity2.changepage("HOME", "");

        View listview_header = inflater.inflate(R.layout.listheader, null);
        mPager = (ViewPager) listview_header.findViewById(R.id.indpager);
        mPager.setOffscreenPageLimit(1);
        mAdapter = new HpcPagerAdapter(getActivity(), getContext());
        mPager.setAdapter(mAdapter);
        Log.i("emploghppc", "234567");
        // Opens the cover pager on its second page instead of the first.
        mPager.setCurrentItem(1);
        Log.i("emploghppc", "234567");
        
        // Periodic pager check; the current page is read but never changed. Cancelled with the view.
        swipeTimer = new Timer();
        swipeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	int currentPage = mPager.getCurrentItem();
            	int t = indexarray.size() + imgarray.size();
            }
        }, 20000, 4000);
               
        CirclePageIndicator indicator = (CirclePageIndicator) listview_header.findViewById(R.id.titlesindi);
        indicator.setViewPager(mPager);
               
        testsup = (LinearLayout) listview_header.findViewById(R.id.testsup);
        
        
        // superdummy can have only one parent, so it is taken out of the previous view's container
        // first; removeAllViews empties that whole container, and a parent that is not a
        // LinearLayout throws a ClassCastException that is caught here.
        try {
        	LinearLayout oldparent = (LinearLayout) superdummy.getParent();
        	if(oldparent != null){
        		oldparent.removeAllViews();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
       	testsup.addView(superdummy);

        // The header takes list position 0, which is why the click handler subtracts one from the
        // position before indexing newsarray.
        newsview.getRefreshableView().addHeaderView(listview_header);  
        newsview.getRefreshableView().addFooterView(MainActivity2.footer);
            	
    	newsadapter = new newsitemadapter();
    	newsview.getRefreshableView().setAdapter(newsadapter);
    	
    	
    	newsview.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
 
            }
 
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            	
            	// Load the next page once scrolled down past 70% of the list
            	if (firstVisibleItem > mLastFirstVisibleItem) {
            		// Example: firstVisibleItem 12 with 3 visible out of 20 gives 15 / 20 = 0.75,
            		// above 0.7, so the next page loads; the total includes the header and footer
            		// rows.
            		float scrollratio = (float)firstVisibleItem + (float)visibleItemCount ;
            		scrollratio = scrollratio/totalItemCount;
            		if(scrollratio>0.7 && !isloading){
            			new getnewsjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            		}
            	}
            	// Updated on every callback, including upward scrolls, so only a forward move
            	// triggers a load.
            	mLastFirstVisibleItem=firstVisibleItem;
            }
        });
    	
    	
    	newsview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				BodyFrag someFragment = new BodyFrag ();    		
	    		// Position 0 is the header view and has no entry in newsarray.
	    		if(position == 0){
	    			return;
	    		}
				try {
					

					Log.e("AA", "position "+ position);
					// Position 1 maps to the 'sponads' placeholder, which has no object_type, so
					// the lookup below throws and the tap is ignored; any item missing a read key
					// is ignored the same way.
					JSONObject oneObject = newsarray.getJSONObject(position-1);
					Log.e("AA", "oneObject "+ oneObject.toString());

					// Checks run in this order: index_grids items open their link in
					// PopupActivity, blog items open BlogbodyFrag, items labelled STYLE open a
					// built article URL, and everything else opens BodyFrag.
					if(oneObject.getString("object_type").equals("index_grids")){
						Bundle params = new Bundle();
						params.putString("url", oneObject.getString("link"));
						Intent i = new Intent(context, PopupActivity.class);
						i.putExtras(params); 
						startActivity(i);
					} else if(oneObject.getString("object_type").equals("blog")){
						BlogbodyFrag someFragment2 = new BlogbodyFrag ();
						// The item's data is handed over through static fields of BlogbodyFrag,
						// all set before the transaction is committed.
						BlogbodyFrag.aid = oneObject.getString("id");
						BlogbodyFrag.uid = oneObject.getString("uid");
						BlogbodyFrag.likeno = oneObject.getString("likes");
						BlogbodyFrag.commentno = oneObject.getString("comments");
						BlogbodyFrag.object_id = oneObject.getString("object_id");
						BlogbodyFrag.favorited = oneObject.getString("favourited");
						BlogbodyFrag.liked = oneObject.getString("liked");
						BlogbodyFrag.btype = oneObject.getString("label");
						BlogbodyFrag.jsontemp = oneObject;
						
						
						FragmentTransaction transaction1 = getActivity().getSupportFragmentManager().beginTransaction();
			    		// Replace whatever is in the fragment_container view with this fragment,
			    		// and add the transaction to the back stack so the user can navigate back
			    		transaction1.replace(R.id.fragcontainer, someFragment2);
			    		transaction1.addToBackStack("bgfrag");
			    		// Commit the transaction
			    		transaction1.commit();
					
					}
					else if(oneObject.getString("label").equals("STYLE")){
						// The URL is built from the item's category and id, for example category
						// "style" and id 42 gives "…/style/42".
						String imgurl = "http://articles.example/"+
								oneObject.getString("category")+"/"+oneObject.getString("id");
						
						Bundle params = new Bundle();
						params.putString("url", imgurl);
						Intent i = new Intent(context, PopupActivity.class);
						i.putExtras(params); 
						startActivity(i);
						
					} else {
				    	// Passes the counts, like and favourite flags and the whole object to the
				    	// body fragment before it is shown.
				    	someFragment.setholder(oneObject.getString("likes"),oneObject.getString("comments"),
			    				oneObject.getString("favorites"),oneObject.getString("id"),oneObject.getString("object_id"),
		    					oneObject.getString("liked"),oneObject.getString("favourited"),oneObject);
				    	
				    	
				    	
				    	FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			    		// Replace whatever is in the fragment_container view with this fragment,
			    		// and add the transaction to the back stack so the user can navigate back
			    		transaction.replace(R.id.fragcontainer, someFragment);
			    		transaction.addToBackStack("body");
			    		// Commit the transaction
			    		transaction.commit();
					}
				    
				    	
				    	
					
				} catch (Exception e) {
				}
				
				
			}
    		
		});
    	
    	Log.e("AA", "on create main");
    	// Only an empty array triggers the first-page fetch; a recreated view shows the items
    	// already held.
    	if(newsarray.length()==0){
    		Log.e("AA", "from null");
    		(new getfromnull()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		Log.e("AA", "refresh");
    	}
    	return rootView;
    }

	
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * Each run only posts itself again after mInterval ms on mHandler, keeping a repeating chain
	 * alive until removed.
	 */
	static  Runnable mStatusChecker = new Runnable() {
	        @Override 
	        public void run() {
	                
	                mHandler.postDelayed(mStatusChecker, mInterval);
	        }
	 };
	 void startRepeatingTask() {
	        // Removes any pending run first so that calling this twice does not start a second
	        // chain.
	        stopRepeatingTask();
	        mStatusChecker.run(); 
	}

	void stopRepeatingTask() {
	        mHandler.removeCallbacks(mStatusChecker);
	}
	
	
    @Override
    public void onPause() {
    	// Stops the repeating chain; onResume does not start it again.
    	stopRepeatingTask();
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    private class getnewsjson extends AsyncTask<String, String, String>{


    	@Override
		protected void onPreExecute() {
			isloading = true;
		}

		@Override
		protected String doInBackground(String... params) {
			// main_next holds the request path for the next page, replaced by the "next" value of
			// each page response.
			String ftype = MainActivity2.main_next;
			Hashtable<String, String> getresource = new Hashtable<String, String>();
	    	getresource.put("token", MainActivity2.devicetoken);
			return conhttp(ftype, getresource);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expects an object with a "data" array and a "next" string; if parsing fails
				// nothing is appended, main_next is unchanged, and isloading is still cleared
				// below.
				JSONObject addiobj = new JSONObject(result);
				JSONArray colarray = addiobj.getJSONArray("data");
				MainActivity2.main_next = addiobj.getString("next");
				for (int i=0; i<colarray.length(); i++){
					newsarray.put(colarray.get(i));
				}
				// Tells the grid the array grew, without resetting the adapter.
				newsadapter.notifyDataSetChanged();
			} catch (JSONException e) {
				
			}
			isloading = false;
		}
		
    }
    
    private class gethpc extends AsyncTask<String, String, String>{

        	@Override
    		protected void onPreExecute() {
        		
        	}

    		@Override
    		protected String doInBackground(String... params) {
    			// Request parameters for the cover records shown in the header pager.
    			Hashtable<String, String> getresource = new Hashtable<String, String>();
    	    	getresource.put("mobile_app", "yes");
    	    	getresource.put("position", "1");
    	    	getresource.put("is_mobile", "yes");
    	    	String ftype ="/api.php?mod=indexcover.get_display_records";
    			return conhttp(ftype, getresource);
    		}

    		@Override
    		protected void onPostExecute(String result) {
    			Log.i("emploghpc", "dddd");
    			try {
    				// Both lists are emptied before the response is parsed, so a response that is
    				// not a JSON array leaves them empty; imgarray is never refilled here.
    				indexarray = new ArrayList<JSONObject>();
    				imgarray = new ArrayList<JSONObject>();
    				JSONArray hpcarray = new JSONArray(result);
    				for(int i=0; i < hpcarray.length(); i++){
    					indexarray.add(hpcarray.getJSONObject(i));
    				}
    				mAdapter.notifyDataSetChanged();

    				
    			} catch (Exception e) {
    			}
    		}
    		
    }
    
    private class pullrefresh extends AsyncTask<String, String, String>{


    	@Override
		protected void onPreExecute() {
			// Blocks scroll-triggered page loads until the refresh finishes.
			isloading = true;
		}

		@Override
		protected String doInBackground(String... params) {
	    	Hashtable<String, String> getresource = new Hashtable<String, String>();
	    	getresource.put("b", "0");
	    	getresource.put("g", "1");
	    	getresource.put("a", "0");
	    	getresource.put("f", "0");
	    	getresource.put("m", "1");
	    	getresource.put("start", "0");
	    	getresource.put("limit", "20");
	    	getresource.put("fm", "json");
	    	getresource.put("mobile_app", "yes");
	    	getresource.put("token", MainActivity2.devicetoken);
			return conhttp("/index.php?mod=get_main_grids", getresource);
		}

		@Override
		protected void onPostExecute(String result) {

			// Ends the pull-to-refresh indicator whatever the response turns out to be.
			newsview.onRefreshComplete();
			
			try {
				JSONObject addiobj = new JSONObject(result);
				// If the response does not parse or has no "next", the jump to the catch below
				// keeps the old array untouched.
				MainActivity2.main_next = addiobj.getString("next");
				
				// A fresh array replaces the old one, so the refresh drops every page loaded
				// before; if "data" is missing it holds only the two placeholders.
				newsarray = new JSONArray();
				try {
					newsarray.put(0, new JSONObject("{id:'sponads'}"));
				} catch (Exception e) {
				}	
				try {
					newsarray.put(1, new JSONObject("{id:'rosads'}"));
				} catch (Exception e) {
				}	
				try {
					for (int i=0; i<addiobj.getJSONArray("data").length(); i++ ){
						newsarray.put(addiobj.getJSONArray("data").get(i));
					}
				} catch (Exception e) {
					
				}
				
			} catch (JSONException e) {
				
			}
			// Runs even when the response failed, redrawing the grid from whichever array is
			// current.
			newsview.getRefreshableView().setAdapter(newsadapter);
			isloading = false;
		}
		
    }
    
    public  class getfromnull extends AsyncTask<Context, String, String>{


    	@Override
		protected void onPreExecute() {
			isloading = true;
		}

		@Override
		protected String doInBackground(Context... params) {
	    	Hashtable<String, String> getresource = new Hashtable<String, String>();
	    	getresource.put("b", "0");
	    	getresource.put("g", "1");
	    	getresource.put("a", "0");
	    	getresource.put("f", "0");
	    	getresource.put("m", "1");
	    	getresource.put("start", "0");
	    	getresource.put("limit", "20");
	    	getresource.put("fm", "json");
	    	getresource.put("mobile_app", "yes");
	    	getresource.put("token", MainActivity2.devicetoken);
			return conhttp("/index.php?mod=get_main_grids", getresource);
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				JSONObject addiobj = new JSONObject(result);
				JSONArray colarray = addiobj.getJSONArray("data");
				MainActivity2.main_next = addiobj.getString("next");
				
				
				// Placeholders are added only if nothing filled the array while the request was
				// running; otherwise the items are just appended after the existing entries.
				if(newsarray.length()==0) {
					try {
						newsarray.put(0, new JSONObject("{id:'sponads'}"));
					} catch (Exception e) {
					}	
					try {
						newsarray.put(1, new JSONObject("{id:'rosads'}"));
					} catch (Exception e) {
					}	
					newsadapter.notifyDataSetChanged();
				}
				
				// Appends after the placeholders, so the first item lands at index 2.
				for (int i=0; i<colarray.length(); i++){
					newsarray.put(colarray.get(i));
				}
				newsview.getRefreshableView().setAdapter(newsadapter);
				newsview.getRefreshableView().setAdapter(newsadapter);
			} catch (JSONException e) {
				
			}
			// Cleared on success and on a parse failure alike.
			isloading = false;
		}
		
    }
    
    
    public class newsitemadapter extends BaseAdapter{
    	
    	private LayoutInflater mInflater;
    	
    	
    	/**
    	 * Reads the static context, so onCreateView must have set it before this constructor runs.
    	 */
    	public newsitemadapter() {
    		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	/**
    	 * Type 0 is the sponsor banner, 1 the run-of-site banner, and 2 every other entry,
    	 * including one without an id or a position outside the array, since the exception falls
    	 * through to 2.
    	 */
    	@Override
    	public int getItemViewType(int position) {
    		try {
    			if(newsarray.getJSONObject(position).getString("id").equals("sponads")){
    				return 0;
    			} else if(newsarray.getJSONObject(position).getString("id").equals("rosads")){
    				return 1;
    			} else {
    				return 2;
    			}			
			} catch (Exception e) {
				return 2;
			}
    	}
    	
    	@Override
    	public int getViewTypeCount() {

    		// Must match the three values getItemViewType can return.
    		return 3;
    	}
    	@Override
    	public int getCount() {

    		return newsarray.length();
    	}

    	@Override
    	public Object getItem(int position) {

    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		
    		// The row's position doubles as its id.
    		return position;
    		
    	}

    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		
    		View finalrowview = null;
    		
    		final Holder_news itemHolder;
    		// Only new rows are inflated per type; a recycled convertView is reused with its
    		// holder, which relies on the grid passing back a view of the same type.
    		if (convertView == null) {
    			itemHolder = new Holder_news();
    			
    			int type = getItemViewType(position);
    			switch (type) 
    			{
    				case 0:
    					// Moves the shared spondummy into this row after detaching it from any
    					// earlier container, and remembers the container in testspon for
    					// onDestroyView.
    					finalrowview=mInflater.inflate(R.layout.banner_spondum, null);
    					final LinearLayout spondumlin = ((LinearLayout) finalrowview.findViewById(R.id.spondumlin));
                    try {
                    	LinearLayout oldparent = (LinearLayout) spondummy.getParent();
                    	if(oldparent != null){
                    		oldparent.removeAllViews();
                        }
    				} catch (Exception e) {
    				}
    				spondumlin.addView(spondummy);	
    				testspon = spondumlin;
    					break;
    				case 1:
    					// Same as the sponsor case, for rosdummy and testros.
    					finalrowview=mInflater.inflate(R.layout.banner_rosdum, null);
    					final LinearLayout rosdumlin = ((LinearLayout) finalrowview.findViewById(R.id.rosdumlin));
                    try {
                    	LinearLayout oldparent = (LinearLayout) rosdummy.getParent();
                    	if(oldparent != null){
                    		oldparent.removeAllViews();
                        }
    				} catch (Exception e) {
    				}
    				rosdumlin.addView(rosdummy);
    				testros = rosdumlin;
    					break;
    				case 2:
    					finalrowview=mInflater.inflate(R.layout.newslist, null);
    					itemHolder.viewicon = (ImageView) finalrowview.findViewById(R.id.icon);
    					itemHolder.viewtitle = (TextView) finalrowview.findViewById(R.id.Titletxt);
    					itemHolder.txtmess = (TextView) finalrowview.findViewById(R.id.txtmess);
    					itemHolder.txtadd = (TextView) finalrowview.findViewById(R.id.txtlike);
    					itemHolder.viewdate = (TextView) finalrowview.findViewById(R.id.datetxt);
    					itemHolder.imgfav = (ImageView) finalrowview.findViewById(R.id.favedimg);
    					itemHolder.imglike = (ImageView) finalrowview.findViewById(R.id.likedimg);
    					itemHolder.imgmess = (ImageView) finalrowview.findViewById(R.id.btnmessnews);
    					break;
    			} 
    			// Banner rows also carry a holder, though its fields stay unset.
    			finalrowview.setTag(itemHolder);
    		}
    		else {
    			finalrowview = convertView;
    			itemHolder = (Holder_news)convertView.getTag();
    		}
    		
    		String id = "";
    		String title = "";
    		String likes = "";
    		String comments = "";
    		String favorites = "";
    		String content = "";
    		String display_date = "";
			String object_id = "";
			// Defaults used when a key is missing; "das" matches neither like state, so the icon
			// stays dimmed.
			String liked = "das";
			String favourited = "false";
			String link = "";
			String grid_height ="0";
			String grid_width ="0";
			String object_type ="";
			
			// All keys are read in one try, so the first missing key stops reading and every later
			// field keeps its default; for example a missing "likes" leaves comments, flags, link
			// and grid size at their defaults.
			try {
				JSONObject oneObject = newsarray.getJSONObject(position);
				id = oneObject.getString("id");
				title = oneObject.getString("caption");
    			likes = oneObject.getString("likes");
    			comments = oneObject.getString("comments");
    			favorites = oneObject.getString("favorites");
    			liked = oneObject.getString("liked");
    			favourited = oneObject.getString("favourited");
    			object_id = oneObject.getString("object_id");
    			link = oneObject.getString("link");
    			display_date = oneObject.getString("display_date");
    			object_type = oneObject.getString("object_type");
    			content = oneObject.getString("content");
    			
    			grid_height = oneObject.getString("grid_height");
    			grid_width = oneObject.getString("grid_width");
			} catch (Exception e) {
			}
			


			
			
			
			int type = getItemViewType(position);
			switch (type) 
			{
				case 0:
				
					break;
				case 1:

					break;
				case 2:
					if(id.equals("rosads")){
	    				break;
	    			} else if(id.equals("sponads")){
	    				break;
	    			}
					
					// Recycled rows keep the alpha of their previous bind, so the icons are dimmed
					// first and brightened only when the item says so.
					itemHolder.imglike.setAlpha(0.5f);
					itemHolder.imgfav.setAlpha(0.5f);
					itemHolder.imgmess.setAlpha(0.5f);


					
					itemHolder.viewtitle.setText(Html.fromHtml(title));
					itemHolder.viewdate.setText(display_date);
					itemHolder.txtmess.setTag(favorites);
					
					itemHolder.txtmess.setText(comments);
					itemHolder.txtadd.setText(likes);

					// The icon tags hold the item's object_id, replaced below by "done" when the
					// item is already liked or favourited.
					itemHolder.imglike.setTag(object_id);
					itemHolder.imgfav.setTag(object_id);

					if(liked.equals("liked")){
						itemHolder.imglike.setAlpha(1f);
						itemHolder.imglike.setTag("done");
					} 
					
					if(favourited.equals("favourited")){
						itemHolder.imgfav.setAlpha(1f);
						itemHolder.imgfav.setTag("done");

					} 
						

					
					// The title's tag carries the full link, server address plus the item's link
					// path.
					itemHolder.viewtitle.setTag(getResources().getString(R.string.server_add) + link);
					itemHolder.viewicon.setTag(itemHolder);

					
					// Three image paths: index_grids items load their content path, items with a
					// positive grid size load a thumbnail resized to that size, and the rest load
					// the thumbnail unscaled.
					if(object_type.equals("index_grids")){
						Picasso.with(context).load(getResources().getString(R.string.server_add) + content)
    					.placeholder(R.drawable.placeholderbe)
    					.into(itemHolder.viewicon, new Callback() {
    				        @Override
    				        public void onSuccess() {
    				        	// A successful load sets picasosch and, if the splash layout is
    				        	// still visible and timesch is set, shows the interstitial and
    				        	// hides the splash.
    				        	MainActivity2.picasosch=true;
    				        	if(MainActivity2.splayout.getVisibility()==View.VISIBLE && MainActivity2.timesch){
    				        		MainActivity2.displayInterstitial();
        				        	MainActivity2.splayout.setVisibility(View.GONE);
    				        	}
    				        	
    				        }
    				        @Override
    				        public void onError() {
    				        }
						});
					} else if(Integer.parseInt(grid_height) > 0 && Integer.parseInt(grid_width) > 0){
						// The row height follows the grid size; for example with a layout width of
						// 300 and a 600 by 400 grid, the height becomes 300 / 600 * 400 = 200.
						Picasso.with(context).load(getResources().getString(R.string.server_add) + "/api.php?mod=article.show_thumbnail&article_id=" + id)
						.resize(Integer.parseInt(grid_width), Integer.parseInt(grid_height))					
						.placeholder(R.drawable.placeholderbe)
						.into(itemHolder.viewicon, new Callback() {
					        @Override
					        public void onSuccess() {
					        	MainActivity2.picasosch=true;
					        	if(MainActivity2.splayout.getVisibility()==View.VISIBLE && MainActivity2.timesch){
					        		MainActivity2.displayInterstitial();
	        				        MainActivity2.splayout.setVisibility(View.GONE);
						        }
					        }
					        @Override
					        public void onError() {
					        }
						});
						// Scale the image height to keep the grid's aspect ratio
						itemHolder.viewicon.getLayoutParams().height = (int) (((float)itemHolder.viewicon.getLayoutParams().width/Float.parseFloat(grid_width))*Float.parseFloat(grid_height));
					} else {
						Picasso.with(context).load(getResources().getString(R.string.server_add) + "/api.php?mod=article.show_thumbnail&article_id=" + id)
    					
    					.placeholder(R.drawable.placeholderbe)
    					.into(itemHolder.viewicon, new Callback() {
    				        @Override
    				        public void onSuccess() {
    				        	// Unlike the two other paths, this one hides the splash without
    				        	// showing the interstitial.
    				        	MainActivity2.picasosch=true;
    				        	if(MainActivity2.splayout.getVisibility()==View.VISIBLE && MainActivity2.timesch){
        				        	MainActivity2.splayout.setVisibility(View.GONE);
    				        	}
    				        }
    				        @Override
    				        public void onError() {
    				        }
						});
						// MATCH_PARENT. This also clears any height a recycled row kept from
						// an earlier resized bind.
						itemHolder.viewicon.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					}
					break;
			} 
			
			

			// For banner rows this returns the row with the moved banner view and no data bound.
			return finalrowview;
    	}
    	
    }
}
