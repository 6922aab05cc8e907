package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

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
        activity.findViewById(R.id.more_color_button_id).performClick();
        activity.getFragmentManager().executePendingTransactions();
        ColorPickerDialogFragment picker = (ColorPickerDialogFragment) activity.getFragmentManager().findFragmentByTag("d");

        // The picker shows a swatch, then red, green and blue sliders, then OK.
        ViewGroup pickerLayout = (ViewGroup) picker.getView();
        ((SeekBar) pickerLayout.getChildAt(1)).setProgress(0x12);
        ((SeekBar) pickerLayout.getChildAt(2)).setProgress(0x34);
        ((SeekBar) pickerLayout.getChildAt(3)).setProgress(0x56);
        pickerLayout.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(picker.isAdded());
        // The colour matrix popup that opened the picker is closed too.
        assertNull(activity.findViewById(R.id.more_color_button_id));
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0xff123456, result.getIntExtra(SettingsActivity.BACKGROUND_COLOR_KEY, 0));
    }
}
