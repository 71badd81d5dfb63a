/*
 * Tests MyScalableImageView with a 200x100 bitmap: how it fits the view, pinch zoom limits,
 * panning bounds and when a touch still counts as a click. Touch events are built by hand with one
 * pointer per x, y pair and sent straight to the view. The checks read the scale and translation
 * from the image matrix.
 */
package com.selbevo.iraqi_exc.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyScalableImageViewTest {
    private MyScalableImageView view;
    private int clicks;

    @Before
    public void setUp() {
        view = new MyScalableImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Counts clicks, so a tap can be told apart from a drag.
        view.setOnClickListener(v -> clicks++);
    }

    private void measure(int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Layout at the origin gives the view its size, so the fit can be computed.
        view.layout(0, 0, width, height);
    }

    /** Scale, then translation x and y, of the image matrix. */
    private float[] matrix() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return new float[] {values[Matrix.MSCALE_X], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    /** One event; xy holds x and y for each finger down. */
    private void touch(int action, float... xy) {
        // Example: touch(ACTION_MOVE, 10, 20, 30, 40) gives two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Two fingers on a horizontal line through y 200, spread from span 200 to each span given. */
    private void pinch(float... spans) {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index 1 is shifted into the action for the second finger, so the two fingers
        // start at x 100 and 300, a span of 200.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        for (float span : spans) {
            // Both fingers stay centred on x 200, exactly span apart.
            touch(MotionEvent.ACTION_MOVE, 200 - span / 2, 200, 200 + span / 2, 200);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 400, 200);
        touch(MotionEvent.ACTION_UP, 0, 200);
    }

    @Test
    public void fitsDrawableCentredAndRefitsWhenTheWidthChanges() {
        measure(600, 500);
        // The scale fills the width, 600/200 = 3, making the image 600x300, which is centred
        // (500-300)/2 = 100 down. At 500x500 the scale is 2.5 and the offset is (500-250)/2 = 125.
        assertArrayEquals(new float[] {3, 0, 100}, matrix(), 0.01f);
        measure(500, 500);
        assertArrayEquals(new float[] {2.5f, 0, 125}, matrix(), 0.01f);
    }

    @Test
    public void pinchZoomStaysBetweenOneAndMaxZoom() {
        measure(400, 400);
        pinch(240, 300);
        // The base scale is 400/200 = 2. Only span changes after the first move count, so 240 to
        // 300 multiplies it by 1.25, giving 2.5.
        assertEquals(2 * 300 / 240f, matrix()[0], 0.01f);
        pinch(240, 2400);
        // A tenfold spread stops at three times the base scale, 6.
        assertEquals(2 * 3, matrix()[0], 0.01f);
        pinch(2400, 240);
        // Shrinking stops at the base scale and brings back the fitted position 0, 100.
        assertArrayEquals(new float[] {2, 0, 100}, matrix(), 0.01f);
    }

    @Test
    public void dragPansOnlyWhileZoomedAndStopsAtTheEdges() {
        measure(400, 400);
        drag(200, 200, 100, 150);
        // At the base scale a drag does not move the image.
        assertArrayEquals(new float[] {2, 0, 100}, matrix(), 0.01f);

        pinch(240, 2400);
        float[] zoomed = matrix();
        drag(200, 200, 190, 195);
        // When zoomed, the image follows the finger: a move of -10, -5 shifts it by the same
        // amount.
        assertArrayEquals(new float[] {6, zoomed[1] - 10, zoomed[2] - 5}, matrix(), 0.01f);
        // The translation is clamped to 400-1200 = -800 and 400-600 = -200.
        drag(200, 200, -5000, -5000);
        // The 1200x600 image's right and bottom edges stop at the view's.
        assertArrayEquals(new float[] {6, -800, -200}, matrix(), 0.01f);
        drag(0, 0, 5000, 5000);
        // Dragging the other way stops the left and top edges at 0.
        assertArrayEquals(new float[] {6, 0, 0}, matrix(), 0.01f);
    }

    @Test
    public void tapClicksButMovingThreePixelsDoesNot() {
        measure(400, 400);
        // A 2-pixel move on each axis still clicks, but a 3-pixel move along x adds no click.
        drag(200, 200, 202, 198);
        assertEquals(1, clicks);
        drag(200, 200, 203, 200);
        assertEquals(1, clicks);
    }
}
