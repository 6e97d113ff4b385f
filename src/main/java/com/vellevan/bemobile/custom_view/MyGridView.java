/*
 * Changes only how the height is measured: the width spec and any layout height other than
 * wrap_content go to GridView untouched.
 */
package com.vellevan.bemobile.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/*************************************
 * Grid View that, with a wrap_content
 * height, grows to show all its rows.
  ************************************/

public class MyGridView extends GridView
{
	public MyGridView(Context context)
	{
		super(context);
	}
	
	public MyGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int expandSpec;
		
		// MeasureSpec keeps its mode in the top two bits, so the size must fit in the remaining
		// 30. Integer.MAX_VALUE >> 2 fits, and AT_MOST with it lets GridView report the height of
		// every row.
		if (getLayoutParams().height == LayoutParams.WRAP_CONTENT)
			expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		else
			expandSpec = heightMeasureSpec;
		
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
