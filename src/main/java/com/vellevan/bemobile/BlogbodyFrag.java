/*
 * Shows one blog post as a single ListView: the header holds the author's profile, a WebView with
 * the post page, and the like and comment counts; the rows are the post's comments; the footer
 * carries the forumros view. onCreateView wires every control and starts getuserprofile and
 * getbodycomment, whose results fill the header, the menu dialog and the list when they arrive.
 * Each like, favourite, subscribe, buddy or comment action runs as an AsyncTask that calls conhttp
 * off the UI thread and then reads a JSON "success" field on the UI thread. The post's identity
 * and state live in static fields that must be set before the view is built. onStop blanks the
 * WebView and removes the banner, and onStart reloads both.
 */
package com.vellevan.bemobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogbodyFrag extends allfrag {

	/**
	 * Blog id used in the detail page URL, the share URL and the comment requests; being static,
	 * it must hold the current post's id before onCreateView runs.
	 */
	static String aid;
	Context context;
	static ListView bodycommentlist;
	static EditText commentfield;
	static ImageView faceimg;
	static ImageView igimg;
	static ImageView weiimg;
	static WebView webcontent;
	/**
	 * Id of the post's author, sent with the profile and subscribe requests and passed to
	 * ProfileFrag when the author's name or picture is tapped.
	 */
	static String uid;
	/**
	 * liked holds "liked" once the post is liked; likeno is shown as the like count until a
	 * successful like response replaces it.
	 */
	static String liked="",likeno="";
	
	static TextView txtadd;
	static TextView txtmess;
	static Toast sending;
	commentadapter commentadapter;
	ImageView likepop;
	/**
	 * favorited equal to "favourited" starts the add button at full alpha; commentno is shown as
	 * the comment count.
	 */
	static String favorited="",commentno="";

	View dmenu;
	DialogFragment newFragment;
	TextView txtbuddymenu;
	static String usertoken;
	TextView menusubtxt;
	
	/**
	 * While true, the add button's listener returns at once; a successful favourite response sets
	 * it to false.
	 */
	static boolean favboo;
	/**
	 * Its "liked", "likes" and "favourited" entries are kept in step with successful like and
	 * favourite responses.
	 */
	static JSONObject jsontemp;
	/**
	 * Sent as object_id with the like and favourite requests.
	 */
	static String object_id="";
	static TextView txtpeoplelike;
	static LinearLayout blogsuperlin;
	static ImageView bloggertypeimg;
	static TextView bloggertypetext;
	static String btype;
	ImageView usercoverpic,imgmessblogbody;
	ImageView userprofilepic;
	TextView usernick;
	/**
	 * Backing data for commentadapter; getbodycomment replaces it whole, so getCount and getView
	 * always read the latest fetched array.
	 */
	JSONArray commentarray = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater supinflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The root view holds the comment list, the input field and the send button; the post
		// details go into headerView below.
		View v= supinflater.inflate(R.layout.fragment_body, container,false);
		context=v.getContext();
		
		// The menu layout is inflated once and handed to each new DialogMenu, so its text views
		// keep their labels and listeners between dialogs.
		dmenu = supinflater.inflate(R.layout.dialogmenulay, null, false);
		supinflater.inflate(R.layout.status_popup_layout, null, false);
		
		menusubtxt = (TextView) dmenu.findViewById(R.id.menusubtxt);

		// forumros is detached from any LinearLayout holding it, because Android refuses to add a
		// view that already has a parent; when it has no parent the call fails and the exception
		// is ignored.
		try{((LinearLayout)forumros.getParent()).removeAllViews();}catch(Exception q){}
		
		
		txtbuddymenu = (TextView) dmenu.findViewById(R.id.txtbuddymenu);
		
		
		
		MainActivity2.changepage("blogbody"+btype, getResources().getString(R.string.server_add) +"/mobile/blog/blog_detail.php?blog_id="+aid+"&mobile_app=yes");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// headerView becomes the list header, so the profile, the post and the counts scroll
		// together with the comments.
		View headerView = inflater.inflate(R.layout.fragment_blog_body, null);

		

		 TextView btnmenu = (TextView) headerView.findViewById(R.id.txtblogmenu);
		 btnmenu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// dmenu still belongs to the dialog shown on an earlier tap, so it is removed
					// from that FrameLayout before a new DialogMenu takes it.
					try{
					((FrameLayout)dmenu.getParent()).removeAllViews();
					}catch(Exception e){e.printStackTrace();}
					
					newFragment = DialogMenu.newInstance(dmenu);
				    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
					return;
	
				}
			});

		
		
		bodycommentlist = (ListView) v.findViewById(R.id.bodycommentlist);
		
		 // Header and footer are added before setAdapter is called further down; older Android
		 // versions reject headers added after an adapter is set.
		 bodycommentlist.addHeaderView(headerView);
		 
		 imgmessblogbody = (ImageView) headerView.findViewById(R.id.imgmessblogbody);
		 	 	
		 	View secondario = inflater.inflate(R.layout.banner_hlshowcase, null, false);
		 	try{((LinearLayout)forumros.getParent()).removeAllViews();}catch(Exception q){}
		 	
		 	((LinearLayout)secondario.findViewById(R.id.hlros)).addView(forumros);
		 	
		 	// The footer holds forumros inside the hlros layout, below the last comment.
		 	bodycommentlist.addFooterView(secondario);
		 
		 
		 
		 faceimg= (ImageView) headerView.findViewById(R.id.profilepicfb);
		 igimg= (ImageView) headerView.findViewById(R.id.profilepicig);
		 weiimg= (ImageView) headerView.findViewById(R.id.profilepicweibo);
		 
		 // These two buttons come from the activity, not from this fragment's views, so each
		 // onCreateView gives them new listeners bound to the current post.
		 final ImageView addimg= (ImageView) getActivity().findViewById(R.id.btnadd);
		 final ImageView btnheart = (ImageView) getActivity().findViewById(R.id.btnheart);

		 final ImageView likeimg  = (ImageView) headerView.findViewById(R.id.bodylikedimg);

		 
		 // Alpha 1.0 shows the liked state and 0.5 the unliked state; the same convention is used
		 // for the add button and the link icons.
		 if(liked.equals("liked"))
			{
			 likeimg.setAlpha((float) 1.0);
			 btnheart.setAlpha((float) 1.0);
			}
			else
			{
				likeimg.setAlpha((float) 0.5);
				btnheart.setAlpha((float) 0.5);
			}
			
			if(favorited.equals("favourited"))
			{
				addimg.setAlpha((float)1.0);
			}
			else
			{
				addimg.setAlpha((float)0.5);
			}

		 // shared by the heart button, the header like image and the status popup
		 final View.OnClickListener likelisten = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// A missing token only shows this message; the test below also needs a token, so
				// nothing is sent.
				if(MainActivity2.devicetoken.equals("")	)
				{
					Toast.makeText(context.getApplicationContext(), "Please Login.",Toast.LENGTH_LONG).show();
				}
				
				// Full alpha on likeimg doubles as a pending-or-done marker. The icons are lit
				// before the request starts, so repeated taps send nothing. A like is only ever
				// added here, never removed. If the request fails, the icons are dimmed again
				// and a later tap tries once more.
				if(!MainActivity2.devicetoken.equals("")	&&!liked.equals("liked")&&likeimg.getAlpha()!=1.0)
				{
					
					btnheart.setAlpha((float)1.0);
					likeimg.setAlpha((float) 1.0);
					if(likepop!=null)
						likepop.setAlpha((float)1.0);
					
					new AsyncTask<String,String,String>(){

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}

						@Override
						protected String doInBackground(String... params) {
							// The request carries the post's object_id and the device token.
							String url = "/api.php?mod=objects.like";
							
							Hashtable<String, String> value = new Hashtable<String, String>();
							value.put("object_id",object_id);
							value.put("token",MainActivity2.devicetoken);
							
							return conhttp(url, value);
						}
						@Override
						protected void onPostExecute(String str) {
							
							try {
								JSONObject json= new JSONObject(str);
								final String success = json.getString("success");
								if(success.equals("yes"))
								{
									
									// The server's count goes into both views; for example "12"
									// becomes "12 people likes this." jsontemp's count is
									// increased locally, so "5" becomes "6"; if jsontemp is null
									// or its count is not a number, the exception is caught and
									// only the views change.
									txtadd.setText(json.getString("likes"));
									txtpeoplelike.setText(json.getString("likes")+" people likes this.");
									
									liked="liked";
									
									try {
											jsontemp.put("liked", "liked");
											jsontemp.put("likes", ""+(1+Integer.parseInt(jsontemp.getString("likes"))));
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}
								
							}catch(JSONException je){}
							// a like that the server did not record can be tried again
							if(!liked.equals("liked"))
							{
								btnheart.setAlpha((float)0.5);
								likeimg.setAlpha((float)0.5);
								if(likepop!=null)
									likepop.setAlpha((float)0.5);
							}
							
							// The header like image is made visible whatever the outcome.
							likeimg.setVisibility(View.VISIBLE);
							
						}
						
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}
			}
		};
		 
		 btnheart.setOnClickListener(likelisten);
		 
		 likeimg.setOnClickListener(likelisten);
		 
		 addimg.setOnClickListener(new View.OnClickListener() {

			
				
				@Override
				public void onClick(View arg0) {
					// favboo blocks new favourite requests while it is true.
					if(favboo)
						return;
					if(MainActivity2.devicetoken.equals(""))
					{
						Toast.makeText(context.getApplicationContext(), "Please Login.",Toast.LENGTH_LONG).show();
						
					}
					// Without a token the request is not sent, after the message above.
					if(MainActivity2.devicetoken.equals(""))
					return;
					
						new AsyncTask<String,String,String>(){

							
							@Override
							protected void onPreExecute() {
								// The alpha is flipped before the request so that doInBackground
								// reads the new state: 0.5 means the post is being unfavourited
								// and "delete" is sent as "yes", while 1.0 means it is being
								// added.
								if(addimg.getAlpha()==(float)0.5)
									addimg.setAlpha((float)1.0);
								else addimg.setAlpha((float)0.5);
								
								
								super.onPreExecute();
							}

							@Override
							protected String doInBackground(String... params) {
								String url = "/api.php?mod=objects.favourite";
								
								Hashtable<String, String> value = new Hashtable<String, String>();
								value.put("token",MainActivity2.devicetoken);

								value.put("object_id",object_id);
								if(addimg.getAlpha()==(float)0.5)
								value.put("delete","yes");
								
								String key="";
								key=conhttp(url, value);
								
								Log.e("AA","Forum post : "+key);
								
									
								return key;
							}
							@Override
							protected void onPostExecute(String str) {
								try {
									JSONObject json=new JSONObject(str);

									if(json.getString("success").equals("yes"))
									{
										favboo=false;
										try
										{
										// The stored state follows MainActivity2.btnadd's alpha:
										// 0.5 stores "false", anything else stores "favourited".
										if(MainActivity2.btnadd.getAlpha()==(float)0.5)
											jsontemp.put("favourited", "false");
										else
											jsontemp.put("favourited", "favourited");
										}catch(Exception e){}
										
									}
									// a toggle that the server did not take is undone
									else
										addimg.setAlpha(addimg.getAlpha()==(float)0.5?(float)1.0:(float)0.5);
									
									
								}catch(JSONException je){
									// A response that is not JSON also undoes the flip made in
									// onPreExecute, so the icon again shows the previous state.
									addimg.setAlpha(addimg.getAlpha()==(float)0.5?(float)1.0:(float)0.5);
								};
							
							}
							
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						
					
				}
			});
		 
		 menusubtxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The subscribe request starts first, and the dialog holding the menu item is
					// then closed.
					new subfunc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					newFragment.dismiss();
				}
			});
		 
		 faceimg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String tempstr = arg0.getTag().toString();
					if(tempstr.equals(""))
						return;
					else if(!tempstr.startsWith("http://")&&!tempstr.startsWith("https://"))
						tempstr="http://"+tempstr;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempstr));
				startActivity(browserIntent);
				}
			});
		 
		 igimg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					String tempstr = arg0.getTag().toString();
					if(tempstr.equals(""))
						return;
					else if(!tempstr.startsWith("http://")&&!tempstr.startsWith("https://"))
						tempstr="http://"+tempstr;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempstr));
				startActivity(browserIntent);

				}
			});
		 
		 weiimg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					String tempstr = arg0.getTag().toString();
					if(tempstr.equals(""))
						return;
					else if(!tempstr.startsWith("http://")&&!tempstr.startsWith("https://"))
						tempstr="http://"+tempstr;
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempstr));
				startActivity(browserIntent);

				}
			});
		 
		 
		 commentadapter = new commentadapter();
		 bodycommentlist.setAdapter(commentadapter);

		 TextView btnsend= (TextView) v.findViewById(R.id.btnsend);
		 btnsend.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Comments that are empty or only whitespace are not sent.
			if(!commentfield.getText().toString().trim().equals(""))
			new sendcomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
	});
		 // The field is looked up after the send listener is set; the listener reads it only when
		 // tapped, by which time it is assigned.
		 commentfield = (EditText) v.findViewById(R.id.commentfield);
		 
		 bloggertypetext= (TextView) headerView.findViewById(R.id.bloggertypetext);
		 bloggertypeimg= (ImageView) headerView.findViewById(R.id.bloggertypeimg);
		 
		 // Read from the "userprofile" preferences with "" as the default; subfunc tests this
		 // value for a login, while the other requests send MainActivity2.devicetoken.
		 usertoken= v.getContext().getSharedPreferences("userprofile", Context.MODE_PRIVATE).getString("token", "");
		 
		 usernick= (TextView) headerView.findViewById(R.id.bloggername);
		 usernick.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					ProfileFrag profilefragment = new ProfileFrag();
					Bundle args = new Bundle();
					// ProfileFrag receives the author's uid under "user" and replaces
					// fragcontainer; the back-stack entry lets Back return to this post.
					args.putString("user", uid);
					profilefragment.setArguments(args);
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragcontainer, profilefragment)
						.addToBackStack("userprofile")
						.commit();
				}
			});
		 userprofilepic= (ImageView) headerView.findViewById(R.id.userprofilepic);
		 userprofilepic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ProfileFrag profilefragment = new ProfileFrag();
					Bundle args = new Bundle();
					args.putString("user", uid);
					profilefragment.setArguments(args);
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragcontainer, profilefragment)
						.addToBackStack("userprofile")
						.commit();
					
					
				}
			});
		 
		 usercoverpic= (ImageView) headerView.findViewById(R.id.coverpic);

					
		 webcontent = (WebView) headerView.findViewById(R.id.blogwebcontent);
		 webcontent.setWebViewClient(new WebViewClient() {
			 @Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				// A Facebook plugin opt-in link carrying login_params opens in Dialogfblogin;
				// every other link opens in PopupActivity with the URL in its extras. Returning
				// true in both cases keeps the WebView on the post page.
				if(urlNewString.contains("login_params")&&urlNewString.contains("m.facebook.com/v2.0/dialog/plugin.optin?"))
				{
					Dialogfblogin newFragment = Dialogfblogin.newInstance(urlNewString,"blog");
				    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
					return true;
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("url", urlNewString);
				// send bundle to popup activity
				Intent intent = new Intent(context, PopupActivity.class);
				// pass popup the bundle
				intent.putExtras(bundle);
				startActivity(intent);
				return true;
			}

			 
		 });
		 webcontent.getSettings().setJavaScriptEnabled(true);
		 // Script on the loaded page can call the methods of WebAppInterface through the name
		 // "Android". This only works because JavaScript is enabled on the line above.
		 webcontent.addJavascriptInterface(new WebAppInterface(context, webcontent), "Android");
		 webcontent.loadUrl( getResources().getString(R.string.server_add) +"/mobile/blog/blog_detail.php?blog_id="+aid+"&mobile_app=yes");
		 
		 webcontent.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's own long-press handling
				// does not run.
				return true;
			}
		});
		 webcontent.setLongClickable(false);
		 
		 txtmess= (TextView) headerView.findViewById(R.id.txtmess);
		 txtadd= (TextView) headerView.findViewById(R.id.txtlike);
		 txtpeoplelike= (TextView) headerView.findViewById(R.id.peoplelike);
		 // The message icon starts dimmed, and no code here raises its alpha.
		 imgmessblogbody.setAlpha((float) 0.5);
		 txtmess.setText(commentno);
		 txtadd.setText(likeno);
		 txtpeoplelike.setText(likeno+" people likes this.");

		        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		        Point size = new Point();
		        display.getSize(size);
		        
		        // The cover keeps a 640:380 ratio to the screen width; a width of 1080 gives iw
		        // 1.6875 and a height of 641.
		        double iw=(double)size.x/640;
		        int ih = (int) (iw*380);
		        usercoverpic.getLayoutParams().height = ih;
		 
		 
		 // The profile and comment requests run in parallel on the thread pool, so either may
		 // finish first; each fills only its own views.
		 new getuserprofile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			blogsuperlin=(LinearLayout) headerView.findViewById(R.id.profileheaderads);
			
			// homelesssuperbanner is moved into this header; onStart uses an empty blogsuperlin as
			// the sign that onStop removed it.
			try{((LinearLayout)homelesssuperbanner.getParent()).removeAllViews();}catch(Exception q){}
		
			blogsuperlin.addView(homelesssuperbanner);
	
			new getbodycomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			
			
			if(MainActivity2.splayout.getVisibility()!=LinearLayout.GONE)
				MainActivity2.splayout.setVisibility(LinearLayout.GONE);

			final ImageView dots = (ImageView) getActivity().findViewById(R.id.btnedit);
			dots.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The popup anchor's x is the button's left edge on screen, and its y is the
					// button's bottom within its parent.
					int[] location = new int[2] ;

					// Get the x, y location and store it in the location[] array
					// location[0] = x, location[1] = y.
					v.getLocationOnScreen(location);

					//Initialize the Point with x, and y positions
					Point p = new Point();
					p.x = location[0];
					p.y = v.getBottom();
					
					String shareurl=context.getResources().getString(R.string.server_share)+"/mobile/blog/blog_detail.php?blog_id="+aid;
					

					LayoutInflater popinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View statuslay = popinflater.inflate(R.layout.status_popup_layout, null);
					// likepop is kept so that likelisten can also change the popup's like icon;
					// before the first popup it is null, and the listener skips it.
					likepop = (ImageView) statuslay.findViewById(R.id.likedpop);
			        // The popup receives the current liked value and the same likelisten used by
			        // the heart button and the header image.
			        showStatusPopup(context, statuslay, p, shareurl, liked, aid,likelisten,dots);
					
				}
			});
			
			

		return v;
	}

	
	
	/**
	 * Toggles subscription to the author; the label on menusubtxt is the only record of the
	 * current state, so it decides the endpoint and is flipped on success.
	 */
	private class subfunc extends AsyncTask<String,String,String>{
		
		

		/**
		 * Alpha 0.5 marks a subscribe request in flight. Without a login, or with a request in
		 * flight, the task is cancelled, so doInBackground does not run.
		 */
		protected void onPreExecute() {
			if(usertoken.equals(""))
			{
				Toast.makeText(context.getApplicationContext(), "Please login first.", Toast.LENGTH_LONG).show();
				cancel(true);
				return;
			}
			
			if (menusubtxt.getAlpha()==(float)0.5)
			{
				cancel(true);
				return;
			}
			menusubtxt.setAlpha((float)0.5);
			
		}

		@Override
		protected String doInBackground(String... params) {
			String url;
			
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("blog_uid", uid);
			data.put("token", MainActivity2.devicetoken);
			
			// "SUBSCRIBE" selects the subscribe endpoint; any other label selects unsubscribe.
			if(menusubtxt.getText().equals("SUBSCRIBE"))
				url= "/api.php?mod=blogazine.set_subscriber";
			else
				url= "/api.php?mod=blogazine.set_unsubscriber";
			
			return conhttp(url, data);
		}

		@Override
		protected void onPostExecute(String str) {
			
				// Alpha is restored before the response is parsed, so a failed request still
				// leaves the menu item usable.
				menusubtxt.setAlpha((float)1.0);        		
				
			try {
				JSONObject json=new JSONObject(str);
				if(json.getString("success").equals("yes"))
				{
					// On success the label is flipped, so the next tap sends the opposite request.
					if(menusubtxt.getText().equals("UNSUBSCRIBE"))
						menusubtxt.setText("SUBSCRIBE");
					else
						menusubtxt.setText("UNSUBSCRIBE");
					
				}
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

	

	/**
	 * Posts the text in commentfield as a comment on the current post, then reloads the comment
	 * list.
	 */
	private class sendcomment extends AsyncTask<String,String,String>{
		String sdcomm="";
		protected void onPreExecute() {
			
			// The text is captured and the field cleared on the UI thread when the task starts, so
			// later typing does not change what is sent; sdcomm is put back in the field if the
			// post fails.
			sdcomm=commentfield.getText().toString().trim();
			commentfield.setText("");

			sending= Toast.makeText(context.getApplicationContext(), "Sending comment.", Toast.LENGTH_SHORT);
			sending.show();
			commentfield.clearFocus();
			InputMethodManager manager =  (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    		manager.hideSoftInputFromWindow(commentfield.getWindowToken(), 0);
			
		}

		@Override
		protected String doInBackground(String... params) {
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("token", MainActivity2.devicetoken);
			data.put("message", sdcomm);
			data.put("aid", aid);
			
			String url= "/api.php?mod=blogazine.post_comment_by_token";
			
			return conhttp(url, data,"get");
		}

		@Override
		protected void onPostExecute(String str) {
			
			try {
					JSONObject json=new JSONObject(str);
					if(json.getString("success").equals("yes"))
					{
						// After a one-second pause the comment list is fetched again, so the new
						// comment is shown.
						try{Thread.sleep(1000);}catch(Exception e){e.printStackTrace();}
						new getbodycomment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
						sending.cancel();
						Toast.makeText(context.getApplicationContext(), "Comment posted.",Toast.LENGTH_LONG).show();
							
						bodycommentlist.requestFocus();
						bodycommentlist.post(new Runnable() {
							@Override 
							public void run() {
								// Position 0 is the header, so 1 is the first comment; the call is
								// posted so that it runs after the list has laid out.
								bodycommentlist.setSelectionFromTop(1, 0);
							}
						});
					}
					else
					{
						// the comment goes back into the field, to be sent again
						commentfield.setText(sdcomm);
						// The server's "error" text is shown to the user.
						Toast.makeText(context.getApplicationContext(), json.getString("error"),Toast.LENGTH_LONG).show();
					}
			
				
				
			}catch(JSONException e){
				commentfield.setText(sdcomm);
				Toast.makeText(context.getApplicationContext(), "The comment could not be sent.",Toast.LENGTH_LONG).show();
			}
			
		}
		
	}

	/**
	 * Fetches all comments for aid; on success the array is replaced and the list redrawn, and on
	 * any failure the old comments stay.
	 */
	private class getbodycomment extends AsyncTask<String,String,String>{


		@Override
		protected String doInBackground(String... params) {
			
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("aid", aid);
			
			String url= "/api.php?mod=blogazine.fetch_comment_by_aid";
			return conhttp(url, data);
		}

		@Override
		protected void onPostExecute(String str) {
			
			
			
			try {
				JSONObject json=new JSONObject(str);
				if(json.getString("success").equals("yes"))
				{
					commentarray=json.getJSONArray("data");
					commentadapter.notifyDataSetChanged();
					
				}
				
				
				
			}catch(JSONException e){}
			
		}
		@Override
		protected void onPreExecute() {
			
			
		}
		
	}
	/**
	 * Builds the comment rows from commentarray; getItem and getItemId return fixed values, so
	 * each row's data comes only from getView reading the array by position.
	 */
	public class commentadapter extends BaseAdapter
	{
		

		 private LayoutInflater mInflater;


		@Override
		public int getCount() {
			return commentarray.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		 public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Fields default to "", and getString throws at the first missing key; a row lacking
			// "uid" still shows its username and message, with an empty time and uid.
			String username="",message="",userid="",timeago="";
			try
			{
				JSONObject json= commentarray.getJSONObject(position);
				Log.i("emplog",json.toString());
				username=json.getString("username");
				message=json.getString("message");
				userid=json.getString("uid");
				timeago=json.getString("timeago");
			}
			catch(Exception e){}
			ViewHolder holder;
			 // A new row is inflated and its child views cached in a ViewHolder stored as the tag,
			 // so recycled rows skip findViewById.
			 if (convertView == null) {
		         LayoutInflater inflater = (LayoutInflater) context
		                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = inflater.inflate(R.layout.bodycommentitem, null);
		            holder = new ViewHolder();
		         holder.username = (TextView) convertView.findViewById(R.id.commentusername);
		         holder.viewdesc = (TextView) convertView.findViewById(R.id.commentusermessage);
		         holder.usericon = (ImageView) convertView.findViewById(R.id.commentprofilepic);
		            holder.viewdate = (TextView)convertView.findViewById(R.id.commenttime);
		            
		            convertView.setTag(holder);
		          
		     } else {
		         // reuse the views bound to the recycled row
		            holder = (ViewHolder) convertView.getTag();
		     }
			 
			
			 
			 	holder.username.setText(username);
			 	holder.viewdesc.setText(message);
			 	holder.viewdate.setText(timeago);
		        // The uid is copied into a final local for the listeners; they are set again on
		        // each bind, so a recycled row opens the profile of the comment it now shows.
		        final String puid=userid; 
		        holder.username.setOnClickListener(new View.OnClickListener() {
		 			
		 			@Override
		 			public void onClick(View arg0) {
		 				
		 				ProfileFrag profilefragment = new ProfileFrag();
		 				Bundle args = new Bundle();
		 				args.putString("user", puid);
		 				profilefragment.setArguments(args);
		 			getActivity().getSupportFragmentManager().beginTransaction()
		 					.replace(R.id.fragcontainer, profilefragment)
		 					.addToBackStack("userprofile")
		 					.commit();
		 			}
		 		});
		        

				holder.usericon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						ProfileFrag profilefragment = new ProfileFrag();
						Bundle args = new Bundle();
						args.putString("user", puid);
						profilefragment.setArguments(args);
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragcontainer, profilefragment)
							.addToBackStack("userprofile")
							.commit();
					}
				});
		        
		        
				 try
			     {
				 // The profile picture is fetched by uid and cropped to 100 by 100; Picasso
				 // cancels an earlier load into the same recycled ImageView.
				 Picasso.with(context).load( getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid="+userid)
					.resize(100, 100)
					.centerCrop()
					.into(holder.usericon);}catch(Exception e){}
		        
		        
		        
			 return convertView;
		 }
		 
		}

	@Override
		public void onStart()
		{
			// blogsuperlin is empty only after onStop has cleared it, so the first start after
			// onCreateView does not load the page a second time.
			super.onStart();
			// onStop blanked the page and took the banner: both come back with the page
			if(blogsuperlin.getChildCount()==0)
			{
				webcontent.onResume();
				webcontent.loadUrl( getResources().getString(R.string.server_add) +"/mobile/blog/blog_detail.php?blog_id="+aid+"&mobile_app=yes");
				try{((LinearLayout)homelesssuperbanner.getParent()).removeAllViews();}catch(Exception q){}
				blogsuperlin.addView(homelesssuperbanner);
			}
		}

	@Override
		public void onStop()
		{
			super.onStop();
			
			try
			{
				// The page is swapped for about:blank before the WebView is paused, so the blog
				// content does not keep running after the fragment stops; onStart loads it again.
				webcontent.loadUrl("about:blank");
				// The page is switched to about:blank first, then the WebView is paused and any
				// loading is stopped.
				webcontent.onPause();
				webcontent.stopLoading();
			}
			catch(Exception e)
			{e.printStackTrace();}
			try
			{
				// The banner is taken out of this header so that another screen can place it;
				// onStart puts it back.
				blogsuperlin.removeAllViews();
			}catch(Exception e){}
		}
	 
	/**
	 * Loads the author's profile and fills the header, the social link tags, the badge and the
	 * menu dialog's actions.
	 */
	private class getuserprofile extends AsyncTask<String,String,String>{

		@Override
		protected void onPreExecute() {
			Log.i("empfjhdakdpro","init");
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "/api.php?mod=user.get_profile_by_token";
			
			Hashtable<String, String> value = new Hashtable<String, String>();
			value.put("token",MainActivity2.devicetoken);
			value.put("uid",uid);
			
			String key="";

			
			key=conhttp(url, value);
			Log.i("empfjhdakdpro",key);
			
			return key;
		}
		@Override
		protected void onPostExecute(String str) {
			try {
				// Every key is read before success is checked, so a response missing any of them
				// throws and nothing in the header changes.
				JSONObject json= new JSONObject(str);
				final String success = json.getString("success");
				final String nickname = json.getString("nickname");
				final String coverpic = json.getString("cover_pic");
				final String userid = json.getString("uid");
				final String groupid = json.getString("groupid");
				final String facebook = json.getString("facebook");
				final String Instagram = json.getString("instagram");
				final String Weibo = json.getString("weibo");
				final String subtxt = json.getString("is_subscribed");
				
				if(success.equals("yes"))
				{
					
					usernick.setText(nickname);
					faceimg.setTag(facebook);
					weiimg.setTag(Weibo);
					igimg.setTag(Instagram);
					
					if(subtxt.equals("yes"))
						menusubtxt.setText("UNSUBSCRIBE");
					else
						menusubtxt.setText("SUBSCRIBE");
					
					
					
					
					if(json.getString("is_friend").equals("no"))
						txtbuddymenu.setText("Add buddy");
					else
						txtbuddymenu.setText("Remove buddy");
					
					
						// The buddy item gets its listener only here, once the profile has loaded;
						// it passes the author's uid to handlebuddy after closing the dialog.
						txtbuddymenu.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								newFragment.dismiss();
								new handlebuddy().execute(userid);
							}
						});
					
					// A link icon is raised to full alpha only when the author has that link;
					// otherwise it keeps its layout alpha.
					if(!facebook.equals(""))
						faceimg.setAlpha((float)1.0);
					if(!Weibo.equals(""))
						weiimg.setAlpha((float)1.0);
					if(!Instagram.equals(""))
						igimg.setAlpha((float)1.0);		            
					

					dmenu.findViewById(R.id.txtsendmenu).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							newFragment.dismiss();
							if(MainActivity2.devicetoken.equals(""))	
							{
								Toast.makeText(context.getApplicationContext(), "Please login first",Toast.LENGTH_SHORT).show();
							}
							else
							{
								
								// NewmessageFragemo reads these static fields, so they are set
								// before the fragment is created; the recipient is the author's
								// nickname.
								NewmessageFragemo.touserid=nickname;
								
								NewmessageFragemo.type="message";
								NewmessageFragemo.fid="";
								
								NewmessageFragemo frag= new NewmessageFragemo();
								
								MainActivity2.fragman.beginTransaction()
									.replace(R.id.fragcontainer, frag,"newmessage")

									.addToBackStack("newmessage")
									.commit();
							}
							
						}
					});


					// groupid 20 shows the certified badge, 21 or 41 the feature badge and 26 the
					// columnist badge; any other group clears both badge views.
					if(groupid.equals("20"))
					{
						bloggertypeimg.setImageResource(R.drawable.grade_becb);
						bloggertypetext.setText("Certified Blogger");
					}
					else if(groupid.equals("21")||groupid.equals("41"))
					{
						bloggertypeimg.setImageResource(R.drawable.grade_befb);
						bloggertypetext.setText("Feature Blogger");
					}
					
					else if(groupid.equals("26"))
					{
						bloggertypeimg.setImageResource(R.drawable.grade_columnist);
						bloggertypetext.setText("Columnlist");
					}
					else
					{
						bloggertypeimg.setImageDrawable(null);
						bloggertypetext.setText("");
					}

					
					try
					{
						 // The cover path from the response is appended to the server address,
						 // with a placeholder shown until it loads; the profile picture is fetched
						 // by downloadprofilepic.
						 Picasso.with(context).load( getResources().getString(R.string.server_add) + coverpic)
							.placeholder(R.drawable.coverbanner)
							.into(usercoverpic);
						 
						 new downloadprofilepic(userprofilepic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid="+userid);
					}catch(Exception e){}
					
				}
			}catch(JSONException je){}
		}
	}
	
	/**
	 * Adds or removes the author as a buddy, following the same in-flight and label-flip scheme as
	 * subfunc but checking MainActivity2.devicetoken for the login.
	 */
	private class handlebuddy extends AsyncTask<String,String,String>{
		
		

		/**
		 * Alpha 0.5 marks a buddy request in flight. Without a login, or with a request in
		 * flight, the task is cancelled, so doInBackground does not run.
		 */
		protected void onPreExecute() {
			
			if(MainActivity2.devicetoken.equals(""))
			{
				Toast.makeText(context.getApplicationContext(), "Please login first.", Toast.LENGTH_LONG).show();
				cancel(true);
				return;
			}

			
			if (txtbuddymenu.getAlpha()==(float)0.5)
			{
				cancel(true);
				return;
			}
			txtbuddymenu.setAlpha((float)0.5);
			
		}

		@Override
		protected String doInBackground(String... params) {
			String url;
			
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put("token", MainActivity2.devicetoken);
			data.put("uid", params[0]);
			
			// The label selects the endpoint: "Add buddy" adds and any other label removes;
			// success flips the label.
			if(txtbuddymenu.getText().equals("Add buddy"))
				url= "/api.php?mod=buddy.add_buddy_by_uid";
			else
				url= "/api.php?mod=buddy.remove_buddy_by_uid";
			
			
			return conhttp(url, data,"get");
		}

		@Override
		protected void onPostExecute(String str) {
			
			// Alpha is restored first, so the item is usable again whatever the response.
			txtbuddymenu.setAlpha((float)1.0);
			try {
				JSONObject json=new JSONObject(str);
				if(json.getString("success").equals("yes"))
				{
					if(txtbuddymenu.getText().equals("Add buddy"))
						txtbuddymenu.setText("Remove buddy");
					else
						txtbuddymenu.setText("Add buddy");
					
				}
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// forumros is detached when the view goes away, so the next layout that wants it can add
		// it.
		try{((LinearLayout)forumros.getParent()).removeAllViews();}catch(Exception q){}
	}

	/**
	 * Reloads the page the WebView shows now; being static, it needs webcontent from an earlier
	 * onCreateView.
	 */
	public static void fblog()
	{
		webcontent.loadUrl(webcontent.getUrl());
		
	}
	
}
