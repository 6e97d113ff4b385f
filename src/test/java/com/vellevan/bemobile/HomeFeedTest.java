/*
 * Checks the home feed's card grid and the side menu under Robolectric against the local portal
 * server. launch waits until the feed has more than two entries and more than two cards laid out.
 * position turns a card's object_type into a grid position, and tapCard clicks that position.
 * Tests follow cards and menu entries to the pages they open, and like or favourite a card,
 * comparing the app's counters with the server's store before and after.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeFeedTest {
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
	}

	void launch() {
		activity = AppDriver.launch(MainActivity2.class);
		AppDriver.waitFor("the home feed", () -> MainFrag.newsadapter != null && MainFrag.newsarray.length() > 2
				&& MainFrag.newsview.getRefreshableView().getChildCount() > 2);
	}

	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	/** The position in the grid (after its header) of the first card of that object_type. */
	int position(String objectType) throws Exception {
		// The search starts at entry 2, so entries 0 and 1 never match. It returns i + 1 because
		// the grid's header comes first: entry 5 is position 6, and callers subtract 1 to read the
		// entry back.
		for (int i = 2; i < MainFrag.newsarray.length(); i++) {
			if (MainFrag.newsarray.getJSONObject(i).getString("object_type").equals(objectType)) {
				return i + 1;
			}
		}
		throw new AssertionError("no " + objectType + " card");
	}

	void tapCard(int position) {
		StaggeredGridView grid = MainFrag.newsview.getRefreshableView();
		grid.performItemClick(null, position, position);
		AppDriver.settle();
	}

	@Test
	public void cardsOpenTheirPages() throws Exception {
		launch();
		int article = position("article");
		String articleId = MainFrag.newsarray.getJSONObject(article - 1).getString("id");
		tapCard(article);
		assertTrue(page() instanceof BodyFrag);
		assertEquals(articleId, BodyFrag.newsaid);

		activity.getSupportFragmentManager().popBackStackImmediate();
		int blog = position("blog");
		tapCard(blog);
		assertTrue(page() instanceof BlogbodyFrag);
		assertEquals(MainFrag.newsarray.getJSONObject(blog - 1).getString("id"), BlogbodyFrag.aid);

		activity.getSupportFragmentManager().popBackStackImmediate();
		int grid = position("index_grids");
		tapCard(grid);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(MainFrag.newsarray.getJSONObject(grid - 1).getString("link"), started.getStringExtra("url"));
	}

	@Test
	public void menuEntriesOpenTheirPages() throws Exception {
		launch();
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		AppDriver.waitFor("the server's menu", () -> AppDriver.hasServerMenu(menu));
		// Taken while the first home page's timer runs, so the wait below expects this same
		// number, not one more, once the menu has returned to HOME.
		long timers = timers();
		String[] entries = { "NEWS", "BLOG", "COLUMN", "FORUM", "INBOX", "HOME" };
		Class<?>[] pages = { NewsFrag.class, BlogFrag.class, ColumnFrag.class, ForumFrag.class, InboxFrag.class, MainFrag.class };
		for (int i = 0; i < entries.length; i++) {
			int position = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf(entries[i]);
			activity.findViewById(R.id.menu_btn).performClick();
			menu.performItemClick(null, position, position);
			AppDriver.settle();
			assertEquals(entries[i], pages[i], page().getClass());
		}
		// the first home page's pager timer ended with its view; the new home page runs one
		AppDriver.waitFor("one pager timer", () -> timers() == timers);
		activity.findViewById(R.id.menu_btn).performClick();
		// Position 6, the last entry BETV, opens in PopupActivity and not in the fragment
		// container.
		menu.performItemClick(null, 6, 6);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("url").startsWith("http://localhost:18080/mobile/betv.php"));
	}

	static long timers() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on, so counting live threads
		// with that prefix counts running timers.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** A card on screen of an article that the user has neither liked nor favourited. */
	View unlikedArticleCard(long uid) {
		StaggeredGridView grid = MainFrag.newsview.getRefreshableView();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View like = grid.getChildAt(i).findViewById(R.id.likedimg);
			// The like image's tag holds the card's object id as digits, and cards whose tag is
			// missing or not all digits are passed over. The store then decides whether the object
			// is an article that uid has neither liked nor favourited, so the test starts from a
			// known state.
			if (like != null && like.getTag() instanceof String && ((String) like.getTag()).matches("\\d+")) {
				long oid = Long.parseLong((String) like.getTag());
				if (Store.ARTICLES.equals(PortalServer.store().objectTable(oid))
						&& !PortalServer.store().isLiked(oid, uid) && !PortalServer.store().isFavourited(oid, uid)) {
					return grid.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no unliked article on screen");
	}

	@Test
	public void likeAndFavouriteFromCardWhenLoggedIn() throws Exception {
		String token = AppDriver.logIn(3);
		launch();
		View card = unlikedArticleCard(3);
		final String objectId = (String) card.findViewById(R.id.likedimg).getTag();
		final long oid = Long.parseLong(objectId);
		// The counts come from the store first, so the checks hold whatever the seed contains.
		final int likes = PortalServer.store().likeCount(oid);
		final int favourites = PortalServer.store().favouriteCount(oid);

		card.findViewById(R.id.likedimg).performClick();
		final TextView count = (TextView) card.findViewById(R.id.txtlike);
		AppDriver.waitFor("the like", () -> count.getText().toString().equals(String.valueOf(likes + 1)));
		assertTrue(PortalServer.store().isLiked(oid, 3L));
		card.findViewById(R.id.favedimg).performClick();
		AppDriver.waitFor("the favourite", () -> PortalServer.store().favouriteCount(oid) == favourites + 1);
		// A favourited card shows its favourite icon fully opaque.
		assertEquals(1f, ((ImageView) card.findViewById(R.id.favedimg)).getAlpha(), 0f);

		// the server counts one like a user, and takes a favourite back with delete=yes
		AppDriver.api("mod=objects.like&object_id=" + objectId + "&token=" + token);
		assertEquals(likes + 1, PortalServer.store().likeCount(oid));
		assertTrue(AppDriver.api("mod=objects.favourite&object_id=" + objectId + "&token=" + token + "&delete=yes")
				.contains("\"success\":\"yes\""));
		assertEquals(favourites, PortalServer.store().favouriteCount(oid));
	}

	@Test
	public void likeFromCardWhenLoggedOutDoesNothing() throws Exception {
		launch();
		// uid 3 only picks a card here. Nobody is logged in, so the tap changes neither the
		// counter nor the store, and the API refuses a like without a token.
		View card = unlikedArticleCard(3);
		String objectId = (String) card.findViewById(R.id.likedimg).getTag();
		int likes = PortalServer.store().likeCount(Long.parseLong(objectId));
		card.findViewById(R.id.likedimg).performClick();
		AppDriver.settle();
		assertEquals(String.valueOf(likes), ((TextView) card.findViewById(R.id.txtlike)).getText().toString());
		assertEquals(likes, PortalServer.store().likeCount(Long.parseLong(objectId)));
		assertTrue(AppDriver.api("mod=objects.like&object_id=" + objectId).contains("\"success\":\"no\""));
	}
}
