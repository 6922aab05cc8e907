/*
 * Bundles a canvas with one reusable, anti-aliased paint that has round caps and joins. Shapes
 * change its fields and paint in place, so each draw uses the last settings made. The constructor
 * alone copies color into the paint.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * What the shapes draw with: the bitmap canvas and one paint, with the current colour, line width
 * and style. Style 1 outlines a shape and style 2 fills it; clear mode makes the paint erase.
 */
public class CanvasContext {
    Canvas canvas;
    Paint paint;
    int color = Color.BLACK;
    float lineWidth = 1;
    int style = 1;

    CanvasContext(Canvas canvas) {
        this.canvas = canvas;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        setStyle(style);
    }

    void setStyle(int style) {
        this.style = style;
        // Any style other than 2 draws outlines.
        paint.setStyle(style == 2 ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    void setClear(boolean clear) {
        // CLEAR turns the drawn pixels transparent; null restores normal drawing over existing
        // pixels.
        paint.setXfermode(clear ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }
}
