/*
 * Shows the messages exchanged with one conversation partner as chat balloons, each message
 * rendered as HTML in a WebView. The partner is chosen through the static userid, and onCreateView
 * starts getinboxjson. That task asks for up to 20 messages with that partner and puts the
 * server's "data" array into the static inboxarray that the adapter reads. Rows whose sender id
 * equals the stored own user id get the outgoing balloon, and all other rows get the incoming one.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxmessageFragdb extends allfrag {
	static JSONArray inboxarray = new JSONArray(); 
	static ListView inboxlist;
	/**
	 * Sent as touid. It must be set before the download builds its URL.
	 */
	static String userid = "";
	static String username = "";
	static String myid;
	static inboxitemadapter inboxadapter;
	static Context context;



	
	@Override
	public void onAttach(Activity activity) 
	{
	    super.onAttach(activity);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) 
	{
	    View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
	    
		
		context = rootView.getContext();
		
		inboxlist = (ListView) rootView.findViewById(R.id.inboxlist);
		inboxadapter = new inboxitemadapter();	
		inboxlist.setAdapter(inboxadapter);
		
		// The own user id is compared as a string against each message's msgfromid.
		myid = context.getSharedPreferences("userprofile", Context.MODE_PRIVATE).getString("userid", "");
		
		// Tapping a message does nothing.
		inboxlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
            	
            }
        });
		
		new getinboxjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	    
	    
	    return rootView;
	}

	
public class inboxitemadapter extends BaseAdapter {

		
		public inboxitemadapter() {

		}



		@Override
		public int getCount() {
			return inboxarray.length();
			
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the raw JSON entry, or the Integer 0 when the index is out of range.
			try{
				return inboxarray.get(arg0);
			}  catch (Exception e) {
				return 0;
			}
			
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
	
		
		@Override          
		public View getView(final int position, View convertView, ViewGroup parent) {

			MyViewHolder holder = null;
			
			String posuid = "";
			String posdate = "";
			String posmessage = "";
			
			// A missing field is logged and left as an empty string.
			try{
				JSONObject pobj = inboxarray.getJSONObject(position);
				
				posdate = pobj.getString("dateline");
				posuid = pobj.getString("msgfromid");
				posmessage = pobj.getString("message");

				} catch(Exception e) 
	            {
					 Log.i("emplog json error", e.toString());
	            }

			final String puid = posuid;
			

			
			// Inflates a row once and caches its views in the tag. Recycled rows reuse the cached
			// holder.
			if (convertView == null)
			{
				
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				 
				convertView = mInflater.inflate(R.layout.inboxmessageitem, null);


				holder = new MyViewHolder();
				
				holder.messagedate = (TextView) convertView.findViewById(R.id.inboxdateline);
				holder.messagelin = (LinearLayout) convertView.findViewById(R.id.messagebglin);
				holder.messageweb = (WebView) convertView.findViewById(R.id.messageweb);
				// JavaScript and the "Android" bridge are set up only when a view is inflated. A
				// recycled view keeps the bridge bound to its own WebView.
				holder.messageweb.getSettings().setJavaScriptEnabled(true);
				holder.messageweb.addJavascriptInterface(new WebAppInterface(context, holder.messageweb), "Android");
				
				convertView.setTag(holder);
				
				

			}
			else
			{
			  	holder = (MyViewHolder)convertView.getTag();
			}

			// own messages use the outgoing balloon, others the incoming one
			if(puid.equals(myid))
				holder.messagelin.setBackgroundResource(R.drawable.balloon_outgoing_normal);
			else holder.messagelin.setBackgroundResource(R.drawable.balloon_incoming_normal);

            // The message HTML goes through InboxmessageFrag.ownscriptonly before loading.
            // server_add is the base URL, so relative references resolve against the server.
            holder.messageweb.loadDataWithBaseURL(getResources().getString(R.string.server_add), InboxmessageFrag.ownscriptonly(posmessage), "text/html", "UTF-8", null);
			// The pattern "h:m a" does not pad minutes, so 9:05 PM is shown as "9:5 PM".
			holder.messagedate.setText(getDate(Long.parseLong(posdate),"h:m a"));



			
			return convertView;
		}

		
		 

    
    }
	
	
	/**
	 * Caches the three child views of one message row.
	 */
	private static class MyViewHolder
	{
		public LinearLayout messagelin;
		public TextView messagedate;
		public WebView messageweb;
	}


	
	
	private class getinboxjson extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... urls) {
		    
		    String output = "";
		    try {
		    	
		    	  String checksum = "";
				try {
					checksum = MainActivity2.MD5(MainActivity2.devicetoken + "CHECKSUM_SALT");
				} catch (Exception e) {
					
				}
		    	// Adds subop=view, the partner id and a limit of 20 to the same request the inbox
		    	// uses.
		    	URL url = new URL(getResources().getString(R.string.server_add) + "/api.php?mod=user.get_pm_by_token&token=" + MainActivity2.devicetoken + "&checksum=" + checksum + "&subop=view&touid=" + userid + "&limit=20");
		        URLConnection connection = url.openConnection();
		        InputStream is = connection.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is) ; 
		        ByteArrayOutputStream baf = new ByteArrayOutputStream( ) ; 

		        byte[] buff = new byte[50];
		            while(true) {
		                int rsz = bis.read(buff, 0, buff.length);
		                if (rsz < 0) break;
		                baf.write(buff, 0, rsz);
		            }
		        output = new String(baf.toByteArray()); 
		        is.close() ;
		        bis.close() ;

		    } catch(IOException e) {
		    	Log.d("inboxjson error", "Error: " + e);
		    }
		    return output;
		}

		protected void onPostExecute(String output) {
		        
		        try 
		        {
		           JSONObject jObject = new JSONObject(output);
		           inboxarray = jObject.getJSONArray("data");
		           
		        // Setting the adapter again and invalidating the views makes every visible row
		        // bind the new messages.
		        inboxlist.setAdapter(inboxadapter);
						
			    inboxlist.invalidate();	
			    inboxlist.invalidateViews();
			    } catch(JSONException e) 
	            {
			    	// A parse failure, including the empty output left by an I/O error, is only
			    	// logged. The previous messages stay on screen.
			    	Log.i("test","fail, " + e.toString());
	            }
		        

			
		}
	}
	

}
