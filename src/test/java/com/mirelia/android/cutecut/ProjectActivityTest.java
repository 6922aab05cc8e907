/*
 * Drives ProjectActivity under Robolectric against real project folders written into the folder
 * that ProjectManager.projectsDirectory returns. Each test first writes folders with project(),
 * whose modification time decides the date header a project is grouped under. It then builds the
 * activity with start(), so the list already holds those folders. The adapter, tile and header
 * helpers ask the list's ProjectItemListAdapter for fresh views rather than reading laid-out rows,
 * so assertions do not depend on scrolling. The tests cover grouping, the pull-down header,
 * opening, edit mode, duplicate and delete, send and import, and creating a project.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest
{
    /**
     * A bare Activity used only as a Context, for string resources and for finding the projects
     * folder; it is not the activity under test.
     */
    private Activity context;
    private String projects;

    @Before
    public void setUp()
    {
        context = Robolectric.setupActivity(Activity.class);
        // Resolved once per test; every helper and path assertion builds on it.
        projects = ProjectManager.projectsDirectory(context);
    }

    /**
     * Writes a folder named name holding a project.xml with one TEXT segment whose text is the
     * name, stamps file and folder with time, and returns the folder.
     */
    private File project(String name, long time) throws Exception
    {
        File dir = new File(projects, name);
        dir.mkdirs();
        File file = new File(dir, "project.xml");
        FileOutputStream out = new FileOutputStream(file);
        // The name is put into the XML as it is, so names used here must not need XML escaping.
        out.write(("<Project><Segment Type=\"TEXT\" Text=\"" + name + "\" RangeStart=\"0.0\" RangeDuration=\"2.0\" TrackId=\"1\" /></Project>").getBytes("UTF-8"));
        out.close();
        file.setLastModified(time);
        // The folder is stamped after the file is written, because creating project.xml inside it
        // updates the folder's own modification time.
        dir.setLastModified(time);
        return dir;
    }

    private ProjectActivity start()
    {
        // setup() runs create, start, resume and visible, so the project list is already filled
        // when this returns.
        return Robolectric.buildActivity(ProjectActivity.class).setup().get();
    }

    private static ProjectItemListAdapter adapter(ProjectActivity activity)
    {
        // The cast fails if the view with listview_id is not the pull-down list or its adapter is
        // of another type.
        return (ProjectItemListAdapter) ((ProjectPullDownListView) activity.findViewById(R.id.listview_id)).getAdapter();
    }

    /** The first tile's view of the given id in the given row. */
    private static View tile(ProjectActivity activity, int row, int id)
    {
        // The wrapped ListView is passed as parent so the adapter inflates the row with proper
        // layout parameters; row is an adapter position, not a child index.
        ListView list = ((ProjectPullDownListView) activity.findViewById(R.id.listview_id)).getWrappedList();
        // A null convertView forces a new inflation that reflects the adapter's current state,
        // such as edit mode.
        return adapter(activity).getView(row, null, list).findViewById(id);
    }

    private static String header(ProjectActivity activity, int row)
    {
        // Header views are requested with a null parent, which the adapter has to accept.
        View header = adapter(activity).getHeaderView(row, null, null);
        return ((TextView) header.findViewById(R.id.header_time_textview_id)).getText().toString();
    }

    @Test
    public void listsProjectsUnderDateHeadersWithExamplesLastAndTheirCovers() throws Exception
    {
        // The bundled Example is copied from assets so it is listed; it is expected last, under
        // the examples header, whatever its folder time.
        Util.copyAssetsToPath(context, "examples/Example", projects + "/Example");
        // A fixed time long past gives a dated header instead of the today label.
        project("Old", 1000000000000L);
        File today = project("Today", System.currentTimeMillis());
        // The Example's photo is copied under the cover file name, so the Today project has a
        // cover image.
        Files.copy(new File(projects, "Example/photo.png").toPath(), new File(today, ProjectManager.COVER_IMAGE_FILE_NAME).toPath());

        ProjectActivity activity = start();

        // Three projects, one under each of the three headers checked below, newest first and the
        // example last.
        assertEquals(3, adapter(activity).getCount());
        assertEquals(context.getString(R.string.project_today_text), header(activity, 0));
        assertEquals("9.9.2001", header(activity, 1));
        assertEquals(context.getString(R.string.project_examples_text), header(activity, 2));
        assertEquals("Today", ((TextView) tile(activity, 0, R.id.body_textview_1_id)).getText().toString());
        // With projects present, the empty-list message must be hidden.
        assertTrue(activity.findViewById(R.id.no_projects_textview_id).getVisibility() != View.VISIBLE);
    }

    private static void touch(View view, int action, float y)
    {
        // Zero down and event times and meta state; only the action and y vary between calls, x
        // stays 10.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void theHeaderSlidesBackOnceAndTheNextPullStartsAtItsOwnPress() throws Exception
    {
        ProjectPullDownListView list = (ProjectPullDownListView) start().findViewById(R.id.listview_id);
        ListView wrapped = list.getWrappedList();
        View header = wrapped.getAdapter().getView(0, null, wrapped);
        // The resting top padding is the reference the pull distance is measured from at the end.
        int hidden = header.getPaddingTop();
        // Reports the list at the top, first visible item 0, so the touches that follow count as
        // pulls.
        list.onScroll(wrapped, 0, 1, 1);

        // Released twice at the top: once the header is back, nothing slides it any more.
        touch(wrapped, MotionEvent.ACTION_DOWN, 100);
        touch(wrapped, MotionEvent.ACTION_UP, 100);
        touch(wrapped, MotionEvent.ACTION_DOWN, 100);
        touch(wrapped, MotionEvent.ACTION_UP, 100);
        // Sleeping on both sides of idling the looper lets any time-based reposts appear, so the
        // check sees whether sliding stopped rather than a state taken mid-run.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        assertFalse(list.handler.hasMessages(1));

        // Pressed at the top, released with the list scrolled down, then pulled at the top again.
        touch(wrapped, MotionEvent.ACTION_DOWN, 100);
        // The list scrolls away from the top between press and release, so the release happens off
        // the top at y 400.
        list.onScroll(wrapped, 1, 1, 2);
        touch(wrapped, MotionEvent.ACTION_UP, 400);
        // Back at the top, a new press at 300 and a move to 330 must pull by 10: 30 px of travel
        // from this press; measured from the old press at 100 it would be 230 px.
        list.onScroll(wrapped, 0, 1, 2);
        touch(wrapped, MotionEvent.ACTION_DOWN, 300);
        touch(wrapped, MotionEvent.ACTION_MOVE, 330);
        assertEquals(hidden + 10, header.getPaddingTop());
    }

    @Test
    public void tapOpensTheEditorOnThatProject() throws Exception
    {
        // The only project, so row 0's first tile is Trip.
        project("Trip", 1600000000000L);
        ProjectActivity activity = start();

        // The tile's image view is what takes the tap that opens a project.
        tile(activity, 0, R.id.body_imageview_1_id).performClick();

        // Robolectric records the started intent instead of launching it; the project is named by
        // its folder name.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Trip", intent.getStringExtra(MainActivity.EXTRA_PROJECT_NAME));
    }

    @Test
    public void editModeTogglesTheTileButtons() throws Exception
    {
        project("Trip", 1600000000000L);
        ProjectActivity activity = start();
        Button edit = (Button) activity.findViewById(R.id.edit_button_id);

        // The first click enters edit mode and relabels the button; the second leaves it.
        edit.performClick();

        assertTrue(adapter(activity).isEditing());
        assertEquals(context.getString(R.string.project_done_button_text), edit.getText().toString());
        // A freshly built tile shows its delete button while editing.
        assertEquals(View.VISIBLE, tile(activity, 0, R.id.body_delete_button_1_id).getVisibility());
        edit.performClick();
        assertFalse(adapter(activity).isEditing());
    }

    @Test
    public void deleteAndDuplicateChangeTheFoldersAndTheList() throws Exception
    {
        File trip = project("Trip", 1600000000000L);
        ProjectActivity activity = start();
        activity.findViewById(R.id.edit_button_id).performClick();

        // The copy is expected as folder "Trip 2" beside the original, and the list grows to two.
        tile(activity, 0, R.id.body_duplicate_button_1_id).performClick();
        File copy = new File(projects, "Trip 2");
        assertTrue(new File(copy, "project.xml").exists());
        assertEquals(2, adapter(activity).getCount());

        // The copy is today's, so it comes first.
        tile(activity, 0, R.id.body_delete_button_1_id).performClick();
        // Deleting removes only the copy's folder; the original stays on disk.
        assertFalse(copy.exists());
        assertTrue(trip.exists());
        assertEquals(1, adapter(activity).getCount());
    }

    @Test
    public void sentArchiveIsListedByImportAndImportsBackAsAnEqualProject() throws Exception
    {
        // A dot in the name checks that the archive keeps the whole name and adds its extension
        // after it.
        File trip = project("my.trip", 1600000000000L);
        // The history folder checks what the archive leaves out; the folder time is reset because
        // creating history changed it.
        new File(trip, "history").mkdirs();
        trip.setLastModified(1600000000000L);
        ProjectActivity activity = start();
        activity.findViewById(R.id.edit_button_id).performClick();

        // Send offers the archive through a chooser; the share intent travels inside the chooser's
        // EXTRA_INTENT.
        tile(activity, 0, R.id.body_send_button_1_id).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("my.trip.cutecutproject"));

        ImportActivity importActivity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        ((ListView) importActivity.findViewById(R.id.listview_id)).performItemClick(null, 0, 0);
        // Clicking ImportActivity's first archive sets its result intent, which is handed to
        // ProjectActivity as the import request's result.
        activity.onActivityResult(ProjectActivity.REQUEST_IMPORT, Activity.RESULT_OK, shadowOf(importActivity).getResultIntent());

        // The name is taken, so the import lands as "my.trip 2"; its project.xml text equals the
        // original and no history folder comes back.
        File imported = new File(projects, "my.trip 2");
        assertEquals(new String(Files.readAllBytes(new File(trip, "project.xml").toPath()), "UTF-8"),
                new String(Files.readAllBytes(new File(imported, "project.xml").toPath()), "UTF-8"));
        assertFalse(new File(imported, "history").exists());
        assertEquals(2, adapter(activity).getCount());
    }

    @Test
    public void newProjectIsCreatedWithDefaultPropertiesAndOpened() throws Exception
    {
        ProjectActivity activity = start();

        // The new project takes its name from resources, is saved with default properties and is
        // opened in the editor.
        activity.findViewById(R.id.new_project_button_id).performClick();

        String name = context.getString(R.string.project_new_name_text);
        ProjectManager manager = new ProjectManager();
        // loadProperties returns true only if the new project's properties could be read back.
        assertTrue(manager.loadProperties(context, name));
        assertEquals(30.0f, manager.getFrameRate(), 0);
        assertEquals(name, shadowOf(activity).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_PROJECT_NAME));
    }
}
