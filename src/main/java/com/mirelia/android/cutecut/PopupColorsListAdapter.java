/*
 * Backs a ListView with ten rows: a command row at position 0 and nine slider rows at positions 1
 * to 9 for saturation, brightness, contrast, white balance, exposure, hue, red, green and blue,
 * each slider spanning -100 to 100. Row views report back through the two listener interfaces this
 * class implements. Slider rows carry their position as a tag, which the adapter uses to route
 * each change to the matching field and to the matching callback on its own listener. A slider's
 * expanded flag starts true when its value is nonzero and is toggled by expand clicks, and Save is
 * enabled while any of the nine values is nonzero.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PopupColorsListAdapter extends BaseAdapter
        implements PopupColorsViewCommandsItemView.PopupColorsViewCommandsItemViewListener,
        PopupColorsViewOneSliderItemView.PopupColorsViewOneSliderItemViewListener {
    private Context context;
    private LayoutInflater layoutInflater;
    private ListView listView;
    /**
     * Current values of the nine adjustments, in the same order as slider positions 1 to 9; a
     * nonzero value both enables Save in _canSave and opens that row when the flags are reset.
     */
    private int saturation, brightness, contrast,
            whiteBalance, exposure, hue,
            red, green, blue;

    /**
     * Whether each slider row is shown expanded; set from the values in the constructor and in
     * refresh, flipped by onItemClicked, and read by getView on every bind.
     */
    private boolean saturationExpanded, brightnessExpanded, contrastExpanded,
            whiteBalanceExpanded, exposureExpanded, hueExpanded,
            redExpanded, greenExpanded, blueExpanded;

    /**
     * Callbacks to the owner: Save and Load presses from the command row, a Changing call for
     * every value reported while a slider moves, and a DidChange call once a released value
     * differs from the stored one.
     */
    interface PopupColorsListAdapterListerner {
        void popupColorsListAdapterSavePressed(PopupColorsListAdapter popupColorsListAdapter);

        void popupColorsListAdapterLoadPressed(PopupColorsListAdapter popupColorsListAdapter);


        void popupColorsListAdapterSaturationChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterBrightnessChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterContrastChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterWhiteBalanceChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterExposureChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterHueChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterRedChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterGreenChanging(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterBlueChanging(PopupColorsListAdapter popupColorsListAdapter, int value);


        void popupColorsListAdapterSaturationDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterBrightnessDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterContrastDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterWhiteBalanceDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterExposureDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterHueDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterRedDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterGreenDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);

        void popupColorsListAdapterBlueDidChange(PopupColorsListAdapter popupColorsListAdapter, int value);
    }

    /**
     * Any slider whose starting value is nonzero starts expanded; for example, saturation 25 with
     * hue 0 opens the saturation row and leaves the hue row collapsed.
     */
    PopupColorsListAdapter(Context context, ListView listView, int saturation, int brightness, int contrast,
                                  int whiteBalance, int exposure, int hue,
                                  int red, int green, int blue) {
        this.context = context;
        this.listView = listView;
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;

        this.whiteBalance = whiteBalance;
        this.exposure = exposure;
        this.hue = hue;

        this.red = red;
        this.green = green;
        this.blue = blue;

        layoutInflater = LayoutInflater.from(context);

        saturationExpanded = saturation != 0;
        brightnessExpanded = brightness != 0;
        contrastExpanded = contrast != 0;

        whiteBalanceExpanded = whiteBalance != 0;
        exposureExpanded = exposure != 0;
        hueExpanded = hue != 0;

        redExpanded = red != 0;
        greenExpanded = green != 0;
        blueExpanded = blue != 0;
    }

    /**
     * True when at least one of the nine values is nonzero; getView uses it to enable Save, and
     * the value-did-change callback compares it before and after a change to decide whether the
     * rows must be rebuilt.
     */
    boolean _canSave() {
        boolean canSave = saturation != 0 || brightness != 0 || contrast != 0 ||
                whiteBalance != 0 || exposure != 0 || hue != 0 ||
                red != 0 || green != 0 || blue != 0;
        return canSave;
    }

    @Override
    public int getCount() {
        // One command row plus nine slider rows; positions 1 to 9 must stay in step with the cases
        // in getView, onItemClicked and both slider callbacks, which all switch on the same
        // numbers.
        return 10;
    }

    @Override
    public Object getItem(int position) {
        // No data objects back the rows; getView picks each row's content from its position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used: the command row and the slider row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the command row (type 0); every other position is a slider row (type 1).
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        int itemViewType = getItemViewType(position);
        // Item views are always inflated anew
        if (itemViewType == 0) {
            PopupColorsViewCommandsItemView popupColorsViewCommandsItemView =
                    (PopupColorsViewCommandsItemView) layoutInflater.inflate(R.layout.popup_colors_list_commands_item, null);
            popupColorsViewCommandsItemView.setListener(this);
            // Passing false shows Save and Load and hides Back.
            popupColorsViewCommandsItemView.showHideButtons(false);
            view = popupColorsViewCommandsItemView;
        } else {
            PopupColorsViewOneSliderItemView popupColorsViewOneSliderItemView =
                    (PopupColorsViewOneSliderItemView) layoutInflater.inflate(R.layout.popup_colors_list_one_slider_item, null);
            // The adapter listens to every slider row itself; each row reports only its own view,
            // and the position tag set below tells them apart.
            popupColorsViewOneSliderItemView.setListener(this);
            view = popupColorsViewOneSliderItemView;
        }
        if (itemViewType == 0) {
            PopupColorsViewCommandsItemView popupColorsViewCommandsItemView = (PopupColorsViewCommandsItemView) view;
            // Save is enabled only when some value is nonzero, so the command row has to be
            // rebuilt whenever that answer changes.
            popupColorsViewCommandsItemView.updateSaveButton(_canSave());
        } else {
            PopupColorsViewOneSliderItemView popupColorsViewOneSliderItemView = (PopupColorsViewOneSliderItemView) view;
            // Each position binds its own title, expanded flag and stored value; all nine sliders
            // use the same -100 to 100 range.
            switch (position) {
                case 1:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_saturation_text));
                    popupColorsViewOneSliderItemView.setExpanded(saturationExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(saturation, -100, 100);
                    break;
                case 2:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_brightness_text));
                    popupColorsViewOneSliderItemView.setExpanded(brightnessExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(brightness, -100, 100);
                    break;
                case 3:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_contrast_text));
                    popupColorsViewOneSliderItemView.setExpanded(contrastExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(contrast, -100, 100);
                    break;
                case 4:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_temperature_text));
                    popupColorsViewOneSliderItemView.setExpanded(whiteBalanceExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(whiteBalance, -100, 100);
                    break;
                case 5:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_exposure_text));
                    popupColorsViewOneSliderItemView.setExpanded(exposureExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(exposure, -100, 100);
                    break;
                case 6:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_hue_text));
                    popupColorsViewOneSliderItemView.setExpanded(hueExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(hue, -100, 100);
                    break;
                case 7:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_red_text));
                    popupColorsViewOneSliderItemView.setExpanded(redExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(red, -100, 100);
                    break;
                case 8:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_green_text));
                    popupColorsViewOneSliderItemView.setExpanded(greenExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(green, -100, 100);
                    break;
                case 9:
                    popupColorsViewOneSliderItemView.setTitle(context.getString(R.string.main_popup_colors_view_blue_text));
                    popupColorsViewOneSliderItemView.setExpanded(blueExpanded);
                    popupColorsViewOneSliderItemView.setSliderValue(blue, -100, 100);
                    break;
            }
            // The value-changing, value-did-change and expand callbacks all read this tag to learn
            // which adjustment the row belongs to; it is set on every bind because rows are
            // created fresh each time.
            popupColorsViewOneSliderItemView.setTag(position);
        }
        return view;
    }

    /**
     * Toggles the expanded flag of the slider at the given position and rebuilds every row so
     * getView applies it; position 0 or any value outside 1 to 9 changes no flag but still
     * triggers the rebuild.
     */
    void onItemClicked(int position) {
        boolean expanded = false;
        switch (position) {
            case 1:
                saturationExpanded = !saturationExpanded;
                expanded = saturationExpanded;
                break;
            case 2:
                brightnessExpanded = !brightnessExpanded;
                expanded = brightnessExpanded;
                break;
            case 3:
                contrastExpanded = !contrastExpanded;
                expanded = contrastExpanded;
                break;
            case 4:
                whiteBalanceExpanded = !whiteBalanceExpanded;
                expanded = whiteBalanceExpanded;
                break;
            case 5:
                exposureExpanded = !exposureExpanded;
                expanded = exposureExpanded;
                break;
            case 6:
                hueExpanded = !hueExpanded;
                expanded = hueExpanded;
                break;
            case 7:
                redExpanded = !redExpanded;
                expanded = redExpanded;
                break;
            case 8:
                greenExpanded = !greenExpanded;
                expanded = greenExpanded;
                break;
            case 9:
                blueExpanded = !blueExpanded;
                expanded = blueExpanded;
                break;
        }
        notifyDataSetChanged();
    }

    // PopupColorsViewCommandsItemViewListener

    @Override
    public void popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView popupColorsViewCommandsItemView) {
        if (listener != null) {
            // Relays the Save press as an adapter event, passing this adapter rather than the row
            // view.
            listener.popupColorsListAdapterSavePressed(this);
        }
    }

    @Override
    public void popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView popupColorsViewCommandsItemView) {
        if (listener != null) {
            listener.popupColorsListAdapterLoadPressed(this);
        }
    }

    /**
     * Back is hidden in this list by showHideButtons(false), so no press is relayed.
     */
    @Override
    public void popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView popupColorsViewCommandsItemView) {
    }

    // PopupColorsViewOneSliderItemViewListener

    @Override
    public void popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView popupColorsViewOneSliderItemView) {
        // The tag set in getView is the row's position, which onItemClicked maps to the matching
        // expanded flag.
        onItemClicked((Integer) (popupColorsViewOneSliderItemView.getTag()));
    }

    @Override
    public void popupColorsViewOneSliderItemViewValueChanging(PopupColorsViewOneSliderItemView popupColorsViewOneSliderItemView, int value) {
        // Values reported while the slider moves are passed straight through and never stored;
        // only the value-did-change callback below updates the fields.
        if (listener != null) {
            switch ((Integer) (popupColorsViewOneSliderItemView.getTag())) {
                case 1:
                    listener.popupColorsListAdapterSaturationChanging(this, value);
                    break;
                case 2:
                    listener.popupColorsListAdapterBrightnessChanging(this, value);
                    break;
                case 3:
                    listener.popupColorsListAdapterContrastChanging(this, value);
                    break;
                case 4:
                    listener.popupColorsListAdapterWhiteBalanceChanging(this, value);
                    break;
                case 5:
                    listener.popupColorsListAdapterExposureChanging(this, value);
                    break;
                case 6:
                    listener.popupColorsListAdapterHueChanging(this, value);
                    break;
                case 7:
                    listener.popupColorsListAdapterRedChanging(this, value);
                    break;
                case 8:
                    listener.popupColorsListAdapterGreenChanging(this, value);
                    break;
                case 9:
                    listener.popupColorsListAdapterBlueChanging(this, value);
                    break;
            }
        }
    }

    @Override
    public void popupColorsViewOneSliderItemViewValueDidChange(PopupColorsViewOneSliderItemView popupColorsViewOneSliderItemView, int value) {
        // Captured before any field changes, so the check at the end can see whether Save has to
        // flip between enabled and disabled.
        boolean canSaveBefore = _canSave();

        // The stored value is updated only inside this listener check, and DidChange fires only
        // when the new value differs; releasing brightness at 0 while it already holds 0 sends
        // nothing and changes nothing.
        if (listener != null) {
            switch ((Integer) (popupColorsViewOneSliderItemView.getTag())) {
                case 1:
                    if (saturation != value) {
                        saturation = value;
                        listener.popupColorsListAdapterSaturationDidChange(this, saturation);
                    }
                    break;
                case 2:
                    if (brightness != value) {
                        brightness = value;
                        listener.popupColorsListAdapterBrightnessDidChange(this, brightness);
                    }
                    break;
                case 3:
                    if (contrast != value) {
                        contrast = value;
                        listener.popupColorsListAdapterContrastDidChange(this, contrast);
                    }
                    break;
                case 4:
                    if (whiteBalance != value) {
                        whiteBalance = value;
                        listener.popupColorsListAdapterWhiteBalanceDidChange(this, whiteBalance);
                    }
                    break;
                case 5:
                    if (exposure != value) {
                        exposure = value;
                        listener.popupColorsListAdapterExposureDidChange(this, exposure);
                    }
                    break;
                case 6:
                    if (hue != value) {
                        hue = value;
                        listener.popupColorsListAdapterHueDidChange(this, hue);
                    }
                    break;
                case 7:
                    if (red != value) {
                        red = value;
                        listener.popupColorsListAdapterRedDidChange(this, red);
                    }
                    break;
                case 8:
                    if (green != value) {
                        green = value;
                        listener.popupColorsListAdapterGreenDidChange(this, green);
                    }
                    break;
                case 9:
                    if (blue != value) {
                        blue = value;
                        listener.popupColorsListAdapterBlueDidChange(this, blue);
                    }
                    break;
            }
        }

        // Rows are rebuilt only when the Save state flips, for example when the first value moves
        // off 0 or the last nonzero value returns to 0; other changes leave the current row views
        // in place.
        if (canSaveBefore != _canSave()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces all nine values from the caller, resets every expanded flag to value != 0 exactly
     * as the constructor does, and rebuilds the rows; no DidChange callbacks are sent for these
     * values, and flags toggled by the user are discarded.
     */
    void refresh(int saturation, int brightness, int contrast,
                 int whiteBalance, int exposure, int hue,
                 int red, int green, int blue) {
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;

        this.whiteBalance = whiteBalance;
        this.exposure = exposure;
        this.hue = hue;

        this.red = red;
        this.green = green;
        this.blue = blue;

        saturationExpanded = saturation != 0;
        brightnessExpanded = brightness != 0;
        contrastExpanded = contrast != 0;

        whiteBalanceExpanded = whiteBalance != 0;
        exposureExpanded = exposure != 0;
        hueExpanded = hue != 0;

        redExpanded = red != 0;
        greenExpanded = green != 0;
        blueExpanded = blue != 0;

        notifyDataSetChanged();
    }

    /**
     * Receives button presses and slider changes; while it is null, presses and moving values are
     * dropped and released slider values are not stored.
     */
    private PopupColorsListAdapterListerner listener;

    public void setListener(PopupColorsListAdapterListerner listener) {
        this.listener = listener;
    }
}
