/*
 * Exposes three methods to JavaScript in a WebView: resizeweb sets the view's height from a dp
 * value and reveals its LinearLayout parent, showimg opens ShowImg with the given image URL, and
 * getinn stores a string in the static ReplyFragemo.quomes. Only methods marked
 * @JavascriptInterface are callable from page script.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebAppInterface {
    Context mContext;
    WebView webc;
    /** Instantiate the interface and set the context */

    WebAppInterface(Context c, WebView wbs) {
        mContext = c;
        webc = wbs;
    }

    @JavascriptInterface
    public void resizeweb(String newheight) {
    	  // enforce a minimum of 30 dp
    	  if(Integer.parseInt(newheight) < 30){
    		  newheight = "30"; 
    	  }
    	  float multiplier = mContext.getResources().getDisplayMetrics().density;
    	  // For example, "20" is raised to 30 and on a density-2.0 screen becomes 60 px; the cast
    	  // drops any fractional pixels.
    	  final int setheight = (int)(Integer.parseInt(newheight) * multiplier);
    	  // JS calls come on the bridge's thread; views are changed on the main thread
    	  webc.post(new Runnable() {
    	      public void run() {
    	          webc.getLayoutParams().height=setheight;
    	          LinearLayout linlay = (LinearLayout)webc.getParent();
    	          linlay.setVisibility(View.VISIBLE);
    	      }
    	  });
    }

    @JavascriptInterface
    public void showimg(String imgurl) {
        
       Intent i = new Intent(mContext, ShowImg.class);
       i.putExtra("imgurl", imgurl);
       mContext.startActivity(i);
    }
    
    @JavascriptInterface
    public void getinn(String quomes) {
       ReplyFragemo.quomes = quomes;
    }
    
}
