// Small working replacement for the SimpleSideDrawer library: a left menu behind the activity's
// content. The constructor moves the activity's content (the children of android.R.id.content)
// into a holder, and puts the holder and a "behind" frame into this ViewGroup. openLeftSide()
// shows the behind frame and shifts the content right by 80% of the width, revealing the menu;
// closeLeftSide() shifts it back and hides the behind frame (GONE) so it takes no touches.
// While open, a tap on the strip of content still showing closes the drawer. No animation.
// Call it after setContentView.
package com.navdrawer;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends ViewGroup {

    private static final float DRAWER_FRACTION = 0.8f;

    private final Activity activity;
    private final FrameLayout behind;
    private final FrameLayout above;
    private boolean open;

    public SimpleSideDrawer(Activity activity) {
        super(activity);
        this.activity = activity;

        behind = new FrameLayout(activity);
        behind.setClickable(true); // taps on empty menu space must not reach the content
        behind.setVisibility(View.GONE);
        above = new FrameLayout(activity);

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child, child.getLayoutParams());
        }
        addView(behind);
        addView(above);
        content.addView(this, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout into the behind frame and returns it. */
    public View setLeftBehindContentView(int layoutId) {
        behind.removeAllViews();
        View menu = activity.getLayoutInflater().inflate(layoutId, behind, false);
        behind.addView(menu);
        return menu;
    }

    public void openLeftSide() {
        open = true;
        behind.setVisibility(View.VISIBLE);
        above.setTranslationX(drawerWidth(getWidth()));
    }

    public void closeLeftSide() {
        open = false;
        above.setTranslationX(0f);
        behind.setVisibility(View.GONE);
    }

    public void toggleLeftDrawer() {
        if (open) {
            closeLeftSide();
        } else {
            openLeftSide();
        }
    }

    public boolean isClosed() {
        return !open;
    }

    private int drawerWidth(int width) {
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return (int) (width * DRAWER_FRACTION);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
        behind.measure(MeasureSpec.makeMeasureSpec(drawerWidth(width), MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        above.layout(0, 0, width, height);
        behind.layout(0, 0, drawerWidth(width), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (open) {
            above.setTranslationX(drawerWidth(w));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While open, touches on the content strip are taken here (see onTouchEvent).
        return open && ev.getX() >= above.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!open) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            closeLeftSide();
        }
        return true;
    }
}
