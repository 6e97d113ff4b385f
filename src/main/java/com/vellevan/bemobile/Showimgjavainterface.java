package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The "Android" bridge of the news, blog and forum post pages.
 */
public class Showimgjavainterface {
    Context mContext;
    WebView webc;

    /** Instantiate the interface and set the context */
    Showimgjavainterface(Context c, WebView wbs) {
        mContext = c;
        webc = wbs;
    }

    /** Opens a picture of the page full screen in ShowImg. */
    @JavascriptInterface
    public void showimg(String imgurl) {

       Intent i = new Intent(mContext, ShowImg.class);
       i.putExtra("imgurl", imgurl);
       mContext.startActivity(i);
    }

    /** Receives the text of a quoted forum post (ForumpostFrag) for the reply page. */
    @JavascriptInterface
    public void getinn(String quomes) {
       ReplyFragemo.quomes = quomes;
    }

}
