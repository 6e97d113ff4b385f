/*
 * SeekBar that keeps its own reference to the thumb drawable last passed to setThumb and hands it
 * out through getSeekBarThumb.
 */
package com.vellevan.bemobile.custom_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar
{
	Drawable mThumb;

	public MySeekBar(Context context)
	{
		super(context);
	}
	
	public MySeekBar(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public MySeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs, defStyle);
	}
	
	@Override
	public void setThumb(Drawable thumb)
	{
		super.setThumb(thumb);
		// mThumb has no initializer, so a value stored here while the superclass constructor runs
		// is not wiped when this class's fields are set up.
		mThumb = thumb;
	}
	
	public Drawable getSeekBarThumb()
	{
		return mThumb;
	}
	
}
