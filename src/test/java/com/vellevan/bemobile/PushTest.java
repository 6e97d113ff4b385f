/*
 * Checks push messages and deep links under Robolectric: a data message goes straight to the app's
 * FirebaseMessagingService, the one notification it posts is read from the shadow
 * NotificationManager, and the intent inside it starts MainActivity2 as a cold launch. Each test
 * then waits for the expected fragment on top and checks the static fields that page set. open
 * clears MainActivity2's and MainFrag's static state, sets a package signature and fills the
 * activity and controller fields that page and top read, so it must run before them. Other tests
 * cover GCM through GcmBroadcastReceiver and GcmIntentService, the manifest's link filter, and
 * messages that arrive while a conversation or the inbox is open.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PushTest {
	Application app;
	/**
	 * Kept so a test can pause the running activity and hand it a new intent, as a tap on a
	 * notification does while the app is open.
	 */
	ActivityController<MainActivity2> controller;
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		app = RuntimeEnvironment.getApplication();
		// These statics would otherwise carry the previous test's buddy tab and open conversation
		// into this one.
		BuddyFrag.selected = "buddies";
		InboxmessageFrag.userid = "";
	}

	/** Delivers a data message (keys and values) as the push service would. */
	static void deliver(String... kv) {
		Map<String, String> data = new HashMap<String, String>();
		// kv holds key, value pairs; an odd count fails on the last key with an index error.
		for (int i = 0; i < kv.length; i += 2) {
			data.put(kv[i], kv[i + 1]);
		}
		// A new service instance is created for each message and onMessageReceived is called
		// directly, so no messaging connection is used.
		Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	/** Delivers a data message and returns the one notification it posts. */
	Notification push(String... kv) {
		deliver(kv);
		return posted();
	}

	Notification posted() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppDriver.waitFor("a notification", () -> shadowOf(nm).size() > 0);
		// Waits for the first notification, then requires exactly one, so a test must cancel
		// earlier notifications before posting again.
		assertEquals(1, shadowOf(nm).size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** The notification's own intent, as a tap sends it. */
	static Intent tapIntent(Notification n) {
		// getSavedIntent returns the intent wrapped in the PendingIntent, which open then
		// launches.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** A tap while the app is not running: MainActivity2 starts with the intent (as AppDriver.launch does). */
	void open(Intent intent) {
		// Statics left by an earlier launch would survive; clearing them lets the start behave
		// like a new process.
		MainActivity2.devicetoken = "";
		MainActivity2.postparam = "";
		MainActivity2.main_next = "";
		MainFrag.newsarray = new JSONArray();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature("0102") };
		controller = Robolectric.buildActivity(MainActivity2.class, intent).setup();
		activity = controller.get();
	}

	/** Waits for a page of this type on top. */
	@SuppressWarnings("unchecked")
	<T extends Fragment> T page(Class<T> type) {
		// Waits until the top fragment is of that type, so the unchecked cast that follows cannot
		// fail.
		AppDriver.waitFor(type.getSimpleName(), () -> type.isInstance(top()));
		return (T) top();
	}

	Fragment top() {
		// Settling runs pending work so any fragment transaction has committed before the
		// container is read.
		AppDriver.settle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	/** Three seconds after start the push tokens are made and the device is stored with the Firebase token. */
	@Test
	public void registersDeviceWithFirebaseToken() {
		AppDriver.launch(MainActivity2.class);
		String token = FirebaseInstanceId.getInstance().getToken();
		AppDriver.waitFor("the device", () -> PortalServer.store().find(Store.DEVICES, "device_token", token) != null);
		Map<String, Object> d = PortalServer.store().find(Store.DEVICES, "device_token", token);
		assertEquals("android", d.get("device_type"));
		assertEquals("apps", d.get("access_type"));
		// postparam ends with the Firebase token as its last parameter, followed by '&'.
		assertTrue(MainActivity2.postparam.endsWith("device_token=" + token + "&"));
	}

	@Test
	public void blogPushOpensPostOrBloggersProfile() {
		// With an id the blog push opens that post; without one, below, it opens the blogger's
		// profile with actype "blog".
		Notification n = push("type", "blog", "message", "Alice posted", "blog_id", "1", "id", "104");
		assertEquals("BeautyExchange", n.extras.getString(Notification.EXTRA_TITLE));
		open(tapIntent(n));
		page(BlogbodyFrag.class);
		assertEquals("104", BlogbodyFrag.aid);
		assertEquals("BLOG", BlogbodyFrag.btype);

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		n = push("type", "blog", "message", "Alice has a new blog", "blog_id", "1");
		open(tapIntent(n));
		assertEquals("1", page(ProfileFrag.class).getArguments().getString("user"));
		assertEquals("blog", page(ProfileFrag.class).getArguments().getString("actype"));
	}

	@Test
	public void pmPushShowsSenderAndOpensConversation() {
		AppDriver.logIn(5);
		Notification n = push("type", "pm", "message", "See you at ten", "uid", "6", "nickname", "Fiona Tse");
		// A pm notification takes the sender's nickname as its title and the message as its text.
		assertEquals("Fiona Tse", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("See you at ten", n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(n.getLargeIcon());
		open(tapIntent(n));
		page(InboxmessageFrag.class);
		assertEquals("6", InboxmessageFrag.userid);
		assertEquals("Fiona Tse", InboxmessageFrag.username);
	}

	@Test
	public void buddyPushOpensRequestsTab() {
		AppDriver.logIn(5);
		open(tapIntent(push("type", "buddy", "message", "Chloe Ho wants to be your buddy")));
		page(BuddyFrag.class);
		ListView list = BuddyFrag.bdslist;
		// The list has header views, so the number of requests is read from the wrapped adapter;
		// user 5 is expected to have one.
		AppDriver.waitFor("the requests", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertNotNull(row.findViewById(R.id.bdsrequestpro));
		assertEquals("request", BuddyFrag.selected);
	}

	@Test
	public void newsPushOpensArticle() {
		// A news push takes its title from the "title" key, unlike the blog push above.
		Notification n = push("type", "news", "message", "Dermatologists' winter tips", "title", "New in beauty", "id", "1");
		assertEquals("New in beauty", n.extras.getString(Notification.EXTRA_TITLE));
		open(tapIntent(n));
		page(BodyFrag.class);
		assertEquals("1", BodyFrag.newsaid);
	}

	@Test
	public void columnPushOpensColumnPost() {
		open(tapIntent(push("type", "column", "message", "Why slow fashion matters", "title", "New column", "id", "201")));
		page(BlogbodyFrag.class);
		assertEquals("201", BlogbodyFrag.aid);
		assertEquals("COLUMN", BlogbodyFrag.btype);
	}

	@Test
	public void forumPushOpensThread() {
		open(tapIntent(push("type", "forum", "message", "A new reply", "title", "Forum", "fid", "2", "id", "2")));
		page(ForumpostFrag.class);
		assertEquals("2", ForumpostFrag.tid);
		// The subject shows that the thread itself was loaded, not only its id set.
		assertTrue(ForumpostFrag.tsubject.startsWith("Share your holy-grail"));
	}

	@Test
	public void otherPushOpensUrlInPopup() {
		String url = "http://localhost:18080/mobile/promo.php";
		open(tapIntent(push("type", "other", "message", "Spring promotion", "title", "Promo", "url", url)));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
		// An "other" push opens PopupActivity with its URL as an extra instead of a page inside
		// MainActivity2.
		assertEquals(url, started.getStringExtra("url"));
	}

	/** GCM: the receiver hands the message to GcmIntentService, which posts the notification; a bad profile still shows. */
	@Test
	public void gcmMessageThroughReceiver() {
		// The profile extra carries the routing fields as a JSON string.
		Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123456")
				.putExtra("message", "New reply").putExtra("title", "Forum").putExtra("profile", "{\"type\":\"forum\",\"fid\":\"2\",\"id\":\"1\"}");
		// the receiver the manifest declares for this broadcast (Robolectric registers none of those itself)
		app.registerReceiver(new GcmBroadcastReceiver(), new IntentFilter(msg.getAction()));
		app.sendOrderedBroadcast(msg, null);
		AppDriver.settle();
		// The receiver hands the message on by starting a service, so that intent is taken from
		// the shadow and passed to onHandleIntent directly.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
		Notification n = posted();
		assertEquals("Forum", n.extras.getString(Notification.EXTRA_TITLE));
		open(tapIntent(n));
		page(ForumpostFrag.class);
		assertEquals("1", ForumpostFrag.tid);

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The same intent is reused with a profile that is not JSON and sent straight to the
		// service; it must still post the message text.
		msg.putExtra("profile", "not json");
		Robolectric.buildIntentService(GcmIntentService.class, msg).create().get().onHandleIntent(msg);
		assertEquals("New reply", posted().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void deepLinkOpensPage() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/id=3&type=forum&fid=15"));
		// Only a link of the form host/id=...&type=... resolves to an activity, through the
		// manifest's intent filter.
		assertEquals(1, app.getPackageManager().queryIntentActivities(link, 0).size());
		// the portal's other pages, such as the app's own share links, are not the app's
		for (String other : new String[] {"http://localhost/news_detail.php?aid=3", "http://localhost/"}) {
			assertTrue(other, app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(other)), 0).isEmpty());
		}
		open(link);
		page(ForumpostFrag.class);
		assertEquals("3", ForumpostFrag.tid);
		// A link to the running activity goes through pause, newIntent and resume; the double
		// ampersand leaves an empty part the parsing must skip.
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/id=2&&type=news"))).resume(); // an empty part
		page(BodyFrag.class);
		assertEquals("2", BodyFrag.newsaid);
	}

	/** A push or link is handled once: a later resume opens nothing again, and a tap on the running app opens one page. */
	@Test
	public void handledPushOpensNothingAgain() {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/id=1&type=news")));
		page(BodyFrag.class);
		int pages = activity.getSupportFragmentManager().getBackStackEntryCount();
		// A plain pause and resume must not reopen the link's page.
		controller.pause().resume();
		controller.pause().newIntent(tapIntent(push("type", "blog", "message", "Alice posted", "blog_id", "1", "id", "104"))).resume();
		page(BlogbodyFrag.class); // the pages load one after another, so anything opened before this one is in by now
		// Exactly one page more: the push's post, and no second copy of the news page.
		assertEquals(pages + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** A pm for the conversation on screen adds the message there and posts nothing; an open inbox reloads. */
	@Test
	public void pmForOpenConversationOrInbox() {
		AppDriver.logIn(5);
		open(tapIntent(push("type", "pm", "message", "Are you going?", "uid", "6", "nickname", "Fiona Tse")));
		InboxmessageFrag conv = page(InboxmessageFrag.class);
		// Waits for the spinner to go so the conversation has finished loading before the new
		// message arrives.
		AppDriver.waitFor("the conversation", () -> InboxmessageFrag.messloadspinner.getVisibility() == View.GONE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// The message is stored first so it is on the server when the app reacts to the push.
		MessagesTest.pm(6, 5, Store.now(), "Running late");
		deliver("type", "pm", "message", "Running late", "uid", "6", "nickname", "Fiona Tse");
		AppDriver.waitFor("the new message", () -> {
			View last = InboxmessageFrag.messagecontentlin.getChildAt(InboxmessageFrag.messagecontentlin.getChildCount() - 1);
			return ((TextView) last.findViewById(R.id.messagetxt)).getText().toString().trim().equals("Running late");
		});
		assertEquals(0, shadowOf(nm).size());
		assertTrue(conv.isVisible());

		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		// The drawer has seven entries once loaded; INBOX is found by its text rather than by a
		// fixed position.
		AppDriver.waitFor("the menu", () -> menu.getAdapter().getCount() == 7);
		int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf("INBOX");
		activity.findViewById(R.id.menu_btn).performClick();
		menu.performItemClick(null, position, position);
		page(InboxFrag.class);
		AppDriver.waitFor("the conversations", () -> InboxFrag.inboxarray.length() == 3);
		MessagesTest.pm(4, 5, Store.now(), "Hello from Diana");
		deliver("type", "pm", "message", "Hello from Diana", "uid", "4", "nickname", "Diana Yip");
		// The inbox grows from three conversations to four, and since no conversation with Diana
		// is open a notification is posted too.
		AppDriver.waitFor("the inbox reloaded", () -> InboxFrag.inboxarray.length() == 4);
		assertEquals("Diana Yip", posted().extras.getString(Notification.EXTRA_TITLE));
	}
}
