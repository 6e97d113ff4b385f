/*
 * Shows a WebView with JavaScript and DOM storage turned on and loads the URL held in the static
 * MainActivity2.weburl. That field is read only once, when the view is created, so it must be set
 * before this fragment is shown.
 */
package com.vellevan.bemobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebFrag extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        WebView myWebView = (WebView) rootView.findViewById(R.id.contentweb);
                WebSettings webSettings = myWebView.getSettings();
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptEnabled(true);
                myWebView.loadUrl(MainActivity2.weburl);

        return rootView;

   }
}
