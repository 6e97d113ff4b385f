/*
 * Drives the app under Robolectric against a local portal server to check user profiles: most
 * tests log a user in, open a profile, tap its tabs, menus and dialogs, then wait on static fields
 * of the fragments or on rows of the server's store. The helpers share the activity field, which
 * openOwn sets and which page, view, text, title and list read, so openOwn must run before any of
 * them. ProfileFrag keeps its scroll and loading state in static fields, so the setup resets them
 * before each test. serverRules calls the API directly and opens no screen.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import portal.Json;
import portal.PortalServer;
import portal.Store;

/** Profiles: the own and other users', their tabs and menu, and editing the own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ProfileTest {
	/**
	 * Set by openOwn and read by every view helper below, so those helpers throw a
	 * NullPointerException if used before a profile is opened.
	 */
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		// The counts, nicknames and ids asserted below all assume the store this server starts
		// with.
		AppDriver.startServer();
		// These statics outlive a test in the same JVM, so they are reset to keep one test's
		// scroll position and loading flag from reaching the next.
		ProfileFrag.mLastFirstVisibleItem = 0;
		ProfileFrag.isloading = false;
	}

	/** Logs the user in and opens the own profile from the side menu's profile icon. */
	void openOwn(long uid) {
		AppDriver.logIn(uid);
		activity = AppDriver.launch(MainActivity2.class);
		// The drawer's profile icon is tapped only after the home feed has more than two items, so
		// the launch has finished loading first.
		AppDriver.waitFor("the home feed", () -> MainFrag.newsarray.length() > 2);
		activity.findViewById(R.id.profileicon).performClick();
		// A nonempty nickname shows that the profile data has arrived, not just that the fragment
		// is on top.
		AppDriver.waitFor("the profile", () -> page() instanceof ProfileFrag && !text(R.id.bloggername).isEmpty());
	}

	/**
	 * The fragment in the activity's container, or null if there is none; view, text and list read
	 * only from it, so they see only the top page.
	 */
	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	View view(int id) {
		return page().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	String title() {
		return ((TextView) activity.findViewById(R.id.top_menu_text)).getText().toString();
	}

	ListView list() {
		return (ListView) view(R.id.profilelist);
	}

	/** Taps the list's row whose view with that id shows the text. */
	void tapRow(int id, String text) {
		// The rows come from an asynchronous load, so this waits until a row with that text exists
		// before tapping it.
		AppDriver.waitFor(text, () -> ForumTest.row(list(), id, text) != null);
		ForumTest.tap(list(), ForumTest.row(list(), id, text));
	}

	/** Scrolls the list down until the array holds n rows. */
	void scrollTo(Supplier<JSONArray> array, int n) {
		// Each poll swipes the list once and then rereads the array through the supplier, so
		// swiping repeats until at least n rows are loaded and always sees the fragment's current
		// static array.
		AppDriver.waitFor(n + " rows", () -> {
			AppDriver.swipe(list(), 0.9f, 0.1f);
			return array.get().length() >= n;
		});
	}

	/** Opens the profile of that fan from the fans grid. */
	void openFan(String name) {
		AppDriver.waitFor("the fans", () -> ForumTest.row((GridView) view(R.id.fansgrid), R.id.fansname, name) != null);
		GridView fans = (GridView) view(R.id.fansgrid);
		View fan = ForumTest.row(fans, R.id.fansname, name);
		// performItemClick sends the tap to the grid's item click listener with the row's adapter
		// position.
		fans.performItemClick(fan, fans.getPositionForView(fan), 0);
		AppDriver.waitFor(name + "'s profile", () -> name.equals(text(R.id.bloggername)));
	}

	/** Taps an entry of the menu of another user's profile. */
	void menu(int entry) {
		view(R.id.txtmenu).performClick();
		AppDriver.settle();
		// The menu appears as a dialog fragment tagged "dialog"; settling first lets it attach
		// before the entry is looked up, and settling after lets the tap's work run.
		activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(entry).performClick();
		AppDriver.settle();
	}

	@Test
	public void ownProfileFromTheDrawerAndAFansProfile() throws Exception {
		// User 1 is Alice Chan, with three fans, two blogs and one post.
		openOwn(1);
		assertEquals("MY PROFILE", title());
		assertEquals("3", text(R.id.userfans));
		assertEquals("2", text(R.id.userblogs));
		assertEquals("1", text(R.id.userposts));
		assertEquals("Certified Blogger", text(R.id.bloggertypetext));
		assertEquals("EDIT PROFILE", text(R.id.txteditp));
		// the links open the browser; she has no Weibo
		view(R.id.profilepicfb).performClick();
		assertEquals("https://facebook.example/alicechan", shadowOf(activity).getNextStartedActivity().getDataString());
		view(R.id.profilepicweibo).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		openFan("Bella Lam");
		assertEquals("PROFILE", title());
		// On another user's profile the logout button and edit button are hidden and the menu is
		// shown instead.
		assertFalse(activity.findViewById(R.id.btnlogout).isShown());
		assertTrue(view(R.id.txtmenu).isShown());
		assertFalse(view(R.id.txteditp).isShown());
		assertEquals("Feature Blogger", text(R.id.bloggertypetext));
		// The drawer still shows the logged-in user, not the profile being viewed.
		assertEquals("Alice Chan", MainActivity2.menuusername.getText().toString());
	}

	@Test
	public void ownBlogsPublishedDraftsAndDelete() throws Exception {
		openOwn(1);
		view(R.id.btnblog).performClick();
		// The blog tab first lists her two published blogs; the drafts button then fills the same
		// static array with her one draft.
		AppDriver.waitFor("the published blogs", () -> ProfileFrag.profileblogarray.length() == 2);
		view(R.id.blogdraftbtn).performClick();
		AppDriver.waitFor("the drafts", () -> ProfileFrag.profileblogarray.length() == 1);
		AppDriver.waitFor("the draft", () -> ForumTest.row(list(), R.id.blogtitle, "Spring nail colours") != null);
		ForumTest.row(list(), R.id.blogtitle, "Spring nail colours").findViewById(R.id.delblogbtn).performClick();
		// The draft is deleted only once the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("the draft deleted", () -> ProfileFrag.profileblogarray.length() == 0);
		// The draft, aid 107, leaves the store while her two published blogs remain.
		assertNull(PortalServer.store().find(Store.BLOGS, "aid", 107));
		assertEquals(2, PortalServer.store().findAll(Store.BLOGS, "uid", 1).size());
	}

	@Test
	public void postsOpenTheirThread() throws Exception {
		openOwn(5);
		// after the drafts list, rows of the other tabs still open
		view(R.id.btnblog).performClick();
		// Waiting on isloading rather than a count only lets each tab's load finish before the
		// next tap.
		AppDriver.waitFor("the blogs", () -> !ProfileFrag.isloading);
		view(R.id.blogdraftbtn).performClick();
		AppDriver.waitFor("the drafts", () -> !ProfileFrag.isloading);
		view(R.id.btnpost).performClick();
		// User 5 has nine threads.
		AppDriver.waitFor("her threads", () -> ProfileFrag.profilepostarray.length() == 9);
		tapRow(R.id.txttitle, "Is the ballet flat trend here to stay?");
		assertTrue(page() instanceof ForumpostFrag);
		// tid is static, so it holds the thread the tap opened.
		assertEquals("4", ForumpostFrag.tid);
	}

	@Test
	public void favouritesOpenTheirPages() throws Exception {
		openOwn(5); // an article, a blog and a thread
		String[] types = {"ARTICLE", "BLOG", "THREAD"};
		Class<?>[] pages = {BodyFrag.class, BlogbodyFrag.class, ForumpostFrag.class};
		// Each round taps the favourites tab again, opens one type, then pops back to the profile,
		// so the three entries are opened one at a time from a fresh list.
		for (int i = 0; i < 3; i++) {
			view(R.id.btnfav).performClick();
			AppDriver.waitFor("the favourites", () -> ProfileFrag.profilefavarray.length() == 3);
			tapRow(R.id.favtype, types[i]);
			assertTrue(types[i], pages[i].isInstance(page()));
			activity.getSupportFragmentManager().popBackStackImmediate();
			AppDriver.waitFor("the profile", () -> page() instanceof ProfileFrag && !text(R.id.bloggername).isEmpty());
		}
		// The statics keep the last values opened: blog 101 from the second round and thread 1
		// from the third.
		assertEquals("101", BlogbodyFrag.aid);
		assertEquals("1", ForumpostFrag.tid);
	}

	@Test
	public void anotherUsersMenu() throws Exception {
		openOwn(1);
		openFan("Bella Lam");
		Store s = PortalServer.store();
		menu(R.id.txtbuddymenu);
		// Bella Lam is user 2, so her buddy request and subscriptions are found by that id.
		AppDriver.waitFor("the buddy request", () -> s.find(Store.BUDDIES, "buddy_uid", 2) != null);
		menu(R.id.menusubtxt);
		// the menu's label, which the next tap reads, flips when the app has the answer
		AppDriver.waitFor("the subscription", () -> s.findAll(Store.SUBSCRIPTIONS, "blog_uid", 2).size() == 2
				&& ((ProfileFrag) page()).menusubtxt.getText().toString().equals("UNSUBSCRIBE"));
		// The second tap on the same entry unsubscribes, bringing the count for blog_uid 2 from
		// two back to one; the buddy entry toggles the same way.
		menu(R.id.menusubtxt);
		AppDriver.waitFor("no subscription", () -> s.findAll(Store.SUBSCRIPTIONS, "blog_uid", 2).size() == 1);
		menu(R.id.txtbuddymenu);
		AppDriver.waitFor("no buddy request", () -> s.find(Store.BUDDIES, "buddy_uid", 2) == null);
		menu(R.id.txtsendmenu);
		assertTrue(page() instanceof NewmessageFragemo);
		// The new message page takes the recipient by nickname.
		assertEquals("Bella Lam", NewmessageFragemo.touserid);
	}

	@Test
	public void editProfile() throws Exception {
		openOwn(1);
		view(R.id.txteditp).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof EditProfileFrag);
		assertEquals("EDIT PROFILE", title());
		assertEquals("Alice Chan", EditProfileFrag.editnickname.getText().toString());
		assertEquals("https://instagram.example/alicechan", EditProfileFrag.editinstagram.getText().toString());

		// a nickname another user has is refused
		EditProfileFrag.editnickname.setText("bella lam");
		activity.findViewById(R.id.txtsave).performClick();
		// The check ignores case: "bella lam" clashes with "Bella Lam", and the edit page stays
		// open.
		AppDriver.waitFor("the refusal", () -> "This nickname is already taken.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page() instanceof EditProfileFrag);

		EditProfileFrag.editnickname.setText("Alice C.");
		EditProfileFrag.editweibo.setText("weibo.example/alice");
		// the avatar from the gallery, the cover from the camera
		view(R.id.editpropic).performClick();
		// Item 0 of the picture dialog picks from the gallery; the content URI is given the PNG
		// bytes before the result is delivered, so the app can read the image.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		Uri uri = Uri.parse("content://media/external/images/media/8");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(NewBlogTest.png()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		view(R.id.editcoverpic).performClick();
		// Item 1 uses the camera: the PNG is written to EditProfileFrag.photo, the file the camera
		// would fill, and the result comes back RESULT_OK with no data.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		try (FileOutputStream out = new FileOutputStream(EditProfileFrag.photo)) {
			out.write(NewBlogTest.png());
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		activity.findViewById(R.id.txtsave).performClick();

		AppDriver.waitFor("the changed profile", () -> page() instanceof ProfileFrag && "Alice C.".equals(text(R.id.bloggername)));
		Map<String, Object> alice = PortalServer.store().user(1);
		assertEquals("weibo.example/alice", Store.str(alice, "weibo"));
		// Instagram was left as loaded, so the save must keep it unchanged.
		assertEquals("https://instagram.example/alicechan", Store.str(alice, "instagram"));
		// The server stores the new cover under this path, and the profile's statistics object
		// shows the same one after reloading.
		assertEquals("/data/cover/user_1_1.jpg", Store.str(alice, "cover_pic"));
		assertEquals("/data/cover/user_1_1.jpg", ProfileFrag.jsonObjstat.getString("cover_pic"));
		// The Weibo icon keeps its link in its tag, which the save updates.
		assertEquals("weibo.example/alice", view(R.id.profilepicweibo).getTag());
		// the drawer: the new name, and the new avatar (800x400, cropped to a square)
		AppDriver.waitFor("the drawer", () -> "Alice C.".equals(MainActivity2.menuusername.getText().toString())
				&& ((BitmapDrawable) MainActivity2.proview.getDrawable()).getBitmap().getWidth() == 400);
	}

	@Test
	public void serverRules() throws Exception {
		// Tokens come straight from the store, so these calls exercise the API without the app.
		String alice = PortalServer.store().issueToken(1);
		String emma = PortalServer.store().issueToken(5);
		// drafts only for their author
		assertTrue(AppDriver.api("mod=user.get_blogs_by_token&draft=yes&token=" + alice).contains("\"aid\":107"));
		// With another user's token, or with no token, uid=1 gets no draft.
		assertFalse(AppDriver.api("mod=user.get_blogs_by_token&draft=yes&uid=1&token=" + emma).contains("\"aid\":107"));
		assertFalse(AppDriver.api("mod=user.get_blogs_by_token&uid=1").contains("\"aid\":107"));
		// delete only the own post
		assertTrue(AppDriver.api("mod=blogazine.delete&aid=101&token=" + emma).contains("\"success\":\"no\""));
		assertNotNull(PortalServer.store().find(Store.BLOGS, "aid", 101));
		// Alice, the author, can delete aid 101, and the row leaves the store.
		assertTrue(AppDriver.api("mod=blogazine.delete&aid=101&token=" + alice).contains("\"success\":\"yes\""));
		assertNull(PortalServer.store().find(Store.BLOGS, "aid", 101));
		assertTrue(AppDriver.api("mod=user.get_fav_by_token&token=" + emma).contains("\"fav_list\":[{\"id\":1,")); // 101's favourite went with it
		// a taken nickname is refused
		assertTrue(AppDriver.api("mod=user.edit_profile_by_token&nickname=BELLA+LAM&token=" + alice).contains("already taken"));
		// The refused edit leaves her nickname as it was.
		assertEquals("Alice Chan", PortalServer.store().nickname(1));
		// no token, no uid
		assertTrue(AppDriver.api("mod=user.get_posts_by_token").contains("\"success\":\"no\""));
	}

	@Test
	public void pagesDoNotRepeatRows() throws Exception {
		Store s = PortalServer.store();
		// The lock keeps the server from reading the tables while rows are added; user 1 starts
		// with one thread and one draft, so 24 more make 25 of each.
		synchronized (s.lock()) { // Alice: 25 threads and 25 drafts
			for (int i = 0; i < 24; i++) {
				long tid = s.nextId(Store.THREADS, "tid");
				long aid = s.nextId(Store.BLOGS, "aid");
				// Subtracting the id from a fixed time gives every new row its own dateline.
				s.table(Store.THREADS).add(Json.obj("tid", tid, "fid", 2, "authorid", 1, "subject", "Thread " + tid,
						"dateline", 1733000000L - tid, "object_id", 5000 + tid));
				// Status 22 is the value the final loop requires of every row on the drafts tab.
				s.table(Store.BLOGS).add(Json.obj("aid", aid, "uid", 1, "kind", "blog", "title", "Draft " + aid,
						"dateline", 1733000000L - aid, "object_id", 1000 + aid, "status", 22));
			}
		}
		openOwn(1);
		view(R.id.btnpost).performClick();
		// The first page holds 20 of the 25 threads, so the scroll must bring the last five.
		AppDriver.waitFor("the first page", () -> ProfileFrag.profilepostarray.length() == 20);
		// another tab, then back to the loaded one: the next page follows the first
		view(R.id.btnfav).performClick();
		AppDriver.waitFor("the favourites", () -> !ProfileFrag.isloading);
		view(R.id.btnpost).performClick();
		AppDriver.settle();
		scrollTo(() -> ProfileFrag.profilepostarray, 25);
		AppDriver.settle();
		// ids fails on a repeated tid, so 25 distinct ids show the second page began after the
		// 20th row.
		assertEquals(25, ids(ProfileFrag.profilepostarray, "tid").size());

		// the next page of drafts is drafts
		view(R.id.btnblog).performClick();
		AppDriver.waitFor("the blogs", () -> ProfileFrag.profileblogarray.length() == 2);
		view(R.id.blogdraftbtn).performClick();
		AppDriver.waitFor("the drafts", () -> ProfileFrag.profileblogarray.length() == 20);
		scrollTo(() -> ProfileFrag.profileblogarray, 25);
		AppDriver.settle();
		Set<String> drafts = ids(ProfileFrag.profileblogarray, "aid");
		assertEquals(25, drafts.size());
		for (String aid : drafts) {
			// Each loaded row must have status 22 in the store; -1 is returned when the field is
			// missing, so a row without a status fails too.
			assertEquals(22, Store.num(s.find(Store.BLOGS, "aid", aid), "status", -1));
		}
	}

	/** The distinct values of that field, failing on a repeated one. */
	static Set<String> ids(JSONArray rows, String field) throws Exception {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < rows.length(); i++) {
			// Set.add returns false for a value already present, so the first duplicate fails the
			// assertion.
			assertTrue(ids.add(rows.getJSONObject(i).getString(field)));
		}
		return ids;
	}
}
