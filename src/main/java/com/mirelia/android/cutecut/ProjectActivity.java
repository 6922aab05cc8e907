/*
 * Lists the project folders, newest first, and acts on them. Opening one starts MainActivity for a
 * result, and every return or import reloads the list from disk through refresh. New, duplicate
 * and import each pick a folder name with freeProjectName, so no folder is overwritten. Sending
 * packs a folder into a zip in the product directory and shares it through a FileProvider; import
 * unpacks the archive path that ImportActivity returns.
 */
package com.mirelia.android.cutecut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The project list: the projects of ProjectManager.projectsDirectory as tiles under sticky date
 * headers. A tap opens the editor; edit mode offers delete, duplicate and send; import unpacks an
 * archive that ImportActivity returns.
 */
public class ProjectActivity extends AppCompatActivity implements ProjectItemListAdapter.OnOperationListener
{
    /**
     * Request codes tell onActivityResult which activity returned; only REQUEST_IMPORT leads to
     * unpacking.
     */
    static final int REQUEST_IMPORT = 1;
    static final int REQUEST_EDIT = 2;
    /**
     * Must match the provider's declared authority for getUriForFile to find it.
     */
    static final String FILE_PROVIDER_AUTHORITY = "com.mirelia.android.fileprovider";

    private ProjectPullDownListView listView;
    private ProjectItemListAdapter listAdapter;
    private TextView noProjectsTextView;
    private Button editButton;
    /**
     * The shown list, replaced on each refresh.
     */
    private List<ProjectItem> projects;

    /**
     * Projects newest first; the bundled examples (time 0) come last, under their own header.
     */
    private List<ProjectItem> _loadProjects()
    {
        List<ProjectItem> items = new ArrayList<ProjectItem>();
        List<String> examples = new ArrayList<String>();
        try
        {
            // The first part of each listed path is an example project's folder.
            for (String asset : getAssets().list("examples"))
                examples.add(asset.split("/")[0]);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // listFiles gives null when the folder is missing or unreadable, and the list is then
        // empty.
        File[] dirs = new File(ProjectManager.projectsDirectory(this)).listFiles();
        if (dirs != null)
        {
            for (File dir : dirs)
            {
                // Skips plain files and hidden entries.
                if (!dir.isDirectory() || dir.getName().startsWith("."))
                    continue;
                String name = dir.getName();
                File projectFile = new File(ProjectManager.projectFileFromName(this, name));
                // A folder's own date changes only when entries are added or removed, so the
                // project file's date counts too. Examples get 0 so they sort last.
                long time = examples.contains(name) ? 0 : Math.max(dir.lastModified(), projectFile.lastModified());
                File cover = new File(dir, ProjectManager.COVER_IMAGE_FILE_NAME);
                // An empty path marks a project without a cover.
                items.add(new ProjectItem(name, time, cover.exists() ? cover.getAbsolutePath() : ""));
            }
        }
        Collections.sort(items, new Comparator<ProjectItem>()
        {
            @Override
            public int compare(ProjectItem a, ProjectItem b)
            {
                // Newer first; equal times, such as all the examples, go by name ignoring case.
                int byTime = Long.compare(b.getTime(), a.getTime());
                return byTime != 0 ? byTime : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return items;
    }

    void refresh()
    {
        projects = _loadProjects();
        listAdapter.refresh(projects, 0);
        // The empty-list message shows only when there are no projects.
        noProjectsTextView.setVisibility(projects.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The first of "base", "base 2", "base 3"... that no project folder holds yet.
     */
    static String freeProjectName(String projectsDirectory, String base)
    {
        String name = base;
        // With "Movie" and "Movie 2" taken this gives "Movie 3"; the count starts at 2, so there
        // is never a "Movie 1".
        for (int n = 2; new File(projectsDirectory, name).exists(); n++)
            name = base + " " + n;
        return name;
    }

    void openProject(String name)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_PROJECT_NAME, name);
        // Started for a result so that returning from the editor reaches onActivityResult, which
        // refreshes the list with new times and covers.
        startActivityForResult(intent, REQUEST_EDIT);
    }

    public void onNewProjectClicked(View view)
    {
        String name = freeProjectName(ProjectManager.projectsDirectory(this), getString(R.string.project_new_name_text));
        // The empty project's files are written before refresh, so the new folder is listed and
        // the editor finds it.
        ProjectManager manager = new ProjectManager();
        manager.setCurrentName(name);
        manager.saveSegments(this, name, new String[3]);
        manager.saveProperties(this, name);
        refresh();
        openProject(name);
    }

    public void onImportClicked(View view)
    {
        startActivityForResult(new Intent(this, ImportActivity.class), REQUEST_IMPORT);
    }

    public void onEditClicked(View view)
    {
        listAdapter.toggleEditing();
        editButton.setText(listAdapter.isEditing() ? R.string.project_done_button_text : R.string.project_edit_button_text);
    }

    @Override
    public void onClicked(ProjectItem item, int index)
    {
        openProject(item.getName());
    }

    @Override
    public void onDelete(ProjectItem item, int index)
    {
        // Removes the whole folder, then reloads the list.
        Util.delete(new File(ProjectManager.projectDirectoryFromName(this, item.getName())));
        refresh();
    }

    @Override
    public void onDuplicate(ProjectItem item, int index)
    {
        String projectsDirectory = ProjectManager.projectsDirectory(this);
        // The copy's name builds on the original: duplicating "Trip" gives "Trip 2", or the next
        // free number.
        Util.copyFilesToPath(this, projectsDirectory + "/" + item.getName(),
                projectsDirectory + "/" + freeProjectName(projectsDirectory, item.getName()));
        refresh();
    }

    @Override
    public void onSend(ProjectItem item, int index)
    {
        // Written anew on each send, replacing an archive of the same name.
        File archive = new File(ProjectManager.productDirectory(this),
                item.getName() + "." + ProjectManager.ARCHIVE_PROJECT_FILE_EXTENSION);
        try
        {
            packProject(new File(ProjectManager.projectDirectoryFromName(this, item.getName())), archive);
        }
        catch (IOException e)
        {
            // Nothing is shared when packing fails.
            Util.showTextMessage(this, e.getMessage());
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, archive);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app gets read access to this URI only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, item.getName()));
    }

    /**
     * Packs the project's folder, without its undo history, into one zip archive.
     */
    static void packProject(File projectDirectory, File archive) throws IOException
    {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        try
        {
            // Entry names start below the project folder, so they unpack straight into a new one.
            _packFiles(projectDirectory, "", zip);
        }
        finally
        {
            // Closed in finally so the archive file is released when packing fails too.
            zip.close();
        }
    }

    private static void _packFiles(File dir, String prefix, ZipOutputStream zip) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Any folder named history is skipped at every depth, with everything inside it;
                // empty folders get no entry.
                if (!file.getName().equals("history"))
                    _packFiles(file, prefix + file.getName() + "/", zip);
                continue;
            }
            // Names use "/" and the path below the project folder, such as "media/a.png".
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            _copyStream(in, zip);
            in.close();
            zip.closeEntry();
        }
    }

    /**
     * Unpacks an archive into a new project folder named after the archive, under a free name.
     */
    static String unpackProject(File archive, String projectsDirectory) throws IOException
    {
        String archiveName = archive.getName();
        // Drops the extension and its dot: with extension ext, "Trip.ext" gives "Trip", or "Trip
        // 2" when Trip is taken. The archive name must end with the dot and extension for this cut
        // to be right.
        String name = freeProjectName(projectsDirectory, archiveName.substring(0,
                archiveName.length() - ProjectManager.ARCHIVE_PROJECT_FILE_EXTENSION.length() - 1));
        File projectDirectory = new File(projectsDirectory, name);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        try
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                // Each entry's path is placed below the new project folder.
                File file = new File(projectDirectory, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for files whose folder entries are missing or come
                // later.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                // Reading stops at the end of the current entry.
                _copyStream(zip, out);
                out.close();
            }
        }
        finally
        {
            zip.close();
        }
        return name;
    }

    private static void _copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Neither stream is closed here; the callers close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished import with data unpacks; any other return still refreshes below.
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null)
        {
            try
            {
                unpackProject(new File(data.getStringExtra(ImportActivity.EXTRA_ARCHIVE_FILE)),
                        ProjectManager.projectsDirectory(this));
            }
            catch (IOException e)
            {
                Util.showTextMessage(this, e.getMessage());
            }
        }
        // Runs on every return, so changes made in the editor show in the list.
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        editButton = (Button) findViewById(R.id.edit_button_id);
        noProjectsTextView = (TextView) findViewById(R.id.no_projects_textview_id);
        listView = (ProjectPullDownListView) findViewById(R.id.listview_id);

        projects = _loadProjects();
        listAdapter = new ProjectItemListAdapter(this, projects, 0, false);
        listAdapter.setOnOperationListener(this);
        listView.setAdapter(listAdapter);
        noProjectsTextView.setVisibility(projects.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
