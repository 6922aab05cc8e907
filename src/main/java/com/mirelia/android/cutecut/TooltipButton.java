/*
 * An image button that runs its own touch cycle: a press highlights it, shows a tooltip after a
 * delay, and, once popup ability is on, reports a press held for 750 ms to a listener. The touch
 * listener in init calls setHighlighted. That swaps the button image, posts a delayed
 * _displayTooltip, and hides the tooltip again on un-highlight. pressCount is shared by the
 * listener and both delayed runnables, so callbacks left over from an earlier press do nothing.
 * The triangle marker in onDraw and the long-press check stay off until addPopupAblilityOnDirction
 * loads the bitmaps and sets a direction of 0 or more.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * It implements Tooltip.Callback only to learn when its tooltip closes; the other callbacks are
 * empty.
 */
public class TooltipButton extends AppCompatImageButton implements Tooltip.Callback {

    /**
     * Called with the button when a press stays inside it for 750 ms while popup ability is on.
     */
    public interface TooltipButtonOnPopupListener {
        void tooltipButtonOnPopup(TooltipButton tooltipButton);
    }

    /**
     * Drawn as the marker while not highlighted; popupImage2 is drawn while highlighted.
     */
    private Bitmap popupImage;
    private Bitmap popupImage2;
    private TooltipButtonOnPopupListener onPopupListener;
    /**
     * Resource id 0 means none set, and setHighlighted then leaves the current image in place.
     */
    private int normalImageResource;
    private int highlightedImageResource;
    private boolean highlighted;
    private String tooltip;
    private boolean tooltipEnabled;
    private Tooltip.TooltipView tooltipView;
    private boolean alwaysShowTip;
    private boolean touchInside;
    private float touchPointX;
    private float touchPointY;
    /**
     * The highlight state restored when a touch ends without a valid click or drifts too far.
     */
    private boolean highlightedBeforeTouch;
    /**
     * Set true on UP or CANCEL only if the finger never moved beyond touchMoveLimit since DOWN.
     */
    private boolean oneValidClick;
    /**
     * While true, touch handling never changes the highlight, which keeps the state given to
     * setHighlightToggled.
     */
    private boolean highlightToggled;
    /**
     * Pixel drift allowed during a press: 6 dp on a pad, 3 dp otherwise.
     */
    private float touchMoveLimit;
    /**
     * Milliseconds between highlighting and showing the tooltip; 250 by default.
     */
    private int delay;
    private Paint popupPaint;
    /**
     * -1 turns popup ability off, 0 draws an up triangle near the top-right, and a positive value
     * draws a down triangle near the bottom-right.
     */
    private int popupDirection;
    /**
     * Counts presses: a delayed tooltip or long-press check runs only while no later press came.
     */
    private int pressCount;
    private float popupRightMargin;
    private float popupTopMargin;

    public TooltipButton(Context context) {
        super(context);
        init(context);
    }

    public TooltipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TooltipButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * normalImageResource is left as it is, so a later un-highlight with a nonzero resource
     * replaces this bitmap.
     */
    public void setNormalImage(Bitmap image) {
        setImageBitmap(image);
    }

    public void setNormalImageResource(int resId) {
        normalImageResource = resId;
        setImageResource(normalImageResource);
    }

    public void setHighlightedImageResource(int resId) {
        highlightedImageResource = resId;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (highlighted) {
            if (highlightedImageResource != 0) {
                setImageResource(highlightedImageResource);
            }
            if (alwaysShowTip || touchInside) {
                // A new ACTION_DOWN within the delay raises pressCount, so this runnable does
                // nothing; _displayTooltip also re-checks highlight and touch when it runs.
                final int press = pressCount;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (press == pressCount)
                            _displayTooltip();
                    }
                }, delay);
            }
        } else {
            if (normalImageResource != 0) {
                setImageResource(normalImageResource);
            }
            _hideTooltip();
        }
        // Redraws so onDraw switches between the two marker bitmaps.
        invalidate();
    }

    /**
     * Shows a tooltip only while enabled, highlighted, and either always-show or touched, and only
     * for non-empty text. An existing tooltipView is kept rather than built again.
     */
    void _displayTooltip() {
        if (tooltipEnabled && highlighted && (alwaysShowTip || touchInside)) {
            if (tooltip != null && tooltip.length() > 0) {
                TipManager.sharedTipManager().hideTip();
                if (null == tooltipView) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int[] pos = new int[2];
                    this.getLocationOnScreen(pos);
                    // Anchor x is the button's screen centre, for example left 100 and width 60
                    // give 130; anchor y is its screen top plus a dimension offset.
                    Point pt = new Point(pos[0] + getMeasuredWidth() / 2, pos[1]  + getResources().getDimensionPixelSize(R.dimen.tooltip_button_text_y_offset));
                    tooltipView = Tooltip.make(getContext(),
                            new Tooltip.Builder()
                                    .anchor(pt, Tooltip.Gravity.TOP)
                                    .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                                    .text(tooltip)
                                    .withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom)
                                    .fitToScreen(true)
                                    .maxWidth(metrics.widthPixels / 2)
                                    .withCallback(this)
                                    .withOverlay(false)
                                    .build()
                    );
                    tooltipView.show();
                }
            }
        }
    }

    /**
     * Clearing the reference lets the next _displayTooltip build a fresh tooltip.
     */
    void _hideTooltip() {
        if (tooltipView != null) {
            tooltipView.hide();
            tooltipView = null;
        }
    }

    public boolean isAlwaysShowTip() {
        return alwaysShowTip;
    }

    public void setAlwaysShowTip(boolean alwaysShowTip) {
        this.alwaysShowTip = alwaysShowTip;
    }

    public String getTooltipString() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * getX and getY are relative to the parent, so the point is converted from the parent to the
     * given view, then moved to the horizontal centre; y stays at the top edge.
     */
    public Util.Point getPositionInView(View view) {
        Util.Point parentPoint = new Util.Point(getX(), getY());
        Util.Point point = Util.convertPoint(parentPoint, ((View)getParent()), view);
        point.x += getMeasuredWidth() / 2;
        return point;
    }

    public void setTooltipEnabled(boolean tooltipEnabled) {
        this.tooltipEnabled = tooltipEnabled;
    }

    /**
     * Sets defaults and the touch listener, whose return of false lets the event also reach normal
     * click handling.
     */
    void init(Context context) {
        delay = 250;
        tooltipEnabled = true;
        // Change the "transparent" background color to real transparent:
        setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchInside = true;
                        // Marks a new press that both delayed runnables compare against.
                        final int press = ++pressCount;
                        touchPointX = event.getRawX();
                        touchPointY = event.getRawY();
                        // The prior state is saved before highlighting, so it can be restored if
                        // the press is abandoned.
                        highlightedBeforeTouch = isHighlighted();
                        setHighlighted(true);
                        oneValidClick = false;
                        if (popupDirection >= 0) {
                            // start waiting for long click
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 750 ms this fires only if the finger is still inside
                                    // and pressed no more since.
                                    if (press == pressCount)
                                        _checkPopup();
                                }
                            }, 750);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // UP and CANCEL are treated alike; a click is valid only if the finger stayed
                    // within the move limit.
                    case MotionEvent.ACTION_CANCEL:
                        if (touchInside) {
                            oneValidClick = true;
                        }
                        touchInside = false;
                        if (!highlightToggled) {
                            if (oneValidClick) {
                                // If user click it once and valid, un-highlight it
                                setHighlighted(false);
                            } else {
                                // A press that drifted away restores the state from before the
                                // touch.
                                setHighlighted(highlightedBeforeTouch);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchInside) {
                            // Either axis alone is enough: if the limit is 6 px, a 7 px drift on x
                            // cancels the press.
                            if (Math.abs(event.getRawX() - touchPointX) > touchMoveLimit || Math.abs(event.getRawY() - touchPointY) > touchMoveLimit) {
                                // Moved too far.
                                touchInside = false;
                                if (!highlightToggled) {
                                    setHighlighted(highlightedBeforeTouch);
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });
        // Keeps the long-press check and marker drawing off until popup ability is added.
        popupDirection = -1;
        if (Util.isPad(context)) {
            touchMoveLimit = Util.dip2px(context, 6);
        } else {
            touchMoveLimit = Util.dip2px(context, 3);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, dimming the button to 40% alpha while disabled.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                setAlpha(1.0f);
            } else {
                setAlpha(0.4f);
            }
        }
    }

    public boolean isOneValidClick() {
        return oneValidClick;
    }

    /**
     * Sets the highlight to match and freezes touch-driven highlight changes while true.
     */
    public void setHighlightToggled(boolean highlightToggled) {
        this.highlightToggled = highlightToggled;
        setHighlighted(highlightToggled);
    }

    /**
     * A positive direction loads the down triangles, and any other value loads the up ones. A
     * negative value still turns off the long-press check and the marker, which require 0 or more.
     * The bitmaps load on each call, but the paint is created only once.
     */
    public void addPopupAblilityOnDirction(int direction, TooltipButtonOnPopupListener listener) {
        popupDirection = direction;
        onPopupListener = listener;
        if (direction > 0) {
            popupImage = ((BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_down)).getBitmap();
            popupImage2 = ((BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_down2)).getBitmap();
        } else {
            popupImage = ((BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_up)).getBitmap();
            popupImage2 = ((BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.triangle_up2)).getBitmap();
        }
        if (popupPaint == null) {
            popupPaint = new Paint();
        }
        popupRightMargin = Util.dip2px(getContext(), 4.0f);
        popupTopMargin = Util.dip2px(getContext(), 10.0f);
    }

    public int popupAbilityOnDirection() {
        return popupDirection;
    }

    void _checkPopup() {
        // touchInside is cleared on UP or on too large a drift, so only a press still held in
        // place triggers the listener.
        if (touchInside && onPopupListener != null && popupDirection >= 0) {
            onPopupListener.tooltipButtonOnPopup(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (popupDirection >= 0) {
            if (isHighlighted()) {
                if (popupDirection > 0) {
                    canvas.drawBitmap(popupImage2, getMeasuredWidth() - popupRightMargin - popupImage2.getWidth() / 2, getMeasuredHeight() - popupTopMargin - popupImage2.getHeight() / 2, popupPaint);
                } else {
                    canvas.drawBitmap(popupImage2, getMeasuredWidth() - popupRightMargin - popupImage2.getWidth() / 2, popupTopMargin - popupImage2.getHeight() / 2, popupPaint);
                }
            } else {
                if (popupDirection > 0) {
                    canvas.drawBitmap(popupImage, getMeasuredWidth() - popupRightMargin - popupImage.getWidth() / 2, getMeasuredHeight() - popupTopMargin - popupImage.getHeight() / 2, popupPaint);
                } else {
                    canvas.drawBitmap(popupImage, getMeasuredWidth() - popupRightMargin - popupImage.getWidth() / 2, popupTopMargin - popupImage.getHeight() / 2, popupPaint);
                }
            }
        }
    }

    @Override
    public void onTooltipHidden(Tooltip.TooltipView tooltipView) {

    }

    @Override
    public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch) {
        // Dropping the reference lets the next highlight build and show a new tooltip.
        this.tooltipView = null;
    }

    @Override
    public void onTooltipFailed(Tooltip.TooltipView tooltipView) {

    }

    @Override
    public void onTooltipShown(Tooltip.TooltipView tooltipView) {

    }

    @Override
    public void onTooltipShowing(Tooltip.TooltipView tooltipView) {

    }

    @Override
    protected void onDetachedFromWindow() {
        // Turning tooltips off stops a delayed runnable that is still pending from showing one on
        // a detached view.
        super.onDetachedFromWindow();
        tooltipEnabled = false;
        _hideTooltip();
    }

    /**
     * A button attached again, as a reused or re-added view, shows its tooltips again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tooltipEnabled = true;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Applies only to highlights made after this call.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }
}
