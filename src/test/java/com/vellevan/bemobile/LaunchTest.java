package com.vellevan.bemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The launcher starts with its header and a side menu that lists the default entries. */
	@Test
	public void startsWithHeaderAndDefaultMenu() {
		// an installed app always carries its signing certificate, which onCreate logs
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.signatures = new Signature[] { new Signature("0102") };
		MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(activity.findViewById(R.id.actionlin));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.actionlin).getVisibility());

		activity.findViewById(R.id.menu_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = (ListView) activity.findViewById(R.id.leftlist);
		assertTrue(menu.isShown());
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			entries.add(((TextView) row.findViewById(R.id.cattext)).getText().toString());
		}
		assertEquals("[NEWS, BLOG, FORUM, INBOX, PROFILE, MY FAVORITE, NOTICE]", entries.toString());
	}
}
