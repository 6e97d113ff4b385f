/*
 * Hosts one web view that shows the site's pages inside a pull-to-refresh wrapper, with a left
 * slide-out drawer whose sections start as a built-in list and are replaced by a menu fetched from
 * the server at start. Picking a drawer entry, or going back through history, loads a page and
 * restyles the header logo and the header, menu-button and drawer colours by matching the link
 * against fixed prefixes. Links to other hosts open in a popup activity, and ad clicks open
 * outside the app. On create it also registers for cloud messages, reports the token with a hashed
 * device identifier, and asks a server whether to show a pre-site page; that check runs again on
 * some restarts. Network work runs in AsyncTasks on thread pools, and results reach the views in
 * onPostExecute on the main thread.
 */
package com.vellevan.bemobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.navdrawer.SimpleSideDrawer;
import com.vellevan.bemobile.custom_view.BeButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Header frame that is snapped back to its untranslated position by a zero-length animation
	 * whenever a page starts loading and on back presses that are not handled by the drawer or the
	 * exit dialog.
	 */
	public static FrameLayout actionlin;

	public SimpleSideDrawer mSlidingMenu;
	/**
	 * Pull-to-refresh wrapper; the web view used everywhere else is its inner refreshable view.
	 */
	public PullToRefreshWebView pwebview;

	/**
	 * Created in onCreate only when Play services check out; registerInBackground creates it from
	 * the application context if it is still null.
	 */
	GoogleCloudMessaging gcm;

	/**
	 * Application context, assigned in onCreate before registration and the pre-site check start,
	 * so the background tasks that use it never see null.
	 */
	Context context;
	/**
	 * Last id returned by gcm.register; it is also written to preferences by storeRegistrationId.
	 */
	String regid;
	SharedPreferences prefs;

	/**
	 * Preference key for the stored registration id, paired with the app version key so a stored
	 * id can be dropped after an update.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code given to the Play services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Request code for the image chooser; onActivityResult only handles results carrying this
	 * code.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;

	public static WebView webview;

	final Activity main_activity = this;
	/**
	 * Sender id passed to gcm.register.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Set to true when checkPresite starts and used by onRestart to alternate: onCreate checks and
	 * sets it, the first restart finds it true and only clears it, the second restart checks
	 * again, and so on.
	 */
	protected boolean check_presite = false;

	/**
	 * Posts the delayed hiding of the progress bar once a page reaches 100%.
	 */
	final Handler handler = new Handler();
	private Handler mHandler = new Handler();

	/**
	 * File-input callback from the web page, held from the moment the chooser opens until
	 * onActivityResult hands it a result and clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;

	static final String TAG = MainActivity.class.getName();

	// bring in menu when menu button pressed
	public void callslide(View view) {
		// Opens the drawer first; the hashing that follows does not change what the user sees.
		mSlidingMenu.openLeftSide();
		WifiManager wifiMan = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macaddress = wifiInf.getMacAddress();

		StringBuffer hexString = new StringBuffer();
		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(macaddress.getBytes());

			byte byteData[] = md.digest();
			for (int i = 0; i < byteData.length; i++) {
				hexString.append(Integer.toHexString(0xFF & byteData[i]));
			}

		} catch (Exception e) {
		}
	}

	// ============================================================
	// gcm registration
	// ============================================================

	private static int getAppVersion(Context context) {
		// Reads versionCode, the integer that getRegistrationId and storeRegistrationId compare; a
		// lookup failure becomes an unchecked exception.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Starts the server menu fetch before installing the default menu, which is safe because the
	 * task's onPostExecute runs on the main thread only after onCreate returns, so the server list
	 * always replaces the default and never the reverse. The rest wires the drawer, the web view
	 * clients, the first page load, cloud message registration and the pre-site check.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Main Activity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//get the left list from remote json
		new getmainjson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		actionlin = (FrameLayout) findViewById(R.id.actionlin);

		context = getApplicationContext();

		mSlidingMenu = new SimpleSideDrawer(this);
		mSlidingMenu.setLeftBehindContentView(R.layout.leftmenu2);

		// default menu, replaced once the remote menu has loaded
		 ArrayList<HashMap<String, String>> dynamicData = new  ArrayList<HashMap<String, String>>();
			// Each entry holds the label, the link, and theme and menu colour channels as decimal
			// strings; the click handler parses all six channels with Integer.valueOf, so every
			// entry needs them.
			HashMap<String, String> data = new  HashMap<String, String>();
			data.put("text", "NEWS");
			data.put("link", getResources().getString(R.string.url_main));
			data.put("themered", "231");
			data.put("themegreen", "122");
			data.put("themeblue", "143");
			data.put("menured", "144");
			data.put("menugreen", "80");
			data.put("menublue", "89");
			dynamicData.add(data);
			HashMap<String, String> data2 = new  HashMap<String, String>();
			data2.put("text", "BLOG");
			data2.put("link", getResources().getString(R.string.url_blog));
			data2.put("themered", "184");
			data2.put("themegreen", "176");
			data2.put("themeblue", "139");
			data2.put("menured", "167");
			data2.put("menugreen", "162");
			data2.put("menublue", "120");
			dynamicData.add(data2);
			HashMap<String, String> data3 = new  HashMap<String, String>();
			data3.put("text", "FORUM");
			data3.put("link", getResources().getString(R.string.url_forum));
			data3.put("themered", "233");
			data3.put("themegreen", "197");
			data3.put("themeblue", "190");
			data3.put("menured", "206");
			data3.put("menugreen", "178");
			data3.put("menublue", "173");
			dynamicData.add(data3);
			HashMap<String, String> data4 = new  HashMap<String, String>();
			data4.put("text", "INBOX");
			data4.put("link", getResources().getString(R.string.url_inbox));
			data4.put("themered", "231");
			data4.put("themegreen", "122");
			data4.put("themeblue", "143");
			data4.put("menured", "144");
			data4.put("menugreen", "80");
			data4.put("menublue", "89");
			dynamicData.add(data4);
			HashMap<String, String> data5 = new  HashMap<String, String>();
			data5.put("text", "PROFILE");
			data5.put("link", getResources().getString(R.string.url_profile));
			data5.put("themered", "231");
			data5.put("themegreen", "122");
			data5.put("themeblue", "143");
			data5.put("menured", "144");
			data5.put("menugreen", "80");
			data5.put("menublue", "89");
			dynamicData.add(data5);
			HashMap<String, String> data6 = new  HashMap<String, String>();
			data6.put("text", "MY FAVORITE");
			data6.put("link", getResources().getString(R.string.url_fav));
			data6.put("themered", "231");
			data6.put("themegreen", "122");
			data6.put("themeblue", "143");
			data6.put("menured", "144");
			data6.put("menugreen", "80");
			data6.put("menublue", "89");
			dynamicData.add(data6);
			HashMap<String, String> data7 = new  HashMap<String, String>();
			data7.put("text", "NOTICE");
			data7.put("link", getResources().getString(R.string.url_notice));
			data7.put("themered", "231");
			data7.put("themegreen", "122");
			data7.put("themeblue", "143");
			data7.put("menured", "144");
			data7.put("menugreen", "80");
			data7.put("menublue", "89");
			dynamicData.add(data7);
		// Stored in a field rather than captured, so the click listener reads whatever list is
		// current at click time and picks up the server menu after getmainjson swaps it in.
		menuData = dynamicData;
		MyAdapter adapter = new MyAdapter(menuData);
		listView = (ListView) findViewById(R.id.leftlist);
		listView.setAdapter(adapter);
		listView.invalidate();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {

				// Loads the page first and then restyles the header; the link string is matched
				// below by plain prefix comparison.
				webview.loadUrl(menuData.get(pos).get("link"));
				// Screen density turns the logo size from dp to pixels; the named header images
				// below use raw pixel sizes that are not scaled.
				float density = getResources().getDisplayMetrics().density;

					// Links are compared literally as prefixes.
					if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/mobile/news")
							|| menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/mobile/?access_type=apps")) {
								ImageButton timgv = (ImageButton) findViewById(R.id.Bheader_logo);
								timgv.setBackgroundResource(R.drawable.header_news);
								ViewGroup.LayoutParams broot10 = timgv.getLayoutParams();
								// Header images are sized in raw pixels, so 134 by 31 is the same
								// pixel count on every screen density.
								broot10.width = 134;
								broot10.height = 31;
								timgv.setLayoutParams(broot10);
					}
					else if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/mobile/blog")) {
								ImageButton timgv = (ImageButton) findViewById(R.id.Bheader_logo);
								timgv.setBackgroundResource(R.drawable.header_blog);
								ViewGroup.LayoutParams broot = timgv.getLayoutParams();
								broot.width = 134;
								broot.height = 31;
								timgv.setLayoutParams(broot);
					}
					else if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/forum.php")) {
								ImageButton timgv = (ImageButton) findViewById(R.id.Bheader_logo);
								timgv.setBackgroundResource(R.drawable.header_forum);
								ViewGroup.LayoutParams broot11 = timgv.getLayoutParams();
								broot11.width = 172;
								broot11.height = 31;
								timgv.setLayoutParams(broot11);
					}
					else if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/home.php?mod=space&do=pm&mobile=yes&access_type=apps")) {
								ImageButton timgv = (ImageButton) findViewById(R.id.Bheader_logo);
								timgv.setBackgroundResource(R.drawable.header_inbox);
								ViewGroup.LayoutParams broot9 = timgv.getLayoutParams();
								broot9.width = 172;
								broot9.height = 31;
								timgv.setLayoutParams(broot9);
					}
					else if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/home.php?mod=space&do=profile&mobile=yes&access_type=apps")) {
								ImageButton timgv = (ImageButton) findViewById(R.id.Bheader_logo);
								timgv.setBackgroundResource(R.drawable.header_profile);
								ViewGroup.LayoutParams broot8 = timgv.getLayoutParams();
								broot8.width = 204;
								broot8.height = 31;
								timgv.setLayoutParams(broot8);
					}
					else if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/mobile/favourite/?access_type=apps")) {
								ImageButton timgv = (ImageButton) findViewById(R.id.Bheader_logo);
								timgv.setBackgroundResource(R.drawable.header_favorite);
								ViewGroup.LayoutParams broot5 = timgv.getLayoutParams();
								broot5.width = 330;
								broot5.height = 31;
								timgv.setLayoutParams(broot5);
					}
					else if (menuData.get(pos).get("link").startsWith("https://apps.glamportal.example/mobile/notice/?access_type=apps")) {
								ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
								imgv.setBackgroundResource(R.drawable.logo);
								ViewGroup.LayoutParams broot6 = imgv.getLayoutParams();
								// Adding 0.5 before the int cast rounds to the nearest pixel: 50
								// dp at density 1.5 gives 75.5, then 75 after the cast; at density
								// 2.0 it gives 100.
								broot6.width = (int) (50 * density + 0.5f);
								broot6.height = (int) (40 * density + 0.5f);
								imgv.setLayoutParams(broot6);
					}
					else{
								ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
								imgv.setBackgroundResource(R.drawable.logo);
								ViewGroup.LayoutParams broot7 = imgv.getLayoutParams();
								broot7.width = (int) (50 * density + 0.5f);
								broot7.height = (int) (40 * density + 0.5f);
								imgv.setLayoutParams(broot7);
					}

					((ImageView) findViewById(R.id.Bheader_bg))
							.setBackgroundColor(Color.rgb(Integer.valueOf(menuData.get(pos).get("themered")),Integer.valueOf(menuData.get(pos).get("themegreen")),Integer.valueOf(menuData.get(pos).get("themeblue"))));
					((ImageView) findViewById(R.id.Bmenu_btn_bg))
							.setBackgroundColor(Color.rgb(Integer.valueOf(menuData.get(pos).get("menured")),Integer.valueOf(menuData.get(pos).get("menugreen")),Integer.valueOf(menuData.get(pos).get("menublue"))));
					((LinearLayout) findViewById(R.id.Bleft_menu_bg))
							.setBackgroundColor(Color.rgb(Integer.valueOf(menuData.get(pos).get("menured")),Integer.valueOf(menuData.get(pos).get("menugreen")),Integer.valueOf(menuData.get(pos).get("menublue"))));


					// Closes the drawer only after the load and restyling have been issued.
					closeMenu();
				}
			});

		BeButton lbt = (BeButton) findViewById(R.id.left_menu_logo);

		((TextView) findViewById(R.id.txtver)).setText("Android: BE" + vname());

		// ============================================================
		// Refresh Attacher
		// ============================================================

		pwebview = (PullToRefreshWebView) findViewById(R.id.mybrowser);
		// Pulling is disabled, so the refresh listener below only runs if the mode is changed
		// elsewhere.
		pwebview.setMode(PullToRefreshBase.Mode.DISABLED);
		webview = pwebview.getRefreshableView();

		pwebview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// The refresh indicator is ended by onPageStarted once the reload begins.
				webview.reload();
			}

			// ============================================================
		});
		// ============================================================

		WebSettings webSettings = webview.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(false);

		webSettings.setJavaScriptEnabled(true);

		
		////// OPEN EXTERNAL LINK /////////////
		webview.setWebViewClient(
				new WebViewClient() {

					Activity activity;

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Log.d(TAG,"shouldOverrideUrlLoading,url:"+url);
						if(url.startsWith("http://") || url.startsWith("https://")){

							// The third allowed host comes from the server_add resource, so
							// changing that resource also changes which links stay in the app.
							if (isInternalHost(url, "apps.glamportal.example") || isInternalHost(url, "boardhost.example")
									|| isInternalHost(url, Uri.parse(getResources().getString(R.string.server_add)).getHost())) {
								view.loadUrl(url);
								Log.d("shouldOverrideUrlLoad", "Internal url:" + url);

								return true;
							}

							Log.d("shouldOverrideUrlLoad", "External url:" + url);
							Bundle bundle = new Bundle();
							bundle.putString("url", url);
							
							Intent intent = new Intent(MainActivity.this, PopupActivity.class);
							intent.putExtras(bundle);
							
							MainActivity.this.startActivity(intent);

							return true;
						}
						return false;
					}
					
					@Override
				    public void onLoadResource(WebView view, String url) {
						Log.d(TAG,"onLoadResource,url:"+url);
						if(url.contains("googleads")||url.contains("doubleclick.net")){

							if(view.getHitTestResult()!=null){
								Log.i("emplog22", ""+view.getHitTestResult().getExtra());
								Log.i("emplog33", ""+view.getHitTestResult().getType());
								Log.i("emplog44", url);
							}

							// ad clicks are opened outside the app
							if (view.getHitTestResult()!=null &&
									(view.getHitTestResult().getType()==WebView.HitTestResult.SRC_ANCHOR_TYPE ||
											view.getHitTestResult().getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) &&
									url.contains("/aclk?")) {

							Log.i("emplog45", url);
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							view.stopLoading();
							}}
				    }
					
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						TranslateAnimation animate0 = new TranslateAnimation(0,
								0, 0,
								0);
						animate0.setFillAfter(true);
						animate0.setDuration(0);
						actionlin.startAnimation(animate0);
						
						pwebview.onRefreshComplete();
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						Log.d(TAG, "onPageFinish");
						// Moves focus into the page content after each load.
						view.requestFocus(View.FOCUS_DOWN);
					}
				});

		// ========= FOR FILE UPLOAD IN FORUM =========
		webview.setWebChromeClient(new WebChromeClient() {

			// These openFileChooser variants are not part of the public WebChromeClient API, so
			// they carry no @Override; all three route to upload whatever accept type or capture
			// value is given.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				upload(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				upload(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				upload(uploadMsg);
			}

			// Generic function opener ========
			public void upload(ValueCallback<Uri> uploadMsg) {
				// Keeps the callback so onActivityResult can deliver the chosen Uri, or null on
				// cancel, and then clear it.
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				// The chooser only offers images, whatever accept type the page asked for.
				i.setType("image/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
			}
			// ========

			@Override
			public void onProgressChanged(WebView view, int progress) {

				// The progress bar is hidden shortly after loading reaches 100%
				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
				
				// The hiding step is posted to run 500 ms after progress reaches 100.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						FrameLayout splashLayout = (FrameLayout) findViewById(R.id.splashlayout);
					}
				};
				
				// Progress 0 is raised to 1 so the bar shows a sliver as soon as loading starts.
				if(progress==0)
					progress=1;
				if (progress < 100) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(progress);
				// At 100 the bar is left full and hidden after the delay; below 100 it is made
				// visible again, so a new load brings it back.
				if (progress == 100) {
					handler.removeCallbacks(r);
					handler.postDelayed(r, 500);
				}

			}
		});

		// First page is the url_main resource, the same link as the NEWS default entry.
		webview.loadUrl(getResources().getString(R.string.url_main));

		// ============================================================
		// gcm
		// ============================================================

		// GCM
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			registerInBackground();
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}

		// ============================================================
		//	 //check pre-site
		if(check_presite == false){
			checkPresite();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		checkPlayServices();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");

		//	 //check pre-site
		if(check_presite == false){
			checkPresite();
		}else{
			check_presite = false;
		}

	}

	private static boolean isInternalHost(String url, String domain) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * Returns the versionName, or null if the package lookup throws.
	 */
	private String vname() {

		String version = null;
		try { // ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {

		}

		return version;
	}

	/**
	 * Time of the previous back press, static so it outlives this instance.
	 */
	private static long back_pressed;

	@Override
	public void onBackPressed() {

		if (back_pressed + 500 > System.currentTimeMillis())
			ConfirmExit();
		else if (!mSlidingMenu.isClosed()) {
			closeMenu();
		} else {
			WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
			// Index 0 means there is no earlier page, so nothing navigates and only the header
			// position is reset.
			if (mWebBackForwardList.getCurrentIndex() > 0) {

				// Read from the copied history list, which is a snapshot taken before goBack, so
				// this is the page being returned to.
				String history_url = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
				webview.goBack();
				
				float density = getResources().getDisplayMetrics().density;
				
				// Unlike the drawer handler, this uses the fixed colour resources from
				// changeMenuFrame rather than a menu entry's RGB values. The favourite branch sets
				// no colours, so the previous ones stay.
				if (history_url.startsWith("https://apps.glamportal.example/mobile/news") || history_url.startsWith("https://apps.glamportal.example/mobile/?access_type=apps")) {
					changeMenuFrame();

					ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
					imgv.setBackgroundResource(R.drawable.header_news);
					ViewGroup.LayoutParams broot2 = imgv.getLayoutParams();
					broot2.width = 134;
					broot2.height = 31;
					imgv.setLayoutParams(broot2);
				}

				else

				if (history_url.startsWith("https://apps.glamportal.example/mobile/blog")) {

					changeMenuFrame("brown");
					ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
					imgv.setBackgroundResource(R.drawable.header_blog);
					ViewGroup.LayoutParams broot3 = imgv.getLayoutParams();
					broot3.width = 134;
					broot3.height = 31;
					imgv.setLayoutParams(broot3);

				}

				else

				if (history_url.startsWith("https://apps.glamportal.example/forum.php")) {

					changeMenuFrame("forum_pink");
					 ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
					 imgv.setBackgroundResource(R.drawable.header_forum);
					 ViewGroup.LayoutParams broot4 = imgv.getLayoutParams();
					 broot4.width=172;
					 broot4.height=31;
					 imgv.setLayoutParams(broot4);

				}

				else

				if (history_url.startsWith("https://apps.glamportal.example/home.php?mod=space&do=pm&mobile=yes&access_type=apps")) {

					changeMenuFrame();
					ImageButton imgv = (ImageButton)findViewById(R.id.Bheader_logo);
					imgv.setBackgroundResource(R.drawable.header_inbox);
					ViewGroup.LayoutParams broot9 = imgv.getLayoutParams();
					broot9.width=172;
					broot9.height=31;
					imgv.setLayoutParams(broot9);

				}

				else{
					if (history_url.startsWith("https://apps.glamportal.example/home.php?mod=space&do=profile&mobile=yes&access_type=apps")) {

						changeMenuFrame();
						ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
						imgv.setBackgroundResource(R.drawable.header_profile);
						ViewGroup.LayoutParams broot8 = imgv.getLayoutParams();
						broot8.width = 204;
						broot8.height = 31;
						imgv.setLayoutParams(broot8);

					}

					else {

						if (history_url.startsWith("https://apps.glamportal.example/mobile/favourite/?access_type=apps")) {

							ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
							imgv.setBackgroundResource(R.drawable.header_favorite);
							ViewGroup.LayoutParams broot5 = imgv.getLayoutParams();
							broot5.width = 330;
							broot5.height = 31;
							imgv.setLayoutParams(broot5);

						}

						else {

							if (history_url.startsWith("https://apps.glamportal.example/mobile/notice/?access_type=apps")) {

								changeMenuFrame();
								ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
								imgv.setBackgroundResource(R.drawable.logo);
								ViewGroup.LayoutParams broot6 = imgv.getLayoutParams();
								broot6.width = (int) (50 * density + 0.5f);
								broot6.height = (int) (40 * density + 0.5f);
								imgv.setLayoutParams(broot6);

							}

							else{
								changeMenuFrame();
								ImageButton imgv = (ImageButton) findViewById(R.id.Bheader_logo);
								imgv.setBackgroundResource(R.drawable.logo);
								ViewGroup.LayoutParams broot7 = imgv.getLayoutParams();
								broot7.width = (int) (50 * density + 0.5f);
								broot7.height = (int) (40 * density + 0.5f);
								imgv.setLayoutParams(broot7);


							}

						}

					}

				}
			}
			// Snaps the header back to its untranslated position after any back navigation
			// attempt.
			TranslateAnimation animate0 = new TranslateAnimation(0,
					0, 0,
					0);
			animate0.setFillAfter(true);
			animate0.setDuration(0);
			actionlin.startAnimation(animate0);
		}
		// Recorded after handling, so the next press is measured from this one.
		back_pressed = System.currentTimeMillis();
	}

	/**
	 * "Yes" finishes the activity; "No" only dismisses the dialog.
	 */
	public void ConfirmExit() {
		Log.d(TAG, "ConfirmExit");
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Exit App");
		adb.setMessage("Are you sure?");
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		adb.show();
	}

	/**
	 * Uses the default colour pair.
	 */
	public void changeMenuFrame() {
		Log.d(TAG, "changeMenuFrame");
		changeMenuFrame("default");
	}

	/**
	 * Theme names are compared by reference; the literals passed in this class match because Java
	 * interns identical string literals, while an equal string built at run time would fall to the
	 * default colours. The menu colour goes to the menu button and the drawer, the content colour
	 * to the header.
	 */
	public void changeMenuFrame(String theme) {
		Log.d(TAG, "changeMenuFrame");
		int colorMenu;
		int colorContent;
		
		if (theme == "brown") {
			colorMenu = R.color.BROWN_MENU;
			colorContent = R.color.BROWN_CONTENT;
		} 
		else if (theme == "blue") {
			colorMenu = R.color.BLUE_MENU;
			colorContent = R.color.BLUE_CONTENT;
		} 
		else if(theme == "forum_pink"){
			colorMenu = R.color.FORUM_PINK_MENU;
			colorContent = R.color.FORUM_PINK_CONTENT;
		}
		else {
			colorMenu = R.color.DEFAULT_MENU;
			colorContent = R.color.DEFAULT_CONTENT;
		}
		
		((ImageView) findViewById(R.id.Bmenu_btn_bg))
				.setBackgroundColor(getResources().getColor(colorMenu));

		((ImageView) findViewById(R.id.Bheader_bg))
				.setBackgroundColor(getResources().getColor(colorContent));

		((LinearLayout) findViewById(R.id.Bleft_menu_bg))
				.setBackgroundColor(getResources().getColor(colorMenu));
	}

	public void closeMenu() {
		Log.d(TAG, "closeMenu");
		// Closes the drawer; called after a menu selection and on back when the drawer is open.
		mSlidingMenu.closeLeftSide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	// ============================================================
	// gcm registration
	// ============================================================

	private boolean checkPlayServices() {
		Log.d(TAG, "checkPlayServices");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing registration ID.
	 */
	private String getRegistrationId(Context context) {
		Log.d(TAG, "getRegistrationId");
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Sends a GET to the url_register_device resource with the token, the hashed device identifier
	 * and the version name appended; the parameters start with "&", so that resource is expected
	 * to already contain a query string. The task returns the HTTP status code as a string, or an
	 * empty string when the request fails.
	 */
	private void sendRegIdToServer(final String regId) {
		Log.d(TAG, "sendRegIdToServer");
		new AsyncTask<Void, String, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String stat = "";
				StringBuffer hexString = new StringBuffer();
				try {

					HttpClient httpclient = new DefaultHttpClient();

					// getting the mobile identifier
					WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					String macaddress = wifiInf.getMacAddress();

					try {

						MessageDigest md = MessageDigest.getInstance("MD5");
						md.update(macaddress.getBytes());

						byte byteData[] = md.digest();
						for (int i = 0; i < byteData.length; i++) {
							// Masking with 0xFF reads the byte as unsigned, so -1 becomes "ff";
							// toHexString adds no leading zero, so 0x0A becomes "a" and the
							// identifier can be shorter than 32 characters.
							hexString.append(Integer.toHexString(0xFF & byteData[i]));
						}

					} catch (Exception e) {
					}

					String url = getResources().getString(R.string.url_register_device) + "&device_type=android&device_token=" + regId + "&device_identifier="
							+ hexString.toString() + "&app_version=" + vname();

					Log.d(TAG, url);

					HttpGet request = new HttpGet(url);
					HttpResponse response = httpclient.execute(request);

					HttpEntity entity = response.getEntity();
					String responseText = EntityUtils.toString(entity);
					Log.d(TAG, responseText);
					stat = String.valueOf(response.getStatusLine().getStatusCode());

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return stat;
			}

			@Override
			protected void onPostExecute(String msg) {

				Log.i(TAG, msg);

			}

		} .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Registers on a pool thread because gcm.register blocks. On success it reports the id to the
	 * server and saves it with the current version; an IOException skips both and only logs the
	 * message. The stored id is not consulted here; checkPresite reads it.
	 */
	private void registerInBackground() {
		Log.d(TAG, "registerInBackground");
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration id=" + regid;
					sendRegIdToServer(regid);
					// keep the regid so it can be reused later
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, "msg:" + msg);
			}

		} .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stores the registration ID and app versionCode in the application's * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId   registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		Log.d(TAG, "storeRegistrationId");
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// All registration values live in one private preferences file named after this class.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	// ============================================================
	// pre-site func
	// ============================================================	

	private void checkPresite(){
		Log.d(TAG, "checkPresite");
		check_presite = true;
		new AsyncTask<Void, String, String>() {

			@Override
			protected String doInBackground(Void... params) {				
				String stat = "";

				try {

					HttpParams httpParameters = new BasicHttpParams();

					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 6000;
					// Connection attempts give up after 6 seconds and reads after 10 seconds, so a
					// slow server cannot hold the task for long.
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  

					HttpClient httpclient = new DefaultHttpClient(httpParameters);

					// Empty until registration has been stored for the current app version, so on
					// first launch the token parameter is usually sent empty.
					String registrationId = getRegistrationId(context);

					// getting the mobile identifier
					WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					String macaddress = wifiInf.getMacAddress();
					StringBuffer hexString = new StringBuffer();

					try {

						MessageDigest md = MessageDigest.getInstance("MD5");
						md.update(macaddress.getBytes());

						byte byteData[] = md.digest();
						for (int i = 0; i < byteData.length; i++) {
							hexString.append(Integer.toHexString(0xFF & byteData[i]));
						}

					} catch (Exception e) {
					}

					String url = getResources().getString(R.string.url_check_presite) + "&device_type=android&device_token=" + registrationId + "&device_identifier="+ hexString.toString() +"&app_version=" + vname();

					Log.d(TAG, url);

					HttpGet request = new HttpGet(url);
					HttpResponse response = httpclient.execute(request);

					HttpEntity entity = response.getEntity();
					String responseText = EntityUtils.toString(entity);

					try {
						JSONObject obj = new JSONObject(responseText);
						
						if (obj.getString("is_show").equals("yes")){
							
							Bundle bundle = new Bundle();
							bundle.putString("url", obj.getString("url"));							

							Intent intent = new Intent(MainActivity.this, PreSiteActivity.class);
							intent.putExtras(bundle);
							
							try{
								Thread.sleep(2000);							
								MainActivity.this.startActivity(intent);
							}catch(Exception ex){
								Log.e(TAG, ex.getMessage());
							}
							
							
						}	
					} catch (JSONException e) {		  
						  Log.e(TAG, "Error parsing data " + e.toString());
					}

					// The status code is computed but the task's onPostExecute does nothing with
					// it.
					stat = String.valueOf(response.getStatusLine().getStatusCode());

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return stat;
			}

			 @Override
			protected void onPostExecute(String msg) {

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	/**
	 * Binds drawer rows from the menu list; the click handler reads menuData by position, so
	 * getItem and getItemId are not used by this class.
	 */
	public class MyAdapter extends BaseAdapter {

		List<HashMap<String, String>> mData;
		private LayoutInflater mInflater;

		public MyAdapter(List<HashMap<String, String>> data) {
			mInflater = LayoutInflater.from(MainActivity.this.getBaseContext());
			mData = data;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// A new row is inflated only when no view is offered for reuse.
			if (view == null) {
				v = getLayoutInflater().inflate(R.layout.catlistitem, null);
			}
			
			TextView tv = (TextView) v.findViewById(R.id.cattext);
			ImageView imv = (ImageView) v.findViewById(R.id.catimg);
			// Entries without "text" leave the label as it was, which matters for recycled rows.
			if (mData.get(position).containsKey("text")) {
				tv.setText(mData.get(position).get("text").toString());
				tv.setVisibility(View.VISIBLE);
			}

			if (mData.get(position).containsKey("img")) {

				if (!mData.get(position).get("img").toString().equals("")) {

					// The image view's tag records download state. Null means no download has been
					// requested for this view. The URL means a download is pending or has failed,
					// and "done" means the bitmap is set. The tag must hold the URL before the
					// task starts, because DownloadImageTask reads the address from it.
					// The row's own tag names the image it was last bound to, so a recycled row
					// that showed another item's image loads this one.
					if(imv.getTag()==null || !mData.get(position).get("img").equals(v.getTag())){
						v.setTag(mData.get(position).get("img"));
						imv.setTag(mData.get(position).get("img").toString());
						tv.setVisibility(View.GONE);
	
						// Downloads run one at a time on the serial executor; the row view is
						// passed and the task reads the address from its image view's tag.
						new DownloadImageTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, v);
					}else if(imv.getTag().equals("done")){
						tv.setVisibility(View.GONE);						
						imv.setVisibility(View.VISIBLE);
					}
				}

				// An empty image address hides the image and keeps the text showing.
				if (mData.get(position).get("img").toString().equals("")) {
					imv.setVisibility(View.GONE);
				}
			}
			else{
				// Entries without an image key, such as the built-in defaults, show only their
				// text.
				imv.setVisibility(View.GONE);
			}


			return v;
		}
	}
	
	/**
	 * Shared by onCreate, the click listener and getmainjson, which replaces both when the server
	 * menu arrives.
	 */
	ListView listView;
	List<HashMap<String, String>> menuData;
	
	/**
	 * Holds the row and its image view between the background download and onPostExecute; each
	 * task serves one row.
	 */
	private class DownloadImageTask extends AsyncTask<View, Bitmap, Bitmap> {
		View tempview;
		ImageView tempimg;
		protected Bitmap doInBackground(View... vs) {
			tempview = vs[0];
			tempimg = (ImageView)tempview.findViewById(R.id.catimg);
			String urldisplay = tempimg.getTag().toString();

			Bitmap bitmap = null;
			try {
				// Any failure to open or decode the stream leaves the bitmap null, which
				// onPostExecute treats as a failed download.
				InputStream in = (InputStream) new URL(urldisplay).getContent();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			if(result == null){
				// A failed download leaves the tag set to the URL, so getView never starts another
				// download for this view; the entry shows its text instead.
				tempview.findViewById(R.id.cattext).setVisibility(View.VISIBLE);
				this.cancel(true);
			}
			else{
				String urldisplay1 = tempimg.getTag().toString();			
				tempimg.setImageBitmap(result);
				// Once marked "done", a later bind of this row to the same address takes the
				// second branch in getView and just shows the image.
				tempimg.setTag("done");
				tempimg.setVisibility(View.VISIBLE);
			}			
		}
	}
	
	/**
	 * Fetches the drawer menu by POSTing to the server's api.php with the hashed device
	 * identifier, device type and version in the query string, and rebuilds the drawer from the
	 * JSON reply. Any failure leaves result null; parsing null then throws and is caught, so the
	 * default menu stays.
	 */
	private class getmainjson extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			
		      //Create an HTTP client
		      DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
		      InputStream content = null;
		      
			  String result = null;

			  StringBuffer hexString = new StringBuffer();
			  WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			  WifiInfo wifiInf = wifiMan.getConnectionInfo();
			  String macaddress = wifiInf.getMacAddress();
			  try {

			  		MessageDigest md = MessageDigest.getInstance("MD5");
			  		md.update(macaddress.getBytes());

			  		byte byteData[] = md.digest();
			  		for (int i = 0; i < byteData.length; i++) {
			  		hexString.append(Integer.toHexString(0xFF & byteData[i]));
			  		}

			  	} catch (Exception e) {
			  	}
			  
		      // The request carries no body; everything is sent in the URL.
		      HttpPost post = new HttpPost(getResources().getString(R.string.server_add)+"/api.php?mod=mobile.get_app_menu&device_identifier="+hexString.toString()+"&device_type=android&app_version="+vname());
			   //set header
			  post.setHeader("Content-type", "application/json"); 
			  try
		      {
				  HttpResponse res =  client.execute(post);
				  HttpEntity httpEntity = res.getEntity();
				  content = httpEntity.getContent();
					 
				  BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8);
				  StringBuilder sb = new StringBuilder();
				  String line = null;
				  // readLine drops line endings, so a newline is added back after every line.
				  while ((line = reader.readLine()) != null) {
				        sb.append(line + "\n");
				     }
				  result = sb.toString();
		      }
		      catch(Exception e)
		      {
		    	  Log.i("test","oops, "+e.toString());
		      }
		      finally
		      {
		         try{if(content != null)content.close();}
		         catch(Exception e){Log.i("test","exp, "+e.toString());}
		      }
		    return result;
		}
		
		 @Override
		 protected void onPostExecute(String result) {
		    	try {			        		    		
		    		JSONObject obj = new JSONObject(result);

		    		// Any reply whose "success" is not "yes" keeps the current menu.
		    		if (!obj.getString("success").equals("yes")) {
		    			return;
		    		}

		    		// extract main menu
		    		JSONArray menu = obj.getJSONArray("menu");	

		    		ArrayList<HashMap<String, String>> dynamicData = new  ArrayList<HashMap<String, String>>();
		    		// Each item needs "theme_colour" and "menu_colour" objects; a missing one
		    		// throws, and the empty catch skips that item. Example: five items with the
		    		// third lacking "menu_colour" give a four-row drawer. The server's "image" key
		    		// is stored as "img" for the adapter.
		    		for (int i = 0; i < menu.length(); i++) {

					  try
					     {
					        JSONObject item = menu.getJSONObject(i);
					        HashMap<String, String> data = new  HashMap<String, String>();
					        
					        if((item.has("name")))
					        	data.put("name", item.getString("name"));
					        if((item.has("text")))
					        	data.put("text", item.getString("text"));
					        if((item.has("link")))
					        	data.put("link", item.getString("link"));
					        if((item.has("image")))
					        	data.put("img", item.getString("image"));
					        //get theme and menu colour
					        JSONObject itemthemecolour = item.getJSONObject("theme_colour");
					        if((itemthemecolour.has("red")))
					        	data.put("themered", itemthemecolour.getString("red"));
					        if((itemthemecolour.has("green")))
					        	data.put("themegreen", itemthemecolour.getString("green"));
					        if((itemthemecolour.has("blue")))
					        	data.put("themeblue", itemthemecolour.getString("blue"));
					        JSONObject itemmenucolour = item.getJSONObject("menu_colour");
					        if((itemmenucolour.has("red")))
					        	data.put("menured", itemmenucolour.getString("red"));
					        if((itemmenucolour.has("green")))
					        	data.put("menugreen", itemmenucolour.getString("green"));
					        if((itemmenucolour.has("blue")))
					        	data.put("menublue", itemmenucolour.getString("blue"));
					        
					        dynamicData.add(data);
					     }
					     catch(JSONException e)
					     {
					     }                           
		    		}
						// The list is swapped in even when it is empty, which leaves the drawer
						// with no rows.
						menuData = dynamicData;
						MyAdapter adapter = new MyAdapter(menuData);
		    			listView = (ListView) findViewById(R.id.leftlist);
		    			listView.setAdapter(adapter);						
		    			listView.invalidate();
		    		}catch (Exception e) {
		    			Log.i("test","fail, "+e.toString());
		    		}
		 }
	}

	/**
	 * Ends the pull-to-refresh indicator as soon as it is executed; the background step returns
	 * true without doing any work.
	 */
	private class refreshasync extends AsyncTask<PullToRefreshBase<WebView>, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			pwebview.onRefreshComplete();
		}

		@Override
		protected Boolean doInBackground(PullToRefreshBase<WebView>... params) {
			return (true);
		}

		protected void onPostExecute(String result) {
		}

	}
}
