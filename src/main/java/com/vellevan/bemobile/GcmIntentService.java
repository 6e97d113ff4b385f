/*
 * Receives push intents from Google Cloud Messaging on the IntentService worker thread and turns
 * each one into a notification that opens MainActivity2. Error and deleted-message pushes show
 * their raw extras. Regular messages carry a JSON profile whose type field routes them to a
 * builder, which fills in the notification text and the launch intent's extras. Every builder
 * posts under the same NOTIFICATION_ID, so a new push replaces the previous notification. Private
 * messages go through an AsyncTask that fetches and shrinks the sender's picture, then may refresh
 * a visible message or inbox fragment instead of notifying, or as well as notifying. The wakeful
 * intent is completed as soon as dispatch returns.
 */
package com.vellevan.bemobile;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class GcmIntentService extends IntentService   {
    /**
     * Every notification this service posts uses this one id, so a new push replaces any
     * notification still on screen instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Each builder method reassigns this from getSystemService before notifying; the pm path sets
     * it on the main thread inside onPostExecute.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    static final String TAG = "com.vellevan.bemobile.GcmIntentService";
    public GcmIntentService() {
        // The name labels the worker thread that IntentService creates, and intents are handled on
        // that thread one at a time.
        super("GcmIntentService");
    }

    /**
     * Empty extras, or a message type other than send error, deleted or regular message, produce
     * no notification, but the wake lock is still released at the end.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // 从 gcm 参数中取得訊息类型.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // 这里可以根据接收的消息类型做过濾，这里只接收一般消息
            Log.i("empfkadjsd",extras.toString());
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Error and deleted-message pushes just show the bundle's toString text, with no
                // launch extras.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                JSONObject pobj = null;
                try {
                    // The profile extra is a JSON string whose type field picks the handler: blog
                    // and pm take only the message, buddy uses the from extra instead of the
                    // profile, and the other four also take the title.
                    pobj =  new JSONObject(extras.getString("profile"));
                    if(pobj.getString("type").equals("blog")){
                        getblog(pobj, extras.getString("message"));
                    }else  if(pobj.getString("type").equals("pm")){
                        getpm(pobj,extras.getString("message"));
                    }else if(pobj.getString("type").equals("buddy")){
                        getbuddy(extras.getString("from"),extras.getString("message"));
                    }else if(pobj.getString("type").equals("news")){
                        getnews(pobj, extras.getString("message"),extras.getString("title"));
                    }else if(pobj.getString("type").equals("column")){
                        getcolumn(pobj, extras.getString("message"),extras.getString("title"));
                    }else if(pobj.getString("type").equals("forum")){
                        getforum(pobj, extras.getString("message"),extras.getString("title"));
                    }else if(pobj.getString("type").equals("other")){
                        // A type value outside these seven falls through and shows nothing.
                        getother(pobj, extras.getString("message"),extras.getString("title"));
                    }
                } catch (Exception e1) {
                    // Reached when profile is missing or is not JSON, when it lacks a type, or
                    // when a handler throws; shows the plain message in a generic notification.
                    sendNotification(extras.getString("message"));
                }



            }
        }
        // 释放唤醒锁.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // A plain intent with no extras and no action, so tapping the notification just starts
        // MainActivity2.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity2.class), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle("GlamHub").setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


    }
	
	private void getblog(final JSONObject blo, final String messag){
		 mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 final String message = messag;
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle("GlamHub").setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
                        Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
					 // Casting the millisecond clock to int keeps only its low 32 bits, so the
					 // value can be negative; it only has to differ between notifications.
					 int requestID = (int) System.currentTimeMillis();

					 // The extras are added in order inside one try, so a missing key stops the
					 // rest: without blog_id, type is set but blog_id and id are not.
					 try {
						 notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("blog_id", blo.getString("blog_id"));
						 notificationIntent.putExtra("id", blo.getString("id"));
					} catch (Exception e) {

					}

                        // Intent equality ignores extras but compares actions, so a unique action
                        // stops PendingIntent.getActivity, called with request code 0 and no
                        // flags, from handing back an earlier PendingIntent that still carries the
                        // previous push's extras.
                        notificationIntent.setAction("gotnoti" + requestID);
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
                        mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
                }
	
	
	
		/**
		 * Gives the intent the fixed type buddyrequest and passes the sender id from the push's
		 * from extra; the profile JSON is not read here.
		 */
		private void getbuddy(String from, final String messag){
		 mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 final String message = messag;
		 final String uid = from;
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle("GlamHub").setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
					mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
					int requestID = (int) System.currentTimeMillis();
					 notificationIntent.putExtra("type", "buddyrequest");
					notificationIntent.putExtra("from", uid);

                        notificationIntent.setAction("gotnoti" + requestID);
						Log.i("buddytest",from);
						
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
            
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
		}
		
		
		/**
		 * The profile's message and title override the push extras when present. They are read in
		 * order, so if the profile has message but not title, the message comes from the profile
		 * and the title from the push.
		 */
		private void getnews(final JSONObject blo, final String messag, final String titl){
		 mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 String message = messag;
		 String title = titl;
		 try {
				message = blo.getString("message");
				title = blo.getString("title");
		} catch (Exception e2) {
			
		}

		 
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
                        Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
					 int requestID = (int) System.currentTimeMillis();

					 try {
						 notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("type", blo.getString("type"));
						 notificationIntent.putExtra("id", blo.getString("id"));
					} catch (Exception e) {

					}

                        notificationIntent.setAction("gotnoti" + requestID);
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
            			mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
                }
		
		
		
		/**
		 * Works like the news path, but title and message always come from the push extras; the
		 * intent carries type and id.
		 */
		private void getcolumn(final JSONObject blo, final String messag, final String titl){
		 mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 final String message = messag;
		 final String title = titl;
		 
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
                        Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
					 int requestID = (int) System.currentTimeMillis();

					 try {
						 notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("type", blo.getString("type"));
						 notificationIntent.putExtra("id", blo.getString("id"));
					} catch (Exception e) {

					}

                        notificationIntent.setAction("gotnoti" + requestID);
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
            			mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
                }
		
		/**
		 * Works like the column path, with fid added between type and id; a missing fid also
		 * leaves id unset.
		 */
		private void getforum(final JSONObject blo, final String messag, final String titl){
		 mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 final String message = messag;
		 final String title = titl;
		 
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
                        Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
					 int requestID = (int) System.currentTimeMillis();

					 try {
						 notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("fid", blo.getString("fid"));
						 notificationIntent.putExtra("id", blo.getString("id"));
					} catch (Exception e) {

					}

                        notificationIntent.setAction("gotnoti" + requestID);
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
            			mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
                }
		
		
		/**
		 * Passes the profile's url in place of an id; a missing url still leaves type set.
		 */
		private void getother(final JSONObject blo, final String messag, final String titl){
		 mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 final String message = messag;
		 final String title = titl;
		 
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message);
                        Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
					 int requestID = (int) System.currentTimeMillis();

					 try {
						 notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("type", blo.getString("type"));
						notificationIntent.putExtra("url", blo.getString("url"));
					} catch (Exception e) {

					}

                        notificationIntent.setAction("gotnoti" + requestID);
                        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
            			mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
                }
		
	/**
	 * Downloads the sender's picture off the main thread, then decides on the main thread whether
	 * to refresh an open conversation or post a notification.
	 */
	private void getpm(final JSONObject blo, final String messag){
	 
	// Runs on the shared thread pool, so it is not queued behind other AsyncTasks on the default
	// serial executor.
	new AsyncTask<JSONObject, Void,  Bitmap>(){
		  final String message = messag;
		  // These are filled in doInBackground and read in onPostExecute. The reads stop at the
		  // first failure, so if uid is missing all three stay empty; if nickname is missing, only
		  // uid is set.
		  String nickname = "";
		String pmtype = "";
		String uid = "";
           
		 protected void onPreExecute() {
                    
                }
				
				protected Bitmap doInBackground(final JSONObject... blo) {
					Bitmap thumb = null;
					InputStream is;
					String urlLink = "";
					try {
						urlLink =
								getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid=" + blo[0].getString("uid");
						uid = blo[0].getString("uid");
						nickname = blo[0].getString("nickname");
						pmtype = blo[0].getString("type");
					} catch (Exception e) {


					}
				
					// A failed download, a stream that does not decode to a bitmap, or a URL that
					// was never built all end in the catch and yield null, so the notification
					// then has no large icon.
					try {
						URL url = new URL(urlLink);
						is = url.openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						Bitmap resized = null;
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();

						// scale the longer side down to 128 pixels
						if (bitmap.getHeight() >= bitmap.getWidth()) {
							if (bitmap.getHeight() > 128) {
								// Portrait or square: a 200x500 picture gives ratio 0.256, width
								// 51 (truncated from 51.2) and height 128; a 100x100 picture keeps
								// its size.
								float ratio = 128/ ((float) bitmap.getHeight());
								width = (int) (bitmap.getWidth() * ratio);
								height = 128;

							} else {

							}
						} else {
							if (bitmap.getWidth() > bitmap.getHeight()) {
								if (bitmap.getWidth() > 128) {
									// Landscape: a 400x300 picture gives ratio 0.32, width 128 and
									// height 96.
									float ratio = 128/ ((float) bitmap.getWidth());
									width = 128;
									height = (int) (bitmap.getHeight() * ratio);

								} else {

								}
							} 
						}
						// Called even when no scaling is needed, in which case the size passed is
						// the original one.
						resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
						
						is.close();
						return resized;
					} catch (Exception e) {
					}
					return thumb;
				}
				
			protected void onPostExecute(Bitmap result) {
				// The fragment lookups are wrapped, so a missing fragment manager or a fragment of
				// another class only skips the refresh.
				try {
					// If the conversation fragment is visible and its static userid matches the
					// sender, it reloads the last message and returns without notifying.
					if (MainActivity2.fragman.findFragmentByTag("contentmessage") != null && MainActivity2.fragman.findFragmentByTag("contentmessage").isVisible()) {
						 InboxmessageFrag messageFrag = (InboxmessageFrag)MainActivity2.fragman.findFragmentByTag("contentmessage");
						 if( InboxmessageFrag.userid.equals(uid)){
							 messageFrag.setlastmsg();
							 return;
						 }
					}
				} catch (Exception e) {
				}

				try {
					// A visible inbox is refreshed, and the notification is still posted after it.
					if (MainActivity2.fragman.findFragmentByTag("inbox") != null && MainActivity2.fragman.findFragmentByTag("inbox").isVisible()) {
						 InboxFrag inboxFrag = (InboxFrag)MainActivity2.fragman.findFragmentByTag("inbox");
						 inboxFrag.setreload();
					}
				} catch (Exception e) {
				}
				mNotificationManager = (NotificationManager) GcmIntentService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				 
                    // Titled with the sender's nickname and showing the scaled picture; unlike the
                    // other builders, it is dismissed when tapped.
                    NotificationCompat.Builder mBu = new NotificationCompat.Builder(GcmIntentService.this.getBaseContext()).setSmallIcon(R.drawable.ic_launcher).setContentTitle(nickname).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentTitle(nickname).setLargeIcon(result).setContentText(message).setAutoCancel(true);
                        Intent notificationIntent = new Intent(GcmIntentService.this.getBaseContext(), MainActivity2.class);
					 int requestID = (int) System.currentTimeMillis();
					 notificationIntent.putExtra("uname", nickname);
					 notificationIntent.putExtra("type", pmtype);
					 // The sender uid travels under the key aasd, next to uname and type.
					 notificationIntent.putExtra("aasd", uid);
                        notificationIntent.setAction("gotnoti" + requestID);
                        PendingIntent contentIntent = PendingIntent.getActivity(GcmIntentService.this.getBaseContext(), 0, notificationIntent, 0);
                        mBu.setContentIntent(contentIntent);
            			mBu.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mNotificationManager.notify(NOTIFICATION_ID, mBu.build());
                }
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, blo);
                    
                }
}
