/*
 * Shows a popup panel holding a gradient editor over a host layout and passes the editor's
 * callbacks on to a listener. The static factory inflates the popup, attaches it with a fade-in,
 * and loads the embedded editor with the two colors, the two endpoints and the gradient type. It
 * then places the panel above an anchor point. Color changes from the editor are forwarded as
 * popup color changes, and the editor's fragment-manager requests are answered by the listener. A
 * touch-down outside the panel dismisses the popup, which notifies the listener before removing
 * itself from its parent.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

public class PopupGradientView extends FrameLayout implements EditableGradientView.EditableGradientViewListener {

    /**
     * Callbacks the host implements; every call from this view is skipped when no listener is set.
     */
    interface PopupGradientViewListener {
        void popupGradientViewColorDidChange(PopupGradientView popupGradientView, int startColor, int endColor, Util.Point start, Util.Point end);
        FragmentManager popupGradientViewGetFragmentManager(PopupGradientView popupGradientView);
        void popupGradientViewDidDismissed(PopupGradientView popupGradientView);
    }

    private PopupGradientViewListener listener;

    private FrameLayout mainLayout;
    private TextView titleTextView;
    /**
     * Bound in onFinishInflate, so it is null until the layout has been inflated.
     */
    private EditableGradientView gradientView;

    /**********************************************
     *    Life Cycle
     **********************************************/

    public PopupGradientView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupGradientView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupGradientView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**********************************************
     *    APIs
     **********************************************/

    static PopupGradientView popupGradientViewInLayout(Context context, ViewGroup layout, String title, Util.Point at, boolean gradientType, int startColor, int endColor, Util.Point start, Util.Point end, PopupGradientViewListener listener) {
        // With a null root, inflate returns the layout's root view, which must be a
        // PopupGradientView; onFinishInflate has already bound the child views by the time this
        // cast returns.
        PopupGradientView popupGradientView = (PopupGradientView) LayoutInflater.from(context).inflate(R.layout.popup_gradient_layout, null);
        popupGradientView.setListener(listener);

        // The popup is attached before the editor is configured, so the editor sees the layout it
        // is handed as its root view while already inside it.
        popupGradientView.showInLayout(layout, title);
        popupGradientView.gradientView.setListener(popupGradientView);
        popupGradientView.gradientView.setRootView(layout);
        popupGradientView.gradientView.setStartColor(startColor);
        popupGradientView.gradientView.setEndColor(endColor);
        popupGradientView.gradientView.setStartLocation(start);
        popupGradientView.gradientView.setEndLocation(end);
        popupGradientView.gradientView.setRadialOrLinearGradient(gradientType);

        // Positioning comes last because reposition also calls the editor's own reposition, which
        // then runs after the editor has its colors, points and gradient type.
        popupGradientView.reposition(context, layout, at);

        return popupGradientView;
    }

    /**
     * Hides the popup first, then notifies the listener, then detaches it; the view must still
     * have a parent here, because getParent() is cast and used without a null check.
     */
    void dismiss() {
        setVisibility(View.INVISIBLE);

        if (listener != null) {
            listener.popupGradientViewDidDismissed(this);
        }

        ViewGroup layout = (ViewGroup) getParent();
        layout.removeView(this);
    }

    public void setListener(PopupGradientViewListener listener) {
        this.listener = listener;
    }

    /**********************************************
     *    Layout
     **********************************************/

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);
        titleTextView = (TextView) findViewById(R.id.title_textview_id);
        gradientView = (EditableGradientView) findViewById(R.id.gradientview_id);

        // Do nothing...
    }

    void init(Context context) {
        // Do nothing...
    }

    /**
     * The whole view is added to the layout, but only the inner panel fades in, from fully
     * transparent to opaque over 100 ms; animate() starts on its own without an explicit start
     * call.
     */
    void showInLayout(ViewGroup layout, String title) {
        layout.addView(this);
        titleTextView.setText(title);

        // Animation ...
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * Centers the panel on at.x and sets its bottom 10dp above at.y, then clamps it into the
     * layout's measured size. For example, with a 300px panel in a 1080px layout and at.x = 1000,
     * x starts at 850; 850 + 300 exceeds 1080, so x becomes 780 minus 2dp. With at.x = 50, x is
     * -100 and becomes 2dp. The panel's layout params must hold real pixel sizes, and the layout
     * must already be measured.
     */
    void reposition(Context context, ViewGroup layout, Util.Point at) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        float x = at.x - layoutParams.width / 2;
        float y = at.y - layoutParams.height - Util.dip2px(context, 10.0f);

        // Handler X coordinate
        if (x + layoutParams.width > layout.getMeasuredWidth()) {
            x = layout.getMeasuredWidth() - layoutParams.width - Util.dip2px(context, 2.0f);
        }
        if (x < 0.0f) {
            x = Util.dip2px(context, 2.0f);
        }

        // Handler Y coordinate
        if (y + layoutParams.height > layout.getMeasuredHeight()) {
            y = layout.getMeasuredHeight() - layoutParams.height - Util.dip2px(context, 2.0f);
        }
        // When the panel would poke above the top, it is pinned 10dp below the top instead of the
        // 2dp used on the other edges.
        if (y < 0.0f) {
            y = Util.dip2px(context, 10.0f);
        }

        layoutParams.leftMargin = (int)x;
        layoutParams.topMargin = (int)y;
        // From API 17, the start margin is also set; in right-to-left layouts it is the gap on the
        // right side. For example, 1080 - (100 + 300) = 680.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart((int)(layout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? layout.getMeasuredWidth() - (x + layoutParams.width) : x));
        }
        mainLayout.setLayoutParams(layoutParams);

        gradientView.reposition();
    }

    /**********************************************
     *    Touch
     **********************************************/

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are tested against the panel, so a touch-down anywhere
                // outside it closes the popup. Returning true consumes every touch, so views
                // beneath the popup never receive them.
                if (! Util.isTouchPointInView(this.mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    dismiss();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }

    @Override
    public void editableGradientViewColorDidChange(EditableGradientView editableGradientView, int startColor, int endColor, Util.Point start, Util.Point end) {
        if (listener != null) {
            listener.popupGradientViewColorDidChange(this, startColor, endColor, start, end);
        }
    }

    @Override
    public FragmentManager editableGradientViewGetFragmentManager(EditableGradientView view) {
        // Returns null when no listener is set.
        return listener != null ? listener.popupGradientViewGetFragmentManager(this) : null;
    }
}
