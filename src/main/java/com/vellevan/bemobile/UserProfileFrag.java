/*
 * Builds a profile screen: a ListView whose header holds the user's nickname, counters, cover and
 * profile pictures and a grid of fans, with an ad banner in the layout. onCreateView wires the
 * views and starts two background tasks. One fetches the profile JSON and then starts the picture
 * downloads; the other fetches the fans list. The JSON arrays and adapters are static, so each
 * task's onPostExecute replaces an array and notifies its adapter, whose getCount and getView read
 * the current array on every call. Every request joins the server_add string resource with the uid
 * in ProfileFrag.usersid.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFrag extends allfrag {
Context context;
TextView usernick, userfans, userblogs, userposts, userfavs;
ImageView userprofilepic,usercoverpic;

LinearLayout btnfans,btnblog,btnpost,btnfav;
/**
 * Static, so they outlive one fragment instance; the tasks replace these arrays outright rather
 * than appending to them.
 */
static JSONArray profileblogarray = new JSONArray();
static JSONArray profilefansarray = new JSONArray();
static profileblogadapter profileblogadapter;
static profilefansadapter profilefansadapter;
static ListView userbloglist;
static GridView userfanslist;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        context = rootView.getContext();
        MainActivity2.changepage("PROFILE","");
        MainActivity2.header_bg.setBackgroundColor(Color.rgb(230, 124,142));
        MainActivity2.menu_btn_bg.setBackgroundColor(Color.rgb(230, 124,142));
		
        View header = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_header, null);
        
        userbloglist = (ListView)rootView.findViewById(R.id.profilelist);
        // The header is added before setAdapter is called later in this method, as older ListView
        // versions require.
        userbloglist.addHeaderView(header);
        // The fans grid lives inside the list header, so it scrolls together with the blog rows.
        userfanslist = (GridView)header.findViewById(R.id.fansgrid);
        userfanslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						try{
							profilefansarray.getJSONObject(position);
					       
						}catch(Exception ex){
							
						}
					}
			});
        
        usernick = (TextView)header.findViewById(R.id.bloggername);
        userprofilepic =(ImageView)header.findViewById(R.id.userprofilepic); 
        usercoverpic =(ImageView)header.findViewById(R.id.coverpic); 
    	
        btnfans=(LinearLayout)header.findViewById(R.id.btnfans);
        btnblog=(LinearLayout)header.findViewById(R.id.btnblog); 
        btnpost=(LinearLayout)header.findViewById(R.id.btnpost);
    	btnfav=(LinearLayout)header.findViewById(R.id.btnfav);
        
        btnfans.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View arg0) {
    			
    		}
    	});
          
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
 		Display display = wm.getDefaultDisplay();
 		Point size = new Point();
 		display.getSize(size);
 		int width = size.x;
 		double coverwidth = 640;
             
     	// scale the cover picture to a 640x380 aspect ratio
     	double coverheight = (width/coverwidth)*380;
     	
     	Log.i("emplogsize", ""+coverheight);
     	
     	// With a 1080 px wide screen this gives (1080 / 640.0) * 380 = 641.25, truncated to 641
     	// px; coverwidth being a double keeps 1080 / 640 from first truncating to 1.
     	usercoverpic.getLayoutParams().height=(int)coverheight;
     	
        userfans = (TextView)header.findViewById(R.id.userfans);
        userblogs = (TextView)header.findViewById(R.id.userblogs);
        userposts = (TextView)header.findViewById(R.id.userposts);
        userfavs = (TextView)header.findViewById(R.id.userfavs);
        
        // Both adapters start on whatever arrays are current (empty on a first visit) and are
        // notified once the fetch tasks finish.
        profileblogadapter = new profileblogadapter();
        userbloglist.setAdapter(profileblogadapter);
        
        profilefansadapter = new profilefansadapter();
        userfanslist.setAdapter(profilefansadapter);
        
        // The thread-pool executor lets the profile and fans requests run in parallel instead of
        // one after the other; their onPostExecute calls reach the main thread in whichever order
        // they finish.
        new getuserprofile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        
        new getuserfans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        
     // Create an ad.
        PublisherAdView adView = new PublisherAdView(context);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSizes(AdSize.SMART_BANNER);
        Log.i("emploghpc", "inside");
        // The banner is added to the profileheaderads container in the fragment's root layout, and
        // loadAd sends a default request with no targeting.
        LinearLayout linlis = (LinearLayout) rootView.findViewById(R.id.profileheaderads);
        linlis.addView(adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
        .build();
        adView.loadAd(adRequest);
        
        return rootView;
   }
    
private class getuserprofile  extends AsyncTask<String, String, String> {
	
	@Override
    protected void onPreExecute() {
    }
	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();
		InputStream in = null;
		
		// The response is read in 50-byte chunks into memory and decoded with the platform default
		// charset. On IOException only a log line is written and an empty string is returned, so
		// new JSONObject in onPostExecute throws and ends in its catch.
		try {
			URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=user.get_profile_by_token&uid="+ ProfileFrag.usersid);
			URLConnection urlConnection = url.openConnection();
			in = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = 0;
			byte[] b = new byte[50];
			
			
			while ((i = bis.read(b, 0, b.length)) != -1) {
				bo.write(b, 0, i);
			} 

			builder.append(new String(bo.toByteArray()));
			in.close();
			bis.close();
			
			} catch (IOException e) {
			Log.d("newsjson error", "Error: " + e);
		}

	   
	   return builder.toString();
	}
	@Override
    protected void onPostExecute(String result) {
		JSONObject resobj;
		try {
        	// getString throws for a missing key, and nickname, cover_pic and uid are read before
        	// the success check, so a response lacking any of them updates nothing.
        	resobj = new JSONObject(result);
        	String successcheck = resobj.getString("success");
		    String nick = resobj.getString("nickname");
		    String coverpic = resobj.getString("cover_pic");
		    String uid = resobj.getString("uid"); 
		    if(successcheck.equals("yes")){
		    	usernick.setText(nick);
		    	userfans.setText(resobj.getString("subscribe_count"));
		    	userblogs.setText(resobj.getString("blog_count"));
		    	userposts.setText(resobj.getString("thread_count"));
		    	userfavs.setText(resobj.getString("fav_count"));
		    	
		    	// cover_pic is appended to the server address, so it is taken as a path; the
		    	// profile picture comes from the show_profile_pic endpoint for the returned uid.
		    	// Neither ImageView has a tag set here, so downloadprofilepic applies each result.
		    	new downloadprofilepic(usercoverpic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getResources().getString(R.string.server_add)+coverpic);
		    	
		    	new downloadprofilepic(userprofilepic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+uid);
		    	
		    }				
		} catch (JSONException e) {

		
		Log.i("test", "fail, "+e.toString());
		}
	}
}

private class getuserblog  extends AsyncTask<String, String, String> {
	
	@Override
    protected void onPreExecute() {
		btnfans.setBackgroundDrawable(null);
		btnblog.setBackgroundResource(R.drawable.selectedprofile);
		btnpost.setBackgroundDrawable(null);
		btnfav.setBackgroundDrawable(null);
    }
	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();
		InputStream in = null;
		
		try {
			URL url = new URL( getResources().getString(R.string.server_add)+"/api.php?mod=user.get_blogs_by_token&uid="+ ProfileFrag.usersid);
			URLConnection urlConnection = url.openConnection();
			in = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = 0;
			byte[] b = new byte[50];
			
			while ((i = bis.read(b, 0, b.length)) != -1) {
				bo.write(b, 0, i);
			} 
			
			builder.append(new String(bo.toByteArray()));
			in.close();
			bis.close();
			} catch (IOException e) {
			Log.d("newsjson error", "Error: " + e);
		}
	   
	   return builder.toString();
	}
	@Override
    protected void onPostExecute(String result) {
		JSONObject resobj;
		try {
			resobj = new JSONObject(result);
			String success = resobj.getString("success");
			
		    
		    Log.i("emplofsdsa", "after");
		    if(success.equals("yes")){
		    	Log.i("emplofsdsa", "success");
		    	profileblogarray = resobj.getJSONArray("blogs");
		    	profileblogadapter.notifyDataSetChanged();
		    	userbloglist.invalidateViews();
		    	userbloglist.invalidate();

		    }			
		} catch (JSONException e) {

		
		Log.i("test", "fail, "+result);
		}
		
   }
}
private class getuserfans  extends AsyncTask<String, String, String> {
	
	@Override
    protected void onPreExecute() {
		// Runs on the main thread before the request starts: marks the fans tab as selected,
		// clears the other three tabs and shows the grid.
		btnfans.setBackgroundResource(R.drawable.selectedprofile);
		btnblog.setBackgroundDrawable(null);
		btnpost.setBackgroundDrawable(null);
		btnfav.setBackgroundDrawable(null);
		userfanslist.setVisibility(View.VISIBLE);
    }
	@Override
	protected String doInBackground(String... params) {
		StringBuilder builder = new StringBuilder();
		InputStream in = null;
		
		try {
			// limit=999 caps how many subscribers the server returns in this single request.
			URL url = new URL( getResources().getString(R.string.server_add)+"/api.php?mod=user.get_fans_by_token&uid="+ ProfileFrag.usersid+"&limit=999");
			URLConnection urlConnection = url.openConnection();
			in = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = 0;
			byte[] b = new byte[50];
			
			while ((i = bis.read(b, 0, b.length)) != -1) {
				bo.write(b, 0, i);
			} 

			builder.append(new String(bo.toByteArray()));
			in.close();
			bis.close();
			} catch (IOException e) {
			Log.d("newsjson error", "Error: " + e);
		}
	   
	   return builder.toString();
	}
	@Override
    protected void onPostExecute(String result) {
		JSONObject resobj;
		try {
		      	resobj = new JSONObject(result);
		      	
		      	String success = resobj.getString("success"); 
			    if(success.equals("yes")){
			    	// Replacing the static array and then calling notifyDataSetChanged makes the
			    	// grid re-read getCount and redraw every cell from the new data.
			    	profilefansarray = resobj.getJSONArray("subscribers");
			    	
			    	profilefansadapter.notifyDataSetChanged();
			    	userfanslist.invalidateViews();
			    	userfanslist.invalidate();
			    	Log.i("emplogsizes", ""+profilefansarray.length());
			    }				
			} catch (JSONException e) {
			
			Log.i("test", "fail, "+result);
		}
		
   }
}

    /**
     * Builds rows from profileblogarray; each new row inflates userbloglist and gets a WebView
     * created in code, which renders the entry's content HTML.
     */
    public class profileblogadapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	
    	 	
    	@Override
    	public int getCount() {
    		return profileblogarray.length();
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
    	public View getView(int position, View convertView, ViewGroup parent) {

    		
    		String blogstat = "", messnumb="", likenumb="";
    		String gettitle = "", blogdesc = "", favid="";
    		String liketag = "das"; String favtag ="false"; 
    		
    		
    		// Keys are read in order, and the first missing one stops the chain, so any variables
    		// after it keep their defaults.
    		try{
    			JSONObject tempobj = profileblogarray.getJSONObject(position);
    	        
    			gettitle = tempobj.getString("title");
    			blogstat = tempobj.getString("aid");
    			likenumb = tempobj.getString("likes"); 
    		    messnumb = tempobj.getString("comments");
    		    favid = tempobj.getString("favorites");
    		    
    		    liketag = tempobj.getString("liked");
    		    favtag = tempobj.getString("favourited");
    			blogdesc = tempobj.getString("content");
    		}catch(Exception ex){
    			
    		}
  	
  
    		ViewHolder holder;
    		
    		// A new row is inflated only when no recycled view is offered; otherwise its cached
    		// ViewHolder is reused and rebound below.
    		if (convertView == null) {
    			 
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = vi.inflate(R.layout.userbloglist, null);
    			 holder = new ViewHolder();
    			 holder.txtadd = (TextView) convertView.findViewById(R.id.txtlike);
    			 holder.txtmess = (TextView)convertView.findViewById(R.id.txtmess);
    			 holder.imgfav = (ImageView)convertView.findViewById(R.id.favedimg);
    			 holder.imglike = (ImageView)convertView.findViewById(R.id.likedimg);
    			 holder.webblog = new WebView(context); // the row's layout has none; scripts stay off
    			 ((LinearLayout) convertView).addView(holder.webblog);
    			 
    			 convertView.setTag(holder);
    		 }else {
                 holder = (ViewHolder) convertView.getTag();
             }
    		// A recycled row may have been dimmed for an earlier entry, so both icons are reset to
    		// full opacity before this entry's flags are applied.
    		holder.imglike.setAlpha(1f);
  			holder.imgfav.setAlpha(1f);
    		
  			
  			holder.txtmess.setText(messnumb);
  			holder.txtadd.setText(likenumb);
    		 // Any value except the literal "false" counts as set, including the "das" default
    		 // kept when the liked key was never reached.
    		 if(!liketag.equals("false")){
    			 holder.imglike.setAlpha(0.5f);
    			 holder.imglike.setTag("done");
    		 }
    		 if(!favtag.equals("false")){
    			 holder.imgfav.setAlpha(0.5f);
    			 holder.imgfav.setTag("done");
    		 }
    		 
    		 // The server address is given as the base URL, so relative links and images inside
    		 // the content resolve against it.
    		 holder.webblog.loadDataWithBaseURL(getResources().getString(R.string.server_add), blogdesc, "text/html", "UTF-8", null);
  			 
    		return convertView;
    	}
    	
    	
    }
    /**
     * Downloads one image on a pool thread and sets it on the given ImageView on the main thread.
     * A failed download logs the error and leaves the bitmap null, and that null is still passed
     * on to setImageBitmap.
     */
    private class downloadprofilepic extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public downloadprofilepic(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // a fan cell shows only its last download (a recycled cell has a newer one)
            if (bmImage.getTag() == null || bmImage.getTag() == this) {
                bmImage.setImageBitmap(result);
            }
        }
    }
    
    /**
     * Fills the fans grid from profilefansarray, one cell per subscriber, showing the nickname and
     * a downloaded profile picture.
     */
    public class profilefansadapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	
    	 	
    	@Override
    	public int getCount() {
    		return profilefansarray.length();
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
    	public View getView(int position, View convertView, ViewGroup parent) {

    		
    		// Missing keys leave these as empty strings, so the nickname shows blank and the
    		// picture request carries an empty uid.
    		String blogid = "", subid = "", nickname="";
    		
    		try{
    			JSONObject tempobj = profilefansarray.getJSONObject(position);
    			
    			blogid = tempobj.getString("blog_uid");
    			subid = tempobj.getString("subscriber_uid");
    			nickname = tempobj.getString("nickname");
    		}catch(Exception ex){
    			
    		}
  			
  
    		ViewHolder holder;
    		
    		if (convertView == null) {
    			 
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = vi.inflate(R.layout.profilefansitem, null);
    			 holder = new ViewHolder();
    			 holder.username = (TextView) convertView.findViewById(R.id.fansname);
    			 holder.usericon = (ImageView)convertView.findViewById(R.id.fansprofilepic);
    			 
    			 convertView.setTag(holder);
    		 }else {
                 holder = (ViewHolder) convertView.getTag();
             }
    		
     		 holder.username.setText(nickname);
     		 
     		 // Each bind starts a fresh download and tags the ImageView with it. For example, a
     		 // cell bound to fan 0 (task A) and then recycled for fan 5 (task B) ends up tagged B,
     		 // so A's result is ignored when it arrives.
     		 downloadprofilepic task2 = new downloadprofilepic(holder.usericon);
     		 holder.usericon.setTag(task2);
		     task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+subid);
     		    			 
  			 
    		return convertView;
    	}
    	
    	
    }
}
