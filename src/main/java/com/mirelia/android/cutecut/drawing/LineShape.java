/*
 * Draws a straight line from the touch-down point to the finger, using the same backup, delayed
 * redraw and dirty rectangle cycle as the other drag shapes. The dirty area is the line's bounding
 * box padded by the line width plus one pixel and merged with the previous area, so the old line's
 * position is refreshed too.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class LineShape extends Shape {

    //  Constructors / Destructor / Init / Dealloc
    //  ---------------------------------------------------------
    LineShape(int shapeId, CanvasContext ctx, ShapeListener ltr) {
        super(shapeId, ctx, ltr);

        // These fields are declared at the end of the class; pt0 is fixed at touch down and pt1
        // follows the finger.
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
        listener.shapeRequestBackupRestoreCanvasImage(this,true);
    }
    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;

        // Each move posts a draw 10 ms later to the calling thread's Looper; the draw restores the
        // backup first, so earlier lines do not pile up.
        Handler handler = new Handler(  );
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

        path.reset();
        path.moveTo(pt0.x, pt0.y);
        // The box starts at pt0 and grows to include pt1; for example pt0 10,50 and pt1 30,20 give
        // left 10, top 20, right 30 and bottom 50.
        float left = pt0.x, top = pt0.y;
        float right = pt0.x, bottom = pt0.y;

        path.lineTo(pt1.x, pt1.y);
        if(pt1.x < left) left = pt1.x;
        if(pt1.x > right) right = pt1.x;
        if(pt1.y < top) top = pt1.y;
        if(pt1.y > bottom) bottom = pt1.y;

        context.canvas.drawPath(path, context.paint);

        // With a line width of 4 the padding is 5, so the example box becomes 5,15,35,55 before it
        // is merged with the previous area.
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

    //  Data Members
    //  ---------------------------------------------------------
    Util.Point pt0, pt1;
    /**
     * Dirty area of the previous draw, reset to empty on each touch down.
     */
    RectF savedRect;
    Path path;
}
