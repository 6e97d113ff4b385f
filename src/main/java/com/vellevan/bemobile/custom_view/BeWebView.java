/*
 * Hides a header bar in the host activity when the page scrolls down and shows it on scrolling up
 * or reaching the top. Direction is acted on at most once per 300 ms, reaching the top at any
 * time; curshow and curhide stop the bar being animated twice the same way.
 */
package com.vellevan.bemobile.custom_view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.vellevan.bemobile.R;

/**
 * WebView that shows or hides the activity's action bar while scrolling
 */
public class BeWebView extends WebView {
	
	/**
	 * Time in ms when a scroll was last handled; zero lets the first scroll through.
	 */
	protected long last_runtime = 0l;
	/**
	 * 1 after the bar was last shown; every show sets curhide to 0 and every hide sets curshow to
	 * 0.
	 */
	public int curshow = 0;
	public int curhide = 0;
	private Activity activity;

	public BeWebView(Context context) {
		super(context);
	}
	
	public BeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must be called before the first scroll, since onScrollChanged looks up the bar through this
	 * activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		FrameLayout actionlin =  (FrameLayout) activity.findViewById(R.id.actionlin);
		
		boolean scroll_show;
		
		long runtime = System.currentTimeMillis();
		
		// react to scroll direction at most once every 300 ms
		if(this.last_runtime + 300 <= runtime){
			scroll_show = true;
		}else{
			scroll_show = false;
		}
		
		if(scroll_show == true){
			TranslateAnimation anim ;
			
			if(t <= 0){	// is top
				
				if (this.curshow == 0) {
					this.curshow = 1;
					anim = new TranslateAnimation(0, 0, -150, 0);
					anim.setFillAfter(true);
					anim.setDuration(50);
					actionlin.startAnimation(anim);
					actionlin.setVisibility(View.VISIBLE);
					this.curhide = 0;
				}
				
			}else if(t > oldt){
				if (this.curhide == 0) {
					this.curhide = 1;
					anim = new TranslateAnimation(0, 0, 0, -150);
					anim.setFillAfter(true);
					anim.setDuration(50);
					actionlin.startAnimation(anim);
					actionlin.setVisibility(View.GONE);
					this.curshow = 0;
				}
				
			}else if(t < oldt){
				if (this.curshow == 0) {
					this.curshow = 1;
					anim = new TranslateAnimation(0, 0, -150, 0);
					anim.setFillAfter(true);
					anim.setDuration(50);
					actionlin.startAnimation(anim);
					actionlin.setVisibility(View.VISIBLE);
					this.curhide = 0;
				}
				
			}
			
			// Stamped only on handled scrolls: stamp 1000 means a scroll at 1200 takes the else
			// branch, one at 1300 is handled.
			this.last_runtime = System.currentTimeMillis();
		}else{
			
			if(t <= 0 && this.curshow == 0){
				this.curshow = 1;
				TranslateAnimation anim = new TranslateAnimation(0, 0, -150, 0);
				anim.setFillAfter(true);
				anim.setDuration(50);
				actionlin.startAnimation(anim);
				actionlin.setVisibility(View.VISIBLE);
				this.curhide = 0;
			}
		}
	}
}
