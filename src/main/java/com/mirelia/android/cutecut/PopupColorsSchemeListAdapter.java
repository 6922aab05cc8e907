/*
 * Backs a ListView whose position 0 is a command row showing only Back and whose other rows are
 * plain white text labels: first each default scheme name, then each saved scheme name. Label rows
 * are built in code with the slider row height and title text size, and are aligned right when the
 * given layout direction is RTL. Back presses from the command row are relayed to this adapter's
 * listener, and refresh swaps in a new saved-scheme list and rebuilds the rows.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PopupColorsSchemeListAdapter extends BaseAdapter
        implements PopupColorsViewCommandsItemView.PopupColorsViewCommandsItemViewListener {
    private Context context;
    private LayoutInflater layoutInflater;
    private int layoutDirection;
    private String[] defaultSchemes;
    /**
     * May be null, in which case only the default names are listed; defaultSchemes is read with no
     * null check.
     */
    private List<String> schemes;

    interface PopupColorsSchemeListAdapterListener {
        void popupColorsSchemeListAdapterBackPressed(PopupColorsSchemeListAdapter popupColorsSchemeListAdapter);
    }

    PopupColorsSchemeListAdapter(Context context, String[] defaultSchemes, List<String> schemes,
                                        int layoutDirection) {
        this.context = context;
        this.schemes = schemes;
        this.defaultSchemes = defaultSchemes;
        this.layoutDirection = layoutDirection;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One command row plus all the names: with 3 default and 2 saved schemes the count is 3 +
        // 2 + 1 = 6.
        return schemes != null ? defaultSchemes.length + schemes.size() + 1 :
                defaultSchemes.length + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused here, and ListView hands back only views of the same item
        // type, so the label branch can cast a recycled view to TextView.
        View view = convertView;
        int itemViewType = getItemViewType(position);
        if (view == null) {
            if (itemViewType == 0) {
                PopupColorsViewCommandsItemView popupColorsViewCommandsItemView =
                        (PopupColorsViewCommandsItemView) layoutInflater.inflate(R.layout.popup_colors_list_commands_item, null);
                popupColorsViewCommandsItemView.setListener(this);
                popupColorsViewCommandsItemView.showHideButtons(true);
                view = popupColorsViewCommandsItemView;
            } else {
                TextView textView = new TextView(context);
                AbsListView.LayoutParams layoutParams =
                        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                context.getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_height));
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().
                        getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_title_text_size));
                textView.setTextColor(Color.WHITE);
                // Gravity.RIGHT is absolute, so RTL rows are aligned right explicitly.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                }
                textView.setPadding(Util.dip2px(context, 10), 0, Util.dip2px(context, 10), 0);
                view = textView;
            }
        }
        // Label text is set on every bind because a recycled row still holds its old text. With 3
        // defaults, position 2 shows defaultSchemes[1], while position 4 gives 3, minus 3, so
        // schemes.get(0).
        if (position > 0) {
            TextView textView = (TextView) view;
            int adjustedPosition = position - 1;
            if (adjustedPosition < defaultSchemes.length) {
                textView.setText(defaultSchemes[adjustedPosition]);
            } else {
                adjustedPosition -= defaultSchemes.length;
                textView.setText(schemes.get(adjustedPosition));
            }
        }
        // Every row, the command row included, is tagged with its position.
        view.setTag(position);
        return view;
    }

    // PopupColorsViewCommandsItemViewListener

    @Override
    public void popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView popupColorsViewCommandsItemView) {

    }

    @Override
    public void popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView popupColorsViewCommandsItemView) {

    }

    @Override
    public void popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView popupColorsViewCommandsItemView) {
        // Save and Load are hidden in this list, so Back is the only press relayed.
        if (listener != null) {
            listener.popupColorsSchemeListAdapterBackPressed(this);
        }
    }

    /**
     * Only the saved list is replaced; the default names stay as given to the constructor.
     */
    void refresh(List<String> schemes) {
        this.schemes = schemes;
        notifyDataSetChanged();
    }

    private PopupColorsSchemeListAdapterListener listener;

    public void setListener(PopupColorsSchemeListAdapterListener listener) {
        this.listener = listener;
    }
}
