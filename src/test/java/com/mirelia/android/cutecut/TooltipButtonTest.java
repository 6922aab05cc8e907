/*
 * Tests the timing and placement of the tooltip a TooltipButton shows. A press held for 250 ms
 * shows the label above the button and release hides it, while an early release shows nothing. A
 * new press after a tap starts its own delay, and an outside touch that closes a forced tooltip is
 * swallowed. The button sits centred in an 80×80 frame; helpers find the label by its text and
 * send events straight to a view, idling the main looper so that delayed callbacks fire.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TooltipButtonTest {

    private Activity activity;
    private FrameLayout content;
    private TooltipButton button;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        button = new TooltipButton(activity);
        button.setTooltip("Duplicate");
        content.addView(button, new FrameLayout.LayoutParams(80, 80, Gravity.CENTER));
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no visible view shows the label "Duplicate".
     */
    private View shownTooltip() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Duplicate", View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Idling after each event lets the work the button posts for that event run before the next
     * step.
     */
    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressShowsTooltipAboveButtonUntilRelease() {
        touch(button, MotionEvent.ACTION_DOWN, 40, 40);
        // Moves the looper clock 250 ms with the finger still down, which this test treats as long
        // enough for the tooltip to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        View tooltip = shownTooltip();
        assertNotNull(tooltip);
        int[] tooltipLocation = new int[2];
        int[] buttonLocation = new int[2];
        tooltip.getLocationOnScreen(tooltipLocation);
        button.getLocationOnScreen(buttonLocation);
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.tooltip_button_text_y_offset);
        // The tooltip's bottom edge must lie no lower than the button's top plus the
        // tooltip_button_text_y_offset dimension, so it sits above the button.
        assertTrue(tooltipLocation[1] + tooltip.getHeight() <= buttonLocation[1] + offset);

        touch(button, MotionEvent.ACTION_UP, 40, 40);
        assertNull(shownTooltip());
    }

    @Test
    public void releaseWithinDelayShowsNoTooltip() {
        touch(button, MotionEvent.ACTION_DOWN, 40, 40);
        touch(button, MotionEvent.ACTION_UP, 40, 40);
        // The up came before the delay ran out, so the pending show must be cancelled, and nothing
        // appears even after 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        assertNull(shownTooltip());
    }

    @Test
    public void aSecondPressSoonAfterATapWaitsItsOwnLongPress() {
        final boolean[] popped = new boolean[1];
        button.addPopupAblilityOnDirction(1, new TooltipButton.TooltipButtonOnPopupListener() {
            @Override
            public void tooltipButtonOnPopup(TooltipButton tooltipButton) {
                popped[0] = true;
            }
        });
        touch(button, MotionEvent.ACTION_DOWN, 40, 40);
        touch(button, MotionEvent.ACTION_UP, 40, 40);
        // Worked timing: the first press is at 0 ms and the second at 500 ms. A popup still
        // pending from the first press, with any delay up to 800 ms, would fire before the first
        // check at 900 ms, so false there shows it was cancelled. True at 1300 ms shows the second
        // press waited its own delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        touch(button, MotionEvent.ACTION_DOWN, 40, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(popped[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(popped[0]);
    }

    @Test
    public void touchThatClosesTooltipIsConsumedAndButtonCanShowItAgain() {
        final boolean[] contentClicked = new boolean[1];
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentClicked[0] = true;
            }
        });
        // Forcing the tip on and then highlighting the button shows the tooltip without any press.
        button.setAlwaysShowTip(true);
        button.setHighlighted(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(shownTooltip());

        View decorView = activity.getWindow().getDecorView();
        // The touch at (5, 5) lands in the frame, away from the centred button.
        touch(decorView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(decorView, MotionEvent.ACTION_UP, 5, 5);
        assertNull(shownTooltip());
        // The content's click listener stayed silent, so the touch that closed the tooltip was
        // consumed instead of reaching the frame behind it.
        assertFalse(contentClicked[0]);

        // The close reached the button, which dropped its closed tip and so builds a new one.
        button.setHighlighted(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(shownTooltip());
    }
}
