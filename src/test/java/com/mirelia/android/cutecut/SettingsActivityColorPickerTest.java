/*
 * Checks that a colour chosen in the picker, opened from the settings screen's background colour
 * button, becomes the background colour SettingsActivity returns when left with Back.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityColorPickerTest {

    @Test
    public void colorPickedInPickerBecomesBackgroundColor() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.background_color_button_id).performClick();
        // The three components reappear as the low bytes of the result, with full alpha 0xff above
        // them.
        ColorPickerDialogFragment picker = EditorTests.pickMoreColor(activity, 0x12, 0x34, 0x56);

        assertFalse(picker.isAdded());
        // The colour matrix popup that opened the picker is closed too.
        assertNull(activity.findViewById(R.id.more_color_button_id));
        // Back finishes settings and sets its result intent; 0 is only the fallback if the key is
        // absent.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0xff123456, result.getIntExtra(SettingsActivity.BACKGROUND_COLOR_KEY, 0));
    }
}
