/*
 * Draws a heart-like outline from two mirrored cubic curves that both run from the touch-down
 * point to the finger. As with the other drag shapes, the canvas is backed up on touch down. Each
 * move posts a delayed draw that restores the backup before drawing. Each draw reports a dirty
 * rectangle merged with the previous one.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class HeartShape extends Shape {

    /**
     * pt0 is fixed at touch down and pt1 follows the finger; path is reused and reset on each
     * draw.
     */
    Util.Point pt0, pt1;
    RectF savedRect;
    Path path;

    //  Constructors / Destructor / Init / Dealloc
    //  ---------------------------------------------------------
    HeartShape(int shapeId, CanvasContext ctx, ShapeListener ltr) {
        super(shapeId, ctx, ltr);

        pt0 = new Util.Point();
        pt1 = new Util.Point();
        path = new Path();
    }

    //  Super Overrides (Public)
    //  ---------------------------------------------------------
    @Override
    void touchBeganAt(float x, float y) {
        pt0.x = pt1.x = x;
        pt0.y = pt1.y = y;

        savedRect = new RectF();

        // backup the canvas image
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }
    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;

        // Each move posts its own draw to the calling thread's Looper, and the draw reads the
        // latest pt1 when it runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                _issueDraw();
            }
        }, 10 );
    }
    @Override
    void touchEndedAt(float x, float y) {

    }
    @Override
    void drawShape() {
        float lWidth = context.lineWidth;
        float right = pt1.x;
        float left = pt0.x;
        float bottom = pt1.y;
        float top = pt0.y;

        if(left > right) {
            float tmp = left; left = right; right = tmp;
        }
        if(top > bottom) {
            float tmp = top; top = bottom; bottom = tmp;
        }

        path.reset();
        // Distance from pt0 to pt1; the control points are placed this far from the ends, so the
        // outline scales with the drag.
        double dis = Math.sqrt((pt1.x - pt0.x) * (pt1.x - pt0.x) + (pt1.y - pt0.y) * (pt1.y - pt0.y));

        double ax = pt0.x;
        double ay = pt0.y;
        double bx = pt1.x;
        double by = pt1.y;

        // o is position of pt0.
        // compute sin and cos of angle aob; with pt1 on pt0 (dis 0) the angle is taken as 0.
        double cos = (bx - ax) / dis;
        double sin = (by - ay) / dis;
        // acos gives 0 to pi, and negating it when sin is not positive recovers the full-circle
        // direction from pt0 to pt1. When the points coincide, cos and sin are 0/0, which is NaN.
        // The ternary sets angle to 0, and sin <= 0 is false for NaN, so angle stays 0 and every
        // control point collapses onto the points.
        double angle = dis > 0 ? Math.acos(cos) : 0;
        if(sin <= 0) angle = -angle;

        // The first curve bulges to one side, with its control points dis away at -60 degrees from
        // pt0 and at -2pi/7 (about 51 degrees) from pt1. For example, pt0 0,0 and pt1 100,0 give
        // control points near 50,-86.6 and 162.3,-78.2.
        double p0x = ax + dis * Math.cos(angle - Math.PI/3);
        double p0y = ay + dis * Math.sin(angle - Math.PI/3);
        double p1x = bx + dis * Math.cos(angle - Math.PI * 2 / 7);
        double p1y = by + dis * Math.sin(angle - Math.PI * 2 / 7);
        path.moveTo((float) ax, (float) ay);
        path.cubicTo((float) p0x, (float) p0y, (float) p1x, (float) p1y, (float) bx, (float) by);

        // A cubic curve stays inside the hull of its end and control points, so growing the
        // endpoint box by the control points bounds the path.
        float path_left = left, path_right = right, path_top = top, path_bottom = bottom;
        if(p0x < path_left) path_left = (float)p0x;
        if(p0x > path_right) path_right = (float)p0x;
        if(p0y < path_top) path_top = (float)p0y;
        if(p0y > path_bottom) path_bottom = (float)p0y;
        if(p1x < path_left) path_left = (float)p1x;
        if(p1x > path_right) path_right = (float)p1x;
        if(p1y < path_top) path_top = (float)p1y;
        if(p1y > path_bottom) path_bottom = (float)p1y;

        // The mirror curve uses the same offsets with the angles negated, giving control points
        // near 50,86.6 and 162.3,78.2 for the example above.
        p0x = ax + dis * Math.cos(angle + Math.PI/3);
        p0y = ay + dis * Math.sin(angle + Math.PI/3);
        p1x = bx + dis * Math.cos(angle + Math.PI * 2 / 7);
        p1y = by + dis * Math.sin(angle + Math.PI * 2 / 7);

        path.moveTo((float) ax, (float) ay);
        path.cubicTo((float)p0x, (float)p0y, (float)p1x, (float)p1y, (float)bx, (float)by);

        if(p0x < path_left) path_left = (float)p0x;
        if(p0x > path_right) path_right = (float)p0x;
        if(p0y < path_top) path_top = (float)p0y;
        if(p0y > path_bottom) path_bottom = (float)p0y;
        if(p1x < path_left) path_left = (float)p1x;
        if(p1x > path_right) path_right = (float)p1x;
        if(p1y < path_top) path_top = (float)p1y;
        if(p1y > path_bottom) path_bottom = (float)p1y;

        // Both curves are in one path, so a single draw call paints the full outline.
        context.canvas.drawPath(path, context.paint);

        // Pads the bounds by the line width plus one, then merges in the previous rectangle so the
        // old outline is also refreshed.
        RectF rect = new RectF(path_left - (1+lWidth), path_top - (1+lWidth), path_right + (1+lWidth), path_bottom + (1+lWidth));
        if(savedRect != null) {
            rect.union(savedRect);
        }
        listener.shapeNeedDisplayInRect(this, rect.left, rect.top, rect.right, rect.bottom);
        savedRect = rect;
    }

    //  Private Methods
    //  ---------------------------------------------------------
    void _issueDraw() {
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }
}
