package com.vellevan.bemobile;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Placeholder that URLImageParser hands to Html at once. Draws nothing until the downloaded
 * image is put into drawable.
 */
public class URLDrawable extends BitmapDrawable {

	protected Drawable drawable;

	@SuppressWarnings("deprecation")
	public URLDrawable() {
		super();
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}
}
