/*
 * Lets the user drag a small image view around its parent and reports begin, move and end to a
 * listener. On ACTION_DOWN it records the view's center in parent coordinates and the finger's
 * screen position. Moves inside draggingOffsetLimit are ignored; after that, each move shifts the
 * center by the finger's screen delta since the last event. When the center comes within
 * magneticOffsetLimit of the magnetic point on both axes, it snaps there. setMagneticCenterPoint
 * supplies that point in parent coordinates and needs the view to have a parent.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ResizableViewDotImageView extends ImageView {

    interface ResizableViewDotImageViewListener {
        void resizableViewDotImageViewBeginMove(ResizableViewDotImageView dot, boolean nearMagneticCenter);
        void resizableViewDotImageViewDidMove(ResizableViewDotImageView dot, Util.Point newPoint, boolean nearMagneticCenter);
        void resizableViewDotImageViewEndMove(ResizableViewDotImageView dot, boolean actuallyMoved);
    }

    private Util.Point prevCenter;
    private boolean dragging;
    private boolean draggingHoldOn;
    private float draggingPointX;
    private float draggingPointY;
    private boolean moved;

    private float magneticCenterPointX;
    private float magneticCenterPointY;
    private float magneticCenterPointScreenX;
    private float magneticCenterPointScreenY;
    private int magneticOffsetLimit;
    private int draggingOffsetLimit;

    private ResizableViewDotImageViewListener listener;

    public ResizableViewDotImageView(Context context) {
        super(context);
        init();
    }

    public ResizableViewDotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizableViewDotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Both this and _setCenter use integer halves of the measured size, so a 21 px wide view maps
     * x to x+10 and back exactly.
     */
    Util.Point _getCenter() {
        return new Util.Point(this.getX() + this.getMeasuredWidth() / 2, this.getY() + this.getMeasuredHeight() / 2);
    }

    void _setCenter(float x, float y) {
        this.setX(x - this.getMeasuredWidth() / 2);
        this.setY(y - this.getMeasuredHeight() / 2);
    }

    void init() {
        // Snap radius is 10 dp and drag slop is 3 dp, converted to pixels once.
        magneticOffsetLimit = Util.dip2px(getContext(), 10);
        draggingOffsetLimit = Util.dip2px(getContext(), 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start to drag
                dragging = true;
                draggingHoldOn = true;
                moved = false;
                prevCenter = _getCenter();
                draggingPointX = event.getRawX();
                draggingPointY = event.getRawY();

                if (listener != null) {
                    // Tells the listener whether the drag starts already on the magnetic point,
                    // using the same per-axis test as moves.
                    boolean nearMagneticCenter = (
                            (Math.abs(prevCenter.x - magneticCenterPointX) <= magneticOffsetLimit) &&
                                    (Math.abs(prevCenter.y - magneticCenterPointY) <= magneticOffsetLimit));
                    listener.resizableViewDotImageViewBeginMove(this, nearMagneticCenter);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Until the finger passes the slop on either axis, moves are consumed without
                    // moving the view, so a plain tap ends with moved still false.
                    if (draggingHoldOn) {
                        if (Math.abs(event.getRawX() - draggingPointX) > draggingOffsetLimit ||
                                Math.abs(event.getRawY() - draggingPointY) > draggingOffsetLimit) {
                            draggingHoldOn = false;
                        } else {
                            return true;
                        }
                    }
                    // Raw screen coordinates keep the delta unaffected by the view moving under
                    // the finger. The reference point is then advanced so each delta counts only
                    // the latest step.
                    Util.Point newPoint = new Util.Point(
                            prevCenter.x + (event.getRawX() - draggingPointX),
                            prevCenter.y + (event.getRawY() - draggingPointY)
                    );
                    prevCenter = newPoint;
                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();

                    boolean nearMagneticCenter = false;
                    if (Math.abs(newPoint.x - magneticCenterPointX) <= magneticOffsetLimit &&
                            Math.abs(newPoint.y - magneticCenterPointY) <= magneticOffsetLimit) {
                        nearMagneticCenter = true;
                        // newPoint is the same object as prevCenter, so snapping also makes the
                        // magnetic point the base for the next move. Resetting the reference to
                        // the point's screen position makes the next delta the finger's offset
                        // from that point. Example: with the point at (100,100) in a parent at
                        // screen (0,200), a finger at (120,305) puts the center at (120,105), so
                        // after a snap the dot follows the finger's own position.
                        newPoint.x = magneticCenterPointX;
                        newPoint.y = magneticCenterPointY;
                        draggingPointX = magneticCenterPointScreenX;
                        draggingPointY = magneticCenterPointScreenY;
                    }
                    _setCenter(newPoint.x, newPoint.y);
                    moved = true;

                    if (listener != null) {
                        listener.resizableViewDotImageViewDidMove(this, newPoint, nearMagneticCenter);
                    }
                    return true;
                }
                break;
            // Cancel is handled like release, so a started drag always gets an end call.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.resizableViewDotImageViewEndMove(this, moved);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }


    public void setListener(ResizableViewDotImageViewListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the screen position from the parent's location at call time; it is not refreshed if
     * the parent later moves on screen.
     */
    public void setMagneticCenterPoint(float x, float y) {
        magneticCenterPointX = x;
        magneticCenterPointY = y;

        int[] location = new int[2];
        ((View)this.getParent()).getLocationOnScreen(location);
        magneticCenterPointScreenX = location[0] + x;
        magneticCenterPointScreenY = location[1] + y;
    }
}
