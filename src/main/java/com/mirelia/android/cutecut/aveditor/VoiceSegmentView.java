/*
 * Places a voice segment on the timeline. Its frame comes from the segment's timing, the ruler
 * constants and the current scale. While editing is on, it adds a sibling background view built
 * from the segment into the parent and fades it in over 200 ms, keeps that view's frame in step
 * with scale updates, and fades it out and removes it when editing ends.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

public class VoiceSegmentView extends SegmentView {
    private SegmentEditingStateBackgroundView editingStateBackgroundView;

    public VoiceSegmentView(Context context) {
        super(context);
    }

    public VoiceSegmentView(Context context, Util.Rect frame) {
        super(context, frame);
    }

    public VoiceSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns an empty rect when no segment is set. Otherwise the frame starts where the asset's
     * time zero would fall (rangeStart minus trimStart) and spans the full asset duration. For
     * example, rangeStart 10 and trimStart 2 place it 8 seconds of ruler pixels after the ruler
     * start, so the trimmed-off audio extends past the visible clip.
     */
    Util.Rect _frameWithScale(float scale) {
        if (segment == null) {
            return new Util.Rect();
        }

        VoiceSegment voiceSegment = (VoiceSegment) segment;

        float startAt = RulerView.DEFAULT_RULER_START_POSITION;
        startAt += scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * (voiceSegment.rangeStart() - voiceSegment.trimStart());
        float width = scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * voiceSegment.duration();

        Util.Rect frame = new Util.Rect(startAt, 0, width, frameHeight());

        return frame;
    }

    @Override
    public void setEditing(boolean editing) {
        super.setEditing(editing);

        Util.Rect frame = _frameWithScale(scale);

        if (editing) {
            // The background view is added to the parent as a sibling. bringChildToFront then puts
            // this view back on top of it, and the background fades in from alpha 0.
            editingStateBackgroundView = new SegmentEditingStateBackgroundView(getContext(), segment, scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame));
            editingStateBackgroundView.setBackgroundColor(getBackgroundColor());
            editingStateBackgroundView.setAlpha(0);
            ((ViewGroup) getParent()).addView(editingStateBackgroundView);

            getParent().bringChildToFront(this);

            editingStateBackgroundView.animate().alpha(1).setDuration(200);
        }
        else {
            if (editingStateBackgroundView != null) {
                // The faded view is removed, and the field cleared unless a new editing has set
                // it since, only once the 200 ms fade-out ends. The parent may be gone by then.
                final SegmentEditingStateBackgroundView fadingView = editingStateBackgroundView;
                editingStateBackgroundView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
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

        // Only the background view needs resizing here: its frame is recomputed so it keeps
        // matching the full asset width at the new scale.
        if (editingStateBackgroundView != null) {
            Util.Rect frame = _frameWithScale(scale);

            editingStateBackgroundView.setScale(scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame));
        }
    }
}
