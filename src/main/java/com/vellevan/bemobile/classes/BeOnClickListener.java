/*
 * Routes every click to one behaviour chosen by an action string fixed at construction. Popup
 * actions drive the WebView of a PopupActivity: close, back, forward, reload, or hand the current
 * page to an outside viewer. Main actions load a URL from string resources into the MainActivity
 * WebView, call changeMenuFrame, swap and resize the header logo, then call closeMenu; two more
 * open the left drawer or scroll to the top. An action matching no branch makes the click do
 * nothing.
 */
package com.vellevan.bemobile.classes;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.vellevan.bemobile.MainActivity;
import com.vellevan.bemobile.PopupActivity;
import com.vellevan.bemobile.R;

public class BeOnClickListener implements OnClickListener {
	/**
	 * Host screen; each branch casts it to the activity type its action prefix names, so a
	 * mismatched pair fails with ClassCastException on click.
	 */
	private Activity activity;
	/**
	 * Selects the branch in onClick; never changes after construction.
	 */
	private String action;
	
	public BeOnClickListener(Activity activity, String action){
		this.activity = activity;
		this.action = action;
	}

	public void onClick(View v) {
		
		// Display density, read on every click though only the notice and home branches use it to
		// turn dp into pixels.
		float scale = this.activity.getResources().getDisplayMetrics().density;

		if(action == "PopupActivity_close"){
			this.activity.finish();
			
		}else if(action == "PopupActivity_previous"){
			((PopupActivity) this.activity).webView.goBack();
			
		}else if(action == "PopupActivity_next"){
			((PopupActivity) this.activity).webView.goForward();
		
		}else if(action == "PopupActivity_refresh"){
			((PopupActivity) this.activity).webView.reload();
			
		}else if(action == "PopupActivity_browser"){
			// Hands the page currently shown in the popup WebView to whatever app handles
			// ACTION_VIEW for that URI.
			String url = ((PopupActivity) this.activity).webView.getUrl();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			this.activity.startActivity(intent);
			
		/* -----------------------------------------------------------------------
		 * MainActivity
		 * -----------------------------------------------------------------------
		 */
			
		}else if(action == "MainActivity_news"){
			
			// Each menu branch keeps the same order: load the page, update the menu frame, restyle
			// the header logo, close the menu last; only the URL resource, frame argument,
			// drawable and size differ.
			String _url = this.activity.getResources().getString(R.string.url_new);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame();
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.header_news);
						
			// These sizes are raw pixels, not dp, so the logo keeps 134 by 31 physical pixels on
			// every screen density; setLayoutParams is needed after changing the fields so the
			// view lays itself out again.
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			lan.width = 134;
			lan.height = 31;
		    img_head_logo.setLayoutParams(lan);
				    
			((MainActivity) this.activity).closeMenu();
						
		}else if(action == "MainActivity_blog"){
			
			// Blog differs from news in passing "brown" to changeMenuFrame instead of calling it
			// without arguments.
			String _url = this.activity.getResources().getString(R.string.url_blog);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame("brown");
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.header_blog);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			lan.width = 134;
			lan.height = 31;
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();
						
		}else if(action == "MainActivity_forum"){
			
			// Forum passes "forum_pink" to changeMenuFrame and uses a wider logo.
			String _url = this.activity.getResources().getString(R.string.url_forum);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame("forum_pink");
		    
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.header_forum);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			lan.width = 172;
			lan.height = 31;
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();
						
		}else if(action == "MainActivity_inbox"){
			
			String _url = this.activity.getResources().getString(R.string.url_inbox);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame();
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.header_inbox);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			lan.width = 172;
			lan.height = 31;
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();
					
		}else if(action == "MainActivity_profile"){
			
			String _url = this.activity.getResources().getString(R.string.url_profile);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame();
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.header_profile);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			// Widths grow with the header drawable: 204 here, 330 for favourites, still in raw
			// pixels.
			lan.width = 204;
			lan.height = 31;
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();
					
		}else if(action == "MainActivity_favourite"){
			
			String _url = this.activity.getResources().getString(R.string.url_fav);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame();
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.header_favorite);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			lan.width = 330;
			lan.height = 31;
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();

		}else if(action == "MainActivity_notice"){
			
			String _url = this.activity.getResources().getString(R.string.url_notice);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame();
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.logo);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			// Converts 50 by 40 dp to pixels, rounding to nearest: at density 1.5, 50*1.5+0.5 =
			// 75.5 truncates to 75 and 40*1.5+0.5 = 60.5 to 60.
			lan.width = (int)(50 * scale + 0.5f);
			lan.height = (int)(40 * scale + 0.5f);
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();

		}else if(action == "MainActivity_home"){
			
			// Home shares the notice branch's logo drawable and size; only the URL resource
			// differs.
			String _url = this.activity.getResources().getString(R.string.url_main);
			((MainActivity) this.activity).webview.loadUrl(_url);
			((MainActivity) this.activity).changeMenuFrame();
			
			ImageButton img_head_logo = (ImageButton) this.activity.findViewById(R.id.Bheader_logo);
			img_head_logo.setBackgroundResource(R.drawable.logo);
						
			ViewGroup.LayoutParams lan = img_head_logo.getLayoutParams();
			lan.width = (int)(50 * scale + 0.5f);
			lan.height = (int)(40 * scale + 0.5f);
		    img_head_logo.setLayoutParams(lan);
		    
			((MainActivity) this.activity).closeMenu();

		}else if(action == "MainActivity_trigger_menu"){
			((MainActivity) this.activity).mSlidingMenu.toggleLeftDrawer();
		
		}else if(action == "MainActivity_scroll_top"){
			// Animates the WebView's scrollY property from its current offset to 0 over 400 ms, so
			// the page glides to the top rather than jumping.
			ObjectAnimator anim = ObjectAnimator.ofInt(((MainActivity) this.activity).webview, "scrollY",  ((MainActivity) this.activity).webview.getScrollY(), 0);
			anim.setDuration(400);
			anim.start();
		
			
		/* -----------------------------------------------------------------------
		 * preSiteActivity
		 * -----------------------------------------------------------------------
		 */
		
		}else if(action == "PreSiteActivity_close"){
			// Same handling as PopupActivity_close, for the pre-site screen.
			this.activity.finish();
			
		}
	}

}
