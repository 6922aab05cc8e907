/*
 * Shows a wait overlay that swallows every touch and centres a ProgressBar on a given point. The
 * factory inflates the layout, attaches the view to the parent, then sets the bar's margins;
 * dismiss hides and detaches it, and there is no listener to notify.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PopupWaitView extends FrameLayout {

    ProgressBar progressBar;

    public PopupWaitView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupWaitView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupWaitView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
    }

    /**
     * Always returns true, so views beneath get no touches while waiting; unlike the other popups,
     * a touch never dismisses this one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Requires the view to still be attached, because the parent is cast and used directly.
     */
    void dismiss() {
        this.setVisibility(INVISIBLE);

        ((ViewGroup)getParent()).removeView(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        progressBar = findViewById(R.id.progressbar_id);
    }

    /**
     * Centres the bar by subtracting half its layout size from location, e.g. a 48px bar at
     * (200,300) gets margins 176 and 276. The position is not clamped to the parent, and the start
     * margin gets the same value whatever the layout direction.
     */
    void reposition(Context context, Util.Point location) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();

        float posX = location.x - layoutParams.width / 2;
        float posY = location.y - layoutParams.height / 2;

        layoutParams.leftMargin = (int) posX;
        layoutParams.topMargin = (int) posY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            posX = location.x - layoutParams.width / 2;

            layoutParams.setMarginStart((int) posX);
        }

        progressBar.setLayoutParams(layoutParams);
    }

    void showInLayout(ViewGroup parentView) {
        parentView.addView(this);
    }

    static PopupWaitView popupWaitViewInLayout(@NonNull Context context, ViewGroup parentView, Util.Point location) {
        PopupWaitView view = (PopupWaitView) LayoutInflater.from(context).inflate(R.layout.popup_wait_layout, null);
        view.showInLayout(parentView);
        view.reposition(context, location);

        return view;
    }
}
