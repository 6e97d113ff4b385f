/*
 * Shows a caller-supplied view as a title-less dialog pinned to the bottom of the screen and
 * stretched to its width, with the cancel text dismissing it. newInstance keeps the view in a
 * static field that onCreateView returns, so it must be called before showing, and the latest call
 * decides which view appears.
 */
package com.vellevan.bemobile;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogMenu extends DialogFragment {
	static View dmenu;
	public static DialogMenu newInstance(View dmenus) {
		DialogMenu df = new DialogMenu();
		dmenu=dmenus;
        return df;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature has to run before the dialog's content is set, which happens after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
		LinearLayout menulay=(LinearLayout)dmenu.findViewById(R.id.menulay);
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		// Setting the width in pixels from the display metrics makes the menu span the screen.
		menulay.getLayoutParams().width=screenWidth;
		getDialog().getWindow().setAttributes(wmlp);
		TextView btn_cancel=(TextView)dmenu.findViewById(R.id.txtcancelmenu);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				DialogMenu.this.dismiss();
			}
		});
		return dmenu;
	}
}
