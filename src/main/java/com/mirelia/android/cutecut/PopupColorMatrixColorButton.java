/*
 * Button that draws a black outline, 2 dp wide, on top of its normal content; every constructor
 * routes through init, which builds the one Paint reused on each draw.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class PopupColorMatrixColorButton extends Button
{
    private Paint   framePaint;

    public PopupColorMatrixColorButton(Context context)
    {
        super(context);

        init(context);
    }

    public PopupColorMatrixColorButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public PopupColorMatrixColorButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public PopupColorMatrixColorButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context);
    }

    /**
     * Stroke width goes through Util.dip2px so the frame scales with screen density.
     */
    void init(Context context)
    {
        // paint frame
        framePaint = new Paint();

        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Util.dip2px(context, 2.0f));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn after super.onDraw so the frame sits over background and text; the stroke is
        // centred on the view edges, so only its inner half lies inside the view.
        super.onDraw(canvas);

        // black border
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), framePaint);
    }
}
