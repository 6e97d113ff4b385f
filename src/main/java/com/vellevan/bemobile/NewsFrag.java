/*
 * Shows news articles in a pull-to-refresh staggered grid with four category tabs, keeping a
 * separate list and paging offset per category in static fields so they outlive the fragment's
 * views. Tab clicks go through changetype, which starts a getnewsbytype task that fetches the next
 * ten items from the server's article.get_more_grids call and appends them. Pull-to-refresh runs
 * pullrefresh instead, which fetches from offset 0 and replaces the list. The adapter reads
 * whichever array matches currenttype and draws placeholder entries as sponsor and showcase banner
 * rows. Tapping an article either opens a popup activity or swaps in a BodyFrag after saving the
 * tab and position in MyData, which onActivityCreated reads back to restore the view.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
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

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends allfrag, which supplies the banner views homelesssuperbanner, homelessrightshowcase and
 * homelesssponsor and the getDate helper used here, since none of them is declared in this class.
 */
public class NewsFrag extends allfrag {

	/**
	 * Every field here is static, so the lists, offsets and chosen tab survive when the fragment's
	 * view is destroyed and rebuilt, for example after returning from BodyFrag, and are shared by
	 * every instance.
	 */
	static cusstagg newsview;
	static allnewsitemadapter allnewsadapter;
	static Context context;
	/**
	 * One list per tab, holding article objects as received from the server. When a task fills a
	 * list that was empty, the sponads and rosads placeholder objects sit at indices 0 and 1.
	 */
	static JSONArray allnewsarray = new JSONArray();
	static JSONArray beautynewsarray = new JSONArray();
	static JSONArray fashionnewsarray = new JSONArray();
	static JSONArray lifestylenewsarray = new JSONArray();
	static TextView txtall;
	static TextView txtbeauty;
	static TextView txtfashion;
	static TextView txtlifestyle;
	public static int mLastFirstVisibleItem = 0;
	/**
	 * Containers that currently hold the showcase and sponsor banners, remembered so onDestroyView
	 * can detach the banners; they stay null until such a row is first inflated.
	 */
	static LinearLayout testros;
	static LinearLayout testspon;
	static String currentpage = "news";
	static LinearLayout superdumlin;
	/**
	 * Set while either fetch task runs. The scroll listener checks it, so scrolling starts only
	 * one page load at a time; tab clicks and pull-to-refresh start tasks without checking it.
	 */
	public static boolean isloading = false;
	/**
	 * Server offset of the next page for each tab, moving in steps of ten to match limit=10 in
	 * every request.
	 */
	static int alloffset = 0;
	static int beautyoffset = 0;
	static int fashionoffset = 0;
	static int lifestyleoffset = 0;
	/**
	 * Holds all, style, beauty or lifestyle, where style is the fashion tab. Any other value falls
	 * through to the all list in the adapter and to cat=all in the tasks.
	 */
	static String currenttype = "all";

	VelocityTracker velocity = VelocityTracker.obtain();
	protected long last_runtime = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Appends each element of arrayget to the all list without adding banner placeholders. Because
	 * the tasks insert placeholders only into an empty list, filling it here first means the all
	 * tab shows no banner rows. If an exception occurs, copying stops and the elements already
	 * added stay.
	 */
	public static void getmain(JSONArray arrayget) {
		try {
			for (int g = 0; g < arrayget.length(); g++) {
				allnewsarray.put(arrayget.get(g));
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Emptying the containers detaches the shared banner views so the next onCreateView or
		// getView can add them to new parents; a container that was never set is null, and the
		// resulting exception is ignored.
		try {
			testros.removeAllViews();
			testspon.removeAllViews();
			superdumlin.removeAllViews();
		} catch (Exception e) {

		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity2.changepage("NEWS", "");
		View rootView = inflater.inflate(R.layout.fragment_blog, container,
				false);
		// Stored before the adapter is built, because the adapter's constructor and the Picasso
		// calls in getView read this static context.
		context = rootView.getContext();
		newsview = (cusstagg) rootView.findViewById(android.R.id.list);

		View superheadview = inflater.inflate(R.layout.newsheader, null);

		superdumlin = (LinearLayout) superheadview
				.findViewById(R.id.newssuperbanner);
		// A view can have only one parent, so the superbanner is first removed from whatever
		// LinearLayout holds it from an earlier view; if it has no parent the call throws and is
		// ignored.
		try {
			((LinearLayout) homelesssuperbanner.getParent()).removeAllViews();
		} catch (Exception e) {

		}
		superdumlin.addView(homelesssuperbanner);

		txtall = (TextView) superheadview.findViewById(R.id.txtall);
		txtfashion = (TextView) superheadview.findViewById(R.id.txtfashion);
		txtbeauty = (TextView) superheadview.findViewById(R.id.txtbeauty);
		txtlifestyle = (TextView) superheadview.findViewById(R.id.txtlifestyle);

		Typeface CBtype = Typeface.createFromAsset(context.getAssets(),
				"fonts/EBGaramond.otf");
		txtall.setTypeface(CBtype);
		txtfashion.setTypeface(CBtype);
		txtbeauty.setTypeface(CBtype);
		txtlifestyle.setTypeface(CBtype);

		// Each tab passes its type string to changetype; the fashion tab passes style, which is
		// also the cat value sent to the server.
		txtall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changetype("all");
			}
		});

		txtfashion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changetype("style");
			}
		});

		txtbeauty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changetype("beauty");
			}
		});

		txtlifestyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changetype("lifestyle");
			}
		});
		// The header occupies position 0, which is why the click handler subtracts one to index
		// the active list.
		newsview.getRefreshableView().addHeaderView(superheadview);

		newsview.getRefreshableView().addFooterView(MainActivity2.footer);
		allnewsadapter = new allnewsitemadapter();
		newsview.getRefreshableView().setAdapter(allnewsadapter);

		newsview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<StaggeredGridView> refreshView) {
						// Clearing the saved position stops a later onActivityCreated from
						// scrolling back to a row chosen before the refresh.
						MyData.newsPosition = 0;
						new pullrefresh()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { currenttype });
					}
				});

		newsview.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Loads only while scrolling forward: firstVisibleItem must exceed its
						// previous value, so scrolling up or staying at the same row never
						// triggers a fetch.
						if (firstVisibleItem > mLastFirstVisibleItem) {

							// For example, first 12, visible 6 and total 24 give 18/24 = 0.75,
							// above the threshold, so a page is requested if none is loading; with
							// first 8 it is 14/24, about 0.58, and nothing happens.
							float currentscrollfloat = ((float) (firstVisibleItem + visibleItemCount))
									/ ((float) totalItemCount);

							// load the next page once 70% of the list has been scrolled
							if (currentscrollfloat > 0.7 && isloading != true) {

								new getnewsbytype()
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { currenttype });

							}

						}

						// Stored on every callback, upward scrolls included, so the next
						// comparison is against the latest position.
						mLastFirstVisibleItem = firstVisibleItem;

					}
				});

		newsview.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						JSONObject selecteditemobj;

						BodyFrag newbody = new BodyFrag();

						if (position == 0) {
							// position 0 is the header view
						} else {

							try {

								// Position minus one skips the header. Positions 1 and 2 hold the
								// banner placeholders, which have no label key, so getString
								// throws and a tap on a banner only prints a stack trace.
								if (currenttype.equals("beauty")) {
									selecteditemobj = beautynewsarray
											.getJSONObject(position - 1);
								} else if (currenttype.equals("style")) {
									selecteditemobj = fashionnewsarray
											.getJSONObject(position - 1);
								} else if (currenttype.equals("lifestyle")) {

									selecteditemobj = lifestylenewsarray
											.getJSONObject(position - 1);
								} else {

									selecteditemobj = allnewsarray
											.getJSONObject(position - 1);
								}

								// Items labelled STYLE open in PopupActivity with a url extra
								// built from the item's category and aid on the style site; any
								// other item opens BodyFrag in place of this fragment.
								if (selecteditemobj.getString("label").equals(
										"STYLE")) {

									String path = selecteditemobj
											.getString("category")
											+ "/"
											+ selecteditemobj.getString("aid");
									path = "http://style.glamourportal.example/"
											+ path;
									Bundle arguments = new Bundle();
									arguments.putString("url", path);
									Intent intent = new Intent(context,
											PopupActivity.class);
									intent.putExtras(arguments);
									startActivity(intent);

								} else {

									// BodyFrag receives the counts, ids and liked/favourited flags
									// as strings along with the whole item; a missing key throws
									// before any navigation happens.
									newbody.setholder(selecteditemobj
											.getString("likes"),
											selecteditemobj.getString("comments"),
											selecteditemobj
													.getString("favorites"),
											selecteditemobj.getString("aid"),
											selecteditemobj
													.getString("object_id"),
											selecteditemobj.getString("liked"),
											selecteditemobj
													.getString("favourited"),
											selecteditemobj);

									// Saved so that, when the back stack returns here,
									// onActivityCreated reselects this tab and scrolls back to
									// this row.
									MyData.newsType = currenttype;
									MyData.newsPosition = position;

									getActivity()
											.getSupportFragmentManager()
											.beginTransaction()
											.replace(R.id.fragcontainer,
													newbody).addToBackStack("body").commit();

								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// changetype selects and loads the tab saved in MyData.newsType, which must be a non-null
		// type string, and MyData.newsType is then set to the type that was current before the
		// call. Each rebuild therefore appends one more page for the restored tab.
		String cachedCurType = currenttype;
		changetype(MyData.newsType);
		MyData.newsType = cachedCurType;

		// Posted so the selection runs after the grid has laid out its rows. The saved position
		// counts the header row, matching what onItemClick stored, and is reset to 0 afterwards so
		// later rebuilds start at the top.
		newsview.getRefreshableView().post(new Runnable() {
			@Override
			public void run() {
				try {
					int cachedPosition = MyData.newsPosition;

					newsview.getRefreshableView().requestFocusFromTouch();
					newsview.getRefreshableView().setSelection(cachedPosition);
					newsview.getRefreshableView().requestFocus();

					MyData.newsPosition = 0;
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * Starts a getnewsbytype fetch that appends the next page for typeis, restyles the tabs and
	 * redraws the grid at once from whatever the list already holds. Every switch asks for another
	 * page: choosing beauty with beautyoffset 0 loads items 0–9 and moves it to 10, and choosing
	 * beauty again later loads 10–19.
	 */
	private void changetype(String typeis) {
		currenttype = typeis;

		new getnewsbytype().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[] { typeis });

		// All four tabs are reset to no background and grey text, then only the one matching
		// typeis is highlighted, so an unknown type leaves every tab grey.
		txtall.setBackgroundResource(0);
		txtbeauty.setBackgroundResource(0);
		txtfashion.setBackgroundResource(0);
		txtlifestyle.setBackgroundResource(0);

		txtall.setTextColor(Color.parseColor("#cccccc"));
		txtbeauty.setTextColor(Color.parseColor("#cccccc"));
		txtfashion.setTextColor(Color.parseColor("#cccccc"));
		txtlifestyle.setTextColor(Color.parseColor("#cccccc"));

		if (typeis.equals("all")) {
			txtall.setBackgroundResource(R.drawable.triangle);
			txtall.setTextColor(Color.parseColor("#ffffff"));
		} else if (typeis.equals("beauty")) {

			txtbeauty.setBackgroundResource(R.drawable.trianglebeauty);
			txtbeauty.setTextColor(Color.parseColor("#ffffff"));

		} else if (typeis.equals("style")) {

			txtfashion.setBackgroundResource(R.drawable.trianglefashion);
			txtfashion.setTextColor(Color.parseColor("#ffffff"));
		} else if (typeis.equals("lifestyle")) {
			txtlifestyle.setBackgroundResource(R.drawable.trianglelifestyle);
			txtlifestyle.setTextColor(Color.parseColor("#ffffff"));
		}

		allnewsadapter.notifyDataSetChanged();

	}

	/**
	 * Reads the static lists on every call, so switching tab needs only notifyDataSetChanged, and
	 * a list replaced by a refresh is picked up without creating a new adapter.
	 */
	public class allnewsitemadapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public allnewsitemadapter() {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// The count includes the placeholder entries, so a list filled from empty with ten
			// articles reports twelve rows.
			int countis = 0;

			if (currenttype.equals("beauty")) {
				countis = beautynewsarray.length();
			} else if (currenttype.equals("style")) {
				countis = fashionnewsarray.length();
			} else if (currenttype.equals("lifestyle")) {
				countis = lifestylenewsarray.length();
			} else {
				countis = allnewsarray.length();
			}

			return countis;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the three values getItemViewType returns, so the grid recycles a row only
			// into a row of the same kind.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 = right showcase banner, 1 = news item, 2 = sponsor banner

			JSONArray getit = allnewsarray;

			if (currenttype.equals("beauty")) {
				getit = beautynewsarray;
			} else if (currenttype.equals("style")) {
				getit = fashionnewsarray;
			} else if (currenttype.equals("lifestyle")) {
				getit = lifestylenewsarray;
			}

			// An entry with no aid, or a position outside the list, throws and is treated as an
			// article row, type 1.
			try {
				if (getit.getJSONObject(position).getString("aid")
						.equals("sponads")) {
					return 2;
				} else if (getit.getJSONObject(position).getString("aid")
						.equals("rosads")) {
					return 0;
				} else {
					return 1;

				}
			} catch (Exception e) {

			}

			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final Holder_news holder;

			// Computed before recycling so a reused convertView, which the grid picks by this
			// type, matches this row's layout.
			int type = getItemViewType(position);

			if (convertView == null) {
				holder = new Holder_news();

				switch (type) {

				// The shared showcase view moves into this newly inflated row after being detached
				// from its old parent, and testros keeps the container so onDestroyView can
				// release it.
				case 0:

					convertView = mInflater.inflate(
							R.layout.banner_rosdum, null);

					LinearLayout testdum = (LinearLayout) convertView
							.findViewById(R.id.rosdumlin);

					try {
						((LinearLayout) homelessrightshowcase.getParent()).removeAllViews();
					} catch (Exception e) {

					}
					testdum.addView(homelessrightshowcase);

					testros = testdum;

					break;

				case 1:

					convertView = mInflater.inflate(R.layout.newslist, null);

					holder.viewicon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.viewtitle = (TextView) convertView
							.findViewById(R.id.Titletxt);

					holder.txtmess = (TextView) convertView
							.findViewById(R.id.txtmess);
					holder.txtadd = (TextView) convertView
							.findViewById(R.id.txtlike);
					holder.imgfav = (ImageView) convertView
							.findViewById(R.id.favedimg);
					holder.imglike = (ImageView) convertView
							.findViewById(R.id.likedimg);

					holder.viewdate = (TextView) convertView
							.findViewById(R.id.datetxt);
					holder.imgmess = (ImageView) convertView
							.findViewById(R.id.btnmessnews);

					break;

				// Same steps as the showcase row, for the sponsor view and testspon.
				case 2:

					convertView = mInflater.inflate(
							R.layout.banner_spondum, null);

					LinearLayout testdum2 = (LinearLayout) convertView
							.findViewById(R.id.spondumlin);

					try {
						((LinearLayout) homelesssponsor.getParent()).removeAllViews();
					} catch (Exception e) {

					}

					testdum2.addView(homelesssponsor);

					testspon = testdum2;

					break;

				}

				// Banner rows also get a Holder_news tag with no fields filled; they are skipped
				// by the binding below, so those fields are never read.
				convertView.setTag(holder);

			} else {

				holder = (Holder_news) convertView.getTag();

			}

			if (type == 0 || type == 2) {
			} else {

				// Defaults for missing keys. The reads happen in order, so a missing key leaves
				// itself and every later field at its default: an item with no dateline shows a
				// blank date and keeps width and height at 0, so its thumbnail loads unresized.
				String objectidstr = "";
				String viewtitlestr = "";
				String txtmessstr = "";
				String txtaddstr = "";
				String txtfavstr = "";
				String imagewidthis = "0";
				String imageheightis = "0";
				String datetxtstr = "";
				String aidstring = "";
				String txtlikethis = "false";
				String txtfavthis = "false";

				JSONArray getit;
				JSONObject selecteditemobj;

				try {

					if (currenttype.equals("beauty")) {
						getit = beautynewsarray;
					} else if (currenttype.equals("style")) {
						getit = fashionnewsarray;
					} else if (currenttype.equals("lifestyle")) {
						getit = lifestylenewsarray;
					} else {
						getit = allnewsarray;
					}

					selecteditemobj = getit.getJSONObject(position);

					aidstring = selecteditemobj.getString("aid");
					viewtitlestr = selecteditemobj.getString("title");
					txtaddstr = selecteditemobj.getString("likes");
					txtmessstr = selecteditemobj.getString("comments");
					txtfavstr = selecteditemobj.getString("favorites");
					txtlikethis = selecteditemobj.getString("liked");
					txtfavthis = selecteditemobj.getString("favourited");

					objectidstr = selecteditemobj.getString("object_id");

					datetxtstr = selecteditemobj.getString("dateline");

					imageheightis = selecteditemobj.getString("grid_height");

					imagewidthis = selecteditemobj.getString("grid_width");

				} catch (Exception e) {

				}

				// Icons start dimmed at 0.5 because the holder may be recycled from an item that
				// was liked or favourited.
				holder.imglike.setAlpha(0.5f);
				holder.imgfav.setAlpha(0.5f);
				holder.imgmess.setAlpha(0.5f);

				// An empty dateline leaves the date blank; otherwise it is parsed as a long and
				// formatted by getDate with the dd MMM yyyy pattern.
				holder.viewdate.setText(datetxtstr.equals("") ? "" : getDate(
						Long.parseLong(datetxtstr), "dd MMM yyyy"));

				// Passed through Html.fromHtml so markup and entities in titles show as formatting
				// rather than raw tags.
				holder.viewtitle.setText(Html.fromHtml(viewtitlestr));

				// The comment count's view carries the favorites count as its tag, while the like
				// and favourite icons carry the object_id, or done when the item is already liked
				// or favourited.
				holder.txtmess.setTag(txtfavstr);

				holder.txtmess.setText(txtmessstr);
				holder.txtadd.setText(txtaddstr);

				holder.imglike.setTag(objectidstr);
				holder.imgfav.setTag(objectidstr);

				if (txtlikethis.equals("liked")) {
					holder.imglike.setAlpha(1f);
					holder.imglike.setTag("done");
				}
				if (txtfavthis.equals("favourited")) {
					holder.imgfav.setAlpha(1f);
					holder.imgfav.setTag("done");
				}

				// Both grid sizes must be positive to resize the thumbnail to the server's grid
				// dimensions; otherwise it loads at its own size. The placeholder image shows
				// until loading finishes.
				if (Integer.parseInt(imageheightis) > 0
						&& Integer.parseInt(imagewidthis) > 0) {

					Picasso
							.with(context)
							.load(getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.show_thumbnail&article_id="
									+ aidstring)
							.resize(Integer.parseInt(imagewidthis),
									Integer.parseInt(imageheightis))
							.placeholder(R.drawable.placeholderbe)
							.into(holder.viewicon);

				} else {

					Picasso
							.with(context)
							.load(getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.show_thumbnail&article_id="
									+ aidstring)
							.placeholder(R.drawable.placeholderbe)
							.into(holder.viewicon);
				}
			}

			return convertView;
		}
	}

	/**
	 * Pull-to-refresh task: fetches the first ten items for one type and replaces that type's
	 * list.
	 */
	private class pullrefresh extends AsyncTask<String, String, String> {

		/**
		 * Keeps the type the task was started with, so onPostExecute fills the right list even if
		 * the user switches tab while it runs.
		 */
		String newstype = "";

		@Override
		protected void onPreExecute() {
			isloading = true;
		}

		@Override
		protected String doInBackground(String... newstypearray) {
			String returnstring = "";

			try {
				URL url2;

				newstype = newstypearray[0];

				// The branch only picks the cat parameter; any value other than beauty, style or
				// lifestyle requests cat=all.
				if (newstypearray[0].equals("beauty")) {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset=0&limit=10&type=all&cat=beauty&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);

				} else if (newstypearray[0].equals("style")) {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset=0&limit=10&type=all&cat=style&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);

				} else if (newstypearray[0].equals("lifestyle")) {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset=0&limit=10&type=all&cat=lifestyle&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);


				} else {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset=0&limit=10&type=all&cat=all&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);

				}

				URLConnection http2 = url2.openConnection();

				// Caches are turned off so a refresh returns the server's current first page.
				http2.setDefaultUseCaches(false);
				http2.setUseCaches(false);

				InputStream is = http2.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[50];
				int bytesRead = 0;
				// The body is copied 50 bytes at a time until end of stream, then decoded with the
				// platform default charset.
				while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, bytesRead);
				}

				returnstring = new String(out.toByteArray());
				is.close();
				bis.close();

			} catch (IOException e) {
			}
			// After an IOException this is the empty string; parsing it in onPostExecute throws
			// JSONException, so the lists and offsets stay as they were.
			return returnstring;
		}

		@Override
		protected void onPostExecute(String managerData) {

			// Stops the pull indicator first, so it ends whether or not the response parses.
			newsview.onRefreshComplete();

			try {

				JSONObject myObj2 = new JSONObject(managerData);
				JSONArray array2 = myObj2.getJSONArray("data");

				// A successful refresh replaces the category's array instead of appending to it.
				// If "data" is empty, the array stays empty with no banner rows.
				// Refresh fetched offset 0 with limit 10, so the next page starts at 10. After
				// one scroll load the offset is 20, and so on. A failed refresh keeps both the
				// list and its offset.
				if (newstype.equals("beauty")) {
					beautynewsarray = new JSONArray();
					beautyoffset = 10;
				} else if (newstype.equals("style")) {
					fashionnewsarray = new JSONArray();
					fashionoffset = 10;
				} else if (newstype.equals("lifestyle")) {
					lifestylenewsarray = new JSONArray();
					lifestyleoffset = 10;
				} else {
					allnewsarray = new JSONArray();
					alloffset = 10;
				}

				for (int i = 0; i < array2.length(); i++) {
					if (newstype.equals("beauty")) {
						try {
							// Before the first article goes into an empty list, the two
							// placeholders take indices 0 and 1, so articles start at index 2 and
							// the banner rows show at the top.
							if (beautynewsarray.length() == 0) {
								beautynewsarray.put(0, new JSONObject("{aid:'sponads'}"));

								beautynewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}

						} catch (Exception e) {
						}

						beautynewsarray.put(array2.get(i));
					} else if (newstype.equals("style")) {
						try {
							if (fashionnewsarray.length() == 0) {
								fashionnewsarray.put(0, new JSONObject("{aid:'sponads'}"));

								fashionnewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}
						} catch (Exception e) {
						}
						fashionnewsarray.put(array2.get(i));
					} else if (newstype.equals("lifestyle")) {
						try {
							if (lifestylenewsarray.length() == 0) {
								lifestylenewsarray.put(0, new JSONObject("{aid:'sponads'}"));
								lifestylenewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}
						} catch (Exception e) {
						}
						lifestylenewsarray.put(array2.get(i));
					} else {
						try {
							if (allnewsarray.length() == 0) {
								allnewsarray.put(0, new JSONObject("{aid:'sponads'}"));
								allnewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}
						} catch (Exception e) {
						}
						allnewsarray.put(array2.get(i));
					}
				}

				// Setting the adapter again makes the grid rebuild its rows from the replaced list
				// object.
				newsview.getRefreshableView().setAdapter(
						allnewsadapter);

			} catch (JSONException e) {

			}

			// Cleared after both success and parse failure, so scrolling can start new loads
			// again.
			isloading = false;
		}
	}

	/**
	 * Load-more task: fetches the next ten items for one type from that type's offset and appends
	 * them; tab switches, the restore in onActivityCreated and the scroll listener all start it.
	 */
	private class getnewsbytype extends AsyncTask<String, String, String> {

		String newstype = "";

		@Override
		protected void onPreExecute() {

			isloading = true;

		}

		@Override
		protected String doInBackground(String... newstypearray) {

			String returnstring = "";
			URL url2;
			InputStream is;
			try {

				newstype = newstypearray[0];

				if (newstypearray[0].equals("beauty")) {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset="
									+ beautyoffset
									+ "&limit=10&type=all&cat=beauty&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);
					// The offset advances as soon as the URL is built, before any response, so two
					// tasks started back to back ask for consecutive pages, such as offset 10 then
					// 20.
					beautyoffset = beautyoffset + 10;
				} else if (newstypearray[0].equals("style")) {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset="
									+ fashionoffset
									+ "&limit=10&type=all&cat=style&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);
					fashionoffset = fashionoffset + 10;
				} else if (newstypearray[0].equals("lifestyle")) {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset="
									+ lifestyleoffset
									+ "&limit=10&type=all&cat=lifestyle&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);
					lifestyleoffset = lifestyleoffset + 10;

				} else {

					url2 = new URL(
							getResources().getString(R.string.server_add)
									+ "/api.php?mod=article.get_more_grids&offset="
									+ alloffset
									+ "&limit=10&type=all&cat=all&mobile_app=yes&"
									+ MainActivity2.postparam + "&token="
									+ MainActivity2.devicetoken);
					alloffset = alloffset + 10;
				}

				URLConnection http2 = url2.openConnection();
				is = http2.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[50];
				int bytesRead = 0;
				while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, bytesRead);
				}

				returnstring = new String(out.toByteArray());
				is.close();
				bis.close();

			} catch (Exception e) {
				// Any failure, from building the URL to reading the body, is logged and leaves the
				// empty string, which onPostExecute cannot parse, so nothing is appended.
				Log.d("newsjson error", "Error: " + e);
			}

			return returnstring;
		}

		@Override
		protected void onPostExecute(String result) {

			try {

				JSONObject currentobj2 = new JSONObject(result);

				JSONArray temparray = currentobj2.getJSONArray("data");

				// Articles are appended in server order after any existing entries; an empty data
				// array adds nothing, not even placeholders.
				for (int i = 0; i < temparray.length(); i++) {
					if (newstype.equals("beauty")) {
						try {
							if (beautynewsarray.length() == 0) {
								beautynewsarray.put(0, new JSONObject("{aid:'sponads'}"));

								beautynewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}

						} catch (Exception e) {
						}

						beautynewsarray.put(temparray.get(i));
					} else if (newstype.equals("style")) {
						try {
							if (fashionnewsarray.length() == 0) {
								fashionnewsarray.put(0, new JSONObject("{aid:'sponads'}"));

								fashionnewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}
						} catch (Exception e) {
						}
						fashionnewsarray.put(temparray.get(i));
					} else if (newstype.equals("lifestyle")) {
						try {
							if (lifestylenewsarray.length() == 0) {
								lifestylenewsarray.put(0, new JSONObject("{aid:'sponads'}"));
								lifestylenewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}
						} catch (Exception e) {
						}
						lifestylenewsarray.put(temparray.get(i));
					} else {
						try {
							if (allnewsarray.length() == 0) {
								allnewsarray.put(0, new JSONObject("{aid:'sponads'}"));
								allnewsarray.put(1, new JSONObject("{aid:'rosads'}"));
							}
						} catch (Exception e) {
						}
						allnewsarray.put(temparray.get(i));
					}
				}

				// Redraws the grid so the appended rows appear; this runs even when newstype is
				// not the tab now shown, in which case the visible rows are unchanged.
				allnewsadapter.notifyDataSetChanged();

			} catch (JSONException e) {

				e.printStackTrace();
			}

			// Reset on both paths so the next scroll past the threshold can start another load.
			isloading = false;

		}
	}

}
