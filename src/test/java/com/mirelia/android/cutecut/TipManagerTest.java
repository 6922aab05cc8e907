/*
 * Checks how the shared tip manager remembers a tip: a tip the user closes by touching it is not
 * offered again, while a tip hidden by code is. Each test shows the help-document tip over an
 * 80×80 anchor and finds it in the activity's view tree by its text. Touches go through the decor
 * view, and the main looper is idled after each step so that posted show and hide work runs before
 * the asserts.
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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TipManagerTest {

    private Activity activity;
    private View anchor;
    private TipManager tipManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        anchor = new View(activity);
        content.addView(anchor, new FrameLayout.LayoutParams(80, 80, Gravity.TOP | Gravity.LEFT));
        activity.setContentView(content);
        // The manager comes from a static accessor and outlives each test, so it is hidden and
        // given this test's activity before use.
        tipManager = TipManager.sharedTipManager();
        tipManager.hideTip();
        tipManager.setContext(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first visible view that shows the tip's text, or null once the tip is gone or
     * hidden.
     */
    private View shownTip() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.tip_help_doc_text), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private void tap(float x, float y) {
        View decorView = activity.getWindow().getDecorView();
        // A down and then an up at the same point make one tap, and both events carry time 0.
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tipClosedByTouchInsideIsNotOfferedAgain() {
        assertTrue(tipManager.showTip(TipManager.HELP_DOC_TIP, anchor, 0, false));
        shadowOf(Looper.getMainLooper()).idle();
        View tip = shownTip();
        assertNotNull(tip);

        // A touch outside the tip leaves it open.
        tap(activity.getWindow().getDecorView().getWidth() - 2, activity.getWindow().getDecorView().getHeight() - 2);
        assertNotNull(shownTip());

        int[] location = new int[2];
        tip.getLocationOnScreen(location);
        // Taps the centre of the tip, using its screen location as decor-view coordinates.
        tap(location[0] + tip.getWidth() / 2, location[1] + tip.getHeight() / 2);
        assertNull(shownTip());
        // A false result here means the manager now refuses this tip.
        assertFalse(tipManager.showTip(TipManager.HELP_DOC_TIP, anchor, 0, false));
    }

    @Test
    public void tipHiddenByCodeIsOfferedAgain() {
        tipManager.showTip(TipManager.HELP_DOC_TIP, anchor, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shownTip());

        tipManager.hideTip();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownTip());
        // Unlike a close by the user, hideTip leaves the tip eligible, so showTip returns true
        // again.
        assertTrue(tipManager.showTip(TipManager.HELP_DOC_TIP, anchor, 0, false));
    }
}
