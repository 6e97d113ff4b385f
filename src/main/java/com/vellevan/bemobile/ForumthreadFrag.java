/*
 * Shows one forum's threads as a pull-to-refresh list that loads 20 threads at a time from the
 * server API and mixes banner rows into the data. Both fetch tasks write the shared static
 * threadarray, and the adapter reads it directly. A pull refresh replaces the array with a fresh
 * first page and sets offset to 20. Scrolling past 70% of the rows appends the page at the current
 * offset. Marker objects whose only key is tid (superads, hlros, forumshowcase) become banner
 * rows, and tapping a thread row opens ForumpostFrag. fid, forumname and adtype are static and are
 * read here, not set.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ForumthreadFrag extends allfrag {
	
    /**
     * Every field is static, so the state outlives a fragment instance and is shared with the
     * nested tasks and the adapter.
     */
    static PullToRefreshListView threadlist;
    static String fid;
    static String forumname;
	static String adtype;
	static Context context;
    /**
     * Rows in display order: thread objects from the server, with banner marker objects inserted
     * between them.
     */
    static JSONArray threadarray;
	static ThreadAdapter threadadapter;
	/**
	 * The last firstVisibleItem seen by onScroll, so that only a downward scroll can trigger a
	 * load.
	 */
	public static int mLastFirstVisibleItem;
    /**
     * Set in a task's onPreExecute and cleared at the end of its onPostExecute; onScroll starts no
     * fetch while it is true.
     */
    static boolean isloading;
    /**
     * Server offset of the next page to request; each page that parses in getthreadjson adds 20.
     */
    static int offset;
    /**
     * Row container holding the super banner, kept so onDestroyView can empty it.
     */
    static LinearLayout forumsup;

      
    @Override
    public void onAttach(Activity activity) {
        // Each attach starts with an empty list, so onCreateView will fetch the first page.
        super.onAttach(activity);
    	threadarray = new JSONArray();
    	offset = 0;
    	mLastFirstVisibleItem = 0;
    }

    @Override
    public void onDestroyView() {
        // The house banners in allfrag are single shared View objects, and a View can have only
        // one parent. Emptying the parents they sit in lets a later screen add them again. Errors,
        // such as nothing having been attached yet, are ignored.
        super.onDestroyView();
        try {
        	forumsup.removeAllViews();
        } catch(Exception ignored) {
        }
        try {
        	((LinearLayout)allfrag.forumros.getParent()).removeAllViews();
        } catch(Exception ignored) {
        }
        try {
        	((LinearLayout)allfrag.forumshowcase.getParent()).removeAllViews();
        } catch(Exception ignored) {
        }

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.fragment_forum_thread, container, false);

        // Detach the shared banners before this list's adapter adds them to its own rows.
        try {
        	((LinearLayout)allfrag.forumros.getParent()).removeAllViews();
        } catch(Exception ignored) {
        }
        try {
        	((LinearLayout)allfrag.forumshowcase.getParent()).removeAllViews();
        } catch(Exception ignored) {
        }
    	// Static so that the adapter's inflater and the add button's toast can use it.
    	context = view.getContext();

    	MainActivity2.changepage("FORUMthread", getResources().getString(R.string.server_add)+"/forum.php?mod=forumdisplay&fid="+fid);
		ImageView btnadd = (ImageView)(getActivity().findViewById(R.id.btnadd));
		btnadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (MainActivity2.devicetoken.equals("")) {
					Toast.makeText(context.getApplicationContext(),"Please login first",Toast.LENGTH_SHORT).show();
				} else {
	            	// The new-message fragment is set up through its static fields before the
	            	// transaction: type forum, no recipient, this fid.
	            	NewmessageFragemo nfrag  = new NewmessageFragemo();
	            	NewmessageFragemo.type = "forum";
	            	NewmessageFragemo.touserid = "";
	            	NewmessageFragemo.fid = fid;
	       		 	MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer, nfrag , "newmessage").addToBackStack("newmessage").commit();					
				}
			}
		});
		
    	//**** PULLTOREFRESH
		threadlist = (PullToRefreshListView) view.findViewById(R.id.threadlist);
		threadlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloads from offset 0 and replaces the whole list.
				new pullrefresh().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		threadlist.getRefreshableView().addFooterView(MainActivity2.footer);
		
	    threadlist.setOnScrollListener(new AbsListView.OnScrollListener() {
		      @Override
		      public void onScrollStateChanged(AbsListView view, int scrollState) {

		      }

		      @Override
		      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        if (firstVisibleItem > mLastFirstVisibleItem) {
		          // Fraction of rows reached. For example, first visible 10 plus 8 visible rows
		          // out of 25 gives 0.72, which starts a page fetch if none is running.
		          float t = ((float) visibleItemCount + (float) firstVisibleItem) / (float) totalItemCount;
		          if (t > 0.7 && isloading == false) {
		        	  new getthreadjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		          }
		        }
		        mLastFirstVisibleItem = firstVisibleItem;
		      }
	    });
	
		threadlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		       try {
			       // The list reports positions one higher than the threadarray indices because
			       // the pull-to-refresh view puts its header at 0. Banner markers have no
			       // subject, so getString throws and the tap is ignored.
			       JSONObject childrow = threadarray.getJSONObject(position-1);
			       ForumpostFrag nfrag  = new ForumpostFrag();
			   	           nfrag.adtype = adtype;
			               nfrag.tid = childrow.getString("tid");
			               nfrag.fid = fid;
			               nfrag.tsubject = childrow.getString("subject");
			               nfrag.treplies = childrow.getString("replies");
			               nfrag.views = childrow.getString("views");
			               nfrag.forumname = forumname;
			               nfrag.liked = childrow.getString("liked");
			               nfrag.favourited = childrow.getString("favourited");
			               nfrag.object_id = childrow.getString("object_id");
			               nfrag.callbjson = threadarray.getJSONObject(position-1);
		            MainActivity2.fragman.beginTransaction().replace(R.id.fragcontainer, nfrag , "forumpost").addToBackStack("forumpost").commit();
		        	} catch (Exception ignored) { 
		        	}
		    }
		});

		threadadapter = new ThreadAdapter();
		threadlist.setAdapter(threadadapter);
		MainActivity2.top_menu_text.setText(forumname);
		// A recreated view whose threadarray still holds rows reuses them without fetching.
		if (threadarray.length() == 0) {
			new getthreadjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
    }

    /**
     * Fetches the first page again and rebuilds threadarray from scratch with its own banner
     * layout.
     */
    private class pullrefresh extends AsyncTask<String, String, String> {
    	 @Override
    	 protected void onPreExecute() {
    		 isloading = true;
    	 }
			@Override
			protected String doInBackground(String... arg0) {
	        	String nwsstring = "";
	            try {
	                URL nwsurl = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=forum.fetch_threads_by_fid&mobile_app=yes&limit=20&fid="+fid+"&offset=0&token="+MainActivity2.devicetoken);
	                URLConnection nwsconn = nwsurl.openConnection();
	                InputStream nws = nwsconn.getInputStream();
	                BufferedInputStream bufinput = new BufferedInputStream(nws);
	                ByteArrayOutputStream baout = new ByteArrayOutputStream();
	                // Reads the whole response into memory in 50-byte chunks, then decodes it with
	                // the platform default charset.
	                byte[] bbuf = new byte[50];
	                int readCnt;
	                while ((readCnt = bufinput.read(bbuf,0,bbuf.length)) != -1) {
	                	baout.write(bbuf, 0, readCnt);
	                }
	                nwsstring = new String(baout.toByteArray());
	                nws.close();
	                bufinput.close();
	                return nwsstring;
	            } catch (IOException ex) {
	                Log.d("newsjson error", "Error: " + ex);
	            }
	            // On a network error the empty string is returned. JSON parsing in onPostExecute
	            // then fails and is ignored, leaving the list unchanged.
	            return nwsstring;
			}
		
		 @Override
		  protected void onPostExecute (String result) {
			 // The next scroll fetch continues after this first page of 20.
			 offset = 20;
			 threadlist.onRefreshComplete();
	         try {
	           	JSONObject jList = new JSONObject(result);
	           	JSONArray article = jList.getJSONArray("data");
	            // A new array object rather than a cleared one, so a getthreadjson still running
	            // sees a different reference and drops its page.
	            threadarray = new JSONArray();
	           	for (int i=0; i<article.length(); i++) {
	           		// Markers go in before the server row that would fill that index. For 20
	           		// threads this gives 23 rows: superads at 0, threads 1-4, hlros at 5, threads
	           		// 5-8, hlros at 10, then threads 9-20 at rows 11-22.
	           		if (threadarray.length() == 0) {
	           			try {threadarray.put(0,new JSONObject("{tid:'superads'}")); }catch (Exception ignored){}
	           		}
	           		if (threadarray.length() == 5) {try {threadarray.put(5,new JSONObject("{tid:'hlros'}")); }catch (Exception ignored){}}
	           		if (threadarray.length() == 10) {try {threadarray.put(10,new JSONObject("{tid:'hlros'}")); }catch (Exception ignored){}}
	           		threadarray.put(article.get(i));
		         }
           		threadadapter.notifyDataSetChanged();
	        } catch (JSONException ignored) {
	        }
			// Cleared even when parsing failed, so scrolling can try again.
			isloading = false;
		 }
    }
    
    /**
     * Fetches the page at the current offset and appends it to threadarray.
     */
    private class getthreadjson extends AsyncTask<String, String, String> {
     JSONArray pagearray;
   	 @Override
   	 protected void onPreExecute() {
   		 isloading = true;
   		 // Records which list this page is for. onPostExecute compares this by reference, not by
   		 // content.
   		 pagearray = threadarray;
   	 }
			@Override
			protected String doInBackground(String... arg0) {
	        	String nwsstring = "";
	            try {
	                URL nwsurl = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=forum.fetch_threads_by_fid&mobile_app=yes&limit=20&fid="+fid+"&offset="+offset+"&token="+MainActivity2.devicetoken);
	                URLConnection nwsconn = nwsurl.openConnection();
	                InputStream nws = nwsconn.getInputStream();
	                BufferedInputStream bufinput = new BufferedInputStream(nws);
	                ByteArrayOutputStream baout = new ByteArrayOutputStream();
	                byte[] bbuf = new byte[50];
	                int readCnt;
	                while ((readCnt = bufinput.read(bbuf,0,bbuf.length)) != -1) {
	                	baout.write(bbuf, 0, readCnt);
	                }
	                nwsstring = new String(baout.toByteArray());
	                nws.close();
	                bufinput.close();
	                return nwsstring;
	            } catch (IOException ex) {
	                Log.d("newsjson error", "Error: " + ex);
	            }
	            return nwsstring;
			}
		
		 @Override
		  protected void onPostExecute (String result) {
        	if (pagearray != threadarray) {
        		return; // a pull to refresh began the list again: this page belongs to the old one
        	}
	         try {
	           	JSONObject jList = new JSONObject(result);
	           	JSONArray article = jList.getJSONArray("data");
	           	// offset advances only when the body parses and has a data array.
	           	offset = offset + 20;
	           	for (int i=0; i<article.length(); i++) {
	           		// Starting from an empty list, the first page puts superads at 0, hlros at 6
	           		// and forumshowcase at 12, giving 23 rows for 20 threads. Later pages then add
	           		// hlros at 23, 33 and so on, one for every 9 threads.
	           		if (threadarray.length() == 0) {
	           			try {threadarray.put(0,new JSONObject("{tid:'superads'}")); }catch (Exception ignored){}
	           		}
	           		if (threadarray.length() == 6) {try {threadarray.put(6,new JSONObject("{tid:'hlros'}")); }catch (Exception ignored){}}
	           		if (threadarray.length() == 12) {try {threadarray.put(12,new JSONObject("{tid:'forumshowcase'}")); }catch (Exception ignored){}}
	           		// rows 23, 33, ... 203 show a banner (getItemViewType): they hold one
	           		if (threadarray.length() >= 23 && threadarray.length() <= 203 && threadarray.length() % 10 == 3) {try {threadarray.put(threadarray.length(),new JSONObject("{tid:'hlros'}")); }catch (Exception ignored){}}
	           		threadarray.put(article.get(i));
		         } 
           		threadadapter.notifyDataSetChanged();
	        } catch (JSONException ignored) {
	        }
			// Cleared whether or not the page parsed.
			isloading = false;
		 }
   }

     /**
      * Four row layouts, chosen by getItemViewType, so a recycled view is only reused for a row of
      * the same kind.
      */
     public class ThreadAdapter extends BaseAdapter {
      /**
       * Built in onCreateView after context is assigned, so the inflater has a context.
       */
      private LayoutInflater mInflater = LayoutInflater.from(context);

      public int getCount() {
       return threadarray.length();
      }

      public Object getItem(int item) {
       return null;
      }

      public long getItemId(int position) {
       return 0;
      }
   
      @Override
      public int getViewTypeCount() {
          return 4;
      }

      @Override
      public int getItemViewType(int position) {
    	  try {
	    	  if (threadarray.getJSONObject(position).getString("tid").equals("superads")) {
	    		  return 0;
	    	  } else if (threadarray.getJSONObject(position).getString("tid").equals("forumshowcase")) {
                  return 1;
              }else if (threadarray.getJSONObject(position).getString("tid").equals("hlros")) {
	    		  return 2;
	    	  } else  if (position == 23 | position == 33 | position == 43| position == 53| position == 63| position == 73| position == 83| position == 93| position == 103| position == 113| position == 123| position == 133| position == 143| position == 153| position == 163| position == 173| position == 183| position == 193| position == 203) {
	    		  return 2;
	    	  } else {
	    		  return 3;
	    	  }
	      } catch (Exception ignored) {
	    	  return 3;
	      }
      }

      public View getView(int position, View view, ViewGroup parent) {
    	  Holder_forumthread holder = null;
    	  int type = getItemViewType(position);
    	  // A holder is filled only for thread rows. It is stored as the tag either way, so a
    	  // recycled view brings back its own holder.
    	  if (view == null) {
        	  holder = new Holder_forumthread();
    		  switch (type) {
    		    case 0:
    		     view = mInflater.inflate(R.layout.banner_superdum, null);
    		     LinearLayout holdersup = (LinearLayout)view.findViewById(R.id.superdumlin);
    	        	// Take the shared house banner out of whichever row last held it before adding
    	        	// it here.
    	        	try {
    	        		((LinearLayout)allfrag.homelesssuperbanner.getParent()).removeAllViews();
    	        	} catch(Exception ignored) {}
				  	 // adtype house adds the shared native banner. Any other non-null value loads
				  	 // a web banner in a WebView with JavaScript enabled. null leaves the row
				  	 // empty.
				  	 if (adtype != null) {
		    	        	if (adtype.equals("house")) {
		    	        		holdersup.addView(allfrag.homelesssuperbanner);
		    	        	} else {
		    	        		WebView superdum=(WebView)view.findViewById(R.id.ads_webview);
	        					superdum.getSettings().setJavaScriptEnabled(true);
	        					superdum.loadUrl("http://banners.example/banner/app/mobile_super.html");
		    	        	}
				  	 }
				  	// Remembered so onDestroyView can empty it.
				  	forumsup = holdersup;
    		     break;
    		    case 1:
    	        	try {
	    	        	((LinearLayout)allfrag.forumshowcase.getParent()).removeAllViews();
    	        	} catch(Exception ignored) {}
    		     view = mInflater.inflate(R.layout.banner_forumshowcase, null);
    		     LinearLayout holderite3 = (LinearLayout)view.findViewById(R.id.banshowcaseads);
			  	 if (adtype != null) {
	    	        	if (adtype.equals("house")) {
	    	        		holderite3.addView(allfrag.forumshowcase);
	    	        	} else {
	    	        		WebView forf=(WebView)view.findViewById(R.id.ads_webview2);
        					forf.getSettings().setJavaScriptEnabled(true);
        					forf.loadUrl("http://banners.example/banner/app/forum_sc.html");
	    	        	}
			  	 }
			  	
    		     break;
    		    case 2:
    	        	try {
    	        		((LinearLayout)allfrag.forumros.getParent()).removeAllViews();
    	        	} catch(Exception ignored) {}
    		     view = mInflater.inflate(R.layout.banner_hlshowcase, null);
    		     LinearLayout holderite = (LinearLayout)view.findViewById(R.id.hlros);
			  	 if (adtype != null) {
	    	        	if (adtype.equals("house")) {
	    	        		holderite.addView(allfrag.forumros);
	    	        	} else {
	    	        		WebView webbanner=(WebView)view.findViewById(R.id.ads_webview);
        					webbanner.getSettings().setJavaScriptEnabled(true);
        					webbanner.loadUrl("http://banners.example/banner/app/hl_rsc.html");
	    	        	}
			  	 }
    		     break;
    		    case 3:
    		     view = mInflater.inflate(R.layout.thread_item, null);
    		     holder.viewtitle = (TextView) view.findViewById(R.id.threadtitletxt);
    		     holder.username = (TextView) view.findViewById(R.id.threadnicknametxt);
    		     holder.txtmess = (TextView) view.findViewById(R.id.threadreplytxt);
    		     holder.viewdate = (TextView) view.findViewById(R.id.threadlastreply);
    		     holder.txtadd = (TextView) view.findViewById(R.id.threadlastdate);
    		     holder.createdate = (TextView) view.findViewById(R.id.threadcreatedate);
    		     holder.viewicon = (ImageView) view.findViewById(R.id.posttypeimg);
    		     break;
    		   } 
		     view.setTag(holder);
    	  } else {
    		  holder = (Holder_forumthread) view.getTag();
    	  }
          // Banner rows need no binding on reuse; their content was set when they were inflated.
          if (type == 0 | type == 1 | type == 2) {
          } else {

	          // The fields are read in one try, so a missing key leaves it and every later field
	          // at these defaults.
	          String author="",replies="",views="",subject="",lastposter="",lastpost = "",displayorder = "", dateline = "0";
	          try {
	        	  JSONObject childrow = threadarray.getJSONObject(position);
	        	  dateline = childrow.getString("dateline");
	        	  author = childrow.getString("nickname");
	        	  replies = childrow.getString("replies");
	        	  views = childrow.getString("views");
	        	  subject = childrow.getString("subject");
	        	  lastposter = childrow.getString("lastposter_nickname");
	        	  lastpost = childrow.getString("lastpost");
	        	  displayorder = childrow.getString("displayorder");
	          } catch (Exception ignored) {}
	          	try {
		    		  // displayorder 1 to 3 picks an arrow icon and 0 a folder. Any other value
		    		  // keeps whatever icon the recycled view already showed.
		    		  if (displayorder.equals("1")) {
		    			  holder.viewicon.setImageResource(R.drawable.icon_arrow1);
		    		  } else if (displayorder.equals("2")) {
		    			  holder.viewicon.setImageResource(R.drawable.icon_arrow2);
		    		  } else if (displayorder.equals("3")) {
		    			  holder.viewicon.setImageResource(R.drawable.icon_arrow3);
		    		  } else if ( displayorder.equals("0")) {
		    			  holder.viewicon.setImageResource(R.drawable.icon_folder);
		    		  }
	           	} catch (Exception ignored) {
	           		
	           	}
		        // Subject and nicknames may contain HTML markup, so they are rendered through
		        // Html.fromHtml.
		        holder.viewtitle.setText(Html.fromHtml(subject));
		        holder.username.setText(Html.fromHtml(author));
		        holder.txtmess.setText(replies+"/"+views);
		        // lastpost and dateline are parsed as long timestamps and formatted by getDate
		        // with the given pattern.
		        holder.txtadd.setText(getDate(Long.parseLong(lastpost),"yyyy-MM-dd HH:mm"));
		        holder.viewdate.setText("Last: "+Html.fromHtml(lastposter));
		        holder.createdate.setText(getDate(Long.parseLong(dateline),"yyyy-MM-dd HH:mm"));

          }
      return view;
      }
     
     }
}
