/*
 * Robolectric tests that open the editor's main activity on a project and check its timeline,
 * gestures, saving and reopening, media loading, timeline drawing, undo and the settings round
 * trip. Before each test the example project is copied into the app's storage. A test then opens a
 * project through EditorTests.open, which hands back the activity controller. Holding the
 * controller lets a test pause, stop and destroy the activity and open the same project again, so
 * what was written can be read back. Native graphics mode gives bitmaps real pixels, so the
 * drawing tests can read alpha and colour values; other tests write their own project XML and
 * register media metadata with Robolectric's shadow retriever before opening.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTests.segmentViewOnTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;

import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Set before every test from the Robolectric application and passed to every project and file
     * helper.
     */
    private Context context;

    @Before
    public void copyExamples() {
        // Runs before each test, so each one starts from the example files EditorTests.copyExample
        // lays down, even after a test has replaced or changed them.
        context = RuntimeEnvironment.getApplication();
        EditorTests.copyExample(context);
    }

    /**
     * Returns the controller rather than the activity so tests can drive the life cycle; callers
     * that only need the activity call get().
     */
    private ActivityController<MainActivity> open(String name) throws InterruptedException {
        return EditorTests.open(context, name);
    }

    /**
     * The example keeps its text on track 2; the cast throws ClassCastException if that track
     * holds another kind of segment.
     */
    private static TextSegment textSegment(MainActivity activity) {
        return (TextSegment) segmentViewOnTrack(activity, 2).getSegment();
    }

    /**
     * Whether any pixel in the columns left to right and the rows top to bottom (right and bottom
     * left out) is painted.
     */
    private static boolean painted(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Scans column by column and stops at the first pixel whose alpha is not zero; if left >=
        // right or top >= bottom no pixel is read and the result is false.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each property map is copied into a new ArrayMap, so the list keeps the values as they were
     * when taken; the list follows the order of getSegments, so equals also checks that order.
     */
    private static List<ArrayMap<String, Object>> propertiesOf(MainActivity activity) {
        List<ArrayMap<String, Object>> result = new ArrayList<>();
        for (Segment segment : activity.projectManager.getSegments()) {
            result.add(new ArrayMap<>(segment.getProperties()));
        }
        return result;
    }

    @Test
    public void openingTheExampleShowsItsSegmentsOnTheirTracks() throws Exception {
        MainActivity activity = open("Example").get();

        // The example has two segments, on tracks 1 and 2, plus an empty third row; the gutter has
        // one button per row, and the third is the add-new button.
        assertEquals(3, activity.editArea.numberOfTrack());
        assertEquals("IMAGE", segmentViewOnTrack(activity, 1).getSegment().type());
        assertEquals("TEXT", segmentViewOnTrack(activity, 2).getSegment().type());
        TrackView emptyTrack = activity.editArea.trackByTag(3);
        assertEquals(0, emptyTrack.segmentCount());
        assertEquals(3, activity.gutterArea.buttonCount());
        assertTrue(activity.gutterArea.isAddNewButton(3));
        // The text starts at 0.5 s and lasts 3 s.
        SegmentView text = segmentViewOnTrack(activity, 2);
        // If the ruler started at 20 px and one second were 100 px, the text would start at 20 +
        // 0.5 × 100 = 70 px and be 300 px wide; the cast truncates, and the tolerance of 1 allows
        // for rounding.
        assertEquals((int) (RulerView.DEFAULT_RULER_START_POSITION + 0.5f * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND), text.frame().left, 1);
        assertEquals((int) (3 * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND), text.frameWidth(), 1);
        // True here means the media finished loading while the project opened.
        assertTrue(activity.projectManager.allReady(null));
        // The loaded photo's view no longer shows its loading indicator.
        assertEquals(0, segmentViewOnTrack(activity, 1).getChildCount());
    }

    @Test
    public void aDragScrollsTheTimelineBothWaysAndTheRulerAndGutterFollow() throws Exception {
        MainActivity activity = open("Example").get();
        // Every event shares this down time, so the four events form one gesture.
        long time = SystemClock.uptimeMillis();

        EditAreaScrollView editArea = activity.editArea;
        // Below the last track row, so the edit area itself takes the touch.
        editArea.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 150, 0));
        editArea.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200, 130, 0));
        editArea.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 150, 110, 0));
        // The lift comes seconds after the last move, and the assertions expect the scroll to
        // equal the drag distance with nothing added on release.
        editArea.dispatchTouchEvent(MotionEvent.obtain(time, time + 5000, MotionEvent.ACTION_UP, 150, 110, 0));

        assertEquals(100, editArea.getScrollX());
        assertTrue(editArea.getScrollY() > 0);
        // The vertical scroll is capped at the edit area's maximum, so a short timeline may stop
        // before 40 px; the check above needs that maximum to be above zero.
        assertEquals(Math.min(40, editArea._maxScrollY()), editArea.getScrollY());
        // The ruler follows the horizontal offset and the gutter follows the vertical one.
        assertEquals(editArea.getScrollX(), activity.rulerArea.getScrollX());
        assertEquals(editArea.getScrollY(), activity.gutterArea.getScrollY());
    }

    @Test
    public void aPinchScalesEverySegmentView() throws Exception {
        MainActivity activity = open("Example").get();
        int imageWidth = segmentViewOnTrack(activity, 1).frameWidth();

        // The begin call comes first, and the factor passed to the change call becomes the project
        // scale. Each segment view's width then doubles, so the 3 s text becomes 2 × 3 seconds'
        // worth of ruler pixels.
        activity.editAreaScrollViewScaleBegan();
        activity.editAreaScrollViewScaleChanged(2.0f);

        assertEquals(2.0f, activity.projectManager.getScale(), 0);
        assertEquals(2 * imageWidth, segmentViewOnTrack(activity, 1).frameWidth(), 1);
        assertEquals((int) (2 * 3 * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND), segmentViewOnTrack(activity, 2).frameWidth(), 1);
    }

    @Test
    public void savingThenReopeningGivesEqualSegmentsAndProperties() throws Exception {
        ActivityController<MainActivity> controller = open("Example");
        List<ArrayMap<String, Object>> before = propertiesOf(controller.get());
        // Destroying the activity must write the project, since the reopened activity is expected
        // to show the same properties.
        controller.pause().stop().destroy();

        MainActivity reopened = open("Example").get();

        assertEquals(before, propertiesOf(reopened));
        assertEquals(4.0f, reopened.projectManager.getDuration(), 0);
        // Opaque black, with the alpha byte 0xff.
        assertEquals(0xff000000, reopened.projectManager.getBackgroundColor());
        // The cover the project list shows is the example's photo, one plain colour.
        String directory = ProjectManager.projectDirectoryFromName(context, "Example");
        // Because the photo is one colour, its top-left pixel stands for all of it.
        int photo = BitmapFactory.decodeFile(directory + "/photo.png").getPixel(0, 0);
        Bitmap cover = BitmapFactory.decodeFile(directory + "/" + ProjectManager.COVER_IMAGE_FILE_NAME);
        int center = cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
        // Each channel may differ by up to 8, so small changes made while the cover was produced
        // still pass.
        assertEquals(Color.red(photo), Color.red(center), 8);
        assertEquals(Color.green(photo), Color.green(center), 8);
        assertEquals(Color.blue(photo), Color.blue(center), 8);
    }

    @Test
    public void valuesTheWriterUsedToMangleReadBackEqual() throws Exception {
        ActivityController<MainActivity> controller = open("Example");
        MainActivity activity = controller.get();
        TextSegment text = textSegment(activity);
        // Each value is an edge case for writing: an alpha of only 0x05, a translation with a tiny
        // x and a very large y, a null font name and a background whose alpha is zero. Each must
        // read back unchanged after the project is reopened.
        text.setColor(0x05ffcc00);
        text.setUserTransformTranslation(new Util.Point(0.00001f, 20000000f));
        text.setFontName(null);
        activity.projectManager.setBackgroundColor(0x00102030);
        controller.pause().stop().destroy();

        MainActivity reopened = open("Example").get();

        // Both segments come back, so the text with no font name was not dropped on reading.
        assertEquals(2, reopened.projectManager.count());
        assertEquals(0x05ffcc00, textSegment(reopened).color());
        assertEquals(0.00001f, textSegment(reopened).userTransformTranslation().x, 0);
        assertEquals(20000000f, textSegment(reopened).userTransformTranslation().y, 0);
        assertEquals(0x00102030, reopened.projectManager.getBackgroundColor());
    }

    @Test
    public void aProjectWhoseFilesCannotBeWrittenIsNotReportedSaved() throws Exception {
        // A folder where project.xml and properties.xml go.
        new File(ProjectManager.projectFileFromName(context, "Example")).delete();
        // A directory in place of each file makes writing to that path fail.
        new File(ProjectManager.projectFileFromName(context, "Example")).mkdir();
        new File(ProjectManager.propertiesFileFromName(context, "Example")).delete();
        new File(ProjectManager.propertiesFileFromName(context, "Example")).mkdir();

        // A new manager with no segments; both saves must return 0 when their file cannot be
        // written.
        ProjectManager manager = new ProjectManager();
        assertEquals(0, manager.saveSegments(context, "Example", new String[3]));
        assertEquals(0, manager.saveProperties(context, "Example"));
    }

    @Test
    public void aMovieTakesItsLengthSizeAndThumbnailsFromTheLoadedAsset() throws Exception {
        // The movie has a start but no RangeDuration, so its length must come from the clip's
        // metadata: 4000 ms gives 4 s, and with the 1 s start the project lasts 5 s.
        File dir = EditorTests.writeProject(context, "Movie", "<Segment Type=\"MOVIE\" RangeStart=\"1.0\" File=\"clip.mp4\" TrackId=\"1\" />");
        String clip = new File(dir, "clip.mp4").getPath();
        // An empty file is enough for the file to exist on disk; the duration, size and frames
        // come from the shadow retriever, keyed by this path.
        new File(clip).createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        // With a 90° rotation the 320 × 180 frame is turned on its side, so the segment reports a
        // width of 180.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // One frame, at time 0, is the only image the thumbnail cache can take.
        ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));

        MainActivity activity = open("Movie").get();

        MovieSegment movie = (MovieSegment) segmentViewOnTrack(activity, 1).getSegment();
        assertEquals(4.0f, movie.rangeDuration(), 0);
        assertEquals(5.0f, activity.projectManager.getDuration(), 0);
        assertEquals((int) (4 * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND), segmentViewOnTrack(activity, 1).frameWidth(), 1);
        assertEquals(180, movie.videoSize().width, 0);
        assertTrue(movie.hasVideo());
        // No audio metadata is registered, so the movie reports having no audio.
        assertFalse(movie.hasAudio());
        assertEquals(0, movie.getFail());
        assertEquals(VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER, activity.thumbnailsCache.getThumbnailCount(movie.file()));
    }

    @Test
    public void aVoiceSegmentSavedWithoutMeterValuesOpens() throws Exception {
        // MeterValues is empty and no voice.m4a is written. The project must still open, and the
        // segment must be marked with the not-found fail reason.
        EditorTests.writeProject(context, "Voice", "<Segment Type=\"VOICE\" RangeStart=\"0.0\" RangeDuration=\"2.0\" File=\"voice.m4a\" MeterValues=\"\" TrackId=\"1\" />");

        MainActivity activity = open("Voice").get();

        assertEquals("VOICE", segmentViewOnTrack(activity, 1).getSegment().type());
        assertEquals(Segment.SEGMENT_FAIL_REASON_NOT_FOUND, segmentViewOnTrack(activity, 1).getSegment().getFail());
    }

    @Test
    public void aTextAndAVoiceDrawTheirTimelineImagesInsideTheRectGiven() throws Exception {
        // A text on track 1 and a voice on track 2. The voice has no RangeDuration, so its 2 s
        // length comes from the metadata added below.
        File dir = EditorTests.writeProject(context, "Rect", "<Segment Type=\"TEXT\" RangeStart=\"0.0\" RangeDuration=\"2.0\" Text=\"Hi\" TrackId=\"1\" />"
                + "<Segment Type=\"VOICE\" RangeStart=\"0.0\" File=\"voice.m4a\" MeterValues=\"1.0,1.0\" TrackId=\"2\" />");
        String voiceFile = new File(dir, "voice.m4a").getPath();
        new File(voiceFile).createNewFile();
        EditorTests.addAudioMetadata(voiceFile, "2000");
        MainActivity activity = open("Rect").get();

        // The text in the right half, the waveform in the lower half.
        Bitmap text = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        // The rect covers only the right half, x from 100 to 200, of the 200 × 40 bitmap, so the
        // left half must stay transparent.
        segmentViewOnTrack(activity, 1).getSegment().drawFrontCoverImage(new Canvas(text), new RectF(100, 0, 200, 40), 0xFF, 10);
        assertFalse(painted(text, 0, 0, 100, 40));
        assertTrue(painted(text, 100, 0, 200, 40));
        Segment voice = segmentViewOnTrack(activity, 2).getSegment();
        Bitmap cover = Bitmap.createBitmap(20, 80, Bitmap.Config.ARGB_8888);
        // Both the cover image and the editing background of the voice get the lower half, y from
        // 40 to 80, of a 20 × 80 bitmap; nothing may be drawn above y = 40.
        voice.drawFrontCoverImage(new Canvas(cover), new RectF(0, 40, 20, 80), 0xFF, 10);
        Bitmap background = Bitmap.createBitmap(20, 80, Bitmap.Config.ARGB_8888);
        voice.drawEditingStateBackgroundImage(new Canvas(background), new RectF(0, 40, 20, 80), 0xFF, 10);
        for (Bitmap waveform : new Bitmap[]{cover, background}) {
            assertFalse(painted(waveform, 0, 0, 20, 40));
            assertTrue(painted(waveform, 0, 40, 20, 80));
        }
    }

    @Test
    public void undoAfterAChangeRestoresIt() throws Exception {
        MainActivity activity = open("Example").get();
        // The start is changed and then addUndo is called; one undo click must bring back the 0.5
        // s start the example opened with.
        textSegment(activity).setRangeStart(2.0f);
        activity.addUndo();
        // Lets work posted to the main looper run before the start is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0f, textSegment(activity).rangeStart(), 0);

        activity.findViewById(R.id.main_undo_button_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0.5f, textSegment(activity).rangeStart(), 0);
        // Undo restores the whole timeline: both segments and all three rows are still there.
        assertEquals(2, activity.projectManager.count());
        assertEquals(3, activity.editArea.numberOfTrack());
        // Nothing is left to undo: the timeline stays as it is.
        activity.findViewById(R.id.main_undo_button_id).performClick();
        assertEquals(0.5f, textSegment(activity).rangeStart(), 0);
    }

    @Test
    public void aSettingsChangeReturnedBySettingsActivityIsSaved() throws Exception {
        MainActivity activity = open("Example").get();
        // The settings button starts SettingsActivity for a result, passing the current
        // resolution, which is 1 for the example.
        activity.findViewById(R.id.main_settings_button_id).performClick();
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, settingsIntent.getIntExtra(SettingsActivity.RESOLUTION_KEY, -1));

        // The settings activity is built from the intent the main activity sent. Its result intent
        // is then handed back by hand, because Robolectric does not deliver results between
        // activities on its own.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.resolution_square_layout_id).performClick();
        settings.findViewById(R.id.orientation_portrait_layout_id).performClick();
        settings.onBackPressed();
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());

        // A new manager reads properties.xml straight from disk, so this checks what was saved,
        // not what the open activity holds.
        ProjectManager saved = new ProjectManager();
        assertTrue(saved.loadProperties(context, "Example"));
        // Square resolution reads back as 2, and portrait as isLandscape() false; the frame rate
        // reads 30.
        assertEquals(2, saved.getResolution());
        assertFalse(saved.isLandscape());
        assertEquals(30.0f, saved.getFrameRate(), 0);
    }
}
