/*
 * Tests MainActivity's WebView version against the local portal: the start page and drawer menu
 * from the server, GCM device registration, menu taps that load a link and recolour the header,
 * Back handling, where links open, and the pre-site page. Each test starts the server and clears
 * back_pressed, and launch waits until the drawer holds the server's menu. loaded() reads the last
 * URL the shadowed WebView was asked to load, and page() fetches a URL over HTTP so a test can
 * check what the server serves there.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.PortalServer;
import portal.Store;

/** The web version, MainActivity: its WebView on the portal's mobile pages, side menu and pre-site page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLaunchTest {
	MainActivity activity;
	ListView menu;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		// back_pressed is static, so it is reset before each test so that no earlier Back press is
		// on record.
		ReflectionHelpers.setStaticField(MainActivity.class, "back_pressed", 0L);
	}

	void launch() {
		activity = AppDriver.launch(MainActivity.class);
		menu = (ListView) activity.findViewById(R.id.leftlist);
		// Waits until the drawer lists "BETV", the last entry of the server's menu.
		AppDriver.waitFor("the server's menu", () -> LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).contains("BETV"));
	}

	static String loaded() {
		// The WebView is a static field of MainActivity, read through its shadow.
		return shadowOf(MainActivity.webview).getLastLoadedUrl();
	}

	static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static int colour(int id, android.app.Activity a) {
		// The view's background must be a ColorDrawable for the cast to work.
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	/** The start: url_main in the WebView, the server's menu in the drawer (run by ./run.sh web). */
	@Test
	public void startLoadsMainPageAndServerMenu() throws Exception {
		launch();
		assertEquals(activity.getString(R.string.url_main), loaded());
		activity.findViewById(R.id.menu_btn).performClick();
		AppDriver.settle();
		assertTrue(menu.isShown());
		List<String> entries = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext);
		// The exact entries in the server's order.
		assertEquals("[HOME, NEWS, BLOG, COLUMN, FORUM, INBOX, BETV]", entries.toString());
		String version = ((TextView) activity.findViewById(R.id.txtver)).getText().toString();
		assertEquals("Android: BE1.0", version);
		System.out.println("Menu: " + entries + "  (" + version + ")");
		// Screenshots with the drawer open and then closed go to target/, and the printed lines
		// show what was loaded.
		AppDriver.screenshot(activity, new File("target/screen-menu.png"));
		activity.closeMenu();
		AppDriver.settle();
		AppDriver.screenshot(activity, new File("target/screen.png"));
		System.out.println("WebView: " + loaded());
		// Prints at most five bold texts from the page now loaded.
		Matcher m = Pattern.compile("<b>([^<]*)</b>").matcher(page(loaded()));
		for (int i = 0; i < 5 && m.find(); i++) {
			System.out.println("Page: " + m.group(1));
		}
	}

	/** After GCM registration the device is registered through url_register_device. */
	@Test
	public void startRegistersDevice() throws Exception {
		launch();
		// Registers with GCM, then waits until the server's device table holds that id with access
		// type "apps" and version "1.0"; the table is read under the store's lock.
		String regid = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(activity).register();
		AppDriver.waitFor("the device registration", () -> {
			synchronized (PortalServer.store().lock()) {
				Map<String, Object> d = PortalServer.store().find(Store.DEVICES, "device_token", regid);
				return d != null && "apps".equals(d.get("access_type")) && "1.0".equals(d.get("app_version"));
			}
		});
	}

	/** A menu tap loads the entry's link and colours the header and menu from the entry. */
	@Test
	public void menuTapLoadsLinkAndColoursHeader() throws Exception {
		launch();
		// Opens the drawer before the item tap.
		activity.callslide(null);
		int blog = LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).indexOf("BLOG");
		menu.performItemClick(null, blog, 0);
		AppDriver.settle();
		// The loaded URL is the entry's link on the portal, with access_type=apps.
		assertEquals(PortalServer.baseUrl() + "/mobile/blog/?access_type=apps", loaded());
		assertEquals(Color.rgb(184, 176, 139), colour(R.id.Bheader_bg, activity));
		assertEquals(Color.rgb(167, 162, 120), colour(R.id.Bmenu_btn_bg, activity));
		// The drawer closes after the tap.
		assertTrue(activity.mSlidingMenu.isClosed());
		assertTrue(page(loaded()).contains("<h1>Blogs</h1>"));
	}

	/** Back goes back in the WebView (default colours again); a second quick Back asks to exit. */
	@Test
	public void backGoesBackThenAsksToExit() throws Exception {
		launch();
		activity.callslide(null);
		// Position 2 is BLOG in the menu's order.
		menu.performItemClick(null, 2, 0);
		// the WebView's history of the two pages (Robolectric's WebView keeps none of its own)
		shadowOf(MainActivity.webview).pushEntryToHistory(activity.getString(R.string.url_main));
		shadowOf(MainActivity.webview).pushEntryToHistory(loaded());
		// With two pages in history, the first Back goes back once, restores the default header
		// colour and shows no dialog.
		activity.onBackPressed();
		assertEquals(1, shadowOf(MainActivity.webview).getGoBackInvocations());
		assertEquals(activity.getString(R.string.url_main), MainActivity.webview.getOriginalUrl());
		assertEquals(activity.getResources().getColor(R.color.DEFAULT_CONTENT), colour(R.id.Bheader_bg, activity));
		assertNull(ShadowDialog.getLatestDialog());

		// A second quick Back does not go back again (the count stays 1) but opens the exit
		// dialog; its positive button finishes the activity.
		activity.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, shadowOf(MainActivity.webview).getGoBackInvocations());
		assertEquals("Exit App", shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertTrue(activity.isFinishing());
	}

	/** Links in the server's pages stay in the WebView; links to other hosts open PopupActivity. */
	@Test
	public void serverLinksStayInsideOthersOpenPopup() throws Exception {
		launch();
		WebView web = MainActivity.webview;
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page(loaded()));
		assertTrue(m.find());
		// The href comes from HTML, so "&amp;" is turned back into "&".
		String link = m.group(1).replace("&amp;", "&");
		// A link on the server returns true and is loaded in the same WebView; no activity is
		// started.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, loaded());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A link to another host also returns true, but opens PopupActivity with that URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/sale"));
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("https://shop.example/sale", popup.getStringExtra("url"));
	}

	/** At the start the server's pre-site opens in PreSiteActivity, and its close control closes it. */
	@Test
	public void preSitePageOpensAndCloses() throws Exception {
		launch();
		// The pre-site request completes after start, so the test waits until some activity has
		// been started.
		AppDriver.waitFor("the pre-site page", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreSiteActivity.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra("url");
		assertEquals(PortalServer.baseUrl() + "/mobile/presite.php?id=1", url);
		assertTrue(page(url).contains("Win a spa day for two"));

		// Once set up, the pre-site activity loads the URL from its intent.
		PreSiteActivity presite = Robolectric.buildActivity(PreSiteActivity.class, intent).setup().get();
		assertEquals(url, shadowOf((WebView) presite.findViewById(R.id.presiteweb)).getLastLoadedUrl());
		presite.findViewById(R.id.presiteclose).performClick();
		assertTrue(presite.isFinishing());
	}

	/** No pre-site set to show: the start opens nothing. */
	@Test
	public void noPreSiteOpensNothing() throws Exception {
		synchronized (PortalServer.store().lock()) {
			// The pre-site row is changed under the store's lock.
			PortalServer.store().find("presites", "id", 1).put("show", "no");
		}
		assertEquals("{\"is_show\":\"no\",\"url\":\"\"}", AppDriver.api("mod=mobile.check_presite&access_type=apps"));
		launch();
		// The pause gives the start's pre-site check time to answer before the test asserts that
		// nothing was opened.
		Thread.sleep(2500);
		AppDriver.settle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
