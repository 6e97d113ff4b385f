/*
 * Robolectric tests of the blog grid, the column grid and the blog post page, run against the
 * portal replacement while AppDriver drives the main looper. Before each test, the server's data
 * goes back to its seed and the fragments' static lists, offsets, paging ids and tabs are emptied,
 * because those statics, not the views, hold what the grids show. Each test then launches
 * MainActivity2, opens a side-menu entry and waits on those statics, or on the store, while it
 * swipes, clicks and refreshes. The helpers skip each array's first two rows, and grid position p
 * shows array row p - 1, which the clicks below rely on.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.etsy.android.grid.StaggeredGridView;
import com.vellevan.bemobile.custom_view.cusstagg;
import com.vellevan.bemobile.data.MyData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import portal.Json;
import portal.PortalServer;
import portal.Store;

/** Blogs and columns: the blog grid, the column grid and the blog post page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BlogTest {
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		// The counts asserted below, such as 18 blogs or 13 columns, hold only for the seed plus
		// what each test adds, so the data must be reset first.
		AppDriver.startServer();
		reset();
	}

	/** A new process: the grids' lists, pages and tabs start empty. */
	static void reset() {
		BlogFrag.blogarray = new JSONArray();
		BlogFrag.becbarray = new JSONArray();
		BlogFrag.befbarray = new JSONArray();
		BlogFrag.subarray = new JSONArray();
		BlogFrag.alloffset = BlogFrag.becboffset = BlogFrag.befboffset = BlogFrag.suboffset = 0;
		// Empty reserve ids and last aid make the first request ask for a fresh first page; the
		// server uses them to keep later pages from repeating posts.
		BlogFrag.allreserveids = BlogFrag.becbreserveids = BlogFrag.befbreserveids = BlogFrag.subreserveids = "";
		BlogFrag.alllastaid = BlogFrag.becblastaid = BlogFrag.befblastaid = BlogFrag.sublastaid = "";
		// Both are set to "all" so the blog grid opens on its first tab and not on the tab the
		// last test left.
		BlogFrag.currenttype = MyData.blogType = "all";
		// A saved place of 0 keeps a fresh grid from scrolling back to where the last test's grid
		// was.
		MyData.blogPosition = BlogFrag.mLastFirstVisibleItem = ColumnFrag.mLastFirstVisibleItem = 0;
		// Cleared so that a flag left set by the last test does not carry over.
		BlogFrag.isloading = ColumnFrag.isloading = false;
		ColumnFrag.columnarray = new JSONArray();
		ColumnFrag.alloffset = 0;
		NewBlogpreviewFrag.btype = "";
	}

	static MainActivity2 open(String entry) {
		MainActivity2 activity = AppDriver.launch(MainActivity2.class);
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		// Seven rows with the server's entries and a home feed longer than two rows mean the
		// launch has fetched from the server, so the menu texts can be searched.
		AppDriver.waitFor("the server's menu", () -> menu.getAdapter().getCount() == 7 && MainFrag.newsarray.length() > 2);
		int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf(entry);
		// The side menu is opened first, as a user would open it, before its row is clicked.
		activity.findViewById(R.id.menu_btn).performClick();
		menu.performItemClick(null, position, position);
		AppDriver.settle();
		return activity;
	}

	static Fragment page(MainActivity2 activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	/** Adds older published posts of that kind ("blog" or "column") by that author. */
	static void addPosts(String kind, long uid, int n) {
		Store s = PortalServer.store();
		// Held so the server thread never reads the table while it is half filled.
		synchronized (s.lock()) {
			for (int i = 0; i < n; i++) {
				long aid = s.nextId(Store.BLOGS, "aid");
				// The dateline falls as the aid grows, so every added post is older than the last
				// one (aid 120 gets 1732999880), and the new posts page in after the seeded ones.
				// Status 0 marks a post as published.
				s.table(Store.BLOGS).add(Json.obj("aid", aid, "uid", uid, "kind", kind, "title", kind + " " + aid, "summary", "",
						"content", "<p>" + aid + "</p>", "dateline", 1733000000L - aid, "views", 0, "grid_width", 300,
						"grid_height", 300, "object_id", 1000 + aid, "status", 0));
			}
		}
	}

	static Set<String> field(JSONArray rows, String name) throws Exception {
		// A set, so each value counts once; for the single-character values "2" and "3", a
		// HashSet's toString lists them as "[2, 3]" because their hashes, 50 and 51, fall in
		// buckets 2 and 3.
		Set<String> values = new HashSet<String>();
		for (int i = 2; i < rows.length(); i++) {
			values.add(rows.getJSONObject(i).getString(name));
		}
		return values;
	}

	/** Pull-to-refresh: scrolls the grid to its top, then pulls it down slowly enough for the header to follow. */
	static void refresh(cusstagg view, Callable<Boolean> done) {
		AppDriver.waitFor("the refresh", () -> {
			// A downward swipe first scrolls the grid back to its top, so the wrapper is ready to
			// pull.
			AppDriver.swipe(view.getRefreshableView(), 0.1f, 0.9f);
			long t = SystemClock.uptimeMillis();
			float x = view.getWidth() / 2f;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
			for (int i = 1; i <= 20; i++) {
				// Twenty steps of 20 px take the finger from y = 50 to y = 450, a 400 px pull over
				// 200 ms.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 50 + i * 20, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 450, 0));
			AppDriver.settle();
			return done.call();
		});
	}

	@Test
	public void blogGridPagesTabsRefreshAndCompose() throws Exception {
		// With the seed, alice then has 14 blogs: the first page shows 2 rows plus 10 posts (12),
		// and the next page adds her last 4 (16).
		addPosts("blog", 1, 12); // alice, certified blogger: 14 of her blogs, 18 in all
		AppDriver.logIn(5); // emma subscribes to alice (blogs) and diana (columns only)
		activity = open("BLOG");
		AppDriver.waitFor("the first page", () -> BlogFrag.blogarray.length() == 12);
		BlogFrag.txtbecb.performClick();
		AppDriver.waitFor("certified bloggers", () -> BlogFrag.becbarray.length() == 12);
		StaggeredGridView grid = BlogFrag.blogview.getRefreshableView();
		AppDriver.waitFor("the next page", () -> {
			// The finger moves up, which scrolls towards the end of the grid and asks for the next
			// page; the swipe repeats until that page has come.
			AppDriver.swipe(grid, 0.9f, 0.1f);
			return BlogFrag.becbarray.length() == 16;
		});
		assertEquals("[1]", field(BlogFrag.becbarray, "uid").toString());
		assertEquals(14, field(BlogFrag.becbarray, "aid").size());

		// a post opened from the grid; back on the grid, the tab and the place are kept
		int first = grid.getFirstVisiblePosition();
		int position = grid.getLastVisiblePosition() - 1;
		// Grid position p shows array row p - 1.
		String aid = BlogFrag.becbarray.getJSONObject(position - 1).getString("aid");
		grid.performItemClick(null, position, position);
		AppDriver.settle();
		assertEquals(aid, BlogbodyFrag.aid);
		assertEquals("BLOG", BlogbodyFrag.btype);
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.settle();
		assertEquals("becb", BlogFrag.currenttype);
		assertEquals(16, BlogFrag.blogadapter.getCount());
		// Checked so that the place kept on return is a real scroll, not the top.
		assertTrue(first > 0);
		assertEquals(first, BlogFrag.blogview.getRefreshableView().getFirstVisiblePosition());
		// A refresh throws the later pages away and leaves only the first page's 12 rows.
		refresh(BlogFrag.blogview, () -> BlogFrag.becbarray.length() == 12);

		BlogFrag.txtbefb.performClick();
		AppDriver.waitFor("feature bloggers", () -> BlogFrag.befbarray.length() > 2);
		assertEquals("[2, 3]", field(BlogFrag.befbarray, "uid").toString());
		BlogFrag.txtsub.performClick();
		AppDriver.waitFor("subscriptions", () -> BlogFrag.subarray.length() == 12);
		assertEquals("[1]", field(BlogFrag.subarray, "uid").toString());

		activity.findViewById(R.id.btncompose).performClick();
		AppDriver.settle();
		assertTrue(page(activity) instanceof NewBlogpreviewFrag);
	}

	@Test
	public void columnGridPagesAndRefreshes() throws Exception {
		// With the seed this makes 13 columns: 2 rows plus 10 on the first page (12), then 3 more
		// (15).
		addPosts("column", 4, 10); // 13 columns
		activity = open("BLOG");
		// logged out: no subscriptions tab, no compose button
		assertEquals(View.GONE, BlogFrag.txtsub.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btncompose).getVisibility());

		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf("COLUMN");
		activity.findViewById(R.id.menu_btn).performClick();
		menu.performItemClick(null, position, position);
		AppDriver.waitFor("the columns", () -> ColumnFrag.columnarray.length() == 12);
		assertEquals("[4]", field(ColumnFrag.columnarray, "uid").toString());
		StaggeredGridView grid = ColumnFrag.columnview.getRefreshableView();
		AppDriver.waitFor("the next page", () -> {
			AppDriver.swipe(grid, 0.9f, 0.1f);
			return ColumnFrag.columnarray.length() == 15;
		});
		assertEquals(13, field(ColumnFrag.columnarray, "aid").size());
		refresh(ColumnFrag.columnview, () -> ColumnFrag.columnarray.length() == 12);

		grid.performItemClick(null, 3, 3);
		AppDriver.settle();
		assertTrue(page(activity) instanceof BlogbodyFrag);
		// Position 3 shows array row 2.
		assertEquals(ColumnFrag.columnarray.getJSONObject(2).getString("aid"), BlogbodyFrag.aid);
		assertEquals("COLUMN", BlogbodyFrag.btype);
		// logged out, a comment is refused and stays in its field
		BlogbodyFrag.commentfield.setText("Great column");
		page(activity).getView().findViewById(R.id.btnsend).performClick();
		AppDriver.waitFor("the comment back", () -> BlogbodyFrag.commentfield.getText().toString().equals("Great column"));
		assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blogPostPage() throws Exception {
		AppDriver.logIn(6); // fiona subscribes to alice; they are not buddies
		// The like is cleared so that the click below adds exactly one.
		PortalServer.store().setLike(1101, 6, false); // nor has she liked alice's newest blog yet
		activity = AppDriver.launch(MainActivity2.class);
		// The grid must have laid out its rows before one of them can be clicked.
		AppDriver.waitFor("the home feed", () -> MainFrag.newsarray.length() > 2 && MainFrag.newsview.getRefreshableView().getChildCount() > 2);
		int card = 2;
		// The search starts at 2, past the two leading rows, and stops at the first card whose
		// object type is blog.
		while (!MainFrag.newsarray.getJSONObject(card).getString("object_type").equals("blog")) {
			card++;
		}
		JSONObject json = MainFrag.newsarray.getJSONObject(card); // alice's newest blog
		String aid = json.getString("id");
		long oid = json.getLong("object_id");
		// Position card + 1 shows array row card.
		MainFrag.newsview.getRefreshableView().performItemClick(null, card + 1, card + 1);
		AppDriver.settle();
		BlogbodyFrag body = (BlogbodyFrag) page(activity);
		String url = "http://localhost:18080/mobile/blog/blog_detail.php?blog_id=" + aid + "&mobile_app=yes";
		assertEquals(url, BlogbodyFrag.webcontent.getUrl());
		AppDriver.waitFor("the author", () -> BlogbodyFrag.bloggertypetext.getText().toString().equals("Certified Blogger"));
		assertEquals("Alice Chan", body.usernick.getText().toString());
		assertEquals("UNSUBSCRIBE", body.menusubtxt.getText().toString());
		assertEquals("Add buddy", body.txtbuddymenu.getText().toString());

		BlogbodyFrag.faceimg.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://facebook.example/alicechan", browser.getDataString());
		// back from the browser, the post is shown again
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
		assertEquals("about:blank", BlogbodyFrag.webcontent.getUrl());
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
		assertEquals(url, BlogbodyFrag.webcontent.getUrl());
		assertEquals(1, BlogbodyFrag.blogsuperlin.getChildCount()); // and its banner

		View header = body.getView();
		int likes = PortalServer.store().likeCount(oid);
		header.findViewById(R.id.bodylikedimg).performClick();
		AppDriver.waitFor("the like", () -> BlogbodyFrag.txtadd.getText().toString().equals(String.valueOf(likes + 1)));
		// json is the same object held in MainFrag.newsarray, so the home card's like state
		// changes in place.
		assertEquals("liked", json.getString("liked")); // the home card of this post
		activity.findViewById(R.id.btnadd).performClick();
		AppDriver.waitFor("the favourite", () -> PortalServer.store().isFavourited(oid, 6L));

		BlogbodyFrag.commentfield.setText("Lovely post!");
		header.findViewById(R.id.btnsend).performClick();
		AppDriver.waitFor("the comment", () -> body.commentarray.length() > 0
				&& body.commentarray.getJSONObject(0).getString("message").equals("Lovely post!"));
		assertEquals("Fiona Tse", body.commentarray.getJSONObject(0).getString("username"));
		assertEquals(3, PortalServer.store().commentCount(Long.parseLong(aid)));

		activity.findViewById(R.id.btnedit).performClick();
		// The share entry sits in the popup window that the edit button opens.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sharelin).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://localhost:18080/mobile/blog/blog_detail.php?blog_id=" + aid, share.getStringExtra(Intent.EXTRA_TEXT));

		// the author menu: unsubscribe, subscribe again, ask to be buddies, write to the author
		View menu = header.findViewById(R.id.txtblogmenu);
		menu.performClick();
		body.menusubtxt.performClick();
		AppDriver.waitFor("the unsubscription", () -> body.menusubtxt.getText().toString().equals("SUBSCRIBE"));
		// The subscribed grid, asked for with the app's own token, must no longer list this post.
		assertFalse(AppDriver.api("mod=blogazine.get_more_grids&is_subscribed=1&token=" + MainActivity2.devicetoken).contains("\"aid\":" + aid));
		menu.performClick();
		body.menusubtxt.performClick();
		AppDriver.waitFor("the subscription", () -> body.menusubtxt.getText().toString().equals("UNSUBSCRIBE"));
		assertTrue(AppDriver.api("mod=blogazine.get_more_grids&is_subscribed=1&token=" + MainActivity2.devicetoken).contains("\"aid\":" + aid));

		menu.performClick();
		body.txtbuddymenu.performClick();
		AppDriver.waitFor("the buddy request", () -> body.txtbuddymenu.getText().toString().equals("Remove buddy"));
		// the request waits on alice's list of requests
		boolean asked = false;
		// Alice's buddy rows are looked up by buddy_uid; a row from uid 6 with status "request" is
		// fiona's waiting request.
		for (java.util.Map<String, Object> row : PortalServer.store().findAll(Store.BUDDIES, "buddy_uid", 1L)) {
			asked |= Store.num(row, "uid", 0) == 6 && Store.str(row, "status").equals("request");
		}
		assertTrue(asked);

		menu.performClick();
		body.dmenu.findViewById(R.id.txtsendmenu).performClick();
		AppDriver.settle();
		assertTrue(page(activity) instanceof NewmessageFragemo);
		assertEquals("Alice Chan", NewmessageFragemo.touserid);
	}

	@Test
	public void pagingDoesNotRepeatAPost() throws Exception {
		String grids = "mod=blogazine.get_more_grids&limit=4";
		JSONObject first = new JSONObject(AppDriver.api(grids + "&offset=0"));
		// The trailing ", " gives the reserve list the same form as in the second request below,
		// where spaces become "+" in the query.
		String reserve = first.getJSONArray("reserve_ids").join(", ") + ", ";
		// a post published meanwhile moves every later post one place down
		String token = AppDriver.logIn(2);
		// Dated later than every seeded post, the new blog sorts first and pushes every other post
		// one place down.
		assertTrue(AppDriver.api("mod=blogazine.compose&title=New&content=x&article_status=0&dateline=2030-01-01+10:00:00&token=" + token)
				.contains("\"success\":\"yes\""));
		// Both ways of asking for the next page are tried: by the first page's last aid and by its
		// reserved ids.
		for (String next : new String[] {"&last_aid=" + first.get("last_aid"), "&reserve_ids=" + reserve.replace(" ", "+")}) {
			JSONObject page = new JSONObject(AppDriver.api(grids + "&offset=4" + next));
			JSONArray data = page.getJSONArray("data");
			// With limit 4, a first page of 4 leaves 2 of the 6 published blogs.
			assertEquals(2, data.length()); // six published blogs, the new one on top
			for (int i = 0; i < data.length(); i++) {
				// None of the second page's posts may be among those reserved by the first page,
				// although each has moved one place down.
				assertFalse(next, first.getJSONArray("reserve_ids").toString().contains(data.getJSONObject(i).getString("aid")));
			}
		}
		// the subscriptions tab needs the user
		assertTrue(AppDriver.api(grids + "&is_subscribed=1").contains("\"success\":\"no\""));
	}
}
