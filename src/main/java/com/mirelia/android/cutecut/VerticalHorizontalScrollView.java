/*
 * Lets one child larger than the view be panned in both axes at once by dragging and flinging.
 * onMeasure leaves the child unbounded, onLayout pins it at the padding corner, and every move,
 * whether a drag step, a fling frame in computeScroll or a relayout, goes through the clamping
 * scrollTo. onInterceptTouchEvent and onTouchEvent share the drag state (isBeingDragged,
 * activePointerId, lastMotionX/Y). Interception primes that state, and onTouchEvent scrolls on
 * each move and ends the gesture with _endDrag, which also frees the velocity tracker.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * Scrolls its one child both ways: a drag moves it in x and y at once, and a fling keeps it moving
 * after the finger lifts. The child is measured without limits in either axis, and every scroll goes
 * through scrollTo, clamped to the child, so onScrollChanged reports each step. Like ScrollView, it
 * takes a touch from its children once the finger has moved past the touch slop, and also when a
 * second finger comes down, so a pinch reaches onTouchEvent.
 */
public class VerticalHorizontalScrollView extends ViewGroup {
    private static final int INVALID_POINTER = -1;

    /**
     * Drives flings. onTouchEvent starts it on ACTION_UP, and computeScroll reads one position
     * from it per frame.
     */
    private OverScroller scroller;
    /**
     * Obtained lazily on the first onTouchEvent and recycled by _endDrag, so it exists only during
     * a gesture this view handles.
     */
    private VelocityTracker velocityTracker;
    /**
     * Pixels, scaled to the screen density, that a finger must move in either axis before the
     * touch counts as a drag.
     */
    private int touchSlop;
    /**
     * Pixels per second. A lift slower than this in both axes starts no fling, and faster lifts
     * are capped at maximumVelocity.
     */
    private int minimumVelocity;
    private int maximumVelocity;

    /**
     * While true, each move scrolls the view, and onInterceptTouchEvent keeps taking the gesture
     * from the children.
     */
    private boolean isBeingDragged;
    /**
     * An id, not an index: indices can change between events, so each move looks the index up
     * again with findPointerIndex.
     */
    private int activePointerId = INVALID_POINTER;
    /**
     * Where the followed finger was at touch down or at the last scroll step. Each move scrolls by
     * the difference from this point.
     */
    private float lastMotionX;
    private float lastMotionY;

    public VerticalHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public VerticalHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scroller = new OverScroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    /**
     * True when the point, in this view's coordinates, lies over the scrolled child.
     */
    protected boolean inChild(int x, int y) {
        if (getChildCount() == 0) {
            return false;
        }
        View child = getChildAt(0);
        // The child's bounds are shifted by the scroll. With the child at left 0, width 500 and
        // scrollX 100, a touch x from -100 up to 400 counts as inside.
        return x >= child.getLeft() - getScrollX() && x < child.getRight() - getScrollX()
                && y >= child.getTop() - getScrollY() && y < child.getBottom() - getScrollY();
    }

    int _maxScrollX() {
        if (getChildCount() == 0) {
            return 0;
        }
        // This is how far the child overflows the padded viewport, and it is never negative. A
        // 1200 px wide child in a 500 px view with 10 px padding on each side gives 1200 - 480 =
        // 720.
        return Math.max(0, getChildAt(0).getMeasuredWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    int _maxScrollY() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getMeasuredHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the size its parent offers, or the suggested minimum when the parent
        // leaves it unspecified.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        if (getChildCount() > 0) {
            // UNSPECIFIED lets the child report its full natural size in both axes, which is the
            // overflow that _maxScrollX and _maxScrollY measure.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            getChildAt(0).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // The child keeps its measured size at the padding corner; it is moved by the scroll
            // offset, not by its position.
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        // The child may have shrunk, for example after zooming out: keep the scroll inside it.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Clamps to the child, as ScrollView does.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            // With the 720 example above, a request for x = -30 gives 0 and a request for 900
            // gives 720. With no child, nothing is clamped.
            x = Math.max(0, Math.min(x, _maxScrollX()));
            y = Math.max(0, Math.min(y, _maxScrollY()));
        }
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void computeScroll() {
        // Called during drawing. While the fling runs, each frame moves to the scroller's next
        // point and asks for another frame; the loop stops when computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A down outside the child is not taken, and it resets any drag left over from
                // before.
                if (!inChild((int) ev.getX(), (int) ev.getY())) {
                    isBeingDragged = false;
                    break;
                }
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                activePointerId = ev.getPointerId(0);
                // A touch during a fling stops the fling and keeps the gesture here.
                isBeingDragged = !scroller.isFinished();
                // Stops the fling, so computeScroll no longer moves the view.
                scroller.abortAnimation();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                isBeingDragged = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                // The result is -1 when the down was not on the child and no id was stored; such
                // moves are ignored.
                if (index == -1) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                // One axis past the slop is enough. lastMotion is moved to the current point so
                // that the first scroll step in onTouchEvent does not jump by the slop distance.
                if (Math.abs(x - lastMotionX) > touchSlop || Math.abs(y - lastMotionY) > touchSlop) {
                    isBeingDragged = true;
                    lastMotionX = x;
                    lastMotionY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isBeingDragged = false;
                activePointerId = INVALID_POINTER;
                break;
            }
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is fed to the tracker, including events first seen after interception, so
        // the fling on ACTION_UP has the whole motion.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false refuses the rest of this gesture, so a touch on the area outside
                // the child gets no moves here.
                if (!inChild((int) ev.getX(), (int) ev.getY())) {
                    return false;
                }
                scroller.abortAnimation();
                lastMotionX = ev.getX();
                lastMotionY = ev.getY();
                activePointerId = ev.getPointerId(0);
                isBeingDragged = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                // Follow the first finger still down, so that the view does not jump when fingers
                // change.
                int index = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 ? 1 : 0;
                activePointerId = ev.getPointerId(index);
                lastMotionX = ev.getX(index);
                lastMotionY = ev.getY(index);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index == -1) {
                    // The gesture began in a child, so this view never saw its first finger.
                    activePointerId = ev.getPointerId(0);
                    lastMotionX = ev.getX(0);
                    lastMotionY = ev.getY(0);
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                // Old minus new, because the content moves against the finger: dragging left by 30
                // px gives deltaX = 30 and scrolls right.
                int deltaX = (int) (lastMotionX - x);
                int deltaY = (int) (lastMotionY - y);
                // The step that passes the slop already scrolls the full distance from the down
                // point, because lastMotion still holds that point.
                if (!isBeingDragged && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                    isBeingDragged = true;
                    if (getParent() != null) {
                        // Stops ancestors, such as an enclosing scroll view, from taking the
                        // gesture once this view is dragging.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (isBeingDragged) {
                    lastMotionX = x;
                    lastMotionY = y;
                    scrollTo(getScrollX() + deltaX, getScrollY() + deltaY);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (isBeingDragged) {
                    // Units of 1000 give pixels per second, capped at maximumVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
                    int velocityY = (int) velocityTracker.getYVelocity(activePointerId);
                    if (Math.abs(velocityX) > minimumVelocity || Math.abs(velocityY) > minimumVelocity) {
                        // Velocities are negated for the same reason as the deltas, and the fling
                        // is bounded to 0 through the maximum scroll in both axes.
                        scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, _maxScrollX(), 0, _maxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                _endDrag();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                _endDrag();
                break;
            }
        }
        // Consuming every event after an accepted down keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * The next onTouchEvent obtains a fresh tracker.
     */
    void _endDrag() {
        isBeingDragged = false;
        activePointerId = INVALID_POINTER;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
