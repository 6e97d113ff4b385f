/*
 * A plain holder of view references for list rows. Each adapter fills only the fields its own row
 * layout needs and stores the holder in the row's tag for reuse.
 */
package com.vellevan.bemobile;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class ViewHolder {
	ImageView	viewicon, usericon;
	TextView viewtitle, viewdesc, viewdate, topbar,  txtfav;
	TextView editblog,delblog, txtmess, txtadd,username;
	LinearLayout viewlin, normallin;
	RelativeLayout normalrel;
	
	WebView webblog;
	ImageView imgfav, imglike;
	PublisherAdView hlros, sponpub, rospub, superpub;
	
}
