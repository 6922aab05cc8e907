/*
 * Shows a popup list of transition commands, each an int[] whose slot 1 is the command id reported
 * on a tap. The static factory inflates the layout, stores the listener and data, and calls
 * showInLayout to attach the view and bind a PopupTransitionListAdapter. It then shrinks the panel
 * height for short lists and calls reposition last, so placement uses the final height. A press
 * outside the panel, or a call to dismiss, hides and detaches the view after notifying the
 * listener.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.List;

public class PopupTransitionListView extends FrameLayout {

    interface PopupTransitionListViewListener {
        void popupTransitionListViewCommandIdDidSelect(PopupTransitionListView transitionListView, int cmdid);
        void popupTransitionListViewDidDismissed(PopupTransitionListView transitionListView);
    }

    private PopupTransitionListViewListener listener;

    private List<int[]> listData;
    private FrameLayout mainLayout;
    private ListView listView;
    private PopupTransitionListAdapter listAdapter;

    public PopupTransitionListView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupTransitionListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupTransitionListView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
    }

    /**
     * Requires the view to still be attached, because the parent is cast and used directly.
     */
    void dismiss() {
        this.setVisibility(INVISIBLE);

        if (listener != null)
            listener.popupTransitionListViewDidDismissed(this);

        ((ViewGroup)getParent()).removeView(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = findViewById(R.id.main_layout_id);
        listView = findViewById(R.id.listview_id);
    }

    /**
     * Consumes every touch that reaches this view; a press-down outside mainLayout, in screen
     * coordinates, closes the popup.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0,0,0, 0)) {
                dismiss();
            }
            break;
        }

        return true;
    }

    /**
     * Uses the same placement as PopupFontListView: centred on location.x and 10dp above
     * location.y, then clamped 2dp inside the parent. Example: location.y 100 and height 400 give
     * a negative posY, so it becomes 2dp.
     */
    public void reposition(Context context, ViewGroup parentView, Util.Point location) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        float posX = location.x - layoutParams.width / 2;
        float posY = location.y - layoutParams.height - Util.dip2px(context, 10);

        if (Util.isLandscape(context) && !Util.isPad(context))
            posX = parentView.getMeasuredWidth();

        if (posX + layoutParams.width > parentView.getMeasuredWidth())
            posX = parentView.getMeasuredWidth() - layoutParams.width - Util.dip2px(context, 2);

        if (posX < 0)
            posX = Util.dip2px(context, 2);

        if (posY + layoutParams.height > parentView.getMeasuredHeight())
            posY = parentView.getMeasuredHeight() - layoutParams.height - Util.dip2px(context, 2);

        if (posY < 0)
            posY = Util.dip2px(context, 2);

        layoutParams.leftMargin = (int) posX;
        layoutParams.topMargin = (int) posY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (parentView.getLayoutDirection() == LAYOUT_DIRECTION_RTL)
                posX = parentView.getMeasuredWidth() - (posX + layoutParams.width);

            layoutParams.setMarginStart((int) posX);
        }

        mainLayout.setLayoutParams(layoutParams);
    }

    public void setListener(PopupTransitionListViewListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter gets mainLayout's layout width minus the list's side padding, so that labels are
     * sized to the usable row width.
     */
    void showInLayout(ViewGroup parentView) {
        parentView.addView(this);

        ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
        
        String deviceLang = Util.getLanguageCode();
        // The rows are right-to-left only when the language code starts with "ar" (indexOf equals
        // 0) and the API is 17 or higher; shorter codes get -1 and fall through to left-to-right.
        int index = deviceLang.length() >= 2 ? deviceLang.indexOf("ar") : -1;
        if (deviceLang.length() >= 2 && index == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            listAdapter = new PopupTransitionListAdapter(getContext(),
                    listData,
                    layoutParams.width - listView.getPaddingLeft() - listView.getPaddingRight(),
                    View.LAYOUT_DIRECTION_RTL);
        } else {
            listAdapter = new PopupTransitionListAdapter(getContext(),
                                                                listData,
                                                                layoutParams.width - listView.getPaddingLeft() - listView.getPaddingRight(),
                                                                View.LAYOUT_DIRECTION_LTR);
        }

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Reports slot 1 of the tapped entry as the command id; when no listener is
                    // set the tap does nothing.
                    int[] info = listData.get(position);

                    listener.popupTransitionListViewCommandIdDidSelect(PopupTransitionListView.this, info[1]);
                }
            }
        });

        mainLayout.setAlpha(0f);
        mainLayout.animate().alpha(1f).setDuration(100);
    }

    public static PopupTransitionListView popupTransitionListViewInLayout(@NonNull Context context, ViewGroup parentView, Util.Point location, List<int[]> listData,
                                                                          PopupTransitionListViewListener listener) {
        // Because the layout is inflated with no parent, its root must be a
        // PopupTransitionListView.
        PopupTransitionListView view = (PopupTransitionListView) LayoutInflater.from(context).inflate(R.layout.popup_transition_list_layout, null);
        view.listener = listener;
        view.listData = listData;
        view.showInLayout(parentView);
        float rowHeight = context.getResources().getDimensionPixelSize(R.dimen.main_popup_transition_list_item_row_height);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.mainLayout.getLayoutParams();
        // Shrinks short lists: with 40px rows, 3 items and a 300px panel, (3+2)*40=200 < 300, so
        // the height becomes 3*40+40+40=200.
        if ((listData.size() + 2) * rowHeight < layoutParams.height) {
            layoutParams.height = (int) ((listData.size() * rowHeight) + rowHeight + rowHeight);
            view.mainLayout.setLayoutParams(layoutParams);
        }
        // Positioning comes after the shrink so posY is computed from the reduced height; done
        // earlier, a shrunk panel would sit higher than its 10dp gap above the point.
        view.reposition(context, parentView, location);

        return view;
    }
}
