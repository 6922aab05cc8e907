/*
 * Gathers what the editor tests share. copyExample has to run before open("Example") so the
 * project exists on disk. build resets the UserHabits singleton and makes the launch intent. open
 * runs the full lifecycle and then waitForAssets, which polls every segment's state before
 * draining the main looper. The other helpers write bare project files, register fake audio
 * metadata, find shown views by text, and drive the colour picker dialog.
 */
package com.mirelia.android.cutecut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.UserHabits;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * What the editor's tests share: the example project, opening a project in the editor, and
 * finding and picking what it shows.
 */
class EditorTests {
    /**
     * Copies the bundled example into the projects folder and returns its directory. Robolectric
     * lists the "examples" folder recursively, so the project folder is copied itself.
     */
    static String copyExample(Context context) {
        String directory = ProjectManager.projectDirectoryFromName(context, "Example");
        Util.copyAssetsToPath(context, "examples/Example", directory);
        return directory;
    }

    /**
     * Writes a project file holding the given segments; returns the project's directory.
     */
    static File writeProject(Context context, String name, String segments) throws IOException {
        File dir = new File(ProjectManager.projectsDirectory(context), name);
        dir.mkdirs();
        // FileWriter replaces any project file already there, so a name can be reused within one
        // test run.
        FileWriter writer = new FileWriter(new File(dir, ProjectManager.PROJECT_FILENAME));
        // Only a Project root wraps the given XML, so an empty string gives a project with no
        // segments.
        writer.write("<Project>" + segments + "</Project>");
        writer.close();
        return dir;
    }

    /** Lets the retriever read the file as audio of the given length. */
    static void addAudioMetadata(String file, String milliseconds) {
        // Values are strings, as the retriever reports them; the duration is in milliseconds, e.g.
        // "4000" for four seconds.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, milliseconds);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    /**
     * The editor on the named project, not yet created, as in a new launch of the app: the user's
     * habits are read again from their preferences (their instance would outlive the test).
     */
    static ActivityController<MainActivity> build(Context context, String name) {
        try {
            // Nulling the private static field is what makes the next launch read the habits
            // again; a missing field throws NoSuchFieldException, which surfaces here as an
            // AssertionError.
            Field habits = UserHabits.class.getDeclaredField("userHabits");
            habits.setAccessible(true);
            habits.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent intent = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_PROJECT_NAME, name);
        // buildActivity only constructs the activity; no lifecycle has run, so callers can use
        // controller.get() before setup().
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /**
     * The editor on the named project, shown, with every segment's asset loaded.
     */
    static ActivityController<MainActivity> open(Context context, String name) throws InterruptedException {
        // setup() runs create, start, post-create, resume and makes the window visible before the
        // wait for assets begins.
        ActivityController<MainActivity> controller = build(context, name).setup();
        waitForAssets(controller.get());
        return controller;
    }

    /**
     * Assets load on the pool and report back through the main looper.
     */
    static void waitForAssets(MainActivity activity) throws InterruptedException {
        // Gives up after 500 polls of 10 ms, about five seconds, and idles the looper either way.
        for (int i = 0; i < 500 && !assetsLoaded(activity); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean assetsLoaded(MainActivity activity) {
        // A project with no segments passes at once, since nothing is waiting to load.
        for (Segment segment : activity.projectManager.getSegments()) {
            if (segment.getState() != Segment.SEGMENT_STATE_LOAD_ASSET_OK) {
                return false;
            }
        }
        return true;
    }

    static SegmentView segmentViewOnTrack(MainActivity activity, int trackId) {
        // Only the first segment view on the track is returned.
        return activity.editArea.trackByTag(trackId).segmentViewAtIndex(0);
    }

    /**
     * The view on screen that shows the text, or null.
     */
    static View shownText(Activity activity, int textResId) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the string, ignoring case, so a longer text
        // holding it also counts; isShown then skips hidden or detached views.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textResId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Opens the colour picker from the colour popup's more button, sets its sliders and presses OK.
     */
    static ColorPickerDialogFragment pickMoreColor(Activity activity, int red, int green, int blue) {
        activity.findViewById(R.id.more_color_button_id).performClick();
        // Runs the pending transaction that shows the dialog, so findFragmentByTag can find it
        // right away.
        activity.getFragmentManager().executePendingTransactions();
        ColorPickerDialogFragment picker = (ColorPickerDialogFragment) activity.getFragmentManager().findFragmentByTag("d");

        // The picker shows a swatch, then red, green and blue sliders, then OK.
        ViewGroup pickerLayout = (ViewGroup) picker.getView();
        ((SeekBar) pickerLayout.getChildAt(1)).setProgress(red);
        ((SeekBar) pickerLayout.getChildAt(2)).setProgress(green);
        ((SeekBar) pickerLayout.getChildAt(3)).setProgress(blue);
        // Child 4 is the OK button; idling afterwards runs what the click posted before the caller
        // checks the result.
        pickerLayout.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }
}
