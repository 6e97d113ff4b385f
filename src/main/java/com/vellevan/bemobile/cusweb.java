/*
 * WebView subclass that swaps the keyboard input connection for a MyCustomInputConnection and
 * reports every key press as unhandled.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class cusweb extends WebView{
	MyCustomInputConnection c;
	public cusweb(Context context) {
		super(context);
	}
	public cusweb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public cusweb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public cusweb(Context context, AttributeSet attrs, int defStyle,boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}
	
	/**
	 * super still fills outAttrs; the initial selection start is then set to 0, and a
	 * MyCustomInputConnection on this view is returned in place of WebView's own.
	 */
	@Override 
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		super.onCreateInputConnection(outAttrs);
		outAttrs.initialSelStart = 0;
		Log.i("empldjisa","dsadsa3");
		return new MyCustomInputConnection(this, false);
	}
	
	/**
	 * Returns false without calling super, so WebView's own key-down handling never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("emplofhisa","Dasdas");
		return false;
	}
}
