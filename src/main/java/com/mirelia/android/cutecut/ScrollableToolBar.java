/*
 * Builds a horizontal bar of image buttons that reports each tap to a single observer as an
 * integer command id. It is inflated from a layout (onFinishInflate finds the child views), and
 * each constructor calls init, which reads the pixel sizes. Buttons and separators are then added
 * to the inner container. Buttons are also kept in a map keyed by command id so they can be looked
 * up later. A caller attaches the bar with showInLayout or popupInLayout, can dim and lower it
 * with obscureIt and bring it back with restoreIt, and detaches it with hideIt or
 * hideItImmediately. Each transition is animated or instant depending on Util.isAnimationEnabled.
 */
package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

public class ScrollableToolBar extends FrameLayout {

    /**
     * Callback for button taps: it gets this toolbar and the command id stored in the tapped
     * button's tag.
     */
    interface ScrollableToolBarObserver {
        public void scrollableToolBarOnCommand(ScrollableToolBar toolbar, int commandId);
    }

    /**
     * Set to true by popupInLayout and to false by showInLayout; hideIt reads it to decide whether
     * to slide down as well as fade.
     */
    private boolean popup;
    /**
     * Set by obscureIt and cleared by restoreIt; while it is true, dispatchTouchEvent blocks all
     * touches.
     */
    private boolean obscured;

    private LinearLayout containter;
    private HorizontalScrollView scrollView;
    private ImageView leftIndicator;
    private ImageView rightIndicator;
    private ScrollableToolBarObserver observer;

    /**
     * Keyed by command id. Adding a second button with the same id replaces the map entry, but the
     * earlier button stays in the container.
     */
    private HashMap<Integer, TooltipButton> buttons;
    /**
     * Horizontal padding in pixels, added on each side of every button and separator.
     */
    private int buttonGap;

    private int toolbarHeight;

    /**
     * One listener is shared by all buttons; it recovers the command id by unboxing the Integer
     * tag set in addButton. Taps are dropped while no observer is set.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (observer != null) {
                int cmd = (Integer)(view.getTag());
                observer.scrollableToolBarOnCommand(ScrollableToolBar.this, cmd);
            }
        }
    };

    /**
     * Inflates with no parent, so the view gets its layout params only when showInLayout or
     * popupInLayout adds it. Those methods cast the params to FrameLayout.LayoutParams.
     */
    public static ScrollableToolBar newInstance(Context context) {
        return (ScrollableToolBar)(LayoutInflater.from(context)
                .inflate(R.layout.editing_segment_toolbar_layout, null));
    }

    /**
     * Every constructor runs init, so the map and the sizes exist before onFinishInflate and any
     * addButton call.
     */
    public ScrollableToolBar(Context context) {
        super(context);
        init(context);
    }

    public ScrollableToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollableToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Needs onFinishInflate to have run first, because containter is null until then.
     */
    void addButton(int normalImageResId, int highlightedImageResId, int tooltipResId, int commandId, int hintGroupResId) {
        TooltipButton button = new TooltipButton(getContext());
        button.setNormalImageResource(normalImageResId);
        button.setHighlightedImageResource(highlightedImageResId);
        button.setTooltip(getContext().getString(tooltipResId));
        button.setTag(Integer.valueOf(commandId));
        button.setOnClickListener(buttonOnClickListener);
        buttons.put(commandId, button);

        // The width is the icon's intrinsic width plus the gap on both sides, so a 48 px icon with
        // an 8 px gap gives a 64 px slot. The height is toolbarHeight.
        ViewGroup.LayoutParams params =
            new ViewGroup.LayoutParams(buttonGap*2+button.getDrawable().getIntrinsicWidth(), toolbarHeight);
        containter.addView(button, params);
    }

    /**
     * Same as the other overload, except the tooltip is passed as text rather than as a string
     * resource id.
     */
    void addButton(int normalImageResId, int highlightedImageResId, String tooltipText, int commandId, int tipAlwaysOnResId) {
        TooltipButton button = new TooltipButton(getContext());
        button.setNormalImageResource(normalImageResId);
        button.setHighlightedImageResource(highlightedImageResId);
        button.setTooltip(tooltipText);
        button.setTag(Integer.valueOf(commandId));
        button.setOnClickListener(buttonOnClickListener);
        buttons.put(commandId, button);

        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(buttonGap*2+button.getDrawable().getIntrinsicWidth(), toolbarHeight);
        containter.addView(button, params);
    }

    /**
     * Separators get no listener and are not stored in the map. They only take up a slot sized by
     * the same width formula as a button.
     */
    void addSeperator(int normalImageResId) {
        // add seperator icon
        ImageView iconImageView = new ImageView(getContext());
        iconImageView.setImageResource(normalImageResId);
        iconImageView.setScaleType(ImageView.ScaleType.CENTER);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(buttonGap*2+iconImageView.getDrawable().getIntrinsicWidth(), toolbarHeight);
        containter.addView(iconImageView, params);
    }

    TooltipButton buttonByCommandId(int commandId) {
        return buttons.get(commandId);
    }

    /**
     * While obscured, every event is reported as handled without being dispatched, so no child
     * button sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return isObscured() ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing when detached. When animated, it fades out over 200 ms and removes itself in
     * the end listener; without animation it is removed at once.
     */
    void hideIt() {
        if (getParent() != null) {
            if (Util.isAnimationEnabled()) {
                if (popup) {
                    // A target y equal to the parent's measured height puts the toolbar's top at
                    // the parent's bottom edge, so it slides out of view while fading.
                    this.animate().alpha(0.0f).y(((View) getParent()).getMeasuredHeight()).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ((ViewGroup) getParent()).removeView(ScrollableToolBar.this);
                                }
                            });
                } else {
                    this.animate().alpha(0.0f).setDuration(200)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ((ViewGroup) getParent()).removeView(ScrollableToolBar.this);
                                }
                            });
                }
            } else {
                ((ViewGroup) getParent()).removeView(this);
            }

        }
    }

    /**
     * Detaches at once with no fade. Does nothing if the bar has no parent.
     */
    void hideItImmediately() {
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }
    }

    void init(Context context) {
        // 16 is only the initial capacity; the map grows as buttons are added.
        buttons = new HashMap<>(16);

        Resources res = context.getResources();
        buttonGap = res.getDimensionPixelOffset(R.dimen.main_scrollable_toolbar_button_gap);
        toolbarHeight = res.getDimensionPixelOffset(R.dimen.main_scrollable_toolbar_height);
    }

    public boolean isObscured() {
        return obscured;
    }

    /**
     * Needs a parent, because parentLayout is dereferenced on the animated path. With parent
     * height 1000, background height 120 and container height 80, the target y is 1000 - (120 -
     * 40) = 920. That is 40 px below restoreIt's 880, or half the container's height.
     */
    void obscureIt() {
        final ViewGroup parentLayout = (ViewGroup)getParent();
        final int backgroundHeight = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);

        if (Util.isAnimationEnabled()) {
            this.animate().alpha(0.75f).y(parentLayout.getMeasuredHeight() - (backgroundHeight - containter.getMeasuredHeight()/2)).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Writes the same end position again once the animation finishes.
                            ScrollableToolBar.this.setY(parentLayout.getMeasuredHeight() - (backgroundHeight - containter.getMeasuredHeight()/2));
                        }
                    });
        } else {
            // The instant path lowers the bar through a negative bottom margin of half the toolbar
            // height, instead of setting y as the animated path does.
            this.setAlpha(0.75f);
            Resources res = getContext().getResources();
            int toolbarHeight = res.getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)(this.getLayoutParams());
            lp.bottomMargin = -toolbarHeight/2;
            this.setLayoutParams(lp);
        }
        // The flag is set before any animation ends, so touches are blocked from the start.
        obscured = true;
    }

    // Loaded from XML
    @Override
    protected void onFinishInflate() {
        // The child views exist only after inflation. These fields stay null for a toolbar built
        // in code without the layout.
        super.onFinishInflate();
        containter = (LinearLayout)(findViewById(R.id.toolbar_container_id));
        scrollView = (HorizontalScrollView) findViewById(R.id.toolbar_scrollview_id);
        // Turns off the overscroll edge effect when the row is scrolled past either end.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        leftIndicator = (ImageView)(findViewById(R.id.left_indicator_imageview_id));
        rightIndicator = (ImageView)(findViewById(R.id.right_indicator_imageview_id));
    }

    /**
     * The parent must hand out FrameLayout.LayoutParams for the cast below to work. The bar is
     * pinned to the bottom at the background height.
     */
    void popupInLayout(final ViewGroup parentLayout) {
        popup = true;
        parentLayout.addView(this);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)(getLayoutParams());
        Resources res = getContext().getResources();
        lp.height = res.getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
        lp.gravity = Gravity.BOTTOM;
        setLayoutParams(lp);

        if (Util.isAnimationEnabled()) {
            // The animated path starts the bar transparent with its top at the parent's bottom
            // edge. It then slides it up to parent height minus bar height, for example 1000 - 120
            // = 880. This relies on the parent already having been measured.
            setY(parentLayout.getMeasuredHeight());
            setAlpha(0.0f);
            this.animate().alpha(1.0f).y(parentLayout.getMeasuredHeight() - lp.height).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The end listener re-reads the height and sets the final y again.
                            Resources res = getContext().getResources();
                            int height = res.getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
                            setY(parentLayout.getMeasuredHeight() - height);
                        }
                    });
        } else {
            // Without animation, bottom gravity with no margin rests the bar on the parent's
            // bottom edge.
            lp.bottomMargin = 0;
            setLayoutParams(lp);
        }
    }

    /**
     * Reverses obscureIt: full opacity, with the top at parent height minus background height. The
     * flag is cleared immediately, so touches pass through again even mid-animation.
     */
    void restoreIt() {
        final ViewGroup parentLayout = (ViewGroup)getParent();
        final int backgroundHeight = getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
        if (Util.isAnimationEnabled()) {
            this.animate().alpha(1.0f).y(parentLayout.getMeasuredHeight() - backgroundHeight).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setY(parentLayout.getMeasuredHeight() - backgroundHeight);
                        }
                    });
        } else {
            this.setAlpha(1.0f);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)(this.getLayoutParams());
            lp.bottomMargin = 0;
            this.setLayoutParams(lp);
        }

        obscured = false;
    }

    /**
     * Unknown command ids are ignored.
     */
    void setButtonTooltipByCommandId(int commandId, String tooltip) {
        TooltipButton button = buttonByCommandId(commandId);
        if (button != null) {
            button.setTooltip(tooltip);
        }
    }

    /**
     * Centers the button row inside its parent. The container's params must be
     * FrameLayout.LayoutParams, as set by the layout.
     */
    void setCenterGravity() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)(containter.getLayoutParams());
        lp.gravity = Gravity.CENTER;
        containter.setLayoutParams(lp);
    }

    public void setObserver(ScrollableToolBarObserver observer) {
        this.observer = observer;
    }

    /**
     * Attaches the bar in non-popup mode with both scroll indicators hidden. A bottom margin of
     * half the toolbar height lifts it, so an 80 px height gives a 40 px margin. The bar fades in
     * without sliding.
     */
    void showInLayout(ViewGroup parentLayout) {
        popup = false;
        parentLayout.addView(this);

        leftIndicator.setVisibility(View.GONE);
        rightIndicator.setVisibility(View.GONE);

        Resources res = getContext().getResources();
        int toolbarHeight = res.getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)(getLayoutParams());
        lp.height = res.getDimensionPixelSize(R.dimen.main_scrollable_toolbar_background_height);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = toolbarHeight/2;
        setLayoutParams(lp);

        if (Util.isAnimationEnabled()) {
            setAlpha(0.0f);
            // The animator is shared: a listener left by hideIt would remove the toolbar again.
            this.animate().alpha(1.0f).setDuration(200).setListener(null);
        }
    }
}
