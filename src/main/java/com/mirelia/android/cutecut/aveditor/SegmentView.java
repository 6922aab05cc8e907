/*
 * Draws one timeline segment as a tile and handles the touches made on it. The tile shows a
 * rounded background with the cover image, transition blocks, a speed label and overlays for the
 * dragging and inactive states. Its width and left offset come from the ruler's pixels-per-second
 * times scale times the segment's range, and transitions are placed by their share of
 * rangeDuration. A double tap toggles editing. A press held still for 300 ms starts a drag: the
 * view is moved from its track into the observer's root view, follows the finger, and is put back
 * into the track when released. In editing mode, pressing a transition and moving slides that
 * transition between its neighbours. Every state change is reported to the observer, which can
 * also refuse touches.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

import java.util.Locale;

public class SegmentView extends FrameLayout {
    private static final String LOG_TAG = "CC-SegmentView";

    /**
     * The view asks the observer for the root view used while dragging and whether a touch should
     * be handled at all (interaction enabled, not on a trim or transition bar), and reports
     * dragging, moving, editing, transition selection and transition-drag changes back to it.
     */
    public interface SegmentViewStateObserver {
        View segmentViewGetRootView(SegmentView segmentView);
        void segmentViewDraggingStateChanged(SegmentView segmentView, boolean isDragging);
        void segmentViewDraggingMoving(SegmentView segmentView, float screenX, float screenY);
        void segmentViewEditingStateChanged(SegmentView segmentView, boolean isEditing);
        boolean segmentViewIsUserInteractionEnabled(SegmentView segmentView);
        boolean segmentViewIsTouchOnLeftRightTrimBar(SegmentView segmentView, MotionEvent event);
        boolean segmentViewIsTouchOnLeftRightTransitionBar(SegmentView segmentView, MotionEvent event);
        void segmentViewTransitionIdChanged(SegmentView segmentView, int transitionId);
        void segmentViewDraggingTransitionChanged(SegmentView segmentView, int draggingTransition);
    }

    // properties
    // - segment view properties
    protected Segment segment;
    /**
     * Multiplies RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND to give the pixel width of one second
     * of segment time; set in _updateSegmentWithScale and used for layout, drawing and the
     * transition gap.
     */
    protected float scale;
    private boolean editing;
    /**
     * When false, onDraw paints the editing overlay and ACTION_DOWN neither starts a drag nor
     * grabs a transition.
     */
    private boolean activated;
    /**
     * Id of the transition last pressed in editing mode; setTransitionId reports it to the
     * observer.
     */
    private int transitionId;

    private SegmentViewStateObserver stateObserver;
    /**
     * Only double taps are acted on: they toggle editing unless a drag is in progress or the
     * segment has failed or is not ready.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean r = false;
            // The do/while(false) block lets each early case break out to the single return.
            do {
                if (dragging) {
                    r = super.onDoubleTap(e);
                    break;
                }

                if (segment.getFail() != 0 || !segment.ready()) {
                    r = super.onDoubleTap(e);
                    break;
                }

                // post runs the toggle as a later message, after the current touch event has
                // finished dispatching.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setEditing(!isEditing());
                    }
                });

                r = super.onDoubleTap(e);
            } while (false);

            return r;
        }

    });

    // transient properties
    private boolean dragging;
    /**
     * Becomes true once the view has been lifted into the root view; onDraw then draws everything
     * at 40% alpha.
     */
    private boolean dragMoving;
    /**
     * Chooses how a drag ends: 0 animates back to frameInRootView before returning to the track,
     * and any other value returns to the track at once.
     */
    private int draggingOperation;
    /**
     * Set on ACTION_DOWN and cleared by moving past draggingOffsetLimit or by up/cancel; the
     * delayed check in _issueDragSegment starts a drag only if it is still set.
     */
    private boolean segmentTouched;
    /**
     * Raw screen coordinates of the last touch point used; moves are applied as deltas from it and
     * it is advanced after each applied move.
     */
    private float draggingPointX;
    private float draggingPointY;
    /**
     * Movement tolerance in pixels (3 dp) that separates a hold from a move, for both segment and
     * transition drags.
     */
    private int draggingOffsetLimit;
    /**
     * Where the view sat in root-view coordinates at the moment it was lifted; the snap-back
     * animation returns to it.
     */
    Util.Rect frameInRootView;
    ViewGroup trackView;
    /**
     * The layout-param frame the view had in its track before being lifted, restored when it is
     * put back.
     */
    Util.Rect frameInTrackView;
    /**
     * Set only while the view is being removed from one parent and added to another, so that a
     * cancel event arriving during that reparenting does not end the drag.
     */
    private boolean ignoreTouchCancelAction;
    private Paint bgPaint;
    private Path roundCornerPath;
    private float roundCornerRadius;
    private Paint draggingStatePaint;
    private int draggingStateColor;
    private int editingStateColor;
    private Paint editingStatePaint;
    /**
     * Built in _updateSegmentWithScale from the segment speed; null when the speed is exactly 1.
     */
    private String speedString;
    private TextPaint speedTextPaint;
    private float speedTextLeftMargin;
    private RectF drawRect;
    private Paint strokePaint;
    /**
     * True while the fade after reactivation runs, so the editing overlay keeps being drawn even
     * though activated is already true.
     */
    private boolean animatingEditingState;
    private ProgressBar loadingIndicator;
    private Paint transitionPaint;
    private Paint transitionStrokePaint;
    /**
     * 0 when no transition is being dragged, 1 right after pressing one, then increased by one for
     * each applied move, so any value above 0 means a transition drag.
     */
    private int draggingTransition;
    /**
     * Holds a pressed transition in place until the finger first moves beyond draggingOffsetLimit,
     * so small jitter does not shift it.
     */
    private boolean draggingTransitionHoldOn;
    /**
     * Id of the transition being dragged; reset to 0 when the finger is lifted.
     */
    private int draggingTransitionId;


    public SegmentView(Context context) {
        super(context);
        init(context, new Util.Rect());
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, new Util.Rect());
    }

    public SegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, new Util.Rect());
    }

    /**
     * Only this constructor passes a real frame, and init sizes the speed text from that frame's
     * height; the others pass a new Util.Rect.
     */
    public SegmentView(Context context, Util.Rect frame) {
        super(context);
        init(context, frame);
        setFrame(frame);
    }

    /**
     * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default. The speed text
     * size is 9/34 of the frame height, for example height 68 gives 18 px.
     */
    void init(Context context, Util.Rect frame) {
        setWillNotDraw(false);

        scale = 1.0f;
        activated = true;
        drawRect = new RectF(0, 0, 0, 0);

        bgPaint = new Paint();
        bgPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_default_back_color));
        bgPaint.setStyle(Paint.Style.FILL);

        roundCornerPath = new Path();
        roundCornerRadius = Util.dip2px(getContext(), 3);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(Util.dip2px(getContext(), 2));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_border_color));

        draggingStatePaint = new Paint();
        draggingStatePaint.setStyle(Paint.Style.FILL);
        // 3 dp tolerance, the same for segment and transition drags.
        draggingOffsetLimit = Util.dip2px(getContext(), 3);

        editingStatePaint = new Paint();
        editingStatePaint.setStyle(Paint.Style.FILL);

        speedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        speedTextPaint.setStyle(Paint.Style.FILL);
        speedTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_speed_text_color));
        speedTextPaint.setTextSize(frame.height / 34f * 9f);
        speedTextPaint.setFakeBoldText(true);
        speedTextLeftMargin = Util.dip2px(context, 3);

        transitionPaint = new Paint();
        transitionPaint.setStyle(Paint.Style.FILL);
        transitionPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_transition_color));

        transitionStrokePaint = new Paint();
        transitionStrokePaint.setStyle(Paint.Style.STROKE);
        transitionStrokePaint.setStrokeWidth(Util.dip2px(context, 1));
        transitionStrokePaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_transition_border_color));
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment seg) {
        segment = seg;
    }

    public void setStateObserver(SegmentViewStateObserver stateObserver) {
        this.stateObserver = stateObserver;
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    /**
     * Built from the layout params rather than the measured size, so the result is the frame last
     * set; layout params that are not FrameLayout.LayoutParams make the cast throw.
     */
    public Util.Rect bounds() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        return new Util.Rect(0, 0, params.width, params.height);
    }

    public Util.Rect frame() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        return new Util.Rect(params.leftMargin, params.topMargin, params.width, params.height);
    }

    public void setFrame(Util.Rect newFrame) {
        setLayoutParams(Util.layoutParamsByFrame(newFrame));
    }

    /**
     * Changes only the fill paint used by onDraw, not the View background.
     */
    @Override
    public void setBackgroundColor(int color) {
        bgPaint.setColor(color);
    }

    public int getBackgroundColor() {
        return bgPaint.getColor();
    }

    // UI Update
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Left and top stay 0, so drawRect always covers the measured size in local coordinates.
        drawRect.right = drawRect.left + getMeasuredWidth();
        drawRect.bottom = drawRect.top + getMeasuredHeight();

        int imageAlpha = 255;

        // While the lifted view follows the finger, the cover, border and background use alpha 102
        // (40% of 255).
        if (dragging && dragMoving) {
            imageAlpha = (int) (255 * 0.4);
        }

        if (segment != null && segment.frontCoverImageAvailable()) {
            // Rounded clipping is done only for rects narrower than 32000 px; wider ones are drawn
            // unclipped and the skip is only logged.
            if (drawRect.width() < 32000) {
                roundCornerPath.reset();
                roundCornerPath.addRoundRect(drawRect, roundCornerRadius, roundCornerRadius, Path.Direction.CW);
                canvas.clipPath(roundCornerPath);
            } else {
                Log.d(LOG_TAG, "Draw rect too large");
            }

            strokePaint.setAlpha(imageAlpha);

            bgPaint.setAlpha(imageAlpha);
            canvas.drawRect(drawRect, bgPaint);
            // The last argument is the pixel width of one second at the current scale.
            segment.drawFrontCoverImage(canvas, drawRect, imageAlpha, scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
            _drawTransitions(canvas, drawRect);
            // The label shows only for a non-unit speed with a built string; its alpha is 75% of
            // imageAlpha, for example 191 normally or 76 while moving.
            if (segment.speed() != 1.0 && speedString != null && speedString.length() > 0) {
                speedTextPaint.setAlpha((int)(imageAlpha * 0.75));
                canvas.drawText(speedString, speedTextLeftMargin, drawRect.bottom - speedTextLeftMargin, speedTextPaint);
            }

            // draw segment border
            canvas.drawRoundRect(drawRect, roundCornerRadius, roundCornerRadius, strokePaint);

        } else {
            // draw backround, and the transitions once there is a segment to hold them
            canvas.drawRect(drawRect, bgPaint);
            // Transitions are read from the segment, so without one only the background is drawn.
            if (segment != null) {
                _drawTransitions(canvas, drawRect);
            }
        }

        // The drag overlay uses the animated draggingStateColor, with its alpha cut to 40% while
        // moving, for example 200 becomes 80.
        if (dragging) {
            draggingStatePaint.setColor(draggingStateColor);
            if (dragMoving) {
                draggingStatePaint.setAlpha((int) (Color.alpha(draggingStateColor) * 0.4));
            }
            canvas.drawRect(drawRect, draggingStatePaint);

        }

        // Drawn when inactive, and also during the reactivation fade so that the fade stays
        // visible.
        if (!activated || animatingEditingState) {
            editingStatePaint.setColor(editingStateColor);
            canvas.drawRect(drawRect, editingStatePaint);
        }
    }

    /**
     * Maps each transition's start and duration, in the same units as rangeDuration, to x using
     * width/rangeDuration, then fills it and strokes a 1 dp border. Example: width 300, range 10,
     * start 2, duration 1 draws x 60 to 90.
     */
    void _drawTransitions(Canvas canvas, RectF drawRect) {
        for (int i=0; i<segment.transitionCount(); i++) {
            int transitionId = segment.transitionIdAtIndex(i);
            float startPos = segment.transitionStart(transitionId) * drawRect.width() / segment.rangeDuration();
            float size = segment.transitionDuration(transitionId) * drawRect.width() / segment.rangeDuration();
            canvas.drawRect(startPos, 0, startPos + size, drawRect.height(), transitionPaint);
            canvas.drawRect(startPos, 0, startPos + size, drawRect.height(), transitionStrokePaint);
        }
    }

    /**
     * Does nothing if already dragging. Otherwise it notifies the observer, then fades the overlay
     * alpha from color_0's alpha to color_1's alpha over 300 ms, keeping color_1's RGB and
     * redrawing on each step.
     */
    void _enterIntoDraggingState() {
        do {
            if (dragging) {
                break;
            }

            _setDragging(true);

            int colorBegin = ContextCompat.getColor(getContext(), R.color.main_segment_view_dragging_state_color_0);
            int colorEnd = ContextCompat.getColor(getContext(), R.color.main_segment_view_dragging_state_color_1);
            int r = Color.red(colorEnd);
            int g = Color.green(colorEnd);
            int b = Color.blue(colorEnd);

            ValueAnimator colorAnimation = ValueAnimator.ofInt(Color.alpha(colorBegin), Color.alpha(colorEnd));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int color = (int) animator.getAnimatedValue();
                    draggingStateColor = Color.argb(color, r, g, b);
                    invalidate();
                }
            });
            colorAnimation.setDuration(300);
            colorAnimation.setTarget(this);
            colorAnimation.start();

        } while (false);
    }

    /**
     * Clears the flag, notifies the observer and redraws; the overlay goes away because onDraw
     * checks dragging.
     */
    void _exitFromDraggingState() {
        do {
            if (!dragging) {
                break;
            }

            _setDragging(false);
            invalidate();

        } while (false);
    }

    /**
     * Returns null when no observer is set.
     */
    ViewGroup _getRootView() {
        if (stateObserver != null) {
            return (ViewGroup) stateObserver.segmentViewGetRootView(this);
        }

        return null;
    }

    void _setDragging(boolean flag) {
        dragging = flag;
        if (stateObserver != null) {
            stateObserver.segmentViewDraggingStateChanged(this, flag);
        }
    }

    /**
     * Same mapping as _drawTransitions, but scaled by the layout-param width instead of the
     * measured width.
     */
    float _getTransitionStartPos(int transitionId) {
        return segment.transitionStart(transitionId) * frameWidth() / segment.rangeDuration();
    }

    float _getTransitionDurationSize(int transitionId) {
        return segment.transitionDuration(transitionId) * frameWidth() / segment.rangeDuration();
    }

    /**
     * Returns the index, not the id, of the first transition whose horizontal span holds the touch
     * x measured from the view's left edge on screen, or -1 when none does. Spans are half-open,
     * so a touch exactly at a block's end is outside it.
     */
    int _touchOnTransitionIndex(float rawX, float rawY) {
        int index = -1;
        do {
            int[] position = new int[2];
            getLocationOnScreen(position);
            float offset = rawX-position[0];
            int viewWidth = frameWidth();
            for (int i=0; i<segment.transitionCount(); i++) {
                int transitionId = segment.transitionIdAtIndex(i);
                float begin = segment.transitionStart(transitionId)*viewWidth/segment.rangeDuration();
                float end = begin + segment.transitionDuration(transitionId)*viewWidth/segment.rangeDuration();
                if (offset >= begin && offset < end) {
                    index = i;
                    break;
                }
            }
        } while (false);

        return index;
    }

    /**
     * The frame is in this view's coordinates and spans the full frame height.
     */
    public Util.Rect transitionViewFrame(int transitionId) {
        Util.Rect frame;
        int viewWidth = frameWidth();
        float start = segment.transitionStart(transitionId) * viewWidth / segment.rangeDuration();
        float size = segment.transitionDuration(transitionId) * viewWidth / segment.rangeDuration();
        frame = new Util.Rect(start, 0, size,frameHeight());
        return frame;
    }

    public int frameWidth() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        return params.width;
    }

    public int frameHeight() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        return params.height;
    }


    /**
     * Runs 300 ms after ACTION_DOWN and starts a drag only if the finger has stayed within the
     * tolerance and editing is off.
     */
    void _issueDragSegment() {
        do {
            if (segmentTouched == false || isEditing()) {
                break;
            }

            _enterIntoDraggingState();
        } while (false);
    }

    /**
     * Returns false, letting others handle the event, when the observer disables interaction or
     * the touch is on a trim or transition bar. Otherwise it consumes the event, and the gesture
     * detector sees it first so double taps are caught.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean r = false;
        do {
            if (stateObserver != null && !stateObserver.segmentViewIsUserInteractionEnabled(this)) {
                break;
            }

            if (stateObserver != null && stateObserver.segmentViewIsTouchOnLeftRightTrimBar(this, event)) {
                break;
            }

            if (stateObserver != null && stateObserver.segmentViewIsTouchOnLeftRightTransitionBar(this, event)) {
                break;
            }

            r = true;

            gestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    do {
                        // handle transition event
                        if (activated && isEditing()) {
                            int index = _touchOnTransitionIndex(event.getRawX(), event.getRawY());
                            if (index != -1) {
                                setTransitionId(segment.transitionIdAtIndex(index));
                                draggingTransitionId = transitionId;
                                draggingTransitionHoldOn = true;
                                draggingPointX = event.getRawX();
                                draggingPointY = event.getRawY();
                                setDraggingTransition(1);
                                return true;
                            }
                            break;
                        }

                        if (!activated || dragging) {
                            break;
                        }

                        segmentTouched = true;
                        draggingPointX = event.getRawX();
                        draggingPointY = event.getRawY();
                        // Clears dragging and notifies the observer before the hold timer is
                        // armed.
                        _setDragging(false);
                        dragMoving = false;

                        // The drag starts only after a 300 ms hold.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _issueDragSegment();
                            }
                        }, 300);
                    } while (false);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    do {
                        if (!dragging) {
                            if (draggingTransition > 0) {
                                // apply transition dragging
                                if (draggingTransitionHoldOn) {
                                    // While held, moves within the tolerance are ignored; the
                                    // first larger move releases the hold and is applied at once.
                                    if (Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit) {
                                        draggingTransitionHoldOn = false;
                                    } else {
                                        break;
                                    }
                                }

                                float startPos = _getTransitionStartPos(draggingTransitionId);
                                float durationSize = _getTransitionDurationSize(draggingTransitionId);
                                // New start = old start + finger delta, for example start 60 with
                                // the finger going from 400 to 410 gives 70.
                                startPos = event.getRawX() + startPos - draggingPointX;
                                draggingPointX = event.getRawX();

                                // restrict transition position with in neighbour transitions
                                float minSpace = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * 0.04f;
                                float startLimit = 0, endLimit = frameWidth();
                                // The previous neighbour is taken as id minus one and the next
                                // comes from nextTransitionId, each used only when its id is above
                                // 0. Otherwise the limits are 0 and the frame width. The end clamp
                                // runs last, so it wins when both limits apply.
                                int prevTran = draggingTransitionId - 1;
                                if (prevTran > 0) {
                                    startLimit = _getTransitionStartPos(prevTran) + _getTransitionDurationSize(prevTran) + minSpace;
                                }
                                int nextTran = segment.nextTransitionId(draggingTransitionId);
                                if (nextTran > 0) {
                                    endLimit = _getTransitionStartPos(nextTran) - minSpace;
                                }
                                if (startPos < startLimit) {
                                    startPos = startLimit;
                                }

                                if (startPos + durationSize > endLimit) {
                                    startPos = endLimit - durationSize;
                                }
                                // Converts pixels back to time units, for example 70 px in a 300
                                // px frame with range 10 gives 2.33.
                                float start = startPos * segment.rangeDuration() / frameWidth();
                                segment.setTransitionStart(draggingTransitionId, start);

                                invalidate();

                                // Raising the counter on each move gives the observer a changing
                                // value to react to.
                                draggingTransition++;
                                setDraggingTransition(draggingTransition);
                                break;
                            }

                            if (!segmentTouched) {
                                break;
                            }

                            // Moving past the tolerance before the hold ends disarms the pending
                            // drag.
                            if (Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit) {
                                segmentTouched = false;
                            }

                            break;
                        }

                        // Once the view is in the root view it follows the finger by raw deltas,
                        // and each new point is reported to the observer.
                        if (getParent().equals(_getRootView())) {
                            // dragging in root view
                            float fx = getX();
                            float fy = getY();
                            fx = fx + event.getRawX() - draggingPointX;
                            fy = fy + event.getRawY() - draggingPointY;
                            setX(fx);
                            setY(fy);
                            draggingPointX = event.getRawX();
                            draggingPointY = event.getRawY();

                            if (stateObserver != null) {
                                stateObserver.segmentViewDraggingMoving(this, draggingPointX, draggingPointY);
                            }
                            break;
                        }

                        // While still in the track, the view is lifted only after the finger
                        // passes the tolerance.
                        if (!(Math.abs(draggingPointX - event.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY - event.getRawY()) > draggingOffsetLimit)) {
                            break;
                        }

                        // dragging in normal place, move itself to root view
                        frameInTrackView = frame();
                        trackView = (ViewGroup) getParent();
                        ViewGroup rootView = _getRootView();
                        frameInRootView = Util.convertRect(bounds(), this, rootView);
                        ignoreTouchCancelAction = true;
                        dragMoving = true;
                        setX(frameInRootView.left);
                        setY(frameInRootView.top);
                        trackView.removeView(this);
                        rootView.addView(this);
                        ignoreTouchCancelAction = false;
                    } while (false);
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    do {
                        // Cancels caused by this view's own reparenting are ignored.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL && ignoreTouchCancelAction) {
                            break;
                        }

                        segmentTouched = false;
                        // Without a drag, releasing clears the hold. A transition drag ends on
                        // ACTION_UP only; a cancel leaves it active.
                        if (!dragging) {
                            // cancel transition dragging state
                            if (draggingTransition > 0) {
                                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    break;
                                }

                                draggingTransitionId = 0;
                                setDraggingTransition(0);
                            }
                            break;
                        }

                        // A drag that never left the track only needs its state cleared.
                        if (!getParent().equals(_getRootView())) {
                            _exitFromDraggingState();
                            break;
                        }

                        // Operation 0 slides back to the recorded root-view spot in 200 ms, then
                        // restores the track frame and parent and ends the drag.
                        if (draggingOperation == 0) {
                            animate().x(frameInRootView.left)
                                    .y(frameInRootView.top)
                                    .setDuration(200)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            ignoreTouchCancelAction = true;
                                            ((ViewGroup) getParent()).removeView(SegmentView.this);
                                            setX(frameInTrackView.left);
                                            setY(frameInTrackView.top);
                                            trackView.addView(SegmentView.this);
                                            ignoreTouchCancelAction = false;
                                            _exitFromDraggingState();
                                        }
                                    });
                            break;
                        }

                        ignoreTouchCancelAction = true;
                        ((ViewGroup) getParent()).removeView(this);
                        setX(frameInTrackView.left);
                        setY(frameInTrackView.top);
                        trackView.addView(this);
                        ignoreTouchCancelAction = false;
                        _exitFromDraggingState();
                    } while (false);
                    break;
                }

                default:
                    break;
            }
        } while (false);

        return r;
    }

    /**
     * Adds a spinner only once. It is a square with side equal to the frame height minus 16 dp,
     * inset equally from the top and left, for example height 56 px with 16 dp = 32 px gives a 24
     * px square at (16, 16).
     */
    public void showLoadingIndicator() {
        do {
            if (loadingIndicator != null) {
                break;
            }

            loadingIndicator = new ProgressBar(getContext());
            float w = frameHeight() - Util.dip2px(getContext(), 16);
            Util.Rect frame = new Util.Rect((frameHeight()-w)/2f, (frameHeight()-w)/2f, w, w);
            loadingIndicator.setLayoutParams(Util.layoutParamsByFrame(frame));
            loadingIndicator.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar));
            addView(loadingIndicator);
        } while (false);
    }

    /**
     * Does nothing when no spinner is shown.
     */
    public void hideLoadingIndicator() {
        do {
            if (loadingIndicator == null) {
                break;
            }
            removeView(loadingIndicator);
            loadingIndicator = null;
        } while (false);
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Notifies the observer even when the value does not change.
     */
    public void setEditing(boolean flag) {
        editing = flag;

        if (stateObserver != null) {
            stateObserver.segmentViewEditingStateChanged(this, flag);
        }
    }

    /**
     * Activating fades the overlay alpha from color_1 down to color_0 over 200 ms;
     * animatingEditingState keeps it drawn until the fade ends or is cancelled. Deactivating fades
     * it up from color_0 to color_1, or sets color_1 at once when animation is off.
     */
    public void setActivatedWithAnimation(boolean activated, boolean animation) {
        this.activated = activated;

        if (activated) {
            do {
                if (!animation || !Util.isAnimationEnabled()) {
                    invalidate();
                    break;
                }

                int colorBegin = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_0);
                int colorEnd = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_1);
                int r = Color.red(colorEnd);
                int g = Color.green(colorEnd);
                int b = Color.blue(colorEnd);

                animatingEditingState = true;
                ValueAnimator colorAnimation = ValueAnimator.ofInt(Color.alpha(colorEnd), Color.alpha(colorBegin));
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int color = (int) animator.getAnimatedValue();
                        editingStateColor = Color.argb(color, r, g, b);
                        invalidate();
                    }
                });
                colorAnimation.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animatingEditingState = false;
                        invalidate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        animatingEditingState = false;
                        invalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                colorAnimation.setDuration(200);
                colorAnimation.setTarget(this);
                colorAnimation.start();

            } while (false);
        } else {
            do {
                if (!animation || !Util.isAnimationEnabled()) {
                    editingStateColor = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_1);
                    invalidate();
                    break;
                }

                int colorBegin = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_0);
                int colorEnd = ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_color_1);
                int r = Color.red(colorEnd);
                int g = Color.green(colorEnd);
                int b = Color.blue(colorEnd);

                ValueAnimator colorAnimation = ValueAnimator.ofInt(Color.alpha(colorBegin), Color.alpha(colorEnd));
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int color = (int) animator.getAnimatedValue();
                        editingStateColor = Color.argb(color, r, g, b);
                        invalidate();
                    }
                });
                colorAnimation.setDuration(200);
                colorAnimation.setTarget(this);
                colorAnimation.start();
            } while (false);
        }
    }

    /**
     * An animated update waits until the view has been measured, retrying every 500 ms while the
     * measured height is 0.
     */
    public void updateSegmentWithScale(final float scale, boolean animation) {
        if (!animation) {
            _updateSegmentWithScale(scale, false);
        } else {
            if (getMeasuredHeight() == 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateSegmentWithScale(scale, true);
                    }
                }, 500);
            } else {
                _updateSegmentWithScale(scale, true);
            }
        }
    }

    /**
     * Stores the scale and computes the target frame. When it differs as an int rect, width and
     * left margin are animated separately over 300 ms or set at once. The speed label is then
     * rebuilt.
     */
    private void _updateSegmentWithScale(float scale, boolean animation) {
        this.scale = scale;

        Util.Rect frame = _rangeFrameWithScale(scale);
        Util.Rect oldFrame = frame();
        if (!frame.equalsToIntRect(oldFrame)) {
            if (animation) {
                do {
                    if ((int)oldFrame.width != (int)frame.width) {
                        ValueAnimator anim = ValueAnimator.ofInt((int)oldFrame.width, (int)frame.width);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int val = (Integer) valueAnimator.getAnimatedValue();
                                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                                layoutParams.width = val;
                                // Height is pinned to the target frame height on each width step.
                                layoutParams.height = (int)frame.height;
                                setLayoutParams(layoutParams);
                            }
                        });
                        anim.setDuration(300);
                        anim.setTarget(this);
                        anim.start();
                    }

                    // move also
                    if ((int)oldFrame.left != (int)frame.left) {
                        ValueAnimator anim = ValueAnimator.ofInt((int)oldFrame.left, (int)frame.left);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int val = (Integer) valueAnimator.getAnimatedValue();
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                                layoutParams.leftMargin = val;
                                setLayoutParams(layoutParams);
                            }
                        });
                        anim.setDuration(300);
                        anim.setTarget(this);
                        anim.start();
                    }
                } while (false);

            } else {
                setFrame(frame);
            }
        }

        do {
            if (segment == null) {
                break;
            }

            // The label uses the shortest fitting format: 2.0 gives "2X", 1.5 gives "1.5X", 1.25
            // gives "1.25X".
            if (segment.speed() != 1) {
                speedString = String.format(Locale.ENGLISH, "%.2fX", segment.speed());
                int speed100 = (int) (segment.speed() * 100);
                if (speed100 % 100 == 0) {
                    speedString = String.format(Locale.ENGLISH, "%dX", (int) segment.speed());
                } else if (speed100 % 50 == 0) {
                    speedString = String.format(Locale.ENGLISH, "%.1fX", segment.speed());
                }
            } else {
                speedString = null;
            }

            // force redraw
            if (segment.frontCoverImageAvailable()) {
                invalidate();
            }
        } while (false);
    }

    /**
     * x = ruler start + pixels-per-second × scale × rangeStart and width = pixels-per-second ×
     * scale × rangeDuration, with the current height kept. At 100 px/s, scale 1, start 2 and
     * duration 3, x is the ruler start + 200 and the width is 300. Returns an empty Rect without a
     * segment.
     */
    Util.Rect _rangeFrameWithScale(float scale) {
        Util.Rect ret;

        do {
            if (segment == null) {
                ret = new Util.Rect();
                break;
            }

            float x = RulerView.DEFAULT_RULER_START_POSITION;
            x += RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * segment.rangeStart();
            float w = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * segment.rangeDuration();
            float h = frameHeight();
            ret = new Util.Rect(x, 0, w, h);
        } while (false);

        return ret;
    }

    public boolean isDraggingTransition() {
        return draggingTransition > 0;
    }

    public int getTransitionId() {
        return transitionId;
    }

    /**
     * Reports every selection to the observer.
     */
    public void setTransitionId(int transitionId) {
        this.transitionId = transitionId;

        if (stateObserver != null) {
            stateObserver.segmentViewTransitionIdChanged(this, transitionId);
        }
    }

    /**
     * Read only when a drag ends, to choose between the animated and the immediate return to the
     * track.
     */
    public void setDraggingOperation(int operation) {
        draggingOperation = operation;
    }

    /**
     * Reports each value to the observer, including each step of a transition drag.
     */
    public void setDraggingTransition(int draggingTransition) {
        this.draggingTransition = draggingTransition;

        if (stateObserver != null) {
            stateObserver.segmentViewDraggingTransitionChanged(this, draggingTransition);
        }
    }
}
