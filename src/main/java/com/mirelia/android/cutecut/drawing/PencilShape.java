/*
 * Draws a freehand stroke through touch points as a polyline path. Each move or end adds a point
 * and posts a redraw 10 ms later. With an opaque colour, each redraw draws only the new segments
 * and then keeps just the last point, so the stroke grows in pieces. With a translucent colour,
 * every point is kept, and before each redraw the listener is asked to bring back the canvas image
 * saved at touch start, so overlapping passes do not stack their alpha. Each redraw reports the
 * dirty rectangle around the points it drew.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Color;
import android.graphics.Path;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;

public class PencilShape extends Shape {
    /**
     * Points not yet drawn, plus the joining point; in alpha mode, the whole stroke.
     */
    ArrayList<Util.Point> pts = new ArrayList<>();
    /**
     * Set at touch start from the colour's alpha; chooses between incremental drawing and full
     * redraw over the restored canvas.
     */
    boolean alphaDrawing = false;
    Path path = new Path();

    PencilShape(int id, CanvasContext context, ShapeListener listener) {
        super(id, context, listener);
    }

    @Override
    void drawShape() {
        // draw pencil path
        float lineWidth = context.lineWidth;
        // The loop builds the path and the bounding box of the points together; the first point
        // seeds both.
        float x0 = 0, y0 = 0, x1, y1;
        x1 = 0; y1 = 0;
        path.reset();
        for (int i = 0; i < pts.size(); ++i) {
            Util.Point pt = pts.get(i);
            if (0 == i) {
                x0 = x1 = pt.x;
                y0 = y1 = pt.y;
                path.moveTo(pt.x, pt.y);
            } else {
                path.lineTo(pt.x, pt.y);
            }
            if (pt.x < x0) x0 = pt.x;
            if (pt.x > x1) x1 = pt.x;
            if (pt.y < y0) y0 = pt.y;
            if (pt.y > y1) y1 = pt.y;
        }
        if (pts.size() > 0) {
            context.canvas.drawPath(path, context.paint);
            if (!alphaDrawing) {
                Util.Point lastPoint = pts.get(pts.size() - 1);
                // Only the last point is kept so the next redraw starts its segment where this one
                // ended.
                pts.clear();
                pts.add(lastPoint);
            }
            // need display
            float left = x0 - (lineWidth + 1);
            float top = y0 - (lineWidth + 1);
            float right = x1 + (lineWidth + 1);
            float bottom = y1 + (lineWidth + 1);
            listener.shapeNeedDisplayInRect(this, left, top, right, bottom);
        }
    }

    void _issueDraw() {
        if (alphaDrawing) {
            // With false, the canvas image saved at touch start (requested with true) is brought
            // back before the whole translucent stroke is redrawn.
            listener.shapeRequestBackupRestoreCanvasImage(this, false);
        }
        drawShape();
    }

    @Override
    void touchBeganAt(float x, float y) {
        pts.clear();
        pts.add(new Util.Point(x, y));
        // Any alpha below 255 switches to full-redraw mode.
        if (Color.alpha(context.color) != 255) {
            alphaDrawing = true;
        } else {
            alphaDrawing = false;
        }
        if (alphaDrawing) {
            listener.shapeRequestBackupRestoreCanvasImage(this, true);
        }
    }

    @Override
    void touchMovedAt(float x, float y) {
        pts.add(new Util.Point(x, y));
        // Each move posts its own draw 10 ms later on the current thread's Handler; each run draws
        // the points present at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {
        // The final point is added and drawn the same deferred way.
        pts.add(new Util.Point(x, y));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }
}
