/*
 * Checks ImportActivity's list of project archives in the product directory. The tests cover which
 * files are listed and in what order, what a tap returns, that the long-press menu deletes a file,
 * and that cancel ends with RESULT_CANCELED. Each test creates empty files with chosen
 * modification times before starting the activity, so they already exist when the activity shows
 * its list.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;


@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest
{
    private File productDirectory;

    @Before
    public void setUp()
    {
        // A plain Activity serves only as the Context for finding the product directory.
        productDirectory = new File(ProjectManager.productDirectory(Robolectric.setupActivity(Activity.class)));
    }

    private File archive(String name, long time) throws Exception
    {
        File file = new File(productDirectory, name);
        // Both asserts fail loudly if the file already existed or its time could not be set, so
        // leftovers never skew the order.
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(time));
        return file;
    }

    private ImportActivity start()
    {
        return Robolectric.buildActivity(ImportActivity.class).setup().get();
    }

    private String title(ListView list, int position)
    {
        // Builds the row view straight from the adapter, so no layout pass is needed to read a
        // title.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title_textview_id)).getText().toString();
    }

    @Test
    public void listsArchivesNewestFirstWithDottedTitles() throws Exception
    {
        // Only the two names ending in ".cutecutproject" after a dot are listed: notes.txt and
        // nodotcutecutproject are left out even though they are the newest.
        archive("old.cutecutproject", 1000000000000L);
        archive("my.trip.cutecutproject", 1600000000000L);
        archive("notes.txt", 1700000000000L);
        archive("nodotcutecutproject", 1700000000000L);

        ListView list = (ListView) start().findViewById(R.id.listview_id);

        assertEquals(2, list.getAdapter().getCount());
        // 1600000000000 is later than 1000000000000, so my.trip comes first; only the suffix is
        // stripped, so its inner dot stays.
        assertEquals("my.trip", title(list, 0));
        assertEquals("old", title(list, 1));
    }

    @Test
    public void tapReturnsTheArchivePath() throws Exception
    {
        File file = archive("my.trip.cutecutproject", 1600000000000L);
        ImportActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listview_id);

        // The clicked view is null; the position, 0, selects the only archive.
        list.performItemClick(null, 0, 0);

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(file.getAbsolutePath(), shadow.getResultIntent().getStringExtra(ImportActivity.EXTRA_ARCHIVE_FILE));
    }

    @Test
    public void longPressDeleteRemovesTheArchive() throws Exception
    {
        File kept = archive("kept.cutecutproject", 1000000000000L);
        File deleted = archive("my.trip.cutecutproject", 1600000000000L);
        ImportActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.listview_id);
        // Measuring and laying out the list creates its child rows, without which getChildAt(0)
        // below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // Row 0 is the newest archive, my.trip, so that is the one offered for deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Idling lets the long-press popup appear before it is fetched.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        // The popup's first item is taken as the delete command.
        menu.performItemClick(menu.getChildAt(0), 0, 0);

        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        // The adapter drops the deleted row, leaving only kept.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void cancelReturnsCanceled()
    {
        ImportActivity activity = start();

        activity.findViewById(R.id.cancel_button_id).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
