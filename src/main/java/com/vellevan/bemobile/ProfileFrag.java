/*
 * Shows one user's profile: a header holding counters, social-link icons, a rank badge, a fans
 * grid and a tab strip, placed above one list whose adapter is swapped between blogs, favourites
 * and posts. onCreateView works out whose profile it is, wires every listener, then starts a
 * profile fetch and a first tab fetch side by side. The tab tasks highlight their button, put the
 * empty placeholder adapter on the list, fetch a first page, store it in a static JSONArray and
 * attach that tab's adapter again. getmore appends later pages for currenttype, using per-tab
 * offsets, while the scroll listener and isloading keep at most one page request running. The
 * static arrays are what the adapters read, so replacing or appending to them and calling
 * notifyDataSetChanged is how new data reaches the screen.
 */
package com.vellevan.bemobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFrag extends allfrag{

	/**
	 * Backing arrays for the tab adapters; their getCount and getView read these fields on every
	 * call, so a task may replace the whole array. They are static and shared by every
	 * ProfileFrag, which is why onCreateView resets them.
	 */
	static JSONArray profileblogarray=new JSONArray();
	static JSONArray profilefansarray=new JSONArray();
	static JSONArray profilefavarray=new JSONArray();
	static JSONArray profilepostarray=new JSONArray();
	/**
	 * Last parsed profile response, kept so other code can read fields such as counts without
	 * fetching again.
	 */
	static JSONObject jsonObjstat;
	/**
	 * Stays empty, so nulladapter always reports zero rows.
	 */
	static JSONArray nullarray=new JSONArray();
	static nulladapter nulladapter;
	static profileblogadapter profileblogadapter;
	static profilefansadapter profilefansadapter;
	static profilefavadapter profilefavadapter;
	static profilepostadapter profilepostadapter;
	/**
	 * First visible row at the last scroll callback; the scroll listener compares against it to
	 * tell a downward scroll from an upward one.
	 */
	public static int mLastFirstVisibleItem = 0;
	/**
	 * True while a tab's first page or a getmore page is in flight; the scroll listener starts no
	 * new page while it is set.
	 */
	public static boolean isloading=false;
	/**
	 * Set to the fan's uid when a cell in the fans grid is tapped, just before that fan's profile
	 * opens.
	 */
	public static String usersid="";
	/**
	 * "blog" makes the fragment open on the blog tab; any other value opens on the fans tab.
	 */
	static String actype="";
	
	/**
	 * usert is either "self" (own profile) or another user's uid; myid is the logged-in uid read
	 * from preferences.
	 */
	static String usert,myid;
	/**
	 * Content view of the dialog menu; it is inflated once per view creation and moved into each
	 * new dialog the menu opens.
	 */
	View dmenu;
	
	TextView txtbuddymenu,menusubtxt;
	static TextView bloggertypetext;
	static ProgressBar profilelistloadingbar;
	static ListView userbloglist;
	TextView userfavs,userblogs,userfans;
	ImageView userprofilepic,usercoverpic;
	static ImageView faceimg,weiimg,igimg,bloggertypeimg;
	static LinearLayout profilebanlin;
	static GridView userfanslist;
	static TextView txteditp;
	TextView usernick,userposts;
	
	/**
	 * Cover picture height in pixels, derived from the screen width in onCreateView.
	 */
	static double tempcal;
	
	LinearLayout btnfans,btnblog,btnpost,btnfav,newblogbar;
	TextView blogdraftbtn,blogpublishbtn;
	/**
	 * Token read from preferences; the fav, post and fans URLs use it, while the blog, profile and
	 * delete requests send MainActivity2.devicetoken instead.
	 */
	String usertoken="";
	/**
	 * Offset of the next page getmore asks for on each tab; a first-page load sets it to 20 and
	 * getmore adds 20 per request.
	 */
	int favoffset=0;
	int blogoffset=0;
	int postoffset=0;
	String nickname="";
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			profilebanlin.removeAllViews();
		} catch (Exception e) {
		}
	}
	
	Context context;
	String currenttype;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile,container, false);
		
		// Inflated without a parent because the dialog menu adds it to its own frame each time it
		// opens.
		dmenu = inflater.inflate(R.layout.dialogmenulay,null,false);
		menusubtxt=(TextView) dmenu.findViewById(R.id.menusubtxt);
		txtbuddymenu=(TextView) dmenu.findViewById(R.id.txtbuddymenu);
		
		context=rootView.getContext();
		
		// The arrays are static, so without this reset a newly opened profile would first show the
		// previous user's rows.
		profileblogarray=new JSONArray();
		profilefavarray=new JSONArray();
		profilefansarray=new JSONArray();
		profilepostarray=new JSONArray();
		
		// Token and uid both fall back to an empty string when nothing was stored.
		SharedPreferences userprofile=rootView.getContext().getSharedPreferences("userprofile", Context.MODE_PRIVATE);
		usertoken=userprofile.getString("token", "");
		myid=userprofile.getString("userid", "");
		
		// All header controls come from this view; it becomes the list's header further down and
		// scrolls with the rows.
		View ushead =  getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header, null);
		
		blogpublishbtn=(TextView) ushead.findViewById(R.id.blogpublishbtn);
		blogdraftbtn=(TextView) ushead.findViewById(R.id.blogdraftbtn);
		
		blogpublishbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Full alpha marks the active toggle, so tapping the active one does nothing.
				// Publish then reloads through getuserblog, which sees the draft toggle at 0.5 and
				// sends no draft flag.
				if(blogpublishbtn.getAlpha()==1){
					return;
				}
				else{
					// Alphas change before the task starts because the blog tasks read the draft
					// toggle's alpha to choose between drafts and published blogs.
					blogpublishbtn.setAlpha(1f);
					blogdraftbtn.setAlpha(0.5f);
					new getuserblog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		blogdraftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(blogdraftbtn.getAlpha()==1){
					return;
				}
				else{
					// Drafts are loaded through getuserblog2; with the draft toggle now at full
					// alpha its request carries draft=yes.
					blogdraftbtn.setAlpha(1f);
					blogpublishbtn.setAlpha(0.5f);
					new getuserblog2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		ImageView newblogbtn=(ImageView) ushead.findViewById(R.id.newblogbtn);
		newblogbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewBlogpreviewFrag newblogs=new NewBlogpreviewFrag();
				// A null draft with type "draft" opens the editor empty, as a new draft.
				NewBlogpreviewFrag.draftjson=null;
				NewBlogpreviewFrag.btype="draft";
				MainActivity2.fragman.beginTransaction()
				.replace(R.id.fragcontainer, newblogs,"newblogpreviewfrag")
				.addToBackStack("newblogpreviewfrag")
				.commit();
			}
		});
		newblogbar=(LinearLayout) ushead.findViewById(R.id.newblogbar);
		
		TextView txtmenu = (TextView) ushead.findViewById(R.id.txtmenu);
		txtmenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The menu view may still sit in the frame of the previous dialog, and a view with
				// a parent cannot be added elsewhere. On first open getParent returns null, and
				// the resulting exception is caught and printed.
				try {
					((FrameLayout)dmenu.getParent()).removeAllViews();
				} catch (Exception e) {
					e.printStackTrace();
				}	
				newFragment = DialogMenu.newInstance(dmenu);
			    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		});
		
		TextView txtsendmenu = (TextView) dmenu.findViewById(R.id.txtsendmenu);
		txtsendmenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// newFragment is set when the menu opens, and this option exists only inside that
				// dialog, so it is set by the time this runs.
				newFragment.dismiss();
				sendmess();
			}
		});
		
		userbloglist = (ListView) rootView.findViewById(R.id.profilelist);
		
		userbloglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				// With a header attached, the list's adapter is a wrapper in which position 0 is
				// the header, so pos already counts that row and maps to the right item of the tab
				// adapter.
				JSONObject tempjson=(JSONObject) a.getAdapter().getItem(pos);
				// The alpha of the draft toggle is the only record of which blog list is shown.
				// Tapping a draft row opens nothing; drafts are handled with the row's edit and
				// delete buttons. The new-blog bar, which holds the toggle, shows only on the blog tab.
				if(newblogbar.getVisibility()==View.VISIBLE&&blogdraftbtn.getAlpha()==1){
					return;
				}
				// Rows are dispatched by shape. A row with tid, subject, replies, liked, object_id
				// and favourited opens as a forum thread; if any key is missing getString throws
				// and the next branch tries a blog row with aid, uid, likes and so on; if that
				// throws too, a favourite row is routed by its "type".
				try {
					ForumpostFrag forumpost=new ForumpostFrag();
					ForumpostFrag.tid=tempjson.getString("tid");
					ForumpostFrag.tsubject=tempjson.getString("subject");
					ForumpostFrag.treplies=tempjson.getString("replies");
					ForumpostFrag.forumname="favorite";
					ForumpostFrag.liked=tempjson.getString("liked");
					ForumpostFrag.object_id=tempjson.getString("object_id");
					ForumpostFrag.favourited=tempjson.getString("favourited");
					ForumpostFrag.callbjson=tempjson;
					MainActivity2.fragman.beginTransaction()
					.replace(R.id.fragcontainer, forumpost)
					.addToBackStack("forumpost")
					.commit();
				} catch (Exception e) {
					try {
						BlogbodyFrag blogbody=new BlogbodyFrag();
						blogbody.aid=tempjson.getString("aid");
							blogbody.uid=tempjson.getString("uid");
						blogbody.likeno=tempjson.getString("likes");
						blogbody.commentno=tempjson.getString("comments");
						blogbody.object_id=tempjson.getString("object_id");
						blogbody.favorited=tempjson.getString("favourited");
						blogbody.liked=tempjson.getString("liked");
						blogbody.btype="BLOG";
						blogbody.jsontemp=tempjson;
						getActivity().getSupportFragmentManager().beginTransaction()
	                     .replace(R.id.fragcontainer, blogbody)
	                     .addToBackStack("bgfrag")
	                     .commit();
					} catch (Exception e1) {
						e1.printStackTrace();
						try {
							// Favourite rows name their kind as ARTICLE, BLOG or THREAD and keep
							// the id under "id"; any other type leaves the tap without effect.
							if(tempjson.getString("type").equals("ARTICLE")){
								BodyFrag bodyfrag=new BodyFrag();
								bodyfrag.setholder(tempjson.getString("likes"),tempjson.getString("comments"),tempjson.getString("favorites"),
										tempjson.getString("id"),tempjson.getString("object_id"),"false","favourited",tempjson);
								getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.fragcontainer, bodyfrag)
								.addToBackStack("body")
								.commit();
							}
							else if(tempjson.getString("type").equals("BLOG")){
								BlogbodyFrag blogbody=new BlogbodyFrag();
								blogbody.aid=tempjson.getString("id");
									// Favourite blog rows carry the author under owner_uid rather
									// than uid.
									blogbody.uid=tempjson.getString("owner_uid");
								blogbody.likeno=tempjson.getString("likes");
								blogbody.commentno=tempjson.getString("comments");
								blogbody.object_id=tempjson.getString("object_id");
								blogbody.favorited=tempjson.getString("favourited");
								blogbody.liked=tempjson.getString("liked");
								blogbody.btype="BLOG";
								blogbody.jsontemp=tempjson;
								getActivity().getSupportFragmentManager().beginTransaction()
			                     .replace(R.id.fragcontainer, blogbody)
			                     .addToBackStack("bgfrag")
			                     .commit();
							}
							else if(tempjson.getString("type").equals("THREAD")){
								ForumpostFrag forumpost=new ForumpostFrag();
								ForumpostFrag.tid=tempjson.getString("id");
								ForumpostFrag.tsubject=tempjson.getString("title");
								ForumpostFrag.treplies=tempjson.getString("comments");
								ForumpostFrag.forumname="favorite";
								ForumpostFrag.liked=tempjson.getString("liked");
								ForumpostFrag.object_id=tempjson.getString("object_id");
								ForumpostFrag.favourited=tempjson.getString("favourited");
								ForumpostFrag.callbjson=tempjson;
								getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.fragcontainer, forumpost)
								.addToBackStack("forumpost")
								.commit();
							}
						} catch (Exception e2) {
							Log.i("emplogext",e2.toString());
						}
					}
				}
			}
		});
		
		txteditp = (TextView) ushead.findViewById(R.id.txteditp);
		
		faceimg=(ImageView) ushead.findViewById(R.id.profilepicfb);
		igimg=(ImageView) ushead.findViewById(R.id.profilepicig);
		weiimg=(ImageView) ushead.findViewById(R.id.profilepicweibo);
		
		faceimg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag holds the link that getuserprofile stored for this network; an empty
				// string means the user set none and the tap is ignored.
				String curl=v.getTag().toString();
				if(curl.equals("")){
					return;
				}
				if(!curl.startsWith("http://")){
					if(!curl.startsWith("https://"))
						curl="http://"+curl;
				}
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(curl)));
			}
		});
		
		igimg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same link handling as the Facebook icon, using the Instagram link from the tag.
				String curl=v.getTag().toString();
				if(curl.equals("")){
					return;
				}
				if(!curl.startsWith("http://")){
					if(!curl.startsWith("https://"))
						curl="http://"+curl;
				}
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(curl)));
			}
		});
		
		weiimg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same link handling as the Facebook icon, using the Weibo link from the tag.
				String curl=v.getTag().toString();
				if(curl.equals("")){
					return;
				}
				if(!curl.startsWith("http://")){
					if(!curl.startsWith("https://"))
						curl="http://"+curl;
				}
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(curl)));
			}
		});
		
		menusubtxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The subscribe task reads the option's current label to pick subscribe or
				// unsubscribe, so the label must not change before it runs.
				new subfunc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				newFragment.dismiss();
			}
		});
		
		// Added before setAdapter, because on older platform versions a ListView accepts a header
		// only before its adapter is set.
		userbloglist.addHeaderView(ushead);
		
		actype="";
		
		// Arguments carry "user" as a uid or "self". With no arguments, or no "user" key, a null
		// dereference lands in the catch below, which treats the screen as the own profile.
		try {
			Bundle bundle=getArguments();
			usert = bundle.getString("user");
			if(bundle.containsKey("actype")){
				if(bundle.getString("actype").equals("blog")){
					actype="blog";
				}
			}
			// Viewing oneself shows EDIT PROFILE and hides the menu, since subscribe, buddy and
			// message make no sense for oneself. usert is set to "self" so later checks compare
			// against only that value.
			if(usert.equals(myid)||usert.equals("self")){
				MainActivity2.changepage("MY PROFILE","");
				txteditp.setText("EDIT PROFILE");
				txteditp.setVisibility(View.VISIBLE);
				txtmenu.setVisibility(View.GONE);
				usert="self";
				
				txteditp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						EditProfileFrag editpro=new EditProfileFrag();
						getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragcontainer, editpro,"editpro")
						.addToBackStack("editpro")
						.commit();
					}
				});
			}
			else{
				MainActivity2.changepage("PROFILE","");
			}
		} catch (Exception e) {
			// Fallback for missing arguments: the same own-profile setup as above.
			MainActivity2.changepage("MY PROFILE","");
			txteditp.setText("EDIT PROFILE");
			txteditp.setVisibility(View.VISIBLE);
			usert="self";
			txtmenu.setVisibility(View.GONE);
			
			txteditp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EditProfileFrag editpro=new EditProfileFrag();
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragcontainer, editpro,"editpro")
					.addToBackStack("editpro")
					.commit();
				}
			});
		}
		
		userfanslist=(GridView) ushead.findViewById(R.id.fansgrid);
		bloggertypetext=(TextView) ushead.findViewById(R.id.bloggertypetext);
		bloggertypeimg=(ImageView) ushead.findViewById(R.id.bloggertypeimg);
		
		profilelistloadingbar=(ProgressBar) ushead.findViewById(R.id.profilelistloadingbar);
		
		userfanslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				try {
					
					// pos indexes profilefansarray directly because the grid has no header row.
					JSONObject tempjson=profilefansarray.getJSONObject(pos);
					usersid=tempjson.getString("subscriber_uid");
					ProfileFrag pf=new ProfileFrag();
					Bundle bundle = new Bundle();
					bundle.putString("user", tempjson.getString("subscriber_uid"));
					// "normal" is not "blog", so the fan's profile opens on its fans tab.
					bundle.putString("actype", "normal");
					pf.setArguments(bundle);
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragcontainer, pf)
					.addToBackStack("userprofile")
					.commit();
				} catch (Exception e) {
				}
			}
		});
		
		usernick = (TextView) ushead.findViewById(R.id.bloggername);
		userprofilepic=(ImageView) ushead.findViewById(R.id.userprofilepic);
		usercoverpic=(ImageView) ushead.findViewById(R.id.coverpic);
		
		btnfans=(LinearLayout) ushead.findViewById(R.id.btnfans);
		btnblog=(LinearLayout) ushead.findViewById(R.id.btnblog);
		btnpost=(LinearLayout) ushead.findViewById(R.id.btnpost);
		btnfav=(LinearLayout) ushead.findViewById(R.id.btnfav);
		
		btnfans.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new getuserfans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		btnblog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new getuserblog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		btnfav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new getuserfav().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		btnpost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new getuserpost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		// The cover keeps a 640 by 380 ratio at full screen width: on a 1080 px wide screen
		// tempcal is 1080/640 = 1.6875, times 380 gives 641.25, and the cover height becomes 641.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int scwidth  = size.x;
        
        tempcal=(double)scwidth/(double)640;
		
        tempcal=tempcal*380;
		usercoverpic.getLayoutParams().height = (int) tempcal;
		
		userfans = (TextView) ushead.findViewById(R.id.userfans);
		userblogs = (TextView) ushead.findViewById(R.id.userblogs);
		userposts = (TextView) ushead.findViewById(R.id.userposts);
		userfavs = (TextView) ushead.findViewById(R.id.userfavs);
		
		// New adapter objects are created for each view, and the static fields point at them so
		// the tasks notify the adapters this view is actually using.
		profileblogadapter=new profileblogadapter();
		profilefavadapter=new profilefavadapter();
		profilepostadapter=new profilepostadapter();

		userbloglist.setAdapter(profileblogadapter);
		
		profilefansadapter= new profilefansadapter();
		profilefansarray=new JSONArray();
		userfanslist.setAdapter(profilefansadapter);
		
		// The profile request and the first tab request run side by side on the thread pool;
		// neither waits for the other.
		new getuserprofile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		if(actype.equals("blog")){
			new getuserblog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			new getuserfans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		profilebanlin =(LinearLayout) ushead.findViewById(R.id.profilesuperlin);
		
		// The banner is one shared view, so it is detached from whatever parent it has before
		// being added here; on first use it has no parent and the error is ignored.
		try {
			((LinearLayout) homelesssuperbanner.getParent()).removeAllViews();
		} catch (Exception e) {
		}
        profilebanlin.addView(homelesssuperbanner);
        
        
		 userbloglist.setOnScrollListener(new AbsListView.OnScrollListener() {
		      
		      @Override
		      public void onScrollStateChanged(AbsListView view, int scrollState) {
		           
		      }
		      
		      @Override
		      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // load the next page once the user scrolls down past 70% of the list
		        if (firstVisibleItem>mLastFirstVisibleItem) {
		          
		          // The header row counts toward totalItemCount. For example, with 20 items, first
		          // visible 8 and 6 visible, 14/20 = 0.7 does not pass, while first visible 9
		          // gives 15/20 = 0.75 and starts getmore.
		          float dif =(float) (visibleItemCount+firstVisibleItem)/(float)totalItemCount;
		          
		          // getmore sets isloading in onPreExecute, which runs at once on the UI thread
		          // inside executeOnExecutor, so the next scroll callback already sees the flag
		          // and starts no second request.
		          if (dif > 0.7 && isloading == false) {
	            	  new getmore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currenttype);
		          }
		        }
		        // Stored on every callback, so only a scroll that moves the first visible row
		        // further down can start a page.
		        mLastFirstVisibleItem = firstVisibleItem;
		        
		      }
		    });
		
		return rootView;
	}
	DialogFragment newFragment;
	/**
	 * The message is addressed to the nickname that getuserprofile stored, which stays empty until
	 * the profile fetch succeeds; without a device token the user is asked to log in instead.
	 */
	public void sendmess(){
		if(MainActivity2.devicetoken.equals("")){
			Toast.makeText(context.getApplicationContext(), "Please login first", Toast.LENGTH_SHORT).show();
			return;
		}
		NewmessageFragemo newmess=new NewmessageFragemo();
		NewmessageFragemo.touserid=nickname;
		NewmessageFragemo.type="message";
		NewmessageFragemo.fid="";
		MainActivity2.fragman.beginTransaction()
		.replace(R.id.fragcontainer, newmess,"newmessage")
		.addToBackStack("newmessage")
		.commit();
	}
	/**
	 * Deletes one blog or draft. params[0] is the aid to delete and params[1] is "blog" or
	 * "draft". A non-cancelable spinner blocks input until the call returns; the response is not
	 * inspected.
	 */
	private class delblog extends AsyncTask<String, String, String> {
		ProgressDialog pbar;
		String btype="";
		@Override
    	protected void onPreExecute() {
    		pbar = new ProgressDialog(context);
    		pbar.setCancelable(false);
    		pbar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		pbar.setMessage("Deleting...");
    		pbar.show();
    	}

	    @Override
	    protected String doInBackground(String... params) {
	    	btype=params[1];
			Hashtable<String, String> sendpoststr = new Hashtable<String, String>();
			sendpoststr.put("token", MainActivity2.devicetoken);
			sendpoststr.put("aid", params[0]);
			
			String mode="/api.php?mod=blogazine.delete";
	
			return conhttp(mode, sendpoststr,"get");
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			pbar.dismiss();
			// The blog list is reloaded in its current publish or draft mode. Only a published
			// blog also changes the profile's blog count, so the profile is fetched again just for
			// that case.
			new getuserblog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			if(btype.equals("blog")){
				try {
					new getuserprofile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds or removes the shown user as a buddy. The direction follows the menu label, and on a
	 * "yes" response the label flips so the next tap does the opposite.
	 */
	private class handlebuddy extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			if(MainActivity2.devicetoken.equals("")){
				Toast.makeText(context.getApplicationContext(), "Please login first.", Toast.LENGTH_LONG).show();
				return;
			}
			// Half alpha marks a request already in progress.
			if(txtbuddymenu.getAlpha()==0.5){
				return;
			}
			txtbuddymenu.setAlpha(0.5f);
    	}

	    @Override
	    protected String doInBackground(String... params) {
			Hashtable<String, String> sendpoststr = new Hashtable<String, String>();
			sendpoststr.put("token", MainActivity2.devicetoken);
			sendpoststr.put("uid", params[0]);
			
			String mode="/api.php?mod=buddy.add_buddy_by_uid";
			// The label reads "Add buddy" when the profile reported is_friend "no", so that label
			// means add and any other label means remove.
			if(txtbuddymenu.getText().equals("Add buddy")){
				mode="/api.php?mod=buddy.add_buddy_by_uid";
			}
			else{
				mode="/api.php?mod=buddy.remove_buddy_by_uid";
			}
	
			return conhttp(mode, sendpoststr,"get");
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			try {
				JSONObject tempobj=new JSONObject(test);
				if(tempobj.getString("success").equals("yes")){
					if(txtbuddymenu.getText().equals("Add buddy")){
						txtbuddymenu.setText("Remove buddy");
					}
					else{
						txtbuddymenu.setText("Add buddy");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Subscribes to or unsubscribes from the shown user's blog. The menu is hidden on one's own
	 * profile, so usert here is another user's uid.
	 */
	private class subfunc extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			if(MainActivity2.devicetoken.equals("")){
				Toast.makeText(context.getApplicationContext(), "Please login first.", Toast.LENGTH_LONG).show();
				return;
			}
			if(menusubtxt.getAlpha()==0.5){
				return;
			}
			menusubtxt.setAlpha(0.5f);
    	}

	    @Override
	    protected String doInBackground(String... params) {
			Hashtable<String, String> sendpoststr = new Hashtable<String, String>();
			sendpoststr.put("blog_uid", usert);
			sendpoststr.put("token", MainActivity2.devicetoken);
			
			String mode="/api.php?mod=blogazine.set_subscriber";
			// "SUBSCRIBE" means not yet subscribed, as set from is_subscribed in getuserprofile.
			if(menusubtxt.getText().equals("SUBSCRIBE")){
				mode="/api.php?mod=blogazine.set_subscriber";
			}
			else{
				mode="/api.php?mod=blogazine.set_unsubscriber";
			}
	
			return conhttp(mode, sendpoststr,"get");
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			// Alpha returns to full whatever the outcome; the label flips only on a "yes"
			// response.
			menusubtxt.setAlpha(1f);
			try {
				JSONObject tempobj=new JSONObject(test);
				if(tempobj.getString("success").equals("yes")){
					if(menusubtxt.getText().equals("UNSUBSCRIBE")){
						menusubtxt.setText("SUBSCRIBE");
					}
					else{
						menusubtxt.setText("UNSUBSCRIBE");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the next 20 items of the tab named by currenttype and appends them to that tab's
	 * array, with isloading set for the whole run.
	 */
	private class getmore extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			isloading=true;
    	}

	    @Override
	    protected String doInBackground(String... url) {

	        URL url2;
	        String tempx="";
	        try {
	        	// The offset is read into the URL, then moved on by 20 before the fetch, so a
	        	// failed page is not asked for again. For example, after a first page favoffset is
	        	// 20: this request uses offset 20 and leaves 40 for the next.
	        	if(currenttype.equals("fav")){
	        		if(usert.equals("self")){
	        			url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fav_by_token&token="+usertoken+"&limit=20&offset="+favoffset);
			        	
	        		}
		        	else{
		        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fav_by_token&uid="+usert+"&limit=20&offset="+favoffset);
		        	}
	        		favoffset+=20;
	        	}
		        else if(currenttype.equals("blog")){
		        	if(usert.equals("self")){
		        		// For one's own blogs the draft flag follows the draft toggle, so paging
		        		// continues whichever list is shown; other users' blogs are always fetched
		        		// without it.
		        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_blogs_by_token&token="+usertoken+"&limit=20&offset="+blogoffset+(blogdraftbtn.getAlpha()==1?"&draft=yes":""));
	        		}
	        		else{
		        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_blogs_by_token&uid="+usert+"&limit=20&offset="+blogoffset);
	        		}
	        		blogoffset+=20;
		        }
		        else{
		        	if(usert.equals("self")){
		        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_posts_by_token&token="+usertoken+"&limit=20&offset="+postoffset);
		        	}
		        	else{
		        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_posts_by_token&uid="+usert+"&limit=20&offset="+postoffset);
		        	}
		        	postoffset+=20;
		        }	

	        	Log.i("emplognjkdkada",url2.getPath());
	        	
	            InputStream in = url2.openConnection().getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(in);
           
	            ByteArrayOutputStream buf = new ByteArrayOutputStream();
	            
	            byte[] tempb=new byte[50];
	            
	            // The whole body is read in 50-byte chunks into memory and decoded with the
	            // platform's default charset.
	            while(true){
	            	int read = bis.read(tempb, 0, tempb.length);
	            	if(read==-1)
	            		break;
	            	buf.write(tempb, 0, read);
	            }
	            tempx = new String(buf.toByteArray());
	           
	            in.close();
	            bis.close();

	        } catch (IOException e) {
	            // On a network error tempx stays "", which fails to parse below; nothing is
	            // appended and the adapter is merely notified.
	            Log.d("newsjson error", "Error: "+e);
	        }
	        return tempx;
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			isloading=false;
			JSONObject tempobj;
			JSONArray temparray;
			try {
				tempobj=new JSONObject(test);
				String success=tempobj.getString("success");
				Log.i("emplofsdsa","after");
				if(success.equals("yes")){
					try {
						// New items are put onto the end of the existing static array, so rows
						// already on screen keep their positions.
						if(currenttype.equals("fav")){
  							temparray=tempobj.getJSONArray("fav_list");
  		  	  					for(int xx=0;xx<temparray.length();xx++){
  	  	  						  Object temp=temparray.get(xx);
  	  	  						  profilefavarray.put(temp);
  	  	  					}
  		  				}
  		  				else if(currenttype.equals("blog")){
  							temparray=tempobj.getJSONArray("blogs");
  		  	  					for(int xx=0;xx<temparray.length();xx++){
  	  	  						  Object temp=temparray.get(xx);
  	  	  						  profileblogarray.put(temp);
  	  	  					}
  		  				}
  		  				else{
  		  					temparray=tempobj.getJSONArray("threads");
  		  	  					for(int xx=0;xx<temparray.length();xx++){
  	  	  						  Object temp=temparray.get(xx);
  	  	  						  profilepostarray.put(temp);
  	  	  					}
  		  				}
					} catch (Exception e) {
					}
					
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+e.toString());
	        }
			
			// Notify the adapter of the tab the page belongs to, even when nothing was added.
			if(currenttype.equals("fav")){
				profilefavadapter.notifyDataSetChanged();
			}
			else if(currenttype.equals("blog")){
				profileblogadapter.notifyDataSetChanged();
			}
			else{
				profilepostadapter.notifyDataSetChanged();
			}
	          
		}
	}
	
	private class getuserfav extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			// Switching to a tab makes it current for paging; its offset stays where its pages
			// ended (a cached tab is not fetched again). isloading blocks the scroll listener
			// until the first page arrives.
			currenttype="fav";
			isloading=true;
			btnfans.setBackgroundDrawable(null);
			btnblog.setBackgroundDrawable(null);
			btnpost.setBackgroundDrawable(null);
			btnfav.setBackgroundResource(R.drawable.selectedprofile);
			userbloglist.setAdapter(nulladapter);
			newblogbar.setVisibility(View.GONE);
			userfanslist.setVisibility(View.GONE);
			if(profilefavarray.length()==0){
				profilelistloadingbar.setVisibility(View.VISIBLE);
			}
    	}

	    @Override
	    protected String doInBackground(String... url) {
	    	// A cached tab is not fetched again: "" comes back, the parse below fails, and
	    	// onPostExecute just attaches the adapter over the cached rows.
	    	if(profilefavarray.length()==0){
	        URL url2;
	        String tempx="";
	        try {
	        	if(usert.equals("self")){
	        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fav_by_token&token="+usertoken+"&limit=20");
	        	}
	        	else{
	        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fav_by_token&uid="+usert+"&limit=20");
	        	}
	        	Log.i("emplognjkdkada",url2.getPath());
	        	
	            InputStream in = url2.openConnection().getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(in);
           
	            ByteArrayOutputStream buf = new ByteArrayOutputStream();
	            
	            byte[] tempb=new byte[50];
	            
	            while(true){
	            	int read = bis.read(tempb, 0, tempb.length);
	            	if(read==-1)
	            		break;
	            	buf.write(tempb, 0, read);
	            }
	            tempx = new String(buf.toByteArray());
	           
	            in.close();
	            bis.close();

	        } catch (IOException e) {
	            Log.d("newsjson error", "Error: "+e);
	        }
	        return tempx;
	    	}
	    	
	    	return "";
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			isloading=false;
			JSONObject tempobj;
			try {
				tempobj=new JSONObject(test);
				String success=tempobj.getString("success");
				Log.i("emplofsdsa","after");
				if(success.equals("yes")){
					// The first page holds 20 items, so getmore continues at offset 20.
					favoffset=20;
					Log.i("emplofsdsa","success");
					profilefavarray=tempobj.getJSONArray("fav_list");
					Log.i("emplofsdsa",profilefavarray.toString());
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+e.toString());
	        }
			
	        profilelistloadingbar.setVisibility(View.GONE);
	        profilefavadapter.notifyDataSetChanged();
	        // Attaching the adapter replaces the empty placeholder set in onPreExecute.
	        userbloglist.setAdapter(profilefavadapter);
		}
	}
	
	/**
	 * Posts tab: the same cache-or-fetch flow as the favourites tab, reading the "threads" array
	 * and postoffset.
	 */
	private class getuserpost extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			// Makes posts the tab getmore pages and blocks paging until the first page is in.
			currenttype="post";
			isloading=true;
			btnfans.setBackgroundDrawable(null);
			btnblog.setBackgroundDrawable(null);
			btnpost.setBackgroundResource(R.drawable.selectedprofile);
			btnfav.setBackgroundDrawable(null);
			userbloglist.setAdapter(nulladapter);
			newblogbar.setVisibility(View.GONE);
			userfanslist.setVisibility(View.GONE);
			if(profilepostarray.length()==0){
				profilelistloadingbar.setVisibility(View.VISIBLE);
			}
    	}

	    @Override
	    protected String doInBackground(String... url) {
	    	// Skipped when posts are already cached; the "" result then only reattaches the
	    	// adapter.
	    	if(profilepostarray.length()==0){
	    		
	        URL url2;
	        String tempx="";
	        try {
	        	if(usert.equals("self")){
	        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_posts_by_token&token="+usertoken+"&limit=20");
	        	}
	        	else{
	        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_posts_by_token&uid="+usert+"&limit=20");
	        	}
	        	Log.i("emplogjdksakd",url2.getPath());
	        	
	            InputStream in = url2.openConnection().getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(in);
           
	            ByteArrayOutputStream buf = new ByteArrayOutputStream();
	            
	            byte[] tempb=new byte[50];
	            
	            while(true){
	            	int read = bis.read(tempb, 0, tempb.length);
	            	if(read==-1)
	            		break;
	            	buf.write(tempb, 0, read);
	            }
	            tempx = new String(buf.toByteArray());
	           
	            in.close();
	            bis.close();

	        } catch (IOException e) {
	            Log.d("newsjson error", "Error: "+e);
	        }
	        return tempx;
	    	}
	    	
	    	return "";
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			isloading=false;
			JSONObject tempobj;
			try {
				tempobj=new JSONObject(test);
				String success=tempobj.getString("success");
				if(success.equals("yes")){
					// Paging continues after the first 20 threads.
					postoffset=20;
					profilepostarray=tempobj.getJSONArray("threads");
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+test);
	        }
			
  		  	profilelistloadingbar.setVisibility(View.GONE);	
	        profilepostadapter.notifyDataSetChanged();
	        userbloglist.setAdapter(profilepostadapter);
		}
	}
	
	/**
	 * Fans tab: shows the grid inside the header and leaves the list on the empty placeholder. It
	 * changes neither currenttype nor isloading and asks for up to 999 fans in one request, with
	 * no further pages.
	 */
	private class getuserfans extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			btnfans.setBackgroundResource(R.drawable.selectedprofile);
			btnblog.setBackgroundDrawable(null);
			btnpost.setBackgroundDrawable(null);
			btnfav.setBackgroundDrawable(null);
			// The list below the header stays empty while the fans grid is visible.
			userbloglist.setAdapter(nulladapter);
			newblogbar.setVisibility(View.GONE);
			userfanslist.setVisibility(View.VISIBLE);
			if(profilefansarray.length()==0){
				profilelistloadingbar.setVisibility(View.VISIBLE);
			}
    	}

	    @Override
	    protected String doInBackground(String... url) {
	    	// Fans are fetched only when none are cached, the same rule as the other tabs.
	    	if(profilefansarray.length()==0){
	        URL url2;
	        String tempx="";
	        try {
	        	if(usert.equals("self")){
	        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fans_by_token&token="+usertoken+"&limit=999");
	        	}
	        	else{
	        		url2 = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fans_by_token&uid="+usert+"&limit=999");
	        	}
	        	
	        	
	            InputStream in = url2.openConnection().getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(in);
           
	            ByteArrayOutputStream buf = new ByteArrayOutputStream();
	            
	            byte[] tempb=new byte[50];
	            
	            while(true){
	            	int read = bis.read(tempb, 0, tempb.length);
	            	if(read==-1)
	            		break;
	            	buf.write(tempb, 0, read);
	            }
	            tempx = new String(buf.toByteArray());
	           
	            in.close();
	            bis.close();

	        } catch (IOException e) {
	            Log.d("newsjson error", "Error: "+e);
	        }
	        return tempx;
	    	}
	    	
	    	return "";
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			JSONObject tempobj;
			try {
				tempobj=new JSONObject(test);
				String success=tempobj.getString("success");
				if(success.equals("yes")){
					blogoffset=20;
					profilefansarray=tempobj.getJSONArray("subscribers");
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+test);
	        }
			
  		  	profilelistloadingbar.setVisibility(View.GONE);	
	        // The grid is only notified; unlike the list tabs no adapter is attached here.
	        profilefansadapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads the first page of blogs like getuserblog, but is started by the draft toggle and
	 * passes "draft" as the last argument to conhttp. Blogs are fetched every time, because the
	 * toggle changes which list is shown.
	 */
	private class getuserblog2 extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			Log.i("draft","3");
			// Paging restarts from zero because this request replaces the whole blog array.
			blogoffset=0;
			currenttype="blog";
			isloading=true;
			btnfans.setBackgroundDrawable(null);
			btnblog.setBackgroundResource(R.drawable.selectedprofile);
			btnpost.setBackgroundDrawable(null);
			btnfav.setBackgroundDrawable(null);
			userbloglist.setAdapter(nulladapter);
			Log.i("draft","4");
			// The new-blog bar with its toggle and new-blog button appears only on one's own
			// profile.
			if(usert.equals("self")){
				Log.i("draft","5");
				newblogbar.setVisibility(View.VISIBLE);
				Log.i("draft","6");
			}
			Log.i("draft","7");
			userfanslist.setVisibility(View.GONE);
			Log.i("draft","8");
			if(profileblogarray.length()==0){
				profilelistloadingbar.setVisibility(View.VISIBLE);
			}
			Log.i("draft","9");
    	}

	    @Override
	    protected String doInBackground(String... params) {
	    	Log.i("draft","1");
			Hashtable<String, String> sendpoststr = new Hashtable<String, String>();
			sendpoststr.put("limit", "20");
			// The toggle's alpha was set by the click handler before this task started, so it
			// reflects the list being asked for.
			if(blogdraftbtn.getAlpha()==1){
				sendpoststr.put("draft", "yes");
			}
			// One's own blogs are requested with the device token so drafts can be included;
			// another user's are requested by uid.
			if(usert.equals("self")){
				sendpoststr.put("token", MainActivity2.devicetoken);
			}
			else{
				sendpoststr.put("uid", usert);
			}
			Log.i("draft","0");
			return conhttp("/api.php?mod=user.get_blogs_by_token",sendpoststr,"get","draft");
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			isloading=false;
			JSONObject tempobj;
			// Set before parsing, so even a failed load leaves paging at offset 20.
			blogoffset=20;
			try {
				tempobj=new JSONObject(test);
				String success=tempobj.getString("success");
				if(success.equals("yes")){
					profileblogarray=tempobj.getJSONArray("blogs");
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+test);
	        }
			
  		  	profilelistloadingbar.setVisibility(View.GONE);	
	        profileblogadapter.notifyDataSetChanged();
	        userbloglist.setAdapter(profileblogadapter);
	        Log.i("draft","finish");
		}
	}
	
	/**
	 * Loads the first 20 blogs, drafts or published according to the toggle, and replaces the blog
	 * array. It is started by the blog tab, the publish toggle, a delete, and onCreateView when
	 * actype is "blog".
	 */
	private class getuserblog extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			blogoffset=0;
			currenttype="blog";
			isloading=true;
			btnfans.setBackgroundDrawable(null);
			btnblog.setBackgroundResource(R.drawable.selectedprofile);
			btnpost.setBackgroundDrawable(null);
			btnfav.setBackgroundDrawable(null);
			userbloglist.setAdapter(nulladapter);
			if(usert.equals("self")){
				newblogbar.setVisibility(View.VISIBLE);
			}
			userfanslist.setVisibility(View.GONE);
			// The spinner shows only when no blogs are cached, although the request below is sent
			// either way.
			if(profileblogarray.length()==0){
				profilelistloadingbar.setVisibility(View.VISIBLE);
			}
    	}

	    @Override
	    protected String doInBackground(String... params) {
	    	
			Hashtable<String, String> sendpoststr = new Hashtable<String, String>();
			sendpoststr.put("limit", "20");
			if(blogdraftbtn.getAlpha()==1){
				sendpoststr.put("draft", "yes");
			}
			if(usert.equals("self")){
				sendpoststr.put("token", MainActivity2.devicetoken);
			}
			else{
				sendpoststr.put("uid", usert);
			}
			
			return conhttp("/api.php?mod=user.get_blogs_by_token",sendpoststr,"get","draftf");
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			isloading=false;
			JSONObject tempobj;
			blogoffset=20;
			try {
				tempobj=new JSONObject(test);
				String success=tempobj.getString("success");
				if(success.equals("yes")){
					profileblogarray=tempobj.getJSONArray("blogs");
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+test);
	        }
			
  		  	profilelistloadingbar.setVisibility(View.GONE);	
	        profileblogadapter.notifyDataSetChanged();
	        userbloglist.setAdapter(profileblogadapter);
		}
	}
	
	/**
	 * Fetches the shown user's profile and fills the header from it. For one's own profile it also
	 * stores the nickname and updates the side menu. It also clears MainActivity2.splayout once a
	 * profile has loaded.
	 */
	private class getuserprofile extends AsyncTask<String, String, String> {

		@Override
    	protected void onPreExecute() {
			Log.i("empfjhdakdpro","dsdas");
    	}

	    @Override
	    protected String doInBackground(String... url) {
	    
			Hashtable<String, String> sendpoststr = new Hashtable<String, String>();
			sendpoststr.put("token", MainActivity2.devicetoken);
		
		
			// For one's own profile the stored uid is sent, since "self" is only a local marker.
			if(usert.equals("self")){
				sendpoststr.put("uid", myid);
			}
			else{
				sendpoststr.put("uid", usert);
			}
			
			String temptr=conhttp("/api.php?mod=user.get_profile_by_token",sendpoststr);
			
			Log.i("empfjhdakdpro",temptr);
			
			return temptr;
	    }
		
		@Override
	    protected void onPostExecute(String test) {
			try {
				// Every key is read before success is checked, so a response missing any of them
				// throws and leaves the header unchanged.
				jsonObjstat = new JSONObject(test);
				String success=jsonObjstat.getString("success");
				String tempnick=jsonObjstat.getString("nickname");
				String tempcover=jsonObjstat.getString("cover_pic");
				String userid=jsonObjstat.getString("uid");
				String groupid=jsonObjstat.getString("groupid");
				String faceburl=jsonObjstat.getString("facebook");
				String instaurl=jsonObjstat.getString("instagram");
				String weiurl=jsonObjstat.getString("weibo");
				String issub=jsonObjstat.getString("is_subscribed");
				if(success.equals("yes")){
					usernick.setText(tempnick);
					
					userfans.setText(jsonObjstat.getString("subscribe_count"));
					userblogs.setText(jsonObjstat.getString("blog_count"));
					userposts.setText(jsonObjstat.getString("thread_count"));
					userfavs.setText(jsonObjstat.getString("fav_count"));
					
					Log.i("emplgojdilska","dsdas3");
					
					// The tags carry the links that the icon click handlers open.
					faceimg.setTag(faceburl);
					weiimg.setTag(weiurl);
					igimg.setTag(instaurl);
					
					nickname=tempnick;
					String tempfrd=jsonObjstat.getString("is_friend");
					if(tempfrd.equals("no")){
						txtbuddymenu.setText("Add buddy");
					}
					else{
						txtbuddymenu.setText("Remove buddy");
					}
					
					// The listener is set here because it needs this response's uid; the buddy
					// option lives in the dialog menu and first dismisses it.
					txtbuddymenu.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							newFragment.dismiss();
							new handlebuddy().execute(new String[]{userid});
						}
					});
					
					// The EDIT PROFILE label, set in onCreateView, marks one's own profile, which
					// has no subscribe option to label.
					if(!txteditp.getText().equals("EDIT PROFILE")){
						if(issub.equals("yes")){
							menusubtxt.setText("UNSUBSCRIBE");
						}
						else{
							menusubtxt.setText("SUBSCRIBE");
						}
					}
					// An icon goes to full opacity only when its link is non-empty.
					if(!faceburl.equals("")){
						faceimg.setAlpha(1f);
					}
					if(!weiurl.equals("")){
						weiimg.setAlpha(1f);
					}
					if(!instaurl.equals("")){
						igimg.setAlpha(1f);
					}
					
					if(usert.equals("self")){
						// The nickname is saved to the same preferences file that onCreateView
						// reads the token and uid from; commit runs after the side menu picture
						// request is started.
						SharedPreferences userprofile=context.getSharedPreferences("userprofile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor=userprofile.edit();
						
						editor.putString("nickname", tempnick);
						MainActivity2.menuusername.setText(tempnick);
						
						try {
		    				new downloadprofilepic2(MainActivity2.proview).execute(getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+userid); 						
						} catch (Exception e) {
						}
						
						editor.commit();
					}
					
					// groupid picks the rank badge: 20 is Certified, 21 or 41 is Feature, 26 is
					// Columnist, and any other value clears both the badge and its text.
					if(groupid.equals("20")){
						bloggertypeimg.setImageResource(R.drawable.grade_becb);
						bloggertypetext.setText("Certified Blogger");
					}
					else if(groupid.equals("21")||groupid.equals("41")){
						bloggertypeimg.setImageResource(R.drawable.grade_befb);
						bloggertypetext.setText("Feature Blogger");
					}
					else if(groupid.equals("26")){
						bloggertypeimg.setImageResource(R.drawable.grade_columnist);
						bloggertypetext.setText("Columnlist");
					}
					else{
						bloggertypeimg.setImageDrawable(null);
						bloggertypetext.setText("");
					}
					
					try {
						
						// The cover path from the response is appended to the server address.
						// skipMemoryCache makes Picasso fetch again instead of reusing a cover
						// held in memory, so a changed cover shows; the placeholder stays if
						// loading fails.
						Picasso.with(context)
						.load(getResources().getString(R.string.server_add)+tempcover)
						.skipMemoryCache()
						.placeholder(R.drawable.coverbannerprofile)
						.into(usercoverpic);
	    				
	    				new downloadprofilepic(userprofilepic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+userid);
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("emploghdjkshdkas","eoor");
					}
					
					if(MainActivity2.splayout.getVisibility()==View.VISIBLE){
			        	MainActivity2.splayout.setVisibility(View.GONE);
			        }
				}
			
			} catch (JSONException e) {
	        	Log.i("test","fail, "+e.toString());
	        }
		}
	}
	
	/**
	 * Rows of the favourites tab, read straight from profilefavarray on every call so a replaced
	 * or extended array shows after notifyDataSetChanged.
	 */
	public class profilefavadapter extends BaseAdapter {

		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			
			return profilefavarray.length();
		}

		@Override
		public Object getItem(int pos) {
			// Returns null for a position outside the array or an entry that is not an object; the
			// list's tap handler then fails on every branch and opens nothing.
			JSONObject tempobj=null;
			try {
				tempobj=profilefavarray.getJSONObject(pos);
			} catch (Exception e) {
			}
			return tempobj;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			
			// Fields default to empty strings so a row with missing keys still binds, with blanks.
			String title="";
			String commentno="",type="",likeno="",summary="",dat="";
			try{
				JSONObject a_news = profilefavarray.getJSONObject(pos);
				
				title=a_news.getString("title");
				likeno=a_news.getString("likes");
				commentno=a_news.getString("comments");
				summary=a_news.getString("favorites");
				type=a_news.getString("type");
				dat=a_news.getString("add_datetime");
			} catch(Exception e){
				Log.i("emplog json error",e.toString());
			}

			String object_id="das";
	  		String userliked=object_id;

			// Views are recycled: a new row is inflated only when none is passed in, and its child
			// views are cached in a ViewHolder kept as the row's tag.
			if (convertView == null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		        convertView = inflater.inflate(R.layout.userfavlist, null);
				holder = new ViewHolder();
				holder.txtadd=(TextView) convertView.findViewById(R.id.txtlike);
		    	holder.txtmess=(TextView) convertView.findViewById(R.id.txtmess);
		    	holder.imgfav=(ImageView) convertView.findViewById(R.id.favedimg);
		    	holder.imglike=(ImageView) convertView.findViewById(R.id.likedimg);
		    	holder.viewtitle=(TextView) convertView.findViewById(R.id.txttitle);
		    	holder.viewdate=(TextView) convertView.findViewById(R.id.txtdate);
		    	holder.viewdesc=(TextView) convertView.findViewById(R.id.favtype);
		    	holder.viewicon=(ImageView) convertView.findViewById(R.id.imgmessfavlist);
		    	
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.imglike.setAlpha(0.5f);
			holder.imgfav.setAlpha(1f);
			
			holder.txtmess.setText(commentno);
			holder.txtadd.setText(likeno);
			holder.viewtitle.setText(title);
			holder.viewdate.setText(dat);
			holder.viewdesc.setText(type);

			if(userliked.equals("liked")){
				holder.imglike.setAlpha(1f);
				holder.imglike.setTag("done");
			}
			else{
				holder.imglike.setAlpha(0.5f);
			}
			
			holder.viewicon.setAlpha(0.5f);
			
			final RelativeLayout relb= (RelativeLayout) convertView.findViewById(R.id.rootrev);
			
			// org.json returns a JSON null as the string "null", so rows whose title is empty or
			// null are hidden instead of showing a blank entry.
			if(title.equals("")||title.equals("null")){
				relb.setVisibility(View.GONE);
			}
			else{
				relb.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

	}
	
	/**
	 * Rows of the posts tab, read from profilepostarray; titles, reply counts and authors come
	 * from the thread objects.
	 */
	public class profilepostadapter extends BaseAdapter {

		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			
			return profilepostarray.length();
		}

		@Override
		public Object getItem(int pos) {
			JSONObject tempobj=null;
			try {
				tempobj=profilepostarray.getJSONObject(pos);
			} catch (Exception e) {
			}
			return tempobj;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			
			String title="";
			// timestamp defaults to "0" so a row without a dateline parses to time zero rather
			// than an empty string.
			String commentno="0",likeno="",author="",timestamp="0";
			try{
				JSONObject a_news = profilepostarray.getJSONObject(pos);
				Log.i("emploghkjdas",a_news.toString());
				
				title=a_news.getString("subject");
				likeno=a_news.getString("likes");
				commentno=a_news.getString("replies");
				
				author=a_news.getString("nickname");
				timestamp=a_news.getString("dateline");
			} catch(Exception e){
				Log.i("emplog json error",e.toString());
			}

			String object_id="das";
	  		String userliked=object_id;
	  		String userfav="false";
	  		
			if (convertView == null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		        convertView = inflater.inflate(R.layout.userpostlist, null);
				holder = new ViewHolder();
				holder.txtadd=(TextView) convertView.findViewById(R.id.txtlike);
		    	holder.txtmess=(TextView) convertView.findViewById(R.id.txtmess);
		    	holder.imgfav=(ImageView) convertView.findViewById(R.id.favedimg);
		    	holder.imglike=(ImageView) convertView.findViewById(R.id.likedimg);
		    	holder.viewtitle=(TextView) convertView.findViewById(R.id.txttitle);
		    	holder.viewdate=(TextView) convertView.findViewById(R.id.txtdate);
		    	holder.viewicon=(ImageView) convertView.findViewById(R.id.imgmesspostlist);
		    	holder.username=(TextView) convertView.findViewById(R.id.txtauthor);
		    	
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.imglike.setAlpha(1f);
			holder.imgfav.setAlpha(1f);
			
			holder.txtmess.setText(commentno);
			holder.txtadd.setText(likeno);
			holder.viewtitle.setText(title);

			if(userliked.equals("liked")){
				holder.imglike.setAlpha(1f);
				holder.imglike.setTag("done");
			}
			else{
				holder.imglike.setAlpha(0.5f);
			}
			
			if(userfav.equals("favourited")){
				holder.imgfav.setAlpha(1f);
				holder.imgfav.setTag("done");
			}
			else{
				holder.imgfav.setAlpha(0.5f);
			}
			holder.viewicon.setAlpha(0.5f);
			
			((TextView) convertView.findViewById(R.id.txtauthor)).setText(Html.fromHtml(author));
			// dateline is read as a number and formatted with getDate using the pattern given
			// here.
			holder.viewdate.setText(getDate(Long.parseLong(timestamp), "yyyy-MM-dd HH:mm"));  
			return convertView;
		}

	}

	/**
	 * Rows of the blog tab, read from profileblogarray. On one's own profile they also carry edit
	 * and delete buttons, whose actions follow the publish/draft toggle.
	 */
	public class profileblogadapter extends BaseAdapter {

		private LayoutInflater mInflater;

		@Override
		public int getCount() {
			
			return profileblogarray.length();
		}

		@Override
		public Object getItem(int pos) {
			JSONObject tempobj=null;
			try {
				tempobj=profileblogarray.getJSONObject(pos);
			} catch (Exception e) {
			}
			return tempobj;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			
			String title="";
			String BLID="";
			// liked and favourited default to values that match neither "liked" nor "favourited",
			// so missing keys leave both icons dim.
			String commentno="",likeno="",dat="",content="", liked="das",favourited="false";
			try{
				JSONObject a_news = profileblogarray.getJSONObject(pos);
				
				title=a_news.getString("shorttitle");
				BLID=a_news.getString("aid");
				likeno=a_news.getString("likes");
				commentno=a_news.getString("comments");
				liked=a_news.getString("liked");
				favourited=a_news.getString("favourited");
				content=a_news.getString("summary");
				dat=a_news.getString("dateline");
			} catch(Exception e){
				Log.i("emplog json error",e.toString());
			}
			
			if (convertView == null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		        convertView = inflater.inflate(R.layout.userbloglist, null);
				holder = new ViewHolder();
				holder.txtadd=(TextView) convertView.findViewById(R.id.txtlike);
		    	holder.txtmess=(TextView) convertView.findViewById(R.id.txtmess);
		    	holder.imgfav=(ImageView) convertView.findViewById(R.id.favedimg);
		    	holder.imglike=(ImageView) convertView.findViewById(R.id.likedimg);
		    	holder.viewtitle=(TextView) convertView.findViewById(R.id.blogtitle);
		    	holder.viewdate=(TextView) convertView.findViewById(R.id.txtdate);
		    	holder.viewdesc=(TextView) convertView.findViewById(R.id.blogsummary);
		    	holder.viewicon=(ImageView) convertView.findViewById(R.id.imgmessbloglist);
		    	holder.delblog=(TextView) convertView.findViewById(R.id.delblogbtn);
		    	holder.editblog=(TextView) convertView.findViewById(R.id.editblogbtn);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Both buttons are hidden first because a recycled row may come from an earlier bind
			// that showed them; they reappear only on one's own profile.
			holder.delblog.setVisibility(View.GONE);
			holder.editblog.setVisibility(View.GONE);
			
			if(usert.equals(myid)||usert.equals("self")){
				holder.delblog.setVisibility(View.VISIBLE);
				holder.editblog.setVisibility(View.VISIBLE);
			}
			
			// Listeners are set on every bind so a recycled row acts on its current pos, not on
			// the row it was first made for.
			holder.editblog.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					NewBlogpreviewFrag newblogFrag=new NewBlogpreviewFrag();
					// The editor opens in "draft" mode when the draft toggle is active and in
					// "pub" mode otherwise, preloaded with this row's JSON.
					String tbt="pub";
					if(blogdraftbtn.getAlpha()==1){
						tbt="draft";
					}
					try {
						NewBlogpreviewFrag.draftjson=profileblogarray.getJSONObject(pos);
					} catch (Exception e) {
					}
					NewBlogpreviewFrag.btype=tbt;
					MainActivity2.fragman.beginTransaction()
					.replace(R.id.fragcontainer, newblogFrag,"newblogpreviewfrag")
					.addToBackStack("newblogpreviewfrag")
					.commit();
				}
			});
			
			// The aid is captured per bind so the dialog deletes the row that was tapped, even if
			// the view is recycled meanwhile.
			final String delaid=BLID;
			holder.delblog.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String trubtitle="Delete Blog";
					String trumess="Do you want to delete this blog?";
					if(blogdraftbtn.getAlpha()==1){
						trubtitle="Delete Draft";
						trumess="Do you want to delete this draft?";
					}
					
					new AlertDialog.Builder(context)
			        .setTitle(trubtitle)
			        .setMessage(trumess)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	String btc="draft";
							// "blog" tells delblog to refresh the profile counts as well; a draft
							// delete reloads only the list.
							if(blogdraftbtn.getAlpha()!=1){
								btc="blog";
							}
			            	new delblog().execute(new String[]{delaid,btc});
			            }})
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            }})
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .show();
					
				}
			});

			holder.imglike.setAlpha(0.5f);
			holder.imgfav.setAlpha(0.5f);
			
			holder.txtmess.setText(commentno);
			holder.txtadd.setText(likeno);
			// Titles and summaries may contain HTML, so both go through Html.fromHtml.
			holder.viewtitle.setText(Html.fromHtml(title));
			holder.viewdesc.setText(Html.fromHtml(content));
			holder.viewdate.setText(getDate(Long.parseLong(dat), "yyyy-MM-dd HH:mm:ss"));  
			
			if(liked.equals("liked")){
				holder.imglike.setAlpha(1f);
				holder.imglike.setTag("done");
			}
			else{
				holder.imglike.setAlpha(0.5f);
			}
			
			if(favourited.equals("favourited")){
				holder.imgfav.setAlpha(1f);
				holder.imgfav.setTag("done");
			}
			else{
				holder.imgfav.setAlpha(0.5f);
			}
			holder.viewicon.setAlpha(0.5f);
			
			return convertView;
		}

	}
	
	 /**
	  * Placeholder adapter with zero rows, attached while a tab loads so the previous tab's rows
	  * are neither shown nor tappable.
	  */
	 public class nulladapter extends BaseAdapter {

		 private LayoutInflater mInflater;
			
		@Override
		public int getCount() {
			return nullarray.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos , View convertView, ViewGroup arg2){
			
				return convertView;
		}

	}
	
	 /**
	  * Cells of the fans grid, read from profilefansarray; each shows the subscriber's nickname
	  * and profile picture.
	  */
	 public class profilefansadapter extends BaseAdapter {

		 private LayoutInflater mInflater;
			
		 
		 
		@Override
		public int getCount() {
			return profilefansarray.length();
		}

		@Override
		public Object getItem(int pos) {
			JSONObject tempobj=null;
			try {
				tempobj=profilefansarray.getJSONObject(pos);
			} catch (Exception e) {
			}
			return tempobj;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos , View convertView, ViewGroup arg2){
			// uid and username stay empty if the entry lacks those keys, so the cell then shows no
			// name.
			String uid="",username="";
			try {
				JSONObject tempob=profilefansarray.getJSONObject(pos);
				uid=tempob.getString("subscriber_uid");
				username=tempob.getString("nickname");
			} catch (Exception e) {
				Log.i("emplog json error",e.toString());
			}
			
			ViewHolder holder;
			if(convertView==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		        convertView = inflater.inflate(R.layout.profilefansitem, null);
		        holder = new ViewHolder();
				holder.username=(TextView) convertView.findViewById(R.id.fansname);
		    	holder.usericon=(ImageView) convertView.findViewById(R.id.fansprofilepic);
		    	convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.username.setText(username);
			
			// A picture download is queued when a cell gets another fan (the grid binds its first
			// cell again on every measure, and each picture set lays it out anew). The serial
			// executor runs them one after another.
			if(!uid.equals(holder.usericon.getTag())){
				holder.usericon.setTag(uid);
				new downloadprofilepic(holder.usericon).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+uid);
			}
			
			return convertView;
		}

	}
}
