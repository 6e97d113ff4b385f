/*
 * Holds package-visible references to text views, an image view and three ad views, so other code
 * can fill them together; it contains no logic.
 */
package com.vellevan.bemobile;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class Holder_forumthread {
	
		TextView username;
		TextView viewdate;
		TextView createdate;
		TextView viewtitle;
		PublisherAdView forumshowcase;
		PublisherAdView hlros;
		PublisherAdView superpub;
		ImageView viewicon;
		TextView txtadd;
		 TextView txtmess;
	
}
