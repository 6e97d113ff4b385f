/*
 * Shows a pull-to-refresh staggered grid of column entries fetched as JSON pages of ten, under a
 * header that holds the shared superbanner. The static columnarray feeds columnitemadapter.
 * getcolumnjson appends the next page at alloffset when the user scrolls down past 70% of the
 * list, and pullrefresh swaps in a fresh first page. isloading is set in each task's onPreExecute
 * and cleared in onPostExecute, so the scroll listener cannot start a second page load while one
 * is running. Tapping an entry copies its fields into BlogbodyFrag's static fields and then swaps
 * that fragment in.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnFrag extends allfrag{
	/**
	 * Containers for the shared banner views: the header's, and the two that getView records when
	 * it builds a banner row. All three are emptied in onDestroyView so the banners can be added
	 * elsewhere.
	 */
	static LinearLayout columnsuplin,testros,testspon;
	static cusstagg columnview;
	static Context context;
	/**
	 * Grid rows in order. Once a page with entries has arrived, index 0 is the sponads
	 * placeholder, index 1 is the rosads placeholder, and server entries follow. Being static, it
	 * outlives this fragment's view, so a recreated fragment keeps the earlier pages.
	 */
	static JSONArray columnarray=new JSONArray();
	static columnitemadapter columnadapter;
	/**
	 * First visible position seen by the previous onScroll call, used to react only to downward
	 * scrolling.
	 */
	public static int mLastFirstVisibleItem = 0;
	public static boolean isloading=false;
	/**
	 * Offset of the next page to request. It grows by 10 each time getcolumnjson builds its URL,
	 * and a pull refresh that parses sets it back to 10.
	 */
	static int alloffset=0;
	/**
	 * Token from the userprofile preferences, empty when none is stored, and sent as is with every
	 * request.
	 */
	String usertoken="";
	
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main,container, false);
		View head = inflater.inflate(R.layout.header_column, null);
		MainActivity2.changepage("COLUMN", "");
		context=v.getContext();
		columnview = (cusstagg)v.findViewById(android.R.id.list);
		// The header takes adapter position 0, so each clicked position is one more than its index
		// in columnarray.
		columnview.getRefreshableView().addHeaderView(head);
		columnview.getRefreshableView().addFooterView(MainActivity2.footer);

		columnadapter=new columnitemadapter();
		columnview.getRefreshableView().setAdapter(columnadapter);

		SharedPreferences prof=v.getContext().getSharedPreferences("userprofile", Context.MODE_PRIVATE);
		usertoken=prof.getString("token", "");
		
		columnview.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			     // Loads only when the first visible row moves past the recorded one and (first +
			     // visible) / total exceeds 0.7. For example, 8 + 4 over 16 rows gives 0.75, which
			     // starts a load unless isloading is set.
			     if (firstVisibleItem > mLastFirstVisibleItem) {
			         float percentage =  ((float)firstVisibleItem + visibleItemCount) / totalItemCount;
			         if(percentage > 0.7){
			     		if(isloading==false)
			     		{
			     			new getcolumnjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			     		}

			         }
			    }
			     // Recorded on every call, so scrolling up lowers the baseline that the next
			     // downward move is compared against.
			     mLastFirstVisibleItem = firstVisibleItem;
			}
		});
		
		columnview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				// Position 0 is the header and has no entry behind it.
				if(pos==0)
				{
					return;
				}
				try {
					
					// The placeholder rows hold only aid, so getString("uid") throws for them and
					// the catch leaves the click without effect.
					JSONObject job=columnarray.getJSONObject(pos-1);
					BlogbodyFrag new_frag=new BlogbodyFrag();
					BlogbodyFrag.aid=job.getString("aid");
					BlogbodyFrag.uid=job.getString("uid");
					BlogbodyFrag.likeno=job.getString("likes");
					BlogbodyFrag.commentno=job.getString("comments");
					BlogbodyFrag.object_id=job.getString("object_id");
					BlogbodyFrag.favorited=job.getString("favourited");
					BlogbodyFrag.liked=job.getString("liked");
					BlogbodyFrag.btype="COLUMN";
					BlogbodyFrag.jsontemp=columnarray.getJSONObject(pos-1);
					// Adding the transaction to the back stack lets Back return to this grid.
					getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragcontainer, new_frag)
					.addToBackStack("bgfrag")
					.commit();
					
				} catch (JSONException e) {
				}
			}
		});
		
		// The first page loads here without checking isloading.
		new getcolumnjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		columnsuplin=(LinearLayout)head.findViewById(R.id.columnsuplin);
		// homelesssuperbanner is a single view that may still sit in another screen's layout. A
		// view can have only one parent, so it is detached first. When it has no parent, the call
		// throws and the catch skips it.
		try{
			((LinearLayout)homelesssuperbanner.getParent()).removeAllViews();
		}catch(Exception e){
			
		}
		columnsuplin.addView(homelesssuperbanner);
		
		columnview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
				new pullrefresh().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		
		return v;
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		try{
			// Each container that is still null throws, and the catch then ends the clearing at
			// that point.
			columnsuplin.removeAllViews();
			testros.removeAllViews();
			testspon.removeAllViews();
		}catch(Exception e){
			
		}
	}
	/**
	 * Fetches the page at alloffset and appends its entries to columnarray.
	 */
	private class getcolumnjson extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			isloading=true;
		}
		@Override
		protected String doInBackground(String... params) {
			String result="";
			try{
				// alloffset advances as soon as the URL is built, whether or not the request
				// succeeds.
				URL url=new URL(getResources().getString(R.string.server_add)+ "/api.php?mod=blogazine.get_more_grids&offset="+alloffset+"&limit=10&get_content=no&is_befb=0&is_becb=0&is_subscribed=0&repeat=yes&is_columnlist=1&mobile_app=yes&token="+usertoken);
				alloffset+=10;
				URLConnection urlConnection = url.openConnection();
				InputStream in = urlConnection.getInputStream();
				BufferedInputStream buffst=new BufferedInputStream(in);
				ByteArrayOutputStream bo=new ByteArrayOutputStream();
				// Copies the response into memory 50 bytes at a time until read returns -1 at the
				// end of the stream.
				byte[] buf=new byte[50];
				int count;
				while((count=buffst.read(buf,0,buf.length))!=-1)
				{
					bo.write(buf,0,count);
				}
				// Bytes are decoded with the platform default charset.
				result = new String (bo.toByteArray());
				in.close();
				buffst.close();
			} catch (Exception e) {
				// Any failure leaves result empty, so the parse in onPostExecute throws and
				// nothing is appended.
				Log.d("newsjson error", "Error: " + e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
			    // The response must be an object with a data array. An empty or malformed result
			    // only resets isloading.
			    JSONObject jObj = new JSONObject(result);
			    JSONArray columns=jObj.getJSONArray("data");
				for(int i=0;i<columns.length();i++){
					
					try{
						// The two placeholders are placed at indexes 0 and 1 before the first
						// entry of the first non-empty page. A page whose data array is empty adds
						// neither.
						if(columnarray.length()==0){
							columnarray.put(0,new JSONObject("{aid:'sponads'}"));
							columnarray.put(1,new JSONObject("{aid:'rosads'}"));
						}
					}catch(Exception e)
					{
						
					}
					columnarray.put(columns.get(i));
				}
				columnadapter.notifyDataSetChanged();
		    }
		    catch(JSONException e){ 
		    }
			isloading=false;
		}
	}
	/**
	 * Binds columnarray rows to three view types: 2 for the sponads placeholder, 0 for rosads, and
	 * 1 for any other entry.
	 */
	public class columnitemadapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public columnitemadapter() {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return columnarray.length();
		}

		@Override
		public Object getItem(int position) {
			// Callers read rows from columnarray by position instead of through these two methods.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			try{
				// A row lacking aid throws here and is treated as an entry, type 1.
				return columnarray.getJSONObject(position).getString("aid").equals("sponads")?2:columnarray.getJSONObject(position).getString("aid").equals("rosads")?0:1;
			}catch(Exception e){
				return 1;
			}
		}
		@Override
		public int getViewTypeCount() {
			// Must cover the three values returned by getItemViewType.
			return 3;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int type=getItemViewType(position);
			// Defaults that remain when a field is missing from the entry.
			String title="",nickname="",likes="",comments="",uid="",dateline="",aid="",favourited="false",liked="das",grid_width="0",grid_height="0";
			Holder_blog holder;
			// Recycled views arrive per type, so a convertView already has this type's layout.
			// Banner rows get an empty holder.
			if(convertView==null){
				holder=new Holder_blog();
				switch(type){
				case 0:
					// Moves the shared homelessrightshowcase view into this row and records the
					// container so onDestroyView can empty it.
					convertView=mInflater.inflate(R.layout.banner_rosdum, null);
					LinearLayout testros=(LinearLayout)convertView.findViewById(R.id.rosdumlin);
					try{
						((LinearLayout)homelessrightshowcase.getParent()).removeAllViews();
					}catch(Exception e){
						
					}
					testros.addView(homelessrightshowcase);
					ColumnFrag.testros=testros;
					break;
				case 1:
					convertView=mInflater.inflate(R.layout.bloglist, null);
					holder.viewicon=(ImageView)convertView.findViewById(R.id.icon);
					holder.viewtitle=(TextView)convertView.findViewById(R.id.Titletxt);
					holder.username=(TextView)convertView.findViewById(R.id.username);
					holder.usericon=(ImageView)convertView.findViewById(R.id.usericon);
					holder.txtadd=(TextView)convertView.findViewById(R.id.txtlike);
					holder.txtmess=(TextView)convertView.findViewById(R.id.txtmess);
					holder.viewdate=(TextView)convertView.findViewById(R.id.datetxt);
					holder.imgfav=(ImageView)convertView.findViewById(R.id.favedimg);
					holder.imglike=(ImageView)convertView.findViewById(R.id.likedimg);
					holder.imgmess=(ImageView)convertView.findViewById(R.id.btnmessblog);
					break;
				case 2:
					convertView=mInflater.inflate(R.layout.banner_spondum, null);
					LinearLayout testspon=(LinearLayout)convertView.findViewById(R.id.spondumlin);
					try{
						((LinearLayout)homelesssponsor.getParent()).removeAllViews();
					}catch(Exception e){
						
					}
					testspon.addView(homelesssponsor);
					ColumnFrag.testspon=testspon;
					break;
				}
				convertView.setTag(holder);
			}else{
				holder=(Holder_blog)convertView.getTag();
			}

			// Banner rows carry no entry data to bind.
			if(type==0 || type==2){
				return convertView;
			}
			
			// Fields are read in order, and the first missing one throws. That field and every
			// later one keep their defaults. For example, a missing title also leaves uid,
			// nickname and the counts at "".
			try{
				JSONObject job=columnarray.getJSONObject(position);
				aid=job.getString("aid");
				title=job.getString("title");
				uid=job.getString("uid");
				nickname=job.getString("nickname");
				likes=job.getString("likes");
				comments=job.getString("comments");
				liked=job.getString("liked");
				favourited=job.getString("favourited");
				dateline=job.getString("dateline");
				grid_height=job.getString("grid_height");
				grid_width=job.getString("grid_width");
			}catch(Exception e){
				
			}
			
			// Reset to dim first, because a recycled view may still show full alpha from a
			// previous entry.
			holder.imglike.setAlpha(0.5f);
			holder.imgfav.setAlpha(0.5f);
			holder.imgmess.setAlpha(0.5f);
			
			// Only the exact strings "liked" and "favourited" brighten their icon and tag it
			// "done".
			if(liked.equals("liked")){
				holder.imglike.setAlpha(1f);
				holder.imglike.setTag("done");
			}
			
			if(favourited.equals("favourited")){
				holder.imgfav.setAlpha(1f);
				holder.imgfav.setTag("done");
			}
			
			// An empty dateline shows nothing. Any other value is parsed as a long, so non-numeric
			// text throws NumberFormatException.
			holder.viewdate.setText(dateline.equals("")?"":getDate(Long.parseLong(dateline), "dd MMM yyyy"));
			holder.viewtitle.setText(Html.fromHtml(title));
			holder.username.setText(nickname);
			holder.txtmess.setText(comments);
			holder.txtadd.setText(likes);
			
			// The profile picture is fetched again on the thread pool every time a row binds.
			new downloadprofilepic(holder.usericon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid=" + uid);
			// Resizes the thumbnail to grid_width by grid_height only when both are positive. The
			// "0" defaults take the else branch and load the image at its own size.
			if(Integer.parseInt(grid_height)>0 && Integer.parseInt(grid_width)>0){
				Picasso.with(context)
					.load(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.show_thumbnail&blog_id="+aid)
					.resize(Integer.parseInt(grid_width), Integer.parseInt(grid_height))
					.placeholder(R.drawable.placeholderbe)
					.into(holder.viewicon);
			}else{
				Picasso.with(context)
				.load(getResources().getString(R.string.server_add)+"/api.php?mod=blogazine.show_thumbnail&blog_id="+aid)
				.placeholder(R.drawable.placeholderbe)
				.into(holder.viewicon);
			}
			return convertView;
		}
	}
	/**
	 * Reloads offset 0. On success it replaces columnarray and lets the next scroll load continue
	 * from offset 10.
	 */
	private class pullrefresh extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			isloading=true;
		}
		@Override
		protected String doInBackground(String... params) {
			String result="";
			try{
				// The offset is fixed at 0 here, and alloffset is left alone until the response
				// parses.
				URL url=new URL(getResources().getString(R.string.server_add)+ "/api.php?mod=blogazine.get_more_grids&offset=0&limit=10&get_content=no&is_befb=0&is_becb=0&is_subscribed=0&repeat=yes&is_columnlist=1&mobile_app=yes&token="+usertoken);
				URLConnection urlConnection = url.openConnection();
				InputStream in = urlConnection.getInputStream();
				BufferedInputStream buffst=new BufferedInputStream(in);
				ByteArrayOutputStream bo=new ByteArrayOutputStream();
				byte[] buf=new byte[50];
				int count;
				while((count=buffst.read(buf,0,buf.length))!=-1)
				{
					bo.write(buf,0,count);
				}
				result = new String (bo.toByteArray());
				in.close();
				buffst.close();
			} catch (IOException e) {
				Log.d("newsjson error", "Error: " + e);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Called first so the pull indicator stops even when parsing fails.
			columnview.onRefreshComplete();
			try {
			    JSONObject jObj = new JSONObject(result);
			    JSONArray columns=jObj.getJSONArray("data");
			    // The array is replaced only after "data" parses, so a failed refresh keeps the
			    // old list and its offset.
			    columnarray=new JSONArray();
			    alloffset=10;
				for(int i=0;i<columns.length();i++){
					try{
						if(columnarray.length()==0){
							columnarray.put(0,new JSONObject("{aid:'sponads'}"));
							columnarray.put(1,new JSONObject("{aid:'rosads'}"));
						}
					}catch(Exception e)
					{
						
					}
					columnarray.put(columns.get(i));
				}
		    }
		    catch(JSONException e){ 
		    }
			// Setting the adapter again makes the grid redraw from the new array, since the
			// adapter reads columnarray directly.
			columnview.getRefreshableView().setAdapter(columnadapter);
			isloading=false;
		}
	}
}
