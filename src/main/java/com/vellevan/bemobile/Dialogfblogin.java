/*
 * Loads a URL in a JavaScript-enabled WebView inside a title-less dialog, with a progress bar that
 * shows until a page finishes. When navigation reaches a URL containing the close_popup path, the
 * dialog is dismissed. Then, by the type given to newInstance, either BodyFrag.fblog or
 * BlogbodyFrag.fblog is called.
 */
package com.vellevan.bemobile;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class Dialogfblogin extends DialogFragment{
	/**
	 * Static copies. onCreate reloads both from the arguments, so the last created dialog's values
	 * are the ones the WebView client reads.
	 */
	static String url,type;
	public static Dialogfblogin newInstance(String url,String type) {
		Dialogfblogin df = new Dialogfblogin();
        Bundle args = new Bundle();
        args.putString("url", url);
        // The url and type travel in the arguments and survive recreation; the static type alone does not.
        Dialogfblogin.type=type;
        args.putString("type", type);
        df.setArguments(args);
        return df;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url=getArguments().getString("url");
		type=getArguments().getString("type");
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fblogin,container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WebView fblogin=(WebView)v.findViewById(R.id.fbloginweb);
		fblogin.getSettings().setJavaScriptEnabled(true);
        fblogin.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        fblogin.getSettings().setSupportMultipleWindows(true);
        final ProgressBar fbloading=(ProgressBar)v.findViewById(R.id.fbloading);
        fbloading.setVisibility(View.VISIBLE);
		// Divides before multiplying. A 1080 px wide screen gives 1080/10*9 = 972, and 1920 px
		// tall gives 1920/10*8 = 1536.
		fblogin.getLayoutParams().width=this.getResources().getDisplayMetrics().widthPixels/10*9;
		fblogin.getLayoutParams().height=this.getResources().getDisplayMetrics().heightPixels/10*8;
        fblogin.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		fbloading.setVisibility(View.GONE);
        	}
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		if(url.contains("facebook.com/plugins/close_popup.php")){
        			Dialogfblogin.this.getDialog().dismiss();
        			try{
        				// Compared case-sensitively. Any other type only dismisses, and exceptions
        				// from the callbacks are swallowed.
        				if(type.equals("news")){
        					BodyFrag.fblog();
        				}else{
        					if(type.equals("blog")){
        						BlogbodyFrag.fblog();
        					}
        				}
        			}catch(Exception e){
        				
        			}
        		}
        		// Returning false lets the WebView load every URL itself, the close URL included.
        		return false;
        	}
        });
        fblogin.loadUrl(url);
		return v;
	}

}
