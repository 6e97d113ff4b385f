package com.vellevan.bemobile.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh around a StaggeredGridView, for the news, blog, column and home grids. The
 * layouts give this wrapper the id @android:id/list; the grid inside gets an id of its own.
 */
public class cusstagg extends PullToRefreshBase<StaggeredGridView> {

	public cusstagg(Context context) {
		super(context);
	}

	public cusstagg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
		// attrs carry the grid's settings (column count, margins) from the layout, and also the
		// wrapper's id: the grid must not keep that id, or findViewById and the saved view state
		// of the two would clash.
		StaggeredGridView gv = new StaggeredGridView(context, attrs);
		gv.setId(com.handmark.pulltorefresh.library.R.id.gridview);
		return gv;
	}

	/**
	 * Ready when the grid is empty or its first row is shown from its top.
	 */
	@Override
	protected boolean isReadyForPullStart() {
		StaggeredGridView gv = getRefreshableView();
		Adapter adapter = gv.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (gv.getFirstVisiblePosition() == 0) {
			View first = gv.getChildAt(0);
			if (first != null) {
				return first.getTop() >= gv.getPaddingTop();
			}
		}
		return false;
	}

	/**
	 * Ready when the grid is empty or its last item is shown to its bottom.
	 */
	@Override
	protected boolean isReadyForPullEnd() {
		StaggeredGridView gv = getRefreshableView();
		Adapter adapter = gv.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int lastItemPosition = gv.getCount() - 1;
		int lastVisiblePosition = gv.getLastVisiblePosition();
		if (lastVisiblePosition >= lastItemPosition) {
			View last = gv.getChildAt(lastVisiblePosition - gv.getFirstVisiblePosition());
			if (last != null) {
				return last.getBottom() <= gv.getHeight() - gv.getPaddingBottom();
			}
		}
		return false;
	}
}
