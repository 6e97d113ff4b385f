package com.vellevan.bemobile;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * New private message or new forum thread (back stack "newmessage"). Placeholder: only the
 * members other classes call.
 */
public class NewmessageFragemo extends Fragment {

	/** Recipient's nickname, or "" for a free recipient or a thread. */
	static String touserid = "";
	/** "message" or "forum". */
	static String type = "";
	/** Forum of a new thread, or "". */
	static String fid = "";

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
	}
}
