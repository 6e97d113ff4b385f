/*
 * Groups package-visible references to text views, a web view, image views and an ad view, which
 * other code fills in; it has no methods or logic of its own.
 */
package com.vellevan.bemobile;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class Holder_Forumpost {
       PublisherAdView forumshowcase;
       TextView viewdesc;
	
		TextView username;
        TextView viewreplytxt;
        TextView pdate;
	
		TextView viewtitle;
		WebView webblog;
		ImageView usericon;
		ImageView viewicon;
		TextView txtadd;
		 TextView txtmess;
		ImageView imglike;
		ImageView imgfav;
}
