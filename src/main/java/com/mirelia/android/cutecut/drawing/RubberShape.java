/*
 * Draws a freehand line through the touched points in small pieces. Each move or touch end appends
 * a point and schedules a draw 10 ms later. A draw strokes a path through all pending points, then
 * keeps only the last one, so the next piece continues from it. No canvas backup is requested, so
 * marks build up on the canvas. Each draw reports its bounding box, padded by the stroke width.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;

public class RubberShape extends Shape {

    RubberShape(int id, CanvasContext context, ShapeListener listener) {
        super(id, context, listener);
    }

    /**
     * Points not yet drawn; after a draw, only the last point remains, as the start of the next
     * piece.
     */
    ArrayList<Util.Point> pts = new ArrayList<Util.Point>();
    Path path = new Path();

    @Override
    void drawShape() {
        float stroke = context.lineWidth;

        // The bounds are seeded from the first point, then widened by each point that follows.
        float l = 0.0f, r = 0.0f, t = 0.0f, b = 0.0f;
        path.reset();

        for (int i = 0; i < pts.size(); i++) {
            Util.Point p = pts.get(i);

            if (i == 0) {
                path.moveTo(p.x, p.y);
                r = l = p.x;
                t = b = p.y;
            }
            else {
                path.lineTo(p.x, p.y);
            }

            if (p.x < l) {
                l = p.x;
            }
            if (p.x > r) {
                r = p.x;
            }
            if (p.y < t) {
                t = p.y;
            }
            if (p.y > b) {
                b = p.y;
            }
        }

        // An empty list draws nothing and reports nothing.
        if (pts.size() > 0) {
            context.canvas.drawPath(path, context.paint);

            // Remain the last pt
            Util.Point tmp = pts.get(pts.size() - 1);
            pts.clear();
            pts.add(tmp);

            listener.shapeNeedDisplayInRect(this, l - (stroke + 1.0f), t - (stroke + 1.0f), r + (stroke + 1.0f), b + (stroke + 1.0f));
        }
    }

    void _issueDraw() {
        drawShape();
    }

    @Override
    void touchBeganAt(float x, float y) {
        pts.clear();
        pts.add(new Util.Point(x, y));
    }

    @Override
    void touchMovedAt(float x, float y) {
        pts.add(new Util.Point(x, y));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RubberShape.this._issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {
        // The end point is added like a move, so the last piece reaches where the finger lifted.
        pts.add(new Util.Point(x, y));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RubberShape.this._issueDraw();
            }
        }, 10);
    }

}
