/*
 * Robolectric tests of the colors popup on the example project's photo, the first segment on the
 * track tagged 1. Before every test the example project is copied in and opened through
 * EditorTests, so each test starts from the same untouched project. Each test opens the popup for
 * the segment itself or for one of its transitions and steps one slider row up once through real
 * touch events. It then checks that the value reached the segment, was written to disk on pause
 * and is reverted by undo, or, for a transition, that only the transition's end changed.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityColorsTest {
    private Context context;
    /**
     * Kept so a test can pause the activity, which writes the project that loadSegments then reads
     * back from disk.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openExample() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        EditorTests.copyExample(context);
        controller = EditorTests.open(context, "Example");
        activity = controller.get();
    }

    /**
     * Looked up afresh on every call rather than cached, so checks made after an undo read
     * whatever segment the first view on track 1 holds at that moment.
     */
    private ImageSegment image() {
        return (ImageSegment) activity.editArea.trackByTag(1).segmentViewAtIndex(0).getSegment();
    }

    /**
     * Opens the slider row and taps its + button once; the value settles 350 ms after the release.
     */
    private void stepUp(int row) {
        // Runs pending main-looper work so the popup is attached and its list has laid out its
        // rows before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        // The colors popup is taken to be the last child added to the root layout.
        View popup = activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1);
        ListView list = (ListView) popup.findViewById(R.id.listview_id);
        list.getChildAt(row).findViewById(R.id.title_textview_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again after idling, because the click may have rebuilt the row's views.
        View upButton = list.getChildAt(row).findViewById(R.id.value_up_button_id);
        long time = SystemClock.uptimeMillis();
        // Down and up share one time stamp and point (0, 0), which lies inside the button, so the
        // pair reads as a single quick press.
        upButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        upButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        // Advancing 400 ms covers the 350 ms settle delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void aSliderStepChangesTheSegmentIsSavedAndUndone() {
        // Passing 0 here, where the other test passes a transition id, aims the popup at the
        // segment's own colors; row 2 is the brightness slider.
        activity.showColorsPopup(image(), 0, false, new Util.Point(200, 400));
        stepUp(2);

        // One step from the default of 0 gives 1.
        assertEquals(1, image().colorBrightness());
        // Pausing writes the project, so the saved segment list holds the value as the string "1"
        // under ClrBrightness.
        controller.pause();
        assertEquals("1", new ProjectManager().loadSegments(context, "Example").get(0).get("ClrBrightness"));

        activity.findViewById(R.id.main_undo_button_id).performClick();
        assertEquals(0, image().colorBrightness());
    }

    @Test
    public void aTransitionEndTakesTheValueAndItsBeginAndTheSegmentKeepTheirs() {
        // Row 1 of the transition popup below steps the saturation.
        int transitionId = image().addTransitionAfterTime(1, 0);
        activity.showColorsPopup(image(), transitionId, false, new Util.Point(200, 400));
        stepUp(1);

        // A value of false selects the transition's end, which took the step; true selects its
        // beginning, which keeps 0, and the segment's own saturation stays 0 as well.
        assertEquals(1, image().transitionColorSaturation(transitionId, false));
        assertEquals(0, image().transitionColorSaturation(transitionId, true));
        assertEquals(0, image().colorSaturation());
    }
}
