/*
 * Color picker popup that is added to a parent layout, positioned around a point, and reports
 * picks, requests for more colors and dismissal to a listener. Clicks on palette and recent
 * buttons read the button's background color; opaque ones are moved to the front of a
 * most-recent-first list of up to seven colors. That list is loaded from SharedPreferences in
 * init, painted onto the recent buttons when shown, and written back when the view is detached. A
 * touch down outside the inner panel dismisses the popup and removes it from its parent.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class PopupColorMatrixView extends FrameLayout
{
    /**
     * Inner panel that reposition moves and showInLayout fades in; touches outside it dismiss the
     * popup.
     */
    private FrameLayout     mainLayout;
    private Button          recentButton1;
    private Button          recentButton2;
    private Button          recentButton3;
    private Button          recentButton4;
    private Button          recentButton5;
    private Button          recentButton6;
    private Button          recentButton7;

    private PopupColorMatrixViewListener    listener;

    /**
     * Most recent first, with no repeats from clicks and at most 7 entries after each add.
     */
    private ArrayList<Integer> recentColors;

    /**
     * Order matters: the view is added and its recent buttons filled before reposition reads the
     * panel's layout params and the parent's measured size.
     */
    public static PopupColorMatrixView popupColorMatrixViewInLayout(Context context,
                                                                    ViewGroup      parent,
                                                                    Util.Point     point,
                                                                    boolean        showupwards,
                                                                    PopupColorMatrixViewListener  listener)
    {
        // create popup view
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        PopupColorMatrixView pmv = (PopupColorMatrixView) layoutInflater.inflate(R.layout.popup_color_matrix_layout, null);

        pmv.listener = listener;

        pmv.showInLayout(parent);
        pmv.reposition(context, parent, point, showupwards);

        return pmv;
    }

    /**
     * Compares unboxed values, so a color already present is moved rather than repeated: [A, B, C]
     * plus B gives [B, A, C], and an eighth distinct color drops the oldest.
     */
    void _addRecentColor(int color)
    {
        for (int i = 0; i < recentColors.size(); ++i)
        {
            if (recentColors.get(i) == color)
            {
                recentColors.remove(i);
                break;
            }
        }

        recentColors.add(0, color);
        if (recentColors.size() > 7)
        {
            recentColors.remove(recentColors.size() - 1);
        }
    }

    /**
     * Only direct Button children of the row get the shared listener; other or nested views are
     * skipped.
     */
    void _initColorButtons(int colorsLayoutId)
    {
        ViewGroup colorsLayout = (ViewGroup) findViewById(colorsLayoutId);

        for (int i = 0; i < colorsLayout.getChildCount(); ++i)
        {
            View button = colorsLayout.getChildAt(i);

            if (button instanceof Button)
            {
                button.setOnClickListener(buttonClickListener);
            }
        }
    }

    /**
     * Slots past the end of the list get color 0, which is fully transparent, so the click
     * listener's alpha check ignores them.
     */
    void _initRecentColorButton(Button button, int index)
    {
        if (index < recentColors.size())
        {
            button.setBackgroundColor(recentColors.get(index));
        }
        else
        {
            button.setBackgroundColor(0);
        }
    }

    /**
     * Reads RecentColor1, RecentColor2 and onward in order, stopping at the first missing key; a
     * preference file with no such keys leaves the list empty.
     */
    void _loadRecentColors()
    {
        // load recent colors from preference
        int     index = 1;
        String  key;
        SharedPreferences sf = getContext().getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        do
        {
            key = "RecentColor" + index;
            if (!sf.contains(key))
            {
                break;
            }

            // color
            recentColors.add(sf.getInt(key, 0));

            ++index;

        } while (true);
    }

    /**
     * Writes at most the first 7 colors under keys starting at RecentColor1; apply() stores them
     * asynchronously.
     */
    void _saveRecentColors()
    {
        // save recent colors to preference
        SharedPreferences sf = getContext().getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();

        for (int i = 0; i < 7 && i < recentColors.size(); ++i)
        {
            String key = "RecentColor" + (i + 1);
            editor.putInt(key, recentColors.get(i));
        }

        editor.apply();
    }

    /**
     * Shared by palette and recent buttons: a background that isn't a ColorDrawable leaves color
     * 0, and only colors with alpha 255 are recorded and reported, so transparent or translucent
     * buttons do nothing.
     */
    private OnClickListener buttonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int color = 0;

            Drawable d = v.getBackground();
            if (d instanceof ColorDrawable)
            {
                color = ((ColorDrawable) d).getColor();
            }
            
            if (Color.alpha(color) == 255)
            {
                // color
                _addRecentColor(color);

                // callback
                if (listener != null)
                {
                    listener.colorMatrixViewDidColorSelected(PopupColorMatrixView.this, color);
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // public interface
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public interface PopupColorMatrixViewListener
    {
        /**
         * Called when the more-color button is pressed; the popup is not dismissed.
         */
        void colorMatrixViewMoreColorNeeded(PopupColorMatrixView pmv);
        /**
         * Called with an opaque color after it has been moved to the front of the recent list; the
         * popup stays open.
         */
        void colorMatrixViewDidColorSelected(PopupColorMatrixView pmv, int color);
        void colorMatrixViewDidDismissed(PopupColorMatrixView pmv);
    }

    public PopupColorMatrixView(Context context)
    {
        super(context);

        init();
    }

    public PopupColorMatrixView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public PopupColorMatrixView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * The added color is persisted only when the view is next detached.
     */
    public void addRecentColor(int color)
    {
        _addRecentColor(color);
    }

    /**
     * The listener runs while the view is still in its parent; removing it from an attached parent
     * detaches it, which runs onDetachedFromWindow and saves the recent colors.
     */
    public void dismiss()
    {
        // hide
        setVisibility(View.INVISIBLE);

        // callback
        if (listener != null)
        {
            listener.colorMatrixViewDidDismissed(PopupColorMatrixView.this);
        }

        ((ViewGroup) getParent()).removeView(PopupColorMatrixView.this);
    }

    /**
     * Runs from each constructor, so recent colors are loaded before onFinishInflate and
     * showInLayout use them; capacity 8 leaves room for the entry _addRecentColor inserts before
     * trimming to 7.
     */
    void init()
    {
        // recent colors
        recentColors = new ArrayList<>(8);
        _loadRecentColors();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // save recent colors
        _saveRecentColors();
    }

    /**
     * Children exist only after inflation, so the lookups by id happen here rather than in the
     * constructors; the seven recent buttons and all five palette rows share buttonClickListener.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // main layout
        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);

        // colors buttons
        recentButton1 = (Button) findViewById(R.id.recent_button_1);
        recentButton1.setOnClickListener(buttonClickListener);

        recentButton2 = (Button) findViewById(R.id.recent_button_2);
        recentButton2.setOnClickListener(buttonClickListener);

        recentButton3 = (Button) findViewById(R.id.recent_button_3);
        recentButton3.setOnClickListener(buttonClickListener);

        recentButton4 = (Button) findViewById(R.id.recent_button_4);
        recentButton4.setOnClickListener(buttonClickListener);

        recentButton5 = (Button) findViewById(R.id.recent_button_5);
        recentButton5.setOnClickListener(buttonClickListener);

        recentButton6 = (Button) findViewById(R.id.recent_button_6);
        recentButton6.setOnClickListener(buttonClickListener);

        recentButton7 = (Button) findViewById(R.id.recent_button_7);
        recentButton7.setOnClickListener(buttonClickListener);

        // color buttons init
        _initColorButtons(R.id.colors_row1_layout_id);
        _initColorButtons(R.id.colors_row2_layout_id);
        _initColorButtons(R.id.colors_row3_layout_id);
        _initColorButtons(R.id.colors_row4_layout_id);
        _initColorButtons(R.id.colors_row5_layout_id);

        // more color button
        Button moreButton = (Button) findViewById(R.id.more_color_button_id);
        moreButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // callback
                    listener.colorMatrixViewMoreColorNeeded(PopupColorMatrixView.this);
                }
            }
        });
    }

    /**
     * Returns true for every event so touches on the popup's backdrop don't reach views beneath;
     * only a down outside the panel, tested in raw screen coordinates, dismisses it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // origin touch down point
                if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0))
                {
                    // dismiss
                    dismiss();
                }
                break;
        }

        return true;
    }

    /**
     * Centres the panel on point using its layout width and height, then clamps it inside the
     * parent with a 2 dp margin; the left clamp runs after the right one, so a panel wider than
     * the parent sticks to the left. E.g. point.x 50 with width 300 gives x -100, clamped to 2 dp.
     */
    public void reposition(Context context, ViewGroup parent, Util.Point point, boolean showUpwards)
    {
        // original layout parameters
        LayoutParams plp = (LayoutParams) mainLayout.getLayoutParams();

        // align horizontally in the middle
        float x = point.x - plp.width / 2;

        // align vertically in the middle
        float y = point.y - plp.height / 2;

        // auto adjust
        if (x + plp.width > parent.getMeasuredWidth())
        {
            x = parent.getMeasuredWidth() - plp.width - Util.dip2px(context, 2);
        }

        if (x < 0)
        {
            x = Util.dip2px(context, 2);
        }

        if (y + plp.height > parent.getMeasuredHeight())
        {
            y = parent.getMeasuredHeight() - plp.height - Util.dip2px(context, 2);
        }

        // A panel still above the top moves down 10 dp only on non-tablet devices when shown
        // upwards, and y may remain negative.
        if (y < 0 && !Util.isPad(context) && showUpwards)
        {
            y += Util.dip2px(context, 10);
        }

        // layout
        plp.leftMargin = (int) x;
        plp.topMargin = (int) y;

        // RTL support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            int direction = parent.getLayoutDirection();

            // In RTL the start margin is measured from the right edge: parent width 1080, x 100
            // and width 300 give 680.
            plp.setMarginStart(direction == View.LAYOUT_DIRECTION_RTL ? (int) (parent.getMeasuredWidth() - (x + plp.width)) : (int) x);
        }

        mainLayout.setLayoutParams(plp);
    }

    public void setListener(PopupColorMatrixViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Fills the seven recent buttons from the list in order, then fades the panel from transparent
     * to opaque over 100 ms.
     */
    @SuppressWarnings("deprecation")
    void showInLayout(ViewGroup parent)
    {
        parent.addView(this);

        _initRecentColorButton(recentButton1, 0);
        _initRecentColorButton(recentButton2, 1);
        _initRecentColorButton(recentButton3, 2);
        _initRecentColorButton(recentButton4, 3);
        _initRecentColorButton(recentButton5, 4);
        _initRecentColorButton(recentButton6, 5);
        _initRecentColorButton(recentButton7, 6);

        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }
}
