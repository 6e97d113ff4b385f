/*
 * Checks logging in, logging out, password reset, sign-up and the Facebook button of MainActivity2
 * against a local portal server. Each test starts the server, but the activity is started by
 * launch, so a test can log a user in through AppDriver before the app starts. Outcomes are
 * checked in three places: the "userprofile" preferences (userid, token), the static
 * MainActivity2.devicetoken, and the server's store (tokens, password_resets, users). offline
 * stops the server around one tap and restarts it afterwards, so later steps of the same test
 * reach it again.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import portal.PortalServer;
import portal.Store;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		// Only the server starts here; each test calls launch itself, after any setup that has to
		// come before the app starts.
		AppDriver.startServer();
	}

	void launch() {
		activity = AppDriver.launch(MainActivity2.class);
		AppDriver.waitFor("the home page", () -> page() instanceof MainFrag);
	}

	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragcontainer);
	}

	SharedPreferences prefs() {
		// The preferences file in which the app keeps the login; mode 0 is private.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userprofile", 0);
	}

	/** Taps the drawer's profile icon. */
	void tapProfileIcon() {
		activity.findViewById(R.id.profileicon).performClick();
		AppDriver.settle();
	}

	/** Taps the view of the current page that shows this text. */
	void tap(String text) {
		ArrayList<View> found = new ArrayList<View>();
		page().getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// The first view showing the text is tapped; if no view shows it, get(0) throws
		// IndexOutOfBoundsException.
		found.get(0).performClick();
		AppDriver.settle();
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	int avatarWidth() {
		// The bitmap's width tells which image the icon shows; the drawable has to be a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profileicon)).getDrawable()).getBitmap().getWidth();
	}

	/** A tap while the portal can't be reached: the dialog closes and a toast says what failed. */
	void offline(Runnable tap, String toast) throws Exception {
		// With the server stopped, the request the tap starts cannot connect.
		PortalServer.stop();
		try {
			tap.run();
			// Waits for the exact toast text; the latest dialog must then no longer be showing.
			AppDriver.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// The restart in finally brings the server back even when an assertion above fails.
			PortalServer.start(PortalServer.DEFAULT_PORT);
		}
	}

	@Test
	public void logInOpensOwnProfile() throws Exception {
		launch();
		tapProfileIcon();
		assertTrue(page() instanceof LoginFrag);
		type(R.id.loginuser, "alice");
		type(R.id.loginpassword, "alice123");
		tap("LOGIN");
		AppDriver.waitFor("the own profile", () -> page() instanceof ProfileFrag);
		// alice is uid 1; the saved token maps back to uid 1 on the server, and the same token is
		// copied into devicetoken.
		assertEquals("1", prefs().getString("userid", ""));
		assertEquals(1L, (long) PortalServer.store().uidForToken(prefs().getString("token", "")));
		assertEquals(prefs().getString("token", ""), MainActivity2.devicetoken);
		assertEquals("Alice Chan", ((TextView) activity.findViewById(R.id.menuusername)).getText().toString());
		// The avatar arrives later, so the test waits until the icon's bitmap is 120 pixels wide.
		AppDriver.waitFor("the avatar", () -> avatarWidth() == 120); // the server's picture; the placeholders are 96
	}

	@Test
	public void wrongPasswordOrEmptyFieldKeepsUserLoggedOut() throws Exception {
		launch();
		tapProfileIcon();
		type(R.id.loginuser, "alice");
		type(R.id.loginpassword, "wrong");
		((EditText) activity.findViewById(R.id.loginpassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The DONE action on the password field submits the login just as the button does.
		AppDriver.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().equals("Login failed. Invalid username or password."));
		type(R.id.loginpassword, "");
		tap("LOGIN");
		// With the password empty, the app gives a different message from a wrong password.
		AppDriver.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().equals("Login failed. Please enter your username and password."));
		type(R.id.loginpassword, "alice123");
		// The right pair, but the server is down.
		offline(() -> tap("LOGIN"), "Login failed.");
		assertTrue(page() instanceof LoginFrag);
		assertEquals("", prefs().getString("userid", ""));
		assertEquals("", MainActivity2.devicetoken);
		// None of the three failed attempts left a login: no user id, no device token, and no
		// token issued on the server.
		assertTrue(PortalServer.store().tokens().isEmpty());
	}

	@Test
	public void logOutClearsLoginAndFeedPaging() throws Exception {
		// The user is logged in as uid 2 before launch, so the app starts signed in with the
		// returned token.
		String token = AppDriver.logIn(2);
		launch();
		tapProfileIcon();
		assertTrue(page() instanceof ProfileFrag);
		// Non-zero offsets make the logout's reset visible.
		NewsFrag.alloffset = BlogFrag.suboffset = ColumnFrag.alloffset = 30;
		// A logout that cannot reach the server leaves the user logged in.
		offline(() -> activity.findViewById(R.id.btnlogout).performClick(), "Logout failed.");
		assertEquals("2", prefs().getString("userid", ""));
		activity.findViewById(R.id.btnlogout).performClick();
		AppDriver.waitFor("the logout", () -> prefs().getString("userid", "").isEmpty() && !(page() instanceof ProfileFrag));
		// After a real logout the server no longer knows the token.
		assertEquals(null, PortalServer.store().uidForToken(token));
		assertEquals("", MainActivity2.devicetoken);
		assertEquals("", ((TextView) activity.findViewById(R.id.menuusername)).getText().toString());
		// The profile icon shows the reglog drawable again.
		assertEquals(R.drawable.reglog, shadowOf(((ImageView) activity.findViewById(R.id.profileicon)).getDrawable()).getCreatedFromResId());
		// The three paging offsets add up to 0 again after the logout.
		assertEquals(0, NewsFrag.alloffset + BlogFrag.suboffset + ColumnFrag.alloffset);
	}

	@Test
	public void forgottenPasswordNeedsAKnownPair() throws Exception {
		launch();
		tapProfileIcon();
		tap("Forgot password?");
		assertTrue(page() instanceof ForgetFrag);
		type(R.id.forgotuser, "alice");
		// alice's user name paired with another user's email, which must be refused.
		type(R.id.forgoremail, "bella@example.com");
		// First tried offline, then online, where the server refuses the pair and the page stays.
		offline(() -> activity.findViewById(R.id.forsub).performClick(), "Password reset failed.");
		activity.findViewById(R.id.forsub).performClick();
		AppDriver.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().contains("do not match"));
		assertTrue(page() instanceof ForgetFrag);
		type(R.id.forgoremail, "alice@example.com");
		activity.findViewById(R.id.forsub).performClick();
		AppDriver.waitFor("the login screen", () -> page() instanceof LoginFrag);
		// Exactly one reset row, for uid 1, so neither the offline try nor the mismatched one
		// stored a reset.
		assertEquals(1, PortalServer.store().table("password_resets").size());
		assertEquals(1L, Store.num(PortalServer.store().table("password_resets").get(0), "uid", 0));
	}

	@Test
	public void signUpLogsTheNewUserIn() throws Exception {
		launch();
		tapProfileIcon();
		tap("Sign up");
		// Sign up starts PopupActivity on the form's URL instead of opening a fragment.
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		String url = popup.getStringExtra("url");
		assertTrue(get(url).contains("name=\"username\""));
		// setup takes the popup through create, start and resume with the intent it was started
		// with.
		ActivityController<PopupActivity> controller = Robolectric.buildActivity(PopupActivity.class, popup).setup();

		// the WebView submits the form; the answer page's script calls the bridge
		String answer = post(url, "username=newbie&nickname=New+Bee&email=newbie%40example.com&password=pa%25ss+1");
		// In the form, %40 is "@", %25 is "%" and "+" is a space, so the answer passes the decoded
		// password "pa%ss 1" to the bridge.
		assertTrue(answer, answer.contains("Android.setUserInfo(\"newbie\",\"pa%ss 1\")"));
		Map<String, Object> user = PortalServer.store().find(Store.USERS, "username", "newbie");
		assertEquals("New Bee", Store.str(user, "nickname"));
		((Logininterface) shadowOf(controller.get().webView).getJavascriptInterface("Android")).setUserInfo("newbie", "pa%ss 1");
		// Robolectric's WebView runs no JavaScript, so the line above calls the "Android" bridge
		// itself; the popup is then closed and taken through pause, stop and destroy.
		controller.get().findViewById(R.id.popupclose).performClick();
		controller.pause().stop().destroy();

		AppDriver.waitFor("the new user's profile", () -> page() instanceof ProfileFrag);
		// The saved user id is the new user's uid from the store.
		assertEquals(Store.str(user, "uid"), prefs().getString("userid", ""));
		assertEquals("New Bee", ((TextView) activity.findViewById(R.id.menuusername)).getText().toString());
	}

	@Test
	public void facebookButtonOnlyReportsItsError() throws Exception {
		launch();
		tapProfileIcon();
		activity.findViewById(R.id.authButton).performClick();
		AppDriver.settle();
		// Facebook sign-in is not available, so the button only logs the error under "emplogfb",
		// and the page and the login stay as they were.
		assertTrue(ShadowLog.getLogsForTag("emplogfb").get(0).msg.contains("not available"));
		assertTrue(page() instanceof LoginFrag);
		assertEquals("", prefs().getString("userid", ""));
	}

	static String get(String url) throws Exception {
		// Reads the whole response body as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A form POST, as a WebView sends one. */
	static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes the request a POST that carries the form as its body.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// For an error status, getInputStream throws an IOException instead of returning the body.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
