/*
 * A FrameLayout positioned in its parent through its layout margins, with separate portrait and
 * landscape frames. Touches drag it by moving leftMargin and topMargin. A touch that never moves
 * beyond a small distance counts as a tap and calls onClicked, which subclasses override. Each
 * orientation's frame is stored in shared preferences under a key built from the runtime class
 * name; it is loaded at construction and on orientation change, and saved at every touch end and
 * on detach.
 */
package com.mirelia.android.cutecut.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.Util;

public class MovableView extends FrameLayout {
    public interface MovableViewListener {
        void movableViewMoveBegan(MovableView view);
    }
    /**
     * Selects both the default frame and the preference key suffix used by _loadFrame and
     * _saveFrame.
     */
    protected boolean landscape;
    private Util.Rect portraitFrame;
    private Util.Rect landscapeFrame;
    private boolean dragging;
    /**
     * True from ACTION_DOWN until the finger moves past draggingOffsetLimit on either axis; while
     * true, moves are ignored and ACTION_UP counts as a tap.
     */
    private boolean draggingHoldOn;
    private float draggingPointX;
    private float draggingPointY;
    /**
     * Tap tolerance in pixels: 10dp on tablets and 6dp otherwise.
     */
    private int draggingOffsetLimit;
    private MovableViewListener listener;

    public MovableView(@NonNull Context context) {
        super(context);
    }

    public MovableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MovableView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean landscape) {
        super(context);
        Util.Rect frame = landscape ?landscapeFrame :portraitFrame;
        // These params are replaced by _loadFrame below when a frame was stored for this
        // orientation.
        setLayoutParams(Util.layoutParamsByFrame(frame));
        this.landscape = landscape;
        this.portraitFrame = portraitFrame;
        this.landscapeFrame = landscapeFrame;
        if (Util.isPad(context)) {
            this.draggingOffsetLimit = Util.dip2px(context, 10);
        } else {
            this.draggingOffsetLimit = Util.dip2px(context, 6);
        }
        _loadFrame();
    }

    void _loadFrame() {
        // The runtime class is part of the key, so each subclass keeps its own stored frames, one
        // per orientation suffix.
        String key = getClass().toString();
        Util.Rect frame;
        if (landscape) {
            key += "-Landscape";
            frame = landscapeFrame;
        } else {
            key += "-Portrait";
            frame = portraitFrame;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            // The stored string was written by _saveFrame from Rect.toString and is parsed back by
            // the Rect string constructor.
            String frameString = prefs.getString(key, frame.toString());
            frame = new Util.Rect(frameString);
        }
        setLayoutParams(Util.layoutParamsByFrame(frame));
    }

    void _saveFrame() {
        String key = getClass().toString();
        if (landscape) {
            key += "-Landscape";
        } else {
            key += "-Portrait";
        }

        SharedPreferences prefs = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        LayoutParams params = (LayoutParams) getLayoutParams();
        // The frame is rebuilt from the margins and the current params size, so a subclass that
        // resizes itself also stores that size.
        Util.Rect frame = new Util.Rect(params.leftMargin, params.topMargin, params.width, params.height);
        edit.putString(key, frame.toString());
        edit.apply();
    }

    public void changeOrientation(boolean isLandscape) {
        this.landscape = isLandscape;
        // The frame is not saved here; the previous orientation's frame was last saved at touch
        // end or detach.
        _loadFrame();
    }

    boolean isLandscape() {
        return landscape;
    }

    @Override
    protected void onDetachedFromWindow() {
        _saveFrame();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift view-relative coordinates.
                draggingPointX = motionEvent.getRawX();
                draggingPointY = motionEvent.getRawY();
                draggingHoldOn = true;
                if (listener != null) {
                    listener.movableViewMoveBegan(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Both UP and CANCEL end the drag. If the finger lifts without having left the hold
                // limit, the touch is treated as a tap; a cancelled touch is none.
                if (draggingHoldOn && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    onClicked();
                }
                // Saved on every touch end, taps included, so the position survives process death
                // without waiting for detach.
                _saveFrame();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    if (draggingHoldOn) {
                        // Example: with a 12 px limit and a touch down at (100,100), a move to
                        // (105,113) has dy 13 > 12, so the hold ends and this same event moves the
                        // view by (5,13).
                        if (Math.abs(draggingPointX - motionEvent.getRawX()) > draggingOffsetLimit ||
                                Math.abs(draggingPointY - motionEvent.getRawY()) > draggingOffsetLimit) {
                            draggingHoldOn = false;
                        } else {
                            break;
                        }
                    }
                    LayoutParams params = (LayoutParams) getLayoutParams();
                    // The delta since the last handled point is added to the margins, then that
                    // point is advanced, so each move applies only its new offset.
                    int x = (int) (params.leftMargin + (motionEvent.getRawX() - draggingPointX));
                    int y = (int) (params.topMargin + (motionEvent.getRawY() - draggingPointY));
                    draggingPointX = motionEvent.getRawX();
                    draggingPointY = motionEvent.getRawY();
                    params.leftMargin = x;
                    params.topMargin = y;
                    setLayoutParams(params);
                }
                break;
        }
        // Every event is consumed so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Tap hook; does nothing here.
     */
    void onClicked() {
    }

    public void setListener(MovableViewListener listener) {
        this.listener = listener;
    }
}
