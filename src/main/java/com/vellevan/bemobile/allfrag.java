/*
 * Shared base for the app's fragments: it formats epoch-second timestamps, downloads profile
 * pictures on background tasks and centre-crops them into ImageViews, sends form data by HTTP GET
 * or POST, logs long strings in chunks, and shows a share/copy/like popup. getads starts a
 * caller-supplied thread, then creates each ad view hidden and starts loading it. Ad load and
 * failure callbacks raise the static counter allads through adscount, which wakes that thread with
 * notifyAll on its monitor once three callbacks have been counted. The ad views and the counter
 * are static, so every subclass instance sees the same objects.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

abstract class allfrag extends Fragment{
	/**
	 * Static ad views assigned by getads; they are null until getads has run, and each later call
	 * replaces them with new instances.
	 */
	static PublisherAdView superdummy;
	static PublisherAdView spondummy;
	static PublisherAdView rosdummy;
	static PublisherAdView homelessrightshowcase;
	static PublisherAdView homelesssponsor;
	static PublisherAdView homelesssuperbanner;
	static PublisherAdView forumshowcase;
	static PublisherAdView forumros;
	/**
	 * homelessrightshowcase2 and homelesssuperbanner2 are created hidden in getads next to the ad
	 * views.
	 */
	static WebView homelessrightshowcase2;
	static WebView homelesssponsor2;
	static WebView homelesssuperbanner2;
	/**
	 * Counts ad load and failure callbacks across all ad views. Nothing here resets it, so once it
	 * reaches 3 every later callback calls notifyAll again.
	 */
	static int allads;
	/**
	 * Treats time as Unix seconds and multiplies by 1000 for milliseconds, then formats in Hong
	 * Kong time with English names; e.g. time 0 with pattern "yyyy-MM-dd HH:mm" gives "1970-01-01
	 * 08:00", since Hong Kong is UTC+8. An invalid pattern makes SimpleDateFormat throw, and the
	 * method then returns an empty string.
	 */
	protected String getDate(long time, String pattern) {
		String datestr="";
		try{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time * 1000);
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern,Locale.ENGLISH);
			Date date = cal.getTime();
			dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
			datestr = dateFormat.format(date);
		}catch (Exception e) {
			datestr="";
		}
		return datestr;
	}
	
	/**
	 * Same download and crop as downloadprofilepic, but gated on MainActivity2.devicetoken: when
	 * devicetoken == "" holds, the task cancels itself in the constructor and again in
	 * onPreExecute, and onPostExecute leaves the image as it is.
	 */
	protected class downloadprofilepic2 extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public downloadprofilepic2(ImageView bmImage) {
			this.bmImage = bmImage;
			if(MainActivity2.devicetoken == ""){
				Log.i("emplogdjsalkdas","canceled");
				cancel(true);
			}else{
				Log.i("emplogdjsalkdas","true1");
			}
		}

		/**
		 * Shows the profilepic placeholder drawable while the download runs.
		 */
		protected void onPreExecute() {
			if(MainActivity2.devicetoken == ""){
				cancel(true);
				Log.i("emplogdjsalkdas","cancel2");
			}else{
				bmImage.setImageResource(R.drawable.profilepic);
				Log.i("emplogdjsalkdas","true2");
			}
		}

		/**
		 * Uses urls[0] only; any failure, such as a bad URL, a network error or undecodable data,
		 * is logged and yields null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			try {
				// Centre-crops to a square whose side is the shorter edge: for a 400x300 image the
				// left offset is 400/2 - 300/2 = 50, giving the 300x300 square that starts at
				// x=50. A null result throws inside this try and is swallowed, and the null check
				// below then skips setting the image.
				if (result.getWidth() >= result.getHeight()){
					result = Bitmap.createBitmap(
							result,
							result.getWidth()/2 - result.getHeight()/2,
							0,
							result.getHeight(),
							result.getHeight()
							);  
				}
				else{
					// Portrait case: for 300x500 the top offset is 500/2 - 300/2 = 100, giving the
					// 300x300 square that starts at y=100.
					result = Bitmap.createBitmap(
							result,
							0,
							result.getHeight()/2 - result.getWidth()/2,
							result.getWidth(),
							result.getWidth()
							);  
				}
			} catch (Exception e) {
			}
			// The token is checked again after the download; when the check matches, the
			// placeholder set in onPreExecute stays.
			if(MainActivity2.devicetoken == ""){
				Log.i("emplogdjsalkdas","canceled");
			}else{
				Log.i("emplogdjsalkdas","true2");
				if(result != null){
					bmImage.setImageBitmap(result);
				}
			}
		}
	}
	
	/**
	 * Starts adsthread first, then builds every ad view hidden. Each view becomes visible only in
	 * onAdLoaded. Every load or failure callback counts toward waking adsthread.
	 */
	public static void getads(final Context context,final Thread adsthread){
		// adscount wakes this thread with notifyAll on the thread object itself, so its run code
		// can wait on that same object to learn when three ad callbacks have arrived.
		adsthread.start();
		Log.i("emplogchktime", "start");
		forumshowcase = new PublisherAdView(context);
		forumshowcase.setAdUnitId("/1020477/BE_MOBILE_FORUM_SHOWCASE");
		forumshowcase.setAdSizes(AdSize.SMART_BANNER,new AdSize(304, 60));
		forumshowcase.setVisibility(View.GONE);
		forumshowcase.loadAd(new PublisherAdRequest.Builder().build());
		forumshowcase.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogspon","fail");
				forumshowcase.setVisibility(View.GONE);
				adscount(adsthread);
				// Error code 2 is the SDK's network-error code; the request is retried, and
				// because the failure was already counted, a unit that keeps failing this way
				// raises allads once per attempt.
				if(errorCode == 2){
					forumshowcase.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
			}
			@Override
			public void onAdLoaded() {
				forumshowcase.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
		forumros = new PublisherAdView(context);
		forumros.setAdUnitId("/1020477/BE_HL_RIGHT_SHOWCASE");
		forumros.setAdSizes(new AdSize(300, 250));
		forumros.setVisibility(View.GONE);
		forumros.loadAd(new PublisherAdRequest.Builder().build());
		forumros.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogspon","fail");
				forumros.setVisibility(View.GONE);
				adscount(adsthread);
				if(errorCode == 2){
					forumros.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
			}
			@Override
			public void onAdLoaded() {
				adscount(adsthread);
				forumros.setVisibility(View.VISIBLE);
				Log.i("emploghuhiuyiyiu","Dsa");
			}
		});
		rosdummy = new PublisherAdView(context);
		rosdummy.setAdUnitId("/1020477/BE_MOBILE_RIGHT_SHOWCASE");
		rosdummy.setAdSizes(AdSize.SMART_BANNER,new AdSize(304, 252),new AdSize(152, 126));
		rosdummy.setVisibility(View.GONE);
		rosdummy.loadAd(new PublisherAdRequest.Builder().build());
		rosdummy.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogros","fail");
				rosdummy.setVisibility(View.GONE);
				adscount(adsthread);
				if(errorCode == 2){
					rosdummy.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
			}
			@Override
			public void onAdLoaded() {
				rosdummy.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
		superdummy = new PublisherAdView(context);
		superdummy.setAdUnitId("/1020477/BE_MOBILE_SUPER_BANNER");
		superdummy.setAdSizes(new AdSize(304, 60));
		superdummy.setPadding(0, 5,0, 0);
		superdummy.setVisibility(View.GONE);
		superdummy.loadAd(new PublisherAdRequest.Builder().build());
		superdummy.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogsuper","fail");
				adscount(adsthread);
				// Unlike most units, this one is hidden only when the error is not 2; during a
				// retry it keeps its current visibility.
				if(errorCode == 2){
					superdummy.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
				superdummy.setVisibility(View.GONE);
			}
			@Override
			public void onAdLoaded() {
				superdummy.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
		spondummy = new PublisherAdView(context);
		spondummy.setAdUnitId("/1020477/BE_MOBILE_SPONSOR_WIDGET");
		spondummy.setAdSizes(AdSize.SMART_BANNER,new AdSize(304, 252),new AdSize(152, 126));
		spondummy.setVisibility(View.GONE);
		spondummy.loadAd(new PublisherAdRequest.Builder().build());
		spondummy.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogspon","fail");
				spondummy.setVisibility(View.GONE);
				adscount(adsthread);
				if(errorCode == 2){
					spondummy.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
			}
			@Override
			public void onAdLoaded() {
				spondummy.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
		//homeless
		homelessrightshowcase = new PublisherAdView(context);
		homelessrightshowcase.setAdUnitId("/1020477/BE_MOBILE_HL_RIGHT_SHOWCASE");
		homelessrightshowcase.setAdSizes(AdSize.SMART_BANNER,new AdSize(304, 252),new AdSize(152, 126));
		homelessrightshowcase.setVisibility(View.GONE);
		homelessrightshowcase.loadAd(new PublisherAdRequest.Builder().build());
		homelessrightshowcase.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogros","fail");
				homelessrightshowcase.setVisibility(View.GONE);
				adscount(adsthread);
				if(errorCode == 2){
					homelessrightshowcase.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
			}
			@Override
			public void onAdLoaded() {
				homelessrightshowcase.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
		// Each hidden WebView loads a fixed page through a plain WebViewClient, which keeps link
		// navigation inside the WebView; neither takes part in the allads count.
		homelessrightshowcase2 = new WebView(context);
		homelessrightshowcase2.setWebViewClient(new WebViewClient());
		homelessrightshowcase2.setVisibility(View.GONE);
		homelessrightshowcase2.loadUrl("https://www.inducesmile.com/");
		
		homelesssuperbanner2 = new WebView(context);
		homelesssuperbanner2.setWebViewClient(new WebViewClient());
		homelesssuperbanner2.setVisibility(View.GONE);
		homelesssuperbanner2.loadUrl("https://www.inducesmile.com/");
		homelesssponsor = new PublisherAdView(context);
		homelesssponsor.setAdUnitId("/1020477/BE_MOBILE_HL_SPONSOR_WIDGET");
		homelesssponsor.setAdSizes(AdSize.SMART_BANNER,new AdSize(304, 252),new AdSize(152, 126));
		homelesssponsor.setVisibility(View.GONE);
		homelesssponsor.loadAd(new PublisherAdRequest.Builder().build());
		homelesssponsor.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogspon","fail");
				homelesssponsor.setVisibility(View.GONE);
				adscount(adsthread);
				if(errorCode == 2){
					homelesssponsor.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
			}
			@Override
			public void onAdLoaded() {
				homelesssponsor.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
		homelesssuperbanner = new PublisherAdView(context);
		homelesssuperbanner.setAdUnitId("/1020477/BE_MOBILE_HL_SUPER_BANNER");
		homelesssuperbanner.setAdSizes(new AdSize(304, 60));
		homelesssuperbanner.setPadding(0, 5,0, 0);
		homelesssuperbanner.setVisibility(View.GONE);
		homelesssuperbanner.loadAd(new PublisherAdRequest.Builder().build());
		homelesssuperbanner.setAdListener(new AdListener() {	
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.i("emplogsuper","fail");
				adscount(adsthread);
				// As with superdummy, the view is hidden only for errors other than 2.
				if(errorCode == 2){
					homelesssuperbanner.loadAd(new PublisherAdRequest.Builder().build());
					return;
				}
				homelesssuperbanner.setVisibility(View.GONE);
			}
			@Override
			public void onAdLoaded() {
				homelesssuperbanner.setVisibility(View.VISIBLE);
				adscount(adsthread);
			}
		});
	}
	
	// wakes the waiting thread once at least three ad callbacks have arrived
	protected static void adscount(Thread adsthread) {
		// The increment takes no lock, so the count is exact only when all callers run on one
		// thread.
		allads += 1;
		// getads sets up eight ad units, so the thread is first woken by the third callback, not
		// after every unit has reported.
		if(allads >= 3){
			// notifyAll needs the monitor of adsthread; calling it outside the synchronized block
			// throws IllegalMonitorStateException.
			synchronized(adsthread){
				adsthread.notifyAll();
			}
		}
	}
	
	/**
	 * Downloads the image at urls[0] off the main thread, centre-crops it to a square in
	 * onPostExecute on the main thread and puts it in bmImage; bmImage keeps the placeholder when
	 * the download or decoding fails.
	 */
	protected class downloadprofilepic extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public downloadprofilepic(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			bmImage.setImageResource(R.drawable.profilepic);
		}
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			try {
				// Same square crop as in downloadprofilepic2, e.g. 400x300 becomes the 300x300
				// square from x=50.
				if (result.getWidth() >= result.getHeight()){
					result = Bitmap.createBitmap(
							result, 
							result.getWidth()/2 - result.getHeight()/2,
							0,
							result.getHeight(), 
							result.getHeight()
							);  
				}
				else{
					result = Bitmap.createBitmap(
							result,
							0,
							result.getHeight()/2 - result.getWidth()/2, 
							result.getWidth(), 
							result.getWidth()
							);  
				}
			} catch (Exception e) {
			}
			// result is null when doInBackground failed; the crop's exception for that case was
			// swallowed above.
			if(result != null){
				bmImage.setImageBitmap(result);
			}
		}
	}
	
	/**
	 * Defaults to a form POST with logging off; "no" is the debug value that turns logging off in
	 * the four-argument overload.
	 */
	protected String conhttp(String link,Hashtable<String,String> data){
		return conhttp(link,data,"post","no");
	}
	
	/**
	 * Only "post" and "get", in any case, are taken as methods; any other string becomes the debug
	 * log tag of a form POST, e.g. conhttp(link, data, "login") posts and logs under the tag
	 * "login", so "postencode" given here is a tag too.
	 */
	protected String conhttp(String link,Hashtable<String,String> data,String method){
		if(method.toLowerCase().equals("post")){
			return conhttp(link,data,"post","no");
		}else if(method.toLowerCase().equals("get")){
			return conhttp(link,data,"get","no");
		}else{
			return conhttp(link,data,"post",method);
		}
	}

	/**
	 * Returns the response body, or "error, " followed by the exception text on any failure, so
	 * callers must test for that prefix instead of catching an exception.
	 */
	protected static String conhttp(String link,Hashtable<String,String> data,String method,String debug){
		String tries = "0";
		Log.i("emplogjdksadada",debug + " try: "+tries);
		try{
			// Hashtable enumeration order is unspecified, so parameters reach the query string or
			// form body in an order that need not match insertion order.
			Enumeration<String> keys = data.keys();
			String gettxt = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			while( keys.hasMoreElements()){
				Object key = keys.nextElement();
				Object value = data.get(key);
				if (method.toLowerCase().equals("get")){
					// Each GET pair is appended as "&key=value", with the value URL-encoded in
					// UTF-8 and the key left raw; e.g. {q: "a b"} on "s.php?x=1" gives
					// "s.php?x=1&q=a+b", so the link must already contain "?" for the pairs to
					// form a query.
					gettxt = gettxt + "&" + key.toString() + "=" + URLEncoder.encode(value.toString(), "UTF-8");
				}else{
					if (!debug.toLowerCase().equals("no")){
						Log.i(debug, key + ":  " + value);
					}
					params.add(new BasicNameValuePair(key.toString(),  value.toString())); // the form entity encodes it
				}
			}
			// Relative links get the server_add string resource in front, read through
			// MainActivity2.context, so that context must be set before any relative call.
			if (!link.contains("http://")&&!link.contains("https://")){
				link = MainActivity2.context.getResources().getString(R.string.server_add) + link;
			}
			if (method.toLowerCase().equals("get")){
				URL url = new URL(link + gettxt);
				if (!debug.toLowerCase().equals("no")){
					Log.i(debug, "url: " + url);
				}
				URLConnection ucon = url.openConnection();
				// Only a 10-second read timeout is set on the GET path; no connect timeout is set.
				ucon.setReadTimeout(10000);
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(5000);
				int current = 0;
				// Reads one byte at a time into a buffer that starts at 5000 bytes and grows as
				// needed; the BufferedInputStream keeps each read from going to the socket.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				// Decodes with the platform default charset, which is UTF-8 on Android.
				String strFile = new String(baf.toByteArray());
				if (!debug.toLowerCase().equals("no")){
					Log.i(debug, "result: " + strFile.toString());
				}
				return strFile;
			}else if(method.toLowerCase().equals("postencode")){
				if (!debug.toLowerCase().equals("no")){
					Log.i(debug, "url: " + link);
				}
				//create parameters
				HttpParams newheadp = new BasicHttpParams();
				
				//set parameters value
				HttpConnectionParams.setConnectionTimeout(newheadp, 10000);
				HttpConnectionParams.setSoTimeout(newheadp, 10000);
				
				//create client with parameter passing
				HttpClient client = new DefaultHttpClient(newheadp);
				HttpPost post = new HttpPost(link);
				HttpEntity entity = new BasicHttpEntity();
				((BasicHttpEntity) entity).setContent(new ByteArrayInputStream("Filter=id :EQUALS: 12345 :AND: stringdata :EQUALS: hi".getBytes("UTF-8")));
				post.setEntity(entity);
				HttpResponse response = client.execute(post);
				String strFile = EntityUtils.toString(response.getEntity());
				if (!debug.toLowerCase().equals("no")){
					Log.i(debug, "result: " + strFile.toString());
				}
				return strFile;
			}else{
				if (!debug.toLowerCase().equals("no")){
					Log.i(debug, "url: " + link);
				}
				//create parameters
				HttpParams newheadp = new BasicHttpParams();
				
				//set parameters value
				HttpConnectionParams.setConnectionTimeout(newheadp, 10000);
				HttpConnectionParams.setSoTimeout(newheadp, 10000);
				
				//create client with parameter passing
				HttpClient client = new DefaultHttpClient(newheadp);
				HttpPost post = new HttpPost(link);
				// The params built above become an application/x-www-form-urlencoded body in
				// UTF-8.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = client.execute(post);
				// EntityUtils.toString uses the charset from the response's Content-Type and falls
				// back to ISO-8859-1 when none is given.
				String strFile = EntityUtils.toString(response.getEntity());
				if (!debug.toLowerCase().equals("no")){
					Log.i(debug, "result: " + strFile.toString());
				}
				return strFile;
			}
		}catch (Exception ex){
		     Log.d("conhttp error " + debug, "Error: " + ex.toString());
		     ex.printStackTrace();
		     return "error, " + ex.toString();
		}
	}	

	/**
	 * Splits the text into 4000-character pieces because logcat cuts off long messages; e.g. a
	 * 9000-character string logs as 4000, 4000 and 1000 characters under tag b, recursing once per
	 * piece.
	 */
	public void vlog(String b, String stringXML){
		if(stringXML.length() > 4000) {
			Log.i(b, stringXML.substring(0, 4000));
			vlog(b, stringXML.substring(4000));
		} else {
			Log.i(b, stringXML);
		}
	}
	/**
	 * Same chunking under the fixed tag "zzz"; each remainder goes through the two-argument
	 * overload.
	 */
	public void vlog(String stringXML){
		if(stringXML.length() > 4000) {
			Log.i("zzz", stringXML.substring(0, 4000));
			vlog("zzz", stringXML.substring(4000));
		} else {
			Log.i("zzz", stringXML);
		}
	}
	/**
	 * Hides the soft keyboard before the view is torn down; if there is no activity or no focused
	 * view, the exception is swallowed so super.onDestroyView still runs.
	 */
	public void onDestroyView(){
		try{
			InputMethodManager imm = ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}catch(Exception ex){}
		super.onDestroyView();
	}
	/**
	 * parentView must contain sharelin, copylin, likelin and likedpop. Share sends shareurl as plain
	 * text, copy puts shareurl on the clipboard and closes the popup, and like runs onclick.
	 */
	public void showStatusPopup(final Context context, View parentView , Point p, final String shareurl,String liked,final String name, View.OnClickListener onclick,View anchor) {
		// Created before the listeners so that the copy listener can dismiss it; the share and
		// like listeners leave it open.
		final PopupWindow changeStatusPopUp = new PopupWindow(context);
	    LinearLayout layoutMember = (LinearLayout)parentView.findViewById(R.id.sharelin);
	    layoutMember.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	Intent sharingIntent = new Intent();
	    		sharingIntent.setAction(Intent.ACTION_SEND);
	    		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareurl);
	    		sharingIntent.setType("text/plain");
	    		startActivity(sharingIntent);
	            }
	    });
	    LinearLayout layoutcopy = (LinearLayout)parentView.findViewById(R.id.copylin);
	    layoutcopy.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	    		clipboard.setText(shareurl);
	    		changeStatusPopUp.dismiss();
	            }
	    });
	    LinearLayout layoutlike = (LinearLayout)parentView.findViewById(R.id.likelin);
	    // The caller's onclick receives the like row's clicks, so the caller decides what liking
	    // does.
	    layoutlike.setOnClickListener(onclick);
	    ImageView likedpop = (ImageView)parentView.findViewById(R.id.likedpop);
		// Full opacity only when liked is exactly "liked".
		if(liked.equals("liked")){
			likedpop.setAlpha(1f);
		}else{
			likedpop.setAlpha(0.5f);
		}
	    // parentView becomes the popup content, so it must not already be attached to another
	    // parent.
	    changeStatusPopUp.setContentView(parentView);
	    changeStatusPopUp.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
	    changeStatusPopUp.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Focusable so the popup receives key events, such as back, while it is shown.
	    changeStatusPopUp.setFocusable(true);
	    // Shown below anchor, aligned with its left edge.
	    changeStatusPopUp.showAsDropDown(anchor);
	}
}
