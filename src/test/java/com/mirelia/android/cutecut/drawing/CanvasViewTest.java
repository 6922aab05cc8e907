/*
 * Draws on a 200×200 CanvasView with real Android graphics and checks single pixels of the
 * resulting canvas image. Each stroke is a short drag of a down, two moves and an up, fed straight
 * into onTouchEvent with a 20 ms looper step after each event. The tests cover the pencil, the
 * rubber, and switching from the rubber to a shape tool.
 */
package com.mirelia.android.cutecut.drawing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {
    private CanvasView canvasView;

    @Before
    public void setUp() {
        canvasView = new CanvasView(RuntimeEnvironment.getApplication(),
                new Util.Rect(0, 0, 200, 200), new Util.Size(200, 200));
        canvasView.setColor(Color.RED);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Calls onTouchEvent directly, bypassing dispatch, and recycles the event once the call
        // returns.
        canvasView.onTouchEvent(event);
        event.recycle();
        // The 20 ms step lets any delayed redraw work run before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private int pixel(int x, int y) {
        return canvasView.canvasImage().getPixel(x, y);
    }

    @Test
    public void pencilColoursTheStrokeAndRubberClearsIt() {
        drag(20, 100, 180, 100);
        assertEquals(Color.RED, pixel(100, 100));
        // A point 80 pixels above the stroke stays untouched.
        assertEquals(Color.TRANSPARENT, pixel(100, 20));

        canvasView.setCurrentShapeById(R.integer.commandid_drawingtool_rubber);
        drag(20, 100, 180, 100);
        assertEquals(Color.TRANSPARENT, pixel(100, 100));
    }

    @Test
    public void shapeToolAfterRubberDrawsInColour() {
        canvasView.setCurrentShapeById(R.integer.commandid_drawingtool_rubber);
        canvasView.setCurrentShapeById(R.integer.commandid_drawingtool_rect2);
        drag(50, 50, 150, 150);
        // The rect drawn after the rubber paints red at its centre instead of clearing it, so the
        // rubber's erasing does not carry over to the next tool.
        assertEquals(Color.RED, pixel(100, 100));
    }
}
