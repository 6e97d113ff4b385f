/*
 * Turns push messages into Android notifications, choosing the title, text and MainActivity2
 * launch extras by the message's type field. onMessageReceived logs the data map and passes it to
 * onHandleIntent2, which wraps it in a JSONObject and sends it to one builder method per type.
 * onHandleIntent runs the same dispatch for an Intent whose type and ids sit in a JSON profile
 * extra, then releases the receiver's wake lock. The pm path downloads and scales the sender's
 * picture on a pool thread, and it posts nothing when that sender's chat is already open. Every
 * builder posts under NOTIFICATION_ID, so each new notification replaces the last.
 */
package com.vellevan.bemobile;

import android.app.Notification;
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
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns incoming push data messages into notifications: one type-specific notification under
 * NOTIFICATION_ID. showNotification (a generic one under id 0) is not posted: beside the
 * type-specific one it showed every message twice, even a pm for the conversation on screen.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
	
    NotificationCompat.Builder builder;
	/**
	 * Reassigned from getSystemService at the start of each notification method just before
	 * notify, so no method depends on a value left by another.
	 */
	private NotificationManager mNotificationManager;
	
	/**
	 * Shared by every type-specific notification, so a new message replaces whatever notification
	 * is still showing; showNotification uses id 0 instead.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		
		// These lines only log; a missing key makes get return null, which the concatenations
		// below print as testnull, so logging does not throw on a sparse payload.
		Log.e("dataChat", remoteMessage.getData().toString());

		// Dumping all the data
		Log.d("empfkadjsd", "test" +remoteMessage.getData().get("type"));
		Log.d("empfkadjsd", "test" +remoteMessage.getData().get("title"));
		Log.d("empfkadjsd", "test" +remoteMessage.getData().get("message"));
		Log.d("empfkadjsd", "test" +remoteMessage.getData().get("data"));
		Log.d("empfkadjsd", "test" +remoteMessage.getData().get("notification"));

		// For "pm" the notification is posted later, from a background task that first downloads
		// a picture.
		onHandleIntent2(remoteMessage);
	}

	/**
	 * The JSONObject is built from the data map's string entries, so every value, ids included, is
	 * read back with getString as a string.
	 */
	protected void onHandleIntent2(RemoteMessage remoteMessage) {
		Map<String, String> map = remoteMessage.getData();
		JSONObject json = new JSONObject(map);

		// getString throws on a missing key, and the catch swallows it. Without "type" or
		// "message", nothing is posted, and an unknown type is ignored. News, column, forum and
		// other also need "title". "from" never arrives in the data (a reserved key), so buddy
		// reads it optionally.
		try {
			// Each else-if reads type again, and only the first matching branch runs. For blog,
			// pm, news, column, forum and other, the whole json goes along so the builder can read
			// ids such as blog_id, uid or fid from the same payload.
			if(json.getString("type").equals("blog")) {
				getblog(json, json.getString("message"));
			}else if(json.getString("type").equals("pm")) {
				getpm(json, json.getString("message"));
			}else if(json.getString("type").equals("buddy")) {
				getbuddy(json.optString("from"), json.getString("message"));
			}else if(json.getString("type").equals("news")) {
				getnews(json, json.getString("message"), json.getString("title"));
			}else if(json.getString("type").equals("column")) {
				getcolumn(json, json.getString("message"), json.getString("title"));
			}else if(json.getString("type").equals("forum")) {
				getforum(json, json.getString("message"), json.getString("title"));
			}else if(json.getString("type").equals("other")) {
				getother(json, json.getString("message"), json.getString("title"));
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Same dispatch as onHandleIntent2, but for an Intent: type and ids come from the JSON string
	 * in the profile extra, while message, title and from are read as plain extras.
	 */
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
 		// Empty extras skip the dispatch but still reach the wake-lock release at the end.
 		if (!extras.isEmpty()) {		
			Log.i("empfkadjsd", extras.toString());
			// only regular messages carry a notification payload
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
		 		try {
		 			// A profile extra that is not valid JSON, or lacks type, throws here, and the
		 			// empty catch means nothing is posted for that message.
		 			JSONObject data = new JSONObject(extras.getString("profile"));
					if(data.getString("type").equals("blog")) {
						getblog(data, extras.getString("message"));
					}else if(data.getString("type").equals("pm")) {
						getpm(data, extras.getString("message"));
					}else if(data.getString("type").equals("buddy")) {
						getbuddy(extras.getString("from"), extras.getString("message"));
					}else if(data.getString("type").equals("news")) {
						getnews(data, extras.getString("message"), extras.getString("title"));
					}else if(data.getString("type").equals("column")) {
						getcolumn(data, extras.getString("message"), extras.getString("title"));
					}else if(data.getString("type").equals("forum")) {
						getforum(data, extras.getString("message"), extras.getString("title"));
					}else if(data.getString("type").equals("other")) {
						getother(data, extras.getString("message"), extras.getString("title"));
					}
				} catch (Exception e) {
				}
			}
		}
		
		// Release the wake lock held by the receiver
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds a generic notification at maximum priority with big text and the default sound,
	 * vibration and lights. Its tap opens MainActivity2 with no extras, and with request code 0
	 * and flags 0 the same PendingIntent is returned on every call.
	 */
	private void showNotification(String title, String body) {
		Log.d("empfkadjsd", "tes2t" + body);
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		int requestCode = 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode,
				new Intent(this, MainActivity2.class), 0);

		Notification.Builder nBuilder = new Notification.Builder(this)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentText(body)
				.setSmallIcon(R.drawable.ic_launcher)
				.setStyle(new Notification.BigTextStyle()
						.bigText(body))
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, nBuilder.build());
	}

	/**
	 * Only starts the task and returns. THREAD_POOL_EXECUTOR lets picture downloads for several
	 * messages run in parallel rather than queue on AsyncTask's serial executor.
	 */
	private void getpm(JSONObject data, String message) {
		new getuserpic(data, message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}
	/**
	 * Passes state from doInBackground to onPostExecute through its fields: uid, nickname and
	 * pmtype are filled on the worker thread and read on the main thread after it finishes, and
	 * they stay empty when the payload lacks them.
	 */
	private class getuserpic extends AsyncTask<JSONObject, Void, Bitmap> {
		private  String uid = "";
		private  String nickname = "";
		private  String pmtype = "";
		public String message;
		/**
		 * Only message is kept; the JSON is not stored here because it arrives again as the
		 * execute argument that doInBackground reads.
		 */
		public getuserpic(JSONObject data, String message){
			super();
			this.message=message;
		}

		@Override
		protected void onPreExecute() {
		};

		@Override
		protected Bitmap doInBackground(JSONObject... user) {
			// If uid is missing, the first getString throws before ImageUrl is assigned, so it
			// stays empty, the URL constructor below throws and the result is null, with nickname
			// and pmtype empty too. If only nickname is missing, uid is set and pmtype stays
			// empty.
			String ImageUrl = "";
			try {
				ImageUrl = getResources().getString(R.string.server_add) + "/api.php?mod=user.show_profile_pic&uid=" + user[0].getString("uid");
				uid = user[0].getString("uid");
				nickname = user[0].getString("nickname");
				pmtype = user[0].getString("type");
			} catch (Exception e) {
			}
			Bitmap bitmap = null ;
			try {
				InputStream input = new URL(ImageUrl).openStream();
				// decodeStream returns null for data it cannot decode; the getWidth call below
				// then throws, the catch swallows it and the method returns null.
				Bitmap pic = BitmapFactory.decodeStream(input);
				input.close(); // read: closed before the scaling, which can throw
				// scale the longer side down to 128px
				float scalewidth=pic.getWidth();
				float scaleheight=pic.getHeight();
				// Example: a 300x200 picture takes the else branch, so its height becomes
				// 128/300*200 = 85.33, cut to 85, and its width 128. A 100x400 picture becomes
				// 32x128, and a 100x80 picture keeps its size.
				if(pic.getHeight() >= pic.getWidth()) {
					if(pic.getHeight() > 128) {
						scalewidth = ((float)128 / pic.getHeight()) * pic.getWidth();
						scaleheight = 128;
					}
				}else {
					if(pic.getWidth() > pic.getHeight()) {
						if(pic.getWidth() > 128) {
							scaleheight = ((float)128 / pic.getWidth() ) * pic.getHeight();
							scalewidth = 128;
						}
					}
				}

				// The int casts truncate, so a very thin picture such as 1x300 gets a width of
				// 128/300*1 = 0.43, cut to 0. createScaledBitmap rejects a zero side, the catch
				// takes that exception and the icon is null.
				bitmap = Bitmap.createScaledBitmap(pic, (int) scalewidth, (int) scaleheight, true);
			} catch (Exception e) {
			}

			// Null whenever the download, decoding or scaling failed; onPostExecute still posts
			// the notification with it as the large icon.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// If the chat with this same sender is the visible contentmessage fragment, that
				// chat is refreshed through setlastmsg and no notification is posted. Any
				// exception here, such as a failed cast or a null fragment manager, is swallowed
				// and the code goes on to notify.
				if(MainActivity2.fragman.findFragmentByTag("contentmessage") != null && MainActivity2.fragman.findFragmentByTag("contentmessage").isVisible() ) {
					InboxmessageFrag messageFrag = (InboxmessageFrag) MainActivity2.fragman.findFragmentByTag("contentmessage");
					if( InboxmessageFrag.userid.equals(uid) ) {
						messageFrag.setlastmsg();
						return;
					}
				}
			}catch (Exception e){}
			try {
				// A visible inbox list is reloaded, but unlike the open-chat case the notification
				// is still posted afterwards.
				if(MainActivity2.fragman.findFragmentByTag("inbox") != null && MainActivity2.fragman.findFragmentByTag("inbox").isVisible() ) {
					InboxFrag inboxFrag = (InboxFrag)MainActivity2.fragman.findFragmentByTag("inbox");
					inboxFrag.setreload();
				}
			}catch (Exception e){}

			mNotificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			// The sender's nickname is the title and the scaled picture the large icon;
			// BigTextStyle shows the full message when the notification is expanded.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(nickname)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(message))
					.setContentTitle(nickname)
					.setLargeIcon(result)
					.setContentText(message)

					.setAutoCancel(true);

			Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
			int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification
			// A tap opens MainActivity2 with the nickname under uname, the pm type under type and
			// the uid under aasd.
			notificationIntent.putExtra("uname",nickname);
			notificationIntent.putExtra("type",pmtype);
			notificationIntent.putExtra("aasd",uid);
			notificationIntent.setAction("gotnoti"+requestID);

			// PendingIntent matching compares the action but not the extras, so without the unique
			// action set above, getActivity with request code 0 and flags 0 would return an
			// earlier PendingIntent still holding the previous sender's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
			builder.setContentIntent(contentIntent);
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

			// Uses the same id as every other type, so this replaces any notification still
			// showing from an earlier message of any type.
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		
		}
	}
	/**
	 * Uses a fixed title. Extras are added in the order type, blog_id, id, and the first missing
	 * key stops the rest, so a payload without blog_id opens MainActivity2 with only its type.
	 */
	private void getblog(JSONObject data, String message) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);


		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("BeautyExchange")
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(message))
				.setContentText(message);

		Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class); 
		int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification


		try {
			notificationIntent.putExtra("type",data.getString("type"));
			notificationIntent.putExtra("type",data.getString("type"));
			notificationIntent.putExtra("blog_id",data.getString("blog_id"));
			notificationIntent.putExtra("id",data.getString("id"));

		} catch (Exception e) {}
		notificationIntent.setAction("gotnoti"+requestID);


		// Request code 0 is shared by every type; only the unique action keeps this PendingIntent
		// apart from earlier ones.
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
		notibuilder.setContentIntent(contentIntent);
		notibuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		mNotificationManager.notify(NOTIFICATION_ID, notibuilder.build());
	}
	/**
	 * Reads no JSON. The type extra is the fixed string buddyrequest rather than the payload's
	 * buddy, and from carries the sender value, which is an empty string when it came through
	 * optString.
	 */
	private void getbuddy(String value, String message) {
		mNotificationManager = (NotificationManager)

				getSystemService(Context.NOTIFICATION_SERVICE);


		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("BeautyExchange")
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(message))
				.setContentText(message);


		notibuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class); 
		int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification

    		
    		notificationIntent.putExtra("type","buddyrequest");
    		notificationIntent.putExtra("from",value);
    		notificationIntent.setAction("gotnoti"+requestID);

			Log.i("buddytest", value);
    		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
    		notibuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, notibuilder.build());
	}
	private void getnews(JSONObject data, String message, String title) {
		try {
			// These reads replace the arguments. If message is missing, the message argument is
			// kept and title is not read; if only title is missing, message is replaced and the
			// title argument is kept.
			message = data.getString("message");
			title = data.getString("title");
		} catch (Exception e) {}

		
			mNotificationManager = (NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE);
			
			
			NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(this) 
			.setSmallIcon(R.drawable.ic_launcher) 
			 .setContentTitle(title)
			.setStyle(new NotificationCompat.BigTextStyle()

		       .bigText(message))
		       .setContentText(message);

			
			Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
			int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification
			
			try {
				notificationIntent.putExtra("type",data.getString("type"));
				notificationIntent.putExtra("type",data.getString("type"));

				// If type is missing, id is not added either, because both puts share one try.
				notificationIntent.putExtra("id",data.getString("id"));
				
			} catch (Exception e) {}
			notificationIntent.setAction("gotnoti"+requestID);

			PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
			notibuilder.setContentIntent(contentIntent);
			notibuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
			mNotificationManager.notify(NOTIFICATION_ID, notibuilder.build());
	}
	/**
	 * Unlike getnews, this uses the message and title exactly as passed in; the launch extras are
	 * type and id.
	 */
	private void getcolumn(JSONObject data, String message, String title) {

		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(this) 
		.setSmallIcon(R.drawable.ic_launcher) 
		 .setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle()
	       .bigText(message))
	       .setContentText(message);

		
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
		int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification
		
		try {
			
			notificationIntent.putExtra("type",data.getString("type"));
			notificationIntent.putExtra("type",data.getString("type"));

			notificationIntent.putExtra("id",data.getString("id"));
			
		} catch (Exception e) {}
		notificationIntent.setAction("gotnoti"+requestID);

		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
		notibuilder.setContentIntent(contentIntent);
		notibuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		mNotificationManager.notify(NOTIFICATION_ID, notibuilder.build());
	}
	private void getforum(JSONObject data, String message, String title) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(this) 
		.setSmallIcon(R.drawable.ic_launcher) 
		 .setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle()

	       .bigText(message))
	       .setContentText(message);

		
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
		int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification
		
		try {
			
			notificationIntent.putExtra("type",data.getString("type"));
			notificationIntent.putExtra("type",data.getString("type"));
			// fid is put before id, so a payload without fid opens MainActivity2 with neither
			// value.
			notificationIntent.putExtra("fid",data.getString("fid"));

			notificationIntent.putExtra("id",data.getString("id"));
			
		} catch (Exception e) {}
		notificationIntent.setAction("gotnoti"+requestID);

		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
		notibuilder.setContentIntent(contentIntent);
		notibuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		mNotificationManager.notify(NOTIFICATION_ID, notibuilder.build());
	}
	/**
	 * Forwards only type and url to MainActivity2; no id is read for this type.
	 */
	private void getother(JSONObject data, String message, String title) {
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		
		
		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(this) 
		.setSmallIcon(R.drawable.ic_launcher) 
		 .setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle()
	       .bigText(message))
	       .setContentText(message);

		
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity2.class);
		int requestID = (int) System.currentTimeMillis(); // makes the action unique per notification
		
		try {
			
			notificationIntent.putExtra("type",data.getString("type"));
			notificationIntent.putExtra("type",data.getString("type"));
			// A missing url only drops this extra, since both type puts come before it; the
			// notification is still posted.
			notificationIntent.putExtra("url",data.getString("url"));
			
			
		} catch (Exception e) {}
		notificationIntent.setAction("gotnoti"+requestID);

		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0, notificationIntent, 0);
		notibuilder.setContentIntent(contentIntent);
		notibuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		mNotificationManager.notify(NOTIFICATION_ID, notibuilder.build());
	}
}
