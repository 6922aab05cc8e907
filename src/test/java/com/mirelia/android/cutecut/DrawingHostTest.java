/*
 * Exercises the drawing session end to end in MainActivity. Each test opens a fresh copy of the
 * example project and starts a drawing on a track or on an existing drawing segment. It feeds
 * synthetic touch drags to the canvas view and presses Done. It then checks the saved picture
 * file, the track rows, the preview, undo, or the picture tool's insert. The helpers keep one
 * order: start the session, wait for its asset where needed, drag, then click Done.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.drawing.CanvasView;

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

/**
 * Native graphics mode makes Bitmap, Canvas and PNG compression produce real pixels, which every
 * colour assertion here depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingHostTest {
    private Context context;

    /**
     * Runs before each test so every test opens the same starting project, whatever earlier tests
     * saved.
     */
    @Before
    public void copyExample() {
        context = RuntimeEnvironment.getApplication();
        EditorTests.copyExample(context);
    }

    private ActivityController<MainActivity> open() throws InterruptedException {
        return EditorTests.open(context, "Example");
    }

    /**
     * Assets load on the pool and report back through the main looper.
     */
    private static void waitForLoad(Segment segment) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and carries on even if the state
        // never reaches LOAD_ASSET_OK, so a stuck load shows only as a later assertion failure.
        for (int i = 0; i < 500 && segment.getState() != Segment.SEGMENT_STATE_LOAD_ASSET_OK; i++) {
            Thread.sleep(10);
        }
        // Runs the callbacks the loader posted to the main looper, which Robolectric otherwise
        // holds until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From and to are fractions of the canvas view.
     */
    private static void drag(CanvasView canvasView, float x0, float y0, float x1, float y1) {
        // Fractions are scaled by the layout-params size and offset by the view's screen location;
        // for example, x0 = 0.2 with a layout width of 1000 gives location[0] + 200.
        int[] location = new int[2];
        canvasView.getLocationOnScreen(location);
        float width = canvasView.getLayoutParams().width;
        float height = canvasView.getLayoutParams().height;
        touch(canvasView, MotionEvent.ACTION_DOWN, location[0] + x0 * width, location[1] + y0 * height);
        // The midpoint move gives the stroke one point between its down and its up.
        touch(canvasView, MotionEvent.ACTION_MOVE, location[0] + (x0 + x1) / 2 * width, location[1] + (y0 + y1) / 2 * height);
        touch(canvasView, MotionEvent.ACTION_MOVE, location[0] + x1 * width, location[1] + y1 * height);
        touch(canvasView, MotionEvent.ACTION_UP, location[0] + x1 * width, location[1] + y1 * height);
    }

    private static void touch(CanvasView canvasView, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are now; the last argument is the meta state, 0
        // for no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Calls onTouchEvent directly, so parent views and touch dispatch are bypassed.
        canvasView.onTouchEvent(event);
        event.recycle();
        // Advances the main looper's clock 20 ms after each event so that work posted or delayed
        // by the view runs before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * A new drawing on track 3 with a stroke across its middle, ended with Done.
     */
    private static DrawingSegment addDrawing(MainActivity activity) throws InterruptedException {
        // Track 3 of the example is the empty row, so the new drawing becomes its first segment,
        // which is why index 0 is read back below.
        activity.startDrawing(3);
        waitForLoad(activity.drawingHost.segment);
        // The example is landscape HD, so the drawing is 1280x720.
        drag(activity.drawingHost.canvasView, 0.2f, 0.5f, 0.8f, 0.5f);
        // Done ends the session; only after it is the drawing segment on its track.
        activity.drawingHost.layout.findViewById(R.id.main_drawing_session_done_button_id).performClick();
        return (DrawingSegment) activity.editArea.trackByTag(3).segmentViewAtIndex(0).getSegment();
    }

    /**
     * A second stroke, down the middle, on the same drawing, ended with Done.
     */
    private static void addStrokeDown(MainActivity activity, DrawingSegment drawing) {
        // Reopens an existing drawing rather than creating one on a track; unlike addDrawing, no
        // waitForLoad runs before the drag.
        activity.startDrawing(drawing);
        drag(activity.drawingHost.canvasView, 0.5f, 0.2f, 0.5f, 0.8f);
        activity.drawingHost.layout.findViewById(R.id.main_drawing_session_done_button_id).performClick();
    }

    @Test
    public void aNewDrawingLandsOnItsTrackAndReopensWithItsPixels() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        DrawingSegment drawing = addDrawing(activity);
        assertEquals("DRAWING", drawing.type());
        // Filling the empty track 3 appends a fourth row, and that row carries the add-new button.
        assertEquals(4, activity.editArea.numberOfTrack());
        assertTrue(activity.gutterArea.isAddNewButton(4));
        Bitmap saved = BitmapFactory.decodeFile(drawing.file());
        // (640, 360) is the centre of the 1280x720 picture, which the horizontal stroke at half
        // height crosses.
        assertEquals(Color.GREEN, saved.getPixel(640, 360));
        // Destroying the first activity means the next open() builds a new one that loads the
        // project again from its files.
        controller.pause().stop().destroy();

        MainActivity reopened = open().get();
        DrawingSegment segment = (DrawingSegment) reopened.editArea.trackByTag(3).segmentViewAtIndex(0).getSegment();
        reopened.startDrawing(segment);

        Bitmap picture = reopened.drawingHost.canvasView.canvasImage();
        assertEquals(1280, picture.getWidth());
        assertEquals(Color.GREEN, picture.getPixel(640, 360));
        // (640, 200) sits at about 28% of the 720 height, above the stroke, so it must stay
        // transparent.
        assertEquals(Color.TRANSPARENT, picture.getPixel(640, 200));
    }

    @Test
    public void anEditedDrawingShowsInThePreview() throws Exception {
        MainActivity activity = open().get();
        DrawingSegment drawing = addDrawing(activity);
        PreviewView previewView = activity.preview.previewView;
        // Draws the preview view into an offscreen bitmap of the same size so its pixels can be
        // read.
        Bitmap preview = Bitmap.createBitmap(previewView.getWidth(), previewView.getHeight(), Bitmap.Config.ARGB_8888);
        previewView.draw(new Canvas(preview));
        Util.Rect frame = previewView.frameRect();
        // The point is the frame's horizontal centre at 30% of its height: the first stroke at 50%
        // misses it, and the downward stroke from 20% to 80% crosses it.
        int x = (int) (frame.left + frame.width / 2), y = (int) (frame.top + frame.height * 0.3f);
        assertNotEquals(Color.GREEN, preview.getPixel(x, y));

        addStrokeDown(activity, drawing);
        // The same bitmap is drawn over again, so the green can only come from the second stroke.
        previewView.draw(new Canvas(preview));
        assertEquals(Color.GREEN, preview.getPixel(x, y));
    }

    @Test
    public void anUndoneDrawingEditKeepsAPicture() throws Exception {
        MainActivity activity = open().get();
        addStrokeDown(activity, addDrawing(activity));

        // Undo takes back the second stroke; idling runs whatever the undo posted before the file
        // is read.
        activity.findViewById(R.id.main_undo_button_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DrawingSegment drawing = (DrawingSegment) activity.editArea.trackByTag(3).segmentViewAtIndex(0).getSegment();
        // After the undo the file must still decode into a picture holding the first stroke at its
        // centre.
        Bitmap picture = BitmapFactory.decodeFile(drawing.file());
        assertEquals(Color.GREEN, picture.getPixel(640, 360));
    }

    @Test
    public void thePictureToolInsertsThePickedPicture() throws Exception {
        MainActivity activity = open().get();
        // The session is opened on the empty track 3, with only an idle and no waitForLoad before
        // the tool is chosen.
        activity.startDrawing(3);
        shadowOf(Looper.getMainLooper()).idle();
        DrawingHost host = activity.drawingHost;
        // Selects the picture tool through the same command handler the tools view calls.
        host.movableDrawingToolsViewOnCommand(host.toolsView, R.integer.commandid_drawingtool_picture, 0);
        // The drag marks the box for the picture, from a quarter to three quarters of the view,
        // after which the editor asks the system for a picture.
        drag(host.canvasView, 0.25f, 0.25f, 0.75f, 0.75f);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 20x20 all-blue PNG in the app's cache stands for the picture the gallery would return.
        File file = new File(context.getCacheDir(), "blue.png");
        Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The result is delivered straight to onActivityResult with the host's request code, as
        // the picker would send it.
        activity.onActivityResult(DrawingHost.REQUEST_PICTURE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The centre falls inside the box and is blue; (100, 100) lies outside it, since on a
        // 1280x720 canvas the box would span 320 to 960 across and 180 to 540 down.
        assertEquals(Color.BLUE, host.canvasView.canvasImage().getPixel(640, 360));
        assertEquals(Color.TRANSPARENT, host.canvasView.canvasImage().getPixel(100, 100));
    }
}
