/*
 * Shows the user's message conversations in a pull-to-refresh list, downloaded as JSON and
 * narrowed as the user types in a search box. onCreateView wires the search field, list, add
 * button and click handlers, then starts getinboxjson. Its onPostExecute stores the server's
 * "data" list in both inboxarray, which the adapter and click handler read, and searcharray, the
 * unfiltered copy the filter reads. The filter writes its matches back into inboxarray, so the
 * list always shows whichever array was assigned last. The list, adapter and context are static,
 * so the view created most recently owns them.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFrag extends allfrag {

	
	/**
	 * Rows currently shown. Each download and each filter result replaces this array.
	 */
	static JSONArray inboxarray = new JSONArray(); 
	/**
	 * Full result of the last download, kept so that an empty search can bring every conversation
	 * back.
	 */
	static JSONArray searcharray = new JSONArray();
	static PullToRefreshListView inboxlist;
	static inboxitemadapter inboxadapter;	
	static int logint = 0;
	static Context context;
	static ImageView btnadd; 

	 /**
	  * Filter handed out by the adapter. performFiltering runs on a worker thread and
	  * publishResults on the UI thread.
	  */
	 Filter myFilter = new Filter() {
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults filterResults = new FilterResults();
	            final JSONArray tempList= new JSONArray();
	 
	            // keep the conversations whose nickname contains the typed text
	            if(constraint != null && searcharray!=null) {
	                int length=searcharray.length();
	                int i=0;
	                while(i<length){
	                	// An entry that is not an object or has no "tonickname" throws here and is
	                	// simply left out.
	                	try{
	                JSONObject item = (JSONObject)searcharray.get(i);
	                // String.contains is case-sensitive, so "an" keeps "Joanna" but not "Anders".
	                // An empty constraint is contained in every nickname and restores the whole
	                // list.
	                if(item.getString("tonickname").contains(constraint))
	                  tempList.put(searcharray.get(i));
	                	}  catch (Exception e) {}
	                i++;
	                }
	                
	                filterResults.values = tempList;
	                filterResults.count = tempList.length();
	            }
	            return filterResults;
	        }
	 
	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	
	        	// Replacing inboxarray is what changes the visible rows. The notify calls only
	        	// make the list read getCount and getView again.
	        	inboxarray = (JSONArray) results.values;
	            // With zero matches the data set is invalidated instead, which drops the old rows.
	            if (results.count > 0) {
	            	inboxadapter.notifyDataSetChanged();
	            } else {
	            	inboxadapter.notifyDataSetInvalidated();
	            }
	        }
	    };

	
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
	    
	    // The stored login token is only tested for emptiness here. The download itself sends
	    // MainActivity2.devicetoken.
	    SharedPreferences settings = rootView.getContext().getSharedPreferences("userprofile", Context.MODE_PRIVATE);
	    final String comp = settings.getString("token", "");
		logint++;
		
		context = rootView.getContext();
		
		// Without a token the user is prompted, but the view is still built and the download still
		// starts.
		if(comp.equals("")){
			Toast.makeText(context.getApplicationContext(), "Please Login.", Toast.LENGTH_LONG).show();
		}
		
		
		MainActivity2.changepage("INBOX", "");
		
		
		final EditText inboxsearch = (EditText) rootView.findViewById(R.id.inboxsearch);
		
		inboxsearch.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // getCompoundDrawables returns left, top, right and bottom in that order, so index
		        // 2 is the clear icon.
		        final int DRAWABLE_RIGHT = 2;

		        // Only the finger lifting counts. Returning true consumes the touch; any other
		        // touch falls through to normal editing.
		        if(event.getAction() == MotionEvent.ACTION_UP) {
		            // a tap on the right-hand drawable clears the search text
		            if(event.getRawX() >= (inboxsearch.getRight() - inboxsearch.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
		            	inboxsearch.setText("");
		              
		                return true;
		            }
		        }
		        return false;
		    }
		});
		
		inboxsearch.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) 
		    {
		    	// Each change to the text, including the setText("") from the clear icon, filters
		    	// searcharray again.
		    	inboxadapter.getFilter().filter(s);
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    	
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {
		         
		    }

		});
		

		inboxlist = (PullToRefreshListView) rootView.findViewById(R.id.inboxlist);
		inboxadapter = new inboxitemadapter();	
		inboxlist.setAdapter(inboxadapter);
		
		// The shared footer from MainActivity2 stays until the first download finishes, and
		// onPostExecute removes it.
		inboxlist.getRefreshableView().addFooterView(MainActivity2.footer);
		
		inboxlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
            	
            	try{
            	// positions are shifted by one for the pull-to-refresh header
            	JSONObject job = inboxarray.getJSONObject(position-1);
            	InboxmessageFrag newFragment = new InboxmessageFrag();
            	// InboxmessageFrag reads the partner from static fields, so they must be set
            	// before the transaction commits.
            	InboxmessageFrag.userid = job.getString("touid");
            	InboxmessageFrag.username = job.getString("tonickname");
            	
            	MainActivity2.fragman.beginTransaction()
            	   .replace(R.id.fragcontainer, newFragment, "contentmessage").addToBackStack("contentmessage").commit();
            	}                     
	            catch(Exception e){
	            	// A bad position or a missing field only logs, and the inbox stays open.
	            	e.printStackTrace();
	            }

            	
            }
        });
		
		inboxlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// onPostExecute of this task ends the refresh animation.
            	new getinboxjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

		
		// btnadd sits in the activity's layout, not in this fragment's view, so its listener is
		// replaced each time the inbox view is built.
		btnadd = (ImageView)getActivity().findViewById(R.id.btnadd);
		btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	NewmessageFragemo newFragment = new NewmessageFragemo();
            	// NewmessageFragemo takes its settings from static fields, which are cleared here
            	// and given type "message" before the fragment is shown.
            	NewmessageFragemo.fid = "";
            	NewmessageFragemo.touserid = "";
            	NewmessageFragemo.type = "message";
            	MainActivity2.fragman.beginTransaction()
            	   .replace(R.id.fragcontainer, newFragment, "newmessage").addToBackStack("newmessage").commit();
            	

            }
            });

		
		// The first load starts as soon as the view exists. The thread-pool executor lets it run
		// alongside other AsyncTasks.
		new getinboxjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	    
	    
	    return rootView;
    }
	

	/**
	 * execute() uses AsyncTask's serial executor, not the thread pool used by the other loads.
	 */
	public void setreload(){
		new getinboxjson().execute();
	}
	
/**
 * Reads rows directly from the static inboxarray. getItem and getItemId return placeholders, so
 * the click handler indexes inboxarray itself.
 */
public class inboxitemadapter extends BaseAdapter implements Filterable {

		
		public inboxitemadapter() {
       
		}



		@Override
		public int getCount() {
			return inboxarray.length();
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			
			String posuid = "";
			String posnick = "";
			String poslast = "";
			
			// A row with missing fields is drawn with empty strings instead of failing.
			try{
				JSONObject pobj = inboxarray.getJSONObject(position);
				
				posnick = pobj.getString("tonickname");
				posuid = pobj.getString("touid");
				poslast = pobj.getString("lastsummary");

				} catch(Exception e) 
	            {
	            }

			final String puid = posuid;
			

			
			// New rows are inflated once, and their child views are cached in a ViewHolder tag.
			// Recycled rows reuse that tag.
			if (convertView == null)
			{
				
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				 
				convertView = mInflater.inflate(R.layout.inboxlistitem, null);


				holder = new ViewHolder();
				
				
				
				holder.viewicon = (ImageView) convertView.findViewById(R.id.inboxuserprofile);
				holder.viewdesc = (TextView) convertView.findViewById(R.id.inboxlastmessage); 
				holder.username = (TextView) convertView.findViewById(R.id.inboxusername);
				convertView.setTag(holder);
				
				

			}
			else
			{
			  	holder = (ViewHolder)convertView.getTag();
			}
			
			
			// The listener is set on every bind, so a recycled row opens the profile of its
			// current user, captured in puid.
			holder.viewicon.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View vi) 
	            {
	            	ProfileFrag fragmentx = new ProfileFrag();
	                Bundle argsx = new Bundle();
	        		argsx.putString("user", puid);
	        		fragmentx.setArguments(argsx);
	        		
	        		FragmentManager fragmentManager = getActivity()
	        				.getSupportFragmentManager();

	        		fragmentManager
	        				.beginTransaction()
	        				.replace(R.id.fragcontainer, fragmentx)
	        				.addToBackStack("userprofile")
	        				.commit();
	            }
	        });



			// lastsummary is parsed as HTML, so any markup in it is rendered rather than shown as
			// text.
			holder.viewdesc.setText(Html.fromHtml(poslast));
			holder.username.setText(posnick);
			
			// Every bind starts a new picture download for this row's user id, which fills the
			// row's ImageView.
			new downloadprofilepic(holder.viewicon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid=" + puid);
			
			
			return convertView;
		}
		 
		    @Override
		    public Filter getFilter() {
		        return myFilter;
		    }
		
		

	
	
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
					// If computing the checksum fails, it stays empty and the request is still
					// sent.
					checksum = MainActivity2.MD5(MainActivity2.devicetoken + "CHECKSUM_SALT");
				} catch (Exception e) {
					
				}
		    URL url = new URL(context.getResources().getString(R.string.server_add) + "/api.php?mod=user.get_pm_by_token&token=" + MainActivity2.devicetoken + "&checksum=" + checksum);
		        URLConnection connection = url.openConnection();
		        InputStream is = connection.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is) ; 
		        ByteArrayOutputStream baf = new ByteArrayOutputStream( ) ; 

		        // The stream is read in 50-byte chunks until read returns -1. The bytes are then
		        // decoded with the platform default charset.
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
		    	// After an I/O error the output stays empty, and the JSON parse in onPostExecute
		    	// then fails and shows the toast.
		    	Log.d("inboxjson error", "Error: " + e);
		    }
		    return output;
		}

		protected void onPostExecute(String output) {
            
			// The spinner and footer are cleared before parsing, so they stop even when parsing
			// fails.
			inboxlist.onRefreshComplete();
			
			 inboxlist.getRefreshableView().removeFooterView(MainActivity2.footer);
			
		        try 
		        {
		           JSONObject jObject = new JSONObject(output);
		           inboxarray = jObject.getJSONArray("data");
		           
		           searcharray = jObject.getJSONArray("data");
			    
			    // Setting the adapter again makes the list rebuild every row from the new
			    // inboxarray.
			    inboxlist.setAdapter(inboxadapter);
			    inboxlist.invalidate();	
			    } catch(JSONException e) 
	            {
	            	Toast.makeText(context.getApplicationContext(), "The inbox could not be loaded.", Toast.LENGTH_LONG).show();
	            }
		        

			
		}
	}
	
	
	public void callfilter(String filt){
		JSONArray datam = inboxarray;
	}

}
