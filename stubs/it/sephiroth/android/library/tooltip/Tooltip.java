/*
 * Stand-in for the Tooltip class of the tooltip library it.sephiroth.android.library.tooltip,
 * which no registry serves in the form this project calls: a small working replacement holding
 * only the members that TooltipButton and TipManager call, written from those callers.
 *
 * A tip is a bubble (the given text, or the given layout) laid over the Activity's window beside
 * an anchor view or screen point, on the given side and the given gap away. Its close policy says
 * whether a touch inside or outside the bubble closes it and whether that touch is consumed; a
 * positive duration closes it after that many milliseconds. The callback hears each step.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    /** The side of the anchor the tip sits on. */
    public enum Gravity {
        /**
         * There are only three sides here; the library's Gravity also has LEFT and CENTER.
         */
        TOP, BOTTOM, RIGHT
    }

    public interface Callback {
        /** The tip is closing: fromUser is true for a touch, containsTouch for a touch inside it. */
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);

        /** The tip could not be shown: no Activity, or the anchor view is not in a window. */
        void onTooltipFailed(TooltipView view);

        /** The tip is laid out on screen, so its views have their sizes. */
        void onTooltipShown(TooltipView view);

        /** The tip has left the window. */
        void onTooltipHidden(TooltipView view);

        /** The tip is about to be added to the window. */
        void onTooltipShowing(TooltipView view);
    }

    /** What a touch inside and a touch outside the tip do: close it, and consume the touch. */
    public static class ClosePolicy {
        /**
         * This is the only preset here; the library also offers inside-only, outside-only,
         * no-touch and non-consuming presets.
         */
        public static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy().insidePolicy(true, true).outsidePolicy(true, true);

        private boolean closeInside;
        private boolean consumeInside;
        private boolean closeOutside;
        private boolean consumeOutside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            closeInside = close;
            consumeInside = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            closeOutside = close;
            consumeOutside = consume;
            return this;
        }
    }

    public static class Builder {
        private View anchorView;
        private Point anchorPoint;
        private Gravity gravity;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long showDuration;
        private CharSequence text;
        private Typeface typeface;
        private int styleId;
        private boolean fitToScreen;
        private int maxWidth;
        private Callback callback;
        private boolean overlay;
        private int gap;
        private int layoutId;
        private boolean replaceBubble;

        public Builder anchor(View view, Gravity gravity) {
            anchorView = view;
            this.gravity = gravity;
            return this;
        }

        /** point is in screen coordinates. */
        public Builder anchor(Point point, Gravity gravity) {
            anchorPoint = point;
            this.gravity = gravity;
            return this;
        }

        /** A duration of 0 keeps the tip until the policy or hide() closes it. */
        public Builder closePolicy(ClosePolicy policy, long duration) {
            closePolicy = policy;
            showDuration = duration;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /** A view style for the bubble: background, padding and, for a text tip, text attributes. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /** Keeps the whole tip inside the window. */
        public Builder fitToScreen(boolean fitToScreen) {
            this.fitToScreen = fitToScreen;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /** Dims the window behind the tip. */
        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        /** Distance in pixels between the anchor and the tip; a negative gap overlaps the anchor. */
        public Builder gap(int gap) {
            this.gap = gap;
            return this;
        }

        /**
         * Shows the layout instead of the text: inside the styled bubble, or as the whole tip when
         * replaceBubble is true.
         */
        public Builder withCustomView(int layoutId, boolean replaceBubble) {
            this.layoutId = layoutId;
            this.replaceBubble = replaceBubble;
            return this;
        }

        /**
         * This returns the same builder and leaves it open to change, while the library's build
         * marks the builder done, and setter calls after that throw.
         */
        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /**
     * A layer over the whole window holding the bubble. It is removed on the next main-loop turn
     * after closing, because a close can come while the window is dispatching a touch or detaching
     * its views.
     */
    public static class TooltipView extends FrameLayout {
        private final Builder builder;
        private final View bubble;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean showing;

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            if (builder.layoutId != 0 && builder.replaceBubble) {
                bubble = LayoutInflater.from(context).inflate(builder.layoutId, this, false);
            } else if (builder.layoutId != 0) {
                FrameLayout frame = new FrameLayout(context, null, 0, builder.styleId);
                frame.addView(LayoutInflater.from(context).inflate(builder.layoutId, frame, false));
                bubble = frame;
            } else {
                // This is a plain styled TextView, while the library draws the bubble itself, with
                // an arrow pointing at the anchor.
                TextView textView = new TextView(context, null, 0, builder.styleId);
                textView.setText(builder.text);
                if (builder.typeface != null) {
                    textView.setTypeface(builder.typeface);
                }
                bubble = textView;
            }
            if (bubble.getLayoutParams() == null) {
                bubble.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            addView(bubble);
            // This dims the whole layer, while the library's overlay is a small pulsing marker
            // drawn at the anchor.
            if (builder.overlay) {
                setBackgroundColor(0x66000000);
            }
        }

        public void show() {
            Activity activity = activityOf(getContext());
            if (activity == null || (builder.anchorView != null && builder.anchorView.getWindowToken() == null)) {
                // Here the callback must be set, since show and close call it without a null
                // check, while the library skips a missing callback.
                builder.callback.onTooltipFailed(this);
                return;
            }
            builder.callback.onTooltipShowing(this);
            showing = true;
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (showing) {
                        builder.callback.onTooltipShown(TooltipView.this);
                    }
                }
            });
            if (builder.showDuration > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close(false, false);
                    }
                }, builder.showDuration);
            }
        }

        public void hide() {
            close(false, false);
        }

        /** Colours the text of a text tip. */
        public void setTextColor(int color) {
            if (bubble instanceof TextView) {
                ((TextView) bubble).setTextColor(color);
            }
        }

        public View findViewOfId(int id) {
            return bubble.findViewById(id);
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (!showing) {
                return;
            }
            showing = false;
            handler.removeCallbacksAndMessages(null);
            // The tip vanishes at once here, while the library fades it in on show and out on
            // close.
            setVisibility(GONE);
            builder.callback.onTooltipClose(this, fromUser, containsTouch);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) getParent()).removeView(TooltipView.this);
                    builder.callback.onTooltipHidden(TooltipView.this);
                }
            });
        }

        private static Activity activityOf(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int bubbleWidth = builder.maxWidth > 0 ? Math.min(builder.maxWidth, width) : width;
            measureChild(bubble, MeasureSpec.makeMeasureSpec(bubbleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            Rect anchor = new Rect();
            int[] location = new int[2];
            if (builder.anchorView != null) {
                builder.anchorView.getLocationOnScreen(location);
                anchor.set(location[0], location[1], location[0] + builder.anchorView.getWidth(), location[1] + builder.anchorView.getHeight());
            } else {
                anchor.set(builder.anchorPoint.x, builder.anchorPoint.y, builder.anchorPoint.x, builder.anchorPoint.y);
            }
            getLocationOnScreen(location);
            anchor.offset(-location[0], -location[1]);
            int width = bubble.getMeasuredWidth();
            int height = bubble.getMeasuredHeight();
            int x;
            int y;
            if (builder.gravity == Gravity.TOP) {
                x = anchor.centerX() - width / 2;
                y = anchor.top - builder.gap - height;
            } else if (builder.gravity == Gravity.BOTTOM) {
                x = anchor.centerX() - width / 2;
                y = anchor.bottom + builder.gap;
            } else {
                x = anchor.right + builder.gap;
                y = anchor.centerY() - height / 2;
            }
            if (builder.fitToScreen) {
                x = Math.max(0, Math.min(x, getWidth() - width));
                y = Math.max(0, Math.min(y, getHeight() - height));
            }
            bubble.layout(x, y, x + width, y + height);
        }

        /**
         * A touch that goes down while the tip shows is judged by the close policy; one it does
         * not consume passes to the views under the tip.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (!showing) {
                return false;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            Rect bounds = new Rect(bubble.getLeft(), bubble.getTop(), bubble.getRight(), bubble.getBottom());
            boolean inside = bounds.contains((int) event.getX(), (int) event.getY());
            boolean consume = inside ? builder.closePolicy.consumeInside : builder.closePolicy.consumeOutside;
            if (inside ? builder.closePolicy.closeInside : builder.closePolicy.closeOutside) {
                close(true, inside);
            }
            return consume;
        }
    }
}
