/*
 * An ImageView that fits its drawable into the view, then lets the user pinch-zoom between minZoom
 * and maxZoom and drag the zoomed image while keeping it inside the view. All transforms
 * accumulate in one Matrix. onMeasure sets the fitted base scale and the fitted content size,
 * ScaleListener multiplies the zoom, and the touch listener pans. clampTranslation corrects any
 * overscroll after each change. A tap that moves less than 3 pixels on each axis is reported
 * through performClick.
 */
package com.selbevo.iraqi_exc.tools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.logging.Logger;

public class MyScalableImageView extends ImageView {
    /**
     * Zoom relative to the fitted size; 1 means exactly fitted.
     */
    float currentZoom;
    float minZoom;
    float maxZoom;
    /**
     * 0 idle, 1 dragging with one finger, 2 pinch scaling.
     */
    int touchMode;
    PointF lastTouch;
    Matrix imageMatrix;
    int previousWidth, previousHeight;
    PointF startTouch;
    /**
     * Scratch buffer for Matrix.getValues, reused on every clamp.
     */
    float[] matrixValues;
    /**
     * Fitted drawable size at zoom 1, set only in onMeasure. Until then it is 0, so
     * axisTranslation blocks panning.
     */
    protected float contentWidth;
    protected float contentHeight;
    Context context;
    ScaleGestureDetector scaleDetector;
    int viewWidth, viewHeight;

    /**
     * Does not rescale the current image; the next onScale clamps against the new limit.
     */
    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Clamping also rewrites scaleFactor so the matrix lands exactly on the limit. For
            // example, currentZoom 2.5 with factor 1.4 gives 3.5, which is clamped to 3 with
            // scaleFactor 1.2.
            float zoom = currentZoom * scaleFactor;

            if (zoom > maxZoom) {
                zoom = maxZoom;
                scaleFactor = maxZoom / currentZoom;
            } else if (zoom < minZoom) {
                zoom = minZoom;
                scaleFactor = minZoom / currentZoom;
            }
            currentZoom = zoom;

            // If the content fits the view on either axis, scaling pivots on the view centre so
            // the image stays centred; otherwise it pivots on the fingers.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight)
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            else
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            clampTranslation();
            return true;
        }
    }

    private void initialize(Context ctx) {
        super.setClickable(true);
        context = ctx;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so onScaleBegin can switch touchMode to 2
                // and make ACTION_MOVE skip panning.
                scaleDetector.onTouchEvent(event);

                PointF currentTouch = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(currentTouch);
                        startTouch.set(lastTouch);
                        touchMode = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            float deltaX = currentTouch.x - lastTouch.x;
                            float deltaY = currentTouch.y - lastTouch.y;
                            deltaX = axisTranslation(deltaX, viewWidth, contentWidth * currentZoom);
                            deltaY = axisTranslation(deltaY, viewHeight, contentHeight * currentZoom);
                            imageMatrix.postTranslate(deltaX, deltaY);
                            clampTranslation();
                            // Deltas are measured from the previous move, not from the touch
                            // start, so each move pans incrementally.
                            lastTouch.set(currentTouch.x, currentTouch.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int clickDistanceX = (int) Math.abs(currentTouch.x - startTouch.x);
                        int clickDistanceY = (int) Math.abs(currentTouch.y - startTouch.y);
                        // Movement under 3 pixels on both axes between down and up counts as a
                        // click.
                        if (clickDistanceX < 3 && clickDistanceY < 3) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                }
                // The matrix is reapplied after every event, because postScale and postTranslate
                // only change the Matrix object.
                setImageMatrix(imageMatrix);
                invalidate();
                return true;
            }
        });
    }

    void clampTranslation() {
        // Reads the current translation and shifts it back by exactly the overscroll on each axis.
        imageMatrix.getValues(matrixValues);
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = computeOverscroll(
                translateX, viewWidth, contentWidth * currentZoom);
        float fixTransY = computeOverscroll(
                translateY, viewHeight, contentHeight * currentZoom);
        if (fixTransX != 0 || fixTransY != 0) {
            imageMatrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the shift needed to bring translation into range. With view 1000 and content 1500,
     * the range is [-500, 0], so 100 returns -100. With content 600, the range is [0, 400].
     */
    float computeOverscroll(float translation, float viewSize,
                            float contentSize) {
        float minBoundary;
        float maxBoundary;

        if (contentSize <= viewSize) {
            minBoundary = 0;
            maxBoundary = viewSize - contentSize;
        } else {
            minBoundary = viewSize - contentSize;
            maxBoundary = 0;
        }

        if (translation < minBoundary) return minBoundary - translation;
        if (translation > maxBoundary) return maxBoundary - translation;
        return 0;
    }

    float axisTranslation(float delta, float viewSize, float contentSize) {
        // Content that fits on this axis cannot be dragged along it.
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Refitting happens only when the size changes to a non-zero value, not on every measure
        // pass.
        if ((previousWidth != viewWidth || previousHeight != viewHeight)
                && viewWidth != 0 && viewHeight != 0) {
            previousHeight = viewHeight;
            previousWidth = viewWidth;

            // Fit the drawable into the view only while it is not zoomed
            if (currentZoom == 1) {
                Drawable d = getDrawable();
                if (d == null || d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0) {
                    // previousWidth and previousHeight are already updated here, so a drawable set
                    // later is fitted only after the next size change.
                    return;
                }
                int bmWidth = d.getIntrinsicWidth();
                int bmHeight = d.getIntrinsicHeight();

                // The smaller ratio fits the whole drawable. For example, view 1000x800 with
                // drawable 500x200 gives scale 2, content 1000x400, and 200 pixels of top and
                // bottom margin.
                float scaleX = (float) viewWidth / bmWidth;
                float scaleY = (float) viewHeight / bmHeight;
                float scale = Math.min(scaleX, scaleY);
                imageMatrix.setScale(scale, scale);

                float redundantXSpace = viewWidth - (scale * bmWidth);
                float redundantYSpace = viewHeight - (scale * bmHeight);
                float halfXSpace = redundantXSpace / 2;
                float halfYSpace = redundantYSpace / 2;
                imageMatrix.postTranslate(halfXSpace, halfYSpace);

                contentWidth = viewWidth
                        - 2 * halfXSpace;
                contentHeight = viewHeight
                        - 2 * halfYSpace;

                setImageMatrix(imageMatrix);
            }
            clampTranslation();
        }
    }

    public MyScalableImageView(Context context) {
        super(context);
        Logger.getLogger("[R8]")
                .severe("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.MyScalableImageView: void <init>(android.content.Context)");
        throw new RuntimeException("Shaking error: Missing method in com.selbevo.iraqi_exc.tools.MyScalableImageView: void <init>(android.content.Context)");
    }

    public MyScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults are set before initialize, which installs the listeners that read them.
        touchMode = 0;
        lastTouch = new PointF();
        startTouch = new PointF();
        minZoom = 1.0F;
        maxZoom = 3.0F;
        currentZoom = minZoom;
        initialize(context);
    }
}
