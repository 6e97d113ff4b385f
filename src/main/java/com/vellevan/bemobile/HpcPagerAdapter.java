/*
 * Supplies ViewPager pages built from the static MainFrag.indexarray, one page for each JSON
 * entry. instantiateItem inflates a layout and fills it with an ad view when the entry's label is
 * ADVERTISEMENT. Otherwise it adds an image button whose picture Picasso loads from the cover
 * server and whose tap opens PopupActivity with the entry's link. Pages are added to and removed
 * from the pager directly, and the page view itself serves as the key object. The retry counter is
 * shared by every ad page this adapter creates.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class HpcPagerAdapter extends PagerAdapter {
	private Context context;
	/**
	 * Counts reloads across all ad pages of this adapter, so together they retry at most 10 times
	 * after failures other than no fill.
	 */
	int retry = 0;
	int currenthpc = 1;
	Boolean hpcrun = false;
	FragmentActivity mActivity;

	public HpcPagerAdapter(FragmentActivity activity, Context context) {
		this.mActivity = activity;
		this.context = context;
	}

	private View.OnClickListener ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag holds the entry's link, set when the button is built.
			String txt = (String) v.getTag();
			Log.i("emploghppc", txt);
			final Bundle b = new Bundle();
			b.putString("url", txt);
			Intent intent = new Intent(context, PopupActivity.class);
			intent.putExtras(b);
			context.startActivity(intent);
		}
	};

	@Override
	public int getCount() {
		// one page for each entry of indexarray, the only list that instantiateItem reads
		return MainFrag.indexarray.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// return view pager layout as a page
		Log.i("emploghpc", "ddd");
		final View view = mActivity.getLayoutInflater().inflate(R.layout.fragment_hpcover, null);
		final LinearLayout lin;
		final LinearLayout hpclay;
		lin = (LinearLayout) view.findViewById(R.id.mainhpclin);
		hpclay = (LinearLayout) view.findViewById(R.id.hpclayout);
		try {
			// A missing key throws into the catch below, which leaves the page empty but still
			// adds it to the pager.
			JSONObject cover = MainFrag.indexarray.get(position);
			if (cover.getString("label").equals("ADVERTISEMENT")) {
			
				final PublisherAdView adView = new PublisherAdView(mActivity.getBaseContext());

				adView.setAdUnitId("/NETWORK_CODE/" + cover.getString("remark"));
				adView.setAdSizes(AdSize.SMART_BANNER, new AdSize(296, 123));

				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						Log.i("emploghpc", errorCode + "dd");
						// error code 3 means no ad to fill; do not retry
						if (errorCode == 3) {

							return;
						}
						if (retry < 10) {
							adView.loadAd(new PublisherAdRequest.Builder().build());
							retry++;
						}

					}

					@Override
					public void onAdLoaded() {
						Log.i("emploghppc", "success");
						// A successful ad load marks MainFrag as inited only when it is not yet
						// inited and no news has been loaded.
						if (MainFrag.inited == false && MainFrag.newsarray.length() == 0) {
							MainFrag.inited = true;

						}

					}
				});
				adView.setFocusable(false);
				hpclay.addView(adView);

				adView.loadAd(new PublisherAdRequest.Builder().build());

			} else {
				Log.i("emploghppc", cover.getString("content"));
				Log.i("emploghppc", cover.getString("link"));
				ImageButton img = new ImageButton(mActivity.getBaseContext());
				Picasso.with(context)
						.load(context.getResources().getString(R.string.server_cover) + cover.getString("content"))
						.placeholder(R.drawable.coverbanner).into(img);
				img.setBackgroundColor(Color.rgb(238, 238, 238));
				img.setOnClickListener(ClickListener);
				img.setTag(cover.getString("link"));
				img.setId(position);
				hpclay.addView(img);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		((ViewPager) container).addView(view);
		// The same view is added to the pager and returned, which is what lets isViewFromObject
		// match it by identity.
		return view;
	}

	// Destroy the item from the ViewPager
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
