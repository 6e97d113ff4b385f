/*
 * Covers the app's launch and home-feed paging under Robolectric with native graphics, which lets
 * AppDriver.screenshot write images of the menu and home screen into target/. texts builds every
 * adapter row and reads one TextView from each, and the other tests use it for menu and list
 * contents.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
	}

	static List<String> texts(ListAdapter adapter, ListView parent, int id) {
		List<String> texts = new ArrayList<String>();
		// Each row is built with no recycled view, so every item is covered and not only those on
		// screen; every row must have a TextView with that id.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, parent);
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The launch: the side menu comes from the server, and the home feed shows the server's cards. */
	@Test
	public void launchShowsServerMenuAndHomeFeed() throws Exception {
		final MainActivity2 activity = AppDriver.launch(MainActivity2.class);
		final ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		AppDriver.waitFor("the server's menu", () -> AppDriver.hasServerMenu(menu));
		AppDriver.waitFor("the home feed", () -> MainFrag.newsadapter != null && MainFrag.newsarray.length() > 2);
		AppDriver.waitFor("the splash to go", () -> activity.findViewById(R.id.splashlayout).getVisibility() == View.GONE);
		AppDriver.settle();

		activity.findViewById(R.id.menu_btn).performClick();
		AppDriver.settle();
		assertTrue(menu.isShown());
		List<String> entries = texts(menu.getAdapter(), menu, R.id.cattext);
		System.out.println("Menu: " + entries);
		assertEquals("[HOME, NEWS, BLOG, COLUMN, FORUM, INBOX, BETV]", entries.toString());
		AppDriver.screenshot(activity, new File("target/screen-menu.png"));
		// The menu is closed before the second screenshot so that it shows the home feed alone.
		activity.closeMenu();
		AppDriver.settle();
		AppDriver.screenshot(activity, new File("target/screen.png"));
		StaggeredGridView grid = MainFrag.newsview.getRefreshableView();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View caption = grid.getChildAt(i).findViewById(R.id.Titletxt);
			if (caption != null) {
				System.out.println("Card: " + ((TextView) caption).getText());
			}
		}
	}

	/** Scrolling down loads the next page; pull-to-refresh loads the first page again. */
	@Test
	public void scrollLoadsMoreAndPullRefreshes() throws Exception {
		AppDriver.launch(MainActivity2.class);
		// The first page holds 22 entries. A swipe from 90% to 10% of the height scrolls toward
		// the end and loads 4 more, giving 26. A swipe the other way on the refresh wrapper, not
		// on its grid, reloads just the first 22.
		AppDriver.waitFor("the home feed", () -> MainFrag.newsadapter != null && MainFrag.newsarray.length() == 22);
		final StaggeredGridView grid = MainFrag.newsview.getRefreshableView();
		AppDriver.waitFor("the next page", () -> {
			AppDriver.swipe(grid, 0.9f, 0.1f);
			return MainFrag.newsarray.length() > 22;
		});
		AppDriver.settle();
		assertEquals(26, MainFrag.newsarray.length());
		AppDriver.waitFor("the refresh", () -> {
			AppDriver.swipe(MainFrag.newsview, 0.1f, 0.9f);
			return MainFrag.newsarray.length() == 22;
		});
	}
}
