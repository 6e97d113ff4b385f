package com.vellevan.bemobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellevan.bemobile.classes.BeOnClickListener;

/**
 * Full-screen pre-site page, the "url" extra from the check_presite answer, with a button that
 * closes it.
 */
public class PreSiteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presite);

		String url = getIntent().getExtras().getString("url");

		WebView webView = (WebView) findViewById(R.id.presiteweb);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		findViewById(R.id.presiteclose).setOnClickListener(new BeOnClickListener(this, "PreSiteActivity_close"));
	}
}
