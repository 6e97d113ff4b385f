/*
 * Robolectric tests drive the blog composer against the local portal server, then check both the
 * screens and the server's stored blog rows. Each test logs in and reaches the composer either
 * from the blog page (composeFromBlogPage) or from the own profile (openOwnBlogs). It then hands
 * the post body to the fragment by calling getcon or getcondraft itself. Steps share the statics
 * of NewBlogpreviewFrag (pickeryear, content, cbstring, newblogtitle, progress). Results are
 * confirmed through PortalServer.store() and AppDriver.api, by status, dateline and which listing
 * shows the post.
 */
package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import portal.PortalServer;
import portal.Store;

/** The blog composer: the editor, publishing, drafts and editing a post. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NewBlogTest {
	/**
	 * Set by composeFromBlogPage or openOwnBlogs; page() reads it, so one of them must run first.
	 */
	MainActivity2 activity;

	@Before
	public void server() throws Exception {
		AppDriver.startServer();
		BlogTest.reset();
		// pickeryear is a static that outlives a test; zeroing it lets the later waits for a
		// positive value tell when this test's composer has its server time.
		NewBlogpreviewFrag.pickeryear = 0;
	}

	/**
	 * The fragment now on screen, as BlogTest finds it for this activity.
	 */
	Fragment page() {
		return BlogTest.page(activity);
	}

	/**
	 * Opens BLOG, taps compose and waits for both the server time and the preview, so the returned
	 * fragment is ready for publishing.
	 */
	NewBlogpreviewFrag composeFromBlogPage() {
		activity = BlogTest.open("BLOG");
		// More than two entries means index 2 exists, which is where publishKeepsTheChosenDate
		// later looks for the new post.
		AppDriver.waitFor("the blogs", () -> BlogFrag.blogarray.length() > 2);
		activity.findViewById(R.id.btncompose).performClick();
		AppDriver.settle();
		AppDriver.waitFor("the server time", () -> NewBlogpreviewFrag.pickeryear > 0);
		previewLoaded();
		return (NewBlogpreviewFrag) page();
	}

	/** The preview page has loaded, as the WebView reports it: publishing is open. */
	static void previewLoaded() {
		// The content is handed to the WebView through loadDataWithBaseURL; a non-null last load
		// shows the preview HTML has been set.
		AppDriver.waitFor("the preview", () -> shadowOf(NewBlogpreviewFrag.content).getLastLoadDataWithBaseURL() != null);
		// The Robolectric WebView does not run the page, so onPageFinished is fired by hand to get
		// the state that follows a finished load.
		shadowOf(NewBlogpreviewFrag.content).getWebViewClient().onPageFinished(NewBlogpreviewFrag.content, null);
	}

	/** Opens the own profile on its blogs. */
	void openOwnBlogs() {
		activity = AppDriver.launch(MainActivity2.class);
		AppDriver.waitFor("the home feed", () -> MainFrag.newsarray.length() > 2);
		activity.findViewById(R.id.profileicon).performClick();
		// Waits for the view too, because the next line reaches into it.
		AppDriver.waitFor("the profile", () -> page() instanceof ProfileFrag && page().getView() != null);
		page().getView().findViewById(R.id.btnblog).performClick();
		AppDriver.waitFor("the own blogs", () -> ProfileFrag.profileblogarray.length() > 0);
	}

	/**
	 * Reads the stored row straight from the server's store by its title, not through the app.
	 */
	static Map<String, Object> blog(String title) {
		return PortalServer.store().find(Store.BLOGS, "title", title);
	}

	/**
	 * A 1000x500 bitmap compressed losslessly to PNG, built fresh on each call so every use has
	 * its own bytes.
	 */
	static byte[] png() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void editInNewBlogFragAndBack() throws Exception {
		AppDriver.logIn(1);
		composeFromBlogPage();
		// a tap on the preview opens the editor
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart make a tap on the preview.
		NewBlogpreviewFrag.content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		NewBlogpreviewFrag.content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppDriver.settle();
		assertTrue(page() instanceof NewBlogFrag);
		assertTrue(activity.findViewById(R.id.txtback).isShown());
		NewBlogFrag.newblogedit.setText("My spring nails");

		// a picture from the gallery, then one from the camera
		activity.findViewById(R.id.newblogphoto).performClick();
		// The gallery button starts an ACTION_PICK intent; the test answers it by registering
		// content for a URI and delivering that URI as the result.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The server numbers uploads in turn, so the gallery picture becomes 1.jpg and the camera
		// picture next becomes 2.jpg.
		AppDriver.waitFor("the first picture", () -> Html.toHtml(NewBlogFrag.newblogedit.getText()).contains("<img src=\"/data/attachment/app/1.jpg\">"));
		activity.findViewById(R.id.newblogcamera).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		// The camera is given the FileProvider URI to write to; NewBlogFrag.photo is the file
		// behind it.
		assertEquals("content://com.vellevan.bemobile.fileprovider/pictures/newblog.jpg", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		try (FileOutputStream out = new FileOutputStream(NewBlogFrag.photo)) {
			out.write(png());
		}
		// The result carries no data, as a camera writing to EXTRA_OUTPUT returns; the picture is
		// read from the file written just above.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		AppDriver.waitFor("the second picture", () -> Html.toHtml(NewBlogFrag.newblogedit.getText()).contains("app/2.jpg"));

		activity.findViewById(R.id.txtback).performClick();
		AppDriver.settle();
		assertTrue(page() instanceof NewBlogpreviewFrag);
		// cbstring holds the editor's HTML carried back, which must have the text and both
		// pictures.
		String html = NewBlogpreviewFrag.cbstring;
		assertTrue(html, html.contains("My spring nails") && html.contains("app/1.jpg") && html.contains("app/2.jpg"));
		AppDriver.waitFor("the preview", () -> shadowOf(NewBlogpreviewFrag.content).getLastLoadDataWithBaseURL() != null
				&& shadowOf(NewBlogpreviewFrag.content).getLastLoadDataWithBaseURL().data.contains(html));
		// The reloaded preview page also carries the preview script object besides the post HTML.
		assertTrue(shadowOf(NewBlogpreviewFrag.content).getLastLoadDataWithBaseURL().data.contains("preview={get_content:"));
	}

	@Test
	public void publishKeepsTheChosenDate() throws Exception {
		AppDriver.logIn(1);
		NewBlogpreviewFrag preview = composeFromBlogPage();
		// without a title the server refuses, and the "Publishing..." dialog goes
		activity.findViewById(R.id.txtpublish).performClick();
		preview.getcon("<p>Soft lilac and butter yellow.</p>");
		AppDriver.waitFor("the refusal", () -> "Please enter a title.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(NewBlogpreviewFrag.progress.isShowing());

		NewBlogpreviewFrag.newblogtitle.setText("Spring nail colours");
		preview.getView().findViewById(R.id.postdatetxt).performClick();
		// DatePicker months count from zero, so 11 is December, shown as 2024-12-20.
		ShadowDialog.getLatestDialog().<DatePicker>findViewById(R.id.datePicker1).updateDate(2024, 11, 20);
		TimePicker time = ShadowDialog.getLatestDialog().findViewById(R.id.timePicker1);
		time.setHour(9);
		time.setMinute(30);
		ShadowDialog.getLatestDialog().findViewById(R.id.donebtn).performClick();
		// The field shows the choice as year-month-day hours:minutes:seconds.
		assertEquals("2024-12-20 09:30:00", ((TextView) preview.getView().findViewById(R.id.postdatetxt)).getText().toString());
		activity.findViewById(R.id.txtpublish).performClick();
		preview.getcon("<p>Soft lilac and butter yellow.</p>");
		AppDriver.waitFor("the blog page", () -> page() instanceof BlogFrag);

		Map<String, Object> post = blog("Spring nail colours");
		Calendar chosen = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so the set time is exactly 09:30:00
		// in the default time zone.
		chosen.clear();
		chosen.set(2024, 11, 20, 9, 30, 0);
		// dateline is kept in seconds, hence the division by 1000.
		assertEquals(chosen.getTimeInMillis() / 1000, Store.num(post, "dateline", 0));
		// A published post is stored with status 0; the draft tests expect 22.
		assertEquals(0, Store.num(post, "status", -1));
		assertEquals("<p>Soft lilac and butter yellow.</p>", Store.str(post, "content"));
		String aid = Store.str(post, "aid");
		// Refreshes the blog list until index 2 holds the new post.
		BlogTest.refresh(BlogFrag.blogview, () -> BlogFrag.blogarray.getJSONObject(2).getString("aid").equals(aid));
		// The user's post listing by uid includes it.
		assertTrue(AppDriver.api("mod=user.get_blogs_by_token&uid=1").contains("\"aid\":" + aid));
	}

	@Test
	public void saveDraftFromTheBlogPage() throws Exception {
		String token = AppDriver.logIn(1);
		NewBlogpreviewFrag preview = composeFromBlogPage();
		// a title of spaces is refused: the "Saving draft..." dialog goes, the page stays
		NewBlogpreviewFrag.newblogtitle.setText("  ");
		activity.findViewById(R.id.savemenubtn).performClick();
		// Saving a draft first asks for confirmation; the positive button goes on to save.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		preview.getcondraft("<p>Soft lilac.</p>");
		AppDriver.waitFor("the refusal", () -> "Please enter a title.".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog here is the "Saving draft..." one, which must have closed after the
		// refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(page() instanceof NewBlogpreviewFrag);
		NewBlogpreviewFrag.newblogtitle.setText("Lilac again");
		activity.findViewById(R.id.savemenubtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		preview.getcondraft("<p>Soft lilac.</p>");
		AppDriver.waitFor("the blog page", () -> page() instanceof BlogFrag);
		// 22 is the draft status, against 0 for a published post.
		assertEquals(22, Store.num(blog("Lilac again"), "status", -1));
		// draft=yes with the user's token lists drafts, and the new one is among them.
		assertTrue(AppDriver.api("mod=user.get_blogs_by_token&draft=yes&token=" + token).contains("\"aid\":" + Store.str(blog("Lilac again"), "aid")));
	}

	@Test
	public void saveDraftFromTheProfile() throws Exception {
		String token = AppDriver.logIn(1);
		openOwnBlogs();
		page().getView().findViewById(R.id.newblogbtn).performClick();
		AppDriver.settle();
		NewBlogpreviewFrag preview = (NewBlogpreviewFrag) page();
		AppDriver.waitFor("the server time", () -> NewBlogpreviewFrag.pickeryear > 0);
		// The row count before saving, to show a refused draft adds no row.
		int blogs = PortalServer.store().table(Store.BLOGS).size();

		// a draft without a title is not saved
		activity.findViewById(R.id.savemenubtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		preview.getcondraft("<p>Ideas for spring.</p>");
		AppDriver.settle();
		assertEquals(blogs, PortalServer.store().table(Store.BLOGS).size());
		assertTrue(page() instanceof NewBlogpreviewFrag);

		// Back asks whether to save; "Yes" saves the draft and goes back one page, to the profile
		NewBlogpreviewFrag.newblogtitle.setText("Spring ideas");
		// Back here asks whether to save the draft before leaving.
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		preview.getcondraft("<p>Ideas for spring.</p>");
		AppDriver.waitFor("the profile", () -> page() instanceof ProfileFrag);
		AppDriver.settle();
		// Checked again after settling so the page is still the profile, showing back went one
		// page only.
		assertTrue(page() instanceof ProfileFrag);
		String aid = Store.str(blog("Spring ideas"), "aid");
		assertEquals(22, Store.num(blog("Spring ideas"), "status", -1));
		// dated by the server's clock, to the minute
		assertTrue(Math.abs(Store.num(blog("Spring ideas"), "dateline", 0) - Store.now()) < 120);
		assertTrue(AppDriver.api("mod=user.get_blogs_by_token&draft=yes&token=" + token).contains("\"aid\":" + aid));
		// A draft is absent from the published listing and from the grid feed.
		assertFalse(AppDriver.api("mod=user.get_blogs_by_token&token=" + token).contains("\"aid\":" + aid));
		assertFalse(AppDriver.api("mod=blogazine.get_more_grids&limit=50").contains("\"aid\":" + aid));
	}

	@Test
	public void editedPostKeepsTheChosenDateThroughTheEditor() throws Exception {
		AppDriver.logIn(1);
		openOwnBlogs();
		ListView list = (ListView) page().getView().findViewById(R.id.profilelist);
		// Child 0 of the list is its header, so child 1 is the first post's row.
		AppDriver.waitFor("the edit button", () -> list.getChildAt(1).findViewById(R.id.editblogbtn).isShown());
		list.getChildAt(1).findViewById(R.id.editblogbtn).performClick();
		AppDriver.settle();
		page().getView().findViewById(R.id.postdatetxt).performClick();
		ShadowDialog.getLatestDialog().<DatePicker>findViewById(R.id.datePicker1).updateDate(2024, 11, 20);
		ShadowDialog.getLatestDialog().findViewById(R.id.donebtn).performClick();
		String chosen = ((TextView) page().getView().findViewById(R.id.postdatetxt)).getText().toString();
		// Only the date was set, so the time part is whatever the post already had.
		assertTrue(chosen, chosen.startsWith("2024-12-20 "));
		long t = SystemClock.uptimeMillis();
		NewBlogpreviewFrag.content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		NewBlogpreviewFrag.content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppDriver.settle();
		activity.findViewById(R.id.txtback).performClick();
		AppDriver.settle();
		// The chosen date survives a trip into the editor and back.
		assertEquals(chosen, ((TextView) page().getView().findViewById(R.id.postdatetxt)).getText().toString());
	}

	@Test
	public void editAPostInPlace() throws Exception {
		AppDriver.logIn(1);
		openOwnBlogs();
		String aid = ProfileFrag.profileblogarray.getJSONObject(0).getString("aid");
		long dateline = ProfileFrag.profileblogarray.getJSONObject(0).getLong("dateline");
		ListView list = (ListView) page().getView().findViewById(R.id.profilelist);
		AppDriver.waitFor("the edit button", () -> list.getChildAt(1).findViewById(R.id.editblogbtn).isShown());
		list.getChildAt(1).findViewById(R.id.editblogbtn).performClick(); // the first row, after the header
		AppDriver.settle();
		NewBlogpreviewFrag preview = (NewBlogpreviewFrag) page();
		// Editing fills the title field from the post being edited.
		assertEquals(ProfileFrag.profileblogarray.getJSONObject(0).getString("title"), NewBlogpreviewFrag.newblogtitle.getText().toString());
		int blogs = PortalServer.store().table(Store.BLOGS).size();

		previewLoaded();
		NewBlogpreviewFrag.newblogtitle.setText("My make-up routine, updated");
		activity.findViewById(R.id.txtpublish).performClick();
		// cbstring is the post's current body, so the new paragraph is appended to it.
		preview.getcon(NewBlogpreviewFrag.cbstring + "<p>Now with SPF.</p>");
		AppDriver.waitFor("the profile", () -> page() instanceof ProfileFrag);

		Map<String, Object> post = PortalServer.store().find(Store.BLOGS, "aid", aid);
		assertEquals("My make-up routine, updated", Store.str(post, "title"));
		assertTrue(Store.str(post, "content").endsWith("<p>Now with SPF.</p>"));
		assertEquals(dateline, Store.num(post, "dateline", 0)); // the post keeps its date
		// Editing updates the existing row; the table gains none.
		assertEquals(blogs, PortalServer.store().table(Store.BLOGS).size());
	}
}
