package com.vellevan.bemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import portal.PortalServer;

/** Drives the app as a user would: against the portal replacement, with the main looper running. */
final class AppDriver {
	private AppDriver() {
	}

	/** Starts the portal replacement (unless run.sh already did) and puts its data back to the seed. */
	static void startServer() throws Exception {
		try {
			PortalServer.start(PortalServer.DEFAULT_PORT);
		} catch (BindException e) {
			return; // run.sh started it
		}
		PortalServer.reset();
	}

	/** Logs the given seeded user in as a past login would have: the stored token, id and nickname. */
	static String logIn(long uid) {
		String token = PortalServer.store().issueToken(uid);
		RuntimeEnvironment.getApplication().getSharedPreferences("userprofile", 0).edit()
				.putString("userid", String.valueOf(uid)).putString("token", token)
				.putString("nickname", PortalServer.store().nickname(uid)).commit();
		return token;
	}

	/** A GET to the portal replacement, as the app sends it. */
	static String api(String query) throws Exception {
		URL url = new URL("http://localhost:" + PortalServer.DEFAULT_PORT + "/api.php?" + query);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static <T extends Activity> T launch(Class<T> type) {
		// a new process: the statics that a launch fills start empty again
		MainActivity2.devicetoken = "";
		MainActivity2.postparam = "";
		MainActivity2.main_next = "";
		// the last test's window stays attached: its grid must not lay out over the emptied feed
		if (MainFrag.newsview != null) {
			MainFrag.newsview.getRefreshableView().setAdapter(null);
		}
		MainFrag.newsarray = new JSONArray();
		// an installed app always carries its signing certificate, which MainActivity2 logs
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.signatures = new Signature[] { new Signature("0102") };
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Whether the side menu holds the server's entries yet (the defaults have as many rows). */
	static boolean hasServerMenu(ListView menu) {
		return LaunchTest.texts(menu.getAdapter(), menu, R.id.cattext).contains("BETV");
	}

	/** Runs the main looper (and its clock) until the condition holds, for up to 20 s of real time. */
	static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				// not there yet
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Drags a finger along the view from one height to another (fractions of its height). */
	static void swipe(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() * from;
		float step = view.getHeight() * (to - from) / 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
		settle();
	}

	/** Saves what the activity's window shows as a PNG. */
	static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
