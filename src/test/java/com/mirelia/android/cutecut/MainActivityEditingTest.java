/*
 * Robolectric tests that drive MainActivity's timeline with synthetic touches given in screen
 * coordinates. They double tap a segment to edit it, long press to carry a segment onto another
 * track or onto the operation buttons, drag trim and transition bars, and tap popups, then check
 * segments, tracks, gutter buttons, the preview and what the project saved. Every gesture helper
 * sends its events to a view and then advances the main looper's clock, so posted callbacks and
 * animations run before the next check. Opening a project waits until every asset reports loaded,
 * because the loading pool reports back through the main looper. Persistence is tested by pausing
 * or destroying the controller and opening the same project again.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTests.segmentViewOnTrack;
import static com.mirelia.android.cutecut.EditorTests.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Native graphics mode lets views draw real pixels into a Bitmap, which the segment view
 * background test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityEditingTest {
    private Context context;

    @Before
    public void copyExamples() {
        context = RuntimeEnvironment.getApplication();
        // Copied before every test, so changes saved by one test never reach another.
        EditorTests.copyExample(context);
    }

    private ActivityController<MainActivity> open(String name) throws InterruptedException {
        // setup() runs the activity to resumed; the segment count it reports at that point is the
        // number waited for.
        ActivityController<MainActivity> controller = EditorTests.build(context, name).setup();
        waitFor(controller.get(), controller.get().projectManager.count());
        return controller;
    }

    /**
     * Until the project holds count segments, all loaded; the pool reports through the main looper.
     */
    private static void waitFor(MainActivity activity, int count) throws InterruptedException {
        // At most 500 rounds with 10 ms sleeps, about five seconds of real time; when loading
        // never completes the loop just ends and the test's own assertions fail instead.
        for (int i = 0; i < 500; i++) {
            // idleFor(0) runs messages already due without moving the clock, delivering whatever
            // the pool posted since the last round.
            idle(0);
            boolean loaded = activity.projectManager.count() == count;
            for (Segment segment : activity.projectManager.getSegments()) {
                // Every segment must be in SEGMENT_STATE_LOAD_ASSET_OK; a project with no segments
                // and a count of 0 passes at once.
                loaded &= segment.getState() == Segment.SEGMENT_STATE_LOAD_ASSET_OK;
            }
            if (loaded) {
                break;
            }
            // A real sleep, not a looper idle, because the loading threads run on the wall clock.
            Thread.sleep(10);
        }
        idle(0);
    }

    private static void idle(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static float pixelsPerSecond(MainActivity activity) {
        // Converts seconds to timeline pixels at the project's current zoom; tests move bars and
        // segments by fractions of this value.
        return RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * activity.projectManager.getScale();
    }

    private static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The centre in screen coordinates, the form that touch() expects.
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /**
     * A touch at a point of the screen, as the window hands it to the view.
     */
    private static boolean touch(View view, long downTime, long time, int action, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // obtain() sets both the raw and the local position to the screen point; setLocation then
        // shifts only the local one into the view's frame, leaving the raw values on screen.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        event.setLocation(x - location[0], y - location[1]);
        return view.dispatchTouchEvent(event);
    }

    private static void doubleTap(View view) {
        float[] point = center(view);
        long time = SystemClock.uptimeMillis();
        touch(view, time, time, MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(view, time, time + 50, MotionEvent.ACTION_UP, point[0], point[1]);
        // The second press starts 150 ms after the first, and each press lasts 50 ms.
        touch(view, time + 150, time + 150, MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(view, time + 150, time + 200, MotionEvent.ACTION_UP, point[0], point[1]);
        // 300 ms lets the double tap's handling and any following animation finish.
        idle(300);
    }

    /**
     * Down and held, then a few pixels (past the dragged view's own slop, within the scroll
     * view's), then on to the end point, where the scroll view takes the touch over, and up.
     */
    private static void drag(View view, float x, float y, float toX, float toY, int holdMilliseconds) {
        long time = SystemClock.uptimeMillis();
        touch(view, time, time, MotionEvent.ACTION_DOWN, x, y);
        // 0 starts the move at once; 550 waits long enough for a held track to be picked up.
        idle(holdMilliseconds);
        drop(view, time, x, y, toX, toY);
    }

    private static void drop(View view, long downTime, float x, float y, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        // The first move goes only 5 px down, so the gesture starts before the jump to the target.
        touch(view, downTime, time, MotionEvent.ACTION_MOVE, x, y + 5);
        idle(0);
        // The move to the end point is sent twice, 10 ms apart, before the up at the same point.
        touch(view, downTime, time + 10, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, downTime, time + 20, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, downTime, time + 30, MotionEvent.ACTION_UP, toX, toY);
        idle(300);
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, time, time, MotionEvent.ACTION_DOWN, x, y);
        touch(view, time, time + 50, MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    /**
     * A long press near the segment's start; the operation panel then slides up. Returns the
     * press's down time and point.
     */
    private static float[] holdSegment(MainActivity activity, SegmentView segmentView) {
        int[] location = new int[2];
        segmentView.getLocationOnScreen(location);
        // 10 px in from the segment's left edge and halfway down its height, which keeps the press
        // inside this segment.
        float x = location[0] + 10;
        float y = location[1] + segmentView.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Sent to the edit area rather than the segment view, so the press takes the same route a
        // real finger would.
        touch(activity.editArea, time, time, MotionEvent.ACTION_DOWN, x, y);
        // The first 350 ms lets the long press fire; the next 300 ms runs the panel's slide-up.
        idle(350);
        idle(300);
        return new float[]{time, x, y};
    }

    private static float[] operationButton(MainActivity activity, int id) {
        // Throws if the operation panel is absent, so it may be called only after holdSegment.
        return center(popup(activity, SegmentDraggingOperationView.class).findViewById(id));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T popup(MainActivity activity, Class<T> type) {
        // Returns the first direct child of the root layout with the given type, or null; tests
        // also use the null to check that a popup has closed.
        for (int i = 0; i < activity.rootLayout.getChildCount(); i++) {
            if (type.isInstance(activity.rootLayout.getChildAt(i))) {
                return (T) activity.rootLayout.getChildAt(i);
            }
        }
        return null;
    }

    private void writeProject(String name, String segments) throws Exception {
        File dir = EditorTests.writeProject(context, name, segments);
        // The XML names photo.png, so the example's photo is copied into the new project to let
        // that segment load.
        Util.copyFilesToPath(context, ProjectManager.projectDirectoryFromName(context, "Example") + "/photo.png", dir + "/photo.png");
    }

    @Test
    public void aDoubleTapEditsASegmentWithItsKindsToolbarUntilTheEditingEnds() throws Exception {
        // Two photos lie end to end on track 1, from 0 to 2 s and from 2 to 4 s, with a text on
        // track 2.
        writeProject("Two", "<Segment Type=\"IMAGE\" RangeStart=\"0.0\" RangeDuration=\"2.0\" File=\"photo.png\" TrackId=\"1\" />"
                + "<Segment Type=\"IMAGE\" RangeStart=\"2.0\" RangeDuration=\"2.0\" File=\"photo.png\" TrackId=\"1\" />"
                + "<Segment Type=\"TEXT\" RangeStart=\"0.0\" RangeDuration=\"2.0\" Text=\"Hi\" TrackId=\"2\" />");
        MainActivity activity = open("Two").get();
        TrackView firstTrack = activity.editArea.trackByTag(1);
        SegmentView first = firstTrack.segmentViewAtIndex(0);
        SegmentView second = firstTrack.segmentViewAtIndex(1);
        // While a segment is being edited the tracks are moved down by this offset, which is
        // compared with the first track's y.
        int moveDown = context.getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset);

        doubleTap(first);
        assertTrue(first.isEditing());
        ScrollableToolBar toolBar = activity.editingTools.toolBar;
        assertSame(activity.rootLayout, toolBar.getParent());
        // A photo's toolbar offers crop but not font, which belongs to text.
        assertNotNull(toolBar.buttonByCommandId(R.integer.commandid_segmenttool_crop));
        assertNull(toolBar.buttonByCommandId(R.integer.commandid_segmenttool_font));
        assertFalse(second.isActivated());
        assertEquals(moveDown, firstTrack.getY(), 0);

        // Another segment of the first track takes the editing over; the tracks stay moved down.
        doubleTap(second);
        assertTrue(second.isEditing());
        // The first segment's toolbar is detached from the root layout once the second segment
        // takes the editing over.
        assertNull(toolBar.getParent());
        assertTrue(second.isActivated());
        assertEquals(moveDown, firstTrack.getY(), 0);

        // A double tap on the segment already being edited ends the editing: the toolbar field is
        // cleared and the tracks return to y 0.
        doubleTap(second);
        assertFalse(second.isEditing());
        assertNull(activity.editingTools.toolBar);
        assertTrue(first.isActivated());
        assertEquals(0, firstTrack.getY(), 0);
    }

    @Test
    public void draggingATrimBarChangesTheSegmentAndUndoRestoresIt() throws Exception {
        MainActivity activity = open("Example").get();
        SegmentView text = segmentViewOnTrack(activity, 2);
        // Editing the text first makes its trim bars appear.
        doubleTap(text);

        // The right trim bar stands on the segment's right edge.
        float[] point = center(text);
        // Half the view's width past its centre is the right edge. Dragging it one second to the
        // right takes the text from 3 s to 4 s; since it starts at 0.5 s, the project then ends at
        // 4.5 s. The 0.05 tolerance absorbs pixel rounding.
        float x = point[0] + text.getWidth() / 2f;
        drag(activity.editArea, x, point[1], x + pixelsPerSecond(activity), point[1], 0);

        assertEquals(4.0f, text.getSegment().rangeDuration(), 0.05f);
        assertEquals(4.5f, activity.projectManager.getDuration(), 0.05f);
        activity.findViewById(R.id.main_undo_button_id).performClick();
        idle(0);
        // The view is looked up again after undo instead of reusing the earlier text reference.
        assertEquals(3.0f, segmentViewOnTrack(activity, 2).getSegment().rangeDuration(), 0);
    }

    /**
     * The example's photo in editing, with a transition added.
     */
    private static Segment editWithTransition(MainActivity activity) {
        SegmentView image = segmentViewOnTrack(activity, 1);
        doubleTap(image);
        // After the double tap the toolbar is the photo's, and its transition button adds
        // transition 1, as the next test checks.
        activity.editingTools.toolBar.buttonByCommandId(R.integer.commandid_segmenttool_transition).performClick();
        idle(300);
        return image.getSegment();
    }

    @Test
    public void aToolbarHiddenAndShownAgainStaysShown() throws Exception {
        MainActivity activity = open("Example").get();
        ScrollableToolBar toolBar = ScrollableToolBar.newInstance(activity);
        // Each step gets 300 ms so that its animation has fully run before the next one starts.
        toolBar.popupInLayout(activity.rootLayout);
        idle(300);
        toolBar.hideIt();
        idle(300);

        toolBar.showInLayout(activity.rootLayout);
        idle(300);
        assertSame(activity.rootLayout, toolBar.getParent());
    }

    @Test
    public void aLabelTooNarrowForItsTextEndsAtTheSmallestSize() throws Exception {
        final TextView label = new TextView(context);
        // Run on its own thread and joined for at most 10 s, so a sizing loop that never ends
        // makes isAlive fail the test rather than hang it.
        Thread sizing = new Thread(new Runnable() {
            @Override
            public void run() {
                Util.autoSizeTextInTextView("Fade", label, 0, 30);
            }
        });
        // A sizing that never ends must not keep the test run alive.
        sizing.setDaemon(true);
        sizing.start();
        sizing.join(10000);

        assertFalse(sizing.isAlive());
        // The label is never laid out, so the text cannot fit at any size and ends at 1.
        assertEquals(1, label.getTextSize(), 0);
    }

    @Test
    public void aTransitionIsAddedGivenAKindAndAnEasingResizedAndSavedWithTheProject() throws Exception {
        ActivityController<MainActivity> controller = open("Example");
        MainActivity activity = controller.get();
        editWithTransition(activity);
        assertEquals(1, segmentViewOnTrack(activity, 1).getTransitionId());

        // A tap on the left bar lists the kinds for the transition's beginning.
        float[] bar = center(activity.editArea.leftTransitionBarView());
        tap(activity.editArea, bar[0], bar[1]);
        ListView list = popup(activity, PopupTransitionListView.class).findViewById(R.id.listview_id);
        // The first kind is picked for the transition's beginning.
        list.performItemClick(null, 0, 0);
        tap(activity.editArea, bar[0], bar[1]);
        list = popup(activity, PopupTransitionListView.class).findViewById(R.id.listview_id);
        // The item second from the end opens the easing popup, which a choice of easing then
        // closes.
        list.performItemClick(null, list.getCount() - 2, 0);
        popup(activity, PopupEasingFunctionsView.class).findViewWithTag("14").performClick();
        assertNull(popup(activity, PopupEasingFunctionsView.class));

        // The right bar stretches the transition by half a second.
        float[] rightBar = center(activity.editArea.rightTransitionBarView());
        // Half a second more on the right bar; the reopened transition lasts 1.5 s, so it had 1 s
        // before.
        drag(activity.editArea, rightBar[0], rightBar[1], rightBar[0] + pixelsPerSecond(activity) / 2, rightBar[1], 0);
        // Destroying the activity writes the project, which the next open reads back.
        controller.pause().stop().destroy();

        Segment reopened = segmentViewOnTrack(open("Example").get(), 1).getSegment();
        assertEquals(1, reopened.transitionCount());
        assertEquals(1.0f, reopened.transitionTransparency(1, true), 0);
        assertEquals(Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BOUNCE, reopened.transitionEasingFunction(1));
        assertEquals(1.5f, reopened.transitionDuration(1), 0.05f);
    }

    @Test
    public void aTapOnATransitionBarShowsThatEdgeInThePreview() throws Exception {
        MainActivity activity = open("Example").get();
        Segment image = editWithTransition(activity);
        // The transition's absolute start: the segment's start on the timeline plus the
        // transition's offset inside it.
        float start = image.rangeStart() + image.transitionStart(1);

        float[] bar = center(activity.editArea.rightTransitionBarView());
        tap(activity.editArea, bar[0], bar[1]);
        // The right bar moves the preview to the end, start plus duration; the left bar moves it
        // back to the start.
        assertEquals(start + image.transitionDuration(1), activity.preview.time, 0.0001);
        bar = center(activity.editArea.leftTransitionBarView());
        tap(activity.editArea, bar[0], bar[1]);
        assertEquals(start, activity.preview.time, 0.0001);
    }

    @Test
    public void aMovedTransitionRedrawsThePreviewWithItsNewRange() throws Exception {
        MainActivity activity = open("Example").get();
        Segment image = editWithTransition(activity);
        // At the transition's start the photo is in its transition, so it has no frame to move.
        float start = image.transitionStart(1);
        activity.preview.seekToTime(image.rangeStart() + start);
        // Null here means the preview shows no movable frame at this time.
        assertNull(activity.preview.resizableView);

        // The transition moves half a second later: its old start is before it now.
        SegmentView segmentView = segmentViewOnTrack(activity, 1);
        int[] location = new int[2];
        segmentView.getLocationOnScreen(location);
        // Measured from the segment view's left edge, this x lies halfway through the transition,
        // so the drag grabs the transition itself.
        float x = location[0] + (image.transitionStart(1) + image.transitionDuration(1) / 2) * pixelsPerSecond(activity);
        float y = location[1] + segmentView.getHeight() / 2f;
        drag(activity.editArea, x, y, x + pixelsPerSecond(activity) / 2, y, 0);
        // Half a second later within pixel tolerance, and the preview, redrawn at the same time,
        // now has a movable frame because that time lies before the transition.
        assertEquals(start + 0.5f, image.transitionStart(1), 0.05f);
        assertNotNull(activity.preview.resizableView);
    }

    @Test
    public void aSegmentDroppedOnTheEmptyTrackMakesItsTrackAndLeavesNoEmptyOne() throws Exception {
        MainActivity activity = open("Example").get();
        SegmentView image = segmentViewOnTrack(activity, 1);
        // Track 3 is the example's empty track.
        float[] emptyTrack = center(activity.editArea.trackByTag(3));

        float[] press = holdSegment(activity, image);
        // The press point is carried straight down to the empty track's centre, keeping the same
        // x.
        drop(activity.editArea, (long) press[0], press[1], press[2], press[1], emptyTrack[1]);

        assertEquals(3, image.getSegment().trackId());
        // The photo's old track is removed once it is empty, and a new empty track 4 is added,
        // leaving tracks 2, 3 and 4 and one add-new button for track 4 in the gutter.
        assertNull(activity.editArea.trackByTag(1));
        assertEquals(3, activity.editArea.numberOfTrack());
        assertEquals("IMAGE", activity.editArea.trackByTag(3).getType());
        assertEquals(0, activity.editArea.trackByTag(4).segmentCount());
        assertTrue(activity.gutterArea.isAddNewButton(4));
        assertEquals(3, activity.gutterArea.buttonCount());
    }

    @Test
    public void aSegmentMovedAFewPixelsAndLetGoStaysOnItsTrackAndTheTimelineScrollsAfter() throws Exception {
        MainActivity activity = open("Example").get();
        SegmentView image = segmentViewOnTrack(activity, 1);

        // Past the segment's 3 px, within the scroll view's touch slop.
        float[] press = holdSegment(activity, image);
        long time = SystemClock.uptimeMillis();
        // Moved 5 px only, then lifted; no drag starts and the operation panel closes.
        touch(activity.editArea, (long) press[0], time, MotionEvent.ACTION_MOVE, press[1], press[2] + 5);
        touch(activity.editArea, (long) press[0], time + 10, MotionEvent.ACTION_UP, press[1], press[2] + 5);
        idle(300);

        assertFalse(image.isDragging());
        assertNull(popup(activity, SegmentDraggingOperationView.class));
        assertSame(image.getSegment(), segmentViewOnTrack(activity, 1).getSegment());
        assertEquals(0, image.getSegment().rangeStart(), 0);
        float[] emptyTrack = center(activity.editArea.trackByTag(3));
        // Dragging the empty track 100 px left scrolls the timeline by about 100 px, showing that
        // scrolling still works after the cancelled drag.
        drag(activity.editArea, emptyTrack[0], emptyTrack[1], emptyTrack[0] - 100, emptyTrack[1], 0);
        assertEquals(100, activity.editArea.getScrollX(), 5);
    }

    @Test
    public void aSegmentDroppedOnDuplicateIsCopiedAfterItWhileTheWaitViewShows() throws Exception {
        MainActivity activity = open("Example").get();
        SegmentView image = segmentViewOnTrack(activity, 1);

        float[] press = holdSegment(activity, image);
        float[] duplicate = operationButton(activity, R.id.dulplicate_id);
        long time = SystemClock.uptimeMillis();
        touch(activity.editArea, (long) press[0], time, MotionEvent.ACTION_MOVE, press[1], press[2] + 5);
        idle(0);
        touch(activity.editArea, (long) press[0], time + 10, MotionEvent.ACTION_MOVE, duplicate[0], duplicate[1]);
        touch(activity.editArea, (long) press[0], time + 20, MotionEvent.ACTION_MOVE, duplicate[0], duplicate[1]);
        // No idle follows the up, so the wait view can be checked while the copy is still being
        // made.
        touch(activity.editArea, (long) press[0], time + 30, MotionEvent.ACTION_UP, duplicate[0], duplicate[1]);
        assertNotNull(popup(activity, PopupWaitView.class));
        // Waits until a third segment exists and every asset has loaded.
        waitFor(activity, 3);

        assertNull(popup(activity, PopupWaitView.class));
        TrackView track = activity.editArea.trackByTag(1);
        assertEquals(2, track.segmentCount());
        // The photo spans 0 to 4 s, so the copy starts at 4 s and the project ends at 8 s.
        assertEquals(4.0f, track.segmentViewAtIndex(1).getSegment().rangeStart(), 0);
        assertEquals(8.0f, activity.projectManager.getDuration(), 0);
    }

    @Test
    public void aSegmentDroppedOnTrashIsRemovedWithItsTrack() throws Exception {
        MainActivity activity = open("Example").get();
        SegmentView text = segmentViewOnTrack(activity, 2);

        float[] press = holdSegment(activity, text);
        float[] trash = operationButton(activity, R.id.remove_id);
        drop(activity.editArea, (long) press[0], press[1], press[2], trash[0], trash[1]);

        // The text goes and its track with it, leaving one segment and two gutter buttons; undo
        // restores both segments.
        assertEquals(1, activity.projectManager.count());
        assertNull(activity.editArea.trackByTag(2));
        assertEquals(2, activity.gutterArea.buttonCount());
        activity.findViewById(R.id.main_undo_button_id).performClick();
        idle(0);
        assertEquals(2, activity.projectManager.count());
    }

    @Test
    public void aTrackDraggedOverAnotherTakesItsPlace() throws Exception {
        MainActivity activity = open("Example").get();
        TrackView textTrack = activity.editArea.trackByTag(2);
        Segment text = textTrack.segmentViewAtIndex(0).getSegment();
        float[] imageTrack = center(activity.editArea.trackByTag(1));
        // The text starts at 0.5 s: the track is held before it.
        int[] location = new int[2];
        textTrack.getLocationOnScreen(location);
        // The ruler's start plus a quarter second lands at 0.25 s, before the text that starts at
        // 0.5 s, so the press takes the whole track.
        float x = location[0] + RulerView.DEFAULT_RULER_START_POSITION + pixelsPerSecond(activity) / 4;

        // Held for 550 ms before moving, then carried down onto the image track's row.
        drag(activity.editArea, x, center(textTrack)[1], x, imageTrack[1], 550);

        assertEquals(1, text.trackId());
        assertEquals(2, segmentViewOnTrack(activity, 2).getSegment().trackId());
        // The text track moves to index 0 of the edit area and the text becomes the project's
        // first segment, taking track id 1 while the photo gets 2.
        assertSame(text, activity.projectManager.segmentAtIndex(0));
        assertSame(textTrack, activity.editArea.trackByIndex(0));
    }

    @Test
    public void aTrackTouchedAgainWhileItSlidesBackKeepsNoDraggingOverlay() throws Exception {
        MainActivity activity = open("Example").get();
        TrackView textTrack = activity.editArea.trackByTag(2);
        int[] location = new int[2];
        textTrack.getLocationOnScreen(location);
        float x = location[0] + RulerView.DEFAULT_RULER_START_POSITION + pixelsPerSecond(activity) / 4;
        float y = center(textTrack)[1];

        // Held, lifted out and let go on its own row: it slides back for 200 ms, touched meanwhile.
        long time = SystemClock.uptimeMillis();
        touch(activity.editArea, time, time, MotionEvent.ACTION_DOWN, x, y);
        // Held for 550 ms, moved 5 px and let go on its own row, which starts the slide back.
        idle(550);
        touch(activity.editArea, time, time + 560, MotionEvent.ACTION_MOVE, x, y + 5);
        touch(activity.editArea, time, time + 570, MotionEvent.ACTION_UP, x, y + 5);
        // This tap arrives within the 200 ms slide, since the release was followed by no idle.
        tap(activity.editArea, x, y);

        assertSame(activity.editArea.container, textTrack.getParent());
        // Back in the edit area's container with a single child, so no overlay remains from the
        // drag.
        assertEquals(1, textTrack.getChildCount());
    }

    @Test
    public void aSoundSegmentEditedAgainWithinItsFadeLeavesNoBackgroundWhenTheEditingEnds() throws Exception {
        // The music segment has no RangeDuration, and the voice segment has an empty MeterValues.
        File dir = EditorTests.writeProject(context, "Sounds",
                "<Segment Type=\"MUSIC\" RangeStart=\"0.0\" File=\"tune.ogg\" Title=\"Tune\" TrackId=\"1\" />"
                + "<Segment Type=\"VOICE\" RangeStart=\"0.0\" RangeDuration=\"2.0\" File=\"voice.m4a\" MeterValues=\"\" TrackId=\"2\" />");
        for (String name : new String[]{"tune.ogg", "voice.m4a"}) {
            File file = new File(dir, name);
            // Empty files that addAudioMetadata gives the "2000" value, so both sounds can load.
            file.createNewFile();
            EditorTests.addAudioMetadata(file.getPath(), "2000");
        }
        MainActivity activity = open("Sounds").get();

        for (int track = 1; track <= 2; track++) {
            SegmentView view = segmentViewOnTrack(activity, track);
            ViewGroup trackView = (ViewGroup) view.getParent();
            view.setEditing(true);
            idle(300);
            // Off and at once on again while the background fades out, then off for good.
            view.setEditing(false);
            view.setEditing(true);
            idle(300);
            view.setEditing(false);
            idle(300);
            // Only the track's own segment view remains after editing ends; no leftover background
            // view is attached.
            assertEquals(1, trackView.getChildCount());
        }
    }

    @Test
    public void aSegmentViewDrawnBeforeItHasASegmentShowsItsBackground() {
        // Built directly with a 40×20 rect, so it has no segment to draw from.
        SegmentView view = new SegmentView(context, new Util.Rect(0, 0, 40, 20));
        // Measured only, never laid out, before drawing into a bitmap of the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre pixel at (20, 10) carries the default back color.
        assertEquals(ContextCompat.getColor(context, R.color.main_segment_view_default_back_color), bitmap.getPixel(20, 10));
    }

    @Test
    public void theTransparencySliderWritesIntoTheSegment() throws Exception {
        MainActivity activity = open("Example").get();
        SegmentView image = segmentViewOnTrack(activity, 1);
        doubleTap(image);
        activity.editingTools.toolBar.buttonByCommandId(R.integer.commandid_segmenttool_transparency).performClick();
        idle(300);

        View up = popup(activity, PopupSliderView.class).findViewById(R.id.value_up_button_id);
        float[] point = center(up);
        // The tap is sent to the up button itself; the 400 ms that follow let the value settle.
        tap(up, point[0], point[1]);
        idle(400);

        // One step from 0 gives a transparency of 0.05.
        assertEquals(0.05f, image.getSegment().userTransparency(), 0.001f);
    }

    @Test
    public void theBorderAndShadowSlidersWriteIntoTheSegmentAndAreSaved() throws Exception {
        ActivityController<MainActivity> controller = open("Example");
        MainActivity activity = controller.get();
        doubleTap(segmentViewOnTrack(activity, 1));
        activity.editingTools.toolBar.buttonByCommandId(R.integer.commandid_segmenttool_border).performClick();
        idle(300);
        PopupSliderView border = popup(activity, PopupSliderView.class);
        float[] up = center(border.findViewById(R.id.value_up_button_id));
        tap(border, up[0], up[1]);
        idle(400);
        border.findViewById(R.id.color_button_id).performClick();
        // The color chosen is 0x12, 0x34, 0x56, stored as the opaque 0xff123456.
        EditorTests.pickMoreColor(activity, 0x12, 0x34, 0x56);
        // A tap beside the popup closes it.
        int[] corner = new int[2];
        border.getLocationOnScreen(corner);
        tap(border, corner[0] + 1, corner[1] + 1);

        activity.editingTools.toolBar.buttonByCommandId(R.integer.commandid_segmenttool_shadow).performClick();
        idle(300);
        PopupSliderView shadow = popup(activity, PopupSliderView.class);
        float[] opacityUp = center(shadow.findViewById(R.id.value_up_button_id));
        tap(shadow, opacityUp[0], opacityUp[1]);
        idle(400);
        // The top square one pixel up leaves the shadow a pixel below it: a fortieth of the 40 dp square.
        float[] shadowUp = center(shadow.findViewById(R.id.shadow_up_button_id));
        tap(shadow, shadowUp[0], shadowUp[1]);
        // Destroying the activity writes the project, so the reopened project shows a border width
        // of 0.01, a shadow opacity of 0.05 and an offset height of 0.025.
        controller.pause().stop().destroy();

        activity = open("Example").get();
        Segment reopened = segmentViewOnTrack(activity, 1).getSegment();
        assertEquals(0.01f, reopened.borderWidthFraction(), 0.001f);
        assertEquals(0xff123456, reopened.borderColor());
        assertEquals(0.05f, reopened.shadowOpacity(), 0.001f);
        assertEquals(0, reopened.shadowOffsetFraction().width, 0);
        assertEquals(0.025f, reopened.shadowOffsetFraction().height, 0.001f);

        // They are the user's habits for photos now: the next photo picked starts with them.
        activity.gutterArea._buttonOfTag(1).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.projectDirectory, "photo.png"))));
        // The picked photo is placed second on track 1 and already carries the border and shadow
        // values set above.
        Segment next = activity.editArea.trackByTag(1).segmentViewAtIndex(1).getSegment();
        assertEquals(0.01f, next.borderWidthFraction(), 0.001f);
        assertEquals(0xff123456, next.borderColor());
        assertEquals(0.05f, next.shadowOpacity(), 0.001f);
        assertEquals(0.025f, next.shadowOffsetFraction().height, 0.001f);
    }

    @Test
    public void noTipStaysAfterTheEditingEndsWhenATransitionIsAddedAtOnce() throws Exception {
        MainActivity activity = open("Example").get();
        editWithTransition(activity);
        idle(300);
        // The tip appears after the transition is added.
        assertNotNull(shownText(activity, R.string.tip_custom_transition_text));

        doubleTap(segmentViewOnTrack(activity, 1));
        // 600 ms after the editing ends, long enough for the tip to be gone.
        idle(600);
        assertNull(shownText(activity, R.string.tip_custom_transition_text));
    }

    @Test
    public void theTimelineTipShowsOnceAndTheAddButtonsTipNext() throws Exception {
        ActivityController<MainActivity> controller = open("Example");
        // The timeline tip appears only after about a second, so 1100 ms are run first.
        idle(1100);
        View tip = shownText(controller.get(), R.string.tip_segment_double_tap_text);
        assertNotNull(tip);

        float[] point = center(tip);
        // Tapped through the decor view at the tip's centre, which dismisses it before the
        // activity is destroyed.
        tap(controller.get().getWindow().getDecorView(), point[0], point[1]);
        controller.pause().stop().destroy();

        MainActivity reopened = open("Example").get();
        idle(1100);
        // On the next open the dismissed tip stays hidden, and the tip for adding media shows in
        // its place.
        assertNull(shownText(reopened, R.string.tip_segment_double_tap_text));
        assertNotNull(shownText(reopened, R.string.tip_add_new_media_text));
    }
}
