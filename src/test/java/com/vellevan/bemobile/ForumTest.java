/*
 * Drives the app's forum screens under Robolectric against the local portal server started before
 * each test, and checks both what the fragments show and what the server's store recorded.
 * openForum and openThread move through the UI as a user would: side menu, forum grid, thread
 * list, then posts. They wait after each step because the data comes from the server in the
 * background. Tests seed the store under its lock or call the API through AppDriver.api, and read
 * results from static fragment fields, which outlive a single test.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import portal.Json;
import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ForumTest {
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		// MainActivity2.cooldown is static and so carries over from one test to the next. While it
		// is set, a send right after another is refused with a wait toast, as
		// inlineReplyFollowsItsRulesAndShowsTheNewPost checks, so each test starts with it clear.
		MainActivity2.cooldown = false;
	}

	/**
	 * The fragment now in the main container; the waits below poll it to learn that a navigation
	 * has finished.
	 */
	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	/** The row of the list whose view with that id shows the text, or null. */
	static View row(ViewGroup list, int id, String text) {
		// Only children the list has laid out are searched, so a row scrolled off screen gives
		// null and callers scroll or pull first. contains lets part of a subject match, and
		// instanceof also skips rows that have no view with that id.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static void tap(ListView list, View row) {
		// The position comes from the row's own view, so it already counts any header views.
		// settle runs the work the click posted before the caller checks anything.
		list.performItemClick(row, list.getPositionForView(row), 0);
		AppDriver.settle();
	}

	/** Launches the app (logged in as uid, unless 0) and opens the forum of that name from the menu. */
	void openForum(long uid, String name) {
		if (uid != 0) {
			AppDriver.logIn(uid);
		}
		activity = AppDriver.launch(MainActivity2.class);
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		AppDriver.waitFor("the menu", () -> AppDriver.hasServerMenu(menu));
		activity.findViewById(R.id.menu_btn).performClick();
		// Position 4 is FORUM in the server's menu order HOME, NEWS, BLOG, COLUMN, FORUM, INBOX,
		// BETV, which LaunchTest checks.
		menu.performItemClick(null, 4, 4);
		AppDriver.waitFor("the forum index", () -> page() instanceof ForumFrag);
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) activity.findViewById(android.R.id.list);
		AppDriver.settle();
		View forum = row(grid, R.id.title, name);
		grid.performItemClick(forum, grid.getPositionForView(forum), 0);
		// Waiting for more than one entry, and not only for the fragment, makes sure the server's
		// threads have arrived before a row is looked up.
		AppDriver.waitFor("the threads", () -> page() instanceof ForumthreadFrag && ForumthreadFrag.threadarray.length() > 1);
		AppDriver.settle();
	}

	/** Opens the thread of that subject from the thread list and waits for its first posts. */
	void openThread(String subject) {
		tap(ForumthreadFrag.threadlist.getRefreshableView(), row(ForumthreadFrag.threadlist.getRefreshableView(), R.id.threadtitletxt, subject));
		AppDriver.waitFor("the posts", () -> page() instanceof ForumpostFrag && ForumpostFrag.detaillist.getVisibility() == View.VISIBLE);
		AppDriver.settle();
	}

	/** The post on screen whose view with that id shows the text, or null. */
	static View post(int id, String text) {
		return row(ForumpostFrag.detaillist.getRefreshableView(), id, text);
	}

	/** Pulls the list slowly down from its top (or up from its end), as a finger does to refresh it. */
	static void pull(View view, int step) {
		// Every event shares the down time t, moves come 10 ms apart and the up comes at 500 ms. A
		// positive step starts near the top and drags down, a negative one starts low and drags
		// up: with 10 the finger goes from y 50 to 450 in 40 moves, and with -10 from 450 to 50.
		long t = SystemClock.uptimeMillis();
		int y = step > 0 ? 50 : 450;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 40; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, y + 40 * step, 0));
		AppDriver.settle();
	}

	static void addPosts(long tid, int n) {
		// The lock is held because the server answers requests from these same tables. Each reply
		// gets the next free pid, author uid 6 and first 0, where a thread's opening post has 1.
		// Its dateline grows with i, so Reply number 1 is the oldest.
		Store s = PortalServer.store();
		synchronized (s.lock()) {
			for (int i = 1; i <= n; i++) {
				s.table(Store.POSTS).add(Json.obj("pid", s.nextId(Store.POSTS, "pid"), "tid", tid, "authorid", 6, "dateline", 1734400000L + i,
						"message", "Reply number " + i, "first", 0, "status", 0));
			}
		}
	}

	static List<Map<String, Object>> posts(long tid) {
		// All posts of the thread in the store's table order. longThreadShowsEveryPostInOrder
		// compares the screen against this order, and other tests use its size as a count of
		// replies stored.
		return PortalServer.store().findAll(Store.POSTS, "tid", tid);
	}

	@Test
	public void forumIndexShowsElevenForumsWithIconsAndAds() throws Exception {
		openForum(0, "Beauty");
		assertEquals("2", ForumthreadFrag.fid);
		openThread("holy-grail sunscreen");
		// a short thread: a late reply gets a row of its own beside the ad rows
		AppDriver.api("mod=forum.post_thread&token=" + PortalServer.store().issueToken(5) + "&tid=2&message=A+late+reply");
		// waitFor polls the lambda, so the pull up from the list's end repeats until the new
		// post's row shows.
		AppDriver.waitFor("the late reply", () -> {
			pull(ForumpostFrag.detaillist, -10);
			return post(R.id.contenttxt, "A late reply") != null;
		});
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.getSupportFragmentManager().popBackStackImmediate();
		// a search result's thread page takes the ad views; the index takes them back on return
		SearchTest.search(activity, "share", false);
		SearchFrag.searchlist.performItemClick(null, 1, 1);
		AppDriver.waitFor("the posts", () -> page() instanceof ForumpostFrag && ForumpostFrag.detaillist.getVisibility() == View.VISIBLE);
		AppDriver.settle();
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.settle();
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) activity.findViewById(android.R.id.list);
		assertEquals(11, ForumFrag.testadapter.getCount());
		View hotOffers = ForumFrag.testadapter.getView(10, null, grid);
		assertEquals("Hot Offers", ((TextView) hotOffers.findViewById(R.id.title)).getText().toString());
		// getCreatedFromResId gives the resource the icon was made from; comparing its entry name
		// keeps the check free of generated id numbers.
		int icon = shadowOf(((ImageView) hotOffers.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
		assertEquals("forum_hotoffers", activity.getResources().getResourceEntryName(icon));
		// The banner is one view held in allfrag, and a view can have only one parent. Finding the
		// index's forumsup container as its parent proves that the index took it back from the
		// thread pages.
		assertEquals(ForumFrag.forumsup, allfrag.homelesssuperbanner.getParent());
	}

	@Test
	public void threadListPagesRefreshesAndOpensNewThread() throws Exception {
		// Adds 25 threads to forum 2 with tids 100 to 124, each with one post whose pid is 1000 +
		// tid. Each object_id is 5000 + tid, the pattern that thread 1's 5001 and thread 3's 5003
		// follow in the tests below.
		Store s = PortalServer.store();
		synchronized (s.lock()) {
			for (int i = 0; i < 25; i++) {
				long tid = 100 + i;
				s.table(Store.THREADS).add(Json.obj("tid", tid, "fid", 2, "authorid", 5, "subject", "Old thread " + i, "dateline", 1700000000L + i,
						"views", 1, "displayorder", 0, "object_id", 5000 + tid));
				s.table(Store.POSTS).add(Json.obj("pid", 1000 + tid, "tid", tid, "authorid", 5, "dateline", 1700000000L + i, "message", "x"));
			}
		}
		openForum(3, "Beauty");
		ListView list = ForumthreadFrag.threadlist.getRefreshableView();
		// The first page has 23 entries, and the pinned thread sits at list position 2 with 2/69.
		assertEquals("20 threads and 3 ads", 23, ForumthreadFrag.threadarray.length());
		View pinned = row(list, R.id.threadtitletxt, "Best drugstore foundation");
		assertEquals(2, list.getPositionForView(pinned));
		assertEquals("2/69", ((TextView) pinned.findViewById(R.id.threadreplytxt)).getText().toString());
		// Each poll swipes from 90% to 10% of the height until the next page is appended, which
		// takes the array from 23 to 31 entries.
		AppDriver.waitFor("the next page", () -> {
			AppDriver.swipe(list, 0.9f, 0.1f);
			return ForumthreadFrag.threadarray.length() == 31; // and the banner at row 23
		});
		// View type 3 must go to exactly the entries that have a subject, so no thread takes an
		// ad's layout and no ad takes a thread's.
		for (int i = 0; i < ForumthreadFrag.threadarray.length(); i++) {
			assertEquals(ForumthreadFrag.threadarray.getJSONObject(i).has("subject"), ForumthreadFrag.threadadapter.getItemViewType(i) == 3);
		}

		// A new thread by uid 6 is posted outside the app. Each poll pulls down from the top until
		// a refresh shows it, and it lands at position 3, just under the pinned thread.
		AppDriver.api("mod=forum.post_thread&token=" + PortalServer.store().issueToken(6) + "&fid=2&subject=Fresh+news&message=Hello+all");
		AppDriver.waitFor("the refresh", () -> {
			pull(ForumthreadFrag.threadlist, 10);
			return row(list, R.id.threadtitletxt, "Fresh news") != null;
		});
		assertEquals(3, list.getPositionForView(row(list, R.id.threadtitletxt, "Fresh news")));

		activity.findViewById(R.id.btnadd).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof NewmessageFragemo);
		assertEquals("forum", NewmessageFragemo.type);
		assertEquals("2", NewmessageFragemo.fid);
	}

	@Test
	public void inlineReplyFollowsItsRulesAndShowsTheNewPost() throws Exception {
		openForum(3, "Beauty");
		openThread("Best drugstore foundation");
		assertTrue(post(R.id.contenttxt, "Any tips?") != null);
		assertEquals("回覆 / 查看 :2/69", ((TextView) post(R.id.contenttxt, "Any tips?").findViewById(R.id.viewreplytxt)).getText());
		// Counting from the store keeps the checks independent of how many replies the seed holds.
		int before = posts(1).size();

		// Two characters is below the three-character minimum, so only a toast appears and nothing
		// is sent, as the count checks later confirm.
		ForumpostFrag.commentfield.setText("ok");
		ForumpostFrag.btnsend.performClick();
		assertEquals("Atlest 3 characters required.", ShadowToast.getTextOfLatestToast());

		ForumpostFrag.commentfield.setText("Thanks, trying it :)");
		ForumpostFrag.btnsend.performClick();
		// First waits for the store to hold the reply. Then it swipes up until the sender's own
		// row is on screen with its web view shown, because the post's HTML is rendered there and
		// ':)' comes back as the default smile image.
		AppDriver.waitFor("the reply sent", () -> posts(1).size() == before + 1);
		AppDriver.waitFor("the new post", () -> {
			AppDriver.swipe(ForumpostFrag.detaillist.getRefreshableView(), 0.9f, 0.1f);
			View mine = post(R.id.detailusername, "Chloe Ho");
			return mine != null && mine.findViewById(R.id.testweb).getVisibility() == View.VISIBLE;
		});
		assertEquals(before + 1, posts(1).size());
		WebView web = (WebView) post(R.id.detailusername, "Chloe Ho").findViewById(R.id.testweb);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Thanks, trying it <img src=\"/static/image/smiley/default/smile.gif\""));

		// A second send straight after the first is refused with a wait toast, and the store's
		// count stays at before + 1.
		ForumpostFrag.commentfield.setText("One more thing");
		ForumpostFrag.btnsend.performClick();
		assertEquals("Please wait 30 secs.", ShadowToast.getTextOfLatestToast());
		AppDriver.settle();
		assertEquals(before + 1, posts(1).size());
	}

	@Test
	public void longThreadShowsEveryPostInOrder() throws Exception {
		addPosts(2, 19);
		openForum(0, "Beauty");
		openThread("holy-grail sunscreen");
		AppDriver.waitFor("the last posts", () -> {
			AppDriver.swipe(ForumpostFrag.detaillist.getRefreshableView(), 0.9f, 0.1f);
			return post(R.id.contenttxt, "Reply number 19") != null;
		});
		assertTrue(post(R.id.contenttxt, "Reply number 18") != null);
		List<String> shown = new ArrayList<String>();
		// Ad rows are skipped through ForumpostFrag.adrow, and each remaining entry must use the
		// post layout, view type 2. Comparing the collected pids with the store's proves that
		// every post appears once, in store order, across all the pages loaded.
		for (int i = 0; i < ForumpostFrag.detailarr.length(); i++) {
			if (!ForumpostFrag.adrow(i)) {
				assertEquals("a post's row", 2, ForumpostFrag.detailadapter.getItemViewType(i));
				shown.add(ForumpostFrag.detailarr.getJSONObject(i).getString("pid"));
			}
		}
		List<String> pids = new ArrayList<String>();
		for (Map<String, Object> p : posts(2)) {
			pids.add(Store.str(p, "pid"));
		}
		assertEquals(pids, shown);

		AppDriver.api("mod=forum.post_thread&token=" + PortalServer.store().issueToken(5) + "&tid=2&message=A+late+reply");
		AppDriver.waitFor("the late reply", () -> {
			pull(ForumpostFrag.detaillist, -10);
			return post(R.id.contenttxt, "A late reply") != null;
		});
		assertEquals("21", ForumpostFrag.treplies);
	}

	@Test
	public void likeFavouriteShareProfileAndMessageFromThreadPage() throws Exception {
		openForum(3, "Beauty");
		openThread("Best drugstore foundation");
		// The edit button opens a popup. Its like entry makes the server record a like by uid 3 on
		// object 5001, thread 1's object, and sets ForumpostFrag.liked.
		activity.findViewById(R.id.btnedit).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.likelin).performClick();
		AppDriver.waitFor("the like", () -> PortalServer.store().isLiked(5001, 3L) && "liked".equals(ForumpostFrag.liked));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sharelin).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/forum.php?mod=viewthread&tid=1"));
		activity.findViewById(R.id.btnadd).performClick();
		AppDriver.waitFor("the favourite", () -> PortalServer.store().isFavourited(5001, 3L));

		// A post's send-message link opens a private-message composer addressed by the author's
		// display name, not by uid.
		post(R.id.contenttxt, "Any tips?").findViewById(R.id.txtsendpm).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof NewmessageFragemo);
		assertEquals("message", NewmessageFragemo.type);
		assertEquals("Emma Lee", NewmessageFragemo.touserid);
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitFor("the posts again", () -> post(R.id.detailusername, "Emma Lee") != null);
		post(R.id.detailusername, "Emma Lee").findViewById(R.id.detailusername).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof ProfileFrag);
		assertEquals("5", page().getArguments().getString("user"));
	}

	@Test
	public void threadFromALinkCanBeFavourited() throws Exception {
		// A view intent carrying id=3, type=forum and fid=15 replaces navigation, and onResume is
		// called by hand so the activity acts on the link. callbjson is a static field and is
		// cleared first.
		AppDriver.logIn(3);
		activity = AppDriver.launch(MainActivity2.class);
		ForumpostFrag.callbjson = null;
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/id=3&type=forum&fid=15")));
		activity.onResume();
		AppDriver.waitFor("the thread", () -> page() instanceof ForumpostFrag && ForumpostFrag.detaillist.getVisibility() == View.VISIBLE);
		assertEquals("Where to buy good basics in HK?", ForumpostFrag.tsubject);
		activity.findViewById(R.id.btnadd).performClick();
		// Favouriting from the linked page records object 5003 for uid 3, and the page stays open
		// afterwards.
		AppDriver.waitFor("the favourite", () -> PortalServer.store().isFavourited(5003, 3L));
		AppDriver.settle();
		assertTrue(page() instanceof ForumpostFrag);
	}

	@Test
	public void replyPageSendsTextAndPictureAndQuote() throws Exception {
		openForum(3, "Beauty");
		openThread("Best drugstore foundation");
		ForumpostFrag.commentfield.setText("Drafted{:7_206:}");
		activity.findViewById(R.id.commentbar).findViewById(R.id.moredetelimg).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof ReplyFragemo);
		EditText body = (EditText) activity.findViewById(R.id.commentfield);
		assertEquals("Drafted{:7_206:}", body.getText().toString());

		activity.findViewById(R.id.replygallery).performClick();
		// The gallery button starts a picker for a result. The test serves an 8 by 8 PNG at a
		// content URI and returns it, and the body then gains an img tag under /data/attachment/.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri picture = Uri.parse("content://media/external/images/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream(portal.Images.png("x", 8, 8)));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		AppDriver.waitFor("the picture", () -> body.getText().toString().contains("<img src=\"/data/attachment/"));
		activity.findViewById(R.id.txtpost).performClick();
		// Thread 1 starts with 3 posts (see
		// serverAnswersThreadInBothShapesAndRefusesWithoutToken), so 4 means this reply was
		// stored. Its reply count of 2 becomes 3, which treplies shows once the thread page is
		// back.
		AppDriver.waitFor("the reply sent", () -> posts(1).size() == 4);
		AppDriver.waitFor("the thread again", () -> {
			AppDriver.swipe(ForumpostFrag.detaillist.getRefreshableView(), 0.9f, 0.1f);
			return page() instanceof ForumpostFrag && post(R.id.detailusername, "Chloe Ho") != null;
		});
		assertEquals("yes", ForumpostFrag.replayer);
		assertEquals("3", ForumpostFrag.treplies);
		String stored = Store.str(posts(1).get(3), "message");
		assertTrue(stored, stored.startsWith("Drafted{:7_206:}<img src=\"/data/attachment/"));
		// The picture's path runs from /data/ to the end of .jpg, hence indexOf plus the 4
		// characters of ".jpg"; it must be a key of the server's uploads map.
		String url = stored.substring(stored.indexOf("/data/"), stored.indexOf(".jpg") + 4);
		assertTrue(url, ((Map<?, ?>) PortalServer.store().root().get("uploads")).containsKey(url));
		WebView web = (WebView) post(R.id.detailusername, "Chloe Ho").findViewById(R.id.testweb);
		assertEquals(View.VISIBLE, web.getVisibility());
		// The draft's {:7_206:} is rendered as the be/04.png smiley and the picture is capped at
		// full width, while the web view keeps JavaScript off.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("be/04.png\" smilieid=\""));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img style=\"max-width:100%\" src=\"" + url));
		assertFalse("other users' HTML runs no script", web.getSettings().getJavaScriptEnabled());
		MainActivity2.cooldown = false;
		post(R.id.detailusername, "Chloe Ho").findViewById(R.id.quoteadd).performClick();
		AppDriver.settle();
		// Quoting the user's own post keeps only the text before its markup, so the emoticon code
		// and the picture are dropped and "Drafted" remains.
		assertEquals("Drafted", ReplyFragemo.quomes);
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitFor("the thread again", () -> post(R.id.contenttxt, "Try a matte one") != null);

		MainActivity2.cooldown = false;
		post(R.id.contenttxt, "Try a matte one").findViewById(R.id.quoteadd).performClick();
		AppDriver.settle();
		assertEquals("Try a matte one with a primer underneath, it works for me.", ReplyFragemo.quomes);
		TextView quote = (TextView) activity.findViewById(R.id.replyquote);
		assertTrue(quote.getText().toString().contains("Try a matte one"));
		((EditText) activity.findViewById(R.id.commentfield)).setText("Agreed");
		activity.findViewById(R.id.txtpost).performClick();
		AppDriver.waitFor("the quote sent", () -> posts(1).size() == 5);
		String quoted = Store.str(posts(1).get(4), "message");
		assertTrue(quoted, quoted.matches("<blockquote>Fiona Tse 發表於 .*<br />Try a matte one with a primer underneath, it works for me\\.</blockquote>Agreed"));
	}

	@Test
	public void serverAnswersThreadInBothShapesAndRefusesWithoutToken() throws Exception {
		// With both fid and tid, the fetch gives the thread's fields at the top level and again
		// under data, with replies 2 and the forum's name.
		String one = AppDriver.api("mod=forum.fetch_threads_by_fid&fid=2&tid=1");
		assertTrue(one, one.contains("\"tid\":1,") && one.contains("\"data\":{\"tid\":1,") && one.contains("\"replies\":2,")
				&& one.contains("\"forum_name\":\"Beauty\""));
		String refused = AppDriver.api("mod=forum.post_thread&tid=1&message=Hello");
		assertTrue(refused, refused.contains("\"success\":\"no\""));
		assertEquals(3, posts(1).size());
		assertTrue(AppDriver.api("mod=objects.upload_image&image=AAAA").contains("\"success\":\"no\""));
		// The server also serves the static smiley files; the .gif path is answered with an
		// image/png content type.
		URLConnection smiley = new URL("http://localhost:" + PortalServer.DEFAULT_PORT + "/static/image/smiley/default/smile.gif").openConnection();
		assertEquals("image/png", smiley.getContentType());
	}
}
