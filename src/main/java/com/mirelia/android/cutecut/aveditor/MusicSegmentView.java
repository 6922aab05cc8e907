/*
 * Shows a music segment on the timeline and, while the segment is being edited, adds a sibling
 * background view that spans the whole loaded asset rather than just the trimmed range.
 * `setEditing` creates that view, fades it in, and later fades and removes it.
 * `updateSegmentWithScale` keeps its frame in step with zoom changes. Both use `_frameWithScale`,
 * which turns the segment's times into ruler pixels.
 */
package com.mirelia.android.cutecut.aveditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.RulerView;
import com.mirelia.android.cutecut.Util;

public class MusicSegmentView extends SegmentView {

    private SegmentEditingStateBackgroundView editingStateBackgroundView;

    public MusicSegmentView(Context context) {
        super(context);
    }

    public MusicSegmentView(Context context, Util.Rect frame) {
        super(context, frame);
    }

    public MusicSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The frame covers the full asset. Its x is moved back by trimStart so that it begins where
     * the asset starts. For example, with scale 1, S pixels per second, rangeStart 10, trimStart 2
     * and duration 30, x is the ruler start plus 8S and the width is 30S.
     */
    Util.Rect _frameWithScale(float scale) {
        Util.Rect result;
        if (segment == null) {
            //SegmentView is initialized with default constructor, this is to make default size for UI design
            result = new Util.Rect();
        } else {
            MusicSegment musicSegment = (MusicSegment) segment;
            float width = scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * musicSegment.duration();
            float x = RulerView.DEFAULT_RULER_START_POSITION + scale * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * (musicSegment.rangeStart() - musicSegment.trimStart());
            float y = 0;
            result = new Util.Rect(x, y, width, frameHeight());
        }

        return result;
    }

    @Override
    public void setEditing(boolean enable) {
        super.setEditing(enable);

        // This needs a parent ViewGroup when enabling, because the background is added to it as a
        // sibling.
        Util.Rect frame = _frameWithScale(scale);
        if (enable) {
            editingStateBackgroundView = new SegmentEditingStateBackgroundView(getContext(), segment, scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(frame));
            editingStateBackgroundView.setBackgroundColor(getBackgroundColor());
            editingStateBackgroundView.setAlpha(0.0f);

            ((ViewGroup) getParent()).addView(editingStateBackgroundView);
            // `addView` puts the new background above this view. Bringing this view to the front
            // keeps the segment drawn over its background.
            getParent().bringChildToFront(this);

            editingStateBackgroundView.animate().alpha(1.0f).setDuration(200);
        } else if (editingStateBackgroundView != null) {
            // Removal waits for the fade to finish. It only happens if this view is still
            // attached, and takes the faded view, not one a new editing has added since.
            final SegmentEditingStateBackgroundView fadingView = editingStateBackgroundView;
            editingStateBackgroundView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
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

    @Override
    public void updateSegmentWithScale(float _scale, boolean animation) {

        super.updateSegmentWithScale(_scale, animation);

        // This only applies while the editing background exists. It gets the new scale for
        // drawing, and new layout params so that it is laid out again at the new size.
        if (editingStateBackgroundView != null) {
            Util.Rect newFrame = _frameWithScale(_scale);
            editingStateBackgroundView.setScale(_scale);
            editingStateBackgroundView.setLayoutParams(Util.layoutParamsByFrame(newFrame));
        }
    }

}
