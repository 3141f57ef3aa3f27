package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView in which the user frames a photo for cropping: pinch to zoom around the fingers,
 * drag with one finger to pan, double tap to zoom in or back out. The view's bounds (less its
 * padding) are the crop frame, and the photo always covers the frame, so the smallest zoom is a
 * centre crop. A new picture or a new view size starts again from the centre crop.
 * getVisibleImageRectNormalized tells which part of the picture the frame shows.
 */
public class ScaleImageView extends android.widget.ImageView {
    private static final float MAX_ZOOM = 4.0f;
    private static final float DOUBLE_TAP_ZOOM = 2.0f;

    private final Matrix matrix = new Matrix();
    private float minScale = 1.0f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    // kept on the UI thread after each change, read by the crop job on its own thread
    private volatile RectF visibleImageRect = new RectF(0, 0, 1, 1);

    public ScaleImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(),
                        detector.getFocusY() - getPaddingTop());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                keepFrameCovered();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > minScale * 1.01f) {
                    fitToFrame();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
                }
                return true;
            }
        });
    }

    /**
     * The part of the picture inside the crop frame, as fractions (0 to 1) of the picture's width
     * and height. Safe to call from any thread.
     */
    public RectF getVisibleImageRectNormalized() {
        return new RectF(visibleImageRect);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToFrame();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitToFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToFrame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private float frameWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float frameHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private boolean hasPictureAndFrame() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && frameWidth() > 0 && frameHeight() > 0;
    }

    /** The centre crop: the smallest zoom at which the picture covers the frame. */
    private void fitToFrame() {
        // the super constructor may set a picture before this object's fields exist
        if (matrix == null) {
            return;
        }
        if (!hasPictureAndFrame()) {
            visibleImageRect = new RectF(0, 0, 1, 1);
            return;
        }
        Drawable drawable = getDrawable();
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        minScale = Math.max(frameWidth() / dw, frameHeight() / dh);
        matrix.setScale(minScale, minScale);
        matrix.postTranslate((frameWidth() - dw * minScale) / 2, (frameHeight() - dh * minScale) / 2);
        applyMatrix();
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Zooms by factor around (focusX, focusY) in frame coordinates, within the zoom limits. */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (!hasPictureAndFrame()) {
            return;
        }
        float scale = getScale();
        float newScale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * factor));
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        keepFrameCovered();
    }

    /** Moves the picture back so that no part of the frame is left uncovered. */
    private void keepFrameCovered() {
        if (!hasPictureAndFrame()) {
            return;
        }
        Drawable drawable = getDrawable();
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(picture);
        float dx = 0;
        float dy = 0;
        if (picture.left > 0) {
            dx = -picture.left;
        } else if (picture.right < frameWidth()) {
            dx = frameWidth() - picture.right;
        }
        if (picture.top > 0) {
            dy = -picture.top;
        } else if (picture.bottom < frameHeight()) {
            dy = frameHeight() - picture.bottom;
        }
        matrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private void applyMatrix() {
        setImageMatrix(matrix);
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return;
        }
        Drawable drawable = getDrawable();
        RectF visible = new RectF(0, 0, frameWidth(), frameHeight());
        inverse.mapRect(visible);
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        visibleImageRect = new RectF(Math.max(0, visible.left / dw), Math.max(0, visible.top / dh),
                Math.min(1, visible.right / dw), Math.min(1, visible.bottom / dh));
    }
}
