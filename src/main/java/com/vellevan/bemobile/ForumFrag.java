/*
 * Shows a grid of forum categories built from a fixed in-code JSON array, with a header and footer
 * that hold ad slots. The static adtype picks the filling for each slot: "house" reuses the shared
 * views forumros, forumshowcase and homelesssuperbanner, any other non-null value loads a remote
 * banner page into a WebView, and null leaves the slots empty. Tapping a category hands its fid,
 * name and adtype to ForumthreadFrag through that class's static fields, then swaps it into the
 * container. The static context, testarray and testadapter are shared by every instance, and
 * onCreateView must set context and testarray before the adapter is created.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumFrag extends allfrag {

	/**
	 * Set from outside before the fragment is shown; it is read again in onCreateView and in the
	 * click handler.
	 */
	static String adtype;
	/**
	 * Static so onDestroyView can reach the header slot that holds the super banner.
	 */
	static LinearLayout forumsup;
			
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	    
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
		// Detaching homelesssuperbanner frees it to be added to another parent later; the
		// exception is swallowed when no view was ever created.
		forumsup.removeAllViews();
		}catch (Exception e){
			
		}
		
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
    	
        View view = inflater.inflate(R.layout.fragment_forum_main, container, false);
        
        Log.i("adtype",String.valueOf(adtype));
        
        try {
        	
        	// pic values are drawable resource ids
        	testarray = new JSONArray("[{name:Beauty, fid:2, pic:"+R.drawable.forum_beauty+"},{name:Fashion, fid:15, pic:"+R.drawable.forum_fashion+"},{name:Trade, fid:16, pic:"+R.drawable.forum_trade+"},{name:Love, fid:18, pic:"+R.drawable.forum_love+"},{name:Wedding, fid:32, pic:"+R.drawable.forum_wedding+"},{name:Parents, fid:33, pic:"+R.drawable.forum_parents+"},{name:Gossip, fid:17, pic:"+R.drawable.forum_gossip+"},{name:Dining, fid:19, pic:"+R.drawable.forum_dining+"},{name:\"Health & Fitness\", fid:20, pic:"+R.drawable.forum_health+"},{name:Travel, fid:21, pic:"+R.drawable.forum_travel+"},{name:\"Hot Offers\", fid:22, pic:"+R.drawable.forum_hotoffers+"}]");
          
        } catch (Exception e) {
        	// On a parse failure testarray keeps whatever the static field held before.
        	Log.i("emplogforum", "init array: "+e.toString());
      
        }

        
        MainActivity2.changepage("FORUM", "");

        context = view.getContext();
      
        GridViewWithHeaderAndFooter nl = (GridViewWithHeaderAndFooter) view.findViewById(android.R.id.list);
        
        View header = inflater.inflate(R.layout.banner_superdum, null);
        
        View footer = inflater.inflate(R.layout.forumfooter, null);
        
        nl.addHeaderView(header);
        nl.addFooterView(footer);
        
        // A view can have only one parent, so the shared ad view is detached from its previous
        // holder, such as an earlier instance's footer. A null view or parent, or a parent that is
        // not a LinearLayout, throws and is ignored.
        try {
        	
            ((LinearLayout) forumros.getParent()).removeAllViews();
            
        } catch (Exception e) {
        	
        }
        
        try {
        	
            ((LinearLayout) forumshowcase.getParent()).removeAllViews();
            
        } catch (Exception e) {
        	
        }
        
        LinearLayout hl = (LinearLayout) footer.findViewById(R.id.hlros);
        
        Log.i("adtype2",String.valueOf(adtype));
        
    	// The same null then "house" check repeats for each of the three slots.
    	if(adtype != null){
    		
    		if(adtype.equals("house")){
    			
    			Log.i("adtype3",adtype);
    			
    	        hl.addView(forumros);
    			
    		}else{
    			
    			Log.i("adtype4",adtype);
    			
    	        WebView wv = (WebView) footer.findViewById(R.id.ads_webview);
    	        // JavaScript is enabled so the banner page's scripts can run.
    	        wv.getSettings().setJavaScriptEnabled(true);
    			
    	        wv.loadUrl("http://banners.example/banner/app/hl_rsc.html");
    	        
    		}
    		
    	}
        
        LinearLayout hlsr = (LinearLayout) footer.findViewById(R.id.banshowcaseads);
        
    	if(adtype != null){
    		
    		if(adtype.equals("house")){
    	        
    	        hlsr.addView(forumshowcase);
    	        
    		}else{
    			
    	        WebView wv = (WebView) footer.findViewById(R.id.ads_webview2);
    	        wv.getSettings().setJavaScriptEnabled(true);
    			
    	        wv.loadUrl("http://banners.example/banner/app/forum_sc.html");
    	        
    		}
    		
    	}
    	
    	// Stored in the static field so onDestroyView can empty this slot later.
    	forumsup = (LinearLayout) header.findViewById(R.id.superdumlin);
    	
        try {
        	
            ((LinearLayout) homelesssuperbanner.getParent()).removeAllViews();
        	
        } catch (Exception e) {
        	
        }
    	
    	if(adtype != null){
    		
    		if(adtype.equals("house")){
    	        
    	        forumsup.addView(homelesssuperbanner);
    	        
    		}else{
    			
    	        WebView wv = (WebView) header.findViewById(R.id.ads_webview);
    	        wv.getSettings().setJavaScriptEnabled(true);
    			
    	        wv.loadUrl("http://banners.example/banner/app/mobile_super.html");
    	        
    		}
    		
    	}
        
        // Created only after context is set, because the adapter's mInflater initializer reads it.
        testadapter = new testitemadapter();
        
        nl.setAdapter(testadapter);
        
        nl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
 			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 				
 				try {

 					// The clicked position is used directly as the index into testarray.
 					JSONObject jsono = testarray.getJSONObject(position);
 					
 					ForumthreadFrag forumthreadfrag = new ForumthreadFrag();
 				              
 					// The chosen forum is passed through static fields, not fragment arguments.
 					ForumthreadFrag.fid = jsono.getString("fid");
 					ForumthreadFrag.forumname = jsono.getString("name");
 					ForumthreadFrag.adtype = adtype;
     				
     				// Added to the back stack so Back returns to this grid.
     				MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer, forumthreadfrag).addToBackStack("forumthread").commit();
 			        
 				} catch (Exception e) {

 				}
 			}  
        });
        
        return view;
        
    }
    
	static Context context;
	static JSONArray testarray;
	static testitemadapter testadapter;
    
    public class testitemadapter extends BaseAdapter { 
    	
    	private LayoutInflater mInflater = LayoutInflater.from(context);
        
        @Override
        public int getCount() { 
        	
        	return testarray.length(); 
        	
        }

        @Override
        public Object getItem(int position) { 
        	
            // getItem and getItemId carry no data; the click handler reads testarray by position
            // instead.
            return null; 
        
        }
        
        @Override
        public long getItemId(int position) { 
        	
        	return 0; 
        
        }
        
        @Override
        public View getView(int position, View convertView,ViewGroup parent) { 
        	
            ViewHolder holder;
            
            String testtitle ="";
            // If the entry cannot be read, the title stays empty and setImageResource(0) shows no
            // image.
            int testpic = 0;
            
            try {
            	
            	JSONObject j = testarray.getJSONObject(position);
            	
            	testtitle = j.getString("name");
            	testpic = j.getInt("pic");

            } catch (Exception e) {
          
            }
            
            // ViewHolder keeps the looked-up child views in the tag, so a recycled row skips
            // findViewById.
            if (convertView == null) {
            	
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.forummainlist, null);

            holder = new ViewHolder();
            holder.viewicon = (ImageView) convertView.findViewById(R.id.icon);
            holder.viewtitle = (TextView) convertView.findViewById(R.id.title);
            
            convertView.setTag(holder);
            
            } else {
            	
            	holder = (ViewHolder) convertView.getTag();
            	
            }
            
            // Html.fromHtml renders any markup or entities in the name as formatted text.
            holder.viewtitle.setText(Html.fromHtml(testtitle));
            holder.viewicon.setImageResource(testpic);

            return convertView; 
            
        }
        
    }

}
