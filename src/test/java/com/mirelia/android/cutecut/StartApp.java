/*
 * Each screen is built with the intent the one before started, since Robolectric only records
 * started activities. nextScreen polls for that intent, and snapshot idles the main looper before
 * drawing the window into a PNG. The editor is drawn once its segment assets are loaded or its
 * wait runs out.
 */
package com.mirelia.android.cutecut;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mirelia.android.cutecut.aveditor.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (`mvn test -Dtest=StartApp`): runs the program in Robolectric, its
 * host here, from LaunchActivity as a user would: it answers the storage permission with "Allow",
 * lets the splash run its course, then opens the first project of the list in the editor. It
 * leaves a PNG of each screen it reaches under target/screens. Its name matches no test pattern,
 * so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /**
     * Relative to the working directory of the test run.
     */
    private static final File SCREENS = new File("target/screens");

    private static void snapshot(Activity activity, String name) throws Exception
    {
        // Idling first runs posted layout and drawing work, so the decor view has its final size;
        // a zero width or height would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
        // The quality argument is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + new File(SCREENS, name + ".png"));
    }

    /** Waits, as a user does, until the activity has started its next screen; returns its intent. */
    private static Intent nextScreen(Activity activity) throws InterruptedException
    {
        // Up to 200 rounds of 50 ms, about 10 s. Each round drains every recorded start, skipping
        // intents without a component, and returns the first naming an activity.
        for (int wait = 0; wait < 200; wait++)
        {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null)
                if (next.getComponent() != null)
                    return next;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started no screen");
    }

    @Test
    public void start() throws Exception
    {
        // Laid before any text is drawn, so rendering has a font file.
        SystemFonts.install();

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        snapshot(launch, "1-launch");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Granted before the callback, so checks the callback makes see the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        launch.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ProjectActivity projects = Robolectric.buildActivity(ProjectActivity.class, nextScreen(launch)).setup().get();
        snapshot(projects, "2-projects");
        ProjectPullDownListView list = (ProjectPullDownListView) projects.findViewById(R.id.listview_id);
        // The list's first row is the pull-down logo header; the first tile follows it.
        for (int row = 0; row < list.getWrappedList().getChildCount(); row++)
        {
            // Rows without the tile view, such as the header, give null and are skipped.
            View tile = list.getWrappedList().getChildAt(row).findViewById(R.id.body_imageview_1_id);
            if (tile != null)
            {
                tile.performClick();
                break;
            }
        }

        MainActivity editor = Robolectric.buildActivity(MainActivity.class, nextScreen(projects)).setup().get();
        // The same 200 × 50 ms budget, but running out is not an error: the editor is drawn
        // anyway. With no segments, loaded stays true and the loop ends at once.
        for (int wait = 0; wait < 200; wait++)
        {
            boolean loaded = true;
            // All segments are checked each round; one not yet loaded makes the round wait.
            for (Segment segment : editor.projectManager.getSegments())
                loaded &= segment.getState() == Segment.SEGMENT_STATE_LOAD_ASSET_OK;
            if (loaded)
                break;
            Thread.sleep(50);
        }
        snapshot(editor, "3-editor");
    }
}
