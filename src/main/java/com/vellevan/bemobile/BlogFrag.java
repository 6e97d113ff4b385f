/*
 * Shows a paged grid of blog posts with four tabs (all, becb, befb, sub), opens a post or the
 * composer on tap, and places shared ad views inside the list. The tab lists, paging offsets,
 * reserve ids and last_aid cursors are static fields, so they are shared by the tasks and the
 * adapter and outlive this fragment's view. Tapping a tab, scrolling past 70% of the list, or
 * pulling to refresh starts an AsyncTask that builds request parameters from that state and calls
 * conhttp off the UI thread. On the UI thread, the task merges the JSON reply into the tab's list
 * and refreshes blogitemadapter. The adapter picks the list from currenttype and turns placeholder
 * entries into ad rows.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.vellevan.bemobile.data.MyData;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogFrag extends allfrag{
	
	/**
	 * Tab labels in the list header; changetype clears the style of all four and then highlights
	 * the chosen one.
	 */
	static TextView txtall,txtbecb,txtbefb,txtsub;
	/**
	 * The pull-to-refresh grid and its adapter are static so that the AsyncTasks can refresh them
	 * when a reply arrives.
	 */
	static cusstagg blogview;
	static blogitemadapter blogadapter;
	/**
	 * Set in onCreateView before the adapter is built, because the adapter's constructor takes its
	 * LayoutInflater from this context.
	 */
	static Context context;
	/**
	 * One row list per tab, appended to by getblogjson and replaced by pullrefresh. A list that
	 * has rows starts with the sponads and rosads placeholder entries, which the adapter shows as
	 * ad rows.
	 */
	static JSONArray blogarray=new JSONArray();
	static JSONArray becbarray=new JSONArray();
	static JSONArray befbarray=new JSONArray();
	static JSONArray subarray=new JSONArray();
	/**
	 * The firstVisibleItem from the last onScroll call; a page load can only start when the new
	 * value is larger, that is, on a downward scroll.
	 */
	public static int mLastFirstVisibleItem=0;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute of both tasks, so onScroll never
	 * starts a second page load while one is running.
	 */
	public static boolean isloading=false;
	/**
	 * Next request offset per tab. getblogjson sends it and then adds 10, matching its limit of
	 * 10. pullrefresh fetches offset 0 and sets it to 10.
	 */
	static int alloffset=0;
	static int becboffset=0;
	static int befboffset=0;
	static int suboffset=0;
	/**
	 * The selected tab. The tasks and the adapter treat any value other than becb, befb or sub as
	 * all.
	 */
	static String currenttype="all";
	/**
	 * Token read from the userprofile preferences and sent with every request; it is empty when
	 * none is stored.
	 */
	String usertoken="";
	/**
	 * Reserve ids from the last reply, joined with a trailing separator, for example "12, 15, ",
	 * and sent back as reserve_ids.
	 */
	static String allreserveids="";
	static String becbreserveids="";
	static String befbreserveids="";
	static String subreserveids="";
	
	/**
	 * last_aid from each tab's latest reply; only getblogjson sends it back.
	 */
	static String alllastaid="";
	static String becblastaid="";
	static String befblastaid="";
	static String sublastaid="";
	
	/**
	 * The row container that last received homelessrightshowcase, remembered so onDestroyView can
	 * detach the shared view.
	 */
	static LinearLayout testros;
	
	/**
	 * The row container that last received homelesssponsor, remembered for the same reason.
	 */
	static LinearLayout testspon;
	
	/**
	 * The header container holding homelesssuperbanner.
	 */
	static LinearLayout blogsuperlin;
	
	@Override
    public void onAttach(Activity activity) {
        
        super.onAttach(activity);
    }

    @Override
        public void onStart() {
            super.onStart();
         
        }
    
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,final Bundle savedInstanceState) {
			        final View rootView = inflater.inflate(R.layout.fragment_blog, container, false);
			        MainActivity2.changepage("BLOG", "");
			        Log.i("emplogdsachangepage", "c");
			        
			        // This context must be stored before blogitemadapter is created a few lines
			        // below, or its constructor has no context to use.
			        context=rootView.getContext();
			        
			        blogview=(cusstagg)rootView.findViewById(android.R.id.list);
			        // The header takes list position 0, so adapter position p appears at list
			        // position p+1. The footer view comes from MainActivity2.
			        View header=inflater.inflate(R.layout.header_blog, null);
			        blogview.getRefreshableView().addHeaderView(header);
			        blogview.getRefreshableView().addFooterView(MainActivity2.footer);
			        blogadapter=new blogitemadapter();
			        blogview.getRefreshableView().setAdapter(blogadapter);
			        
			        // A missing token leaves usertoken empty; requests still go out with an empty
			        // token value.
			        SharedPreferences settings=rootView.getContext().getSharedPreferences("userprofile", Context.MODE_PRIVATE);
					usertoken=settings.getString("token", "");
			        
					txtall=(TextView)header.findViewById(R.id.txtall);
					txtbecb=(TextView)header.findViewById(R.id.txtbecb);
					txtbefb=(TextView)header.findViewById(R.id.txtbefb);
					txtsub=(TextView)header.findViewById(R.id.txtsub);
					
					// The subscribed tab is hidden when the device token is empty.
					if(MainActivity2.devicetoken.equals("")){
						txtsub.setVisibility(View.GONE);
					}
					
					// Each tab selects its list and fetches that tab's next page through
					// changetype.
					txtall.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							changetype("all");
							
							}
					});
					
					txtbecb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							changetype("becb");
							
							}
					});
					
					txtbefb.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							changetype("befb");
							
							}
					});
					
					txtsub.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							changetype("sub");
							
							}
					});
					
					ImageView btncompose=(ImageView)getActivity().findViewById(R.id.btncompose);
					
					// The compose button appears only when the device token is non-null and
					// non-empty.
					if(MainActivity2.devicetoken!=null && !MainActivity2.devicetoken.equals("")){
					
					btncompose.setVisibility(View.VISIBLE);
					
					}else{
						btncompose.setVisibility(View.GONE);
					}
					
					btncompose.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The draft state is passed by setting NewBlogpreviewFrag's static
							// fields before the transaction commits; the new fragment gets no
							// arguments.
							NewBlogpreviewFrag gp;
							gp=new NewBlogpreviewFrag();
							NewBlogpreviewFrag.draftjson=null;
							NewBlogpreviewFrag.btype="draft";
							MainActivity2.fragman
							.beginTransaction()
							.replace(R.id.fragcontainer,
									gp, "newblogpreviewfrag").addToBackStack("newblogpreviewfrag").commit();
							
							}
					});
					
					
					blogview.getRefreshableView().setOnScrollListener(
							new AbsListView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(AbsListView view,
										int scrollState) {
									

								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									
									// Example: firstVisibleItem 5, visibleItemCount 4 and
									// totalItemCount 12 give 9/12 = 0.75. That is above 0.7, so a
									// downward scroll starts a load. The count includes the header
									// and footer.
									float max=visibleItemCount+firstVisibleItem;
									float maxhalf=max/totalItemCount;
									
									// load the next page when scrolling down past 70% of the list
									if (firstVisibleItem > mLastFirstVisibleItem)
				                    {
										// The isloading check stops scroll events that arrive
										// during a request from starting duplicate page requests.
										if(maxhalf>0.7 && isloading==false){
											getblogjson gs=new getblogjson();
											gs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currenttype);
										}
				                    }
	
				                    // This is updated on every scroll, so scrolling up and then
				                    // down again can trigger a load again.
				                    mLastFirstVisibleItem = firstVisibleItem;
									
								}
							});
					
					blogview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int posit,
								long id) {
							// A tap on the header row does nothing.
							if(posit==0){
								return;
							}
							// A placeholder ad row has only aid, so the first missing key below
							// throws a JSONException and the catch makes the tap do nothing.
							try {
								JSONObject blogtemp;
								
								// position 0 is the header
								if(currenttype.equals("becb")){
									blogtemp=becbarray.getJSONObject(posit-1);
								}else if(currenttype.equals("befb")){
									blogtemp=befbarray.getJSONObject(posit-1);
								}else if(currenttype.equals("sub")){
									blogtemp=subarray.getJSONObject(posit-1);
								}else{
									blogtemp=blogarray.getJSONObject(posit-1);
								}
								
	           				// The post is passed to BlogbodyFrag through its static fields, which
	           				// are set from the row's JSON before the transaction.
	           				BlogbodyFrag ebf=new BlogbodyFrag();
	           				
	           				BlogbodyFrag.aid=blogtemp.getString("aid");
	           				BlogbodyFrag.uid=blogtemp.getString("uid");
	           				BlogbodyFrag.likeno=blogtemp.getString("likes");
	           				BlogbodyFrag.commentno=blogtemp.getString("comments");
	           				BlogbodyFrag.object_id=blogtemp.getString("object_id");
	           				BlogbodyFrag.favorited=blogtemp.getString("favourited");
	           				BlogbodyFrag.liked=blogtemp.getString("liked");
	           				
	           				BlogbodyFrag.btype="BLOG";
	           				
	           				BlogbodyFrag.jsontemp=blogtemp;
	           				
	           				// The tab and list position are saved in MyData so that
	           				// onActivityCreated can restore the tab when this fragment is shown
	           				// again.
	           				MyData.blogType = currenttype;
	           				MyData.blogPosition=posit;
	           				
	           				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, ebf).addToBackStack("bgfrag").commit();
							
							} catch (JSONException e) {
							}
						}
					});
				
					blogsuperlin=(LinearLayout)header.findViewById(R.id.blogsuperlin);
				
					// A view can have only one parent, so the shared banner is removed from any
					// earlier container before it is added here; the catch covers a banner that
					// has no parent yet.
					try {
						  ((LinearLayout)homelesssuperbanner.getParent()).removeAllViews();
						}catch(Exception e){ }
						
					  blogsuperlin.addView(homelesssuperbanner);
					
					blogview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
		                @Override
		                public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
		                	// A refresh discards the saved position, so a later restore starts at
		                	// the top.
		                	MyData.blogPosition = 0;
		                	pullrefresh gs=new pullrefresh();
							gs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currenttype);
		                }
		            });
			        	
					Log.i("emplogdsachangepage", "d");
					return rootView;
			}
			
			@Override
			public void onDestroyView() {
			    super.onDestroyView();
			    
			    // Detaches the shared ad views from this view's containers so the next view can
			    // adopt them. Because a null container throws inside the try, the containers after
			    // it are then skipped.
			    try {
			    	testros.removeAllViews();
					testspon.removeAllViews();
					blogsuperlin.removeAllViews();
	    	      	   }catch(Exception e){}
			}
			
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				
			    super.onActivityCreated(savedInstanceState);
			    
			    // changetype reselects the tab saved in MyData.blogType. Since the lists are
			    // static, their loaded rows remain and changetype appends that tab's next page.
			    // MyData.blogType is then set to the tab that was current before.
			    String ctype = currenttype;
			    
			    changetype(MyData.blogType);
			    
			    MyData.blogType = ctype;
			    
			    // Posted so the focus is applied after the list has laid out its rows.
			    blogview.getRefreshableView().post(new Runnable() {
                    
			    	@Override
			        public void run() {
			        	try{
			        		
			        	int pos = MyData.blogPosition;
			    		
						blogview.getRefreshableView().requestFocusFromTouch();
						
						// The grid's saved view state already brings back the row at pos; the etsy
						// StaggeredGridView's setSelection(pos) would only send it to the top.
						
						blogview.getRefreshableView().requestFocus();
						// Clearing the saved position means a later restore does not reuse it.
						MyData.blogPosition = 0;
						
			        } catch (Exception e) {}
			        
			        }
			    });
			}
			
			/**
			 * Switches the visible tab and starts loading that tab's next page. The request runs
			 * asynchronously, so the grid first shows whatever that list already holds.
			 */
			private void changetype(String type) {
				currenttype=type;
				getblogjson gs=new getblogjson();
				gs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,type);
				
				// Every tab is reset to no background and grey text, and then only the chosen one
				// is styled. all uses the triangle drawable; the other tabs use triangleblog.
				txtall.setBackgroundResource(0);
				txtbefb.setBackgroundResource(0);
				txtbecb.setBackgroundResource(0);
				txtsub.setBackgroundResource(0);
				
				txtall.setTextColor(Color.parseColor("#cccccc"));
				txtbefb.setTextColor(Color.parseColor("#cccccc"));
				txtbecb.setTextColor(Color.parseColor("#cccccc"));
				txtsub.setTextColor(Color.parseColor("#cccccc"));
				
				if (type.equals("all")) {
					txtall.setBackgroundResource(R.drawable.triangle);
					txtall.setTextColor(Color.parseColor("#ffffff"));
				} else if (type.equals("becb")) {
					txtbecb.setBackgroundResource(R.drawable.triangleblog);
					txtbecb.setTextColor(Color.parseColor("#ffffff"));
				} else if (type.equals("befb")) {
					txtbefb.setBackgroundResource(R.drawable.triangleblog);
					txtbefb.setTextColor(Color.parseColor("#ffffff"));
				} else if (type.equals("sub")) {
					txtsub.setBackgroundResource(R.drawable.triangleblog);
					txtsub.setTextColor(Color.parseColor("#ffffff"));
				}
				
				// Redraws at once so that getCount and getView read the newly selected list.
				blogadapter.notifyDataSetChanged();
				
				Log.i("emplogdsachangepage", "test");
			}
		
			/**
			 * Fetches the next page of 10 posts for one tab and appends them to that tab's static
			 * list. The tab name is the single execute argument and is kept in blogtype for
			 * onPostExecute.
			 */
			private class getblogjson extends AsyncTask<String, String, String>{
				
				String blogtype="";
				
				@Override
		        protected void onPreExecute() {
		            
					BlogFrag.isloading=true;
					
					Log.i("emplogdsachangepage", "test2");
		        }
				
				@Override
				protected String doInBackground(String... types) {
					blogtype=types[0];
					// These parameters are the same for every tab; the branches below add the
					// paging and filter values.
					Hashtable<String,String> pairs= new Hashtable<String,String>();
					pairs.put("get_content","no");
					pairs.put("repeat","no");
					pairs.put("mobile_app","yes");
					pairs.put("token",usertoken);
					pairs.put("limit","10");
					
					// Each tab sends its own offset, reserve ids and last_aid, plus one of three
					// flags: is_becb, is_befb or is_subscribed. The all tab sends all three flags
					// as 0.
					if(types[0].equals("becb")){
						pairs.put("offset",String.valueOf(becboffset));
						pairs.put("is_befb","0");
						pairs.put("is_becb","1");
						pairs.put("is_subscribed","0");
						pairs.put("reserve_ids",becbreserveids);
						pairs.put("last_aid",becblastaid);
						// The offset moves forward as soon as the request is built, whether or not
						// the reply can later be parsed.
						becboffset+=10;
					}else if(types[0].equals("befb")){
						pairs.put("offset",String.valueOf(befboffset));
						pairs.put("is_befb","1");
						pairs.put("is_becb","0");
						pairs.put("is_subscribed","0");
						pairs.put("reserve_ids",befbreserveids);
						pairs.put("last_aid",befblastaid);
						befboffset+=10;
					}else if(types[0].equals("sub")){
						pairs.put("offset",String.valueOf(suboffset));
						pairs.put("is_befb","0");
						pairs.put("is_becb","0");
						pairs.put("is_subscribed","1");
						pairs.put("reserve_ids",subreserveids);
						pairs.put("last_aid",sublastaid);
						suboffset+=10;
					}else{
						pairs.put("offset",String.valueOf(alloffset));
						pairs.put("is_befb","0");
						pairs.put("is_becb","0");
						pairs.put("is_subscribed","0");
						pairs.put("reserve_ids",allreserveids);
						pairs.put("last_aid",alllastaid);
						alloffset+=10;
					}
							
					   // The reply string is returned unchanged and handed to onPostExecute on the
					   // UI thread.
					   String gfile=conhttp("/api.php?mod=blogazine.get_more_grids",pairs);
					   Log.i("emplogdsachangepage", "test3");
					   return gfile;
				}
				
				@Override
		        protected void onPostExecute(String result) {
					Log.i("empl;ogjdsa", result);
					Log.i("emplogdsachangepage", "test4");
					try {
						// The reply must be a JSON object with data, reserve_ids and last_aid. If
						// parsing fails or a key is missing, the catch below leaves the lists
						// unchanged, and isloading is still cleared.
						JSONObject resu=new JSONObject(result);
						JSONArray blogtemp=resu.getJSONArray("data");
						JSONArray blogreserve=resu.getJSONArray("reserve_ids");
						
						// Only the fetched tab's cursor changes.
						if(blogtype.equals("becb")){
							becblastaid=resu.getString("last_aid");
						}else if(blogtype.equals("befb")){
							befblastaid=resu.getString("last_aid");
						}else if(blogtype.equals("sub")){
							sublastaid=resu.getString("last_aid");
						}else{
							alllastaid=resu.getString("last_aid");
						}
						
						
						// an empty list first gets the two ad placeholders
						for(int i=0;i<blogtemp.length();i++){
							if(blogtype.equals("becb")){
								try {
									if(becbarray.length()==0){
										becbarray.put(0,new JSONObject("{aid:'sponads'}"));
										becbarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								
								// Example: an empty list and three posts in data give sponads,
								// rosads, p1, p2, p3, so getCount returns 5. A reply with an empty
								// data array adds no placeholders either.
								becbarray.put(blogtemp.get(i));
							}else if(blogtype.equals("befb")){
								try {
									if(befbarray.length()==0){
										befbarray.put(0,new JSONObject("{aid:'sponads'}"));
										befbarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								befbarray.put(blogtemp.get(i));
							}else if(blogtype.equals("sub")){
								try {
									if(subarray.length()==0){
										subarray.put(0,new JSONObject("{aid:'sponads'}"));
										subarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								subarray.put(blogtemp.get(i));
							}else{
								try {
									if(blogarray.length()==0){
										blogarray.put(0,new JSONObject("{aid:'sponads'}"));
										blogarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								blogarray.put(blogtemp.get(i));
							}
						}
						
						// All four reserve strings are cleared, but only the fetched tab's string
						// is rebuilt below; the other three stay empty until their own next reply.
						becbreserveids="";
						befbreserveids="";
						subreserveids="";
						allreserveids="";
						for(int i=0;i<blogreserve.length();i++){
							if(blogtype.equals("becb")){
								becbreserveids=becbreserveids+blogreserve.get(i)+", ";
							}else if(blogtype.equals("befb")){
								befbreserveids=befbreserveids+blogreserve.get(i)+", ";
							}else if(blogtype.equals("sub")){
								subreserveids=subreserveids+blogreserve.get(i)+", ";
							}else{
							allreserveids=allreserveids+blogreserve.get(i)+", ";
							}
						}
						
						// notifyDataSetChanged keeps the scroll position, so the appended rows
						// appear below the ones already shown.
						blogadapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
					}
					
					BlogFrag.isloading=false;
					Log.i("emplogdsachangepage", "test5");
				}
			}
			
			/**
			 * Reloads a tab from offset 0 and replaces its list. It sends no last_aid, and its
			 * reserve ids are cleared before the request is built.
			 */
			private class pullrefresh extends AsyncTask<String, String, String>{
				String blogtype="";
				@Override
		        protected void onPreExecute() {
		            
					BlogFrag.isloading=true;
		        }
				
				@Override
				protected String doInBackground(String... types) {
					blogtype=types[0];
					// These are cleared on the background thread before the parameters below read
					// them, so every refresh sends an empty reserve_ids.
					becbreserveids="";
					befbreserveids="";
					subreserveids="";
					allreserveids="";
					Hashtable<String,String> pairs= new Hashtable<String,String>();
					pairs.put("get_content","no");
					pairs.put("repeat","no");
					pairs.put("mobile_app","yes");
					pairs.put("token",usertoken);
					pairs.put("limit","10");
					
					if(types[0].equals("becb")){
						pairs.put("offset","0");
						pairs.put("is_befb","0");
						pairs.put("is_becb","1");
						pairs.put("is_subscribed","0");
						pairs.put("reserve_ids",becbreserveids);
						// The first page covers offsets 0 to 9, so the next scroll load continues
						// at offset 10.
						becboffset=10;
					}else if(types[0].equals("befb")){
						pairs.put("offset","0");
						pairs.put("is_befb","1");
						pairs.put("is_becb","0");
						pairs.put("is_subscribed","0");
						pairs.put("reserve_ids",befbreserveids);
						befboffset=10;
					}else if(types[0].equals("sub")){
						pairs.put("offset","0");
						pairs.put("is_befb","0");
						pairs.put("is_becb","0");
						pairs.put("is_subscribed","1");
						pairs.put("reserve_ids",subreserveids);
						suboffset=10;
					}else{
						pairs.put("offset","0");
						pairs.put("is_befb","0");
						pairs.put("is_becb","0");
						pairs.put("is_subscribed","0");
						pairs.put("reserve_ids",allreserveids);
						alloffset=10;
					}
							
					   return conhttp("/api.php?mod=blogazine.get_more_grids",pairs);
				}
				
				@Override
		        protected void onPostExecute(String result) {
					// The refresh indicator is ended first, so it stops even when the reply cannot
					// be parsed.
					blogview.onRefreshComplete();
					try {
						JSONObject resu=new JSONObject(result);
						JSONArray blogtemp=resu.getJSONArray("data");
						JSONArray blogreserve=resu.getJSONArray("reserve_ids");
						
						// The new empty list is created only after data and reserve_ids have
						// parsed, so a reply missing them keeps the old rows.
						if(blogtype.equals("becb")){
							becbarray=new JSONArray();
							becblastaid=resu.getString("last_aid");
						}else if(blogtype.equals("befb")){
							befbarray=new JSONArray();
							befblastaid=resu.getString("last_aid");
						}else if(blogtype.equals("sub")){
							subarray=new JSONArray();
							sublastaid=resu.getString("last_aid");
						}else{
							blogarray=new JSONArray();
							alllastaid=resu.getString("last_aid");
						}
						
						// The list is refilled with the same placeholder-first order as in
						// getblogjson.
						for(int i=0;i<blogtemp.length();i++){
							if(blogtype.equals("becb")){
								try {
									if(becbarray.length()==0){
										becbarray.put(0,new JSONObject("{aid:'sponads'}"));
										becbarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								becbarray.put(blogtemp.get(i));
							}else if(blogtype.equals("befb")){
								try {
									if(befbarray.length()==0){
										befbarray.put(0,new JSONObject("{aid:'sponads'}"));
										befbarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								befbarray.put(blogtemp.get(i));
							}else if(blogtype.equals("sub")){
								try {
									if(subarray.length()==0){
										subarray.put(0,new JSONObject("{aid:'sponads'}"));
										subarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								subarray.put(blogtemp.get(i));
							}else{
								try {
									if(blogarray.length()==0){
										blogarray.put(0,new JSONObject("{aid:'sponads'}"));
										blogarray.put(1,new JSONObject("{aid:'rosads'}"));
									}
								} catch (Exception e) {
								}
								blogarray.put(blogtemp.get(i));
							}
						}
						
						becbreserveids="";
						befbreserveids="";
						subreserveids="";
						allreserveids="";
						for(int i=0;i<blogreserve.length();i++){
							if(blogtype.equals("becb")){
								becbreserveids=becbreserveids+blogreserve.get(i)+", ";
							}else if(blogtype.equals("befb")){
								befbreserveids=befbreserveids+blogreserve.get(i)+", ";
							}else if(blogtype.equals("sub")){
								subreserveids=subreserveids+blogreserve.get(i)+", ";
							}else{
							allreserveids=allreserveids+blogreserve.get(i)+", ";
							}
						}
						
						// The adapter is attached again, so the grid rebuilds every row from the
						// replaced list.
						blogview.getRefreshableView().setAdapter(blogadapter);
						
					} catch (JSONException e) {
					}
					
					BlogFrag.isloading=false;
				}
			}
			
			/**
			 * Feeds the grid from the static list chosen by currenttype. Its positions are list
			 * indexes, placeholders included.
			 */
			public class blogitemadapter extends BaseAdapter {
				private LayoutInflater mInflater;

				public blogitemadapter() {
					mInflater = (LayoutInflater) BlogFrag.context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				@Override
				public int getCount() {
					
					// The count includes the two placeholder rows whenever the list has any rows.
					if(currenttype.equals("becb")){
					return becbarray.length();
					}else if(currenttype.equals("befb")){
						return befbarray.length();
					}else if(currenttype.equals("sub")){
						return subarray.length();
					}else{
					return blogarray.length();
					}
					
				}

				@Override
				public Object getItem(int position) {
					// Rows are reached by position in the static lists, so getItem and getItemId
					// carry no data.
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public int getViewTypeCount() {
					// Count of different layouts
					return 3;
				}

				// 0 = showcase ad, 1 = blog entry, 2 = sponsor ad
				@Override
				public int getItemViewType(int position) {

					// The list is picked the same way as in getCount, so the view type and the row
					// data always come from the same list.
					JSONArray temparray;
					
					if(currenttype.equals("becb")){
						temparray=becbarray;
					}else if(currenttype.equals("befb")){
						temparray=befbarray;
					}else if(currenttype.equals("sub")){
						temparray=subarray;
					}else{
						temparray=blogarray;
					}
					
					try{
					// The aid value decides the layout: sponads and rosads are the placeholders
					// added by the tasks, and every other aid is a post.
					if(temparray.getJSONObject(position).getString("aid").equals("sponads"))
					{
						return 2;
					}else{
						if(temparray.getJSONObject(position).getString("aid").equals("rosads"))
						{
							return 0;
						}else{
							return 1;
						}
					}
					}catch(Exception e){
						// An entry without an aid string is drawn as a post.
						return 1;
					}
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					// A ViewHolder keeps references to children views to avoid
					// unneccessary calls

					int rowType = getItemViewType(position);

					View v=convertView;
					
					Holder_blog viewhold;
					// The grid recycles views only between rows of the same type, so a non-null
					// convertView already has the layout and holder for rowType.
					if (v == null) {
						
						viewhold=new Holder_blog();
						
						switch (rowType) {

						case 0:
							
							v = mInflater.inflate(R.layout.banner_rosdum, null);
							
							LinearLayout test=(LinearLayout)v.findViewById(R.id.rosdumlin);
							
							// The shared showcase view is detached from its previous row container
							// before being added to this one, and the container is remembered for
							// onDestroyView.
							try{
							  ((LinearLayout)homelessrightshowcase.getParent()).removeAllViews();
							}catch(Exception e){ }
							
							test.addView(homelessrightshowcase);
							
							testros=test;
							
							break;
							 
						case 1:
							
							// Only post rows fill the holder; ad rows keep a holder whose fields
							// stay null.
							v = mInflater.inflate(R.layout.bloglist, null);
							viewhold.viewicon = (ImageView)v.findViewById(R.id.icon);
							viewhold.viewtitle = (TextView)v.findViewById(R.id.Titletxt);
							viewhold.username = (TextView)v.findViewById(R.id.username);
							viewhold.usericon = (ImageView)v.findViewById(R.id.usericon);
							viewhold.txtadd = (TextView)v.findViewById(R.id.txtlike);
							viewhold.txtmess = (TextView)v.findViewById(R.id.txtmess);
							viewhold.viewdate = (TextView)v.findViewById(R.id.datetxt);
							viewhold.imgfav=(ImageView)v.findViewById(R.id.favedimg);
							viewhold.imglike=(ImageView)v.findViewById(R.id.likedimg);
							viewhold.imgmess=(ImageView)v.findViewById(R.id.btnmessblog);
							
							
							
						    break;
						    
							
						case 2:
							// The sponsor row handles homelesssponsor the same way the showcase
							// row handles the shared showcase view.
							v = mInflater.inflate(R.layout.banner_spondum, null);
							
							LinearLayout test2=(LinearLayout)v.findViewById(R.id.spondumlin);
							
							try{
							  ((LinearLayout)homelesssponsor.getParent()).removeAllViews();
							}catch(Exception e){ }
							test2.addView(homelesssponsor);
							
							testspon=test2;
							break;
						default:
							break;
						}

						// The holder is stored on every new view, including ad rows, so a recycled
						// view of any type has a tag.
						v.setTag(viewhold);
					} else {
						viewhold = (Holder_blog)v.getTag();
					}
					
					// Ad rows need no binding; only post rows are filled from JSON.
					if(rowType!=0 && rowType!=2){
						
					String viewtitle="";
					String aid="";
					String uid="";
					String username="";
					String totallikes="";
					String totalcomments="";
					// Keys are read in order, so a missing key leaves that field and all later
					// ones at these defaults. The default for liked, "das", never equals "liked",
					// so the like icon stays dimmed.
					String liked="das";
					String favourited="false";
					String viewdate="";
					// "0" when a row lacks its grid size: the thumbnail then loads unsized
					String gridwidth="0";
					String gridheight="0";
					
					try {
						
						JSONObject temp;
						
						if(currenttype.equals("becb")){
							temp=becbarray.getJSONObject(position);
						}else if(currenttype.equals("befb")){
							temp=befbarray.getJSONObject(position);
						}else if(currenttype.equals("sub")){
							temp=subarray.getJSONObject(position);
						}else{
							temp=blogarray.getJSONObject(position);
						}
						
						
						aid=temp.getString("aid");
						viewtitle=temp.getString("title");
						uid=temp.getString("uid");
						username=temp.getString("nickname");
						totallikes=temp.getString("likes");
						totalcomments=temp.getString("comments");
						liked=temp.getString("liked");
						favourited=temp.getString("favourited");
						viewdate=temp.getString("dateline");
						gridheight=temp.getString("grid_height");
				        gridwidth=temp.getString("grid_width");

					} catch (Exception e) {

					}
					
					// All three icons start at half opacity on each bind, so a recycled view does
					// not keep a full-opacity icon from an earlier row. Like and favourite are
					// then raised to full opacity when set.
					viewhold.imglike.setAlpha(0.5f);
					viewhold.imgfav.setAlpha(0.5f);
					viewhold.imgmess.setAlpha(0.5f);
					
					if(liked.equals("liked")){
						viewhold.imglike.setAlpha(1f);
						viewhold.imglike.setTag("done");
					}
					if(favourited.equals("favourited")){
						viewhold.imgfav.setAlpha(1f);
						viewhold.imgfav.setTag("done");
					}
					
					// dateline is parsed as a long and passed to getDate with the day, month and
					// year pattern; a row without one shows no date.
					viewhold.viewdate.setText(viewdate.equals("")?"":getDate(Long.parseLong(viewdate),"dd MMM yyyy"));
					viewhold.viewtitle.setText(Html.fromHtml(viewtitle));
					viewhold.username.setText(username);
					viewhold.txtmess.setText(totalcomments);
					viewhold.txtadd.setText(totallikes);
					
					// A new downloadprofilepic task is started on every bind, with a URL built
					// from the server_add resource and the row's uid.
					new downloadprofilepic(viewhold.usericon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid="
							+ uid);
					
					// The thumbnail is resized only when both grid dimensions are positive. The
					// default "0" or any non-positive value loads it at its own size, with the
					// same placeholder drawable in both cases.
					if(Integer.parseInt(gridheight)>0 && Integer.parseInt(gridwidth)>0){
					
	        		Picasso.with(BlogFrag.context)
					.load(getResources().getString(R.string.server_add) + "/api.php?mod=blogazine.show_thumbnail&blog_id="
							+ aid).resize(Integer.parseInt(gridwidth),Integer.parseInt(gridheight)).placeholder(R.drawable.placeholderbe)
							.into(viewhold.viewicon);
	        		
	        		}else{
	        			
	        			Picasso.with(BlogFrag.context)
						.load(getResources().getString(R.string.server_add) + "/api.php?mod=blogazine.show_thumbnail&blog_id="
								+ aid).placeholder(R.drawable.placeholderbe)
								.into(viewhold.viewicon);
	        		}
					
					}
					
					return v;
				}
			}
}
