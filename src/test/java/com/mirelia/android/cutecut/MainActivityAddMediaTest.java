/*
 * Tests how the editor adds photos and videos picked from the device's gallery. Each test opens a
 * project, presses a gutter button or chooses from the add-new dialog, checks the ACTION_PICK
 * request, and answers it with a file from a DCIM folder. Pictures are real 64x48 PNGs, while
 * clips are empty files whose duration, size and first frame are registered with Robolectric's
 * metadata retriever shadow. The assertions check where the segment lands, its timing and file,
 * the track rows and the project duration, and for photos that this survives a save and reopen.
 */
package com.mirelia.android.cutecut;

import static com.mirelia.android.cutecut.EditorTests.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TestSegmentListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityAddMediaTest {
    private Context context;
    private File deviceFolder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        EditorTests.copyExample(context);
        // Where the device's gallery keeps what the user picks.
        deviceFolder = new File(context.getExternalFilesDir(null), "DCIM");
        deviceFolder.mkdirs();
    }

    /**
     * TipManager is one shared instance, so hiding its tip and dropping its context after each
     * test keeps one test's tip and activity from reaching the next.
     */
    @After
    public void forgetTips() {
        TipManager.sharedTipManager().hideTip();
        TipManager.sharedTipManager().setContext(null);
    }

    private ActivityController<MainActivity> open(String name) throws InterruptedException {
        return EditorTests.open(context, name);
    }

    private File picture(String name, int color) throws IOException {
        // One solid colour fills the whole image, so any pixel tells the files apart; the width of
        // 64 is checked later as the original image size.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(deviceFolder, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static File clip(File folder, String name, int milliseconds) throws IOException {
        File file = new File(folder, name);
        // The file is empty: everything the editor reads of the clip comes from the metadata and
        // frame registered below under the same path.
        file.createNewFile();
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(milliseconds));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        return file;
    }

    private static ShadowActivity.IntentForResult pickRequest(MainActivity activity) {
        // Takes the request off the queue; tests that only peek leave it in place for pick to
        // take.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        return request;
    }

    /**
     * The gallery answers the editor's pick with the file.
     */
    private static void pick(MainActivity activity, File file) throws InterruptedException {
        // receiveResult routes the answer to the activity as the result of that exact request,
        // then waits for the new segment's asset.
        shadowOf(activity).receiveResult(pickRequest(activity).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        EditorTests.waitForAssets(activity);
    }

    private static void chooseOnAddNewButton(MainActivity activity, int item) {
        // The empty row's button opens a dialog whose item index selects the media kind,
        // ADD_NEW_VIDEO or ADD_NEW_PHOTO.
        activity.gutterArea.emptyButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static Segment segmentOnTrack(MainActivity activity, int trackId, int index) {
        return activity.editArea.trackByTag(trackId).segmentViewAtIndex(index).getSegment();
    }

    @Test
    public void aPhotoPickedOnItsTrackLandsAfterTheLastOneAndSurvivesSaveAndReopen() throws Exception {
        ActivityController<MainActivity> controller = open("Example");
        MainActivity activity = controller.get();

        activity.gutterArea._buttonOfTag(1).performClick();
        // Peeking rather than taking leaves the request queued for pick below.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
        pick(activity, picture("beach.png", Color.BLUE));

        ImageSegment image = (ImageSegment) segmentOnTrack(activity, 1, 1);
        // The example's track 1 ends at 4 s, so the photo becomes its second segment starting at
        // 4.0.
        assertEquals(4.0f, image.rangeStart(), 0);
        assertEquals(MainActivity.NEW_IMAGE_DURATION, image.rangeDuration(), 0);
        // The picked file is copied into the project's folder under its own name.
        assertEquals(new File(activity.projectDirectory, "beach.png").getPath(), image.file());
        assertEquals(64, image.originalImageSize().width, 0);
        // Tearing the activity down before reopening makes the second open read the saved project.
        controller.pause().stop().destroy();

        MainActivity reopened = open("Example").get();

        Segment segment = segmentOnTrack(reopened, 1, 1);
        assertEquals("IMAGE", segment.type());
        assertEquals(4.0f, segment.rangeStart(), 0);
        assertEquals(MainActivity.NEW_IMAGE_DURATION, segment.rangeDuration(), 0);
        // A fail value of 0 shows the reopened image found its copied file.
        assertEquals(0, segment.getFail());
        // The project ends where the photo ends: 4.0 + NEW_IMAGE_DURATION.
        assertEquals(4.0f + MainActivity.NEW_IMAGE_DURATION, reopened.projectManager.getDuration(), 0);
    }

    @Test
    public void aPhotoNamedLikeOneInTheProjectIsCopiedBesideIt() throws Exception {
        MainActivity activity = open("Example").get();
        File examplePhoto = new File(activity.projectDirectory, "photo.png");
        int examplePixel = BitmapFactory.decodeFile(examplePhoto.getPath()).getPixel(0, 0);

        activity.gutterArea._buttonOfTag(1).performClick();
        pick(activity, picture("photo.png", Color.GREEN));

        // A clash with the example's photo.png gives the copy a "-1" suffix before the extension
        // instead of overwriting.
        assertEquals(new File(activity.projectDirectory, "photo-1.png").getPath(), ((ImageSegment) segmentOnTrack(activity, 1, 1)).file());
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(activity.projectDirectory + "/photo-1.png").getPixel(0, 0));
        // The example's own picture keeps its first pixel, so the copy did not touch it.
        assertEquals(examplePixel, BitmapFactory.decodeFile(examplePhoto.getPath()).getPixel(0, 0));
    }

    @Test
    public void aPictureInAFolderOfTheProjectKeepsItsPath() {
        TestSegmentListener listener = new TestSegmentListener();
        String path = listener.segmentGetProjectDirectory(null) + "/photos/beach.png";

        // A path already inside the project folder, even in a subfolder, is kept as given.
        assertEquals(path, new ImageSegment(path, 0, 1, listener, null).file());
    }

    @Test
    public void aVideoChosenOnTheAddNewButtonStartsTheMovieTrackThereWithTheWholeClip() throws Exception {
        MainActivity activity = open("Example").get();
        // A 6000 ms clip, so its segment should span 0 to 6 s.
        File clip = clip(deviceFolder, "holiday.mp4", 6000);

        chooseOnAddNewButton(activity, MainActivity.ADD_NEW_VIDEO);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
        pick(activity, clip);

        MovieSegment movie = (MovieSegment) segmentOnTrack(activity, 3, 0);
        // The empty track 3 takes the MOVIE type from its first segment.
        assertEquals("MOVIE", activity.editArea.trackByTag(3).getType());
        assertEquals(3, movie.trackId());
        assertEquals(0f, movie.rangeStart(), 0);
        assertEquals(6f, movie.rangeDuration(), 0);
        assertEquals(clip.getPath(), movie.file());
        // A new empty row with its add-new button comes below.
        assertEquals(4, activity.editArea.numberOfTrack());
        assertEquals(0, activity.editArea.trackByTag(4).segmentCount());
        assertEquals(4, activity.gutterArea.buttonCount());
        assertTrue(activity.gutterArea.isAddNewButton(4));
        assertEquals(6f, activity.projectManager.getDuration(), 0);
    }

    @Test
    public void aVideoChosenOnTheAddNewButtonGoesAfterTheLastMovieOnTheMovieTrack() throws Exception {
        // One movie at 1.0 s on track 1, whose 4000 ms clip makes it end at 5 s.
        File dir = EditorTests.writeProject(context, "Movie", "<Segment Type=\"MOVIE\" RangeStart=\"1.0\" File=\"clip.mp4\" TrackId=\"1\" />");
        clip(dir, "clip.mp4", 4000);
        MainActivity activity = open("Movie").get();

        chooseOnAddNewButton(activity, MainActivity.ADD_NEW_VIDEO);
        pick(activity, clip(deviceFolder, "second.mp4", 2000));

        MovieSegment second = (MovieSegment) segmentOnTrack(activity, 1, 1);
        // The second clip starts where the first ends, 1 + 4 = 5 s, and lasts 2 s.
        assertEquals(5f, second.rangeStart(), 0);
        assertEquals(2f, second.rangeDuration(), 0);
        // The video joins the existing movie track, so no row is added and row 2 keeps the add-new
        // button.
        assertEquals(2, activity.editArea.numberOfTrack());
        assertTrue(activity.gutterArea.isAddNewButton(2));
    }

    @Test
    public void aCancelledPickAddsNeitherASegmentNorATrack() throws Exception {
        MainActivity activity = open("Example").get();

        chooseOnAddNewButton(activity, MainActivity.ADD_NEW_PHOTO);
        // A cancelled pick carries no data intent.
        shadowOf(activity).receiveResult(pickRequest(activity).intent, Activity.RESULT_CANCELED, null);

        // The example's two segments and three rows are unchanged, and the empty row 3 still has
        // its add-new button.
        assertEquals(2, activity.projectManager.count());
        assertEquals(3, activity.editArea.numberOfTrack());
        assertEquals(0, activity.editArea.trackByTag(3).segmentCount());
        assertTrue(activity.gutterArea.isAddNewButton(3));
    }

    @Test
    public void anEmptyProjectPointsAtTheAddNewButtonUntilItIsPressed() throws Exception {
        // An empty string gives a project file with no segments.
        EditorTests.writeProject(context, "Empty", "");
        ActivityController<MainActivity> controller = EditorTests.build(context, "Empty");
        // The editor's set-up gives the tips their context.
        TipManager.sharedTipManager().setContext(controller.get());
        MainActivity activity = controller.setup().get();
        // The tip appears only after ADD_NEW_TIP_DELAY, so the looper clock is moved forward by
        // exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.ADD_NEW_TIP_DELAY));

        assertNotNull(shownText(activity, R.string.tip_add_new_movie_text));

        activity.gutterArea.emptyButton().performClick();

        assertNull(shownText(activity, R.string.tip_add_new_movie_text));
        // Asking to show the same tip again returns false once the button has been pressed.
        assertFalse(TipManager.sharedTipManager().showTip(TipManager.ADD_NEW_MOVIE_TIP, activity.gutterArea.emptyButton(), 0, false));
    }
}
