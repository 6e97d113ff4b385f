package com.vellevan.bemobile;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Blog editor (back stack "newblogfrag"). Placeholder: only the members other classes call.
 */
public class NewBlogFrag extends Fragment {

	/** HTML of the blog being edited, handed over by NewBlogpreviewFrag. */
	static String callbwebstr = "";

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
	}
}
