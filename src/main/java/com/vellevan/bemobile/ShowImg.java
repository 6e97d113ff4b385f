/*
 * Shows one image full screen in a zoomable GestureImageView, loaded by Picasso from the "imgurl"
 * intent extra, with a spinner that is hidden once loading succeeds. After success the view is
 * redrawn 100 ms later. allshow points to the open viewer until it is destroyed.
 */
package com.vellevan.bemobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.polites.android.GestureImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ShowImg extends Activity {

	public static ShowImg allshow;
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showimg);
        allshow = this;
        String imgurl=getIntent().getStringExtra("imgurl");
        final GestureImageView gimg = (GestureImageView) findViewById(R.id.image);
        final ProgressBar spro=(ProgressBar)findViewById(R.id.progressimg);
        spro.setVisibility(View.VISIBLE);
        String newurl;
        // The check looks anywhere in the string, not only at the start. A relative path such as
        // "/a.jpg" becomes server_add followed by "/a.jpg".
        if(!imgurl.contains("http://") && !imgurl.contains("https://")){
        	newurl=getResources().getString(R.string.server_add)+imgurl; 
        }else{
        	newurl=imgurl;
        }
        Picasso.with(getBaseContext()).load(newurl).into(gimg, new Callback() {

			@Override
			public void onError() {
				
			}

			@Override
			public void onSuccess() {
				 Runnable r = new Runnable() {
			            public void run() {
			            	gimg.redraw();
			            }
			        };

			        new Handler().postDelayed(r, 100);
			        if(spro.getVisibility()==View.VISIBLE){
		        		 spro.setVisibility(View.GONE);
		        	}
			}
        });
    }

    @Override
    protected void onDestroy() {
        if (allshow == this) {
            allshow = null; // the closed viewer, its views and picture can be freed
        }
        super.onDestroy();
    }
}
