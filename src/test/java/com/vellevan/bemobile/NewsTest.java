/*
 * Robolectric tests cover the news section against the local portal server: the tabbed article
 * grid and its paging and refresh, the article page with comments, likes, favourites, sharing, the
 * picture viewer and links, and opening an article by id from an intent. Setup starts the server
 * and resets the NewsFrag and MyData statics so each test begins at the first page of "all".
 * Helpers compute the expected order straight from the store (newest) and compare it with the
 * app's lists after their two ad rows (aids) or with the cards on screen (cards, text). Direct
 * changes to the store are made while holding store.lock(); held around a step, the lock also
 * makes the server's answers wait until it is released.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.etsy.android.grid.StaggeredGridView;
import com.polites.android.GestureImageView;
import com.vellevan.bemobile.data.MyData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NewsTest {
	MainActivity2 activity;
	/**
	 * The server's store, taken once in setup and read by the helpers and assertions.
	 */
	Store store;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		store = PortalServer.store();
		// the news lists, their offsets and the saved tab are statics that outlive a test; the last
		// test's window stays attached, and a late picture there must not lay out its grid over them
		if (NewsFrag.newsview != null) {
			NewsFrag.newsview.getRefreshableView().setAdapter(null);
		}
		// Fresh empty lists, so the length waits count only pages loaded in this test.
		NewsFrag.allnewsarray = new JSONArray();
		NewsFrag.beautynewsarray = new JSONArray();
		NewsFrag.fashionnewsarray = new JSONArray();
		NewsFrag.lifestylenewsarray = new JSONArray();
		NewsFrag.alloffset = NewsFrag.beautyoffset = NewsFrag.fashionoffset = NewsFrag.lifestyleoffset = 0;
		NewsFrag.currenttype = "all";
		// Clears a loading flag an earlier test may have left set.
		NewsFrag.isloading = false;
		NewsFrag.mLastFirstVisibleItem = 0;
		MyData.newsType = "all";
		MyData.newsPosition = 0;
	}

	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	/** Launches the app and opens NEWS from the side menu, up to the first page of "all". */
	void openNews() {
		activity = AppDriver.launch(MainActivity2.class);
		// The side menu comes from the server, so NEWS is found by its text, not a fixed position.
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		AppDriver.waitFor("the server's menu", () -> AppDriver.hasServerMenu(menu));
		int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf("NEWS");
		activity.findViewById(R.id.menu_btn).performClick();
		menu.performItemClick(null, position, position);
		// 12 entries are the two ad rows plus the ten newest articles; more than three children
		// means cards are drawn.
		AppDriver.waitFor("the news grid", () -> NewsFrag.allnewsarray.length() == 12
				&& NewsFrag.newsview.getRefreshableView().getChildCount() > 3);
	}

	/** Taps the card of the article (it must be on the first page of "all") and waits for its comments. */
	BodyFrag openArticle(long aid) throws Exception {
		// For example, the newest article, at index 0, is grid position 3.
		int position = newest("all").indexOf(String.valueOf(aid)) + 3; // the header and two ad rows come first
		NewsFrag.newsview.getRefreshableView().performItemClick(null, position, position);
		AppDriver.settle();
		BodyFrag body = (BodyFrag) page();
		// The comments are loaded once the page's list matches the store's count for that article.
		AppDriver.waitFor("the comments", () -> body.commentarray.length() == store.commentCount(aid));
		return body;
	}

	/** The aids of the server's published articles of the category, newest first. */
	List<String> newest(String cat) {
		// A copy, so filtering and sorting leave the store's table untouched.
		List<Map<String, Object>> rows = new ArrayList<>(store.table(Store.ARTICLES));
		rows.removeIf(a -> !cat.equals("all") && !cat.equals(Store.str(a, "category")));
		// Negating dateline sorts newest first; a row with no dateline counts as 0 and sorts last.
		rows.sort(Comparator.comparingLong(a -> -Store.num(a, "dateline", 0)));
		List<String> aids = new ArrayList<>();
		rows.forEach(a -> aids.add(Store.str(a, "aid")));
		return aids;
	}

	/** The aids of a news list, after its two ad rows. */
	static List<String> aids(JSONArray list) throws Exception {
		List<String> aids = new ArrayList<>();
		// Starts at 2 to skip the two ad rows.
		for (int i = 2; i < list.length(); i++) {
			aids.add(list.getJSONObject(i).getString("aid"));
		}
		return aids;
	}

	/** The cards on screen. */
	static List<View> cards() {
		StaggeredGridView grid = NewsFrag.newsview.getRefreshableView();
		List<View> cards = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Only article cards have a title view; the header and ad rows are left out.
			if (grid.getChildAt(i).findViewById(R.id.Titletxt) != null) {
				cards.add(grid.getChildAt(i));
			}
		}
		return cards;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static JSONArray list(String cat) {
		// "style" is the fashion list; any other name, "lifestyle" included, gives the lifestyle
		// list.
		return cat.equals("beauty") ? NewsFrag.beautynewsarray : cat.equals("style") ? NewsFrag.fashionnewsarray : NewsFrag.lifestylenewsarray;
	}

	String title(String aid) {
		return Store.str(store.find(Store.ARTICLES, "aid", aid), "title");
	}

	@Test
	public void allTabPagesAndComesBackToTheSamePlace() throws Exception {
		openNews();
		// the first page is the server's ten newest, the newest one first (not hidden by an ad row)
		assertEquals(newest("all").subList(0, 10), aids(NewsFrag.allnewsarray));
		View first = cards().get(0);
		assertEquals(title("1"), text(first, R.id.Titletxt));
		// The card shows article 1's dateline as day, short month and year.
		assertEquals("16 Dec 2024", text(first, R.id.datetxt));
		assertEquals(String.valueOf(store.commentCount(1)), text(first, R.id.txtmess));
		StaggeredGridView grid = NewsFrag.newsview.getRefreshableView();
		// Swipes up again on each check until the next page has loaded.
		AppDriver.waitFor("the next page", () -> {
			AppDriver.swipe(grid, 0.9f, 0.1f);
			// 14 is the two ad rows plus twelve articles, which the next line shows is the
			// server's whole list.
			return NewsFrag.allnewsarray.length() == 14;
		});
		assertEquals(newest("all"), aids(NewsFrag.allnewsarray));

		// Position 13 is three leading rows plus index 10, the eleventh article, as the next
		// assertion checks.
		NewsFrag.newsview.getRefreshableView().performItemClick(null, 13, 13);
		AppDriver.settle();
		assertEquals(newest("all").get(10), BodyFrag.newsaid);
		synchronized (store.lock()) { // the server answers the page asked on return after the grid is drawn, as a network would
			activity.getSupportFragmentManager().popBackStackImmediate();
			AppDriver.settle();
		}
		AppDriver.settle();
		// Coming back restores the "all" tab, its white highlight, a scroll position past the
		// first rows and the list without duplicates.
		assertEquals("all", NewsFrag.currenttype);
		assertEquals(Color.WHITE, NewsFrag.txtall.getCurrentTextColor());
		assertTrue(NewsFrag.newsview.getRefreshableView().getFirstVisiblePosition() > 3);
		assertEquals(newest("all"), aids(NewsFrag.allnewsarray));
	}

	@Test
	public void tabsListTheirCategoryAndPullRefreshes() throws Exception {
		openNews();
		// Tabs and categories pair by index; the fashion tab lists "style".
		TextView[] tabs = { NewsFrag.txtbeauty, NewsFrag.txtlifestyle, NewsFrag.txtfashion };
		String[] cats = { "beauty", "lifestyle", "style" };
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].performClick();
			String cat = cats[i];
			AppDriver.waitFor(cat, () -> list(cat).length() > 2);
			assertEquals(newest(cat), aids(list(cat)));
			AppDriver.settle();
			assertEquals(title(newest(cat).get(0)), text(cards().get(0), R.id.Titletxt));
		}

		Map<String, Object> fresh = new HashMap<>();
		fresh.put("aid", 13L);
		fresh.put("object_id", 1013L);
		fresh.put("category", "style");
		fresh.put("title", "Just in: winter boots");
		// Dated now, so it is the newest style article and its card comes first.
		fresh.put("dateline", Store.now());
		synchronized (store.lock()) {
			store.table(Store.ARTICLES).add(fresh);
		}
		AppDriver.waitFor("the refresh", () -> {
			// A downward swipe from near the top pulls the grid to refresh.
			AppDriver.swipe(NewsFrag.newsview, 0.1f, 0.5f);
			// 7 is the two ad rows plus five style articles, the four before and the new one.
			return NewsFrag.fashionnewsarray.length() == 7;
		});
		assertEquals(newest("style"), aids(NewsFrag.fashionnewsarray));
		AppDriver.settle();
		assertEquals("Just in: winter boots", text(cards().get(0), R.id.Titletxt));
	}

	@Test
	public void articlePageShowsCommentsAndPostsOne() throws Exception {
		AppDriver.logIn(3);
		openNews();
		BodyFrag body = openArticle(1);
		assertEquals("http://localhost:18080/mobile/news/news_detail.php?aid=1&mobile_app=yes",
				shadowOf(BodyFrag.tempweb).getLastLoadedUrl());
		ListView list = (ListView) activity.findViewById(R.id.bodycommentlist);
		AppDriver.settle();
		assertEquals("Fiona Tse", text(list.getChildAt(1), R.id.commentusername)); // newest first

		BodyFrag.commentfield.setText("So true, thanks!");
		activity.findViewById(R.id.btnsend).performClick();
		// Three is the two stored comments plus the new one.
		AppDriver.waitFor("the new comment", () -> body.commentarray.length() == 3);
		AppDriver.settle();
		// Child indexes count from the first visible row, so the scroll offset is subtracted to
		// reach adapter position 1.
		View row = list.getChildAt(1 - list.getFirstVisiblePosition()); // the first comment
		assertEquals("So true, thanks!", text(row, R.id.commentusermessage));
		assertEquals("Chloe Ho", text(row, R.id.commentusername));
		List<Map<String, Object>> comments = store.findAll(Store.COMMENTS, "aid", 1);
		// The third stored comment for the article is the new one, by the logged-in user 3.
		assertEquals(3L, Store.num(comments.get(2), "uid", 0));
		assertEquals("So true, thanks!", Store.str(comments.get(2), "message"));

		row.findViewById(R.id.commentusername).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof ProfileFrag);
		// Tapping a commenter's name opens the profile with that user's id as its argument.
		assertEquals("3", page().getArguments().getString("user"));
	}

	@Test
	public void likeFavouriteAndShareFromArticlePage() throws Exception {
		AppDriver.logIn(3);
		openNews();
		openArticle(2);
		// Likes and favourites are kept against the article's object_id, 1002 for aid 2, as 1003
		// for aid 3 in articleOpensById.
		int likes = store.likeCount(1002);
		activity.findViewById(R.id.btnedit).performClick();
		View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.sharelin).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		// The shared and copied link is built from the server_share string plus the article's page
		// path.
		String link = activity.getString(R.string.server_share) + "/mobile/news/news_detail.php?aid=2";
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
		popup.findViewById(R.id.copylin).performClick();
		assertEquals(link, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		popup.findViewById(R.id.likelin).performClick();
		TextView count = (TextView) activity.findViewById(R.id.bodytxtlike);
		AppDriver.waitFor("the like", () -> count.getText().toString().equals(String.valueOf(likes + 1)));
		assertTrue(store.isLiked(1002, 3L));

		ImageView star = (ImageView) activity.findViewById(R.id.btnadd);
		star.performClick();
		AppDriver.waitFor("the favourite", () -> store.isFavourited(1002, 3L));
		// The star is fully opaque when favourited and half transparent when not.
		assertEquals(1f, star.getAlpha(), 0f);
		star.performClick();
		AppDriver.waitFor("the favourite taken back", () -> !store.isFavourited(1002, 3L));
		assertEquals(0.5f, star.getAlpha(), 0f);
	}

	@Test
	public void articleTakenDownWhileReadKeepsLikeStarAndComment() throws Exception {
		AppDriver.logIn(3);
		openNews();
		openArticle(2);
		synchronized (store.lock()) {
			// Removed under the lock so the server sees the article gone before the taps below.
			store.table(Store.ARTICLES).remove(store.find(Store.ARTICLES, "aid", "2"));
		}
		// the server refuses each: the icons go back, the comment stays in its field
		ImageView liked = (ImageView) activity.findViewById(R.id.bodylikedimg);
		liked.performClick();
		AppDriver.waitFor("the like taken back", () -> liked.getAlpha() == 0.5f);
		ImageView star = (ImageView) activity.findViewById(R.id.btnadd);
		star.performClick();
		AppDriver.waitFor("the star taken back", () -> star.getAlpha() == 0.5f);
		BodyFrag.commentfield.setText("Where did it go?");
		activity.findViewById(R.id.btnsend).performClick();
		AppDriver.waitFor("the comment back", () -> BodyFrag.commentfield.getText().toString().equals("Where did it go?"));
		assertEquals("This article no longer exists.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedOutReaderCannotLikeFavouriteOrComment() throws Exception {
		openNews();
		openArticle(1);
		// The comment bar is hidden while logged out.
		assertEquals(View.GONE, activity.findViewById(R.id.commentbar).getVisibility());
		int marks = store.likeCount(1001) + store.favouriteCount(1001);
		activity.findViewById(R.id.bodylikedimg).performClick();
		assertEquals("Please Login.", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnadd).performClick();
		AppDriver.settle();
		// One toast for each tap, and no like or favourite is added.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(marks, store.likeCount(1001) + store.favouriteCount(1001));

		// and the server refuses a comment without a token
		assertTrue(AppDriver.api("mod=article.post_comment_by_token&token=&message=Hi&aid=1").contains("\"success\":\"no\""));
		assertEquals(2, store.commentCount(1));
	}

	@Test
	public void pictureOpensTheViewerAndLinkOpensPopup() throws Exception {
		openNews();
		openArticle(1);
		// The Robolectric WebView does not fetch pages, so the article HTML is read from the local
		// server directly.
		String html = new String(new java.net.URL(shadowOf(BodyFrag.tempweb).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		Matcher picture = Pattern.compile("<img onclick=\"Android.showimg\\(this.src\\)\" src=\"([^\"]+)\"").matcher(html);
		assertTrue(picture.find());
		// the page hands the tapped picture to the app's bridge
		((WebAppInterface) shadowOf(BodyFrag.tempweb).getJavascriptInterface("Android"))
				.showimg(picture.group(1).replace("&amp;", "&"));
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowImg.class.getName(), shown.getComponent().getClassName());
		// The started intent is used to build and run the viewer, which must load the picture and
		// hide its progress view.
		ShowImg viewer = Robolectric.buildActivity(ShowImg.class, shown).setup().get();
		GestureImageView image = (GestureImageView) viewer.findViewById(R.id.image);
		AppDriver.waitFor("the picture", () -> image.getDrawable() != null
				&& viewer.findViewById(R.id.progressimg).getVisibility() == View.GONE);

		Matcher link = Pattern.compile("<a href=\"([^\"]+)\">More").matcher(html);
		assertTrue(link.find());
		String url = link.group(1).replace("&amp;", "&");
		// Called as the WebView would on a link tap; the app opens PopupActivity with the url as
		// an extra.
		shadowOf(BodyFrag.tempweb).getWebViewClient().shouldOverrideUrlLoading(BodyFrag.tempweb, url);
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(url, popup.getStringExtra("url"));
	}

	@Test
	public void articleOpensById() throws Exception {
		activity = AppDriver.launch(MainActivity2.class);
		AppDriver.waitFor("the home feed", () -> MainFrag.newsarray.length() > 2);
		// as a push message or deep link hands it on
		Intent push = new Intent(activity, MainActivity2.class).putExtra("type", "news").putExtra("id", "3");
		Instrumentation app = InstrumentationRegistry.getInstrumentation();
		// Pause, new intent, resume is the order an activity on screen goes through when handed a
		// new intent.
		app.callActivityOnPause(activity);
		app.callActivityOnNewIntent(activity, push);
		app.callActivityOnResume(activity);
		AppDriver.waitFor("the article", () -> page() instanceof BodyFrag);
		assertEquals("3", BodyFrag.newsaid);
		assertEquals("1003", BodyFrag.object_id);
	}
}
