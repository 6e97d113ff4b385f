// Small working replacement for the GestureImageView library: an ImageView that zooms and pans.
// The image is first fitted into the view and centred; a pinch (ScaleGestureDetector) zooms it
// around the fingers between min-scale and max-scale times the fitted size, and a one-finger drag
// pans it while it is larger than the view. The optional layout attributes start-scale, min-scale
// and max-scale in the namespace http://schemas.polites.com/android are read here as multiples of
// the fitted size. redraw() fits the current image again.
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * All state lives in fitScale, zoom and the padding-relative offsets transX and transY: fitImage,
 * zoomBy and one-finger drags change them, then call applyMatrix, which clamps the offsets against
 * the padded view size before building the image matrix.
 */
public class GestureImageView extends ImageView {

    private static final String NS = "http://schemas.polites.com/android";

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;

    private float startScale = 1f;
    private float minScale = 1f;
    private float maxScale = 5f;

    private float fitScale = 1f;   // scale that fits the image into the view
    private float zoom = 1f;       // multiple of fitScale
    private float transX;
    private float transY;

    private int activePointerId = -1;
    private float lastX;
    private float lastY;

    public GestureImageView(Context context) {
        super(context);
        init(null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            startScale = readFloat(attrs, "start-scale", startScale);
            minScale = readFloat(attrs, "min-scale", minScale);
            maxScale = Math.max(minScale, readFloat(attrs, "max-scale", maxScale));
        }
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        fitImage();
    }

    private static float readFloat(AttributeSet attrs, String name, float fallback) {
        String value = attrs.getAttributeValue(NS, name);
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Fits the current image into the view again and redraws it. */
    public void redraw() {
        fitImage();
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (scaleDetector != null) { // not yet set while ImageView's constructor runs
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private int viewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        int vw = viewWidth();
        int vh = viewHeight();
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        fitScale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        zoom = clampZoom(startScale);
        transX = (vw - d.getIntrinsicWidth() * fitScale * zoom) / 2f;
        transY = (vh - d.getIntrinsicHeight() * fitScale * zoom) / 2f;
        applyMatrix();
    }

    private float clampZoom(float z) {
        return Math.max(minScale, Math.min(maxScale, z));
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = clampZoom(zoom * factor);
        float f = newZoom / zoom;
        float fx = focusX - getPaddingLeft();
        float fy = focusY - getPaddingTop();
        transX = fx - (fx - transX) * f;
        transY = fy - (fy - transY) * f;
        zoom = newZoom;
        applyMatrix();
    }

    /** Keeps the image covering the view where it can, centred where it is smaller; then draws. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float scale = fitScale * zoom;
        transX = limit(transX, d.getIntrinsicWidth() * scale, viewWidth());
        transY = limit(transY, d.getIntrinsicHeight() * scale, viewHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX + getPaddingLeft(), transY + getPaddingTop());
        setImageMatrix(matrix);
    }

    private static float limit(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2f;
        }
        return Math.max(viewSize - imageSize, Math.min(0f, trans));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                if (!scaleDetector.isInProgress()) {
                    transX += x - lastX;
                    transY += y - lastY;
                    applyMatrix();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == activePointerId) {
                    int other = index == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(other);
                    lastX = ev.getX(other);
                    lastY = ev.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            default:
                break;
        }
        return true;
    }
}
