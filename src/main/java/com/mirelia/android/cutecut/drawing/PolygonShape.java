/*
 * Drags out a regular polygon with pointNum vertices, in one of two modes. With method 1, the
 * vertices lie on the ellipse inscribed in the drag rectangle, starting at its top centre.
 * Otherwise pt0 is the centre and pt1 is one vertex. As in the other drag shapes, touch start
 * saves the canvas image, and each move restores it and redraws 10 ms later. The dirty rect is
 * united with the previous one.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class PolygonShape extends Shape {
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    RectF savedRect;
    Path path;
    /**
     * Vertex count; it sets the angle step of 2π / pointNum.
     */
    int pointNum;
    /**
     * 1 selects the rectangle-inscribed mode; any other value selects the centre-and-vertex mode.
     */
    int method;

    PolygonShape(int id, CanvasContext context, ShapeListener listener, int pointNum, int method) {
        super(id, context, listener);
        path = new Path();
        this.pointNum = pointNum;
        this.method = method;
    }

    @Override
    void drawShape() {
        float lineWidth = context.lineWidth;
        double angle = 2 * Math.PI / pointNum;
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

        path.reset();
        if (1 == method) {
            double r1, r2;
            double centerX, centerY;
            // Half the width and half the height; they act as the ellipse radii, so a non-square
            // drag stretches the polygon.
            r1 = (right - left) / 2;
            r2 = (bottom - top) / 2;
            centerX = left + r1;
            centerY = top + r2;

            // Starts at the top centre, angle −π/2 on the ellipse.
            path.moveTo((float)centerX, top);
            double offsetAngle = -Math.PI / 2 + angle; // top, start at its up-right point
            // The small slack above 2π absorbs floating-point error. For pointNum 5 the angles are
            // −18°, 54°, 126°, 198°, 270° and 342°: the fifth returns to the top and the sixth
            // repeats the first vertex to close the outline.
            for (; offsetAngle <= Math.PI * 2 + 2 / Math.PI / pointNum / 2.0; offsetAngle += angle) {
                path.lineTo((float)(centerX + Math.cos(offsetAngle) * r1), (float)(centerY + Math.sin(offsetAngle) * r2));
            }
        } else {
            double r;
            // The radius is the drag distance from pt0 to pt1.
            r = Math.sqrt((right - left) * (right - left) + (bottom - top) * (bottom - top));
            double centerX = pt0.x;
            double centerY = pt0.y;

            double offsetAngle;
            path.moveTo(pt1.x, pt1.y);
            // acos only gives 0..π, so pt1.y picks the sign; the first lineTo goes one step past
            // pt1.
            double startAngle = Math.acos((pt1.x - centerX) / r);
            offsetAngle = (pt1.y <= centerY ? -startAngle : startAngle) + angle;
            double endAngle = offsetAngle + Math.PI * 2;
            // Runs one step past a full turn, so the path returns to pt1 and then to the first
            // vertex after it, closing the outline.
            for (; offsetAngle < endAngle + angle; offsetAngle += angle) {
                path.lineTo((float)(centerX + Math.cos(offsetAngle) * r), (float)(centerY + Math.sin(offsetAngle) * r));
            }

            // In this mode the dirty bounds are the square of radius r around the centre; method 1
            // keeps the ordered drag rectangle.
            left = (float)(pt0.x - r);
            top = (float)(pt0.y - r);
            right = (float)(pt0.x + r);
            bottom = (float)(pt0.y + r);
        }
        context.canvas.drawPath(path, context.paint);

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
        savedRect = new RectF();
        // The empty starting rect adds nothing to the first union; the canvas image saved here is
        // brought back before every redraw.
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;
        // Each move posts its own deferred redraw of the polygon at the pt1 current when it runs.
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
