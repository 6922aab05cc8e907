/*
 * Robolectric test that the user-font adapter does not reuse a font row as the reload row at the
 * list's last position.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupUserFontListAdapterTest
{
    @Test
    public void fontRowRecycledAtTheReloadPositionShowsTheReloadRow()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PopupUserFontListAdapter adapter = new PopupUserFontListAdapter(activity, Arrays.asList("Tiny Sans Regular"), null);
        ListView listView = new ListView(activity);

        View fontRow = adapter.getView(0, null, listView);
        // The font row is passed as convertView; the reload row must still be a plain TextView
        // with no textview_id child.
        View reloadRow = adapter.getView(1, fontRow, listView);

        assertNull(reloadRow.findViewById(R.id.textview_id));
        assertEquals(activity.getString(R.string.main_popup_font_list_view_reload_text), ((TextView) reloadRow).getText().toString());
    }
}
