/*
 * Holds package-visible references to four text views, an image view and a progress bar, with no
 * behaviour.
 */
package com.vellevan.bemobile;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Holder_bds {
	
		TextView username;
		ImageView viewicon;
		TextView addreq;
		TextView rejreq;
		TextView delfd;
		ProgressBar reqprog;
	
}
