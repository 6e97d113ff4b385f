/*
 * Exercises the private-message inbox, the conversation page, the composer and the buddy lists,
 * mostly as uid 5, against the local portal server started before each test. openInbox logs in,
 * launches, waits for the menu, the home feed and the hidden splash, then opens INBOX. The other
 * helpers read lists through their adapters, tap rows allowing for header views, seed messages
 * into the store and turn the conversation layout into strings for assertions. Fragment state
 * lives in static fields, so the setup and openInbox reset those that would carry over. Several
 * tests also call the API directly to check the server's own rules.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import portal.Json;
import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MessagesTest {
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		// BuddyFrag.selected is static; resetting it makes the buddy page open on the buddies
		// list, not on whatever list an earlier test left.
		BuddyFrag.selected = "buddies";
	}

	/** Emma (uid 5) in the app, on her inbox: conversations with Bella, Fiona and Alice, newest first. */
	String openInbox() throws Exception {
		String token = AppDriver.logIn(5);
		InboxFrag.inboxarray = new JSONArray(); // not an earlier test's inbox
		activity = AppDriver.launch(MainActivity2.class);
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		AppDriver.waitFor("the menu and the home feed", () -> AppDriver.hasServerMenu(menu) && MainFrag.newsarray.length() > 2
				&& activity.findViewById(R.id.splashlayout).getVisibility() == View.GONE);
		// INBOX is found by its text, so the test does not depend on where the server's menu
		// places it.
		int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf("INBOX");
		activity.findViewById(R.id.menu_btn).performClick();
		menu.performItemClick(null, position, position);
		AppDriver.waitFor("the conversations", () -> page() instanceof InboxFrag && InboxFrag.inboxarray.length() > 0);
		return token;
	}

	Fragment page() {
		// Settles before reading, so a caller can check the page right after a click without a
		// settle of its own.
		AppDriver.settle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	static List<String> rows(ListView list, int id) {
		// Unwrapping the HeaderViewListAdapter leaves out header views, so index 0 is the first
		// data row, and every row is built whether or not it is on screen.
		return LaunchTest.texts(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), list, id);
	}

	void tapRow(ListView list, int row) {
		// performItemClick positions count header views, so the data row index is shifted by the
		// header count; with one header, row 2 is position 3.
		list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
	}

	Fragment back() {
		activity.getSupportFragmentManager().popBackStackImmediate();
		return page();
	}

	static void pm(long from, long to, long dateline, String text) {
		Store s = PortalServer.store();
		synchronized (s.lock()) {
			// Each message gets the next free pmid and is_new 1, under the same lock as every
			// other store change here.
			s.table(Store.PMS).add(Json.obj("pmid", s.nextId(Store.PMS, "pmid"), "from_uid", from, "to_uid", to,
					"dateline", dateline, "message", text, "is_new", 1));
		}
	}

	/** The last message stored, as "from>to: message". */
	static String lastPm() {
		// Rows are appended to the table, so the last one is the message stored most recently.
		List<Map<String, Object>> pms = PortalServer.store().table(Store.PMS);
		Map<String, Object> pm = pms.get(pms.size() - 1);
		return pm.get("from_uid") + ">" + pm.get("to_uid") + ": " + pm.get("message");
	}

	/** What the conversation shows, top to bottom: bubbles as "R|L text", date rows as "-- date", "load earlier". */
	List<String> conversation() {
		List<String> shown = new ArrayList<String>();
		LinearLayout lin = InboxmessageFrag.messagecontentlin;
		for (int i = 0; i < lin.getChildCount(); i++) {
			View v = lin.getChildAt(i);
			// Children are read in layout order: date rows by id, the load-earlier row only while
			// it is visible, and message rows by their bubble. Gravity RIGHT marks the logged-in
			// user's own messages, so message 1 from uid 5 reads "R". A bubble's text comes from
			// its web view's last loaded HTML when that view is shown, and from its text view
			// otherwise.
			if (v.getId() == R.id.inboxdateseptxt) {
				shown.add("-- " + ((TextView) v).getText());
			} else if (v.getId() == R.id.getmoremestxt && v.getVisibility() == View.VISIBLE) {
				shown.add("load earlier");
			} else if (v.findViewById(R.id.messagebglin) != null) {
				View bubble = v.findViewById(R.id.messagebglin);
				WebView web = (WebView) v.findViewById(R.id.messageweb);
				String side = ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity == Gravity.RIGHT ? "R " : "L ";
				shown.add(side + (web.getVisibility() == View.VISIBLE ? shadowOf(web).getLastLoadDataWithBaseURL().data
						: ((TextView) v.findViewById(R.id.messagetxt)).getText().toString()));
			}
		}
		return shown;
	}

	/** Does what the page's script does in a real WebView: loads, then tells the app its height. */
	static void runPages(ViewGroup lin) {
		for (int i = 0; i < lin.getChildCount(); i++) {
			WebView web = (WebView) lin.getChildAt(i).findViewById(R.id.messageweb);
			if (web != null && web.getVisibility() == View.VISIBLE) {
				// Robolectric's WebView runs no script, so the test calls the client's
				// onPageFinished and the Android interface's resizeweb itself; after that, a shown
				// web view has a height above 0.
				shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
				((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).resizeweb("40");
			}
		}
		AppDriver.settle();
	}

	@Test
	public void inboxListsFiltersRefreshesAndOpens() throws Exception {
		openInbox();
		ListView list = InboxFrag.inboxlist.getRefreshableView();
		assertEquals(List.of("Bella Lam", "Fiona Tse", "Alice Chan"), rows(list, R.id.inboxusername));
		assertEquals("Yes! Meet at ten?", rows(list, R.id.inboxlastmessage).get(1));

		EditText filter = (EditText) activity.findViewById(R.id.inboxsearch);
		// "Fi" leaves one name, and clearing the filter brings back all three.
		filter.setText("Fi");
		AppDriver.waitFor("the filter", () -> rows(list, R.id.inboxusername).equals(List.of("Fiona Tse")));
		filter.setText("");
		AppDriver.waitFor("all again", () -> rows(list, R.id.inboxusername).size() == 3);

		// A message from uid 4, dated now, is added outside the app; pulling the list down
		// refreshes it and moves that conversation to the top.
		pm(4, 5, Store.now(), "Hello from Diana");
		AppDriver.swipe(InboxFrag.inboxlist, 0.1f, 0.9f);
		AppDriver.waitFor("the refresh", () -> rows(list, R.id.inboxusername).get(0).equals("Diana Yip"));

		// After the refresh, uid 4's conversation comes first and the three earlier ones follow,
		// so data row 2 opens the conversation whose userid is 6.
		tapRow(list, 2);
		assertTrue(page() instanceof InboxmessageFrag);
		assertEquals("6", InboxmessageFrag.userid);
		back();
		AppDriver.waitFor("the list", () -> list.getChildCount() > 2);
		// getChildAt counts header views too, so child 1 is not data row 1; the profile it opens
		// must be uid 4's.
		InboxFrag.inboxlist.getRefreshableView().getChildAt(1).findViewById(R.id.inboxuserprofile).performClick();
		assertEquals("4", page().getArguments().getString("user"));
		back();
		MainActivity2.btnadd.performClick();
		assertTrue(page() instanceof NewmessageFragemo);
		assertEquals("message", NewmessageFragemo.type);
		back();
		MainActivity2.btnbuddy.performClick();
		assertTrue(page() instanceof BuddyFrag);
	}

	@Test
	public void conversationPagesSidesDatesAndPictures() throws Exception {
		for (int i = 0; i < 9; i++) { // Alice and Emma, on 16 and 17 Dec 2024 (Hong Kong)
			// Nine messages alternate between uid 1 (even i) and uid 5 (odd i), one minute apart.
			// The first four use one base dateline and the rest a base one day later, so a date
			// row falls between messages 3 and 4. Message 8 carries a picture tag.
			pm(i % 2 == 0 ? 1 : 5, i % 2 == 0 ? 5 : 1, (i < 4 ? 1734314400L : 1734400800L) + i * 60,
					i == 8 ? "Look <img src=\"/data/attachment/app/1.jpg\">" : "Message " + i);
		}
		openInbox();
		tapRow(InboxFrag.inboxlist.getRefreshableView(), 0);
		// The 13 children are the load-earlier row, one earlier message, a date row, messages 0 to
		// 3, a second date row and messages 4 to 8. Messages 0 to 3 fill indexes 3 to 6, which
		// puts the second date row at 7 and the picture from uid 1 at 12.
		AppDriver.waitFor("the messages", () -> InboxmessageFrag.messagecontentlin.getChildCount() == 13);
		runPages(InboxmessageFrag.messagecontentlin);
		assertEquals(View.GONE, InboxmessageFrag.messloadspinner.getVisibility());
		assertEquals(View.VISIBLE, InboxmessageFrag.messagecontentlin.getVisibility());
		List<String> shown = conversation();
		assertEquals(List.of("load earlier", "R The cream blush, it is so quick.", "-- 16 Dec, 2024", "L Message 0", "R Message 1"),
				shown.subList(0, 5));
		assertEquals("-- 17 Dec, 2024", shown.get(7));
		assertTrue(shown.get(12).startsWith("L <script>") && shown.get(12).contains("onclick=\"Android.showimg(this.src)\""));
		// the page's own script runs, then a policy lets no script in the message text run but the pictures' viewer call
		assertTrue(shown.get(12).matches("(?s)L <script>.*</script><meta http-equiv=\"Content-Security-Policy\"[^>]*><div id=\"content\">.*"));

		WebView picture = (WebView) InboxmessageFrag.messagecontentlin.getChildAt(12).findViewById(R.id.messageweb);
		// The height was set by the resizeweb call in runPages.
		assertTrue(picture.getLayoutParams().height > 0);
		((WebAppInterface) shadowOf(picture).getJavascriptInterface("Android")).showimg("http://localhost:18080/data/attachment/app/1.jpg");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowImg.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost:18080/data/attachment/app/1.jpg", started.getStringExtra("imgurl"));

		// Child 0 is the load-earlier row. Tapping it fetches older messages, and the top two
		// bubbles become the conversation's first exchange.
		InboxmessageFrag.messagecontentlin.getChildAt(0).performClick();
		AppDriver.waitFor("the earlier messages", () -> conversation().size() == 14);
		assertEquals(List.of("R Hi Alice, loved your make-up routine post!", "L Thank you Emma! Which part did you try?"),
				conversation().subList(0, 2));
	}

	@Test
	public void conversationSendsWithEmoticons() throws Exception {
		openInbox();
		tapRow(InboxFrag.inboxlist.getRefreshableView(), 2);
		AppDriver.waitFor("the messages", () -> InboxmessageFrag.messloadspinner.getVisibility() == View.GONE);
		activity.findViewById(R.id.emoticons_button).performClick();
		AppDriver.settle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Picks the second emoticon category, then finds, among the pages the pager has created,
		// the one whose grid starts with be/01.png.
		popup.getContentView().findViewById(R.id.emocat2).performClick();
		ViewGroup pager = (ViewGroup) popup.getContentView().findViewById(R.id.emoticons_pager);
		GridView be = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.emoticons_grid);
			if (grid.getAdapter().getItem(0).equals("emoticons/be/01.png")) {
				be = grid;
			}
		}
		be.getAdapter().getView(0, null, be).findViewById(R.id.item).performClick();
		EditText field = InboxmessageFrag.commentfield;
		field.append(" lovely");
		// The first be emoticon goes into the field as the code {:7_209:}, drawn by a single
		// ImageSpan, and the appended text follows it.
		assertEquals("{:7_209:} lovely", field.getText().toString());
		assertEquals(1, ((Spanned) field.getText()).getSpans(0, field.length(), ImageSpan.class).length);

		activity.findViewById(R.id.btnsend).performClick();
		AppDriver.waitFor("the sent message", () -> conversation().get(conversation().size() - 1).contains("lovely"));
		// The store keeps the code as typed, while the sent bubble's HTML shows the be/01.png
		// smiley.
		assertEquals("5>1: {:7_209:} lovely", lastPm());
		assertTrue(conversation().get(conversation().size() - 1).startsWith("R <script>")
				&& conversation().get(conversation().size() - 1).contains("<img src=\"/static/image/smiley/be/01.png\""));
		PortalServer.stop(); // offline: the text stays in the field, the spinner stops, and the user is told
		try {
			field.setText("Still there?");
			activity.findViewById(R.id.btnsend).performClick();
			AppDriver.waitFor("the failure", () -> "The message could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("Still there?", field.getText().toString());
			LinearLayout lin = InboxmessageFrag.messagecontentlin;
			assertEquals(View.GONE, lin.getChildAt(lin.getChildCount() - 1).getVisibility());
		} finally {
			// Restarted in finally so that the API check below and later tests find the server on
			// its default port even if an assertion fails.
			PortalServer.start(PortalServer.DEFAULT_PORT);
		}
		String aliceInbox = AppDriver.api("mod=user.get_pm_by_token&token=" + AppDriver.logIn(1));
		// uid 1's inbox now lists uid 5 first, with the raw emoticon code as the summary.
		assertTrue(aliceInbox.startsWith("{\"success\":\"yes\",\"data\":[{\"touid\":5,\"tonickname\":\"Emma Lee\",\"lastsummary\":\"{:7_209:} lovely\""));
	}

	@Test
	public void newMessageWithPicture() throws Exception {
		openInbox();
		MainActivity2.btnadd.performClick();
		assertTrue(page() instanceof NewmessageFragemo);
		assertEquals(View.VISIBLE, MainActivity2.txtsend.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.newmesssubject).getVisibility());
		((EditText) activity.findViewById(R.id.newmessto)).setText("Diana Yip");
		EditText body = (EditText) activity.findViewById(R.id.newmessbody);
		body.setText("Hello Diana ");
		// The caret goes to the end, so the picked picture's tag lands after the typed text.
		body.setSelection(body.length());

		activity.findViewById(R.id.newmessgallery).performClick();
		// Here the picker is started as a plain activity with ACTION_GET_CONTENT. The three bytes
		// served at the content URI are uploaded, and the server's path comes back as an img tag
		// in the body.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/1");
		shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		AppDriver.waitFor("the picture", () -> body.getText().toString().contains("<img"));
		assertEquals("Hello Diana <img src=\"/data/attachment/app/1.jpg\">", body.getText().toString());
		assertTrue(PortalServer.store().root().get("uploads").toString().contains("/data/attachment/app/1.jpg"));

		MainActivity2.txtsend.performClick();
		AppDriver.waitFor("the inbox again", () -> page() instanceof InboxFrag);
		// Sending returns to the inbox and stores a message from uid 5 to uid 4 with the tag. The
		// inbox then refreshes with that conversation on top.
		assertEquals("5>4: Hello Diana <img src=\"/data/attachment/app/1.jpg\">", lastPm());
		AppDriver.waitFor("Diana in the inbox", () -> rows(InboxFrag.inboxlist.getRefreshableView(), R.id.inboxusername).get(0).equals("Diana Yip"));
	}

	@Test
	public void newThreadInForum() throws Exception {
		openInbox();
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		activity.findViewById(R.id.menu_btn).performClick();
		int forum = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf("FORUM");
		menu.performItemClick(null, forum, forum);
		AppDriver.waitFor("the forums", () -> page() instanceof ForumFrag);
		GridView grid = (GridView) activity.findViewById(android.R.id.list);
		View beauty = null;
		// Only grid children that are laid out are searched, and the title must match exactly.
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.title);
			if (title != null && title.getText().toString().equals("Beauty")) {
				beauty = grid.getChildAt(i);
			}
		}
		grid.performItemClick(beauty, grid.getPositionForView(beauty), 0);
		assertTrue(page() instanceof ForumthreadFrag);
		MainActivity2.btnadd.performClick();
		assertTrue(page() instanceof NewmessageFragemo);
		assertEquals("NEW POST", MainActivity2.top_menu_text.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.newmessto).getVisibility());
		((EditText) activity.findViewById(R.id.newmesssubject)).setText("Toner or essence first?");
		((EditText) activity.findViewById(R.id.newmessbody)).setText("Which goes on first?");
		MainActivity2.txtpost.performClick();
		AppDriver.waitFor("the thread list again", () -> page() instanceof ForumthreadFrag);
		Map<String, Object> thread = PortalServer.store().find(Store.THREADS, "subject", "Toner or essence first?");
		// Store numbers come back as Long, hence 2L and 5L; the new thread's opening post has
		// first 1.
		assertEquals(List.of(2L, 5L), List.of(thread.get("fid"), thread.get("authorid")));
		Map<String, Object> post = PortalServer.store().find(Store.POSTS, "tid", thread.get("tid"));
		assertEquals(List.of("Which goes on first?", 1L), List.of(post.get("message"), post.get("first")));
	}

	@Test
	public void newMessageShowsTheServersRefusal() throws Exception {
		String token = openInbox();
		MainActivity2.btnadd.performClick();
		AppDriver.settle();
		((EditText) activity.findViewById(R.id.newmessto)).setText("Nobody Here");
		((EditText) activity.findViewById(R.id.newmessbody)).setText("Hi");
		MainActivity2.txtsend.performClick();
		// The server's error text for an unknown nickname is shown as a toast, and the composer
		// stays open.
		AppDriver.waitFor("the refusal", () -> "There is no member called Nobody Here.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page() instanceof NewmessageFragemo);

		String send = "mod=user.send_pm_by_token&token=" + token + "&message=";
		assertEquals("{\"success\":\"no\",\"error\":\"You cannot send a message to yourself.\"}", AppDriver.api(send + "Hi&tonickname=Emma+Lee"));
		// "+" in a query string is a space, so a message of one space counts as no message; an
		// empty token is treated as not logged in.
		assertEquals("{\"success\":\"no\",\"error\":\"Please enter a message.\"}", AppDriver.api(send + "+&touid=1"));
		assertEquals("{\"success\":\"no\",\"error\":\"Please log in first.\"}", AppDriver.api("mod=user.get_pm_by_token&token="));
		assertTrue(AppDriver.api(send + "Hi&touid=1").startsWith("{\"success\":\"yes\""));
	}

	/** Drags a finger sideways across a row of the list, as a user swipes it away. */
	static void swipeAway(ListView list, View row) {
		int[] at = new int[2];
		// Points are built in screen coordinates from the list's location and then shifted back by
		// that location, since dispatchTouchEvent takes coordinates local to the view. The finger
		// stays at the row's middle height and moves right from half the width in 6% steps,
		// reaching 110% at the up after ten steps.
		list.getLocationOnScreen(at);
		float y = at[1] + row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, at[0] + list.getWidth() * (0.5f + i * 0.06f), y, 0);
			e.offsetLocation(-at[0], -at[1]);
			list.dispatchTouchEvent(e);
		}
		AppDriver.settle();
	}

	@Test
	public void buddyListAcceptsRemovesAndOpens() throws Exception {
		openInbox();
		MainActivity2.btnbuddy.performClick();
		assertTrue(page() instanceof BuddyFrag);
		ListView list = BuddyFrag.bdslist;
		AppDriver.waitFor("the buddies", () -> rows(list, R.id.bdsnick).equals(List.of("Fiona Tse", "Alice Chan")));
		activity.findViewById(R.id.searchauthortxt).performClick();
		// a buddy row shown again before the requests arrive (a scroll) takes the request layout
		((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, list.getChildAt(1), list);
		AppDriver.waitFor("the requests", () -> rows(list, R.id.bdsnick).equals(List.of("Chloe Ho")));
		AppDriver.settle();
		// Child 1 holds the single request. Accepting it empties the request array, and uid 3's
		// friend list now contains the logged-in user.
		list.getChildAt(1).findViewById(R.id.bdsacceptbtn).performClick();
		AppDriver.waitFor("the accepted request", () -> BuddyFrag.bdsarray.length() == 0);
		assertTrue(AppDriver.api("mod=buddy.get_buddys_by_token&status=friend&token=" + AppDriver.logIn(3)).contains("Emma Lee"));

		activity.findViewById(R.id.searchtitletxt).performClick();
		AppDriver.waitFor("three buddies", () -> rows(list, R.id.bdsnick).equals(List.of("Fiona Tse", "Alice Chan", "Chloe Ho")));
		AppDriver.settle();
		// Child 2 is the second buddy row. Swiping it asks for confirmation, and the positive
		// button removes uid 1 from the list and from the store's buddies table.
		swipeAway(list, list.getChildAt(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("Alice gone", () -> rows(list, R.id.bdsnick).equals(List.of("Fiona Tse", "Chloe Ho")));
		assertEquals(null, PortalServer.store().find(Store.BUDDIES, "buddy_uid", 1));

		// The button with id bdsdeletebtn on child 1 opens the conversation with uid 6. After
		// going back, tapping a buddy's name opens that buddy's profile.
		list.getChildAt(1).findViewById(R.id.bdsdeletebtn).performClick();
		assertTrue(page() instanceof InboxmessageFrag);
		assertEquals("6", InboxmessageFrag.userid);
		back();
		AppDriver.waitFor("the buddies", () -> list.getChildCount() > 2);
		BuddyFrag.bdslist.getChildAt(2).findViewById(R.id.bdsnick).performClick();
		assertEquals("3", page().getArguments().getString("user"));
	}

	@Test
	public void buddyRequestRejectedOrAccepted() throws Exception {
		String emma = AppDriver.logIn(5), chloe = AppDriver.logIn(3), diana = AppDriver.logIn(4);
		String lists = "mod=buddy.get_buddys_by_token&status=";
		// After uid 5 removes uid 3, neither side lists the other as a friend or as a request.
		assertEquals("{\"success\":\"yes\"}", AppDriver.api("mod=buddy.remove_buddy_by_uid&uid=3&token=" + emma));
		for (String token : List.of(emma, chloe)) {
			for (String status : List.of("friend", "request")) {
				assertTrue(!AppDriver.api(lists + status + "&token=" + token).matches(".*(Chloe|Emma).*"));
			}
		}
		// uid 4's request shows up on uid 5's request list. When uid 5 adds uid 4 back, both sides
		// become friends and uid 5's requests are left empty.
		AppDriver.api("mod=buddy.add_buddy_by_uid&uid=5&token=" + diana);
		assertTrue(AppDriver.api(lists + "request&token=" + emma).contains("Diana Yip"));
		AppDriver.api("mod=buddy.add_buddy_by_uid&uid=4&token=" + emma);
		assertTrue(AppDriver.api(lists + "friend&token=" + emma).contains("Diana Yip"));
		assertTrue(AppDriver.api(lists + "friend&token=" + diana).contains("Emma Lee"));
		assertEquals("{\"success\":\"yes\",\"data\":[]}", AppDriver.api(lists + "request&token=" + emma));
	}
}
