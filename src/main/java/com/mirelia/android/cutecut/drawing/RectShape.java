/*
 * Draws a rectangle spanning from the point where a drag starts to the current touch point. When
 * the touch begins, both corners jump to that point and the listener is asked to back up the
 * canvas. Each move updates the second corner and, 10 ms later, restores the backup and redraws,
 * so only the latest rectangle shows over the saved image. Every draw reports a dirty area to the
 * listener.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class RectShape extends Shape {

    RectShape(int id, CanvasContext context, ShapeListener listener) {
        super(id, context, listener);
    }

    /**
     * pt0 stays fixed at the point where the touch began, while pt1 follows the finger.
     */
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    /**
     * The dirty area of the previous draw, unioned into the next one so the spot where the old
     * rectangle sat is refreshed too.
     */
    RectF savedRect;

    @Override
    void drawShape() {
        float stroke = context.lineWidth;

        float left = pt0.x;
        float right = pt1.x;
        float top = pt0.y;
        float bottom = pt1.y;

        // Swap
        float t;
        // Normalizing the corners lets the drag go in any direction; a drag from (200,150) to
        // (100,50) draws from 100,50 to 200,150.
        if (left > right) {
            t = left;
            left = right;
            right = t;
        }

        if (top > bottom) {
            t = top;
            top = bottom;
            bottom = t;
        }

        context.canvas.drawRect(left, top, right, bottom, context.paint);

        // Padding by stroke + 1 covers the part of the stroke that spills past the edges. With a
        // stroke of 4 and left at 100, the dirty left edge is 95.
        RectF dirty = new RectF(left - (stroke + 1.0f), top - (stroke + 1.0f), right + (stroke + 1.0f), bottom + (stroke + 1.0f));
        if (savedRect != null) {
            dirty.union(savedRect);
        }

        listener.shapeNeedDisplayInRect(this, dirty.left, dirty.top, dirty.right, dirty.bottom);

        savedRect = dirty;
    }

    @Override
    void touchBeganAt(float x, float y) {
        pt0.x = pt1.x = x;
        pt0.y = pt1.y = y;

        // An empty RectF, which union ignores, so the first draw reports only its own area.
        savedRect = new RectF();
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    void _issueDraw() {
        // The backup is restored before drawing, which erases the previous rectangle.
        listener.shapeRequestBackupRestoreCanvasImage(this, false);
        drawShape();
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RectShape.this._issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {

    }

}
