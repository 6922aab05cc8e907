/*
 * Lets the user drag out a selection rectangle and then asks for a picture to fill it. During the
 * drag, a dashed yellow outline is drawn with XOR from pt0 to pt1, over the canvas image restored
 * before each redraw. On touch end the corners are put in order and passed to the picture shape
 * listener.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class PictureShape extends Shape {
    /**
     * Receives the final selection as left, top, right, bottom, with left <= right and top <=
     * bottom.
     */
    interface PictureShapeListener {
        void pictureShapeRequestPictureInRect(PictureShape shape, float left, float top, float right, float bottom);
    }

    private PictureShapeListener pictureShapeListener;
    Util.Point pt0 = new Util.Point();
    Util.Point pt1 = new Util.Point();
    RectF savedRect;
    Paint dashLinePaint;
    Path path;

    PictureShape(int id, CanvasContext context, ShapeListener listener, int lineWidth, int dashWidth) {
        super(id, context, listener);
        dashLinePaint = new Paint();
        // The outline uses its own paint, with stroke width and equal dash and gap lengths given
        // by the constructor, rather than the context paint.
        dashLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        dashLinePaint.setStyle(Paint.Style.STROKE);
        dashLinePaint.setColor(Color.YELLOW);
        dashLinePaint.setStrokeWidth(lineWidth);
        dashLinePaint.setPathEffect(new DashPathEffect(new float[] {dashWidth, dashWidth}, 0));
        path = new Path();
    }

    public void setPictureShapeListener(PictureShapeListener listener) {
        pictureShapeListener = listener;
    }

    @Override
    void drawShape() {
        // The dirty rect is padded by the context line width, not by the dash paint's stroke
        // width.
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

        path.reset();
        // The corners were put in order first, so the rect is valid whatever the drag direction.
        path.addRect(left, top, right, bottom, Path.Direction.CCW);
        context.canvas.drawPath(path, dashLinePaint);

        // Padded by the line width plus one, then united with the previous rect so the area of a
        // larger earlier outline is refreshed.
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
        // An empty starting rect adds nothing to the first union, and the listener is asked to
        // save the canvas image that each redraw brings back.
        savedRect = new RectF();
        listener.shapeRequestBackupRestoreCanvasImage(this, true);
    }

    @Override
    void touchMovedAt(float x, float y) {
        pt1.x = x;
        pt1.y = y;
        // Redrawn 10 ms later over the restored canvas, so only the current outline shows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _issueDraw();
            }
        }, 10);
    }

    @Override
    void touchEndedAt(float x, float y) {
        // start edit image
        if (pt0.x > pt1.x) {
            float tmp = pt0.x; pt0.x = pt1.x; pt1.x = tmp;
        }
        if (pt0.y > pt1.y) {
            float tmp = pt0.y; pt0.y = pt1.y; pt1.y = tmp;
        }

        // There is no null check, so the picture shape listener must be set before the first touch
        // ends.
        pictureShapeListener.pictureShapeRequestPictureInRect(this, pt0.x, pt0.y, pt1.x, pt1.y);
    }
}
