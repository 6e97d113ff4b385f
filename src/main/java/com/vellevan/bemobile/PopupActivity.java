package com.vellevan.bemobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellevan.bemobile.classes.BeOnClickListener;

/**
 * In-app browser for the page named by the "url" extra. Its bar closes it, steps back and
 * forward, reloads, and hands the page to another app; BeOnClickListener does the work and
 * reads webView, which is therefore public.
 */
public class PopupActivity extends Activity {

	public WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);

		// The sign-up page hands the new account over through Logininterface. Cleared here so only
		// a page shown in this popup can leave it set.
		MainActivity2.regusername = null;

		String url = getIntent().getExtras().getString("url");

		webView = (WebView) findViewById(R.id.popupweb);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links keep loading in this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new Logininterface(this, webView), "Android");
		webView.loadUrl(url);

		findViewById(R.id.popupclose).setOnClickListener(new BeOnClickListener(this, "PopupActivity_close"));
		findViewById(R.id.popupprevious).setOnClickListener(new BeOnClickListener(this, "PopupActivity_previous"));
		findViewById(R.id.popupnext).setOnClickListener(new BeOnClickListener(this, "PopupActivity_next"));
		findViewById(R.id.popuprefresh).setOnClickListener(new BeOnClickListener(this, "PopupActivity_refresh"));
		findViewById(R.id.popupbrowser).setOnClickListener(new BeOnClickListener(this, "PopupActivity_browser"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After a sign-up the new user is logged in once the popup is closed, when MainActivity2
		// is in front again.
		if (isFinishing() && MainActivity2.regusername != null) {
			MainActivity2.reglog();
		}
	}
}
