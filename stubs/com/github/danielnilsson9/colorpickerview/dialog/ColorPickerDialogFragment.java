/*
 * Stand-in for ColorPickerDialogFragment of the danielnilsson9 colour picker library
 * (com.github.danielnilsson9.colorpickerview), which no registry serves in the form this project
 * calls: a small working replacement holding only the members that SettingsActivity,
 * PopupSliderView, EditableGradientView and MovableColorView call, written from those callers.
 *
 * The dialog shows a preview swatch over red, green and blue sliders (and an alpha slider when
 * asked; without it the colour is opaque). OK reports the colour and closes the dialog; every
 * close reports the dismissal.
 */
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialogFragment extends DialogFragment {

    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final String DIALOG_ID_KEY = "dialogId";
    private static final String TITLE_KEY = "title";
    private static final String OK_TEXT_KEY = "okText";
    private static final String COLOR_KEY = "color";
    private static final String SHOW_ALPHA_KEY = "showAlpha";

    private ColorPickerDialogListener listener;
    private int color;

    /** A null title shows none. */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okText, int initialColor, boolean showAlpha) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(DIALOG_ID_KEY, dialogId);
        arguments.putString(TITLE_KEY, title);
        arguments.putString(OK_TEXT_KEY, okText);
        arguments.putInt(COLOR_KEY, initialColor);
        arguments.putBoolean(SHOW_ALPHA_KEY, showAlpha);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setListener(ColorPickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        color = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt(COLOR_KEY);
        if (!getArguments().getBoolean(SHOW_ALPHA_KEY)) {
            color |= 0xff000000;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        String title = getArguments().getString(TITLE_KEY);
        if (title != null) {
            getDialog().setTitle(title);
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        // A single swatch shows the colour being edited, while the library's dialog shows the old
        // and new colours side by side.
        final View swatch = new View(context);
        swatch.setBackgroundColor(color);
        layout.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        // Each slider sets one byte of the colour: alpha at bit 24, red 16, green 8, blue 0.
        int[] shifts = getArguments().getBoolean(SHOW_ALPHA_KEY) ? new int[] {24, 16, 8, 0} : new int[] {16, 8, 0};
        // Plain red, green, blue and optional alpha sliders take the place of the library's
        // ColorPickerView, which picks hue, saturation and value on drawn panels.
        for (final int shift : shifts) {
            SeekBar seekBar = new SeekBar(context);
            seekBar.setMax(255);
            seekBar.setProgress((color >>> shift) & 0xff);
            seekBar.setProgressTintList(ColorStateList.valueOf(shift == 24 ? Color.GRAY : 0xff000000 | (0xff << shift)));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xff << shift)) | (progress << shift);
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        Button okButton = new Button(context);
        okButton.setText(getArguments().getString(OK_TEXT_KEY));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorSelected(getArguments().getInt(DIALOG_ID_KEY), color);
                }
                dismiss();
            }
        });
        layout.addView(okButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(COLOR_KEY, color);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(getArguments().getInt(DIALOG_ID_KEY));
        }
    }
}
