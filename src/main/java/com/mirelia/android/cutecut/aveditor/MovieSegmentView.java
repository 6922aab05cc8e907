/*
 * Timeline view of a movie segment, framed from the clip's position so that it covers the whole
 * asset rather than just the trimmed range. While editing, it adds a background view to its
 * parent, beneath itself, that shows the full thumbnail strip. It fades that background in and out
 * and resizes it whenever the scale changes.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

public class MovieSegmentView extends SegmentView {

    private SegmentEditingStateBackgroundView editingStateBackgroundView;

    public MovieSegmentView(Context context) {
        super(context);
    }

    public MovieSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MovieSegmentView(Context context, Util.Rect frame) {
        super(context, frame);
    }

    /**
     * The frame starts where asset time 0 would sit, at rangeStart - trimStart, and spans
     * duration(); for example, rangeStart 10 and trimStart 2 start it at second 8 of the ruler.
     * Without a segment it returns an empty rect.
     */
    Util.Rect _frameWithScale(float scale) {
        if (segment == null) {
            return new Util.Rect();
        } else {
            MovieSegment movieSegment = (MovieSegment) segment;
            float x = RulerView.DEFAULT_RULER_START_POSITION + RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * (movieSegment.rangeStart() - movieSegment.trimStart());
            float width = RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale * movieSegment.duration();
            return new Util.Rect(x, 0.0f, width, frameHeight());
        }
    }

    /**
     * Editing State
     */
    @Override
    public void setEditing(boolean editing) {
        super.setEditing(editing);

        Util.Rect mf = _frameWithScale(scale);
        if (editing) {
            // The background gets the whole-asset frame, starts transparent and is added to the
            // parent. Bringing this view to the front keeps the segment above it, and then the
            // background fades in over 200 ms.
            editingStateBackgroundView = new SegmentEditingStateBackgroundView(getContext(), segment, scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(mf));
            editingStateBackgroundView.setAlpha(0.0f);

            ((ViewGroup) getParent()).addView(editingStateBackgroundView);
            ((ViewGroup) getParent()).bringChildToFront(this);

            editingStateBackgroundView.animate().alpha(1.0f).setDuration(200);
        } else {
            if (editingStateBackgroundView != null) {
                editingStateBackgroundView.animate().alpha(0.0f).setDuration(200);
                // Removal waits for the fade-out and takes the faded view, not one a new editing
                // has added since. The parent may already be gone by the time the animation ends.
                final SegmentEditingStateBackgroundView fadingView = editingStateBackgroundView;
                editingStateBackgroundView.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getParent() != null) {
                            ((ViewGroup) getParent()).removeView(fadingView);
                        }

                        if (editingStateBackgroundView == fadingView) {
                            editingStateBackgroundView = null;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateSegmentWithScale(float scale, boolean animation) {
        super.updateSegmentWithScale(scale, animation);

        // Keeps an active background's scale and frame in step with the segment's new scale.
        if (editingStateBackgroundView != null) {
            Util.Rect mf = _frameWithScale(scale);
            editingStateBackgroundView.setScale(scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(mf));
        }
    }
}
