/*
 * Bundles package-visible references to text views and image views so other code can set them
 * together; it has no methods.
 */
package com.vellevan.bemobile;

import android.widget.ImageView;
import android.widget.TextView;

public class Holder_blog {
	
		TextView username;
		TextView viewdate;
		
		TextView viewtitle;
		
		ImageView usericon;
		ImageView viewicon;
		TextView txtadd;
		 TextView txtmess;
		ImageView imglike;
		ImageView imgmess;
		ImageView imgfav;
}
