/*
 * Hosts a vertical stack of track views inside a frame container, each one segment height below
 * the last, and routes user gestures to them: pinch zoom, dragging of trim and transition bars,
 * dragging of whole segments and tracks, and plain two-axis scrolling. Segment and track views
 * report their state through observer callbacks. Those callbacks set editingSegmentView,
 * draggingSegmentView, segmentViewDraggingTransition and draggingTrackView, and onTouchEvent reads
 * these fields to decide who receives the rest of a gesture. Bar positions and times convert
 * through one rule: x equals the ruler start position plus scale times the pixels per second,
 * times the time. Edits and navigation go out to an EditAreaScrollViewListener, which most paths
 * call directly, and the public container must be assigned before tracks or bars are added, since
 * init does not create it.
 */
package com.mirelia.android.cutecut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirelia.android.cutecut.aveditor.DraggingSegmentFrameView;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TrackView;

import java.util.ArrayList;

public class EditAreaScrollView extends VerticalHorizontalScrollView implements ScaleGestureDetector.OnScaleGestureListener, SegmentView.SegmentViewStateObserver, TrackView.TrackViewStateObserver {
    private static final String LOG_TAG = "CC-EditAreaScrollView";

    /**
     * Negated for the track frame's left and added to its width, so at 0 every track starts at x 0
     * and is exactly as wide as the ruler for the total duration.
     */
    public static final float TRACT_LEFT_RIGHT_PADDING = 0;
    /**
     * Added above the first track; with 0, track i is laid out at a top of i times the segment
     * height.
     */
    private static final float TRACK_TOP_MARGIN = 0F;

    /**
     * Message code for the poll that detects when scrolling has come to rest after the finger
     * lifts.
     */
    private final static int FLING_END_MESSAGE_ID = 10001;

    /**
     * Scroll x recorded at the previous poll; the scroll counts as finished once two polls 5 ms
     * apart read the same value, for example 300 then 320 polls again but 320 then 320 stops.
     */
    private int flingLastX = 0;
    /**
     * Handles the polls queued by onTouchEvent on ACTION_UP. The view to watch travels in msg.obj,
     * and the handler keeps reposting itself every 5 ms until the scroll position stops changing,
     * then tells the listener once.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            View view = (View)msg.obj;
            if (msg.what == FLING_END_MESSAGE_ID) {
                // flingLastX keeps the value from the last poll of the previous gesture, so if the
                // view has not moved since then, the very first poll already ends the loop.
                if (flingLastX == view.getScrollX()) {
                    if (listener != null) {
                        listener.editAreaScrollViewWillEndDragging();
                    }
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(FLING_END_MESSAGE_ID, view), 5);
                    flingLastX = view.getScrollX();
                }
            }
        }
    };

    private EditAreaScrollViewListener listener;

    /**
     * Parent of every track view, trim bar, transition bar, drag frame and the placeholder, so
     * these all scroll together; it is assigned from outside and must exist before addEmpty or any
     * show method runs.
     */
    public FrameLayout container;

    /**
     * Present only while a segment is being edited and trim bars are shown; null otherwise, which
     * the touch handlers and hit tests check before use.
     */
    private ImageView leftTrimBar;
    private ImageView rightTrimBar;

    /**
     * Present only while a transition of the editing segment is selected; created by
     * _showTransitionBarsOnTransition and removed immediately by _hideTransitionBars.
     */
    private  ImageView leftTransitionBar;
    private  ImageView rightTransitionBar;

    /**
     * List order is the vertical order of the tracks; a new track's top comes from the list size
     * at the moment it is added.
     */
    private ArrayList<TrackView> tracks;

    private ScaleGestureDetector pinchDetector;
    /**
     * Set by onScale and cleared by onScaleEnd; while it is true, onTouchEvent consumes every
     * event so the pinch does not also scroll or move a bar.
     */
    private boolean pinchScaling;

    /**
     * Current zoom used in every time/position conversion; one second spans scale times
     * DEFAULT_RULER_SIZE_FOR_ONE_SECOND pixels.
     */
    private float scale;

    private boolean userInteractionEnabled;

    /**
     * At most one of these four flags is set by an ACTION_DOWN, and the matching ACTION_UP or
     * ACTION_CANCEL clears it.
     */
    private boolean draggingLeftTrimBar;
    private boolean draggingRightTrimBar;
    private boolean draggingLeftTransitionBar;
    private boolean draggingRightTransitionBar;
    /**
     * True from ACTION_DOWN until the finger moves more than draggingOffsetLimit in x or y, so
     * small jitter on a tap never shifts a bar.
     */
    private boolean draggingBarHoldOn;
    /**
     * Raw x of the previous event, updated on every move so each move applies only the delta since
     * the last one; the y value is set only on down and serves the hold-on threshold alone.
     */
    private float draggingPointX;
    private float draggingPointY;
    /**
     * 3 dp converted to pixels; the movement needed before a held bar starts to follow the finger.
     */
    private int draggingOffsetLimit;
    /**
     * Becomes true once a move actually rewrites the transition range; on release it picks between
     * treating the touch as a tap (seek plus tapped callback) and reloading the preview.
     */
    private boolean transitionRangeDragged;
    /**
     * Set from the operation code in segmentViewDraggingTransitionChanged (greater than 1 means
     * moving) and reported to the listener when the drag ends.
     */
    private boolean transitionMoved;

    /**
     * Set when a new segment starts editing while another is still editing, so that the old
     * segment's finish callback uses the Immediately variant; the finish branch resets it.
     */
    private boolean finishEditingImmediately = false;

    private SegmentDraggingOperationView segmentDraggingOperationView;

    /**
     * Operation button index under the finger plus one, recomputed on every drag move and applied
     * once when the segment drag ends.
     */
    private int draggingOperation;
    /**
     * Reused by both auto-scroll loops: for segment drags they mean the left and right edges, for
     * track drags they mean the top and bottom edges.
     */
    private boolean draggingStickOnLeft;
    private boolean draggingStickOnRight;
    /**
     * Multiplier for horizontal auto-scroll speed; it starts at 1 when an edge is entered, grows
     * by 0.05 per tick and is capped at scale.
     */
    private float draggingSegmentAcceleration;

    /**
     * Number of track animations still running; it is incremented before each animate call and
     * decremented in onAnimationEnd, so isAnimatingTrackView stays true until all have finished.
     */
    private int animatingTrackView;

    private SegmentView draggingSegmentView;

    private SegmentView editingSegmentView;

    private SegmentView segmentViewDraggingTransition;

    /**
     * Shared by both drag kinds: the track that would receive a dragged segment, or the track a
     * dragged track would be moved to; each drag end clears it.
     */
    private TrackView draggingTargetTrackView;
    /**
     * Start time in seconds, as adjusted by the target track's showSegmentDraggingFrameOfSegment,
     * where a dropped segment would be placed.
     */
    private float draggingTargetStartTime;

    private TrackView draggingTrackView;
    private DraggingSegmentFrameView draggingTrackFrame;

    /**
     * A 1x1 view placed below the last track to extend the scrollable height; its y also sets the
     * lower limit of vertical auto-scroll.
     */
    private FrameLayout emptyPlaceholder;

    int numberOfTrack() {
        return tracks.size();
    }

    /**
     * Counts tracks whose type equals "MOVIE"; tracks with a null type are skipped rather than
     * compared.
     */
    int numberOfMovieTrack() {
        int n=0;
        for (TrackView trackView : tracks) {
            if (trackView.getType()!=null && trackView.getType().equals("MOVIE")) {
                n++;
            }
        }
        return n;
    }

    public EditAreaScrollView(Context context) {
        super(context);
        init();
    }

    public EditAreaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors. It starts the zoom at 1 and measures the drag threshold; the
     * container is not created here.
     */
    void init() {
        scale = 1.0f;
        draggingOffsetLimit = Util.dip2px(getContext(), 3);
        tracks = new ArrayList<>();
        pinchDetector = new ScaleGestureDetector(getContext(), this);
        userInteractionEnabled = true;
    }

    boolean isEditing() {
        return editingSegmentView != null;
    }

    boolean isAnimatingTrackView() {
        return animatingTrackView > 0;
    }

    void registerStateObserverForSegmentView(SegmentView v) {
        v.setStateObserver(this);
    }

    void registerStateObserverForTrackView(TrackView trackView) {
        trackView.setStateObserver(this);
    }

    void deregisterStateObserverForSegmentView(SegmentView v) {
        if (v!= null) {
            v.setStateObserver(null);
        }
    }

    void deregisterStateObserverForTrackView(TrackView t) {
        t.setStateObserver(null);
    }

    /**
     * Removes the trim bars so only transition bars remain. exitFromTransitionEditing puts them
     * back on the same editing segment with no vertical offset.
     */
    public void enterIntoTransitionEditing() {
        _hideTrimBars();
    }

    public void exitFromTransitionEditing() {
        _showTrimBarsOnSegment(editingSegmentView, 0);
    }

    /**
     * Builds fresh trim bars for sv. Each bar is centered on one edge of the segment, its bottom
     * lines up with the segment's bottom, and yOffset is added. Example: a 20x60 drawable on a
     * segment at left 100, width 200, top 40, height 50 gives leftX 90, rightX 290 and y
     * 40-(60-50)=30 before the offset.
     */
    void _showTrimBarsOnSegment(SegmentView sv, int yOffset) {
        _hideTrimBars();

        // With animation off, _moveDownTracksByOffset has already moved the tracks through setY,
        // and the branch below reads the track's getY. The offset is therefore already in the
        // frame and adding it again would count it twice. With animation on, the track animation
        // is still running, so the offset predicts the final position.
        if (!Util.isAnimationEnabled()) {
            yOffset = 0;
        }

        Drawable trimDrawable = ContextCompat.getDrawable(getContext(), R.drawable.trim_bar);

        int width = trimDrawable.getIntrinsicWidth();
        int height = trimDrawable.getIntrinsicHeight();

        Util.Rect frame;

        // The animated path converts the segment bounds into container coordinates. The other path
        // adds the segment frame to its track's frame by hand, preferring the track's current getY
        // because it carries shifts applied with setY, and falling back to the frame top when getY
        // is 0.
        if (Util.isAnimationEnabled()) {
            frame = Util.convertRect(sv.bounds(), sv, container);
        } else {
            frame = sv.frame();
            TrackView trackView = (TrackView)sv.getParent();
            Util.Rect f = trackView.frame();
            frame.left += f.left;
            if (trackView.getY() != 0) {
                frame.top += trackView.getY();
            } else {
                frame.top += f.top;
            }
        }

        int leftX = (int)(frame.left - width/2);
        int rightX = (int)(frame.left + frame.width - width/2);
        int y = (int)(frame.top - (height-frame.height)) + yOffset;

        // Both bars start fully transparent and then fade in over 200 ms, or become opaque at once
        // when animation is off.
        leftTrimBar = new ImageView(getContext());
        leftTrimBar.setImageDrawable(trimDrawable);
        leftTrimBar.setAlpha(0f);
        Util.Rect leftFrame = new Util.Rect(leftX, y, width, height);
        LayoutParams layoutParams = Util.layoutParamsByFrame(leftFrame);
        leftTrimBar.setLayoutParams(layoutParams);
        container.addView(leftTrimBar);

        rightTrimBar = new ImageView(getContext());
        rightTrimBar.setImageDrawable(trimDrawable);
        rightTrimBar.setAlpha(0f);
        Util.Rect rightFrame = new Util.Rect(rightX, y, width, height);
        layoutParams = Util.layoutParamsByFrame(rightFrame);
        rightTrimBar.setLayoutParams(layoutParams);
        container.addView(rightTrimBar);

        if (Util.isAnimationEnabled()) {
            leftTrimBar.animate().alpha(1).setDuration(200);
            rightTrimBar.animate().alpha(1).setDuration(200);
        } else {
            leftTrimBar.setAlpha(1);
            rightTrimBar.setAlpha(1);
        }
    }

    /**
     * Keeps the transition bars aligned horizontally with the transition view while it is dragged.
     * Only leftMargin changes, so the bars stay above and below the mask vertically.
     */
    void _updateTransitionBars() {
        if (leftTransitionBar==null && rightTransitionBar==null) {
            return;
        }
        Util.Rect frame = editingSegmentView.transitionViewFrame(editingSegmentView.getTransitionId());
        Util.Rect convMask = Util.convertRect(frame, editingSegmentView, container);

        FrameLayout.LayoutParams leftlayoutParam = (FrameLayout.LayoutParams)leftTransitionBar.getLayoutParams();
        FrameLayout.LayoutParams rightlayoutParam = (FrameLayout.LayoutParams)rightTransitionBar.getLayoutParams();

        int leftX = (int)(convMask.left - leftlayoutParam.width/2);
        int rightX = (int)(convMask.left + convMask.width - rightlayoutParam.width/2);
        leftlayoutParam.leftMargin = leftX;
        leftTransitionBar.setLayoutParams(leftlayoutParam);
        rightlayoutParam.leftMargin = rightX;
        rightTransitionBar.setLayoutParams(rightlayoutParam);
    }

    /**
     * Builds fresh transition bars for transitionId on sv. The left bar sits above the transition
     * mask with its bottom at the mask top, the right bar sits below with its top at the mask
     * bottom, and each is centered on one mask edge. Example: mask left 150, width 80, top 40,
     * height 50 with 20x30 drawables places the left bar at (140, 10) and the right bar at (220,
     * 90).
     */
    void _showTransitionBarsOnTransition(SegmentView sv, int transitionId) {
        _hideTransitionBars();

        Drawable transitionLeftDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transition_left_trimbar);
        Drawable transitionRightDrawable = ContextCompat.getDrawable(getContext(), R.drawable.transition_right_trimbar);

        Util.Rect maskRect;

        if (Util.isAnimationEnabled()) {
            Util.Rect maskFrame = sv.transitionViewFrame(transitionId);
            maskRect = Util.convertRect(maskFrame, sv, container);
        } else {
            // Without animation the transition frame is relative to the segment, so it is shifted
            // by the segment frame and then by the track position, using the same getY rule as the
            // trim bars.
            maskRect = sv.transitionViewFrame(transitionId);
            Util.Rect f = sv.frame();
            maskRect.left += f.left;
            maskRect.top += f.top;

            TrackView trackView = (TrackView) sv.getParent();
            f = trackView.frame();
            maskRect.left += f.left;
            if (trackView.getY() != 0) {
                maskRect.top += trackView.getY();
            } else {
                maskRect.top += f.top;
            }
        }


        int leftX = (int)(maskRect.left - transitionLeftDrawable.getIntrinsicWidth()/2);
        int rightX = (int)(maskRect.left + maskRect.width - transitionRightDrawable.getIntrinsicWidth()/2);

        int leftY = (int)(maskRect.top - transitionLeftDrawable.getIntrinsicHeight());
        int rightY = (int)(maskRect.top + maskRect.height);

        leftTransitionBar = new ImageView(getContext());
        leftTransitionBar.setImageDrawable(transitionLeftDrawable);
        leftTransitionBar.setAlpha(0f);
        Util.Rect leftFrame = new Util.Rect(leftX, leftY, transitionLeftDrawable.getIntrinsicWidth(), transitionLeftDrawable.getIntrinsicHeight());
        LayoutParams layoutParams = Util.layoutParamsByFrame(leftFrame);
        leftTransitionBar.setLayoutParams(layoutParams);
        container.addView(leftTransitionBar);

        rightTransitionBar = new ImageView(getContext());
        rightTransitionBar.setImageDrawable(transitionRightDrawable);
        rightTransitionBar.setAlpha(0f);
        Util.Rect rightFrame = new Util.Rect(rightX, rightY, transitionRightDrawable.getIntrinsicWidth(), transitionRightDrawable.getIntrinsicHeight());
        layoutParams = Util.layoutParamsByFrame(rightFrame);
        rightTransitionBar.setLayoutParams(layoutParams);
        container.addView(rightTransitionBar);

        if (Util.isAnimationEnabled()) {
            leftTransitionBar.animate().alpha(1).setDuration(200);
            rightTransitionBar.animate().alpha(1).setDuration(200);
        } else {
            leftTransitionBar.setAlpha(1);
            rightTransitionBar.setAlpha(1);
        }
    }

    /**
     * Removes the bars at once with no fade, unlike _hideTrimBars.
     */
    void _hideTransitionBars() {
        if (leftTransitionBar!=null) {
            container.removeView(leftTransitionBar);
            leftTransitionBar = null;
        }
        if (rightTransitionBar!=null) {
            container.removeView(rightTransitionBar);
            rightTransitionBar=null;
        }
    }

    /**
     * The fields are cleared before the fade starts, so _showTrimBarsOnSegment can add new bars
     * right away while the old ones are still fading. Each fade holds its own final reference and
     * removes exactly that view when it ends.
     */
    void _hideTrimBars() {
        if (leftTrimBar==null && rightTrimBar==null) {
            return;
        }

        final ImageView left = leftTrimBar;
        final ImageView right= rightTrimBar;
        leftTrimBar = null;
        rightTrimBar= null;

        if (left != null) {
            if (Util.isAnimationEnabled()) {
                left.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        container.removeView(left);
                    }
                });
            } else {
                container.removeView(left);
            }
        }

        if (right != null) {
            if (Util.isAnimationEnabled()) {
                right.animate().alpha(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        container.removeView(right);
                    }
                });
            } else {
                container.removeView(right);
            }
        }
    }

    /**
     * Frame for the next track to append. Its top is the margin plus the current count times the
     * segment height, and its width is the ruler width for the duration at this scale. Example:
     * with two tracks and a segment height of 60, the new top is 120.
     */
    Util.Rect _newTrackViewFrame(float scale, float duration) {
        return new Util.Rect(-TRACT_LEFT_RIGHT_PADDING, TRACK_TOP_MARGIN + tracks.size() * Segment.segmentHeight(), TRACT_LEFT_RIGHT_PADDING + RulerView.rulerWidthWithDuration(scale, duration), Segment.segmentHeight());
    }

    /**
     * Appends an empty track below the others, registers as its observer, moves the placeholder
     * below the new last track, and records scale as current.
     */
    TrackView addEmpty(float scale, float totalDuration) {
        Util.Rect frame = _newTrackViewFrame(scale, totalDuration);
        TrackView track = new TrackView(getContext(), frame, scale);
        container.addView(track);
        tracks.add(track);
        registerStateObserverForTrackView(track);

        _updateEmptyPlaceholder();
        this.scale = scale;
        return track;
    }

    /**
     * Places the placeholder at the track count times the segment height, plus 20 dp, plus the
     * toolbar height. Example: 3 tracks of 60 px, 20 dp = 40 px and a 100 px toolbar give y 320.
     */
    void _updateEmptyPlaceholder() {
        Util.Rect f = new Util.Rect(0, Segment.segmentHeight() * tracks.size() + Util.dip2px(getContext(), 20) + getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height), 1, 1);
        if (emptyPlaceholder == null) {
            emptyPlaceholder = new FrameLayout(getContext());
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(f));
            container.addView(emptyPlaceholder);
        } else {
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(f));
        }
    }

    /**
     * Removes the track and slides every track below it up by the removed track's height over 200
     * ms, counting each animation in animatingTrackView. A track not in the list is ignored; the
     * placeholder is not moved here.
     */
    void removeTrack(final TrackView track) {
        Util.Rect f = track.frame();

        final int index = tracks.indexOf(track);
        if (index>=0) {
            // Hidden first so it does not show during the same frame in which the tracks below
            // start moving up.
            track.setVisibility(INVISIBLE);

            deregisterStateObserverForTrackView(track);
            container.removeView(track);
            tracks.remove(index);
            if (index < tracks.size()) {
                for (int i=index; i<tracks.size(); i++) {
                    TrackView t = tracks.get(i);
                    animatingTrackView++;
                    t.animate().yBy(-f.height).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animatingTrackView--;
                        }
                    });
                }
            }
        }
    }

    /**
     * Empties each track of its segments before detaching it; neither the placeholder nor
     * animatingTrackView is touched.
     */
    void removeAllTracks() {
        for (TrackView track : tracks) {
            deregisterStateObserverForTrackView(track);
            track.removeAllSegments();
            container.removeView(track);
        }
        tracks.clear();
    }

    /**
     * Only limits a movie segment dropped onto an empty track. That is allowed while fewer than
     * two movie tracks exist, or when the segment's own track has at most one segment, so the move
     * would leave it empty. Example: two movie tracks and a source track holding 3 segments gives
     * false.
     */
    boolean _checkCanDragSegmentToMovieTrack(SegmentView segmentView, TrackView trackView) {
        boolean can = true;
        if (segmentView.getSegment().type().equals("MOVIE")) {
            if (trackView.segmentCount()<=0) {
                can = numberOfMovieTrack() < 2 || trackByTag(segmentView.getSegment().trackId()).segmentCount() <= 1;
            }
        }
        return can;
    }

    /**
     * Moving, removing and copying segments is left to the listener; this view only reports the
     * chosen target and start time.
     */
    void _moveSegmentToTrack(Segment segment, TrackView trackView, float start) {
        listener.editAreaScrollViewMoveSegmentToTrack(segment, trackView, start);
    }

    void _removeSegment(Segment segment) {
        listener.editAreaScrollViewRemoveSegment(segment);
    }

    void _copySegment(Segment segment) {
        listener.editAreaScrollViewCopySegment(segment);
    }

    /**
     * One tick of horizontal auto-scroll while a dragged segment is held at an edge. It scrolls by
     * the one-second ruler size times the acceleration, clamped between 0 and the content width
     * minus the view width, then schedules itself again in 50 ms. Example: a ruler size of 50 at
     * acceleration 1 moves 50 px; ten ticks later, at 1.5 (if scale allows), it moves 75 px.
     */
    void _doWhenDraggingStickOnLeftRight() {
        if (draggingStickOnLeft) {
            int x = (int)(getScrollX() - RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * draggingSegmentAcceleration);
            if (x < 0) {
                x = 0;
            }
            setScrollX(x);
            draggingSegmentAcceleration += 0.05;
            if (draggingSegmentAcceleration > scale) {
                draggingSegmentAcceleration = scale;
            }

            // The loop ends only when segmentViewDraggingMoving or the drag end clears both stick
            // flags; the next tick then does nothing and posts no more.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingStickOnLeftRight();
                }
            }, 50);
        } else if (draggingStickOnRight) {
            int x = (int)(getScrollX() + RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * draggingSegmentAcceleration);
            // Content width comes from the first track's measured width, or 0 when there are no
            // tracks.
            int max = (int)getContentSize().width;
            if (x > max - getMeasuredWidth()) {
                x = max - getMeasuredWidth();
            }
            setScrollX(x);
            draggingSegmentAcceleration += 0.05;
            if (draggingSegmentAcceleration > scale) {
                draggingSegmentAcceleration = scale;
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingStickOnLeftRight();
                }
            }, 50);
        }
    }

    /**
     * Shows the copy/delete button overlay on the listener's root view, replacing any overlay
     * already shown.
     */
    void _displaySegmentDraggingOperationView() {
        _hideSegmentDraggingOperationView();

        segmentDraggingOperationView = SegmentDraggingOperationView.newInstance(getContext());
        ViewGroup root = (ViewGroup) listener.editAreaScrollViewGetRootView();
        segmentDraggingOperationView.showInLayout(root);
    }

    void _hideSegmentDraggingOperationView() {
        if (segmentDraggingOperationView != null) {
            segmentDraggingOperationView.hide();
            segmentDraggingOperationView = null;
        }
    }

    /**
     * Counts every point as inside the child.
     */
    @Override
    protected boolean inChild(int x, int y) {
        return true;
    }

    TrackView firstTrack() {
        if (tracks.size() > 0) {
            return tracks.get(0);
        }
        return null;
    }

    TrackView firstMovieTrack() {
        for (TrackView t : tracks) {
            if (t.getType().equals("MOVIE")) {
                return t;
            }
        }
        return null;
    }

    /**
     * Tags hold 1-based positions, renumbered by _moveTrackToTrack after each reorder; returns
     * null when no track carries the tag.
     */
    TrackView trackByTag(int tag) {
        for (TrackView t : tracks) {
            if (((Integer)t.getTag()).intValue() == tag) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns null for an index outside 0 to size-1 instead of throwing.
     */
    TrackView trackByIndex(int index) {
        if (index < 0 || index >= tracks.size()) {
            return null;
        }

        return tracks.get(index);
    }

    /**
     * Shifts every track by offset pixels, where a negative offset moves them up: over 200 ms with
     * animation, or at once through setY. The placeholder and the bars are not moved here.
     */
    void _moveDownTracksByOffset(final int offset) {
        for (TrackView track : tracks) {
            if (Util.isAnimationEnabled()) {
                animatingTrackView++;

                track.animate().yBy(offset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatingTrackView--;
                    }
                });
            } else {
                track.setY(track.getY() + offset);
            }
        }
    }

    /**
     * Highlights a drop target with a frame as wide as the visible area, from the scroll x across
     * the measured width, at the target's vertical position. For the dragged track itself the
     * pre-drag frame is used, because its current position follows the finger; a single frame view
     * is reused.
     */
    void _showTrackViewDraggingFrameOfTrackView(TrackView trackView) {
        Util.Rect frame;
        if (trackView.isDragging()) {
            frame = trackView.frameBeforeDragging();
        } else {
            frame = trackView.frame();
            frame.left = trackView.getX();
            frame.top = trackView.getY();
        }

        frame.left = getScrollX();
        frame.width = getMeasuredWidth();

        if (draggingTrackFrame == null) {
            draggingTrackFrame = new DraggingSegmentFrameView(getContext());
            container.addView(draggingTrackFrame);
        }
        draggingTrackFrame.setLayoutParams(Util.layoutParamsByFrame(frame));
    }

    void _hideTrackViewDraggingFrame() {
        if (draggingTrackFrame != null) {
            draggingTrackFrame.setVisibility(INVISIBLE);
            container.removeView(draggingTrackFrame);
            draggingTrackFrame = null;
        }
    }

    /**
     * While a segment or a track is dragged, the scroll view takes the rest of the gesture, which
     * onTouchEvent hands to that view: once it has moved into the root layout, the views under
     * this one no longer pass the gesture on, and a release within the touch slop would be lost.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (draggingSegmentView != null || draggingTrackView != null) {
            return onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Priority order: interaction disabled, then a dragged segment, a dragged transition and a
     * dragged track take the event. After them come pinch zoom, trim bars and transition bars, and
     * only then plain scrolling with its listener notifications.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!userInteractionEnabled) {
            return false;
        }

        if (draggingSegmentView != null) {
            return draggingSegmentView.onTouchEvent(ev);
        }

        if (segmentViewDraggingTransition!=null) {
            return segmentViewDraggingTransition.onTouchEvent(ev);
        }
        if (draggingTrackView!=null) {
            return draggingTrackView.onTouchEvent(ev);
        }

        // The detector sees every event that gets this far, so a second finger can start a pinch
        // even during a scroll.
        pinchDetector.onTouchEvent(ev);
        if (pinchScaling) {
            return true;
        }

        if (_handleTrimBarTouchEvent(ev)) {
            return true;
        }

        if (_handleTransitionBarTouchEvent(ev)) {
            return true;
        }

        // getAction is compared whole, so these branches and the ACTION_UP check only match events
        // of the primary pointer.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.editAreaScrollViewWillBeginDragging();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (listener != null) {
                listener.editAreaScrollViewDragging();
            }
        }
        // The base class performs the scroll; after ACTION_UP the rest-detection poll starts 5 ms
        // later.
        boolean result =  super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handler.sendMessageDelayed(handler.obtainMessage(FLING_END_MESSAGE_ID, this), 5);
        }
        return result;
    }

    /**
     * Down on a transition bar starts trimming the segment and notifies the listener. Each move
     * turns the bar's center x into a time and rewrites the transition start and duration. Up or
     * cancel ends trimming and, depending on transitionRangeDragged, reports a tap or reloads the
     * preview. Returns false when no transition bar is involved, so scrolling proceeds.
     */
    boolean _handleTransitionBarTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Hit testing uses raw screen coordinates because the bars live in the container,
                // which scrolls.
                if (leftTransitionBar!=null && Util.isTouchPointInView(leftTransitionBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                    draggingLeftTransitionBar = true;
                    draggingBarHoldOn = true;
                    draggingPointX = ev.getRawX();
                    draggingPointY = ev.getRawY();

                    transitionRangeDragged = false;
                    editingSegmentView.getSegment().beginTrimming();
                    listener.editAreaScrollViewBeginTrimTransition(editingSegmentView.getTransitionId(), true);
                    return true;
                } else if (rightTransitionBar!=null && Util.isTouchPointInView(rightTransitionBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                    draggingRightTransitionBar = true;
                    draggingBarHoldOn = true;
                    draggingPointX = ev.getRawX();
                    draggingPointY = ev.getRawY();

                    transitionRangeDragged = false;
                    editingSegmentView.getSegment().beginTrimming();
                    listener.editAreaScrollViewBeginTrimTransition(editingSegmentView.getTransitionId(), false);
                    return true;
                }
            }
            // A down that misses both bars falls through and returns false, and the touch becomes
            // a scroll.
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (draggingLeftTransitionBar) {
                    draggingLeftTransitionBar = false;
                    if (!transitionRangeDragged) {
                        listener.editAreaScrollViewSeekToTransitoin(editingSegmentView.getTransitionId(), true);
                        listener.editAreaScrollViewTappedOnTransitionBar(editingSegmentView.getTransitionId(), true);
                    }
                    editingSegmentView.getSegment().endTrimming();
                    if (transitionRangeDragged) {
                        listener.editAreaScrollViewReloadPreviewForTransition(editingSegmentView.getTransitionId(), true);
                    }
                    listener.editAreaScrollViewEndTrimTransition(editingSegmentView.getTransitionId(), true, transitionRangeDragged);
                    return true;
                } else if (draggingRightTransitionBar) {
                    draggingRightTransitionBar = false;
                    if (!transitionRangeDragged) {
                        listener.editAreaScrollViewSeekToTransitoin(editingSegmentView.getTransitionId(), false);
                        listener.editAreaScrollViewTappedOnTransitionBar(editingSegmentView.getTransitionId(), false);
                    }
                    editingSegmentView.getSegment().endTrimming();
                    if (transitionRangeDragged) {
                        listener.editAreaScrollViewReloadPreviewForTransition(editingSegmentView.getTransitionId(), false);
                    }
                    listener.editAreaScrollViewEndTrimTransition(editingSegmentView.getTransitionId(), false, transitionRangeDragged);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (draggingLeftTransitionBar) {
                    if (draggingBarHoldOn) {
                        // The bar ignores moves until the finger leaves a box of
                        // draggingOffsetLimit pixels around the down point.
                        if (Math.abs(draggingPointX - ev.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY - ev.getRawY()) > draggingOffsetLimit) {
                            draggingBarHoldOn = false;
                        } else {
                            return true;
                        }
                    }
                    // Applies only the delta since the previous event to the bar's current x.
                    float lastX = leftTransitionBar.getX();
                    float newX = lastX + ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();

                    // Keeps the left bar's center at least 4 dp left of the right bar's center, so
                    // the transition cannot reach zero or negative length on screen.
                    if (newX + leftTransitionBar.getMeasuredWidth()/2 > rightTransitionBar.getX() + rightTransitionBar.getMeasuredWidth()/2 - Util.dip2px(getContext(), 4)) {// move too much
                        newX = rightTransitionBar.getX() + rightTransitionBar.getMeasuredWidth()/2 - Util.dip2px(getContext(), 4) - leftTransitionBar.getMeasuredWidth()/2;
                    }

                    // Turns the bar center into seconds. Example: ruler start 30, 50 px per second
                    // and scale 2 turn a center at 230 into (230-30)/100 = 2.0 s.
                    float leftTime = (newX + leftTransitionBar.getMeasuredWidth()/2 - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);

                    // The left edge may not go before the segment's range start, or, if a previous
                    // transition id is greater than 0, not before that transition's end plus 0.04
                    // s. Example: a previous start of 1.0, duration 0.5 and range start 2 give
                    // 3.54.
                    float minLeftTime = editingSegmentView.getSegment().rangeStart();
                    int prevTranId = editingSegmentView.getTransitionId()-1;
                    if (prevTranId>0) {
                        minLeftTime = editingSegmentView.getSegment().transitionStart(prevTranId) + editingSegmentView.getSegment().transitionDuration(prevTranId) + editingSegmentView.getSegment().rangeStart() + 0.04f;
                    }

                    // After clamping, x is recomputed from the time so the bar center sits exactly
                    // on the limit.
                    if (leftTime < minLeftTime) {
                        leftTime = minLeftTime;
                        newX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * leftTime - leftTransitionBar.getMeasuredWidth()/2;
                    }

                    // The right edge stays fixed in absolute time, so moving the left edge changes
                    // start and duration together. Example: right edge 5, new left 4 and range
                    // start 2 give start 2 and duration 1.
                    float rightTime = editingSegmentView.getSegment().transitionStart(editingSegmentView.getTransitionId()) + editingSegmentView.getSegment().transitionDuration(editingSegmentView.getTransitionId()) + editingSegmentView.getSegment().rangeStart();

                    editingSegmentView.getSegment().setTransitionStart(editingSegmentView.getTransitionId(), leftTime-editingSegmentView.getSegment().rangeStart());
                    editingSegmentView.getSegment().setTransitionDuration(editingSegmentView.getTransitionId(), rightTime-leftTime);

                    leftTransitionBar.setX(newX);
                    editingSegmentView.updateSegmentWithScale(scale, false);
                    listener.editAreaScrollViewDidTransitionRangeChange(editingSegmentView.getTransitionId());
                    listener.editAreaScrollViewSeekToTime(leftTime);
                    transitionRangeDragged = true;
                    return true;
                }

                if (draggingRightTransitionBar) {
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX-ev.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY-ev.getRawY()) > draggingOffsetLimit) {
                            draggingBarHoldOn = false;
                        } else {
                            return true;
                        }
                    }
                    float lastX = rightTransitionBar.getX();
                    float newX = lastX + ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();

                    // Keeps the right bar's center at least 4 dp right of the left bar's center.
                    if (newX + rightTransitionBar.getMeasuredWidth()/2 < leftTransitionBar.getX() + leftTransitionBar.getMeasuredWidth()/2 + Util.dip2px(getContext(), 4)) {// move too much
                        newX = leftTransitionBar.getX() + leftTransitionBar.getMeasuredWidth()/2 + Util.dip2px(getContext(), 4) - rightTransitionBar.getMeasuredWidth()/2;
                    }
                    float rightTime = (newX + rightTransitionBar.getMeasuredWidth()/2 - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);

                    // The right edge may not pass the segment's range end minus 0.04 s, or the
                    // next transition's start minus 0.04 s when nextTransitionId returns an id
                    // greater than 0.
                    float maxRightTime = editingSegmentView.getSegment().rangeStart() + editingSegmentView.getSegment().rangeDuration() - 0.04f;

                    int nextTransId = editingSegmentView.getSegment().nextTransitionId(editingSegmentView.getTransitionId());
                    if (nextTransId>0) {
                        maxRightTime = editingSegmentView.getSegment().transitionStart(nextTransId) + editingSegmentView.getSegment().rangeStart() - 0.04f;
                    }

                    if (rightTime > maxRightTime) {
                        rightTime = maxRightTime;
                        newX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * rightTime - rightTransitionBar.getMeasuredWidth()/2;
                    }

                    // The left edge stays fixed, so only the duration changes. Example: start 1,
                    // range start 2 and new right edge 4.5 give duration 1.5.
                    float leftTime = editingSegmentView.getSegment().transitionStart(editingSegmentView.getTransitionId()) + editingSegmentView.getSegment().rangeStart();

                    editingSegmentView.getSegment().setTransitionDuration(editingSegmentView.getTransitionId(), rightTime-leftTime);
                    rightTransitionBar.setX(newX);
                    editingSegmentView.updateSegmentWithScale(scale, false);

                    listener.editAreaScrollViewDidTransitionRangeChange(editingSegmentView.getTransitionId());
                    listener.editAreaScrollViewSeekToTime(rightTime);
                    transitionRangeDragged = true;
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Same structure as the transition handler for the segment's trim bars. Here the segment
     * decides the limits: acceptLeftTrimToTime and acceptRightTrimToTime may rewrite the proposed
     * time and return false when they did.
     */
    boolean _handleTrimBarTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (leftTrimBar!=null && Util.isTouchPointInView(leftTrimBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                    draggingLeftTrimBar = true;
                    draggingBarHoldOn = true;
                    draggingPointX = ev.getRawX();
                    draggingPointY = ev.getRawY();
                    editingSegmentView.getSegment().beginTrimming();
                    listener.editAreaScrollViewBeginTrimSegment(editingSegmentView.getSegment());
                    return true;
                } else if (rightTrimBar!=null && Util.isTouchPointInView(rightTrimBar, ev.getRawX(), ev.getRawY(), 0, 0, 0, 0)) {
                    draggingRightTrimBar = true;
                    draggingBarHoldOn = true;
                    draggingPointX = ev.getRawX();
                    draggingPointY = ev.getRawY();
                    editingSegmentView.getSegment().beginTrimming();
                    listener.editAreaScrollViewBeginTrimSegment(editingSegmentView.getSegment());
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (draggingLeftTrimBar) {
                    draggingLeftTrimBar = false;
                    // The segment may have stopped editing before the finger lifts, so the segment
                    // is only finished and reloaded if one is still being edited.
                    if (editingSegmentView != null) {
                        editingSegmentView.getSegment().endTrimming();
                        listener.editAreaScrollViewReloadPreviewForSegment(editingSegmentView.getSegment(), true);
                    }
                    return true;
                }
                if (draggingRightTrimBar) {
                    draggingRightTrimBar = false;
                    if (editingSegmentView != null) {
                        editingSegmentView.getSegment().endTrimming();
                        listener.editAreaScrollViewReloadPreviewForSegment(editingSegmentView.getSegment(), false);
                    }
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (draggingLeftTrimBar) {
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX - ev.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY - ev.getRawY()) > draggingOffsetLimit) {
                            draggingBarHoldOn = false;
                        } else {
                            return true;
                        }
                    }
                    float lastX = leftTrimBar.getX();
                    float newX = lastX + ev.getRawX()- draggingPointX;
                    draggingPointX = ev.getRawX();

                    boolean adjust = false;
                    // Keeps the left bar's right side no further than the right bar's left side,
                    // so the bars never overlap.
                    if (newX + leftTrimBar.getMeasuredWidth() > rightTrimBar.getX()) {// move too much
                        newX = rightTrimBar.getX() - leftTrimBar.getMeasuredWidth();
                    }

                    float leftTime = (newX + leftTrimBar.getMeasuredWidth()/2 - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
                    // The one-element array lets the segment hand back a corrected time. When it
                    // refuses the proposal, the bar snaps to the corrected time. Example:
                    // proposing 0.5 s when the media allows no earlier than 1.0 s puts the bar
                    // center at the 1.0 s position.
                    float times[] = new float[]{leftTime};
                    adjust = !editingSegmentView.getSegment().acceptLeftTrimToTime(times);
                    if (adjust) {
                        leftTime = times[0];
                        newX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * leftTime - leftTrimBar.getMeasuredWidth()/2;
                    }

                    leftTrimBar.setX(newX);
                    editingSegmentView.updateSegmentWithScale(scale, false);
                    // times[0] holds the accepted or corrected time, so the preview seeks to where
                    // the edge actually is.
                    listener.editAreaScrollViewSeekToTime(times[0]);
                    return true;
                }
                if (draggingRightTrimBar) {
                    if (draggingBarHoldOn) {
                        if (Math.abs(draggingPointX-ev.getRawX()) > draggingOffsetLimit || Math.abs(draggingPointY-ev.getRawY()) > draggingOffsetLimit) {
                            draggingBarHoldOn = false;
                        } else {
                            return true;
                        }
                    }
                    float lastX = rightTrimBar.getX();
                    float newX = lastX + ev.getRawX() - draggingPointX;
                    draggingPointX = ev.getRawX();

                    boolean adjust = false;
                    // Mirrors the left bar: the right bar's left side may not go inside the left
                    // bar.
                    if (newX < leftTrimBar.getX() + leftTrimBar.getMeasuredWidth()) {// move too much
                        newX = leftTrimBar.getX() + leftTrimBar.getMeasuredWidth();
                    }

                    float rightTime = (newX + rightTrimBar.getMeasuredWidth()/2 - RulerView.DEFAULT_RULER_START_POSITION) / (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
                    float times[] = new float[]{rightTime};

                    adjust = !editingSegmentView.getSegment().acceptRightTrimToTime(times);
                    if (adjust) {
                        rightTime = times[0];
                        newX = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * rightTime - rightTrimBar.getMeasuredWidth()/2;
                    }

                    rightTrimBar.setX(newX);
                    editingSegmentView.updateSegmentWithScale(scale, false);
                    listener.editAreaScrollViewSeekToTime(times[0]);

                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Resizes all tracks to the width for the new duration and scale, keeping each track's own
     * top, and rescales segments only when the scale changed. Trim or transition bars are then
     * shifted by how far the editing segment's edges moved. Example: a segment going from left
     * 100, width 100 to left 200, width 200 moves a left bar at 90 to 190 and a right bar at 190
     * to 390.
     */
    void updateTracksByScale(float scale, float totalDuration) {
        boolean scaleChanged = scale != this.scale;

        //记录当前状态
        Util.Rect f=null;
        float lastLeftX=0,lastRightX=0;
        if (leftTrimBar!=null || rightTrimBar!=null) {
            f = editingSegmentView.frame();
            lastLeftX = leftTrimBar.getX();
            lastRightX= rightTrimBar.getX();
        }

        Util.Rect tF = null;
        if (leftTransitionBar!=null || rightTransitionBar!=null) {
            f = editingSegmentView.frame();
            tF = editingSegmentView.transitionViewFrame(editingSegmentView.getTransitionId());
            lastLeftX = leftTransitionBar.getX();
            lastRightX= rightTransitionBar.getX();
        }

        Util.Rect newFrame = _newTrackViewFrame(scale, totalDuration);
        for (TrackView track : tracks) {
            // One frame object is reused for every track, with only its top replaced, so all
            // tracks share the same left and width.
            newFrame.top = track.frameTop();
            track.setFrame(newFrame);
            if (scaleChanged) {
                track.updateSegmentsWithScale(scale, false);
            }
        }

        //还原当前状态
        if (leftTrimBar != null || rightTrimBar != null) {
            Util.Rect ef = editingSegmentView.frame();
            leftTrimBar.setX(ef.left-f.left+lastLeftX);
            rightTrimBar.setX(ef.left+ef.width-(f.left+f.width)+lastRightX);
        }
        if (leftTransitionBar!= null || rightTransitionBar!=null) {
            Util.Rect ef = editingSegmentView.frame();
            Util.Rect newTrans = editingSegmentView.transitionViewFrame(editingSegmentView.getTransitionId());
            // The left transition bar moves with the segment's left shift plus the transition's
            // own shift inside the segment; the right bar is then placed one new transition width
            // further on.
            leftTransitionBar.setX(ef.left-f.left+lastLeftX+(newTrans.left-tF.left));
            rightTransitionBar.setX(leftTransitionBar.getX() + newTrans.width);
        }

        _updateEmptyPlaceholder();

        // Stored last, because scaleChanged above compares against the previous value.
        this.scale = scale;
    }

    /**
     * Reorders the list when a dragged track is dropped on a different track, shifts the tracks in
     * between by one track height, and renumbers tags 1..n. Returns false when there is no target
     * or the target is the dragged track, and then nothing changes.
     */
    boolean _moveTrackToTrack(TrackView trackView, TrackView toTrackView) {
        boolean result = false;
        if (toTrackView != null && trackView!=toTrackView) {
            // Tags are read before the renumbering below, so they still describe positions before
            // the move.
            int fromTag = (int)trackView.getTag();
            int toTag = (int)toTrackView.getTag();

            float offset = trackView.frame().height;
            // For an empty target, the dragged track is reinserted just before the list's last
            // entry. Every track with a tag at or above fromTag, except the target, moves up one
            // height. Example: tags 1 to 4 with 4 empty and track 2 dragged give order 1, 3, 2, 4,
            // and tracks 2 and 3 move up.
            if (toTrackView.segmentCount() <= 0) {
                tracks.remove(trackView);
                tracks.add(tracks.size()-1, trackView);

                for (int i=0; i<tracks.size(); i++) {
                    TrackView track = tracks.get(i);
                    if ((int)track.getTag()>=fromTag && track != toTrackView) {
                        if (Util.isAnimationEnabled()) {
                            animatingTrackView++;
                            track.animate().yBy(-offset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animatingTrackView--;
                                }
                            });
                        } else {
                            track.setY(track.getY() - offset);
                        }
                    }
                }
            } else {
                int index = tracks.indexOf(toTrackView);
                // For a downward move, index was taken before the removal, so index-1 lands just
                // above the target. Tracks tagged from fromTag up to but not including toTag move
                // up. Example: dragging 1 onto 3 among 1 to 4 gives 2, 1, 3, 4.
                if (toTag > fromTag) {
                    tracks.remove(trackView);
                    tracks.add(index-1, trackView);
                    for (int i=0; i<tracks.size(); i++) {
                        TrackView track = tracks.get(i);
                        int tag = (int)track.getTag();
                        if (tag>=fromTag && tag<toTag) {
                            if (Util.isAnimationEnabled()) {
                                animatingTrackView++;
                                track.animate().yBy(-offset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animatingTrackView--;
                                    }
                                });
                            } else {
                                track.setY(track.getY() - offset);
                            }
                        }
                    }
                } else {
                    // For an upward move, the dragged track takes the target's index and tracks
                    // tagged from toTag up to but not including fromTag move down. Example:
                    // dragging 3 onto 1 gives 3, 1, 2, 4.
                    tracks.remove(trackView);
                    tracks.add(index, trackView);
                    for (int i=0; i<tracks.size(); i++) {
                        TrackView track = tracks.get(i);
                        int tag = (int)track.getTag();
                        if (tag>=toTag && tag<fromTag) {
                            if (Util.isAnimationEnabled()) {
                                animatingTrackView++;
                                track.animate().yBy(offset).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animatingTrackView--;
                                    }
                                });
                            } else {
                                track.setY(track.getY() + offset);
                            }
                        }
                    }
                }
            }

            // Tags are renumbered to match the new list order, which keeps trackByTag and the
            // range checks above valid for the next drag.
            for (int i=0; i<tracks.size(); i++) {
                TrackView t = tracks.get(i);
                t.setTag(i+1);
            }

            result = true;
        }

        return result;
    }

    public void setListener(EditAreaScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the listener makes the fling poll and the delayed removal of the elimination
        // image skip their listener work after detach.
        setListener(null);
    }

    /**
     * Width comes from the first track's measured width, or 0 without tracks; height counts only
     * the tracks, not the placeholder.
     */
    Util.Size getContentSize() {
        int width = 0;
        TrackView tv = firstTrack();
        if (tv != null) {
            width = tv.getMeasuredWidth();
        }

        int height = (int)(Segment.segmentHeight() * tracks.size());
        return new Util.Size(width, height);
    }

    // region SegmentViewStateObserver
    @Override
    public View segmentViewGetRootView(SegmentView segmentView) {
        return listener.editAreaScrollViewGetRootView();
    }

    /**
     * When a segment enters editing, any segment already editing is finished first, marked as
     * immediate. A vertical offset for the new trim bars is then chosen: 0 when both are on the
     * first track, the move-down dimension when only the new one is (and the tracks move down),
     * and its negative when only the old one was, matching the upward shift made when the old
     * segment finishes. When a segment leaves editing, the listener is told, tracks move back up
     * if it was on the first track, trim bars hide, and its transition selection is cleared.
     */
    @Override
    public void segmentViewEditingStateChanged(SegmentView segmentView, boolean isEditing) {
        if (isEditing) {
            boolean onFirstTrack = false;
            if (editingSegmentView != null && editingSegmentView.getParent() != null) {
                onFirstTrack = editingSegmentView.getParent().equals(firstTrack());
                finishEditingImmediately = true;
                editingSegmentView.setEditing(false);
            }

            listener.editAreaScrollViewDidEnterEditingSegment(segmentView.getSegment());

            int offset = 0;
            if (segmentView.getParent().equals(firstTrack())) {
                if (onFirstTrack) {
                    offset = 0;
                } else {
                    offset = getContext().getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset);
                }
                _moveDownTracksByOffset(offset);
            } else if (onFirstTrack) {
                offset = getContext().getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset) * -1;
            }

            _showTrimBarsOnSegment(segmentView, offset);
            editingSegmentView = segmentView;
            // Raised within its track so its trim state draws above neighbouring segments.
            editingSegmentView.getParent().bringChildToFront(editingSegmentView);
        } else {
            if (finishEditingImmediately) {
                listener.editAreaScrollViewDidFinishEditingSegmentImmediately(segmentView.getSegment());
            } else {
                listener.editAreaScrollViewDidFinishEditingSegment(segmentView.getSegment());
            }
            finishEditingImmediately = false;
            // Undoes the move-down made when a segment on the first track began editing.
            if (segmentView.getParent().equals(firstTrack())) {
                int offset = getContext().getResources().getDimensionPixelOffset(R.dimen.main_edit_area_editing_move_down_tracks_offset) * -1;
                _moveDownTracksByOffset(offset);
            }
            _hideTrimBars();

            // Clears the selected transition before the reference is dropped, so a transition does
            // not stay selected on a segment that is no longer edited.
            if (editingSegmentView.getTransitionId() > 0) {
                editingSegmentView.setTransitionId(0);
            }
            editingSegmentView = null;
        }
    }

    /**
     * Lets a segment view tell whether a touch belongs to a trim bar, which this view then handles
     * in _handleTrimBarTouchEvent.
     */
    @Override
    public boolean segmentViewIsTouchOnLeftRightTrimBar(SegmentView segmentView, MotionEvent event) {
        if (leftTrimBar!=null && Util.isTouchPointInView(leftTrimBar, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
            return true;
        } else if (rightTrimBar!=null && Util.isTouchPointInView(rightTrimBar, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean segmentViewIsTouchOnLeftRightTransitionBar(SegmentView segmentView, MotionEvent event) {
        // While a transition is being dragged, touches are never claimed for the transition bars,
        // so the segment keeps the gesture.
        if (getSegmentViewDraggingTransition() != null) {
            return false;
        } else if (leftTransitionBar != null && Util.isTouchPointInView(leftTransitionBar, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
            return true;
        } else if (rightTransitionBar!=null && Util.isTouchPointInView(rightTransitionBar, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean segmentViewIsUserInteractionEnabled(SegmentView segmentView) {
        return userInteractionEnabled;
    }

    /**
     * A transition id greater than 0 selects that transition and shows its bars; 0 means the
     * selection ended.
     */
    @Override
    public void segmentViewTransitionIdChanged(SegmentView segmentView, int transitionId) {
        if (transitionId > 0) {
            listener.editAreaScrollViewDidEnterEditingTransition(segmentView.getSegment(), transitionId);
            _showTransitionBarsOnTransition(segmentView, transitionId);
        } else {
            listener.editAreaScrollViewDidFinishEditingTransition(segmentView.getSegment());
            _hideTransitionBars();
        }
    }

    /**
     * The operation code is 0 for end, 1 for begin and greater than 1 for moving. Example: the
     * sequence 1, 2, 2, 0 reports begin, sets transitionMoved, and on 0 reloads the preview and
     * reports moved = true. The sequence 1, 0 reports moved = false with no reload.
     */
    @Override
    public void segmentViewDraggingTransitionChanged(SegmentView segmentView, int operation) {
        if (operation == 0) {//end
            if (editingSegmentView != null) {
                if (transitionMoved) {
                    listener.editAreaScrollViewReloadPreviewForTransition(editingSegmentView.getTransitionId(), false);
                }
                listener.editAreaScrollViewEndMoveTransition(editingSegmentView.getTransitionId(), false, transitionMoved);
            }
            segmentViewDraggingTransition = null;
            transitionMoved = false;
        } else {//begin or moving
            // The bars are realigned on every begin or move so they follow the transition view.
            _updateTransitionBars();

            segmentViewDraggingTransition = segmentView;
            transitionMoved = operation>1;
            if (operation == 1) {
                listener.editAreaScrollViewBeginMoveTransition(editingSegmentView.getTransitionId(), false);
            }
        }
    }

    /**
     * On start, the segment becomes the touch target and the operation overlay appears. On end,
     * the last value of draggingOperation decides between copy, delete with an elimination
     * animation at the trash button, or a move to the last target track found while dragging.
     */
    @Override
    public void segmentViewDraggingStateChanged(SegmentView segmentView, boolean dragging) {
        if (dragging) {
            draggingSegmentView = segmentView;

            listener.editAreaScrollViewBeginDraggingSegment();

            _displaySegmentDraggingOperationView();
        } else {
            draggingSegmentView = null;

            // The overlay is cleared below, so a second end notification in a row finds it null
            // and repeats none of the work.
            if (segmentDraggingOperationView != null) {
                listener.editAreaScrollViewEndDraggingSegment();

                // Read before hiding, because _hideSegmentDraggingOperationView drops the overlay
                // reference.
                Util.Point trashPoint = segmentDraggingOperationView.getTrashPointFromParentView();
                _hideSegmentDraggingOperationView();

                for (TrackView t : tracks) {
                    t.hideSegmentDraggingFrameAtTime();
                }

                draggingStickOnLeft = false;
                draggingStickOnRight= false;
                // 1: copy, 2: delete, otherwise move to the target track
                if (draggingOperation == 1) {
                    _copySegment(segmentView.getSegment());
                } else if (draggingOperation == 2) {
                    _removeSegment(segmentView.getSegment());
                    _showEliminateAnimationAtPoint(trashPoint);
                } else {
                    if (draggingTargetTrackView != null) {
                        _moveSegmentToTrack(segmentView.getSegment(), draggingTargetTrackView, draggingTargetStartTime);
                    }
                }

                draggingOperation = 0;
                draggingTargetTrackView = null;
                draggingTargetStartTime = 0;
            }
        }
    }

    /**
     * x and y are screen coordinates, as the comparison with getLocationOnScreen shows. The
     * proposed start time is the dragged segment's left edge in the container converted to seconds
     * and floored at 0. Example: a left of 230 with ruler start 30 and 100 px per second gives 2.0
     * s.
     */
    @Override
    public void segmentViewDraggingMoving(SegmentView segmentView, float x, float y) {
        draggingOperation = segmentDraggingOperationView.checkXYOnOperationButton(x, y) + 1;
        segmentView.setDraggingOperation(draggingOperation);

        Util.Rect maskRect = Util.convertRect(segmentView.bounds(), segmentView, container);
        float start = maskRect.left - RulerView.DEFAULT_RULER_START_POSITION;
        start /= (scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);
        start = Math.max(0, start);

        float totalDuration = segmentView.getSegment().rangeDuration();

        draggingTargetTrackView = null;
        draggingTargetStartTime = 0;
        // A track qualifies when the finger is over it, its type matches or it is empty, and the
        // movie limit allows the drop. The loop does not stop at a match, so if several tracks
        // qualify, the last one becomes the target and the others hide their frames.
        for (TrackView t : tracks) {
            if (Util.isTouchPointInView(t, x, y, 0, 0, 0, 0) && (segmentView.getSegment().type().equals(t.getType()) || t.segmentCount() <= 0) && _checkCanDragSegmentToMovieTrack(segmentView, t)) {
                start = t.showSegmentDraggingFrameOfSegment(segmentView.getSegment(), start, totalDuration);
                draggingTargetTrackView = t;
                draggingTargetStartTime = start;
                // no operation button under the finger: show it as a move
                if (draggingOperation == 0) {
                    segmentView.setDraggingOperation(3);
                }
            } else {
                t.hideSegmentDraggingFrameAtTime();
            }
        }

        int[] loc = new int[2];
        this.getLocationOnScreen(loc);

        // The edge zones sit the ruler start distance inside the view's screen edges. Only
        // entering a zone resets the acceleration and starts the loop, after 500 ms, so staying in
        // a zone does not start extra loops.
        if (x - (loc[0] + RulerView.DEFAULT_RULER_START_POSITION) < 0) {
            boolean sticking = draggingStickOnLeft;
            draggingStickOnLeft = true;
            if (!sticking) {
                draggingSegmentAcceleration = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingStickOnLeftRight();
                    }
                }, 500);
            }
        } else {
            draggingStickOnLeft = false;
        }

        if (x > loc[0] + getMeasuredWidth() - RulerView.DEFAULT_RULER_START_POSITION) {
            boolean sticking = draggingStickOnRight;
            draggingStickOnRight = true;
            if (!sticking) {
                draggingSegmentAcceleration = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingStickOnLeftRight();
                    }
                }, 500);
            }
        } else {
            draggingStickOnRight = false;
        }
    }

    SegmentView getDraggingSegmentView() {
        return draggingSegmentView;
    }
    TrackView getDraggingTrackView() {
        return draggingTrackView;
    }

    /**
     * Vertical auto-scroll for track drags, reusing the left flag for the top edge and the right
     * flag for the bottom. It moves 20 px per 50 ms tick, never above 0 and never past the
     * placeholder's y minus the view height.
     */
    void _doWhenDraggingTrackStickOnTopBottom() {
        if (draggingStickOnLeft) {
            int y = getScrollY() - 20;
            if (y < 0) {
                y = 0;
            }
            setScrollY(y);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingTrackStickOnTopBottom();
                }
            }, 50);
        } else if (draggingStickOnRight) {
            int y = getScrollY() + 20;
            int max = (int)(emptyPlaceholder.getY());
            if (y > max - getMeasuredHeight()) {
                y = max - getMeasuredHeight();
            }
            setScrollY(y);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _doWhenDraggingTrackStickOnTopBottom();
                }
            }, 50);
        }
    }

    @Override
    public void trackViewDraggingStateChanged(TrackView trackView, boolean dragging) {
        // Dropping calls _moveTrackToTrack with the last target seen while moving; the result
        // tells the listener whether the order changed.
        if (dragging) {
            draggingTrackView = trackView;
            if (listener!=null) listener.editAreaScrollViewBeginDraggingTrackView(trackView);
        } else {
            draggingTrackView = null;
            _hideTrackViewDraggingFrame();
            draggingStickOnLeft =false;
            draggingStickOnRight=false;
            boolean moved = _moveTrackToTrack(trackView, draggingTargetTrackView);
            if (listener != null) listener.editAreaScrollViewEndDraggingTrackView(trackView, moved);
            draggingTargetTrackView = null;
        }
    }

    /**
     * Converts the screen point into container coordinates and hit-tests each track at its current
     * position. The dragged track is tested at its pre-drag frame, so dropping it back in place
     * makes it its own target and no move happens. The first match wins, and the highlight frame
     * is rebuilt only when the target changes.
     */
    @Override
    public void trackViewDraggingMoving(TrackView trackView, float x, float y) {
        int[] loc = new int[2];
        container.getLocationOnScreen(loc);
        Util.Point pt = new Util.Point(x - loc[0], y - loc[1]);
        TrackView target = null;
        for (TrackView t : tracks) {
            Util.Rect frame = t.frame();
            frame.left = t.getX();
            frame.top = t.getY();
            if (t == trackView) {
                frame = trackView.frameBeforeDragging();
            }
            if (frame.containsPoint(pt)) {
                target = t;
                break;
            }
        }

        if (target != null) {
            if (target != draggingTargetTrackView) {
                _showTrackViewDraggingFrameOfTrackView(target);
            }

        } else {
            _hideTrackViewDraggingFrame();
        }
        draggingTargetTrackView = target;
        trackView.setDraggingTargetTrackView(draggingTargetTrackView);

        this.getLocationOnScreen(loc);
        // The top zone begins 20 dp below the view's screen top and the bottom zone 40 dp above
        // its bottom; as with segments, only entering a zone schedules the loop after 500 ms.
        if (y - (loc[1] + Util.dip2px(getContext(), 20)) < 0) {
            boolean sticking = draggingStickOnLeft;
            draggingStickOnLeft = true;
            if (!sticking) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingTrackStickOnTopBottom();
                    }
                }, 500);
            }
        } else {
            draggingStickOnLeft = false;
        }

        if (y > loc[1] + getMeasuredHeight() - Util.dip2px(getContext(), 40)) {
            boolean sticking = draggingStickOnRight;
            draggingStickOnRight = true;
            if (!sticking) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doWhenDraggingTrackStickOnTopBottom();
                    }
                }, 500);
            }
        } else {
            draggingStickOnRight = false;
        }
    }

    @Override
    public View trackViewGetRootView(TrackView trackView) {
        return listener.editAreaScrollViewGetRootView();
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.editAreaScrollViewDidScroll(l, t);
        }
    }

    // endregion

    // region OnScaleGestureListener
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false keeps the detector accumulating, so each factor passed to the listener
        // is relative to the span at the start of the pinch rather than to the previous event.
        listener.editAreaScrollViewScaleChanged(detector.getScaleFactor());
        pinchScaling = true;
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        listener.editAreaScrollViewScaleEnd();
        pinchScaling = false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale events for this gesture.
        listener.editAreaScrollViewScaleBegan();
        return true;
    }
    //endregion

    public SegmentView getEditingSegmentView() {
        return editingSegmentView;
    }

    SegmentView getSegmentViewDraggingTransition() {
        return segmentViewDraggingTransition;
    }

    public View leftTransitionBarView() {
        return leftTransitionBar;
    }

    public View rightTransitionBarView() {
        return rightTransitionBar;
    }

    /**
     * Puts each trim bar's center on the segment's range start and end times. Example: range 2 to
     * 5 s, ruler start 30, 50 px per second at scale 1 and a 20 px bar give a left x of 30+100-10
     * = 120 and a right x of 30+250-10 = 270.
     */
    public void updateTrimBarsOnEditingSegment() {
        if (leftTrimBar!=null) {
            float x = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * editingSegmentView.getSegment().rangeStart();
            x = x - leftTrimBar.getMeasuredWidth()/2;
            leftTrimBar.setX(x);
        }
        if (rightTrimBar != null) {
            float x = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * (editingSegmentView.getSegment().rangeStart() + editingSegmentView.getSegment().rangeDuration());
            x = x - rightTrimBar.getMeasuredWidth()/2;
            rightTrimBar.setX(x);
        }
    }

    public void showEliminateAnimationAtPoint(Util.Point point) {
        _showEliminateAnimationAtPoint(point);
    }

    /**
     * Plays a 40 dp frame animation centered on point in the listener's root view. It is removed
     * after the sum of all frame durations, for example 5 frames of 60 ms make 300 ms, and the
     * removal is skipped if the listener has been cleared by then.
     */
    void _showEliminateAnimationAtPoint(Util.Point point) {
        final float size = Util.dip2px(getContext(), 40);
        final ImageView imageView = new ImageView(getContext());
        imageView.setBackgroundResource(R.drawable.eliminate_animation);
        ViewGroup root = (ViewGroup) listener.editAreaScrollViewGetRootView();
        root.addView(imageView);
        imageView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(point.x-size/2, point.y-size/2, size, size)));

        AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();

        int duration = 0;
        for (int i=0; i<frameAnimation.getNumberOfFrames(); i++) {
            duration += frameAnimation.getDuration(i);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    ViewGroup root = (ViewGroup) listener.editAreaScrollViewGetRootView();
                    root.removeView(imageView);
                }
            }
        }, duration);
    }

    /**
     * Callbacks through which this view reports scrolling, zoom, editing, trimming and drag
     * results, and obtains the root view that hosts overlays and dragged views.
     */
    interface EditAreaScrollViewListener {
        void editAreaScrollViewDidScroll(int x, int y);
        void editAreaScrollViewEndDraggingTrackView(TrackView trackView, boolean moved);
        void editAreaScrollViewBeginDraggingTrackView(TrackView trackView);
        void editAreaScrollViewDidEnterEditingSegment(Segment segment);
        void editAreaScrollViewDidFinishEditingSegment(Segment segment);
        void editAreaScrollViewDidFinishEditingSegmentImmediately(Segment segment);
        void editAreaScrollViewScaleBegan();
        /**
         * This class ignores the returned value; only the call with the scale factor matters here.
         */
        float editAreaScrollViewScaleChanged(float scaleFactor);
        void editAreaScrollViewScaleEnd();
        void editAreaScrollViewWillBeginDragging();
        void editAreaScrollViewDragging();
        void editAreaScrollViewWillEndDragging();
        void editAreaScrollViewRemoveSegment(Segment segment);
        void editAreaScrollViewMoveSegmentToTrack(Segment segment, TrackView track, float start);
        void editAreaScrollViewCopySegment(Segment segment);
        void editAreaScrollViewGrabSegmentScreen(Segment segment);
        View editAreaScrollViewGetRootView();
        void editAreaScrollViewBeginDraggingSegment();
        void editAreaScrollViewEndDraggingSegment();
        void editAreaScrollViewBeginTrimTransition(int transitionId, boolean leftSide);
        void editAreaScrollViewEndTrimTransition(int transitionId, boolean leftSide, boolean rangeDragged);
        void editAreaScrollViewReloadPreviewForTransition(int transitionId, boolean leftSide);
        void editAreaScrollViewDidTransitionRangeChange(int transitionId);
        void editAreaScrollViewTappedOnTransitionBar(int transitionId, boolean leftSide);
        void editAreaScrollViewSeekToTime(float time);
        void editAreaScrollViewSeekToTransitoin(int transitionId, boolean leftSide);
        void editAreaScrollViewBeginMoveTransition(int transitionId, boolean leftSide);
        void editAreaScrollViewEndMoveTransition(int transitionId, boolean leftSide, boolean moved);
        void editAreaScrollViewBeginTrimSegment(Segment segment);
        void editAreaScrollViewReloadPreviewForSegment(Segment segment, boolean left);
        void editAreaScrollViewSplitSegment(Segment segment);
        void editAreaScrollViewDidEnterEditingTransition(Segment segment, int transitionId);
        void editAreaScrollViewDidFinishEditingTransition(Segment segment);
    }
}
