/*
 * Draws an ellipse, or a circle when built with the circle flag, between the touch-down point and
 * the current finger position. touchBeganAt asks the listener to back up the canvas. Each move
 * posts a draw 10 ms later that restores that backup and draws again, so only the latest outline
 * stays over the backup. Each draw reports a dirty rectangle that also covers the previous one, so
 * the old outline's area is redrawn.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class EllipseShape extends Shape {

    private boolean circle;
    /**
     * pt0 is the fixed anchor from touch down; pt1 follows the finger.
     */
    Util.Point pt0, pt1;
    /**
     * Dirty rectangle of the last draw; it starts empty, and an empty rectangle adds nothing to
     * the union.
     */
    RectF savedRect;

    //  Constructors / Destructor / Init / Dealloc
    //  ---------------------------------------------------------
    EllipseShape(int shapeId, CanvasContext ctx, ShapeListener ltr, boolean thisCircle) {
        super(shapeId, ctx, ltr);
        circle = thisCircle;

        pt0 = new Util.Point();
        pt1 = new Util.Point();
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

        // new Handler() binds to the calling thread's Looper; each move posts its own draw, which
        // reads pt1 when it runs.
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
        float left = pt0.x;
        float right = pt1.x;
        float top = pt0.y;
        float bottom = pt1.y;

        // Swaps the corners so left and top are the smaller values whichever way the finger
        // dragged.
        if(left > right) {
            float tmp = left; left = right; right = tmp;
        }
        if(top > bottom) {
            float tmp = top; top = bottom; bottom = tmp;
        }

        if(circle) {
            // Uses the shorter side, anchored at the normalized corner; for example pt0 100,100
            // and pt1 40,10 give left 40, top 10, size 60, so right 100 and bottom 70.
            float size = Math.min(right - left, bottom - top);
            right = left + size;
            bottom = top + size;
        }

        // The float overload of drawOval exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.canvas.drawOval(left, top, right, bottom, context.paint);
        } else {
            RectF oval = new RectF(left, top, right, bottom);
            context.canvas.drawOval(oval, context.paint);
        }

        // Pads by the line width plus one so the whole stroke falls inside the refreshed area.
        RectF rect = new RectF(left - (1+lWidth), top - (1+lWidth), right + (1+lWidth), bottom + (1+lWidth));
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
