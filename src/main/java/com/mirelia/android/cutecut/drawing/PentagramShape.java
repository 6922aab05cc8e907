/*
 * Drags out a five-pointed star: pt0 is the centre and pt1 is one outer tip. Touch start records
 * the centre and asks the listener to save the canvas image. Each move sets pt1 and posts a redraw
 * 10 ms later, which restores that image and draws the star again. The dirty area is a square of
 * the star's radius around the centre, united with the previous one so the old star's area is also
 * refreshed.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class PentagramShape extends Shape {
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    RectF savedRect;
    Path path = new Path();

    PentagramShape(int id, CanvasContext context, ShapeListener listener) {
        super(id, context, listener);
    }

    @Override
    void drawShape() {
        float lineWidth = context.lineWidth;
        float left, top, right, bottom;
        left = pt0.x;
        right = pt1.x;
        top = pt0.y;
        bottom = pt1.y;
        if (left > right) {
            float tmp = left; left = right; right = tmp;
        }
        if (top > bottom) {
            float tmp = top; top = bottom; bottom = tmp;
        }
        // Radius is the distance from pt0 to pt1; swapping the bounds does not change the squared
        // differences.
        double r = Math.sqrt((right - left) * (right - left) + (bottom - top) * (bottom - top));
        double offsetAngle = Math.PI / 5;
        // radius of the inner vertices
        double r1 = Math.cos(offsetAngle * 2) / Math.cos(offsetAngle) * r;
        double centerX = pt0.x;
        double centerY = pt0.y;

        path.reset();
        path.moveTo(pt1.x, pt1.y);
        // acos only yields 0..π, so the sign is taken from pt1.y to pick the right half-plane.
        // When r is zero, the quotient is NaN, the loop runs zero times and only the moveTo
        // remains.
        double startAngle = Math.acos((pt1.x - centerX) / r);
        double angle = (pt1.y <= centerY ? -startAngle : startAngle) + offsetAngle;
        double endAngle = angle + Math.PI * 2;
        int i = 0;
        // Steps of 36°, inner vertex on even steps and outer on odd ones. With exact arithmetic
        // this makes eleven vertices: the tenth lands back on pt1 and the eleventh repeats the
        // first inner vertex, so the stroke join at pt1 is drawn.
        for (; angle < endAngle + offsetAngle; angle += offsetAngle) {
            if (0 == i % 2) {
                path.lineTo((float)(centerX + Math.cos(angle) * r1), (float)(centerY + Math.sin(angle) * r1));
            } else {
                path.lineTo((float)(centerX + Math.cos(angle) * r), (float)(centerY + Math.sin(angle) * r));
            }
            i++;
        }
        context.canvas.drawPath(path, context.paint);

        left = (float)(pt0.x - r);
        top = (float)(pt0.y - r);
        right = (float)(pt0.x + r);
        bottom = (float)(pt0.y + r);

        // Padded by the line width plus one, then united with the previous rect so the area of a
        // larger earlier star is refreshed too.
        RectF rect = new RectF(left - (1 + lineWidth),
                top - (1 + lineWidth),
                right + (1 + lineWidth),
                bottom + (1 + lineWidth));
        if (null != savedRect) {
            rect.union(savedRect);
        }
        listener.shapeNeedDisplayInRect(this, rect.left, rect.top, rect.right, rect.bottom);
        savedRect = rect;
    }

    void _issueDraw() {
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }

    @Override
    void touchBeganAt(float x, float y) {
        pt0.x = pt1.x = x;
        pt0.y = pt1.y = y;
        // Starts as an empty rect, which the first union leaves out.
        savedRect = new RectF();
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {
    }
}
