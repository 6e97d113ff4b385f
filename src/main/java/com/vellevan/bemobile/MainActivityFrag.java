/*
 * Loads the main_frag layout and, only on a fresh start, adds a BlogFrag to the container. After a
 * restore, the fragment manager brings back the fragment that was already there.
 */
package com.vellevan.bemobile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

public class MainActivityFrag extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_frag);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragcontainer, new BlogFrag()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
