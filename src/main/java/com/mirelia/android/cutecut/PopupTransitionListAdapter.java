/*
 * Builds the transition list rows as plain white TextViews created in code rather than inflated.
 * Each entry is an int[] in which slot 0 is a string resource id for the label and slot 2 is a
 * flag that turns on fake bold when positive; slot 1 is not read here. The label is auto-sized to
 * fit the list width less 35dp, and the RTL direction right-aligns the text.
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

public class PopupTransitionListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each array needs at least three slots, since getView reads indexes 0 and 2.
     */
    private List<int[]> transitions;
    private LayoutInflater layoutInflater;
    private int listWidth;
    private int layoutDirection;

    PopupTransitionListAdapter(Context context, List<int[]> transitions, int listWidth, int layoutDirection) {
        this.context = context;
        this.transitions = transitions;
        this.listWidth = listWidth;
        this.layoutDirection = layoutDirection;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return transitions.size();
    }

    /**
     * No item object is exposed; callers index the list themselves by position.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parentView) {
        // A recycled row is reused as it is; only new rows get the size, colour, gravity and 10dp
        // side padding, and the gravity comes from the layoutDirection fixed at construction.
        if (view == null) {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_row_height)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_font_size));
            textView.setTextColor(Color.WHITE);
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL)
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            else
                textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(Util.dip2px(context, 10), 0, Util.dip2px(context, 10), 0);

            view = textView;
        }

        int[] info = transitions.get(i);
        int textResId = info[0];
        int flag = info[2];
        @SuppressWarnings("ResourceType") TextView textView = (TextView) view;
        textView.setText(textResId);
        textView.getPaint().setFakeBoldText(flag > 0);
        // Starts from the dimen font size and lets Util.autoSizeTextInTextView fit the label into
        // listWidth less 35dp.
        Util.autoSizeTextInTextView(context.getString(textResId),
                textView,
                listWidth - Util.dip2px(context, 35),
                context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_font_size));

        view.setTag(i);

        return view;
    }
}
