/*
 * Checks AppActivity's bridge to the Qt side under Robolectric. Each test builds a fresh activity,
 * drives one feature and reads what reached the native side from QtHost.calls, whose shadows
 * replace the native methods. Where a test needs MediaStore queries, MediaStoreProvider answers
 * them. Some results arrive only after the main looper is idled or advanced, so the idle calls
 * between steps decide what has been recorded by each assertion.
 */
package com.mirelia.android.qt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { QtHost.Messenger.class, QtHost.Notifier.class, QtHost.Billing.class })
public class AppActivityTest {

    @Before
    public void clearHost() throws Exception {
        // calls is a static list shared by every test in the JVM, so leftover entries from an
        // earlier test would shift every expected index.
        QtHost.calls.clear();
        // FileProvider keeps the folders of its first use for good, and each test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField throws NoSuchFieldException if the field is absent, and the private
        // field can only be read after setAccessible(true).
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static boolean statusBarHidden(Activity activity) {
        // Reads the FLAG_FULLSCREEN bit of the window's layout flags; any other flags set on the
        // window do not affect the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void safeAreaMarginsAndStatusBarPreference() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // The -1 seed makes a write visible: the assertion expects the first entry to become 0 and
        // the other three to keep their seeded 5, 6 and 7.
        double[] margins = { -1, 5, 6, 7 };
        activity.getSafeAreaMargins(margins);
        assertArrayEquals(new double[] { 0, 5, 6, 7 }, margins, 0);

        activity.preferShowHideStatusBar(false);
        assertTrue(statusBarHidden(activity));
        // Each setQualifiers call followed by configurationChange simulates a rotation, first to
        // landscape and then back to portrait.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue("the Qt side's preference outlives a rotation", statusBarHidden(activity));
        activity.preferShowHideStatusBar(true);
        assertFalse(statusBarHidden(activity));
    }

    @Test
    public void openAndShareIntentsReachTheNativeSide() {
        Uri clip = Uri.parse("content://com.example.files/clip.mp4");
        ActivityController<AppActivity> controller =
                Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, clip)).setup();
        // Nothing is reported right after setup. Only once the looper has advanced by one second
        // does the launch intent's URI reach notifyOpenContentUri, so its delivery is deferred on
        // the main looper.
        assertEquals(Collections.emptyList(), QtHost.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("notifyOpenContentUri(content://com.example.files/clip.mp4)"), QtHost.calls);

        Uri photo = Uri.parse("content://com.example.files/photo.jpg");
        // No idle follows newIntent, so an intent that arrives while the activity runs is reported
        // at once, as the second recorded call.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo));
        assertEquals("notifyOpenContentUri(content://com.example.files/photo.jpg)", QtHost.calls.get(1));
    }

    /** The dialog's window background, as drawn, and the text colour: a luminance contrast of at least 4.5 to 1 (WCAG AA). */
    private static void assertReadable(AlertDialog dialog, TextView text) {
        Drawable background = dialog.getWindow().getDecorView().getBackground();
        // The background is a drawable rather than a plain colour, so it is drawn into a 200 by
        // 200 bitmap and the centre pixel at 100,100 is sampled, away from any inset or rounded
        // edge.
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 200, 200);
        background.draw(new Canvas(drawn));
        int back = drawn.getPixel(100, 100), fore = text.getCurrentTextColor();
        // This is the WCAG ratio (L1 + 0.05) / (L2 + 0.05). For example, white text (luminance 1)
        // on black (0) gives 1.05 / 0.05 = 21.
        double lighter = Math.max(Color.luminance(back), Color.luminance(fore)) + 0.05;
        double darker = Math.min(Color.luminance(back), Color.luminance(fore)) + 0.05;
        assertTrue(String.format("text #%08X on #%08X", fore, back), lighter / darker >= 4.5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void messageDialogButtonsReturnTheirCodes() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Each pass opens a fresh dialog and clicks one button. The expected list maps positive to
        // 1, negative to 0 and neutral to 2.
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
            activity.showMessageDialog("Delete clip", "Delete this clip?", "Delete", "Cancel", "Later");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertReadable(dialog, (TextView) dialog.findViewById(android.R.id.message));
            // alertTitle is not exposed in android.R.id, so its id is looked up by name in the
            // android package.
            assertReadable(dialog, (TextView) dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android")));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
            // Idling lets any work the click posted to the main looper finish before the next
            // dialog is shown.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("returnFromMessageDialog(1)", "returnFromMessageDialog(0)", "returnFromMessageDialog(2)"), QtHost.calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inputDialogReturnsTheTextOrOneCancel() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The two calls differ only in the last flag, false here and true below. The expected list
        // holds exactly one entry per dialog: the typed text with 1, then a cancel with 0 and
        // empty text.
        activity.showInputDialog("Rename", "", "Trip", "OK", "Cancel", true, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // For an AlertDialog built with setView, the shadow's getView returns that view, here the
        // EditText being checked and then filled.
        assertReadable(dialog, (EditText) shadowOf(dialog).getView());
        ((EditText) shadowOf(dialog).getView()).setText("Trip to Hue");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.showInputDialog("Rename", "", "Trip", "OK", "Cancel", true, true);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("returnFromInputDialog(1, Trip to Hue)", "returnFromInputDialog(0, )"), QtHost.calls);
    }

    // Takes alternating names and values and stores every value as text, so row("duration", 90500)
    // puts "90500". The INTEGER columns of the fake store turn numeric text back into numbers. An
    // odd argument count throws ArrayIndexOutOfBoundsException on i + 1, and a non-String name
    // throws ClassCastException.
    private static ContentValues row(Object... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        return values;
    }

    @Test
    public void mediaStoreListsImagesVideosAndMusic() {
        // The provider must be registered under the media authority before the activity's queries
        // run.
        MediaStoreProvider.install();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        android.content.ContentResolver resolver = activity.getContentResolver();
        // old.jpg is older (100) and a favourite, new.jpg is newer (200) and not. The expected
        // list, with new.jpg first and favourites false then true, shows that images come newest
        // first.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row("_data", "/sdcard/DCIM/old.jpg", "date_modified", 100, "is_favorite", 1));
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row("_data", "/sdcard/DCIM/new.jpg", "date_modified", 200, "is_favorite", 0));
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row("_data", "/sdcard/DCIM/trip.mp4", "duration", 90500, "date_modified", 300, "is_favorite", 1));
        // Rain is inserted before Dawn yet is listed second, so music is not returned in insertion
        // order. Its artist "<unknown>" is expected as an empty string.
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row("_data", "/sdcard/Music/b.mp3", "title", "Rain", "title_key", "rain", "artist", "<unknown>", "duration", 185999));
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row("_data", "/sdcard/Music/a.mp3", "title", "Dawn", "title_key", "dawn", "artist", "Lan", "duration", 60000));

        // Durations are expected in whole seconds, truncated: 90500 ms gives 90 and 185999 ms
        // gives 185, not 186.
        List<ImageItem> images = activity.fetchMediaImages();
        assertEquals("/sdcard/DCIM/new.jpg", images.get(0).getPath());
        assertEquals(Arrays.asList(false, true), Arrays.asList(images.get(0).isFavorite(), images.get(1).isFavorite()));
        VideoItem video = activity.fetchMediaVideos().get(0);
        assertEquals(Arrays.asList("/sdcard/DCIM/trip.mp4", 90L, true), Arrays.asList(video.getPath(), video.getDuration(), video.isFavorite()));
        List<MusicItem> music = activity.fetchLocalMusic();
        assertEquals(Arrays.asList("Dawn", "Lan", 60L), Arrays.asList(music.get(0).getTitle(), music.get(0).getArtist(), music.get(0).getDuration()));
        assertEquals(Arrays.asList("Rain", "", 185L), Arrays.asList(music.get(1).getTitle(), music.get(1).getArtist(), music.get(1).getDuration()));
    }

    private static void installApp(Activity activity, String action) {
        // Robolectric's package manager holds no camera app, so a fake activity is added that can
        // receive the capture intent.
        ComponentName app = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent through startActivity match only filters that declare
        // CATEGORY_DEFAULT, so the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void cameraPhotoAndVideoReturnTheirPaths() throws Exception {
        MediaStoreProvider.install();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        installApp(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        installApp(activity, MediaStore.ACTION_VIDEO_CAPTURE);
        ShadowActivity shadow = shadowOf(activity);

        activity.takePhoto();
        Intent photo = shadow.getNextStartedActivityForResult().intent;
        // The photo is written through a FileProvider URI given to the camera app, not through a
        // raw file path.
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.mirelia.android.fileprovider", output.getAuthority());
        // The result has no data intent; the activity still reports rc 1 and the path of the file
        // it created.
        shadow.receiveResult(photo, Activity.RESULT_OK, null);
        // Takes the path out of "returnFromCameraPhoto(1, path)". If the call has a different
        // shape, replaceAll leaves the string unchanged and the parent check below fails.
        String path = QtHost.calls.get(0).replaceAll("returnFromCameraPhoto\\(1, (.*)\\)", "$1");
        assertEquals(activity.getExternalFilesDir(null), new File(path).getParentFile());

        Uri recorded = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row("_data", "/sdcard/DCIM/VID_1.mp4"));
        activity.takeVideo();
        Intent video = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(video, Activity.RESULT_OK, new Intent().setData(recorded));
        activity.takeVideo();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // subList(1, 3) skips the photo entry. A cancelled recording reports 0 with an empty path.
        assertEquals(List.of("returnFromCameraVideo(1, /sdcard/DCIM/VID_1.mp4)", "returnFromCameraVideo(0, )"), QtHost.calls.subList(1, 3));
    }

    @Test
    public void shareAndOpenFile() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File movie = new File(activity.getExternalFilesDir(null), "export.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            // Three bytes make the size reported by the content provider checkable: 3.
            out.write(new byte[] { 1, 2, 3 });
        }

        activity.shareFile(movie.getAbsolutePath(), "Share movie");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser that wraps the real ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "com.mirelia.android.fileprovider", "video/mp4"),
                Arrays.asList(share.getAction(), uri.getAuthority(), share.getType()));
        // Querying the shared URI through FileProvider returns an OpenableColumns SIZE of 3, which
        // shows that it resolves to the exported file.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals(3, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        activity.openVideoFile(movie.getAbsolutePath());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, movie.getAbsolutePath(), "video/*"),
                Arrays.asList(view.getAction(), view.getData().toString(), view.getType()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createTextBitmapDrawsTheText() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        int[] size = new int[2];
        // The call fixes a 120 by 60 bitmap and writes its size into the size array. It should
        // return 120 * 60 * 4 = 28800 bytes, four per pixel.
        byte[] pixels = activity.createTextBitmap(120, 60, "Hi", 40, 255, 0, 0, "", "Regular", 1, 0,
                0, 0, 0, 0, 0, 255, 255, 8, 0.5f, size);
        assertArrayEquals(new int[] { 120, 60 }, size);
        assertEquals(120 * 60 * 4, pixels.length);
        ByteBuffer buffer = ByteBuffer.wrap(pixels);
        int red = 0, blue = 0;
        for (int i = 0; i < pixels.length; i += 4) {
            // ARGB_8888 pixels are stored R, G, B, A in memory
            int r = buffer.get(i) & 0xff, b = buffer.get(i + 2) & 0xff;
            // A pixel counts as red when R > 200 and B < 50, and as blue the other way round.
            // Requiring more than 20 of each tolerates anti-aliased edges while still proving that
            // both the text and the background box were drawn.
            if (r > 200 && b < 50) red++;
            if (b > 200 && r < 50) blue++;
        }
        assertTrue("text in the font colour", red > 20);
        assertTrue("background box behind the text", blue > 20);
    }

    @Test
    public void feedbackEmailReportsItsResult() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.sendFeedbackByEmail("2.1");
        ShadowActivity.IntentForResult email = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(Intent.ACTION_SENDTO, "mailto:feedback@app.example", "Cute CUT Feedback"),
                Arrays.asList(email.intent.getAction(), email.intent.getData().toString(), email.intent.getStringExtra(Intent.EXTRA_SUBJECT)));
        assertTrue(email.intent.getStringExtra(Intent.EXTRA_TEXT).contains("From Cute CUT v2.1"));
        // Returning RESULT_OK for the email intent is expected to produce returnFromSendEmail(1).
        shadowOf(activity).receiveResult(email.intent, Activity.RESULT_OK, null);

        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. Since no mail app is installed, the second send is expected to
        // report 0.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.sendFeedbackByEmail("2.1");
        assertEquals(List.of("returnFromSendEmail(1)", "returnFromSendEmail(0)"), QtHost.calls);
    }
}
