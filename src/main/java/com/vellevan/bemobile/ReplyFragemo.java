package com.vellevan.bemobile;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Reply to a forum thread or quote of one post (back stack "detailreply" or "quotemessage").
 * Placeholder: only the members other classes call.
 */
public class ReplyFragemo extends Fragment {

	/** Text of the quoted post; also set from the page through the "Android" bridge. */
	static String quomes = "";
	static String tid = "";
	static String fid = "";
	/** Body typed so far in the thread's comment field. */
	static String messbody = "";
	/** Nickname of the quoted post's author. */
	static String touserid = "";
	static String dateline = "";
	static String nickname = "";
	static String pid = "";
	/** The thread page to come back to. */
	static ForumpostFrag fragtemp;

	/** A picture picked from the gallery (MainActivity2.onActivityResult, request 0). */
	static void setimguri(Uri uri) {
	}

	/** A picture taken with the camera (MainActivity2.onActivityResult, request 1). */
	static void setimg() {
	}
}
