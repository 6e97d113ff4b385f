/*
 * Drives the search screen of MainActivity2 under Robolectric against a local portal server. Each
 * test starts the server, launches the activity and waits for the home feed. It then opens a
 * section from the side menu, searches, and checks the result rows, where a tapped row leads, the
 * paging of long result lists, and the server's search API called directly. The helpers share the
 * activity field and read SearchFrag's static fields (searcharray, searchlist, isloading, type).
 * Every check therefore follows a wait for those fields, and search must run before shown or
 * tapResult, which read the list it fills.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import portal.Json;
import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SearchTest {
	/**
	 * Set anew by launch before each test; every helper reads it.
	 */
	MainActivity2 activity;

	@Before
	public void launch() throws Exception {
		AppDriver.startServer();
		activity = AppDriver.launch(MainActivity2.class);
		// Tests begin only once the home feed holds more than two items, so the header and menu
		// they tap are in place.
		AppDriver.waitFor("the home feed", () -> MainFrag.newsadapter != null && MainFrag.newsarray.length() > 2);
	}

	/**
	 * The page on screen is whatever fragment currently sits in fragcontainer; the tests compare
	 * it with the expected fragment class after each tap.
	 */
	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	/** Opens a page of the side menu. */
	void menu(String entry) {
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		// The menu entries come from the server, so the position is looked up only once they are
		// loaded; an entry that is not there gives indexOf -1.
		AppDriver.waitFor("the server's menu", () -> AppDriver.hasServerMenu(menu));
		int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf(entry);
		// The drawer is opened before the item click, as a user would do it.
		activity.findViewById(R.id.menu_btn).performClick();
		menu.performItemClick(null, position, position);
		AppDriver.settle();
	}

	/** Taps the header's search button, types the word and presses the keyboard's search key. */
	static void search(MainActivity2 activity, String word, boolean byAuthor) {
		// Static and given the activity, so other test classes can drive the same search with it.
		activity.findViewById(R.id.btnsearch).performClick();
		AppDriver.settle();
		// The search page must have replaced the current page before the box is filled.
		assertTrue(BlogTest.page(activity) instanceof SearchFrag);
		if (byAuthor) {
			// The author toggle is tapped before typing, so the query goes out as an author search
			// rather than a title search.
			BlogTest.page(activity).getView().findViewById(R.id.searchauthortxt).performClick();
		}
		EditText box = (EditText) activity.findViewById(R.id.searchedit);
		box.setText(word);
		// Sending IME_ACTION_SEARCH to the box takes the same path as the keyboard's search key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The wait needs at least one result, so a query with no matches would wait here until
		// AppDriver's timeout.
		AppDriver.waitFor("the results", () -> !SearchFrag.isloading && SearchFrag.searcharray.length() > 0);
	}

	/** The texts the result rows on screen show in that view. */
	List<String> shown(int id) {
		// Only rows attached as children of the list, the ones on screen, are read, not the whole
		// result array; children without the view give null and are skipped.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < SearchFrag.searchlist.getChildCount(); i++) {
			TextView t = (TextView) SearchFrag.searchlist.getChildAt(i).findViewById(id);
			if (t != null) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	void tapResult(int index) {
		// Position 0 of the list is not a result, so result 0 is clicked at position 1, result 1
		// at position 2, and so on.
		SearchFrag.searchlist.performItemClick(null, index + 1, index + 1);
		AppDriver.settle();
	}

	void back() {
		// Pops the top page synchronously; settle then lets the restored page finish its pending
		// work.
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.settle();
	}

	@Test
	public void articleSearchFromHomeOpensArticle() throws Exception {
		search(activity, "SKINCARE", false);
		// A search started from the home page is an article search.
		assertEquals("article", SearchFrag.type);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchlin).getVisibility());
		assertEquals(List.of("Five winter skincare habits dermatologists swear by"), shown(R.id.searchlisttitle));
		tapResult(0);
		assertTrue(page() instanceof BodyFrag);
		assertEquals("1", BodyFrag.newsaid);
	}

	@Test
	public void blogSearchByAuthorOpensPostAndProfileAndCancelGoesBack() throws Exception {
		// Searching from the blog page makes the search a blog search.
		menu("BLOG");
		search(activity, "bella", true);
		assertEquals("blog", SearchFrag.type);
		// the nickname matched, newest first; no title holds "bella"
		assertEquals(List.of("Thrifting in Sham Shui Po: my best finds", "What I packed for a week in Tokyo"),
				shown(R.id.searchlisttitle));
		assertEquals(List.of("Bella Lam", "Bella Lam"), shown(R.id.usernamesearchtxt));
		// The second row is the older post, id 105.
		tapResult(1);
		assertTrue(page() instanceof BlogbodyFrag);
		assertEquals("105", BlogbodyFrag.aid);
		back();
		// Tapping the author name inside a row opens that author's profile instead of the post;
		// both rows belong to the same author, so the profile is user 2's.
		SearchFrag.searchlist.getChildAt(1).findViewById(R.id.usernamesearchtxt).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof ProfileFrag);
		assertEquals("2", page().getArguments().getString("user"));
		back();

		// The cancel control is the second child of the bar's first child; tapping it returns to
		// the blog page and hides the search bar.
		View bar = activity.findViewById(R.id.searchlin);
		((ViewGroup) ((ViewGroup) bar).getChildAt(0)).getChildAt(1).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof BlogFrag);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void forumSearchFindsThreadsOfEveryForumAndOpensThread() throws Exception {
		menu("FORUM");
		// Searched from the forum list, so threads of every forum match.
		search(activity, "share", false);
		assertEquals("forum", SearchFrag.type);
		assertEquals(List.of("Share your holy-grail sunscreen", "Share your running routes"), shown(R.id.threadtitletxt));
		tapResult(1);
		assertTrue(page() instanceof ForumpostFrag);
		// The opened thread's forum name comes from thread 18's own forum, not from the page the
		// search started on.
		assertEquals("18", ForumpostFrag.tid);
		assertEquals("Health & Fitness", ForumpostFrag.forumname);
	}

	@Test
	public void oneForumSearchLeavesOutOtherForums() throws Exception {
		menu("FORUM");
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) page().getView().findViewById(android.R.id.list);
		// Header cells count as grid positions: each header fills a whole row of getNumColumns
		// cells, so with 1 header and 2 columns the first forum sits at position 2.
		int beauty = grid.getHeaderViewCount() * grid.getNumColumns(); // the first forum
		grid.performItemClick(null, beauty, beauty);
		AppDriver.settle();
		assertTrue(page() instanceof ForumthreadFrag);
		search(activity, "share", false);
		// Searching from inside one forum limits the search to it, and the label names that forum.
		assertEquals("Search in Beauty forum", ((TextView) page().getView().findViewById(R.id.searchtxt)).getText().toString());
		assertEquals(List.of("Share your holy-grail sunscreen"), shown(R.id.threadtitletxt));
		tapResult(0);
		assertEquals("2", ForumpostFrag.tid);
	}

	/** 25 threads called "Swap meet N" in the Trade forum, searched for from the forum page. */
	private void searchSwapMeets() throws Exception {
		// Rows are added under the store's lock, since the portal server reads these tables while
		// it serves requests.
		Store store = PortalServer.store();
		synchronized (store.lock()) {
			for (int i = 1; i <= 25; i++) {
				// Thread ids run 101 to 125 and datelines rise with i, so "Swap meet 25" is the
				// newest.
				store.table(Store.THREADS).add(Json.obj("tid", 100 + i, "fid", 16, "authorid", 5, "subject", "Swap meet " + i,
						"dateline", 1734400000L + i, "views", 1, "displayorder", 0, "object_id", 5100 + i));
			}
		}
		menu("FORUM");
		// The search starts from the forum list, so all 25 threads match, more than the first
		// page's 20.
		search(activity, "swap meet", false);
	}

	@Test
	public void nextPagesFollowWithoutRepeats() throws Exception {
		searchSwapMeets();
		assertEquals(20, SearchFrag.searcharray.length());
		// Two upward swipes bring the list to its end, which asks for the next page.
		AppDriver.swipe(SearchFrag.searchlist, 0.9f, 0.1f);
		AppDriver.swipe(SearchFrag.searchlist, 0.9f, 0.1f);
		AppDriver.waitFor("the second page", () -> !SearchFrag.isloading && SearchFrag.searcharray.length() > 20);
		HashSet<String> tids = new HashSet<String>();
		// Collecting the tids catches repeats: 25 rows with 25 distinct tids means the second page
		// added the 5 missing threads and nothing twice.
		for (int i = 0; i < SearchFrag.searcharray.length(); i++) {
			tids.add(SearchFrag.searcharray.getJSONObject(i).getString("tid"));
		}
		assertEquals(25, SearchFrag.searcharray.length());
		assertEquals(25, tids.size());
		// Newest first: dateline 1734400025 belongs to thread 25.
		assertEquals("Swap meet 25", SearchFrag.searcharray.getJSONObject(0).getString("subject"));
	}

	@Test
	public void eachQueryShowsItsOwnResultsOnce() throws Exception {
		searchSwapMeets();
		// a new query while the last one's next page is on its way
		for (int i = 0; i < 5 && !SearchFrag.isloading; i++) {
			long t = SystemClock.uptimeMillis();
			View list = SearchFrag.searchlist;
			// A raw drag from 90% to 10% of the list's height over 120 ms; y coordinates are
			// pixels from the list's top.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, list.getHeight() * 0.9f, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, list.getHeight() * 0.5f, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, list.getHeight() * 0.1f, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, list.getHeight() * 0.1f, 0));
		}
		assertTrue("the next page asked for", SearchFrag.isloading);
		EditText box = (EditText) activity.findViewById(R.id.searchedit);
		box.setText("share");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The pause lets the first query's late page arrive, so if it were appended to the new
		// results the assertions below would see it.
		Thread.sleep(500);
		AppDriver.waitFor("the results", () -> !SearchFrag.isloading && SearchFrag.searcharray.length() > 0);
		assertEquals(List.of("Share your holy-grail sunscreen", "Share your running routes"), shown(R.id.threadtitletxt));
		// Exactly 2: nothing from the swap-meet query is left among the results.
		assertEquals(2, SearchFrag.searcharray.length());

		// a hardware Enter: its press and its release
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// After Enter's press and release the results are still 2 rows, not the same rows added
		// twice.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Thread.sleep(500);
		AppDriver.waitFor("the results", () -> !SearchFrag.isloading && SearchFrag.searcharray.length() > 0);
		assertEquals(2, SearchFrag.searcharray.length());
	}

	@Test
	public void authorSearchMatchesNicknamesNotTitles() throws Exception {
		// no subject holds the nickname of Fiona Tse, who started several threads
		JSONArray byAuthor = new JSONObject(AppDriver.api("mod=search.forum&search_option=author&srchtxt=fiona")).getJSONArray("data");
		// The author search returns as many threads as the store holds for author 6, and the loop
		// checks that every one carries that nickname.
		assertEquals(PortalServer.store().findAll(Store.THREADS, "authorid", 6).size(), byAuthor.length());
		for (int i = 0; i < byAuthor.length(); i++) {
			assertEquals("Fiona Tse", byAuthor.getJSONObject(i).getString("author_nickname"));
		}
		// The same word searched in titles gives success with an empty data array.
		assertEquals("{\"success\":\"yes\",\"data\":[]}", AppDriver.api("mod=search.forum&search_option=title&srchtxt=fiona"));
		// An empty search text is refused with success "no".
		assertTrue(AppDriver.api("mod=search.portal&type=article&srchtxt=").contains("\"success\":\"no\""));
	}
}
