/*
 * Hosts every page of the app as a fragment swapped into one container, and keeps shared state in
 * static fields that fragments and static tasks read: header views, the session token, the device
 * query string `postparam` and the current page name. `onCreate` builds the header, the
 * side-drawer menu, the interstitial cool-down timer and the device identifier. It then posts a
 * runnable that loads the interstitial and registers for push messages three seconds later.
 * `onResume` routes a link URI or notification extras to async loaders, which wait on `adsthread`
 * before opening their page; with neither present it opens the home page once. Login and logout
 * tasks write or clear the "userprofile" preferences, update the drawer header and reset the list
 * caches of other fragments. `changepage` sets the header for a page name and records a screen
 * view.
 */
package com.vellevan.bemobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.navdrawer.SimpleSideDrawer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static so that fragments and the static nested tasks can reach the header views,
 * the session token and the page state without holding this activity.
 */
public class MainActivity2 extends FragmentActivity{
	public static ImageView btnbuddy;
	public static ImageView btnheart;
	public static ImageView btnlogout, menu_btn_bg;
	public static ImageView btncompose;
	public static ImageView menu_btn;
	public static ImageView btnadd;
	public static ImageView header_bg;
	public static ImageView btnsearch;
	public static ImageView btnedit;
	public static ImageView savemenubtn;
	/**
	 * Created once when the class loads, so every use of `webint` shares this one `WebFrag`
	 * instance.
	 */
	public static WebFrag webint = new WebFrag();
	public static TextView menuusername;
	public static FrameLayout actionlin;
	public static FrameLayout searchlin; 
	public static ImageView top_menu_img;
	public static View menutextdummy;
	public static TextView top_menu_text;
	public static String weburl="";
	/**
	 * Filled from "ad_type" in the menu reply by `getmainjson`, and handed to `ForumFrag` when the
	 * FORUM entry is chosen.
	 */
	static String AdType;
	/**
	 * Set from the "next" field of the main-grid reply.
	 */
	public static String main_next="";
	public static TextView txtpost;
	public static TextView txtsend;
	public static TextView txtpublish;
	public static TextView txtback;
	public static TextView txtsave;
	/**
	 * `changepage` copies this into `prevpage` before overwriting it; the header layout and the
	 * search type are both chosen by comparing this string.
	 */
	static String currentpage="home";
	static String prevpage="";
	static boolean timesch=false;
	static boolean picasosch=false;
	public static int hpchei=0;
	static boolean cooldown=false;
	static View footer;
	static boolean intercall=false;
	static WebView invweb;
	public static FragmentManager fragman;
	public static boolean isloading=false;
	/**
	 * Time in milliseconds of the last back press that was not the draft dialog; a second press
	 * within 500 ms of it asks to exit.
	 */
	private static long back_pressed ;
	public static SimpleSideDrawer  mSlidingMenu;
	/**
	 * Replaced by a new instance on every `onResume`, so the ad listener always belongs to the
	 * instance that is loading.
	 */
	private static PublisherInterstitialAd interstitial;
	GoogleCloudMessaging gcm;
	static Context context;
	/**
	 * Push registration token, sent as "device_token" by every login and Facebook request; it
	 * stays null until `registerInBackground` succeeds.
	 */
	static String regid;
	/**
	 * Query string shared by the menu and device-registration requests; each piece appended ends
	 * in "&", so the next piece or a request can follow it directly.
	 */
	public static String postparam="";
	/**
	 * Key of the stored registration id in the preferences file returned by `getGCMPreferences`.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code given to the Play Services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String SENDER_ID="YOUR_SENDER_ID";
	/**
	 * Session token from the last login reply; an empty string means no one is logged in, and
	 * `calllike` and `callfav` do nothing then.
	 */
	static String devicetoken="";
	/**
	 * Main-thread handler used to open a page 180 ms after the drawer starts to close.
	 */
	private Handler mHandler = new Handler();
	static final String TAG =  MainActivity2.class.getName();
	ListView listView;
	List<HashMap<String,String>> menuData; 
	SharedPreferences prefs;
	/**
	 * Becomes true once the home page has been queued or a link or notification has been handled,
	 * so a later `onResume` with no link does not add another `MainFrag`.
	 */
	boolean initsync=false;
	/**
	 * Set only by a "presite" link; it picks the test interstitial unit in `onResume`.
	 */
	boolean presitedemo=false;
	// Waits up to 10 s; content tasks join it before opening their page
	Thread adsthread;

	/**
	 * Fifteen-minute cool-down between interstitials; `displayInterstitial` restarts it each time
	 * an ad is shown.
	 */
	public static CountDownTimer timer;
	/**
	 * While true, `onResume` and `chkpresite` request no new interstitial; only the timer's
	 * `onFinish` sets it false.
	 */
	public static boolean interloaded=true;
	/**
	 * Email login that needs no activity instance, using the static `regusername` and
	 * `regpassword` and the shared `fbconnbar`; `reglog` starts it.
	 */
	private static class loginreg extends AsyncTask<String, String, String> {
		
	    String state ="";
	  

	    
	    @Override
        protected void onPreExecute() {

	    	// `fbconnbar` is built in `onCreate`, so this task must not start before the activity
	    	// has been created.
	    	fbconnbar.setMessage("Logging in");
	    	fbconnbar.setCancelable(false);
	    	fbconnbar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	fbconnbar.show();
	        
	    
         }
	    
		
    	@Override
    	protected String doInBackground(String... p1) {			
		String myJson="";

		try	{ 
			
			 // Form body of the login POST; "device_type" is sent as the fixed string "2".
			 List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(4);
				namevaluepairs.add(new BasicNameValuePair("username",regusername )); 
				namevaluepairs.add(new BasicNameValuePair("password",regpassword) ); 
				namevaluepairs.add(new BasicNameValuePair("device_token",regid) ); 
				namevaluepairs.add(new BasicNameValuePair("device_type","2") ); 
				org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
				// Login goes to the host in `server_addlogin`, which is a separate resource from
				// the `server_add` host used by the other requests.
				HttpPost httppost = new HttpPost(context.getResources().getString(R.string.server_addlogin) + "/api.php?mod=mobile.login");
				httppost.setEntity(new UrlEncodedFormEntity(namevaluepairs));
				HttpResponse response = httpclient.execute(httppost);
				// On an `IOException` `myJson` stays empty, which makes the `JSONObject`
				// constructor throw in `onPostExecute` and leads to the "Login failed." toast.
				myJson=EntityUtils.toString(response.getEntity());
										
		} catch (IOException e) { 
			Log.d("newsjson error", "Error: " + e);
		}
		return myJson;
	}
	
	
    @Override
    protected void onPostExecute(String json) {
    	
    	try {
				ProfileFrag prof = new ProfileFrag();

			
			JSONObject reader = new JSONObject(json);	
            // A reply without "success" throws `JSONException` and takes the same failure path as
            // an unreadable reply.
            if (reader.getString("success").equals("yes")){
            	
            	JSONObject acinfo=reader.getJSONObject("user");
            	// Read only so that a reply missing "profile_pic" throws here, before any
            	// preference is written.
            	acinfo.getString("profile_pic");
     			SharedPreferences acprefs = context.getSharedPreferences("userprofile", android.content.Context.MODE_PRIVATE);
    			SharedPreferences.Editor acpref_editor = acprefs.edit();
    			acpref_editor.putString("userid", acinfo.getString("uid"));
    			acpref_editor.putString("nickname", acinfo.getString("nickname"));
    			acpref_editor.putString("token", reader.getString("token"));
    			devicetoken=reader.getString("token");

    			// `commit` writes synchronously, so the stored uid, nickname and token can be read
    			// as soon as this returns.
    			acpref_editor.commit();
    			
    			 fbconnbar.dismiss();

    			 menuusername.setText(acinfo.getString("nickname"));
  					// The picture URL is the `server_add` host followed by the path in
  					// "profile_pic".
  					new downloadprofilepic(proview).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context.getResources().getString(R.string.server_add)+acinfo.getString("profile_pic"));

				ProfileFrag.usert="self";
				// Removes the login page from the back stack, so back from the new profile page
				// does not show the login form again.
				fragman.popBackStack();
				 FragmentTransaction transaction = fragman.beginTransaction();
					transaction.replace(R.id.fragcontainer, prof).addToBackStack("profilepage").commit();
            }
            else{
            	
                // On refusal the dialog stays up with the server's error text and becomes
                // cancelable, so the user can dismiss it.
                fbconnbar.setMessage("Login failed. "+reader.getString("error"));
                fbconnbar.setCancelable(true);
                fbconnbar.setIndeterminate(false);


            }
            
				
			
			
		} catch (JSONException e)
		{
			fbconnbar.dismiss(); // no answer or not one that can be read
			Toast.makeText(context.getApplicationContext(), "Login failed.", Toast.LENGTH_SHORT).show();
		} 
    }
    }

	/**
	 * Drawer button handler: hides the keyboard, opens the left drawer and redraws the menu rows.
	 * With no focused view `getCurrentFocus` returns null, and the empty catch absorbs the
	 * resulting exception.
	 */
	public void callslide(View v){
		try
	    { 
	      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	    catch (Exception e)
	    {
	    }
		mSlidingMenu.openLeftSide();
        listView.invalidateViews();
        listView.invalidate();
	}
	/**
	 * Reads `versionCode`, the integer stored beside the registration id by `storeRegistrationId`.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	/**
	 * The order below matters: the views, the shared dialog, `postparam` and the drawer must exist
	 * before the delayed runnable and the menu tasks use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_frag);
		FacebookSdk.sdkInitialize(MainActivity2.this);

		// Logs the hash of each signing certificate
		try {

		    // Hashes each signing certificate with SHA-1 ("SHA") and logs it as Base64; an unknown
		    // package or a missing algorithm is ignored.
		    PackageInfo info = getPackageManager().getPackageInfo(

		            getPackageName(), 

		            PackageManager.GET_SIGNATURES);

		    for (Signature signature : info.signatures) {

		        MessageDigest md = MessageDigest.getInstance("SHA");

		        md.update(signature.toByteArray());

		        Log.e("AA", Base64.encodeToString(md.digest(), Base64.DEFAULT));

		        }

		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

		// After 15 minutes the interstitial may be shown again
		timer = new CountDownTimer(15*(60)*1000, 1000) {

	        public void onTick(long millisUntilFinished) {

	        }

	        public void onFinish() {
	            interloaded=false;
		           Log.i("emplogtick","done");

	        }

	    }.start();


		// Handed to `allfrag.getads` below; `initasync` and the three link loaders call `join` on
		// it, so they wait until it ends. Joining a thread that was never started returns at once.
		adsthread=new Thread() {
			@Override
	        public void run() {
				
			try {
				
			  
			    synchronized (this) {
			        // The wait is on the thread object itself and ends early if anything calls
			        // `notify` on that object.
			        wait(10000);
			    }
				} catch (InterruptedException ex) {
				}
			}
		};
		// The App Links target URL is only logged; routing of incoming links happens in
		// `onResume`.
		Uri targetUrl =
		        AppLinks.getTargetUrl(getIntent());
		if (targetUrl != null) {
		    Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
		}

        allfrag.getads(	MainActivity2.this,adsthread);

	
		fragman = getSupportFragmentManager();

		 // Load-more footer inflated once with no parent, so list fragments can reach it through
		 // this static field.
		 footer =  getLayoutInflater().inflate(R.layout.loadmore_footer, null);
		 // Set here for early use and replaced by the application context further down; the static
		 // tasks use this field for resources, preferences and toasts.
		 context=this.getBaseContext();
        final Handler handler = new Handler(); 
        // Runs 3000 ms after `onCreate`, by which time `onResume` has created `interstitial`. A
        // successful load calls `displayInterstitial` from `onAdLoaded`. This is the only load not
        // gated by `interloaded`.
        final Runnable r = new Runnable() {
            public void run()
            {
                timesch=true;
                PublisherAdRequest adRequest
                = new PublisherAdRequest.Builder()
                    .build();
                Log.i("emplogpresite","load");
                interstitial.loadAd(adRequest);
               
                // The splash layout is hidden here only when `picasosch` has already been set.
                if(picasosch)
                {
                	
                	if(splayout.getVisibility()==View.VISIBLE)
                	{
                		splayout.setVisibility(View.GONE);
                	}

                }
                
                // `checkPlayServices` may show a resolution dialog or finish the activity;
                // registration runs only when it returns true.
                if (checkPlayServices())
                {

                    gcm = GoogleCloudMessaging.getInstance(MainActivity2.this);
                   registerInBackground();
                }
                else
                {
                    Log.i(TAG, "No valid Google Play Services APK found.");
                }
            }
        };
        
            top_menu_text=(TextView)this.findViewById(R.id.top_menu_text);
            top_menu_img=(ImageView)this.findViewById(R.id.top_menu_img);
            menutextdummy=this.findViewById(R.id.menutextdummy);
        	header_bg=(ImageView)this.findViewById(R.id.Bheader_bg);
            menu_btn_bg=(ImageView)this.findViewById(R.id.Bmenu_btn_bg);

        	this.btnlogout=(ImageView)this.findViewById(R.id.btnlogout);
        	this.menu_btn=(ImageView)this.findViewById(R.id.menu_btn);
        	this.btnsearch=(ImageView)this.findViewById(R.id.btnsearch);
        	this.btnadd=(ImageView)this.findViewById(R.id.btnadd);
        	this.btncompose=(ImageView)this.findViewById(R.id.btncompose);
        	this.btnbuddy=(ImageView)this.findViewById(R.id.btnbuddy);
        	this.btnheart=(ImageView)this.findViewById(R.id.btnheart);
        	this.txtsave=(TextView)this.findViewById(R.id.txtsave);
        	this.txtsend=(TextView)this.findViewById(R.id.txtsend);
        	this.txtpost=(TextView)this.findViewById(R.id.txtpost);
        	this.txtpublish=(TextView)this.findViewById(R.id.txtpublish);
        	this.txtback=(TextView)this.findViewById(R.id.txtback);
        	this.savemenubtn=(ImageView)this.findViewById(R.id.savemenubtn);
	    	this.btnedit=(ImageView)this.findViewById(R.id.btnedit);
	    	// Opens the buddy list on the back stack under "buddy", replacing the current page.
	    	btnbuddy.setOnClickListener(new View.OnClickListener()
        	{
        	    @Override
        	    public void onClick(View view) {

                BuddyFrag buddyfrag = new BuddyFrag();

              
              
				getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragcontainer, buddyfrag).addToBackStack("buddy").commit();
        	    }
        	});
        	Typeface font = Typeface.createFromAsset(getAssets(), "fonts/EBGaramond.otf");

        	top_menu_text.setTypeface(font);
        	splayout=(FrameLayout)this.findViewById(R.id.splashlayout);
        	loadingtext=(TextView)this.findViewById(R.id.loadingtext);

            Log.i("Activitytest", "App Link Target URL: " );
    	    // Shared progress dialog for the static login, Facebook-connect and Facebook-login
    	    // tasks, which cannot create one without an activity.
    	    fbconnbar = new ProgressDialog(MainActivity2.this);
    	    fbconnbar.setMessage("Connecting...");
        	    
        	    
			// Device identifier: the Wi-Fi MAC address hashed with MD5 and written with
			// `Integer.toHexString`, which gives one digit for bytes below 0x10 (0x0a gives "a")
			// and two otherwise. Any failure, such as a null address, leaves it empty.
			StringBuffer sb = new StringBuffer();
			try {
				WifiManager wifiMan = (WifiManager) getApplicationContext()
					    .getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				String macAddr = wifiInf.getMacAddress();
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(macAddr.getBytes());

				byte byteData[] = md.digest();
				for (int i = 0; i < byteData.length; i++) {
					sb.append(Integer.toHexString((byteData[i] & 0xFF)));
				}

			} catch (Exception nsae) {
			}


        	    
    		// For example "device_type=android&device_identifier=3fa…&app_version=1.2&"; if
    		// `vname` fails the version is written as "null".
    		postparam+="device_type=android&device_identifier="+sb.toString()+"&app_version="+vname()+"&";

    		  	    actionlin=(FrameLayout)this.findViewById(R.id.actionlin);
    		  	  searchlin=(FrameLayout)this.findViewById(R.id.searchlin);
    		  	  	searchedit=(EditText)this.findViewById(R.id.searchedit);
                    context=MainActivity2.this.getApplicationContext();
	            	  // The drawer wraps the activity's content and supplies the left menu layout,
	            	  // so `leftlist` and `profileicon` can be found after this call.
	            	  mSlidingMenu = new SimpleSideDrawer(this);
	            	  mSlidingMenu.setLeftBehindContentView(R.layout.leftmenu2);
	            	  proview=(ImageView)MainActivity2.this.findViewById(R.id.profileicon);

    	 // Hidden web view with JavaScript on; `changepage` loads a page into it on every page
    	 // change.
    	 invweb = (WebView) findViewById(R.id.invwev);
    	 invweb.getSettings().setJavaScriptEnabled(true);
    	  final SharedPreferences settings = getSharedPreferences("userprofile", Context.MODE_PRIVATE);
          Log.i("Activitytest", "App Link Target URL: 2" );

	           	 ((ImageView)this.findViewById(R.id.profileicon)).setOnClickListener(new View.OnClickListener() {
	           	
					

        	    public void onClick(View view) {
        	    	
        	    	final ProfileFrag prof = new ProfileFrag();
        			final LoginFrag reg =new LoginFrag();
        			closeMenu();
        			mHandler.postDelayed(new Runnable() {
        		        public void run() {

        					
        		
        	    	if(!settings.getString("userid","").equals(""))
        	    	{
            	    	ProfileFrag.usert="self";

        	             FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        	             transaction.replace(R.id.fragcontainer, prof,"profilepage").addToBackStack("profilepage").commit();

        	    
        	    	}
        	    	else
        	    	
        	    	{

                        callFacebookLogout(MainActivity2.this);

        	    		 getSupportFragmentManager().beginTransaction().setCustomAnimations
        	    				(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom).replace(R.id.fragcontainer, reg,"login").addToBackStack("log").commit();

        	    	}
        		        }
        			}, 180);
        	    }
        	}); 
			
           
            menuusername =(TextView)findViewById( R.id.menuusername);
            // Restores a saved session: a stored nickname means someone logged in earlier, so the
            // name, the picture (fetched by uid) and the session token are brought back.
            if(!settings.getString("nickname","").equals(""))
        	{

            	menuusername.setText(settings.getString("nickname",""));
				new downloadprofilepic(((ImageView)findViewById(R.id.profileicon))).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getResources().getString(R.string.server_add)+"/api.php?mod=user.show_profile_pic&uid="+settings.getString("userid",""));
				devicetoken=settings.getString("token","");	
				
        	}
            // Requests the server menu; when it answers with success the list built below is
            // replaced.
            new getmainjson().execute();


			
			
			
				
             // Default drawer entries shown until the server menu arrives; colour channels are
             // kept as decimal strings, and the adapter reads only "text", "img" and "name".
             menuData = new ArrayList<HashMap<String, String>>(); 
			HashMap<String, String> temp = new HashMap<String, String>();
			Log.i("Activitytest", "App Link Target URL: 3" );

			temp.put("text", "NEWS");
			temp.put("link", getResources().getString(R.string.url_main));
			temp.put("themered", "230");temp.put("themegreen", "124");temp.put("themeblue", "142");
        	temp.put("menured", "230");temp.put("menugreen", "124");temp.put("menublue", "142");
			menuData.add(temp);
			 temp = new HashMap<String, String>();
			temp.put("text", "BLOG");
			temp.put("link", getResources().getString(R.string.url_blog));
			temp.put("themered", "184");temp.put("themegreen", "176");temp.put("themeblue", "139");
        	temp.put("menured", "167");temp.put("menugreen", "162");temp.put("menublue", "120");
			menuData.add(temp);
			temp = new HashMap<String, String>();
			temp.put("text", "FORUM");
			temp.put("link", getResources().getString(R.string.url_forum));
			temp.put("themered", "233");temp.put("themegreen", "197");temp.put("themeblue", "190");
        	temp.put("menured", "206");temp.put("menugreen", "178");temp.put("menublue", "173");
			menuData.add(temp);
			temp = new HashMap<String, String>();
			temp.put("text", "INBOX");
			temp.put("link", getResources().getString(R.string.url_inbox));
			temp.put("themered", "231");temp.put("themegreen", "122");temp.put("themeblue", "143");
        	temp.put("menured", "144");temp.put("menugreen", "80");temp.put("menublue", "89");
			menuData.add(temp);
			temp = new HashMap<String, String>();
			temp.put("text", "PROFILE");
			temp.put("link", getResources().getString(R.string.url_profile));
			temp.put("themered", "231");temp.put("themegreen", "122");temp.put("themeblue", "143");
        	temp.put("menured", "144");temp.put("menugreen", "80");temp.put("menublue", "89");
			menuData.add(temp);
			temp = new HashMap<String, String>();
			temp.put("text", "MY FAVORITE");
			temp.put("link", getResources().getString(R.string.url_fav));
			temp.put("themered", "231");temp.put("themegreen", "122");temp.put("themeblue", "143");
        	temp.put("menured", "144");temp.put("menugreen", "80");temp.put("menublue", "89");
			menuData.add(temp);
			temp = new HashMap<String, String>();
			temp.put("text", "NOTICE");
			temp.put("link", getResources().getString(R.string.url_notice));
			temp.put("themered", "231");temp.put("themegreen", "122");temp.put("themeblue", "143");
        	temp.put("menured", "144");temp.put("menugreen", "80");temp.put("menublue", "89");
			menuData.add(temp);
			
            Log.i("Activitytest", "App Link Target URL: 4" );

		MyAdapter mAdapter = new MyAdapter(menuData);
		listView = (ListView) findViewById(R.id.leftlist);
		 listView.setAdapter(mAdapter);
		 listView.invalidateViews();
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    
			  @Override
			  public void onItemClick(AdapterView<?> arg0, View src, int position, long id) {
				  // Ignores taps while the drawer is closed.
				  if(mSlidingMenu.isClosed())
				  {return;}
				  clicklistener(position);
			  }
			});

        Log.i("Activitytest", "App Link Target URL: 5" );
           
        // Posts the runnable above to run 3 s from now.
        handler.postDelayed(r, 3000);
        
        Log.i("Activitytest", "on start");
	}


    /**
     * Returns the manifest `versionName`, or null on any failure.
     */
    private String vname(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (Exception e)
        {
         return null;
        }
    }


	 /**
	  * A visible draft preview asks about saving first. Otherwise, a press within 500 ms of the
	  * last one asks to exit, an open drawer closes, and a back stack of one entry or none keeps
	  * the page. Example: with one entry, a press at t=1000 stores 1000; a press at t=1300 passes
	  * 1000+500 > 1300 and shows the exit dialog.
	  */
	 @Override
	  public void onBackPressed() {


		if(fragman.findFragmentByTag("newblogpreviewfrag")!=null&& fragman.findFragmentByTag("newblogpreviewfrag").isVisible()&&NewBlogpreviewFrag.btype.equals("draft")) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity2.this).create();

            alertDialog.setTitle("Save Draft");
            alertDialog.setMessage("Do you want to save this draft?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    // the saved draft leaves the page itself (savedraftasync)
                    NewBlogpreviewFrag.savedraft();

                }});
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Discard",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // After clearing the draft, `super.onBackPressed` pops the page directly,
                    // skipping the checks above.
                    NewBlogpreviewFrag.cleardraft();
                    MainActivity2.super.onBackPressed();
                }});
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();
        }
		else {
            if (back_pressed + 500 > System.currentTimeMillis())
                ConfirmExit();
            else if (!mSlidingMenu.isClosed()) {
                closeMenu();
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    back_pressed = System.currentTimeMillis();
                    return;
                }


                super.onBackPressed();
            }
            back_pressed = System.currentTimeMillis();
        }
	 }
	 
	 
	 /**
	  * "Yes" kills the whole process; "No" only closes the dialog.
	  */
	 public void ConfirmExit() {
		  Log.d(TAG, "ConfirmExit");
		  AlertDialog.Builder ad = new AlertDialog.Builder(this);
		  ad.setTitle("Exit App");
		  ad.setMessage("Are you sure?");
		  ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   android.os.Process.killProcess(android.os.Process.myPid());
		   }
		  });
		  ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		   }
		  });
		  ad.show();
		 }
	 
	 public void closeMenu() {
		  Log.d(TAG, "closeMenu");
		  mSlidingMenu.closeLeftSide();
		 }
	 
	 
		
		/**
		 * Returns true only when Play Services reports `SUCCESS`. A user-fixable problem shows the
		 * platform's dialog; any other problem finishes the activity. Both failure paths return
		 * false.
		 */
		private boolean checkPlayServices() {
			 Log.d(TAG, "checkPlayServices");
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            GooglePlayServicesUtil.getErrorDialog(resultCode, this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
		        } else {

		        	finish();
		        }
		        return false;
		    }
		    return true;
		}
		
		
		private String getRegistrationId(Context context) {
			Log.d(TAG, "getRegistrationId");
		    final SharedPreferences prefs = getGCMPreferences(context);
		    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		    if (registrationId.isEmpty()) {
		        Log.i(TAG, "Registration not found.");
		        return "";
		    }
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) {
		        Log.i(TAG, "App version changed.");
		        return "";
		    }
		    return registrationId;
		}
		
		/**
		 * Sends the device fields from `postparam` and returns the HTTP status as a string, or ""
		 * after an I/O error.
		 */
		private void sendRegIdToServer(String regID)
		{
		    Log.d(TAG, "sendRegIdToServer");
			// Queued on `SERIAL_EXECUTOR` from inside the registration task, which runs on the
			// same executor, so this request starts only after that task returns, once
			// "device_token" has been added to `postparam`.
			new AsyncTask<Void, String, String>() {
		        @Override
		        protected String doInBackground(Void... p1) {	

		        String status_code="";
		        StringBuffer haha = new StringBuffer();
					try {
						org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
						String link = getResources().getString(R.string.server_add)+"/api.php?mod=objects.register_device&access_type=apps&"+postparam;

						Log.d(TAG,"TAG"+link);
						HttpResponse response = httpclient.execute(new HttpGet(link));
						String result = EntityUtils.toString(response.getEntity());
					Log.d(TAG,result);
						
						status_code = String.valueOf(response.getStatusLine().getStatusCode());
						
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
		        return status_code;
		    }

		    @Override
		    protected void onPostExecute(String myJson) {
		    	Log.i(TAG,myJson);
		    }
		    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}

    /**
     * The token fetched here is only logged. The task below registers with GCM and then replaces
     * `regid` with the Firebase token before sending, appending and storing it.
     */
    private void registerInBackground() {
        Log.d(TAG, "registerInBackground");
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("MYTAG", "This is your Firebase token" +token);
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // If `register` throws `IOException`, nothing after it in this block runs:
                    // `regid` keeps its old value and nothing is sent or stored.
                    regid = gcm.register(SENDER_ID);
                    regid=FirebaseInstanceId.getInstance().getToken();
                    msg = "Device registered, registration id=" + regid;
                    sendRegIdToServer(regid);
                    postparam+="device_token="+regid+"&";
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG,"msg:"+msg);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
		 
		 /**
		  * Stores the token together with the current `versionCode`.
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
		 * Uses a preferences file named after the class, separate from "userprofile".
		 */
		private SharedPreferences getGCMPreferences(Context context) {
		    return getSharedPreferences(MainActivity2.class.getSimpleName(),Context.MODE_PRIVATE);
		}

	/**
	 * Sends a picked image to the page on top of the back stack. Request code 0 passes
	 * `data.getData()`, and code 1 calls `setimg()` without data. Any other top page gets
	 * `ReplyFragemo`. At least one back-stack entry is needed, or the index becomes -1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("emplogpic", "" + resultCode);
		Log.i("templogpic", "-1");
		Log.i("emplogpic2", "" + requestCode);
		if (resultCode == RESULT_OK)
		{
			// The picked image goes to whichever page is on top of the back stack
			String topname = fragman.getBackStackEntryAt(fragman.getBackStackEntryCount() - 1).getName();
			if (topname.equals("editpro"))
			{
				if (requestCode == 0)
				{
					EditProfileFrag.setimguri(data.getData());
				}
				else if (requestCode == 1)
				{
					EditProfileFrag.setimg();
				}
			}
			else if (requestCode == 0)
			{
				if (topname.equals("newmessage"))
				{
					NewmessageFragemo.setimguri(data.getData());
				}
				else if (topname.equals("newblogfrag"))
				{
					NewBlogFrag.setimguri(data.getData());
				}
				else
				{
					ReplyFragemo.setimguri(data.getData());
				}
			}
			else if (requestCode == 1)
			{
				if (topname.equals("newmessage"))
				{
					NewmessageFragemo.setimg();
				}
				else if (topname.equals("newblogfrag"))
				{
					NewBlogFrag.setimg();
				}
				else
				{
					ReplyFragemo.setimg();
				}
			}
		}
	}
	 
	 /**
	  * Loads a drawer-row image. The URL is read from the `catimg` tag on the UI thread in
	  * `onPreExecute`, because `doInBackground` runs off it.
	  */
	 private class DownloadImageTask extends AsyncTask<View ,Bitmap, Bitmap>
	    {
	        ImageView tempimg;
	        View tempview;
	        String tag;

	        DownloadImageTask(View view)
	        {
	        	tempview=view;
	        }

	        @Override
	        protected void onPreExecute()
	        {tempimg=(ImageView) tempview.findViewById(R.id.catimg);
	        tag=tempimg.getTag().toString();
	        }
	        
	        protected Bitmap doInBackground(View... thisview)
	        {
					
	            tempview=thisview[0];
	        	String tempurl = tag;
	            Bitmap bitmap = null;
	            try {
	                // Any failure leaves the bitmap null and is handled in `onPostExecute`.
	                bitmap = BitmapFactory.decodeStream((InputStream)new URL(tempurl).getContent());
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            return bitmap;
	        }
	        protected void onPostExecute(Bitmap img)
	        { 
	        		if(img==null)
	        	    {
	        	    	this.cancel(true);
	        	    
	       	        }
	       	    	 else
	       	    	{
		       	      tempimg.getTag().toString();
		       	      
		       	  tempimg.setImageBitmap(img); 
		       	 // The "done" tag makes `getView` treat the row as already loaded, so no second
		       	 // download starts for it.
		       	 tempimg.setTag("done");
		       	 	tempimg.setVisibility(View.VISIBLE);

	       	}
	        	}
	    }
	 /**
	  * Fetches a profile picture into the given view. It shows the bundled placeholder first and
	  * replaces it only if a bitmap was decoded.
	  */
	 private static class downloadprofilepic extends AsyncTask<String, Void, Bitmap> {
		    ImageView bmImage;

		    public downloadprofilepic(ImageView bmImage) {
		        this.bmImage = bmImage;
		    }
		    protected void onPreExecute()
		    {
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
		            
		        }

				return bitmap;
		    }

		    protected void onPostExecute(Bitmap result) {
		         // Crops to a centred square
		         try {
		        	 // Crops the middle square. A 400×300 image gives offset 200−150 = 50, so
		        	 // columns 50 to 350 are kept; a 300×500 image gives a row offset of 100. A
		        	 // null bitmap throws here, which is caught, and the null check below skips
		        	 // it.
		        	 if(result.getWidth()>=result.getHeight())
		        	 {
		        		
		        		 int widthpos=(result.getWidth()/2)-(result.getHeight()/2);
		              	result=Bitmap.createBitmap(result, widthpos,0 , result.getHeight(),result.getHeight());

		        	 }
		        	 else
		        	 {
		        		
		        		
		        
		        	int widthpos=(result.getHeight()/2)-(result.getWidth()/2);
		            	result=Bitmap.createBitmap(result, 0,widthpos , result.getWidth(),result.getWidth());

		        	 }
		        	       
		          } catch (Exception e) {

		        	   
		             
		          }
		        if(result!=null)
		        {
		        	bmImage.setImageBitmap(result);
		        }
		    }
		}
	 /**
	  * Adapter over the menu maps. `getItem` returns null and `getItemId` returns 0, so click
	  * handling goes by position into `menuData`.
	  */
	 public class MyAdapter extends BaseAdapter {
		 private LayoutInflater mInflater = LayoutInflater.from(MainActivity2.this.getBaseContext()); 
		 List<HashMap<String,String>> mData; 
		 public MyAdapter(List<HashMap<String,String>> data) {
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
		 /**
		  * Recycled rows are reused as they are; each call resets visibility for its own entry.
		  */
		 public View getView(int position, View convertView, ViewGroup parent) {
		 if (convertView == null) {
		 convertView = MainActivity2.this.getLayoutInflater().inflate(R.layout.catlistitem,null);
		 
		 
		 }
		 TextView tvi = (TextView) convertView.findViewById(R.id.cattext);
		 ImageView ivi = (ImageView) convertView.findViewById(R.id.catimg);
		 LinearLayout rootadslin=(LinearLayout)convertView.findViewById(R.id.rootadslin);

		 // Rows named "be_app_menu" hold a banner; the row's "text" becomes the last part of the
		 // ad unit path.
		 if(mData.get(position).containsKey("name"))
		 {
			 // This menu entry is an ad slot instead of a link
			 if(mData.get(position).get("name").toString().equals("be_app_menu"))
			 {
				 if(rootadslin.getChildCount()>0) return convertView; // this row holds its ad already: rebinding adds and loads no other
				 tvi.setVisibility(View.GONE);
				 ivi.setVisibility(View.GONE);
				final PublisherAdView adViewget=new PublisherAdView(MainActivity2.this);
				adViewget.setAdUnitId("/NETWORK_CODE/"+mData.get(position).get("text"));
				// Fixed 183×44 dp banner.
				adViewget.setAdSizes(new AdSize(183,44));
				 adViewget.setAdListener(new AdListener() {
					    @Override
					    public void onAdLoaded() {
					    	

					    }


					    
					    @Override
					    public void onAdFailedToLoad(int errorCode) {
					    	super.onAdFailedToLoad(errorCode);
					         Log.i("emplogd1069", "fail");
					    	// Error codes 0 (internal error) and 3 (no fill) hide the banner;
					    	// other failures leave it in place.
					    	if(errorCode==3||errorCode==0)
					    	{adViewget.setVisibility(View.GONE);}
					    }
					});
				
					
				adViewget.setFocusable(false);
			PublisherAdRequest adRequest
			= new PublisherAdRequest.Builder()
			    .build();
			adViewget.loadAd(adRequest);
			rootadslin.addView(adViewget);
			 return convertView;
			}
			 else
			 {
				 tvi.setVisibility(View.VISIBLE);
				 ivi.setVisibility(View.VISIBLE);
				 
			 }
		 }
		 // Link rows: text is shown unless an image URL replaces it.
		 tvi.setVisibility(View.VISIBLE);
		 ivi.setVisibility(View.VISIBLE);
		 if(mData.get(position).containsKey("text"))
		 { 
		 tvi.setText(mData.get(position).get("text").toString());
		 tvi.setVisibility(View.VISIBLE);
		 }
		 if(mData.get(position).containsKey("img"))
	        {
	        	
	        	// A row with no tag yet stores the URL as its tag and starts a download. A row
	        	// that already has a tag (the URL or "done") only swaps the text for the image.
	        	if(!mData.get(position).get("img").toString().equals(""))
	        	{if(ivi.getTag()==null)
		        {
		     		ivi.setTag(mData.get(position).get("img").toString());
		     		tvi.setVisibility(View.GONE);
		     		  new DownloadImageTask(convertView).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,convertView);
		        } else
		     	{
					tvi.setVisibility(View.GONE);
					ivi.setVisibility(View.VISIBLE);
		     	
		     	}
	      
		 
	        }  
	    
	        // An empty "img" value hides the image view, and the text shown above remains.
	        if(mData.get(position).get("img").toString().equals(""))
	        {
	        	ivi.setVisibility(View.GONE);
	        }
	       }
	        else
	        {
		         ivi.setVisibility(View.GONE);
	        	
	        }
		 
		 
		 



		 return convertView;
		 }

	}   

	 
	 /**
	  * Downloads the drawer menu with `postparam` and rebuilds the list. A failed read returns "",
	  * which makes parsing throw, so the default menu remains.
	  */
	 private class getmainjson extends AsyncTask<String, String, String>{
			
			protected void onPreExecute()
			{
				
			}
			@Override
			protected String doInBackground(String... params) {

				String myJson = "";
				try {
	             
	            	URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=mobile.get_app_menu&"+postparam);
	    			Log.e("testtest",""+"URL"+url );
	    		    InputStream in = url.openConnection().getInputStream();
	    			BufferedInputStream bis = new BufferedInputStream(in);
					Log.e("testtest1",""+"URL"+bis );
	    	        ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    	        byte[] buffer = new byte[50];
	    	        int count;
	    	        // Copies the stream 50 bytes at a time; the bytes are then decoded with the
	    	        // platform's default charset.
	    	        while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
	    	            buf.write(buffer, 0, count);
	    	        }
	    	        myJson = new String(buf.toByteArray());
	    	        
	    			in.close();
	    			bis.close();
	    			

	            } catch (IOException e) { 
	    			Log.d("newsjson error", "Error: " + e);
	    		} 
				return myJson;
			}
			
			
		        @Override
		        protected void onPostExecute(String myJson) {
		        	try {
		            	JSONObject reader=new JSONObject(myJson);
		            	if(reader.getString("success").equals("yes")) {
		            		JSONArray menuyo=reader.getJSONArray("menu");
							// "ad_type" is required: without it the whole reply is dropped and the
							// old menu stays.
							AdType = reader.getString("ad_type");
						Log.d("testtest2",AdType);
			            	List<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>(); 
				            for (int i = 0; i < menuyo.length(); ++i)
				            { 
				            	// Each entry is parsed on its own. An entry without "theme_colour"
				            	// or "menu_colour" throws and is skipped, and the remaining
				            	// entries still load.
				            	try {
	
				            		JSONObject jmenu = menuyo.getJSONObject(i); 
				            		HashMap<String,String> temp =new HashMap<String,String>();
				            		if(jmenu.has("name"))
				            		{
				            			temp.put("name",jmenu.getString("name"));
				            		}
				            		if(jmenu.has("text"))
				            		{
				            			temp.put("text",jmenu.getString("text"));
				            		}
				            		if(jmenu.has("link"))
				            		{
				            			temp.put("link",jmenu.getString("link"));
				            		}
				            		if(jmenu.has("image"))
				            		{
				            			temp.put("img",jmenu.getString("image"));
				            		}
				            		JSONObject jsonobj=jmenu.getJSONObject("theme_colour");
				            		if(jsonobj.has("red"))
				            		{
				            			temp.put("themered",jsonobj.getString("red"));
				            		}
				            		if(jsonobj.has("green"))
				            		{
				            			temp.put("themegreen",jsonobj.getString("green"));
				            		}
				            		if(jsonobj.has("blue"))
				            		{
				            			temp.put("themeblue",jsonobj.getString("blue"));
				            		}
				            		
				            		jsonobj=jmenu.getJSONObject("menu_colour");
				            		if(jsonobj.has("red"))
				            		{
				            			temp.put("menured",jsonobj.getString("red"));
				            		}
				            		if(jsonobj.has("green"))
				            		{
				            			temp.put("menugreen",jsonobj.getString("green"));
				            		}
				            		if(jsonobj.has("blue"))
				            		{
				            			temp.put("menublue",jsonobj.getString("blue"));
				            		}
				            		data.add(temp);
				            	} catch (JSONException e)
								{
									 	
								} 
				                
							
				        } 
				        // `menuData` is replaced before the adapter is set, because
				        // `clicklistener` looks up positions in it.
				        menuData=data;
						MyAdapter mAdapter = new MyAdapter(menuData);
						 listView =(ListView) findViewById(R.id.leftlist);
						 listView.setAdapter(mAdapter); 
						 listView.invalidateViews();
						 
						 
		            	}
	       	     	}
		            catch (Exception e)
				{
					 	
				} 

		        }
		    }
	 
	 private class getnewsjson extends AsyncTask<String, String, String>{
			
			protected void onPreExecute()
			{
				isloading=true;
				loadingtext.setText("Fetching Data...");
				
			}
			@Override
			protected String doInBackground(String... params) {

				String myJson = "";
				try {

	    			URL url = new URL(getResources().getString(R.string.server_add)+"/index.php?mod=get_main_grids&b=0&g=1&a=0&f=0&m=1&start=0&limit=20&fm=json&mobile_app=yes&token="+devicetoken);
	    		    InputStream in = url.openConnection().getInputStream();
	    			BufferedInputStream bis = new BufferedInputStream(in);


	    	        ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    	        byte[] buffer = new byte[50];
	    	        int count;
	    	        while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
	    	            buf.write(buffer, 0, count);
	    	        }
	    	        myJson = new String(buf.toByteArray());
	    	        
	    			in.close();
	    			bis.close();

	    			
	            } catch (IOException e) { 


	    		} 
				return myJson;
			}
			
			
		        @Override
		        protected void onPostExecute(String myJson) {
	            	
		        	
                    
		        	try {
						JSONObject reader=new JSONObject(myJson);
						main_next=reader.getString("next");
						JSONArray newsarray=reader.getJSONArray("data");

						MainFrag.getmain(newsarray);
						
		       	     	} catch (JSONException e)
					{
						
					} 

		        }
		    }

    /**
     * Switches the header to the given page name. It records the previous page, logs a screen view
     * and sends the name in a background GET. It resets every header control to a default before
     * the branch for that page shows its own controls. Needs the views found in `onCreate`.
     */
    public static void changepage(String title,String gatitle)
    {

        prevpage=currentpage;
    	currentpage=title;
		OkHttpClient client=new OkHttpClient();
		Log.i("emplogjdksa","changepage");

		// The screen is logged under `gatitle` when it is given, otherwise under the page name
		// itself.
		if(!gatitle.equals("")) {
            Tracker t = getTracker(

                    TrackerName.APP_TRACKER);
            t.setScreenName(gatitle);

            t.send(new HitBuilders.AppViewBuilder().build());

			Request request = new Request.Builder().url(String.format("http://www.portal.example/etc/android.php?page=%1$s", gatitle)).build();
			// Fire-and-forget: failures are ignored, and on success the body is read to the end,
			// which also closes the response.
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String myResponse = response.body().string();
				}
			});
		}
		else
		{
            Tracker t = getTracker(

                    TrackerName.APP_TRACKER);
            t.setScreenName(currentpage);

            t.send(new HitBuilders.AppViewBuilder().build());
			Request request = new Request.Builder().url(String.format("http://www.portal.example/etc/android.php?page=%1$s", currentpage)).build();
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String myResponse = response.body().string();
				}
			});

		}

    	actionlin.setVisibility(View.VISIBLE);
    	searchlin.setVisibility(View.GONE);
    	menu_btn.setVisibility(View.VISIBLE);
    	btnlogout.setVisibility(View.GONE);
    	top_menu_text.setVisibility(View.VISIBLE);
    	menutextdummy.setVisibility(View.GONE);
    	top_menu_img.setVisibility(View.GONE);
    	top_menu_text.setText(currentpage);
    	btnsearch.setVisibility(View.GONE);
    	btnheart.setVisibility(View.GONE);
  	  	btnadd.setVisibility(View.GONE);
  	  	btncompose.setVisibility(View.GONE);
  	  	btnbuddy.setVisibility(View.GONE);
  	  	txtsend.setVisibility(View.GONE);
  	  	txtpost.setVisibility(View.GONE);
  	  	txtpublish.setVisibility(View.GONE);
  	  	txtback.setVisibility(View.GONE);
  	    savemenubtn.setVisibility(View.GONE);
  	    btnedit.setVisibility(View.GONE);
  	    // Star and heart start dimmed at half alpha; only INBOX and FORUMthread raise the add
  	    // button to full.
  	    btnheart.setAlpha(0.5f);
  		btnadd.setAlpha(0.5f);
  		btnadd.setImageResource(R.drawable.btn_45x45_star);
  		txtsave.setVisibility(View.GONE);
  		// Page names are matched exactly and case matters; a name with no branch keeps only the
  		// defaults: title text and menu button.
  		if(currentpage.equals("MY PROFILE"))
    	{
    		
    		btnlogout.setVisibility(View.VISIBLE);

    	}
    	else if(currentpage.equals("HOME"))
    	{
    		
    		menutextdummy.setVisibility(View.VISIBLE);
    		top_menu_text.setVisibility(View.GONE);
        	top_menu_img.setVisibility(View.VISIBLE);
        	btnsearch.setVisibility(View.VISIBLE);
        }
        else if(currentpage.equals("NEWS"))
    	{
       	 btnsearch.setVisibility(View.VISIBLE);
        }
    	else if(currentpage.equals("LOGIN")||currentpage.equals("FORGET"))
    	{
    		top_menu_text.setVisibility(View.GONE);
    		top_menu_img.setVisibility(View.VISIBLE);
    		actionlin.setVisibility(View.GONE);
    		
    	}  
    	else if(currentpage.equals("SEARCH"))
    	{
    		actionlin.setVisibility(View.GONE);
    		searchlin.setVisibility(View.VISIBLE);
    	}
        else if(currentpage.equals("BUDDY LIST"))
    	{
    		
    	}
        else if(currentpage.equals("INBOX"))
        {

        	  btnadd.setVisibility(View.VISIBLE);
        	  btnbuddy.setVisibility(View.VISIBLE);
        	  	btnadd.setAlpha(1f);
        	  	btnadd.setImageResource(R.drawable.btn_45x45_add);
        }
        else if(currentpage.equals("BLOG"))
        {
        	top_menu_text.setText("BLOG");
        	btncompose.setVisibility(View.VISIBLE);
   		 	btnsearch.setVisibility(View.VISIBLE);

        }
        else if(currentpage.equals("COLUMN"))
        {
        	top_menu_text.setText("COLUMN");
   		 	btnsearch.setVisibility(View.VISIBLE);
        }
        else if(currentpage.equals("blogbodyBLOG"))
        {
       	  	btnadd.setVisibility(View.VISIBLE);
       	  	btnedit.setVisibility(View.VISIBLE);
        	top_menu_text.setText("BLOG");
        }
        else if(currentpage.equals("blogbodyCOLUMN"))
        {
       	  	btnadd.setVisibility(View.VISIBLE);
       	  	btnedit.setVisibility(View.VISIBLE);
        	top_menu_text.setText("COLUMN");
        }
        else if(currentpage.equals("body"))
        {
       	  	btnadd.setVisibility(View.VISIBLE);
       	  	btnedit.setVisibility(View.VISIBLE);
        	top_menu_text.setText("NEWS");
        }
        else if(currentpage.equals("editpro"))
        { 
        	txtsave.setVisibility(View.VISIBLE);
        	top_menu_text.setText("EDIT PROFILE");

        
        }
        else if(currentpage.equals("FORUMcontent"))
        {
        	btnadd.setImageResource(R.drawable.btn_45x45_star);
          	 btnadd.setVisibility(View.VISIBLE);
          	 btnedit.setVisibility(View.VISIBLE);

        }
        else if(currentpage.equals("FORUMthread"))
        {
          	 btnadd.setVisibility(View.VISIBLE);
          	btnadd.setAlpha(1f);
      	  	btnadd.setImageResource(R.drawable.btn_45x45_add);
      	  	btnsearch.setVisibility(View.VISIBLE);

             
        }
        else if(currentpage.equals("NEW MESSAGE"))
        {

        	txtsend.setVisibility(View.VISIBLE);

        }
        else if(currentpage.equals("NEW POST")||currentpage.equals("REPLY"))
        {

        	txtpost.setVisibility(View.VISIBLE);

        }
        else if(currentpage.equals("FORUM"))
        {

          	 btnsearch.setVisibility(View.VISIBLE);

        }
        else if(currentpage.equals("newblogpreview"))
        {
        	top_menu_text.setText("NEW BLOG");
        	txtpublish.setVisibility(View.VISIBLE);
            savemenubtn.setVisibility(View.VISIBLE);
            menu_btn.setVisibility(View.GONE);

        }
        else if(currentpage.equals("NEW BLOG"))
        {
        	txtback.setVisibility(View.VISIBLE);
            savemenubtn.setVisibility(View.VISIBLE);
            menu_btn.setVisibility(View.GONE);
        }
        // Header colour by section: the news-pink group uses 230,124,142, the same as the NEWS
        // menu theme; the blog group 217,202,167; forum pages 234,197,189. Pages in none of the
        // groups keep the last colour set.
        if(currentpage.equals("HOME")||currentpage.equals("INBOX")||currentpage.equals("NEWS")||currentpage.equals("contentmessage")||currentpage.equals("NEW MESSAGE")||currentpage.equals("BUDDY LIST")||currentpage.equals("body")||currentpage.equals("newblogpreview"))
        {
        	
    		 header_bg.setBackgroundColor(Color.rgb(230, 124, 142));
     		 menu_btn_bg.setBackgroundColor(Color.rgb(230, 124, 142));

        }
        else if(currentpage.equals("blogbodyBLOG")||currentpage.equals("BLOG")||currentpage.equals("COLUMN")||currentpage.equals("blogbodyCOLUMN")||currentpage.equals("NEW BLOG"))
        {
   		 header_bg.setBackgroundColor(Color.rgb(217, 202, 167));
		 menu_btn_bg.setBackgroundColor(Color.rgb(217, 202, 167));

        }
        else if(currentpage.equals("FORUMthread")||currentpage.equals("FORUM")||currentpage.equals("FORUMcontent"))
        {
   		 header_bg.setBackgroundColor(Color.rgb(234, 197, 189));
   		 menu_btn_bg.setBackgroundColor(Color.rgb(234, 197, 189));

        	
        }
        else if(currentpage.equals("MY PROFILE")||currentpage.equals("PROFILE"))
        {
   		 header_bg.setBackgroundColor(Color.rgb(230, 124, 142));
   		 menu_btn_bg.setBackgroundColor(Color.rgb(230, 124, 142));

        	
        }
	     // HOME loads one page into the hidden web view; every other page loads the second one.
	     if(currentpage.equals("HOME"))
        {

            MainActivity2.invweb.loadUrl("http://portal.example/mobile/");

        }
        else {
	         MainActivity2.invweb.loadUrl("https://apps.portal.example/mobile/roi.php");
        }
    	
        // Requests a new interstitial only if the cool-down has run out.
        chkpresite();

    }
    // Lowercase hex, high nibble first
    private static String convertedToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfOfByte = (data[i] >>> 4) & 0x0F;
            int twoHalfBytes = 0;
            do {
                if ((0 <= halfOfByte) && (halfOfByte <= 9)) {
                    buf.append((char) ('0' + halfOfByte));
                } else {
                    buf.append((char) ('a' + (halfOfByte - 10)));
                }
                halfOfByte = data[i] & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return buf.toString();
    }

    /**
     * ISO-8859-1 encodes one byte per character, so `text.length()` is the byte count. The result
     * is always 32 lowercase hex characters.
     */
    public static String MD5(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        byte[] md5hash = new byte[32];
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        md5hash = md.digest();

        return convertedToHex(md5hash);
    }

    /**
     * Ends the process after the activity is destroyed, so the static fields start from their
     * initial values on the next launch.
     */
    @Override

	public void onDestroy(){
        super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Three routes: a data URI (deep link), a "type" extra other than "presite" (notification), or
	 * neither, which opens the home page on the first resume only. Each handled route clears its
	 * input, so a later resume does not repeat it. A new interstitial is then set up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getIntent();
		Uri data=getIntent().getData();	 
		Log.i("emplogthread9","start");

		if(intent.getData()!=null)
		{
			Log.i("emplogthread9",data.getPath());
			Log.i("emplogthread9",data.toString());

		String id = "";
		 String cat="";
		 String type="";
		 String fid="";
		 // The path is split on "&". For "/id=123&type=news" the parts are "/id=123" and
		 // "type=news", giving id "123" and type "news", which opens `threadnewsbody("123")`.
		 String[] splitdata = data.getPath().split("&");
		 for(String part:splitdata)
		 {
			 Log.i("emplog",part);
			 // The text after "id=" becomes the id; "/id" is accepted as a prefix so that the
			 // first part, which begins with the slash, also matches.
			 if(part.startsWith("id=")||part.startsWith("/id"))
				{
					
				 id=part.substring(part.indexOf("id=")+3);
				}
			 if(part.contains("cat="))
				{
					
				 cat=part.substring(part.indexOf("cat=")+4);
				}
			 if(part.contains("type="))
				{
				 type=part.substring(part.indexOf("type=")+5);
				}
			 if(part.contains("fid="))
				{
				 fid=part.substring(part.indexOf("fid=")+4);
				}

		 }

        try {


            if (type.equals("news"))
            {
                new MainActivity2.threadnewsbody().execute(id);
            }
            else if(type.equals("blog")||type.equals("column")){
                new MainActivity2.threadblogbody().execute(id,type);
            }
            else if(type.equals("forum")){
                new MainActivity2.threadforum().execute(fid,id);
            }
            else if(type.equals("presite"))
            {
                // A presite link opens the home page itself and switches the interstitial to its
                // test unit below.
                presitedemo=true;
                new MainActivity2.initasync().execute();
                initsync=true;
            }
        }catch(Exception e)
        {}
        intent.setData(null); initsync=true; // handled: a later resume opens nothing again
		}
		else if(intent.getStringExtra("type")!=null&&!intent.getStringExtra("type").equals("presite")) {
			Log.i("emplogaa","done2");
			Log.i("emplogaa","type"+intent.getStringExtra("type"));
			Log.i("emplogaa","id"+intent.toUri(0));
			try {


				if (intent.getStringExtra("type") != null) {
				// A blog notification with "id" opens that post; without it, the profile of
				// "blog_id" opens in its blog view.
				if (intent.getStringExtra("type").equals("blog"))
				{
					ProfileFrag prof=new ProfileFrag();
					if(intent.getStringExtra("id")!=null) {

						String blog_id = intent.getStringExtra("id");
						new threadblogbody().execute(blog_id, "blog");
					}
					else {
						Bundle b = new Bundle();
						b.putString("user", intent.getStringExtra("blog_id"));
						b.putString("actype", "blog");

						prof.setArguments(b);

						fragman.beginTransaction().replace(R.id.fragcontainer, prof).addToBackStack("userprofile").commit();


					}
				}
				else if(intent.getStringExtra("type").equals("pm"))
				{
					// A message notification opens the conversation named by "aasd" and "uname".
					// Both extras are removed, so only the first resume that sees them opens it.
					if(intent.getStringExtra("aasd")!=null)
					{
						InboxmessageFrag inbc = new InboxmessageFrag();
						inbc.userid=intent.getStringExtra("aasd");
						inbc.username=intent.getStringExtra("uname");
						getIntent().removeExtra("uname");
						getIntent().removeExtra("aasd");
						fragman.beginTransaction().replace(R.id.fragcontainer, inbc,"contentmessage").addToBackStack("contentmessage").commit();

					}


				}
				else if(intent.getStringExtra("type").equals("buddyrequest"))
				{


						BuddyFrag bf = new BuddyFrag();

					bf.selected="request";

						getSupportFragmentManager().beginTransaction()
								.replace(R.id.fragcontainer, bf).addToBackStack("buddy").commit();


						getIntent().removeExtra("uname");
						getIntent().removeExtra("aasd");


					}
				else if (intent.getStringExtra("type").equals("news")) {

					String newsid = intent.getStringExtra("id");
					new MainActivity2.threadnewsbody().execute(newsid);

				} else if (intent.getStringExtra("type").equals("column")) {
					String blog_id = intent.getStringExtra("id");
					new MainActivity2.threadblogbody().execute(blog_id, "column");
				} else if (intent.getStringExtra("type").equals("forum")) {
					String fid = intent.getStringExtra("fid");
					String tid = intent.getStringExtra("id");
					new MainActivity2.threadforum().execute(fid, tid);
				} else if (intent.getStringExtra("type").equals("other")) {
					Bundle b = new Bundle();
					Log.i("emplogaa", "id" + intent.getStringExtra("url"));
					b.putString("url", intent.getStringExtra("url"));

					Intent i = new Intent(context, PopupActivity.class);
					i.putExtras(b);

					startActivity(i);
					getIntent().removeExtra("type");

				}
				if (getIntent().getStringExtra("type") != null) { getIntent().removeExtra("type"); initsync = true; } // handled
			}
			}  catch(Exception e)
				{}
		}
		else
		{
			Log.i("emplogkjilsa","dsa");
            // No link and no notification: the first resume queues the home page.
            if(!initsync)
            {
                new MainActivity2.initasync().execute();
                initsync=true;
            }

			Log.i("emplogaa","done");

		}
		Log.i("emplogbeforepresite","1");

		interstitial
				= new PublisherInterstitialAd (this);
        Log.i("emplogkjilsa",presitedemo+"ddddd");
	// The ad unit is chosen by `presitedemo`, which only a presite link sets.
	if(presitedemo)
        {
            Log.i("emplogkjilsa","demo");
            interstitial.setAdUnitId("/NETWORK_CODE/UAT_APP_PRESITE");
        }
        else
        {
            Log.i("emplogkjilsa","not demo");
            interstitial.setAdUnitId("/NETWORK_CODE/APP_PRESITE");

        }


	interstitial.setAdListener(new AdListener() {
		@Override
		public void onAdOpened() {
			interloaded=true;
			super.onAdOpened();
		}
		 @Override
		    public void onAdFailedToLoad(int errorCode) {
			    	super.onAdFailedToLoad(errorCode);
			    	Log.i("emplogpresitefail","fail :"+errorCode);

			    }
	   @Override
	    public void onAdLoaded() {
		super.onAdLoaded();
		Log.i("emplogpresite","loaded");

	 // Shows the ad as soon as it loads; `displayInterstitial` then restarts the cool-down.
	 displayInterstitial();
		   
	}
	});
		// `interloaded` starts true, so loads here happen only after the 15-minute timer has
		// finished.
		if(!interloaded) {
			PublisherAdRequest adRequest
					= new PublisherAdRequest.Builder()
					.build();
			interstitial.loadAd(adRequest);
		}

	}
	@Override
	public void onPause(){
		super.onPause();

	}

	@Override
	public void onStart(){
		super.onStart();

	}
	/**
	 * `setIntent` lets the `onResume` that follows see the new extras. Messages are opened here,
	 * and their extras are removed so that `onResume` does not open them a second time.
	 */
	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );

		setIntent( intent );
		try {
			if (intent.getStringExtra("type") != null) {
				// blog is left to onResume, which runs next and opens the post or the profile
				if (intent.getStringExtra("type").equals("pm"))
				{
					if (intent.getStringExtra("aasd") != null) {
						InboxmessageFrag inbc = new InboxmessageFrag();
						inbc.userid = intent.getStringExtra("aasd");
						inbc.username = intent.getStringExtra("uname");
						getIntent().removeExtra("uname");
						getIntent().removeExtra("aasd");
						fragman.beginTransaction().replace(R.id.fragcontainer, inbc, "contentmessage").addToBackStack("contentmessage").commit();
					}

				}
			}
		}
		catch(Exception e)
		{

		}

	}

	/**
	 * Creates one tracker per enum key on first use, each from the same `global_tracker`
	 * configuration; it is synchronized on the class, so concurrent callers get the same instance.
	 */
	synchronized static Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			Tracker t = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	static ProgressDialog fbconnbar;
	
	/**
	 * For example, manufacturer "samsung" with model "SM-G900" gives "Samsung SM-G900"; a model
	 * that already starts with the manufacturer is returned alone, capitalized.
	 */
	public static String getDeviceName() {
	     String manufacturer = Build.MANUFACTURER;
	     String model = Build.MODEL;
	     if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	     } else {
	        return capitalize(manufacturer) + " " + model;
	     }     
	 }
	/**
	 * Upper-cases only the first character; null or empty input gives "".
	 */
	private static String capitalize(String s) {
	      if (s == null || s.length() == 0) {
	            return "";
	      }
	      char first = s.charAt(0);
	      if (Character.isUpperCase(first)) {
	            return s;
	      } else {
	            return Character.toUpperCase(first) + s.substring(1);
	      }  
	}
	/**
	 * Drawer profile icon, updated by the static Facebook-login task.
	 */
	static ImageView proview;
	/**
	 * Credentials read by `loginreg`; they must be set before `reglog` is called.
	 */
	static String regusername;
	static String regpassword;
	static TextView loadingtext;
	static FrameLayout splayout;
	/**
	 * Facebook user id and access token sent by `fbconnect`.
	 */
	static String fbuserid="";
	static String fbtoken="";
	public static enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName,Tracker>();

	
	/**
	 * Shows the ad only if it has loaded. It marks the cool-down active and restarts the 15-minute
	 * timer from its full length.
	 */
	public static void displayInterstitial() {
		Log.i("emplogjkdsa","try dis");
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
			interloaded=true;
			timer.cancel();
			timer.start();
			
		}
		}
	
	
	EditText searchedit;
	



	/**
	 * Waits on `adsthread` off the UI thread, then adds `MainFrag` under "home". The page is added
	 * rather than replaced, because this runs when the container is empty.
	 */
	private class initasync extends AsyncTask<View, Bitmap, Bitmap>
	{

		@Override
		protected void onPreExecute() {
		
		}
		
		protected Bitmap doInBackground(View... responseView)
		{

				try {
				    adsthread.join();
				} catch (Exception ex) {
				}
				return null;
			
		}
		protected void onPostExecute(Bitmap img) {
			
		try {
			MainFrag mfrag=new MainFrag();
		fragman.beginTransaction().add(R.id.fragcontainer, mfrag).addToBackStack("home").commit();
			
	              
		} catch (Exception e)
		{ 
			
		} 
	
		}
	}

    /**
     * View click handler that links the current account with the Facebook ids held in `fbuserid`
     * and `fbtoken`.
     */
    public void connectfb(View v) {
        new fbconnect().execute();

    }

    /**
     * Starts `loginreg` on the serial executor, so it runs after any task queued there earlier.
     */
    public static void reglog()
    {
        new loginreg().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }
	/**
	 * Drawer tap: logs a "menu" event with the entry's text and closes the drawer. The page for
	 * that text opens 180 ms later. Texts without a branch (for example PROFILE or NOTICE) only
	 * close the drawer.
	 */
	public void clicklistener(int position)
	{
		getTracker(

				TrackerName.APP_TRACKER ).send(new HitBuilders.EventBuilder()
				.setCategory( "menu" )
				.setAction( menuData.get( position ).get("text" ) )
				.build() );

		closeMenu();

		if(menuData.get(position).get("text").equals("HOME"))
		{

			final MainFrag mainfrag = new MainFrag();

			mHandler.postDelayed(new Runnable() {
				public void run() {

					fragman.beginTransaction().replace(R.id.fragcontainer, mainfrag).addToBackStack("home").commit();

				}
			}, 180);


		}
		else if(menuData.get(position).get("text").equals("NEWS"))
		{

			final NewsFrag newsfrag = new NewsFrag();

			mHandler.postDelayed(new Runnable() {
				public void run() {
					fragman.beginTransaction().replace(R.id.fragcontainer, newsfrag).addToBackStack("news").commit();

				}
			}, 180);


		}
		else if(menuData.get(position).get("text").equals("BLOG"))
		{
			final BlogFrag blogfrag=new BlogFrag();
			Log.i("emplogdsachangepage","a");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Log.i("emplogdsachangepage","b");

					fragman.beginTransaction().replace(R.id.fragcontainer,blogfrag).addToBackStack("blog").commit();
				}
			}, 180);

		}
		else if(menuData.get(position).get("text").equals("FORUM"))
		{
			final ForumFrag forumfrag=new ForumFrag();
			forumfrag.adtype=MainActivity2.AdType;


			mHandler.postDelayed(new Runnable() {
				public void run() {

					getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, forumfrag).addToBackStack("forum").commit();
				}
			}, 180);

		}
		else if(menuData.get(position).get("text").equals("COLUMN"))
		{
			final ColumnFrag columnfrag=new ColumnFrag();

			mHandler.postDelayed(new Runnable() {
				public void run() {
					getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, columnfrag).addToBackStack("column").commit();
				}
			}, 180);

		}
		else if(menuData.get(position).get("text").equals("INBOX"))
		{
			final InboxFrag inboxfrag=new InboxFrag();
			// Sets the lowercase "inbox" here, which differs from the "INBOX" name `changepage`
			// matches.
			currentpage="inbox";
			mHandler.postDelayed(new Runnable() {
				public void run() {
					getSupportFragmentManager().beginTransaction().replace(R.id. fragcontainer, inboxfrag,"inbox").addToBackStack("inbox").commit();
				}
			}, 180);

		}
		else if(menuData.get(position).get("text").equals("BETV"))
		{
			// BETV opens the entry's "link" in `PopupActivity` at once, with no delay.
			Bundle b = new Bundle();

			b.putString("url", menuData.get(position).get("link"));

			Intent i = new Intent(context, PopupActivity.class);
			i.putExtras(b);

			startActivity(i);

		}
	}

	/**
	 * Uses `interstitial`, so it must run after the first `onResume`; the ad's listener shows it
	 * once loaded.
	 */
	public static void chkpresite()
	{
		Log.i("emplogjdksa","chkpre"+interloaded);

		if(!interloaded) {
			PublisherAdRequest adRequest
					= new PublisherAdRequest.Builder()
					.build();
			interstitial.loadAd(adRequest);
		}
	}
    /**
     * Opens a forum thread from a link or notification. The first parameter is the forum id and
     * the second the thread id. It waits on `adsthread` before fetching.
     */
    private class threadforum extends AsyncTask<String, String, String>
    {
        String btype;

        protected void onPreExecute()
        {
        }

        protected String doInBackground(String... params) {
            btype = params[1];
            String myJson = "";
            try {
                adsthread.join();
                URL url = new URL(getResources().getString(R.string.server_add) + "/api.php?mod=forum.fetch_threads_by_fid&fid=" + params[0] + "&tid=" + params[1]);
                InputStream in = url.openConnection().getInputStream();
                BufferedInputStream bis = new BufferedInputStream(in);


                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] buffer = new byte[50];
                int count;
                while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                    buf.write(buffer, 0, count);
                }
                myJson = new String(buf.toByteArray());

                in.close();
                bis.close();


            } catch (Exception e) {
                Log.d("newsjson error", "Error: " + e);
                e.printStackTrace();
            }
            return myJson;
        }


        @Override
        protected void onPostExecute(String myJson) {
            try {
                JSONObject toporg = new JSONObject(myJson);
                Log.i("emploghdksa", toporg.toString());

                ForumpostFrag forumpostfrag = new ForumpostFrag();
                // The thread's fields go into static `ForumpostFrag` fields before the commit, so
                // the fragment finds them when it is created.
                ForumpostFrag.tid = toporg.getString("tid");
                ForumpostFrag.fid = toporg.getString("fid");
                ForumpostFrag.tsubject = toporg.getString("subject");
                ForumpostFrag.treplies = toporg.getString("replies");
                ForumpostFrag.forumname =toporg.getString("forum_name");
                ForumpostFrag.liked =toporg.getString("liked");
                ForumpostFrag.favourited =toporg.getString("favourited");
                ForumpostFrag.object_id =toporg.getString("object_id");
                ForumpostFrag.callbjson = toporg;
                fragman.beginTransaction().replace(R.id.fragcontainer, forumpostfrag, "forumpost").addToBackStack("forumpost").commit();



            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }
    /**
     * Opens a news article by id after waiting on `adsthread`. Likes, comments, favourites and
     * flags from the reply are handed to `BodyFrag` through `setholder`.
     */
    private class threadnewsbody extends AsyncTask<String, String, String >
    {

        protected void onPreExecute()
        {
        }
        protected String doInBackground(String... params) {
            String myJson ="";
            try {
                adsthread.join();
                URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=article.fetch_article_by_id&aid="+params[0]);
                InputStream in = url.openConnection().getInputStream();

                BufferedInputStream bis = new BufferedInputStream(in);


                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] buffer = new byte[50];
                int count;
                while((count = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    buf.write(buffer, 0, count);
                }
                myJson = new String(buf.toByteArray());

                in.close();
                bis.close();


            } catch (Exception e) {
                Log.d("newsjson error", "Error: " + e);
                e.printStackTrace();
            }
            return myJson;
        }


        @Override
        protected void onPostExecute(String myJson) {
            try {
                JSONObject toporg=new JSONObject(myJson);
                JSONObject title=toporg.getJSONObject("title");
                BodyFrag bodyfrag=new BodyFrag();
                bodyfrag.setholder(toporg.getString("likes"),toporg.getString("comments"),toporg.getString("favorites"),title.getString("aid"),toporg.getString("object_id"),toporg.getString("liked"),toporg.getString("favourited"),toporg);
                fragman.beginTransaction().replace(R.id.fragcontainer, bodyfrag).addToBackStack("body").commit();

            } catch (JSONException e)
            {
                e.printStackTrace();

            }


        }
    }
    /**
     * Opens a blog or column post. The first parameter is the article id and the second the type.
     * The type is upper-cased ("blog" becomes "BLOG") for `BlogbodyFrag.btype`.
     */
    private class threadblogbody extends AsyncTask<String, String, String >
    {
        String btype;
        protected void onPreExecute()
        {
        }
        protected String doInBackground(String... params) {
            btype = params[1];
            String myJson = "";
            try {
                adsthread.join();
                URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=article.fetch_article_by_id&aid="+params[0]);
                InputStream in = url.openConnection().getInputStream();

                BufferedInputStream bis = new BufferedInputStream(in);

                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] buffer = new byte[50];
                int count;
                while((count = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    buf.write(buffer, 0, count);
                }
                myJson = new String(buf.toByteArray());

                in.close();
                bis.close();


            } catch (Exception e) {
                Log.d("newsjson error", "Error: " + e);
                e.printStackTrace();
            }
            return myJson;
        }


        @Override
        protected void onPostExecute(String myJson) {
            try {
                JSONObject toporg=new JSONObject(myJson);
                JSONObject title=toporg.getJSONObject("title");
                BlogbodyFrag blogbodyfrag=new BlogbodyFrag();
                blogbodyfrag.aid=title.getString("aid");
                blogbodyfrag.uid=title.getString("uid");
                blogbodyfrag.likeno=toporg.getString("likes");
                blogbodyfrag.commentno=toporg.getString("comments");
                blogbodyfrag.object_id=toporg.getString("object_id");
                blogbodyfrag.favorited=toporg.getString("favourited");
                blogbodyfrag.liked=toporg.getString("liked");
                blogbodyfrag.btype=btype.toUpperCase();
                blogbodyfrag.jsontemp=toporg;
                getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer, blogbodyfrag,"bgfrag").addToBackStack("bgfrag").commit();

            } catch (JSONException e) {
                e.printStackTrace();

            }


        }
    }
    /**
     * Opens the search page with its type chosen from `currentpage`; a forum thread passes its
     * forum id and name. The touch listener is installed again on every call.
     */
    public void callsearch(View v)
    {

    	    EditText editText = (EditText) this.findViewById(R.id.searchedit);
    		editText.setOnTouchListener(new View.OnTouchListener() {

    		        @Override
    		        public boolean onTouch(View v, MotionEvent event) {


    		            final int DRAWABLE_RIGHT = 2;

    		            // A tap on the right-hand drawable clears the field
    		            if (event.getAction() == MotionEvent.ACTION_UP) {
    		                // Index 2 of `getCompoundDrawables` is the right-hand drawable, so the
    		                // field needs one; a tap whose raw X falls within its width from the
    		                // field's right edge clears the text.
    		                if (event.getRawX() >= (searchedit.getRight()- searchedit.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                            searchedit.setText("");

    		                    return true;
    		                }
    		            }
    		            return false;
    		        }
    		    });
    		
    	
    	SearchFrag search = new SearchFrag();
    	if(currentpage.equals("BLOG")||currentpage.equals("COLUMN"))
    	{
    		 SearchFrag.type="blog";
    		  SearchFrag.fid="";
    		  SearchFrag.forumname="";
    		  searchlin.setBackgroundColor(Color.rgb(217, 202, 167));
    		  
    	}
    	else if(currentpage.equals("FORUM"))
    	{
    		 SearchFrag.type="forum";
    		  SearchFrag.fid="";
    		  SearchFrag.forumname="";
    		  searchlin.setBackgroundColor(Color.rgb(234, 197, 189));
    	}
        else if(currentpage.equals("FORUMthread"))
        {
        	 SearchFrag.type="FORUMthread";
        	  SearchFrag.fid=ForumthreadFrag.fid;
            	SearchFrag.forumname=ForumthreadFrag.forumname;

          	  searchlin.setBackgroundColor(Color.rgb(234, 197, 189));
       

          }
    	else
    	{
    		 SearchFrag.type="article";
   		  SearchFrag.fid="";
		  SearchFrag.forumname="";
		  searchlin.setBackgroundColor(Color.rgb(230, 124, 142));
    	}
          
         
     
    	getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer,search).addToBackStack("search").commit();	

    	
    }
    public void forgetpassword(View v)
    {
    	
    	ForgetFrag forget = new ForgetFrag();
    	
    getSupportFragmentManager().beginTransaction().replace(R.id.fragcontainer,forget).addToBackStack("forget").commit();	

    }
    /**
     * Runs the form login on the serial executor.
     */
    public void loginapp(View v)
    {
    	new loginuser().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    
/**
 * Likes the object whose id is the view's tag. It needs a session token and does nothing if the
 * view is already at full alpha. The liked image is lit before the server answers, and the count
 * is updated from the reply.
 */
public void calllike(View view)
{
	if(devicetoken.equals(""))
	{
		
		return;
		
	}
	if(view.getAlpha()==1f)
	{
		return;
	}
	final String likeobj=(String) view.getTag();
	// The like icon and its count sit in the layout two parents above the tapped view.
	LinearLayout lin=(LinearLayout)view.getParent().getParent();
	final ImageView imglike=(ImageView) lin.findViewById(R.id.likedimg);
	final TextView txtlike=(TextView) lin.findViewById(R.id.txtlike);
	imglike.setAlpha(1f);

	 new AsyncTask<String, String, String>(){

			protected void onPreExecute()
			{
			}
			@Override
			protected String doInBackground(String... params) {

				String myJson = "";
				try {

	    			URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=objects.like&object_id="+likeobj+"&token="+devicetoken);
	    		    InputStream in = url.openConnection().getInputStream();
	    			BufferedInputStream bis = new BufferedInputStream(in);


	    	        ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    	        byte[] buffer = new byte[50];
	    	        int count;
	    	        while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
	    	            buf.write(buffer, 0, count);
	    	        }
	    	        myJson = new String(buf.toByteArray());
	    	        
	    			in.close();
	    			bis.close();

	    			
	            } catch (IOException e) { 
					Log.d("newsjson error", "Error: " + e);
	    		} 
				return myJson;
			}
			
			
		        @Override
		        protected void onPostExecute(String myJson) {
		        	try {
			            JSONObject obj=new JSONObject(myJson);
			            if(obj.getString("success").equals("yes"))
			            {
			           txtlike.setText(obj.getString("likes"));
			            }
		        	} 
		        	catch (JSONException jex) { 
		        		
		        	}
		        }
		    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	 
		
}
/**
 * Favourites the tagged object the same way as `calllike`, but with no check for an earlier
 * favourite; the icon is lit at once and lit again on success.
 */
public void callfav(View view)
{
	
	if(devicetoken.equals(""))
	{
		return;
		
	}

	final String likeobj=(String) view.getTag();
	
	LinearLayout lin=(LinearLayout)view.getParent().getParent();
	final ImageView imgfav=(ImageView)lin.findViewById(R.id.favedimg);
	imgfav.setAlpha(1f);


	new AsyncTask<String, String, String>(){
		 protected void onPreExecute()
		 {
		 }
		@Override
		protected String doInBackground(String... params) {

			String myJson = "";
			try {

    			URL url = new URL(getResources().getString(R.string.server_add)+"/api.php?mod=objects.favourite&object_id="+likeobj+"&token="+devicetoken);
                InputStream in = url.openConnection().getInputStream();
    			BufferedInputStream bis = new BufferedInputStream(in);


    	        ByteArrayOutputStream buf = new ByteArrayOutputStream();
    	        byte[] buffer = new byte[50];
    	        int count;
    	        while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
    	            buf.write(buffer, 0, count);
    	        }
    	        myJson = new String(buf.toByteArray());
    	        
    			in.close();
    			bis.close();

    			
            } catch (IOException e) { 
				Log.d("newsjson error", "Error: " + e);
    		} 
			return myJson;
		}
		
		 protected void onPostExecute(String myJson) {
	        	try {
		            JSONObject obj=new JSONObject(myJson);
		            if(obj.getString("success").equals("yes"))
		            {
		            imgfav.setAlpha(1f);
		            }
	        	} 
	        	catch (JSONException jex) { 
	        		
	        	}
	        }
	    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
}
/**
 * Starts logout for the current session token.
 */
public void calllogout(View v)
{
	
	new logoutuser().execute();
	
}

    /**
     * Opens the server's registration page in `PopupActivity`.
     */
    public void callsignup(View v) {

        Bundle b = new Bundle();
        b.putString("url", getResources().getString(R.string.server_add) + "/mobile/register.php?mobile=yes&mobile_app=yes");

        Intent i = new Intent(context, PopupActivity.class);
        i.putExtras(b);

        startActivity(i);

    }
    /**
     * Hides the keyboard, then acts like a back press, with the same draft and exit checks.
     */
    public void callcancel(View view)
	{
		try
		{ 
		  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception e)
		{
		}
		onBackPressed();
	}
    public static void callFacebookLogout(Context context) {

         LoginManager.getInstance().logOut();

    }

	/**
	 * Form login from the login page. The fields are read in `onPreExecute` because views may only
	 * be touched on the UI thread. On success it saves the session, updates the drawer, clears
	 * other pages' caches and shows the profile.
	 */
	private class loginuser extends AsyncTask<String, String, String>{
	    String username;
		String password;
	    ProgressDialog progress;
	    String state ="";
	    
	    protected void onPreExecute()
	    {
	    	if(MainActivity2.this.getCurrentFocus()!=null)
	    	{
	    		((InputMethodManager) MainActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(MainActivity2.this.getCurrentFocus().getWindowToken(), 0);
	    	}
	    	EditText uname=(EditText)MainActivity2.this.findViewById(R.id.loginuser);
	    	EditText pw=(EditText)MainActivity2.this.findViewById(R.id.loginpassword);
	    	username=uname.getText().toString();
	    	password=pw.getText().toString();
	    	
	    	progress = new ProgressDialog(MainActivity2.this);
	    	progress.setMessage("Logging in");
	    	progress.setCancelable(false);
	    	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progress.show();
	        
	    
         }
	    
		
    	@Override
    	protected String doInBackground(String... p1) {			
		String myJson="";

		try	{ 
			 EditText uname=(EditText)MainActivity2.this.findViewById(R.id.loginuser);
			 EditText pw=(EditText)MainActivity2.this.findViewById(R.id.loginpassword);
			Log.i("emplgojdnklsa",username);


			 List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(4);
				namevaluepairs.add(new BasicNameValuePair("username",username )); 
				namevaluepairs.add(new BasicNameValuePair("password",password) ); 
				namevaluepairs.add(new BasicNameValuePair("device_token",regid) ); 
				namevaluepairs.add(new BasicNameValuePair("device_type","2") ); 
				org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.server_addlogin) + "/api.php?mod=mobile.login");
				// The form is encoded as UTF-8, so names and passwords outside Latin-1 keep their
				// characters.
				httppost.setEntity(new UrlEncodedFormEntity(namevaluepairs, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				myJson=EntityUtils.toString(response.getEntity());
										
		} catch (IOException e) {
			e.printStackTrace();
	}
		Log.i("emplogdsad",myJson);

		return myJson;
	}
	
	
    @Override
    protected void onPostExecute(String myJson) {
    	
    	try {
				ProfileFrag prof = new ProfileFrag();

			
			JSONObject reader = new JSONObject(myJson);	
            if (reader.getString("success").equals("yes")){
            	
            	JSONObject acinfo=reader.getJSONObject("user");
            	acinfo.getString("profile_pic");
     			if(MainActivity2.this.getCurrentFocus()!=null)
     			{
            		((InputMethodManager) MainActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(MainActivity2.this.getCurrentFocus().getWindowToken(), 0);
            		
     			}
     			
     			SharedPreferences acprefs = context.getSharedPreferences("userprofile", android.content.Context.MODE_PRIVATE);
    			SharedPreferences.Editor acpref_editor = acprefs.edit();
    			acpref_editor.putString("userid", acinfo.getString("uid"));
    			acpref_editor.putString("nickname", acinfo.getString("nickname"));
    			acpref_editor.putString("token", reader.getString("token"));
    			devicetoken=reader.getString("token");
    			acpref_editor.commit();
    			
    			 // The message is set, then the dialog is dismissed at once.
    			 progress.setMessage("login success");
                 progress.dismiss();
     			menuusername =(TextView)MainActivity2.this.findViewById( R.id.menuusername);

    			menuusername.setText(acinfo.getString("nickname"));
					new downloadprofilepic(((ImageView)MainActivity2.this.findViewById(R.id.profileicon))).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getResources().getString(R.string.server_add)+acinfo.getString("profile_pic"));

					ProfileFrag.usert="self";

					// Empties every cached list and its paging state, so the news and blog pages
					// reload for the new user; failures are ignored.
					try
					{
						MainFrag.newsarray=new JSONArray();
						NewsFrag.allnewsarray=new JSONArray();
						NewsFrag.beautynewsarray=new JSONArray();
						NewsFrag.fashionnewsarray=new JSONArray();
						NewsFrag.lifestylenewsarray=new JSONArray();
						BlogFrag.becbarray=new JSONArray();
						BlogFrag.befbarray=new JSONArray();
						BlogFrag.blogarray=new JSONArray();
						BlogFrag.subarray=new JSONArray();
						ColumnFrag.columnarray=new JSONArray();
						// and their paging too, so the next load starts at the first page again
						NewsFrag.alloffset=NewsFrag.beautyoffset=NewsFrag.fashionoffset=NewsFrag.lifestyleoffset=0;
						BlogFrag.alloffset=BlogFrag.becboffset=BlogFrag.befboffset=BlogFrag.suboffset=ColumnFrag.alloffset=0;
						BlogFrag.alllastaid=BlogFrag.becblastaid=BlogFrag.befblastaid=BlogFrag.sublastaid="";
						BlogFrag.allreserveids=BlogFrag.becbreserveids=BlogFrag.befbreserveids=BlogFrag.subreserveids="";
					}
					catch (Exception ee)
					{
					}

				fragman.popBackStack();
				 FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragcontainer, prof).addToBackStack("profilepage").commit();
            }
            else{
            	
                progress.dismiss();
                Toast.makeText(context.getApplicationContext(), "Login failed. "+reader.getString("error"),
                        Toast.LENGTH_SHORT).show();


            }
            
				
			
			
		} catch (JSONException e)
		{
			progress.dismiss(); // no answer or not one that can be read
			Toast.makeText(context.getApplicationContext(), "Login failed.", Toast.LENGTH_SHORT).show();
		} 
    }
    }
	/**
	 * Logs out of Facebook first, then asks the server to end the session. Success clears all
	 * "userprofile" preferences, the token, the name, the caches and the icon, then leaves the
	 * current page.
	 */
	private class logoutuser extends AsyncTask<String, String, String>{
	   
	    ProgressDialog progress;
	    String state ="";
	    
	    protected void onPreExecute()
	    {
	    		    	
	    	
	    	
	    	progress = new ProgressDialog(MainActivity2.this);
	    	progress.setMessage("Logging out");
	    	progress.setCancelable(false);
	    	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	progress.show();
  	
	        callFacebookLogout(context);

         }
	    
		
    	@Override
    	protected String doInBackground(String... p1) {			
		String myJson="";

		try	{ 

			 List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(2);
				namevaluepairs.add(new BasicNameValuePair("token",devicetoken) ); 
				org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.server_add) + "/api.php?mod=mobile.logout");
				httppost.setEntity(new UrlEncodedFormEntity(namevaluepairs));
				HttpResponse response = httpclient.execute(httppost);
				myJson=EntityUtils.toString(response.getEntity());
										
		} catch (IOException e) {
			Log.d("newsjson error", "Error: " + e);
		}
		return myJson;
	}
	
	
    @Override
    protected void onPostExecute(String myJson) {
    	
    	try {
			JSONObject reader = new JSONObject(myJson);	
            if (reader.getString("success").equals("yes")){
            	
            	
     			SharedPreferences acprefs = getSharedPreferences("userprofile", android.content.Context.MODE_PRIVATE);
    			SharedPreferences.Editor acpref_editor = acprefs.edit();
    			// `clear` removes every key in "userprofile", including uid, nickname and token.
    			acpref_editor.clear();
    			acpref_editor.commit();
    			devicetoken="";
            	menuusername =(TextView) MainActivity2.this.findViewById( R.id.menuusername);
    			menuusername.setText("");
					try
					{
						MainFrag.newsarray=new JSONArray();
						NewsFrag.allnewsarray=new JSONArray();
						NewsFrag.beautynewsarray=new JSONArray();
						NewsFrag.fashionnewsarray=new JSONArray();
						NewsFrag.lifestylenewsarray=new JSONArray();
						BlogFrag.becbarray=new JSONArray();
						BlogFrag.befbarray=new JSONArray();
						BlogFrag.blogarray=new JSONArray();
						BlogFrag.subarray=new JSONArray();
						ColumnFrag.columnarray=new JSONArray();
						// and their paging too, so the next load starts at the first page again
						NewsFrag.alloffset=NewsFrag.beautyoffset=NewsFrag.fashionoffset=NewsFrag.lifestyleoffset=0;
						BlogFrag.alloffset=BlogFrag.becboffset=BlogFrag.befboffset=BlogFrag.suboffset=ColumnFrag.alloffset=0;
						BlogFrag.alllastaid=BlogFrag.becblastaid=BlogFrag.befblastaid=BlogFrag.sublastaid="";
						BlogFrag.allreserveids=BlogFrag.becbreserveids=BlogFrag.befbreserveids=BlogFrag.subreserveids="";
					}
					catch (Exception e)
					{
					}
					((ImageView) MainActivity2.this.findViewById(R.id.profileicon)).setImageResource(R.drawable.reglog);
	    			progress.setMessage("logout success");
					progress.dismiss();

				fragman.popBackStack();

            }
            else{
            	
                // On refusal the dialog stays up with the error text and can then be cancelled.
                progress.setMessage("Logout failed. "+reader.getString("error"));
                progress.setCancelable(true);
                progress.setIndeterminate(false);


            }
            
				
			
			
		} catch (JSONException e)
		{
			progress.dismiss(); // no answer or not one that can be read
			Toast.makeText(context.getApplicationContext(), "Logout failed.", Toast.LENGTH_SHORT).show();
		} 
    }
    }

/**
 * Links the logged-in account with Facebook. It posts the Facebook ids, the push token and the
 * session token, then shows the server's answer in a toast.
 */
public static class fbconnect extends AsyncTask<String, String, String> {
    String state = "";

    protected void onPreExecute() {


        fbconnbar.setMessage("Connecting...");
        fbconnbar.show();
    }


    @Override
    protected String doInBackground(String... p1) {
        String myJson = "";

        try {

            List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(5);
            namevaluepairs.add(new BasicNameValuePair("fb_uid", fbuserid));
            namevaluepairs.add(new BasicNameValuePair("fb_accesstoken", fbtoken));
            namevaluepairs.add(new BasicNameValuePair("device_token", regid));
            namevaluepairs.add(new BasicNameValuePair("token", devicetoken));
            namevaluepairs.add(new BasicNameValuePair("mobile_app", "yes"));
            org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(context.getResources().getString(R.string.server_add) + "/api.php?mod=facebook.connect");
            httppost.setEntity(new UrlEncodedFormEntity(namevaluepairs));
            HttpResponse response = httpclient.execute(httppost);
            myJson = EntityUtils.toString(response.getEntity());

        } catch (IOException e) {
            Log.d("newsjson error", "Error: " + e);
        }
        return myJson;
    }


    @Override
    protected void onPostExecute(String myJson) {
        fbconnbar.dismiss();
        try {
            ProfileFrag prof = new ProfileFrag();

            JSONObject reader = new JSONObject(myJson);
            if (reader.getString("success").equals("yes")) {

                Toast.makeText(context.getApplicationContext(), "Account connected",
                        Toast.LENGTH_SHORT).show();
            } else {


                Toast.makeText(context.getApplicationContext(), reader.getString("error"),
                        Toast.LENGTH_SHORT).show();

            }


        } catch (JSONException e) {

        }
    }
}
    /**
     * Facebook login. The first parameter is the Facebook user id and the second the access token.
     * Success stores the session the same way as the form login. A refusal shows the server's
     * error; an unreadable reply only closes the dialog.
     */
    public static class fblogin extends AsyncTask<String, String, String> {

        String state ="";

        protected void onPreExecute()
        {

            fbconnbar.setMessage("Logging in");
            fbconnbar.setCancelable(false);
            fbconnbar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            fbconnbar.show();

        }


        @Override
        protected String doInBackground(String... params) {
            String myJson="";

            try	{


                List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(5);
                namevaluepairs.add(new BasicNameValuePair("access_token",params[1] )); 
                namevaluepairs.add(new BasicNameValuePair("fb_uid",params[0] )); 
                namevaluepairs.add(new BasicNameValuePair("device_token",regid) ); 
                namevaluepairs.add(new BasicNameValuePair("token",devicetoken) ); 
                namevaluepairs.add(new BasicNameValuePair("device_type","2") ); 
                namevaluepairs.add(new BasicNameValuePair("mobile_app","yes") ); 
                org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(context.getResources().getString(R.string.server_add) + "/api.php?mod=facebook.login");
                httppost.setEntity(new UrlEncodedFormEntity(namevaluepairs));
                HttpResponse response = httpclient.execute(httppost);
                myJson=EntityUtils.toString(response.getEntity());

            } 
            catch (IOException e)
            {
            }
            return myJson;
        }


        @Override
        protected void onPostExecute(String myJson) {
            fbconnbar.dismiss();
            try {
                ProfileFrag prof = new ProfileFrag();

                JSONObject reader = new JSONObject(myJson);
                if (reader.getString("success").equals("yes")) {

                    JSONObject acinfo=reader.getJSONObject("user");
                    acinfo.getString("profile_pic");

     				SharedPreferences acprefs = context.getSharedPreferences("userprofile", android.content.Context.MODE_PRIVATE);
    				SharedPreferences.Editor acpref_editor = acprefs.edit();
    				acpref_editor.putString("userid", acinfo.getString("uid"));
    				acpref_editor.putString("nickname", acinfo.getString("nickname"));
    				acpref_editor.putString("token", reader.getString("token"));
    				devicetoken=reader.getString("token");
    				acpref_editor.commit();

    				 // The dialog was already dismissed when `onPostExecute` began, so this
    				 // message is not shown.
    				 fbconnbar.setMessage("login success");

    				 menuusername.setText(acinfo.getString("nickname"));
					new downloadprofilepic(MainActivity2.proview).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context.getResources().getString(R.string.server_add)+acinfo.getString("profile_pic"));

					ProfileFrag.usert="self";
					try
					{
						MainFrag.newsarray=new JSONArray();
						NewsFrag.allnewsarray=new JSONArray();
						NewsFrag.beautynewsarray=new JSONArray();
						NewsFrag.fashionnewsarray=new JSONArray();
						NewsFrag.lifestylenewsarray=new JSONArray();
						BlogFrag.becbarray=new JSONArray();
						BlogFrag.befbarray=new JSONArray();
						BlogFrag.blogarray=new JSONArray();
						BlogFrag.subarray=new JSONArray();
						ColumnFrag.columnarray=new JSONArray();
						// and their paging too, so the next load starts at the first page again
						NewsFrag.alloffset=NewsFrag.beautyoffset=NewsFrag.fashionoffset=NewsFrag.lifestyleoffset=0;
						BlogFrag.alloffset=BlogFrag.becboffset=BlogFrag.befboffset=BlogFrag.suboffset=ColumnFrag.alloffset=0;
						BlogFrag.alllastaid=BlogFrag.becblastaid=BlogFrag.befblastaid=BlogFrag.sublastaid="";
						BlogFrag.allreserveids=BlogFrag.becbreserveids=BlogFrag.befbreserveids=BlogFrag.subreserveids="";
					}
					catch (Exception e)
					{
					}



					// Drops the current page, then opens the user's own profile on the back stack.
					fragman.popBackStack();
					fragman.beginTransaction().replace(R.id.fragcontainer, prof).addToBackStack("profilepage").commit();

                }
                else
                {


                    Toast.makeText(context.getApplicationContext(), reader.getString("error"),
                            Toast.LENGTH_SHORT).show();

                }


            } catch (JSONException e) {

            }
        }
    }

}
