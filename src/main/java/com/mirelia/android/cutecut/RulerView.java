/*
 * Draws a time ruler with one tick per second, spaced DEFAULT_RULER_SIZE_FOR_ONE_SECOND times
 * scale pixels apart from DEFAULT_RULER_START_POSITION, and a long tick with an m:ss label every
 * fifth second. The two static sizes are read from resources in init, so all instances share them
 * and they stay zero until the first RulerView is built. The static width helpers turn a duration
 * and scale into pixels for callers that size or scroll the ruler. updateRuler changes the scale
 * and redraws.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class RulerView extends View {
    /**
     * Pixels per second at scale 1, rewritten by each instance's init.
     */
    public static float DEFAULT_RULER_SIZE_FOR_ONE_SECOND;
    public static float DEFAULT_RULER_START_POSITION;

    private Paint textPaint;
    private Paint linePaint;
    private Paint linePaint2;
    private Paint shadowLinePaint;
    private Paint shadowLinePaint2;
    private float lineOffset;
    private float lineOffset2;
    private float shadowOffset;
    private float textXOffset;
    private float textYOffset;
    private float scale;
    private float thresholdValue;

    public RulerView(Context context) {
        super(context);
        init();
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Pixel x at which the time duration seconds falls at the given scale.
     */
    public static float actualWidthWithDuration(float scale, float duration) {
        return (DEFAULT_RULER_SIZE_FOR_ONE_SECOND * duration * scale + DEFAULT_RULER_START_POSITION);
    }

    /**
     * Pads the duration by 62 seconds, plus 20/scale seconds below scale 1, so the ruler runs past
     * the end. Example: with 50 px per second and a 20 px start, 10 s at scale 0.5 gives d = 72 +
     * 40 = 112 and a width of 50 × 112 × 0.5 + 20 = 2820.
     */
    public static float rulerWidthWithDuration(float scale, float duration) {
        float d = (float) (duration + 60.0 + 2);
        if (scale < 1.0) d += 20.0 / scale;
        return (DEFAULT_RULER_SIZE_FOR_ONE_SECOND * d * scale + DEFAULT_RULER_START_POSITION);
    }

    void init() {
        scale = 1.0f;
        DEFAULT_RULER_START_POSITION = this.getResources().getDimensionPixelSize(R.dimen.main_ruler_default_start_position);
        DEFAULT_RULER_SIZE_FOR_ONE_SECOND = this.getResources().getDimensionPixelSize(R.dimen.main_ruler_default_size_for_one_second);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(this.getResources().getDimensionPixelSize(R.dimen.main_ruler_text_size));
        textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_ruler_text_color));
        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_ruler_line_color));
        linePaint.setStrokeWidth(Util.dip2px(
                this.getContext(),
                1
        ));
        linePaint2 = new Paint();
        linePaint2.setColor(ContextCompat.getColor(this.getContext(), R.color.main_ruler_line_color));
        linePaint2.setStrokeWidth(Util.dip2px(
                this.getContext(),
                2
        ));
        shadowLinePaint = new Paint();
        shadowLinePaint.setColor(ContextCompat.getColor(this.getContext(), R.color.main_ruler_line_shadow_color));
        shadowLinePaint.setStrokeWidth(Util.dip2px(
                this.getContext(),
                1
        ));
        shadowLinePaint2 = new Paint();
        shadowLinePaint2.setColor(ContextCompat.getColor(this.getContext(), R.color.main_ruler_line_shadow_color));
        shadowLinePaint2.setStrokeWidth(Util.dip2px(
                this.getContext(),
                2
        ));
        lineOffset = Util.dip2px(getContext(), 4);
        lineOffset2 = Util.dip2px(getContext(), 5);
        textXOffset = Util.dip2px(getContext(), 4);
        textYOffset = Util.dip2px(getContext(), 4);
        shadowOffset = Util.dip2px(getContext(), 0.5f);
        // When Util.isPad reports true, major ticks are longer and labels sit lower.
        if (Util.isPad(getContext())) {
            lineOffset2 = Util.dip2px(getContext(), 6);
            textYOffset = Util.dip2px(getContext(), 5);
        }
        // If ticks are spaced closer than this, only every second tick is drawn.
        thresholdValue = Util.dip2px(getContext(), 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        float rulerWidth = DEFAULT_RULER_SIZE_FOR_ONE_SECOND * scale;

        float currentX = 0;
        float currentY = height;
        float currentX2 = 0;
        float currentY2 = 0;

        // The first tick index is truncated toward zero. Example: with a 120 px start and 50 px
        // spacing, -2.4 becomes -2, whose tick lies at x 20.
        int startTime = (int)((currentX - DEFAULT_RULER_START_POSITION) / rulerWidth);
        // In sparse mode ticks step by two, so the start is made even; a negative odd index still
        // gives a nonzero remainder here.
        if (rulerWidth < thresholdValue && startTime % 2 != 0) startTime--;

        String timeText;

        while (true) {
            currentX = startTime * rulerWidth + DEFAULT_RULER_START_POSITION;
            currentY = height;
            // Major ticks run from the bottom nearly to the top, and minor ones from the bottom to
            // just below the middle.
            boolean showText = startTime % 5 == 0;
            if (showText) {
                currentX2 = currentX;
                currentY2 = lineOffset2;
            } else {
                currentX2 = currentX;
                currentY2 = height / 2 + lineOffset;
            }
            if (rulerWidth >= thresholdValue || startTime % 2 == 0) {
                // The shadow is drawn first, shifted right by shadowOffset, so the main line
                // covers it.
                canvas.drawLine(currentX + shadowOffset, currentY, currentX2 + shadowOffset, currentY2, showText ? shadowLinePaint2 : shadowLinePaint);
                canvas.drawLine(currentX, currentY, currentX2, currentY2, showText ? linePaint2 : linePaint);
            }
            // Negative indexes lie left of the start position and get no label. In sparse mode
            // only even indexes occur, so labels come every ten seconds.
            if (startTime >= 0 && startTime % 5 == 0) {
                int seconds = startTime % 60;
                int minutes = startTime / 60;
                // Example: index 125 gives "2:05".
                timeText = String.format("%d:%02d", minutes, seconds);
                canvas.drawText(timeText, currentX + textXOffset, textPaint.getTextSize() + textYOffset, textPaint);
            }
            startTime++;
            if (rulerWidth < thresholdValue) startTime++;
            // Stops after drawing the first tick at or past the right edge, so the last tick may
            // lie just outside the view.
            if (currentX < width) continue; else break;
        }
    }

    void updateRuler(float scale) {
        // The width this scale needs is set separately by RulerAreaScrollView.
        this.scale = scale;
        this.invalidate();
    }
}
