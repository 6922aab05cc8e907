/*
 * Lays out a timeline track of segment views positioned by time and zoom scale, and lets the user
 * long-press and drag the whole track out of its scrolling parent into a root view supplied by an
 * observer. A segment's x is the ruler start offset plus seconds times pixels-per-second times
 * scale, and updateSegmentsWithScale pushes a new scale to every segment. A touch down arms a 500
 * ms timer keyed by a touch counter; if that same touch is still down, the track enters dragging
 * state with a tinted overlay. Later moves lift it into the root view, make it follow the finger
 * and report to the observer, and release either animates it back or docks it at a target track's
 * position. It also shows a snapping preview frame for a segment being dragged within the track.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;

public class TrackView extends FrameLayout {

    /**
     * Tag set by the caller; this class only stores and returns it.
     */
    private String type;
    /**
     * Zoom multiplier on pixels-per-second; 1.0 after init, replaced by the scale constructor and
     * updateSegmentsWithScale, and read by addSegment, the snapping tolerance and the preview
     * frame.
     */
    private float scale;

    /**
     * Last raw screen position of the finger, set on down and after each following move, so each
     * move applies only the delta since the previous one.
     */
    private float frameDraggingPointX;
    private float frameDraggingPointY;

    private ArrayList<SegmentView> segmentViews;

    /**
     * The parent the track sat in before being lifted into the root view, kept so a drop can put
     * it back there.
     */
    ViewGroup scrollView;

    /**
     * Three dp in pixels; the finger must travel more than this on either axis before the track is
     * lifted out of its parent.
     */
    private int draggingOffsetLimit;
    private boolean dragging;
    /**
     * Position inside the scroll parent at lift time, restored on a plain drop and returned by
     * frameBeforeDragging; frameInRootView holds the same bounds in root coordinates, where the
     * track is placed and animated back to.
     */
    private Util.Rect frameInScrollView;
    private Util.Rect frameInRootView;
    /**
     * Raised only while the track is being reparented, so that an ACTION_CANCEL arriving from the
     * removal is swallowed instead of ending the gesture.
     */
    private boolean ignoreTouchCancelAction;
    /**
     * True from down until up or cancel; the delayed long-press check needs it to still be true.
     */
    private boolean frameTouched;
    /**
     * Incremented on each accepted down, so a delayed long-press callback can tell whether it
     * belongs to the current touch.
     */
    private int frameTouchNumber;
    /**
     * Drop target set from outside via setDraggingTargetTrackView; null or this track means the
     * drop returns the track to where it was.
     */
    private TrackView draggingTargetTrackView;
    private FrameLayout draggingStateView;
    private DraggingSegmentFrameView draggingSegmentFrame;

    /**
     * Supplies the root view and hears dragging changes and moves; while it is null, _getRootView
     * returns null.
     */
    private TrackViewStateObserver stateObserver;

    public TrackView(Context context) {
        super(context);
        init();
    }

    public TrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * init runs first so the default scale of 1.0 is then overwritten by the given one.
     */
    public TrackView(Context context, Util.Rect frame, float scale) {
        super(context);
        init();

        this.scale = scale;
        setFrame(frame);
    }

    void init()
    {
        scale = 1.0f;
        segmentViews = new ArrayList<>();

        draggingOffsetLimit = Util.dip2px(getContext(), 3);

        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.segment_bg));
    }

    public int frameTop()
    {
        // Assumes the layout params are FrameLayout.LayoutParams, as setFrame installs; any other
        // type fails the cast.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return lp.topMargin;
    }

    public int frameHeight()
    {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return lp.height;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void setFrame(Util.Rect frame)
    {
        setLayoutParams(Util.layoutParamsByFrame(frame));
    }

    /**
     * Built from margins, so it ignores any translation set by setX/setY; the lift code overwrites
     * left and top with getX/getY for that reason.
     */
    public Util.Rect frame()
    {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return new Util.Rect(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    public Util.Rect bounds()
    {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return new Util.Rect(0, 0, lp.width, lp.height);
    }

    public void updateSegmentsWithScale(float scale, boolean animation)
    {
        // Stored so later addSegment calls and snapping use the new zoom.
        this.scale = scale;
        for(SegmentView segmentView: segmentViews)
        {
            segmentView.updateSegmentWithScale(scale, animation);
        }
    }

    public int segmentCount()
    {
        return segmentViews.size();
    }

    public SegmentView segmentViewAtIndex(int index)
    {
        if(index >= 0 && index < segmentCount())
            return segmentViews.get(index);
        return null;
    }

    /**
     * Matches by avId rather than identity and returns the first match; a null segment or no match
     * gives null.
     */
    public SegmentView segmentViewBySegment(Segment segment)
    {
        if(segment != null)
        {
            for(SegmentView segmentView: segmentViews)
            {
                if(segmentView.getSegment().getAvId() == segment.getAvId())
                {
                    return segmentView;
                }
            }
        }
        return null;
    }

    public SegmentView addSegment(Segment segment)
    {
        // Example: with ruler start P, pixels-per-second S, rangeStart 2 and scale 1.5, x is P +
        // 3S; the view starts with zero width and the track's current height.
        float x = RulerView.DEFAULT_RULER_START_POSITION + segment.rangeStart() * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale;
        SegmentView segmentView = null;

        // MOVIE, MUSIC and VOICE get their own view classes; any other type gets a plain
        // SegmentView, with TEXT given its own background color.
        if(segment.type().equals("MOVIE"))
        {
            segmentView = new MovieSegmentView(getContext(), new Util.Rect(x, 0, 0, frameHeight()));
        }
        else if(segment.type().equals("MUSIC"))
        {
            segmentView = new MusicSegmentView(getContext(), new Util.Rect(x, 0, 0, frameHeight()));
            segmentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_music_back_color));
        }
        else if(segment.type().equals("VOICE"))
        {
            segmentView = new VoiceSegmentView(getContext(), new Util.Rect(x, 0, 0, frameHeight()));
            segmentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_voice_back_color));
        }
        else
        {
            segmentView = new SegmentView(getContext(), new Util.Rect(x, 0, 0, frameHeight()));
            if(segment.type().equals("TEXT"))
                segmentView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_text_back_color));
        }
        segmentView.setSegment(segment);
        segmentViews.add(segmentView);
        addView(segmentView);
        return segmentView;
    }

    public void removeSegment(Segment segment, boolean animated)
    {
        if(segment != null)
        {
            for (final SegmentView segmentView : segmentViews) {
                if (segmentView.getSegment().getAvId() == segment.getAvId()) {
                    // The break right after removal leaves the loop before the iterator advances
                    // again, so changing the list here does not trip
                    // ConcurrentModificationException.
                    if(!animated) {
                        segmentView.setVisibility(INVISIBLE);
                        removeView(segmentView);
                        segmentViews.remove(segmentView);
                    }
                    else {
                        // Fades out over 200 ms and removes only at animation end, so until then
                        // the view still counts in segmentCount and can be found by avId.
                        segmentView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                removeView(segmentView);
                                segmentViews.remove(segmentView);
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    public void removeAllSegments()
    {
        // Detaches every view first, then empties the list in one step.
        for (final SegmentView segmentView : segmentViews) {
            removeView(segmentView);
        }
        segmentViews.clear();
    }

    //------ dragging -----
    public interface TrackViewStateObserver
    {
        void trackViewDraggingStateChanged(TrackView trackView, boolean dragging);
        void trackViewDraggingMoving(TrackView trackView, float x, float y);
        /**
         * The returned view must be a ViewGroup, since _getRootView casts it.
         */
        View trackViewGetRootView(TrackView trackView);
    }

    public void setStateObserver(TrackViewStateObserver observer)
    {
        stateObserver = observer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every path returns true, keeping the rest of the gesture, except a down on an empty
        // track or one with a segment that is editing or not activated.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                {
                    // only start tracking when every segment is activated and none is being edited
                    if(segmentViews.size() > 0){
                        for(SegmentView segmentView: segmentViews)
                        {
                            if(segmentView.isEditing() || !segmentView.isActivated())
                                return false;
                        }
                    }
                    else {
                        return false;
                    }

                    frameTouched = true;
                    frameTouchNumber += 1;

                    // A new touch ends any dragging, its overlay included; a drop's return
                    // animation then finds nothing left to clear. The observer hears about it only
                    // if dragging was on.
                    _exitFromDraggingState();

                    // Raw screen coordinates are used because the track changes parents
                    // mid-gesture, which would shift view-local ones.
                    frameDraggingPointX = event.getRawX();
                    frameDraggingPointY = event.getRawY();

                    // a long press on the same touch enters dragging state
                    final int currentFrameTouchNumber = frameTouchNumber;
                    // Handler bound to the calling thread's looper; the check runs 500 ms later
                    // only if the same touch is still down.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _issueDragTrack(currentFrameTouchNumber);
                        }
                    }, 500);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                {
                    // Moves do nothing until the long press has turned dragging on.
                    if(isDragging())
                    {
                        // Two phases: while still in the scroll parent, wait for the threshold and
                        // lift; once in the root view, follow the finger.
                        if(!getParent().equals(_getRootView()))
                        {
                            if(Math.abs(frameDraggingPointX - event.getRawX()) > draggingOffsetLimit ||
                                    Math.abs(frameDraggingPointY - event.getRawY()) > draggingOffsetLimit)
                            {
                                // Captured before reparenting so a cancelled drop can restore the
                                // exact spot, translation included.
                                frameInScrollView = frame();
                                frameInScrollView.left = getX();
                                frameInScrollView.top = getY();

                                scrollView = (ViewGroup)getParent();
                                ViewGroup rootView = _getRootView();
                                // The same bounds in root coordinates, so after setX/setY in the
                                // root the track sits at the same screen spot.
                                frameInRootView = Util.convertRect(bounds(), this, rootView);

                                ignoreTouchCancelAction = true;
                                // The translucent lift look is applied only on API 23 and above.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    setAlpha(0.4f);
                                setX(frameInRootView.left);
                                setY(frameInRootView.top);
                                scrollView.removeView(this);
                                rootView.addView(this);
                                ignoreTouchCancelAction = false;
                            }
                        }
                        else
                        {
                            // The reference point is not reset at lift time, so the first
                            // following move applies all finger travel since the down.
                            float x = getX();
                            float y = getY();
                            x = x + event.getRawX() - frameDraggingPointX;
                            y = y + event.getRawY() - frameDraggingPointY;

                            setX(x);
                            setY(y);

                            frameDraggingPointX = event.getRawX();
                            frameDraggingPointY = event.getRawY();

                            // The observer is non-null here, because this branch needs the parent
                            // to equal the root view it supplied.
                            stateObserver.trackViewDraggingMoving(this, frameDraggingPointX, frameDraggingPointY);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                {
                    // Cancels caused by reparenting are swallowed so the drag survives the move
                    // between parents.
                    if(event.getAction() == MotionEvent.ACTION_CANCEL && ignoreTouchCancelAction)
                    {
                        return true;
                    }

                    // Cleared first so a long-press callback still pending for this touch does
                    // nothing.
                    frameTouched = false;
                    if(isDragging())
                    {
                        // A track still in its scroll parent was never lifted, so it only leaves
                        // dragging state.
                        if(getParent().equals(_getRootView()))
                        {
                            if(draggingTargetTrackView == null || draggingTargetTrackView == this)
                            {
                                // Slides back to its lift position in root coordinates over 200
                                // ms, restoring alpha, then returns to the scroll parent at its
                                // saved frame before dragging ends.
                                animate().x(frameInRootView.left).y(frameInRootView.top).alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // add track view back
                                        ignoreTouchCancelAction = true;
                                        ((ViewGroup)getParent()).removeView(TrackView.this);
                                        setX(frameInScrollView.left);
                                        setY(frameInScrollView.top);
                                        scrollView.addView(TrackView.this);
                                        ignoreTouchCancelAction = false;

                                        // exit from dragging state
                                        _exitFromDraggingState();

                                    }
                                });
                            }
                            else
                            {
                                // Drops without animation at the target track's x and y, then
                                // leaves dragging state, which also clears the target.
                                setAlpha(1.0f);
                                // move this track back into the scroll view at the target track's position
                                ignoreTouchCancelAction = true;
                                ((ViewGroup)getParent()).removeView(TrackView.this);
                                setX(draggingTargetTrackView.getX());
                                setY(draggingTargetTrackView.getY());
                                scrollView.addView(TrackView.this);
                                ignoreTouchCancelAction = false;

                                // exit from dragging state
                                _exitFromDraggingState();
                            }

                        }
                        else
                            _exitFromDraggingState();
                    }
                }
        }

        return true;
    }

    ViewGroup _getRootView()
    {
        if(stateObserver != null)
            return (ViewGroup)stateObserver.trackViewGetRootView(this);
        return null;
    }

    void _issueDragTrack(int currentFrameTouchNumber)
    {
        // Example: down number 3 posts a check for 3; if the finger lifts and presses again within
        // 500 ms the counter is 4, so the stale check does nothing.
        if(frameTouched && currentFrameTouchNumber == frameTouchNumber)
        {
            _enterIntoDraggingState();
        }
    }

    public boolean isDragging()
    {
        return dragging;
    }

    public void setDraggingTargetTrackView(TrackView trackView)
    {
        draggingTargetTrackView = trackView;
    }

    public Util.Rect frameBeforeDragging()
    {
        // The frame saved at the first lift; before any lift the field is still null.
        return new Util.Rect(frameInScrollView);
    }

    void _setDragging(boolean dragging)
    {
        // The observer hears only real changes, so repeated enter or exit calls stay silent.
        boolean oldState = this.dragging;
        this.dragging = dragging;
        if(stateObserver != null && oldState != this.dragging)
            stateObserver.trackViewDraggingStateChanged(this, dragging);
    }

    //+---------------------------------------------------------------------------------------------
    // dragging state
    //+..............................................................................................
    void _enterIntoDraggingState()
    {
        // The guard keeps a single overlay even if entry is requested twice.
        if(!dragging)
        {
            _setDragging(true);

            // Full-size overlay added after the segments, so it draws over them.
            draggingStateView = new FrameLayout(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            draggingStateView.setLayoutParams(lp);

            int fromColor = ContextCompat.getColor(getContext(), R.color.main_track_View_dragging_state_color_0);
            int toColor = ContextCompat.getColor(getContext(), R.color.main_track_View_dragging_state_color_1);

            // Only alpha animates: the color channels come from toColor, and the alpha runs from
            // fromColor's to toColor's over 200 ms.
            final int red = Color.red(toColor);
            final int green = Color.green(toColor);
            final int blue = Color.blue(toColor);

            draggingStateView.setBackgroundColor(fromColor);
            addView(draggingStateView);

            ValueAnimator colorValue = ValueAnimator.ofInt(Color.alpha(fromColor), Color.alpha(toColor));
            colorValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int)animation.getAnimatedValue();
                    // Exit may drop the overlay before the animation finishes, so later updates
                    // skip it.
                    if(draggingStateView != null) {
                        draggingStateView.setBackgroundColor(Color.argb(value, red, green, blue));

                        invalidate();
                    }
                }
            });
            colorValue.setDuration(200);
            colorValue.setTarget(this);
            colorValue.start();
        }
    }

    void _exitFromDraggingState()
    {
        if(dragging)
        {
            _setDragging(false);

            // Cleared so the next drag starts with no drop target.
            draggingTargetTrackView = null;

            removeView(draggingStateView);
            draggingStateView = null;
        }
    }

    /**
     * Latest end time among all segments, or 0 on an empty track. Example: ranges starting at 1
     * for 2 s and at 2 for 4 s give 6.
     */
    public float startTimeForAddSegment()
    {
        float start = 0;

        for(SegmentView segmentView: segmentViews)
        {
            Segment segment = segmentView.getSegment();
            if(segment.rangeStart() + segment.rangeDuration() > start)
                start = segment.rangeStart() + segment.rangeDuration();
        }

        return start;
    }

    /**
     * Snaps a time to a neighbour's start or end when within 0.25/scale seconds, so zooming in
     * tightens it: scale 2 gives 0.125 s. Each segment's start is checked before its end, the
     * first hit in list order wins, and anchorSegment is skipped by identity.
     */
    float _fitTimeToSegmentsRangeStartOrEnd(float timeInSecond, Segment anchorSegment)
    {
        float resultTimeInSecond = timeInSecond;

        for(SegmentView segmentView: segmentViews)
        {
            Segment segment = segmentView.getSegment();
            if(segment == anchorSegment) continue;

            float startTimeInSecond = segment.rangeStart();
            float endTimeInSecond = startTimeInSecond + segment.rangeDuration();


            if(timeInSecond >= startTimeInSecond - 0.25/scale && timeInSecond <= startTimeInSecond + 0.25/scale)
            {
                resultTimeInSecond = startTimeInSecond;
                break;
            }
            else if(timeInSecond >= endTimeInSecond - 0.25/scale && timeInSecond <= endTimeInSecond + 0.25/scale)
            {
                resultTimeInSecond = endTimeInSecond;
                break;
            }
        }

        return resultTimeInSecond;
    }

    Util.Rect _frameOfSegment(float startTimeInSecond, float durationInSecond, float scale)
    {
        // Same x formula as addSegment, with width from the duration on the same scale, at top 0
        // and full track height.
        float x = RulerView.DEFAULT_RULER_START_POSITION + (startTimeInSecond * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale);
        float width = durationInSecond * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale;
        float height = frameHeight();
        return new Util.Rect(x, 0, width, height);
    }

    public float showSegmentDraggingFrameOfSegment(Segment segment, float startTimeInSecond, float durationInSecond)
    {
        // A start of 0 skips snapping. Example at scale 1: start 2.9 for 2 s near nothing, but its
        // end 4.9 snaps to a neighbour starting at 5, so the start becomes 3.0 and is returned for
        // the caller to use.
        if(startTimeInSecond != 0)
        {
            // snap the start to a neighbour's edge, otherwise try snapping the end
            float fittedStartTimeInSecond = _fitTimeToSegmentsRangeStartOrEnd(startTimeInSecond, segment);
            if(fittedStartTimeInSecond == startTimeInSecond)
            {
                float fittedEndTimeInSecond = _fitTimeToSegmentsRangeStartOrEnd(startTimeInSecond + durationInSecond, segment);
                if(fittedEndTimeInSecond != startTimeInSecond + durationInSecond)
                    startTimeInSecond = fittedEndTimeInSecond - durationInSecond;
            }
            else
            {
                startTimeInSecond = fittedStartTimeInSecond;
            }
        }

        Util.Rect rect = _frameOfSegment(startTimeInSecond, durationInSecond, scale);

        // Created once and reused; later calls only move it.
        if(draggingSegmentFrame == null)
        {
            draggingSegmentFrame = new DraggingSegmentFrameView(getContext());
            addView(draggingSegmentFrame);
        }

        draggingSegmentFrame.setLayoutParams(Util.layoutParamsByFrame(rect));

        return startTimeInSecond;
    }

    public void hideSegmentDraggingFrameAtTime()
    {
        if(draggingSegmentFrame != null)
        {
            draggingSegmentFrame.setVisibility(INVISIBLE);
            removeView(draggingSegmentFrame);
            draggingSegmentFrame = null;
        }
    }
    //-----------------------------------------------------------------------------------------------
}
