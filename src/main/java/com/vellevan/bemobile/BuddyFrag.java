/*
 * Shows either the user's buddies or their incoming buddy requests in one ListView, with two tabs
 * that switch between them. The list, its adapter, the loaded JSONArray and the chosen tab are
 * static fields shared by the fragment, its adapter and its AsyncTasks. getbds fetches the list
 * for the tab named in selected and replaces bdsarray. BdsAdapter builds rows from bdsarray.
 * bdsdel and bdsapproval send one entry's uid to the server and, on success, drop that entry from
 * bdsarray by index. Row buttons and swipe-to-dismiss start those tasks, and tapping a name or
 * picture opens a profile.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuddyFrag extends allfrag {
	static ListView bdslist;
	static Context context;
	static BdsAdapter bdsadapter;
	static LinearLayout footerloadmorelin;
	/**
	 * Holds "buddies" or "request". Because it is static it outlives the view, so onCreateView
	 * relights the tab it names, and getbds and getView read it to choose the server status and
	 * the row layout.
	 */
	static String selected = "buddies";
	/**
	 * Always replaced with a new array rather than edited in place. The adapter reads this field
	 * on every call, so a swap followed by a refresh is enough to update the list.
	 */
	static JSONArray bdsarray = new JSONArray();
	/**
	 * Set true only by getbds before a load, and set false again when any of the three tasks
	 * finishes.
	 */
	static boolean isloading = false;
	static String request = "";
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
		// Starting each attach with an empty array makes the getCount() check in onCreateView
		// start a fresh load.
		bdsarray = new JSONArray();
    }
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container,
				false);
		
		MainActivity2.changepage("BUDDY LIST", "");
		
		//init context
		context = rootView.getContext();
		
		//init listview
		bdslist = (ListView) rootView.findViewById(R.id.searchlist);
		
		// Header and footer are inflated without a parent because the ListView attaches them
		// itself.
		View headview = inflater.inflate(R.layout.fragment_search_header, null);
		View footerlist = inflater.inflate(R.layout.loadmore_footer,
				null);
		footerloadmorelin = (LinearLayout) footerlist.findViewById(R.id.footerloadmorelin);
		// Stays hidden except while getbds is loading.
		footerloadmorelin.setVisibility(View.GONE);
		
		// On older Android releases header and footer views must be added before setAdapter, so
		// these calls come first.
		bdslist.addFooterView(footerlist);
		bdslist.addHeaderView(headview);
		bdsadapter = new BdsAdapter();
		bdslist.setAdapter(bdsadapter);
		
		//init searchbar btn
		final TextView txtbuddies = (TextView) rootView
				.findViewById(R.id.searchtitletxt);
		final TextView txtrequest = (TextView) rootView
				.findViewById(R.id.searchauthortxt);
		txtbuddies.setText("Buddies");// set text
		txtrequest.setText("Buddy Request");// set text

		txtbuddies.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				selected = "buddies";
				txtbuddies.setBackgroundResource(R.drawable.searchbar_title_selected_bg);
				txtrequest.setBackgroundResource(R.drawable.searchbar_author_not_selected_bg);
				// Each tap reloads from the server, even on the tab already shown. The old rows
				// stay visible until the reply arrives.
				new getbds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		txtrequest.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				selected = "request";
				txtbuddies
						.setBackgroundResource(R.drawable.searchbar_title_not_selected_bg);
				txtrequest
						.setBackgroundResource(R.drawable.searchbar_author_selected_bg);
				new getbds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		if(selected.equals("request")){ txtbuddies.setBackgroundResource(R.drawable.searchbar_title_not_selected_bg); txtrequest.setBackgroundResource(R.drawable.searchbar_author_selected_bg); } // the tab shown is the tab lit
		// If bdsarray still holds rows, for example when the view is rebuilt without a new
		// onAttach, those rows are reused and no request is made.
		if(bdsadapter.getCount()==0){
			new getbds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		String[] list = new String[20];
		for (int i = 0; i < list.length; i++) {
			int count = i + 1;
			list[i] = "Item " + count;
		}
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				bdslist,
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView,
							int[] reverseSortedPositions) {
						// These are ListView positions, which count the header. Each one gets its
						// own confirmation dialog.
						for (final int position : reverseSortedPositions) {
							vlog("das");
							new AlertDialog.Builder(context)
									.setTitle("Delete buddy")
									.setMessage("Are you sure you want to delete this buddy?")
									.setPositiveButton(
											android.R.string.yes,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													// list header shifts positions by one
													bdsdel delproc = new bdsdel();
													// For example, swiping the first buddy gives
													// position 1 and deletes index 0. This bdsdel has no
													// progress bar to show.
													Integer[] aInt = { position - 1 };
													delproc.execute(aInt);
												}
											})
									.setNegativeButton(
											android.R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											})
									.setIcon(R.drawable.ic_launcher).show();

						}
					}
				});
		bdslist.setOnTouchListener(touchListener);
		bdslist.setOnScrollListener(touchListener.makeScrollListener());

		if(MainActivity2.splayout.getVisibility()==View.VISIBLE){
			MainActivity2.splayout.setVisibility(View.GONE);
		}
		return rootView;
	}
	
	/**
	 * Every method reads the static bdsarray directly, so there is no copy of the data to keep in
	 * sync.
	 */
	public class BdsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public BdsAdapter() {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// The number of items in the list is the number of buddies
		// in our array.
		public int getCount() {
			return bdsarray.length();
		}

		// Items are not looked up through the adapter, so this returns null.
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		// Builds the row for a buddy or a buddy request, reusing the
		// holder kept in the tag of a recycled view.
		public View getView(final int position, View convertView, ViewGroup parent) {

			Holder_bds holder;
			// If the entry lacks either key these stay empty, so the row shows no name and the
			// picture URL ends in "uid=".
			String fname = "";
			String fuid = "";
			try {
				final JSONObject jsonobj = bdsarray.getJSONObject(position);
				fname = jsonobj.getString("fuser_nickname");
				fuid = jsonobj.getString("uid");
			} catch (Exception e) {
				Log.i("emplog json error: ", "" + e.toString());
			}

			// a row recycled from the other tab's layout (the tab changed before the reload) is made anew
			if (convertView == null || (((Holder_bds) convertView.getTag()).delfd != null) != selected.equals("buddies")) {
				holder = new Holder_bds();
				if (selected.equals("buddies")) {
					convertView = mInflater.inflate(R.layout.bdslistitem, null);
					holder.delfd = (TextView) convertView
							.findViewById(R.id.bdsdeletebtn);
				} else {
					convertView = mInflater.inflate(R.layout.bdsrequestitem,
							null);
					holder.addreq = (TextView) convertView
							.findViewById(R.id.bdsacceptbtn);
					holder.rejreq = (TextView) convertView
							.findViewById(R.id.bdsrejectbtn);
					holder.reqprog = (ProgressBar) convertView
							.findViewById(R.id.bdsrequestpro);
				}
				holder.viewicon = (ImageView) convertView
						.findViewById(R.id.bdspropic);
				holder.username = (TextView) convertView
						.findViewById(R.id.bdsnick);
				convertView.setTag(holder);
			} else {
				holder = (Holder_bds) convertView.getTag();
			}

			if (selected.equals("request")) {
				final Holder_bds viewholder = holder;
				// Listeners are set again on every call because a recycled row still carries the
				// previous position's listeners. The position captured here is already the adapter
				// index, with no header offset, unlike the swipe path.
				holder.addreq.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						// Passing this row's progress bar makes the spinner appear only on the row
						// being accepted.
						bdsapproval bdsapp = new bdsapproval(viewholder.reqprog);
						Integer[] aInt = { position };
						bdsapp.execute(aInt);

					}
				});
				holder.rejreq.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						bdsdel delproc = new bdsdel(viewholder.reqprog);
						Integer[] aInt = { position };
						delproc.execute(aInt);
					}
				});

			} else {
				final String userid = fuid;
				final String name = fname;
				// In buddies rows the delfd button opens the message screen for this buddy.
				// Removal on this tab goes through swipe-to-dismiss.
				holder.delfd.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						InboxmessageFrag home = new InboxmessageFrag();
						home.userid = userid;
						home.username = name;
						MainActivity2.fragman
								.beginTransaction()
								.replace(
										R.id.fragcontainer,
										home,
										"contentmessage")
								.addToBackStack("contentmessage").commit();
					}
				});
			}

			// set image
			String picurl = getResources().getString(R.string.server_add)
					+ "/api.php?mod=user.show_profile_pic&uid=" + fuid;
			// A new download task starts on every getView call, including for recycled rows, and
			// writes into this row's ImageView.
			new downloadprofilepic(holder.viewicon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picurl);
			holder.username.setText(Html.fromHtml(fname));
			final String getfuid = fuid;
			// The name and the picture open the same ProfileFrag, passing the buddy's uid as the
			// "user" argument.
			holder.username.setOnClickListener(new OnClickListener() {
				
		        public void onClick(final View v1) {
					ProfileFrag home = new ProfileFrag();
					Bundle bundle = new Bundle();
					bundle.putString("user", getfuid);
		            home.setArguments(bundle);
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.fragcontainer, home).addToBackStack("userprofile")
							.commit();
		        }
		    });
			final String getfuid2 = fuid;
			holder.viewicon.setOnClickListener(new OnClickListener() {
				
		        public void onClick(final View v1) {
					ProfileFrag home = new ProfileFrag();
					Bundle bundle = new Bundle();
					bundle.putString("user", getfuid2);
		            home.setArguments(bundle);
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.fragcontainer, home).addToBackStack("userprofile")
							.commit();
		        }
		    });

			return convertView;
		}
	}
	
	/**
	 * Every run replaces bdsarray with the reply for whatever tab selected names when
	 * doInBackground reads it.
	 */
	private class getbds extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			isloading = true;
			footerloadmorelin.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			Hashtable<String, String> param = new Hashtable<String, String>();
			param.put("token", MainActivity2.devicetoken);
			// Maps the tab to the server status: "friend" for buddies, "request" otherwise.
			if (selected.equals("buddies")) {
				param.put("status", "friend");
			} else {
				param.put("status", "request");
			}
			return conhttp("/api.php?mod=buddy.get_buddys_by_token",
					param);
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				// The footer is hidden first, inside the try, so a reply that fails to parse still
				// clears it.
				footerloadmorelin.setVisibility(View.GONE);
				
				JSONObject json = new JSONObject(result);
				if (json.getString("success").equals("yes")) {
					// The data elements are copied into a fresh array, so an empty data array
					// leaves the list empty.
					bdsarray = new JSONArray();
					JSONArray tempjray = json.getJSONArray("data");
					for (int i = 0; i < tempjray.length(); i++) {
						bdsarray.put(tempjray.get(i));
					}
					// Setting the adapter again rebuilds every row and clears views recycled from
					// the other tab's layout.
					bdslist.setAdapter(bdsadapter);
				} else {
					// If the reply has neither success "yes" nor an "error" key, the JSONException
					// is logged and nothing is shown.
					String msg = json.getString("error");
					Toast.makeText(context.getApplicationContext(), msg,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Log.i("test", "fail, " + e.toString());
			}
			// Reached after success, server error and parse failure alike.
			isloading = false;
		}

	}
	
		/**
		 * Used without a progress bar for swipe deletes and with the row's progress bar for
		 * rejecting a request. Both cases call the same remove endpoint.
		 */
		private class bdsdel extends
				AsyncTask<Integer, String, String> {
	
			/**
			 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that
			 * order and makes the value visible to the UI thread.
			 */
			int pos;
			ProgressBar pro = null;
	
			public bdsdel() {
	
			}
	
			public bdsdel(ProgressBar pro) {
				this.pro = pro;
	
			}
	
			@Override
			protected void onPreExecute() {
				if (pro != null) {
					pro.setVisibility(View.VISIBLE);
				}
			}
	
			@Override
			protected String doInBackground(Integer... params) {
				pos = params[0].intValue();
				String uid = "";
				try {
					// If pos is out of range or the entry has no uid, uid stays empty and the
					// request is still sent.
					JSONObject jsonobj = bdsarray.getJSONObject(pos);
					uid = jsonobj.getString("uid");
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				Hashtable<String, String> param = new Hashtable<String, String>();
				param.put("token", MainActivity2.devicetoken);
				param.put("uid", uid);
				return conhttp(
						"/api.php?mod=buddy.remove_buddy_by_uid", param);
			}
	
			@Override
			protected void onPostExecute(String result) {
				if (pro != null) {
					pro.setVisibility(View.GONE);
				}
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("success").equals("yes")) {
	
						// Copies every entry except index pos. For example, [A, B, C] with pos 1
						// becomes [A, C].
						JSONArray tempjray = new JSONArray();
						for (int i = 0; i < bdsarray.length(); i++) {
							if (i != pos) {
								tempjray.put(bdsarray.get(i));
							}
						}
						bdsarray = tempjray;
						bdsadapter.notifyDataSetChanged();
					} else {
						String msg = json.getString("error");
						Toast.makeText(context.getApplicationContext(),
								msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.i("test", "fail, " + e.toString());
				}
				isloading = false;
			}
		}
		
		/**
		 * Accepts a buddy request. Unlike bdsdel it requires a progress bar, which onPreExecute
		 * and onPostExecute use without a null check.
		 */
		private class bdsapproval extends
				AsyncTask<Integer, String, String> {
	
			int pos;
			ProgressBar pro;
	
			public bdsapproval(ProgressBar pro) {
				this.pro = pro;
			}
	
			@Override
			protected void onPreExecute() {
				pro.setVisibility(View.VISIBLE);
			}
	
			@Override
			protected String doInBackground(Integer... params) {
				pos = params[0].intValue();
				String uid = "";
				try {
					Log.i("emplogdasdas", bdsarray.toString());
					// The index is the adapter position captured when the row's listener was set,
					// so it refers to bdsarray as it was then.
					JSONObject jsonobj = bdsarray.getJSONObject(pos);
					uid = jsonobj.getString("uid");
				} catch (Exception e) {
					Log.i("emplog json error: ", "" + e.toString());
				}
	
				Hashtable<String, String> param = new Hashtable<String, String>();
				param.put("token", MainActivity2.devicetoken);
				param.put("uid", uid);
				return conhttp("/api.php?mod=buddy.add_buddy_by_uid",
						param);
			}
	
			@Override
			protected void onPostExecute(String result) {
				pro.setVisibility(View.GONE);
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("success").equals("yes")) {
	
						JSONArray tempjray = new JSONArray();
						for (int i = 0; i < bdsarray.length(); i++) {
							if (i != pos) {
								tempjray.put(bdsarray.get(i));
							}
						}
						bdsarray = tempjray;
						bdsadapter.notifyDataSetChanged();
						// Also forces the visible rows to redraw, besides the data-change
						// notification.
						bdslist.invalidateViews();
					} else {
						String msg = json.getString("error");
						Toast.makeText(context.getApplicationContext(),
								msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.i("test", "fail, " + e.toString());
				}
				isloading = false;
			}
		}
}
