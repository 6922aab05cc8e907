/*
 * Holds the timeline ruler in a horizontal scroller whose position is set by code through
 * updateOffset; its own touch handling declines every event. updateRulerByScale resizes the
 * RulerView child to fit a duration at a zoom scale and redraws it, unless the public
 * stopUpdateRuler flag is set.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class RulerAreaScrollView extends HorizontalScrollView {
    public boolean stopUpdateRuler;

    private RulerView rulerView;

    public RulerAreaScrollView(Context context) {
        super(context);
        init();
    }

    public RulerAreaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerAreaScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RulerAreaScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        stopUpdateRuler = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    void updateOffset(float offset) {
        this.scrollTo((int)offset, 0);
    }

    void updateRulerByScale(float scale, float duration) {
        // Looked up on first use by its id among this view's descendants.
        if (rulerView == null) rulerView = (RulerView)this.findViewById(R.id.ruler_view_id);
        if (!stopUpdateRuler) {
            float width = RulerView.rulerWidthWithDuration(scale, duration);
            // Keeps the ruler at least one pixel wider than the scroll view, so there is always
            // something to scroll.
            if (width < this.getMeasuredWidth()) width = this.getMeasuredWidth() + 1;
            ViewGroup.LayoutParams layoutParams = rulerView.getLayoutParams();
            layoutParams.width = (int)width;
            rulerView.setLayoutParams(layoutParams);
            rulerView.updateRuler(scale);
        }
    }
}
