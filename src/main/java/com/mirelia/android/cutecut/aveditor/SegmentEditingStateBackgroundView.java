/*
 * Draws the editing-state background of a segment: the segment paints its image into the view's
 * measured area, then a fill colour from resources is drawn over it. The scale given at
 * construction, or later through `setScale`, turns into pixels per second for that drawing.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.RulerView;

public class SegmentEditingStateBackgroundView extends FrameLayout {

    private Segment segment;
    private RectF drawRect;
    private Paint overlayPaint;
    private float scale;

    public SegmentEditingStateBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SegmentEditingStateBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SegmentEditingStateBackgroundView(Context context, Segment _segment, float _scale) {
        super(context);

        segment = _segment;
        scale = _scale;

        init();
    }

    /**
     * `FrameLayout` skips `onDraw` by default. Clearing that flag is what makes `onDraw` run.
     */
    void init() {
        setWillNotDraw(false);

        drawRect = new RectF(0, 0, 0, 0);

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_segment_view_editing_state_background_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Left and top stay at 0, so only the far edges follow the current measured size on each
        // draw.
        drawRect.right = drawRect.left + getMeasuredWidth();
        drawRect.bottom = drawRect.top + getMeasuredHeight();

        // Pixels per second are the ruler's default per-second size times the current scale, drawn
        // at full alpha.
        segment.drawEditingStateBackgroundImage(canvas, drawRect, 0xFF, RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale);

        // The overlay is drawn last, so it tints whatever the segment drew beneath it.
        canvas.drawRect(drawRect, overlayPaint);
    }

    public void setScale(float _scale) {
        scale = _scale;
    }
}
