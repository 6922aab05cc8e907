/*
 * Lets the user edit export settings for a project and hands them back to the caller as the
 * activity result. The values come first from the saved instance state and otherwise from the
 * launching Intent's extras, and they live in plain fields while the screen is open. Row click
 * listeners, switch listeners and the color popup and picker callbacks write those fields and
 * refresh the checkmarks, labels and color button. The same key constants are used to read the
 * values, save them on rotation, and put them into the result Intent when Back or Done is pressed.
 */
package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;

/**
 * Acts as the listener for both color choosers. The quick matrix popup reports through the
 * PopupColorMatrixView callbacks, and its "more colors" path opens the full picker, which reports
 * through onColorSelected and onDialogDismissed with dialog id 0.
 */
public class SettingsActivity extends CommonActicity implements PopupColorMatrixView.PopupColorMatrixViewListener, ColorPickerDialogFragment.ColorPickerDialogListener {

    /**
     * These keys serve three places: the extras read in onCreate, the Bundle written in
     * onSaveInstanceState, and the result Intent built in onBackPressed. Changing one changes what
     * the caller must send and read.
     */
    public static final String RESOLUTION_KEY = "resolution";
    public static final String LANDSCAPE_KEY = "landscape";

    public static final String FIX_COVER_KEY = "fix_cover_image";
    public static final String FRAME_RATE_KEY = "frame_rate";
    public static final String BACKGROUND_COLOR_KEY = "background_color";
    public static final String HARDWARE_ACCELERATION_KEY = "hw";

    /**
     * Non-null only while the popup is open. The callbacks clear it, and onPause dismisses it if
     * it is still set.
     */
    private PopupColorMatrixView colorMatrixView;
    private ColorPickerDialogFragment colorPickerDialogFragment;
    private TextView framerateTextView;
    private ImageView hdCheckmark;
    private ImageView sdCheckmark;
    private ImageView squareCheckmark;
    private ImageView landscapeCheckmark;
    private ImageView portraitCheckmark;
    /**
     * Read by _updateResolutionSelection using the existing 0/1/2 mapping; its value is parsed
     * from the clicked row's view tag.
     */
    private int resolution;
    private boolean landscape;

    private boolean fixCoverImage;
    private float frameRate;
    private int backgroundColor;
    private boolean hardwareAcceleration;

    private Button colorButton;
    private Switch fixCoverSwitch;
    private Switch hwAccelerationSwitch;
    private TextView hardwareAccelDetailTextView;

    private FrameLayout rootLayout;

    /**
     * Draws a solid rounded rectangle of the given color on a transparent ARGB_8888 bitmap the
     * exact size of the target. The corner radius is in pixels. Bitmap.createBitmap rejects a
     * width or height of zero or less, so both must be real pixel sizes.
     */
    private Bitmap _getColoredRoundCornersImage(int color, int width, int height, int pixels) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the bitmap to fully transparent, so the area outside the rounded corners stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return bitmap;
    }

    /**
     * Uses the button's layout size rather than its measured size, so it works in onCreate before
     * any layout pass. The radius is half the height, which makes a pill: a 200×60 button gets a
     * radius of 30, and its ends become full semicircles.
     */
    void _updateColorButton() {

        ViewGroup.LayoutParams layoutParams = colorButton.getLayoutParams();
        Bitmap image = _getColoredRoundCornersImage(backgroundColor, layoutParams.width, layoutParams.height, layoutParams.height / 2);
        colorButton.setBackground(new BitmapDrawable(getResources(), image));
    }

    /**
     * The two checkmarks are always in opposite states, so exactly one orientation appears
     * selected.
     */
    void _updateOrientationSelection() {

        landscapeCheckmark.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
        portraitCheckmark.setVisibility(landscape ? View.INVISIBLE : View.VISIBLE);
    }

    void _updateResolutionSelection() {

        // resolution: 0 = SD, 1 = HD, 2 = square
        hdCheckmark.setVisibility(resolution == 1 ? View.VISIBLE : View.INVISIBLE);
        sdCheckmark.setVisibility(resolution == 0 ? View.VISIBLE : View.INVISIBLE);
        squareCheckmark.setVisibility(resolution == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A swatch tapped in the popup becomes the background color at once. The popup is closed and
     * its reference dropped before the button is redrawn.
     */
    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView view, int color) {

        backgroundColor = color;
        view.dismiss();
        colorMatrixView = null;
        _updateColorButton();
    }

    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView view) {

        colorMatrixView = null;
    }

    /**
     * Opens the full picker with dialog id 0, seeded with the current color and showing an OK
     * button. The id must match the case 0 branches in onColorSelected and onDialogDismissed, or
     * the picker's choice is ignored. The fragment is kept so onPause can dismiss it.
     */
    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView view) {

        ColorPickerDialogFragment myFragment = ColorPickerDialogFragment.newInstance(0, null, getString(R.string.ok_text), backgroundColor, false);
        myFragment.setListener(this);
        myFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        myFragment.show(getFragmentManager(), "d");
        colorPickerDialogFragment = myFragment;
    }

    /**
     * Back and the Done button both end here. Every current value is returned with RESULT_OK, so
     * the settings are always kept and there is no cancel path. The transition override plays the
     * slide-down exit animation.
     */
    @Override
    public void onBackPressed() {

        Intent data = new Intent();
        data.putExtra(RESOLUTION_KEY, resolution);
        data.putExtra(LANDSCAPE_KEY, landscape);
        data.putExtra(FIX_COVER_KEY, fixCoverImage);
        data.putExtra(FRAME_RATE_KEY, frameRate);
        data.putExtra(BACKGROUND_COLOR_KEY, backgroundColor);
        data.putExtra(HARDWARE_ACCELERATION_KEY, hardwareAcceleration);
        this.setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
    }

    /**
     * Handles a color from the full picker. Besides setting the color, it adds the color to the
     * matrix popup's recent list and closes that popup, which is still open beneath the picker.
     * This branch dereferences colorMatrixView, so it relies on the popup not yet being cleared.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        switch (dialogId) {
            case 0: {
                backgroundColor = color;
                colorMatrixView.addRecentColor(color);
                colorMatrixView.dismiss();
                colorMatrixView = null;
                _updateColorButton();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // A saved state takes priority, so values edited before a rotation survive it. Otherwise
        // the caller's extras are used. Both paths fall back to the same defaults: HD, landscape,
        // 30 fps, black background, and hardware acceleration on.
        if (savedInstanceState != null) {
            resolution = savedInstanceState.getInt(RESOLUTION_KEY, 1);
            landscape = savedInstanceState.getBoolean(LANDSCAPE_KEY, true);

            fixCoverImage = savedInstanceState.getBoolean(FIX_COVER_KEY, false);
            frameRate = savedInstanceState.getFloat(FRAME_RATE_KEY, 30.0f);
            backgroundColor = savedInstanceState.getInt(BACKGROUND_COLOR_KEY, Color.BLACK);
            hardwareAcceleration = savedInstanceState.getBoolean(HARDWARE_ACCELERATION_KEY, true);
        } else {
            resolution = getIntent().getIntExtra(RESOLUTION_KEY, 1);
            landscape = getIntent().getBooleanExtra(LANDSCAPE_KEY, true);

            fixCoverImage = getIntent().getBooleanExtra(FIX_COVER_KEY, false);
            frameRate = getIntent().getFloatExtra(FRAME_RATE_KEY, 30.0f);
            backgroundColor = getIntent().getIntExtra(BACKGROUND_COLOR_KEY, Color.BLACK);
            hardwareAcceleration = getIntent().getBooleanExtra(HARDWARE_ACCELERATION_KEY, true);
        }

        hdCheckmark = (ImageView) findViewById(R.id.hd_checkmark_imageview_id);
        sdCheckmark = (ImageView) findViewById(R.id.sd_checkmark_imageview_id);
        squareCheckmark = (ImageView) findViewById(R.id.square_checkmark_imageview_id);
        landscapeCheckmark = (ImageView) findViewById(R.id.landscape_checkmark_imageview_id);
        portraitCheckmark = (ImageView) findViewById(R.id.portrait_checkmark_imageview_id);

        colorButton = (Button) findViewById(R.id.background_color_button_id);
        colorButton.setOnClickListener(backgroundColorClickListener);

        LinearLayout hdLayout = (LinearLayout) findViewById(R.id.resolution_hd_layout_id);
        LinearLayout sdLayout = (LinearLayout) findViewById(R.id.resolution_sd_layout_id);
        LinearLayout squareLayout = (LinearLayout) findViewById(R.id.resolution_square_layout_id);

        TextView hdTextView = (TextView) findViewById(R.id.resolution_hd_textview_id);
        TextView sdTextView = (TextView) findViewById(R.id.resolution_sd_textview_id);

        // right-align the resolution labels for Arabic
        String language = Util.getLanguageCode();
        // Requiring at least two characters with "ar" at index 0 means the label is right-aligned
        // only for a language code that starts with "ar".
        if (language.length() >= 2 && language.indexOf("ar") == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                hdTextView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                sdTextView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            }
        }

        LinearLayout landscapeLayout = (LinearLayout) findViewById(R.id.orientation_landscape_layout_id);
        LinearLayout portraitLayout = (LinearLayout) findViewById(R.id.orientation_portrait_layout_id);

        LinearLayout colorLayout = (LinearLayout) findViewById(R.id.background_color_layout_id);
        LinearLayout frameRateLayout = (LinearLayout) findViewById(R.id.frame_rate_layout_id);
        LinearLayout fixCoverLayout = (LinearLayout) findViewById(R.id.fixed_cover_layout_id);
        LinearLayout hwAccelerationLayout = (LinearLayout) findViewById(R.id.hw_acceleration_layout_id);

        rootLayout = (FrameLayout) findViewById(R.id.root_layout_id);

        fixCoverSwitch = (Switch) findViewById(R.id.fixed_cover_switch_id);
        // The initial state is set before the listener is attached. Once attached, any setChecked
        // call (such as the row click toggle) reports back and writes the same value into the
        // field.
        fixCoverSwitch.setChecked(fixCoverImage);
        fixCoverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fixCoverImage = isChecked;
            }
        });

        framerateTextView = (TextView) findViewById(R.id.frame_rate_textview_id);
        // Shown as a whole number, so a stored 29.97 would appear as "29".
        framerateTextView.setText(Integer.toString((int) frameRate));

        hwAccelerationSwitch = (Switch) findViewById(R.id.hw_acceleration_switch_id);
        hwAccelerationSwitch.setChecked(hardwareAcceleration);
        // This listener reads hardwareAccelDetailTextView, which is only assigned a few lines
        // below. That works because the listener does not run until the switch changes after
        // onCreate.
        hwAccelerationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hardwareAcceleration = isChecked;
                if (hardwareAcceleration) {
                    hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_enabled_detail_text);
                } else {
                    hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_disabled_detail_text);
                }
                hardwareAccelDetailTextView.requestLayout();
            }
        });
        hardwareAccelDetailTextView = (TextView) findViewById(R.id.hw_acceleration_detail_textview_id);
        if (hardwareAcceleration) {
            hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_enabled_detail_text);
        } else {
            hardwareAccelDetailTextView.setText(R.string.settings_row_body_hw_acceleration_disabled_detail_text);
        }

        Button doneButton = (Button) findViewById(R.id.done_button_id);
        String title = getString(R.string.project_done_button_text);
        Util.setAutoSizeTextInButton(title, doneButton);

        hdLayout.setOnClickListener(resolutionClickListener);
        sdLayout.setOnClickListener(resolutionClickListener);
        squareLayout.setOnClickListener(resolutionClickListener);
        landscapeLayout.setOnClickListener(orientationClickListener);
        portraitLayout.setOnClickListener(orientationClickListener);
        colorLayout.setOnClickListener(backgroundColorClickListener);
        frameRateLayout.setOnClickListener(framerateClickListener);
        fixCoverLayout.setOnClickListener(fixCoverClickListener);
        hwAccelerationLayout.setOnClickListener(hardwareAccelerationClickListener);

        // Runs after all the views are found, because each update touches the view fields.
        _updateResolutionSelection();
        _updateOrientationSelection();
        _updateColorButton();
    }

    @Override
    public void onDialogDismissed(int dialogId) {

        switch (dialogId) {
            case 0: {
                colorPickerDialogFragment = null;
                break;
            }
        }
    }

    public void onDoneClicked(final View view) {
        onBackPressed();
    }

    /**
     * A row's view tag must be an integer string. Integer.parseInt throws on a missing or
     * non-numeric tag, and the number is stored directly as the resolution code.
     */
    private View.OnClickListener resolutionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            resolution = Integer.parseInt(tag);
            _updateResolutionSelection();
        }
    };

    /**
     * Any tag value above 0 means landscape; 0 or a negative value means portrait.
     */
    private View.OnClickListener orientationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            int o = Integer.parseInt(tag);
            landscape = o > 0;
            _updateOrientationSelection();
        }
    };

    private View.OnClickListener backgroundColorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Centers the popup on the root layout using its position plus half its measured size,
            // with integer division. For a 1080×1920 root at (0,0), the center is (540, 960).
            Util.Point center = new Util.Point(rootLayout.getX() + rootLayout.getMeasuredWidth() / 2, rootLayout.getY() + rootLayout.getMeasuredHeight() / 2);
            colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(SettingsActivity.this, rootLayout, center, Util.isLandscape(SettingsActivity.this), SettingsActivity.this);
        }
    };

    private View.OnClickListener framerateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The item order must match the `which` cases below. Index 1 maps to "30" and 30.0f,
            // and so on.
            final String[] items = new String[4];
            items[0] = "60";
            items[1] = "30";
            items[2] = "25";
            items[3] = "24";

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(getString(R.string.settings_frame_rate_selection_dialog_title)).setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            frameRate = 60.0f;
                            break;
                        case 1:
                            frameRate = 30.0f;
                            break;
                        case 2:
                            frameRate = 25.0f;
                            break;
                        case 3:
                            frameRate = 24.0f;
                            break;
                        default:
                            break;
                    }
                    framerateTextView.setText(Integer.toString((int) frameRate));
                }
            });
            builder.show();
        }
    };

    /**
     * Tapping anywhere on the row toggles the value. setChecked then fires the switch listener,
     * which writes back the same value, so the toggle is not undone.
     */
    private View.OnClickListener fixCoverClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fixCoverImage = !fixCoverImage;
            fixCoverSwitch.setChecked(fixCoverImage);
        }
    };

    private View.OnClickListener hardwareAccelerationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hardwareAcceleration = !hardwareAcceleration;
            hwAccelerationSwitch.setChecked(hardwareAcceleration);
        }
    };

    /**
     * Closes any open picker or popup when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (colorPickerDialogFragment != null) {
            colorPickerDialogFragment.dismiss();
        }
        if (colorMatrixView != null) {
            colorMatrixView.dismiss();
        }
    }

    /**
     * Writes exactly the keys that onCreate reads back when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(RESOLUTION_KEY, resolution);
        outState.putBoolean(LANDSCAPE_KEY, landscape);

        outState.putBoolean(FIX_COVER_KEY, fixCoverImage);
        outState.putFloat(FRAME_RATE_KEY, frameRate);
        outState.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        outState.putBoolean(HARDWARE_ACCELERATION_KEY, hardwareAcceleration);
    }
}
