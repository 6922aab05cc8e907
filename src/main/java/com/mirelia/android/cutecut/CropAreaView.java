/*
 * Draws a rule-of-thirds grid: an outline rectangle plus two horizontal and two vertical lines
 * that split the view into nine parts. Every constructor calls init, which enables drawing and
 * creates a plain stroke paint. The frame-and-colour constructor then replaces that paint with a 1
 * dp, half-transparent coloured one and sizes the view from the given frame.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CropAreaView extends FrameLayout {

    private Paint paint;

    public CropAreaView(Context context) {
        super(context);
        this.init();
    }

    public CropAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public CropAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public CropAreaView(Context context, Util.Rect frame, int color) {
        super(context);

        this.init();

        this.setLayoutParams(Util.layoutParamsByFrame(frame));

        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dip2px(context, 1.0f));
        // 0x80 is 128 of 255, about half opacity. This must come after setColor, because setColor
        // also sets alpha from the colour.
        paint.setAlpha(0x80);
    }

    void init() {
        // A FrameLayout skips onDraw by default, and clearing this flag lets the grid be drawn.
        this.setWillNotDraw(false);
        // A view built without a colour draws its grid in the default colour.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw a rectangle
        canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), paint);

        // Draw middle two hoz lines
        canvas.drawLine(0, this.getMeasuredHeight()/3, this.getMeasuredWidth(), this.getMeasuredHeight()/3, paint);
        // Integer division places the lines, so a height of 100 puts them at 33 and 66.
        canvas.drawLine(0, this.getMeasuredHeight()*2/3, this.getMeasuredWidth(), this.getMeasuredHeight()*2/3, paint);

        // Draw mid two ver lines
        canvas.drawLine(this.getMeasuredWidth()/3, 0, this.getMeasuredWidth()/3, this.getMeasuredHeight(), paint);
        canvas.drawLine(this.getMeasuredWidth()*2/3, 0, this.getMeasuredWidth()*2/3, this.getMeasuredHeight(), paint);
    }
}
