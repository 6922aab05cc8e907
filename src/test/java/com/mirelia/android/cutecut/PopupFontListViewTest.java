/*
 * Robolectric test of the font popup's user-font page. The popup opens with a current font, and
 * the page starts with no user fonts. A font file is then written into the product directory, and
 * the last row of the list, the reload row, is clicked. The list must then show the new font
 * followed by the reload row, and clicking the font must pass its full name to the listener.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.fontmanager.TinyFonts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupFontListViewTest
{
    /**
     * Every name passed to the select callback, in order, so the test can check that exactly one
     * selection happened.
     */
    private final List<String> selectedFonts = new ArrayList<>();

    private final PopupFontListView.PopupFontListViewListener listener = new PopupFontListView.PopupFontListViewListener()
    {
        @Override
        public void popupFontListViewFontDidSelected(PopupFontListView fontListView, String font)
        {
            selectedFonts.add(font);
        }

        @Override
        public void popupFontListViewHowToInstallUserFonts(PopupFontListView fontListView)
        {
        }

        @Override
        public void popupFontListViewDidDismissed(PopupFontListView fontListView)
        {
        }
    };

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void reloadRowListsAUserFontLaidInTheFolderAndPicksIt() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parentView = new FrameLayout(activity);
        activity.setContentView(parentView);
        PopupFontListView view = PopupFontListView.popupFontListViewInLayout(activity, parentView, new Util.Point(100, 300), "Roboto Regular", false, listener);
        // Switches to the user-font page while the folder has no fonts.
        view.findViewById(R.id.myfont_textview_id).performClick();

        TinyFonts.writeFont(new File(ProjectManager.productDirectory(activity)), "Tiny.ttf", "Tiny Sans", "Tiny Sans Regular");
        ListView myfontsListView = (ListView) view.findViewById(R.id.myfonts_listview_id);
        // The reload row is always last, so this position reloads the folder whatever the count.
        myfontsListView.performItemClick(null, myfontsListView.getAdapter().getCount() - 1, 0);

        assertEquals(View.INVISIBLE, view.findViewById(R.id.nofonts_layout_id).getVisibility());
        // One font row plus the reload row; the no-fonts layout is hidden once a font is found.
        assertEquals(2, myfontsListView.getAdapter().getCount());
        View row = myfontsListView.getAdapter().getView(0, null, myfontsListView);
        assertEquals("Tiny Sans Regular", text(row, R.id.textview_id));
        assertEquals("Tiny.ttf", text(row, R.id.detail_textview_id));

        myfontsListView.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Tiny Sans Regular"), selectedFonts);
    }
}
