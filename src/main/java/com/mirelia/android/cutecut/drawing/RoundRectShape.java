/*
 * Draws a rounded rectangle between the drag's start point and the current touch point, with a
 * fixed corner radius. The touch flow matches the plain rectangle: the canvas is backed up when
 * the touch begins, and each move is drawn 10 ms later over the restored backup. The outline is
 * built into a path that is reused on each draw. Each draw reports the padded area it touched,
 * unioned with the previous one.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class RoundRectShape extends Shape {

    RoundRectShape(int id, CanvasContext context, ShapeListener listener, float cornerRadius) {
        super(id, context, listener);

        this.cornerRadius = cornerRadius;
    }

    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    Path path = new Path();
    RectF savedRect;
    /**
     * Used for both the horizontal and vertical corner size, and clamped on each draw to fit the
     * rectangle.
     */
    float cornerRadius;

    /**
     * Rebuilds the shared path as a closed outline with quadratic-curve corners. Each corner size
     * is clamped to between 0 and half the side. For example, a 40 by 20 box with radius 15 keeps
     * 15 across but 10 down, leaving a 10px straight top edge and no straight sides. It expects l
     * <= r and t <= b, which drawShape ensures.
     */
    void _roundedRect(float l, float t, float r, float b, float cornerWidth, float cornerHeight) {
        path.reset();

        if (cornerWidth < 0.0f) {
            cornerWidth = 0.0f;
        }
        if (cornerHeight < 0.0f) {
            cornerHeight = 0.0f;
        }
        float w = r - l;
        float h = b - t;
        if (cornerWidth > w / 2.0f) {
            cornerWidth = w / 2.0f;
        }
        if (cornerHeight > h / 2.0f) {
            cornerHeight = h / 2.0f;
        }
        float w_ = w - 2.0f * cornerWidth;
        float h_ = h - 2.0f * cornerHeight;
        // Starting on the right edge just below the top corner, the path goes counterclockwise,
        // drawing the top-right corner first.
        path.moveTo(r, t + cornerHeight);
        path.rQuadTo(0.0f, -cornerHeight, -cornerWidth, -cornerHeight);      // top-right corner
        path.rLineTo(-w_, 0.0f);
        path.rQuadTo(-cornerWidth, 0.0f, -cornerWidth, cornerHeight);        // top-left corner
        path.rLineTo(0.0f, h_);
        path.rQuadTo(0.0f, cornerHeight, cornerWidth, cornerHeight);         // bottom-left corner
        path.rLineTo(w_, 0.0f);
        path.rQuadTo(cornerWidth, 0.0f, cornerWidth, -cornerHeight);         // bottom-right corner
        path.rLineTo(0.0f, -h_);

        path.close();
    }

    @Override
    void drawShape() {
        float stroke = context.lineWidth;

        float left = pt0.x;
        float right = pt1.x;
        float top = pt0.y;
        float bottom = pt1.y;

        // Swap
        float t;
        // Normalizing lets the drag go in any direction and gives _roundedRect the ordered edges
        // it expects.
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

        _roundedRect(left, top, right, bottom, cornerRadius, cornerRadius);
        context.canvas.drawPath(path, context.paint);

        // Padded by stroke + 1 on each side so the stroke overhang is redrawn.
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

        // An empty RectF, which union ignores on the first draw.
        savedRect = new RectF();

        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    void _issueDraw() {
        // The backup is restored first so the previous outline disappears before the new one is
        // drawn.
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
                RoundRectShape.this._issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {

    }

}
