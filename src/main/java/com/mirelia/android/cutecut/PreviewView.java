/*
 * Shows one preview frame in a plain View. setTime stores the time and asks for a redraw. onDraw
 * fits the frame into the view, clips to it and scales frame coordinates to view pixels before
 * PreviewRenderer draws into the canvas.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows the project's frame at its time, as PreviewRenderer draws it, fitted into the view with
 * its sides' ratio kept and centred.
 */
public class PreviewView extends View {

    private PreviewRenderer renderer;
    private float time;

    public PreviewView(Context context, PreviewRenderer renderer) {
        super(context);
        this.renderer = renderer;
    }

    public void setTime(float time) {
        this.time = time;
        // The frame is drawn in the next onDraw, not here.
        invalidate();
    }

    /**
     * Where the frame shows, in this view's coordinates.
     */
    public Util.Rect frameRect() {
        Util.Size frameSize = renderer.frameSize();
        // The smaller ratio fits the whole frame: a 1000x1000 view and a 1280x720 frame give scale
        // 0.78125, a 1000x562.5 rect with top 218.75.
        float scale = Math.min(getWidth() / frameSize.width, getHeight() / frameSize.height);
        return new Util.Rect((getWidth() - frameSize.width * scale) / 2, (getHeight() - frameSize.height * scale) / 2,
                frameSize.width * scale, frameSize.height * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Util.Rect frameRect = frameRect();
        // Before layout the view is 0 by 0, so nothing is drawn.
        if (frameRect.width <= 0 || frameRect.height <= 0) {
            return;
        }
        canvas.save();
        // Keeps layers placed outside the frame out of the margins.
        canvas.clipRect(frameRect.left, frameRect.top, frameRect.left + frameRect.width, frameRect.top + frameRect.height);
        canvas.translate(frameRect.left, frameRect.top);
        float scale = frameRect.width / renderer.frameSize().width;
        canvas.scale(scale, scale);
        renderer.drawFrameAtTime(canvas, time);
        canvas.restore();
    }
}
