/*
 * Robolectric tests of the editor's preview, opened on the example project, whose single-colour
 * photo lies on track 1. Setting the photo's view to editing puts a resizable frame over the photo
 * in the preview. The drag helper sends one press, move and lift through the window's decor view
 * at points given relative to the preview area, and idles the main looper after each gesture. The
 * tests check moving, resizing and cropping a layer, that a crop is saved, how a still picture
 * stored as a GIF is drawn, and how the playhead advances during playback.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewManagerTest {
    /**
     * The example's photo is one colour; it fills the HD frame.
     */
    private static final int PHOTO_COLOR = 0xFF2878C8;

    private Context context;

    @Before
    public void copyExample() {
        context = RuntimeEnvironment.getApplication();
        EditorTests.copyExample(context);
    }

    /**
     * Returns the controller so a test can destroy the activity and reopen the project.
     */
    private ActivityController<MainActivity> open() throws InterruptedException {
        return EditorTests.open(context, "Example");
    }

    /**
     * Runs work posted to the main looper, such as layout after a change.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Editing the photo (track 1) puts the preview's frame over it.
     */
    private static SegmentView editPhoto(MainActivity activity) {
        // The photo is the first segment on track 1.
        SegmentView photo = activity.editArea.trackByTag(1).segmentViewAtIndex(0);
        photo.setEditing(true);
        idle();
        return photo;
    }

    /**
     * A finger pressed at one point of the preview area, moved to another and lifted there.
     */
    private static void drag(MainActivity activity, float fromX, float fromY, float toX, float toY) {
        // The events go to the decor view, which takes screen coordinates, so the preview area's
        // screen origin is added to the given local points.
        int[] origin = new int[2];
        activity.findViewById(R.id.main_preview_layout_id).getLocationOnScreen(origin);
        View window = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, origin[0] + fromX, origin[1] + fromY, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, origin[0] + toX, origin[1] + toY, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, origin[0] + toX, origin[1] + toY, 0));
        idle();
    }

    @Test
    public void aLayerMovedOnThePreviewShowsWhereItWasMoved() throws Exception {
        MainActivity activity = open().get();
        editPhoto(activity);
        Util.Rect before = activity.preview.resizableView.currentContentFrame();

        // Off the centre, where the anchor dot is.
        drag(activity, before.left + 100, before.top + 50, before.left + 180, before.top + 50);

        Util.Rect after = activity.preview.resizableView.currentContentFrame();
        assertEquals(before.left + 80, after.left, 1);
        PreviewView previewView = activity.preview.previewView;
        Bitmap preview = Bitmap.createBitmap(previewView.getWidth(), previewView.getHeight(), Bitmap.Config.ARGB_8888);
        previewView.draw(new Canvas(preview));
        int y = (int) (after.top + after.height / 2);
        // Twenty pixels inside the moved left edge shows the photo; twenty pixels outside it shows
        // the black background.
        assertEquals(PHOTO_COLOR, preview.getPixel((int) after.left + 20, y));
        assertEquals(Color.BLACK, preview.getPixel((int) after.left - 20, y));
    }

    @Test
    public void theRightHandleWidensTheLayerByTheDragOnAPreviewBelowTheStatusBar() throws Exception {
        MainActivity activity = open().get();
        // As a status bar does on a device, the preview area does not start at the screen's origin.
        activity.rootLayout.setPadding(0, 100, 0, 0);
        idle();
        Segment photo = editPhoto(activity).getSegment();
        Util.Rect content = activity.preview.resizableView.currentContentFrame();

        float rightX = content.left + content.width;
        float middleY = content.top + content.height / 2;
        // Dragging the right handle 30 px to the right widens the layer: with a 200 px wide frame
        // the x scale becomes 230 / 200 = 1.15, while y stays 1.
        drag(activity, rightX, middleY, rightX + 30, middleY);

        assertEquals((content.width + 30) / content.width, photo.userTransformScale().x, 0.01);
        assertEquals(1, photo.userTransformScale().y, 0);
    }

    @Test
    public void theLeftHandleDraggedPastTheRightEdgeLeavesThatEdgeInPlace() throws Exception {
        MainActivity activity = open().get();
        editPhoto(activity);
        Util.Rect content = activity.preview.resizableView.currentContentFrame();

        float middleY = content.top + content.height / 2;
        // The left handle ends 50 px past the right edge; the right edge must stay where it was.
        drag(activity, content.left, middleY, content.left + content.width + 50, middleY);

        Util.Rect after = activity.preview.resizableView.currentContentFrame();
        assertEquals(content.left + content.width, after.left + after.width, 1);
    }

    @Test
    public void aCropAreaBuiltWithoutAColourDrawsItsGrid() {
        // Made with a context only and laid out as 30 × 30, so a third of the width is x = 10.
        CropAreaView view = new CropAreaView(context);
        view.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 30, 30);
        Bitmap grid = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

        view.draw(new Canvas(grid));

        // A vertical line a third across.
        assertTrue(Color.alpha(grid.getPixel(10, 5)) > 0);
    }

    @Test
    public void aCropIsSavedWithTheProject() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        SegmentView photo = editPhoto(activity);
        // Starting the crop shows the crop view with its corner dots over the picture.
        activity.preview.startCrop();
        idle();

        // The top-left dot is centred on the picture's top-left corner, half a dot in.
        float corner = activity.getResources().getDrawable(R.drawable.crop_dot_top_left_normal).getIntrinsicWidth() / 2;
        CropView cropView = activity.preview.cropView;
        // Moves the top-left dot 40 px right and 20 px down, so the crop's left and top become
        // greater than zero.
        drag(activity, cropView.getX() + corner, cropView.getY() + corner, cropView.getX() + corner + 40, cropView.getY() + corner + 20);
        Util.Rect cropRect = new Util.Rect(cropView.getCropRect());
        assertTrue(cropRect.left > 0 && cropRect.top > 0);
        // Editing ends before the activity is destroyed, and the reopened segment must hold the
        // crop.
        photo.setEditing(false);
        controller.pause().stop().destroy();

        Segment reopened = open().get().editArea.trackByTag(1).segmentViewAtIndex(0).getSegment();
        assertEquals(cropRect.left, reopened.cropTopLeft().x, 0.0001);
        assertEquals(cropRect.top, reopened.cropTopLeft().y, 0.0001);
        // The bottom-right corner was not dragged and stays at 1, 1, in the same units as the crop
        // rect's left and top.
        assertEquals(1, reopened.cropBottomRight().x, 0.0001);
        assertEquals(1, reopened.cropBottomRight().y, 0.0001);
    }

    @Test
    public void aGifThatDecodesAsNoMovieShowsAsAStillPicture() throws Exception {
        // The file is named .gif but holds PNG data. The preview must still draw the picture, so
        // its centre shows PHOTO_COLOR.
        File dir = EditorTests.writeProject(context, "Gif", "<Segment Type=\"IMAGE\" RangeStart=\"0.0\" RangeDuration=\"4.0\" File=\"still.gif\" TrackId=\"1\" />");
        Bitmap still = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        still.eraseColor(PHOTO_COLOR);
        FileOutputStream out = new FileOutputStream(new File(dir, "still.gif"));
        still.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        PreviewView previewView = EditorTests.open(context, "Gif").get().preview.previewView;
        Bitmap preview = Bitmap.createBitmap(previewView.getWidth(), previewView.getHeight(), Bitmap.Config.ARGB_8888);
        previewView.draw(new Canvas(preview));

        assertEquals(PHOTO_COLOR, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
    }

    @Test
    public void playAdvancesThePlayheadAndStopsAtTheProjectsEnd() throws Exception {
        MainActivity activity = open().get();
        // Play is pressed from fullscreen, where the play/pause button lives.
        activity.findViewById(R.id.main_fullscreen_button_id).performClick();
        activity.findViewById(R.id.playpause_button_id).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.preview.time, 0.05);
        float pixelsPerSecond = activity.projectManager.getScale() * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND;
        // The timeline scrolls with the playhead: after 1 s, with a scale of 1 and 100 px per
        // second, the scroll would be 100 px.
        assertEquals(Math.round(activity.preview.time * pixelsPerSecond), activity.editArea.getScrollX());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Five seconds have passed but the example lasts 4 s, so the time stops at the project's
        // duration and playing ends.
        assertEquals(activity.projectManager.getDuration(), activity.preview.time, 0);
        assertFalse(activity.preview.playing);

        activity.findViewById(R.id.exit_fullscreen_button_id).performClick();
        // Leaving fullscreen removes the play/pause button from the view tree.
        assertNull(activity.findViewById(R.id.playpause_button_id));
    }
}
