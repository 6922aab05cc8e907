/*
 * Lists the saved .cutecutproject files in ProjectManager.productDirectory, newest first, for the
 * user to pick. Tapping a row returns that file's full path in EXTRA_ARCHIVE_FILE with RESULT_OK
 * and closes the screen with a slide-out animation. Long-pressing a row opens a popup that deletes
 * the file; the row is dropped only if the delete succeeds. projects holds the list and is shared
 * with ImportListAdapter through refresh.
 */
package com.mirelia.android.cutecut;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;

import java.io.File;
import java.util.ArrayList;

public class ImportActivity extends CommonActicity
{
    public static final String EXTRA_ARCHIVE_FILE = "EXTRA_ARCHIVE_FILE";
    private Button cancelButton;
    private ListView listView;
    private ImportListAdapter listAdapter;
    private TextView noProjectsTextView;
    private ArrayList<ProjectItem> projects;

    private View.OnCreateContextMenuListener longClickContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.add(Menu.NONE, 0, 0, getString(R.string.archive_delete_item_text));
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
            PopupMenu menu = new PopupMenu(ImportActivity.this, view);
            menu.getMenu().add(Menu.NONE, 0, 0, getString(R.string.archive_delete_item_text));
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The path is rebuilt from the row's title, so it points at the same file the
                    // row was loaded from.
                    File file = new File(ProjectManager.productDirectory(ImportActivity.this), projects.get(position).getName() + ".cutecutproject");
                    if (file.delete()) {
                        projects.remove(position);
                        listAdapter.refresh(projects);

                        // Shows the empty-state label once the last project is gone.
                        if (projects.size() <= 0)
                            noProjectsTextView.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
            menu.show();
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The result path joins the directory, a slash, the title and the extension.
            Intent intent = new Intent();
            String productDirectory = ProjectManager.productDirectory(ImportActivity.this);
            String filePath = productDirectory + "/" + projects.get(position).getName() + ".cutecutproject";
            intent.putExtra(ImportActivity.EXTRA_ARCHIVE_FILE, filePath);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
        }
    };

    /**
     * Does an insertion sort by lastModified. For example, with stored times [50, 30], a new 40
     * fails 40 > 50 and then goes in at index 1, giving [50, 40, 30]. A new 10 never inserts, so
     * index reaches the size and it is appended. Equal times go after the existing entry. A null
     * listFiles result leaves the list empty.
     */
    private void _loadArchiveProjectFiles() {
        projects = new ArrayList<ProjectItem>();

        String filePath = ProjectManager.productDirectory(this);
        File dirFile = new File(filePath);
        File[] projectFiles = dirFile.listFiles();
        if(projectFiles != null) {
            for (File projectFile : projectFiles) {
                if (projectFile.isFile()) {
                    String name = projectFile.getName();
                    // The title is the whole name before the ".cutecutproject" extension, so a
                    // title may hold dots.
                    if (name.endsWith(".cutecutproject")) {
                        long timeStamp = projectFile.lastModified();
                        String title = name.substring(0, name.length() - ".cutecutproject".length());

                        // keep the list sorted by modification time, newest first
                        ProjectItem newProject = new ProjectItem(title, timeStamp, "");
                        int index = 0;
                        for (ProjectItem projectItem : projects) {
                            if (timeStamp > projectItem.getTime()) {
                                projects.add(index, newProject);
                                break;
                            }

                            ++index;
                        }

                        if (index >= projects.size())
                            projects.add(newProject);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    /**
     * Routes cancel through onBackPressed so it gets the same exit animation.
     */
    public void onCancelClicked(View view) {
        onBackPressed();
    }

    /**
     * Item id 0 is the delete entry. It follows the same delete-then-refresh steps as the
     * long-press popup, using the adapter position from the menu info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (item.getItemId() == 0) {
            int position = info.position;
            File file = new File(ProjectManager.productDirectory(this), projects.get(position).getName() + ".cutecutproject");
            if (file.delete()) {
                projects.remove(position);
                listAdapter.refresh(projects);

                if (projects.size() <= 0)
                    noProjectsTextView.setVisibility(View.VISIBLE);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * _loadArchiveProjectFiles must run before the empty-label check and the adapter setup,
     * because both read projects. The label is hidden only when projects exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import);
        cancelButton = (Button) findViewById(R.id.cancel_button_id);
        Util.setAutoSizeTextInButton(getString(R.string.cancel_text), cancelButton);

        _loadArchiveProjectFiles();

        noProjectsTextView = (TextView) findViewById(R.id.no_projects_textview_id);
        if (projects.size() > 0)
            noProjectsTextView.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.listview_id);
        listAdapter = new ImportListAdapter(this, projects);
        listView.setAdapter(listAdapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }
}
