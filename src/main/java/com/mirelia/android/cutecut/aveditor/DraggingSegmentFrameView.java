/*
 * A FrameLayout that draws a 3 dp stroked border just inside its bounds, in a color from
 * resources. The children draw later, over the border.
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
import com.mirelia.android.cutecut.Util;

public class DraggingSegmentFrameView extends FrameLayout {
    private RectF frameRect;
    private float lineWidth;
    private Paint strokePaint;

    public DraggingSegmentFrameView(Context context) {
        super(context);
        init();
    }

    public DraggingSegmentFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggingSegmentFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // FrameLayout skips onDraw unless told it draws, so without this no border would appear.
        setWillNotDraw(false);
        lineWidth = Util.dip2px(getContext(), 3.0f);
        frameRect = new RectF();
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(lineWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.main_track_view_dragging_segment_frame_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so each edge is inset by half the line width to keep
        // the whole line inside; a 6 px line gives a rect from 3 to width minus 3.
        frameRect.left = lineWidth / 2;
        frameRect.top = lineWidth / 2;
        frameRect.right = getMeasuredWidth() - lineWidth / 2;
        frameRect.bottom = getMeasuredHeight() - lineWidth / 2;
        canvas.drawRect(frameRect, strokePaint);
    }
}
