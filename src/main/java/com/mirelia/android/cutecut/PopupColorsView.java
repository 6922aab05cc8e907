/*
 * Shows a full-screen pop-up of nine colour values over a parent layout and reports each change to
 * one listener. popupColorsViewInLayout inflates the view, stores the listener and the starting
 * values, and then calls showInLayout. showInLayout adds the view to the parent, reads the saved
 * schemes and builds both adapters; reposition then places mainLayout near the anchor point. The
 * values array is the shared state: settled slider changes and chosen schemes write into it, and
 * every listener callback reads from it. Saved schemes are kept twice, as numbered
 * SharedPreferences keys and as two parallel in-memory lists.
 */
package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen overlay with the colour adjustments of a segment. Its list shows the nine sliders
 * (PopupColorsListAdapter); Load swaps in the scheme list (PopupColorsSchemeListAdapter) and Back
 * swaps the sliders back. It consumes every touch, and a tap outside mainLayout dismisses it.
 * Create it through popupColorsViewInLayout.
 */
public class PopupColorsView extends FrameLayout implements PopupColorsListAdapter.PopupColorsListAdapterListerner,
        PopupColorsSchemeListAdapter.PopupColorsSchemeListAdapterListener {

    /**
     * Every callback carries all nine values, in the adapter's order: saturation, brightness,
     * contrast, white balance, exposure, hue, red, green and blue. Changing fires while a slider
     * moves; DidChange fires when a slider settles or a scheme is chosen.
     */
    interface PopupColorsViewListener {
        /**
         * The values passed here come from a copy made in _changing, so the stored values stay
         * unchanged until the matching DidChange callback arrives.
         */
        void popupColorsViewColorsChanging(PopupColorsView popupColorsView, int saturation, int brightness, int contrast,
                                           int whiteBalance, int exposure, int hue, int red, int green, int blue);
        void popupColorsViewColorsDidChange(PopupColorsView popupColorsView, int saturation, int brightness, int contrast,
                                            int whiteBalance, int exposure, int hue, int red, int green, int blue);
        /**
         * Called from dismiss before the view is removed, so getParent still returns the parent
         * while the listener runs.
         */
        void popupColorsViewDidDismissed(PopupColorsView popupColorsView);
    }

    /**
     * There is only one listener; when it is null every callback is skipped, because each call
     * site checks it first.
     */
    private PopupColorsViewListener listener;

    /**
     * Found in onFinishInflate, along with listView. It is the panel that reposition moves and
     * that fades in, and the area outside which a tap dismisses the pop-up.
     */
    private FrameLayout mainLayout;
    /**
     * Shows one adapter at a time. The item click handler uses whichever adapter is set to decide
     * whether a row is a slider or a scheme.
     */
    private ListView listView;
    private PopupColorsListAdapter listAdapter;
    private PopupColorsSchemeListAdapter schemeListAdapter;

    /**
     * Holds nine entries in the listener's parameter order. popupColorsViewInLayout replaces the
     * whole array after init; after that, only the DidChange paths and _applyScheme write to it.
     */
    private int[] values;

    // Saved schemes: names as listed, values as "saturation,brightness,...,blue".
    private List<String> schemes;
    /**
     * Index-aligned with schemes: entry i here holds the values of the scheme named by entry i
     * there, and the item click handler relies on that pairing.
     */
    private List<String> schemeValues;

    public PopupColorsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupColorsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupColorsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the fields exist before inflation finishes. values starts
     * as nine zeros until the factory method replaces it.
     */
    void init(Context context) {
        values = new int[9];
        schemes = new ArrayList<String>();
        schemeValues = new ArrayList<String>();
    }

    /**
     * Reads ColorsSchemeName1/ColorsSchemeValues1, 2 and so on until the first missing key.
     */
    void _loadSchemes() {
        // Keys are 1-based, which matches _saveScheme: it appends first and then writes at
        // schemes.size().
        int index = 1;
        SharedPreferences preferences = getContext().getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The loop stops at the first gap, so if key 3 is missing, schemes 4 and later are never
        // read. The lists are appended to and never cleared, so this is meant to run once per
        // view, from showInLayout.
        while (preferences.contains("ColorsSchemeName" + index)) {
            schemes.add(preferences.getString("ColorsSchemeName" + index, ""));
            schemeValues.add(preferences.getString("ColorsSchemeValues" + index, ""));
            ++index;
        }
    }

    /**
     * Appends the current values under the given name, as the next numbered keys.
     */
    void _saveScheme(String name) {
        // Joins the nine values with commas and no spaces. For example, 5, 0, -3 followed by six
        // zeros becomes "5,0,-3,0,0,0,0,0,0", the form that _applyScheme splits.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0)
                text.append(',');
            text.append(values[i]);
        }

        // Appending first makes schemes.size() the new 1-based key number. With two schemes
        // already loaded, this one is written as ColorsSchemeName3 and ColorsSchemeValues3.
        schemes.add(name);
        schemeValues.add(text.toString());

        SharedPreferences preferences = getContext().getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ColorsSchemeName" + schemes.size(), name);
        editor.putString("ColorsSchemeValues" + schemes.size(), text.toString());
        // apply writes in the background, but the in-memory lists already hold the new scheme, so
        // the Load list shows it at once.
        editor.apply();
    }

    /**
     * Applies "saturation,brightness,...,blue" to the sliders and tells the listener.
     */
    void _applyScheme(String schemeText) {
        // Each of the first nine parts is trimmed and then parsed, so "5, 0, -3, ..." is read the
        // same as the unspaced form. Fewer than nine parts, or a part that is not an integer,
        // throws here.
        String[] parts = schemeText.split(",");
        for (int i = 0; i < values.length; ++i) {
            values[i] = Integer.parseInt(parts[i].trim());
        }

        // The slider list is refreshed even though the scheme list is the one showing, so Back
        // returns to sliders that already show the applied values.
        listAdapter.refresh(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8]);
        // Applying a scheme counts as a settled change, so the listener gets DidChange and never
        // Changing.
        _didChange();
    }

    /**
     * Works on a clone so a slider that is still moving does not alter the stored values. If a
     * drag ends without a DidChange, values keeps the last settled number.
     */
    void _changing(int index, int value) {
        if (listener != null) {
            int[] v = values.clone();
            v[index] = value;
            listener.popupColorsViewColorsChanging(this, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
        }
    }

    /**
     * Stores the value first, then notifies the listener with the full updated array.
     */
    void _didChange(int index, int value) {
        values[index] = value;
        _didChange();
    }

    void _didChange() {
        if (listener != null) {
            listener.popupColorsViewColorsDidChange(this, values[0], values[1], values[2], values[3], values[4],
                    values[5], values[6], values[7], values[8]);
        }
    }

    /**
     * Listener is notified before detaching. Valid only while attached.
     */
    void dismiss() {
        this.setVisibility(INVISIBLE);

        if (listener != null)
            listener.popupColorsViewDidDismissed(this);

        ((ViewGroup)getParent()).removeView(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both children must exist in R.layout.popup_colors_layout, because reposition,
        // showInLayout and onTouchEvent use them without checking for null.
        mainLayout = findViewById(R.id.main_layout_id);
        listView = findViewById(R.id.listview_id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The overlay only receives touches that its children did not take. A press is tested
            // in raw screen coordinates with zero insets, and any press outside mainLayout's
            // bounds closes the pop-up.
            if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0,0,0, 0)) {
                dismiss();
            }
            break;
        }

        // Returning true for every action keeps touches from reaching the views beneath the
        // full-screen overlay.
        return true;
    }

    /**
     * Same placement as the transition list: centred above the anchor with a 10dp gap, clamped 2dp
     * inside the parent, pinned right on landscape phones, mirrored for RTL start margins.
     */
    public void reposition(Context context, ViewGroup parentView, Util.Point location) {
        // The params' width and height are used directly as pixel sizes; mainLayout's measured
        // size is not consulted.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        // Example: an anchor at (500, 800), a 300 by 200 panel and 10dp equal to 30px give posX
        // 350 and posY 570. Note that width / 2 is integer division.
        float posX = location.x - layoutParams.width / 2;
        float posY = location.y - layoutParams.height - Util.dip2px(context, 10);

        // Landscape phones start at the parent's right edge, and the next check then pulls that
        // back to the parent width minus the panel width minus 2dp.
        if (Util.isLandscape(context) && !Util.isPad(context))
            posX = parentView.getMeasuredWidth();

        if (posX + layoutParams.width > parentView.getMeasuredWidth())
            posX = parentView.getMeasuredWidth() - layoutParams.width - Util.dip2px(context, 2);

        // This runs after the right-hand clamp, so a panel wider than the parent ends up 2dp from
        // the left edge.
        if (posX < 0)
            posX = Util.dip2px(context, 2);

        if (posY + layoutParams.height > parentView.getMeasuredHeight())
            posY = parentView.getMeasuredHeight() - layoutParams.height - Util.dip2px(context, 2);

        if (posY < 0)
            posY = Util.dip2px(context, 2);

        layoutParams.leftMargin = (int) posX;
        layoutParams.topMargin = (int) posY;

        // On API 17 and later the start margin is set as well. Under RTL it is measured from the
        // right: 350 in a 1080-wide parent with a 300-wide panel becomes 430.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (parentView.getLayoutDirection() == LAYOUT_DIRECTION_RTL)
                posX = parentView.getMeasuredWidth() - (posX + layoutParams.width);

            layoutParams.setMarginStart((int) posX);
        }

        mainLayout.setLayoutParams(layoutParams);
    }

    public void setListener(PopupColorsViewListener listener) {
        this.listener = listener;
    }

    /**
     * The order matters. The view joins the parent first, the schemes are loaded before the scheme
     * adapter takes the list, and listAdapter is built from values, which popupColorsViewInLayout
     * has already set.
     */
    void showInLayout(ViewGroup parentView) {
        parentView.addView(this);

        _loadSchemes();

        listAdapter = new PopupColorsListAdapter(getContext(), listView, values[0], values[1], values[2],
                values[3], values[4], values[5], values[6], values[7], values[8]);
        listAdapter.setListener(this);

        // Row direction comes from the device language code starting with "ar", as in the
        // transition list.
        String deviceLang = Util.getLanguageCode();
        // indexOf returns 0 only when the code begins with "ar". Codes shorter than two characters
        // skip the search and fall to LTR.
        int index = deviceLang.length() >= 2 ? deviceLang.indexOf("ar") : -1;
        int layoutDirection = deviceLang.length() >= 2 && index == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        schemeListAdapter = new PopupColorsSchemeListAdapter(getContext(),
                getResources().getStringArray(R.array.main_popup_colors_view_default_scheme_names), schemes, layoutDirection);
        schemeListAdapter.setListener(this);

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter currently shown tells slider rows apart from scheme rows.
                if (listView.getAdapter() == listAdapter) {
                    listAdapter.onItemClicked(position);
                } else if (position > 0) {
                    // Position 0 is the Back row; then the default schemes, then the saved ones.
                    String[] defaultSchemeValues = getResources().getStringArray(R.array.main_popup_colors_view_default_scheme_values);
                    // Example: with three default schemes, position 2 selects default index 1, and
                    // position 5 gives adjusted 4, which selects saved scheme index 1.
                    int adjustedPosition = position - 1;
                    if (adjustedPosition < defaultSchemeValues.length) {
                        _applyScheme(defaultSchemeValues[adjustedPosition]);
                    } else {
                        _applyScheme(schemeValues.get(adjustedPosition - defaultSchemeValues.length));
                    }
                }
            }
        });

        // mainLayout starts transparent and fades in over 100 ms; the animation returned by
        // animate() starts on its own.
        mainLayout.setAlpha(0f);
        mainLayout.animate().alpha(1f).setDuration(100);
    }

    public static PopupColorsView popupColorsViewInLayout(@NonNull Context context, ViewGroup parentView, Util.Point location,
                                                          int saturation, int brightness, int contrast,
                                                          int whiteBalance, int exposure, int hue,
                                                          int red, int green, int blue,
                                                          PopupColorsViewListener listener) {
        // Inflated with no parent, so the root's XML layout params are not applied here;
        // showInLayout adds the view to parentView.
        PopupColorsView view = (PopupColorsView) LayoutInflater.from(context).inflate(R.layout.popup_colors_layout, null);
        view.listener = listener;
        // Replaces init's zeros before showInLayout builds the slider adapter from these values.
        view.values = new int[]{saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue};
        view.showInLayout(parentView);
        // Runs after showInLayout has added the view. It reads parentView's measured size, so
        // parentView needs to have been laid out already.
        view.reposition(context, parentView, location);

        return view;
    }

    // PopupColorsListAdapterListerner

    /**
     * Asks for a name, then keeps the current values as a scheme under it.
     */
    @Override
    public void popupColorsListAdapterSavePressed(PopupColorsListAdapter popupColorsListAdapter) {
        // Inflated without a parent so it can become the dialog's content view.
        final EditText editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edit_text, null, false);
        editText.setTextColor(Color.WHITE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.customAlertDialogTheme);
        dialog.setTitle(R.string.main_popup_colors_view_save_dialog_title_text);
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                // Any text, including an empty string or a name already in use, is saved as a new
                // numbered entry. Cancel saves nothing.
                _saveScheme(editText.getText().toString());
            }
        });
        dialog.setNegativeButton(R.string.cancel_text, null);
        dialog.show();
    }

    @Override
    public void popupColorsListAdapterLoadPressed(PopupColorsListAdapter popupColorsListAdapter) {
        // Refreshed from the shared schemes list, so names saved since showInLayout appear in it.
        schemeListAdapter.refresh(schemes);
        listView.setAdapter(schemeListAdapter);
    }

    @Override
    public void popupColorsListAdapterSaturationChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        // The Changing callbacks use indices 0 to 8, in the same order as the listener's
        // parameters.
        _changing(0, value);
    }

    @Override
    public void popupColorsListAdapterBrightnessChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(1, value);
    }

    @Override
    public void popupColorsListAdapterContrastChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(2, value);
    }

    @Override
    public void popupColorsListAdapterWhiteBalanceChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(3, value);
    }

    @Override
    public void popupColorsListAdapterExposureChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(4, value);
    }

    @Override
    public void popupColorsListAdapterHueChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(5, value);
    }

    @Override
    public void popupColorsListAdapterRedChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(6, value);
    }

    @Override
    public void popupColorsListAdapterGreenChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(7, value);
    }

    @Override
    public void popupColorsListAdapterBlueChanging(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _changing(8, value);
    }

    @Override
    public void popupColorsListAdapterSaturationDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        // Each DidChange callback stores its value at the same index that its Changing counterpart
        // used.
        _didChange(0, value);
    }

    @Override
    public void popupColorsListAdapterBrightnessDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(1, value);
    }

    @Override
    public void popupColorsListAdapterContrastDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(2, value);
    }

    @Override
    public void popupColorsListAdapterWhiteBalanceDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(3, value);
    }

    @Override
    public void popupColorsListAdapterExposureDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(4, value);
    }

    @Override
    public void popupColorsListAdapterHueDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(5, value);
    }

    @Override
    public void popupColorsListAdapterRedDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(6, value);
    }

    @Override
    public void popupColorsListAdapterGreenDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(7, value);
    }

    @Override
    public void popupColorsListAdapterBlueDidChange(PopupColorsListAdapter popupColorsListAdapter, int value) {
        _didChange(8, value);
    }

    // PopupColorsSchemeListAdapterListener

    @Override
    public void popupColorsSchemeListAdapterBackPressed(PopupColorsSchemeListAdapter popupColorsSchemeListAdapter) {
        // listAdapter still holds the values set by the sliders or by a scheme, so nothing needs
        // rebuilding.
        listView.setAdapter(listAdapter);
    }
}
