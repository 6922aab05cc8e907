/*
 * Keeps the playhead time and keeps the rendered frame, the edit overlays and the full-screen
 * controls in step with it. Time arrives from timeline scrolling (scrolledTo), timeline drags
 * (seekToTime), or the preview's own play and seek (_moveToTime). _moveToTime scrolls the edit
 * area itself and sets scrollingToTime around that scroll, so any scrolledTo reached during it
 * keeps the exact time. Every path ends in refresh, which redraws the frame and lets
 * _updateResizableView decide whether the overlay is shown. Results from ResizableView gestures
 * and the CropView are written back into the edited segment, each followed by activity.addUndo.
 */
package com.mirelia.android.cutecut;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.Segment;

/**
 * The editor's preview, made by MainActivity: the frame at the playhead in the preview area; a
 * ResizableView over the edited layer segment that moves, resizes and turns it; a CropView over an
 * edited image segment's picture; and the full-screen preview, whose play/pause and seek bar move
 * the playhead.
 *
 * The playhead is the time at the edit area's left edge: time 0 sits at
 * DEFAULT_RULER_START_POSITION while the timeline is not scrolled, so a scroll of x pixels puts
 * x / (scale * DEFAULT_RULER_SIZE_FOR_ONE_SECOND) seconds under it.
 */
class PreviewManager implements ResizableView.ResizableViewListener, FullscreenControlView.FullscreenControlViewListener {

    private MainActivity activity;
    private PreviewRenderer renderer;
    private FrameLayout previewLayout;
    PreviewView previewView;
    /**
     * The playhead time in seconds. scrolledTo clamps it to the range from 0 to the duration;
     * seekToTime and _moveToTime store their argument as given.
     */
    float time;
    /**
     * True only during _moveToTime's setScrollX call, so a scrolledTo made from within that scroll
     * keeps the exact time instead of recomputing it from rounded pixels.
     */
    private boolean scrollingToTime;

    private Segment editingSegment;
    ResizableView resizableView;
    /**
     * The rounded size last given to the ResizableView. The geometry callback compares against it
     * to tell whether the frame was resized.
     */
    private Util.Size contentSize;
    CropView cropView;

    FullscreenControlView fullscreenControlView;
    /**
     * Created on the thread that builds the manager; playFrame is posted to it.
     */
    private Handler handler = new Handler();
    boolean playing;
    private boolean playingBeforeSeek;
    /**
     * Together with playStartUptime, this anchors playback. Frames are counted from elapsed uptime
     * rather than from the number of posts, so a late callback skips frames instead of slowing
     * play down.
     */
    private float playStartTime;
    private long playStartUptime;

    /**
     * One frame of playback: the playhead goes to the last frame time reached since play began,
     * and stops at the project's end.
     */
    private Runnable playFrame = new Runnable() {
        @Override
        public void run() {
            // Example: at 30 fps, 1050 ms after playing from 2.0 s, frames is 31 (31.5 truncated),
            // which puts the playhead at 2.0 + 31/30, about 3.033 s.
            float frameRate = activity.projectManager.getFrameRate();
            long frames = (long) ((SystemClock.uptimeMillis() - playStartUptime) * frameRate / 1000);
            float duration = activity.projectManager.getDuration();
            // Reaching the duration moves the playhead to exactly the duration and pauses, which
            // also removes any pending post; the return skips the repost.
            if (playStartTime + frames / frameRate >= duration) {
                _moveToTime(duration);
                pause();
                return;
            }
            _moveToTime(playStartTime + frames / frameRate);
            // Reposts after one frame interval, truncated to whole milliseconds: 33 ms at 30 fps.
            handler.postDelayed(this, (long) (1000 / frameRate));
        }
    };

    PreviewManager(MainActivity activity) {
        this.activity = activity;
        renderer = new PreviewRenderer(activity.projectManager, activity.thumbnailsCache);
        previewLayout = (FrameLayout) activity.findViewById(R.id.main_preview_layout_id);
        previewView = new PreviewView(activity, renderer);
        // Under the preview area's buttons.
        previewLayout.addView(previewView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The frame's place changes with the area's size, and the frame on the layer with it.
        previewLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A relayout that keeps the same width and height leaves the overlay where it is.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    _updateResizableView();
                }
            }
        });
    }

    /**
     * Draws the frame at the playhead again, after an edit or a load, and puts the ResizableView
     * back on the edited layer.
     */
    void refresh() {
        previewView.setTime(time);
        _updateResizableView();
        // The seek bar follows every playhead change, including changes that come from the
        // timeline.
        if (fullscreenControlView != null) {
            fullscreenControlView.updateProgress(time, activity.projectManager.getDuration());
        }
    }

    /**
     * The edit area scrolled to x: the time under the playhead shows, unless the preview moved it
     * there itself.
     */
    void scrolledTo(int x) {
        // When _moveToTime has already set the exact time, recomputing it from the rounded scroll
        // would shift it slightly.
        if (!scrollingToTime) {
            // Example: if scale times DEFAULT_RULER_SIZE_FOR_ONE_SECOND is 200 px, a scroll of 500
            // gives 2.5 s, which is then clamped to the duration.
            float pixelsPerSecond = activity.projectManager.getScale() * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND;
            time = Math.max(0, Math.min(activity.projectManager.getDuration(), x / pixelsPerSecond));
        }
        // refresh runs in either case, so the frame is redrawn after every scroll.
        refresh();
    }

    /**
     * Shows the frame at a time the timeline reports (a trim or transition bar being dragged)
     * without scrolling it.
     */
    void seekToTime(float time) {
        // The time is not clamped, and the timeline's scroll is left alone.
        this.time = time;
        refresh();
    }

    /**
     * The playhead goes to the time, and the timeline scrolls to put it there.
     */
    void _moveToTime(float time) {
        this.time = time;
        scrollingToTime = true;
        // Rounding mirrors the division in scrolledTo: 2.5 s at 200 px per second scrolls to 500.
        activity.editArea.setScrollX(Math.round(time * activity.projectManager.getScale() * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND));
        // Reset straight away, so later scrolls by the user recompute the time again.
        scrollingToTime = false;
        refresh();
    }

    // region Editing a segment: move, resize, rotate and crop

    void segmentEditingBegan(Segment segment) {
        // Replacing the segment reframes the overlay around the new segment, or hides it if the
        // new segment does not qualify.
        editingSegment = segment;
        _updateResizableView();
    }

    /**
     * A crop in progress is written into the segment first.
     */
    void segmentEditingFinished() {
        // Must run before editingSegment is cleared, because finishCrop writes the crop into that
        // segment.
        finishCrop();
        editingSegment = null;
        _updateResizableView();
    }

    /**
     * The command of the image segment's toolbar: a CropView over the edited image segment's whole
     * picture, fitted into the preview area, in place of the ResizableView.
     */
    void startCrop() {
        // Only one CropView exists at a time, and only for image segments.
        if (!(editingSegment instanceof ImageSegment) || cropView != null) {
            return;
        }
        Bitmap image = renderer.image((ImageSegment) editingSegment);
        // A width of zero means the preview area has not been laid out yet, so no fit can be
        // computed.
        if (image == null || previewLayout.getWidth() == 0) {
            return;
        }
        // A dot's width is kept clear on each side for the CropView's dots.
        Drawable dot = ContextCompat.getDrawable(activity, R.drawable.crop_dot_top_left_normal);
        float width = previewLayout.getWidth() - 2 * dot.getIntrinsicWidth();
        float height = previewLayout.getHeight() - 2 * dot.getIntrinsicHeight();
        // Example: a 1000 by 800 area with 40px dots leaves a 920 by 720 box. A 2000 by 1000 image
        // then scales by min(0.46, 0.72), which is 0.46, and is drawn 920 by 460 at (40, 170).
        float scale = Math.min(width / image.getWidth(), height / image.getHeight());
        Util.Rect frame = new Util.Rect((previewLayout.getWidth() - image.getWidth() * scale) / 2,
                (previewLayout.getHeight() - image.getHeight() * scale) / 2, image.getWidth() * scale, image.getHeight() * scale);
        Util.Point topLeft = editingSegment.cropTopLeft();
        Util.Point bottomRight = editingSegment.cropBottomRight();
        // The segment's two crop corners become a rectangle of left, top, width and height, the
        // form CropView takes.
        cropView = new CropView(activity, frame, image, new Util.Rect(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y), true);
        // Under the preview area's buttons.
        previewLayout.addView(cropView, previewLayout.indexOfChild(previewView) + 1);
        // Because cropView is now set, this call removes the ResizableView.
        _updateResizableView();
    }

    /**
     * Writes the CropView's rectangle into the edited segment and takes the CropView away.
     */
    void finishCrop() {
        if (cropView == null) {
            return;
        }
        Util.Rect cropRect = cropView.getCropRect();
        // The CropView is removed and the field cleared first, so the refresh below can bring the
        // ResizableView back.
        previewLayout.removeView(cropView);
        cropView = null;

        Util.Point topLeft = new Util.Point(cropRect.left, cropRect.top);
        Util.Point bottomRight = new Util.Point(cropRect.left + cropRect.width, cropRect.top + cropRect.height);
        // An unchanged crop adds no undo step; it only refreshes, which restores the
        // ResizableView.
        if (topLeft.equalsToPoint(editingSegment.cropTopLeft()) && bottomRight.equalsToPoint(editingSegment.cropBottomRight())) {
            refresh();
            return;
        }
        editingSegment.setCropTopLeft(topLeft);
        editingSegment.setCropBottomRight(bottomRight);
        // A changed crop is recorded as one undo step.
        activity.addUndo();
    }

    /**
     * The ResizableView frames the edited layer segment's content as the segment's own properties
     * place it, while the playhead is in the part of the segment those properties rule (before its
     * first transition), its asset's size is known, and nothing covers it.
     */
    void _updateResizableView() {
        Util.Rect frameRect = previewView.frameRect();
        Util.Size frameSize = renderer.frameSize();
        // defaultSize is null when nothing is being edited, the segment is not visual, or the
        // renderer returns no size. Any of those cases hides the view.
        Util.Size defaultSize = editingSegment != null && editingSegment.isVisual() ? renderer.defaultSize(editingSegment, frameSize) : null;
        if (defaultSize == null || cropView != null || fullscreenControlView != null || frameRect.width <= 0
                || !editingSegment.inSegmentEditableArea(time)) {
            if (resizableView != null) {
                // The central-point dot is a separate sibling view, so it must be removed
                // alongside the ResizableView.
                previewLayout.removeView(resizableView.getDotCentralPoint());
                previewLayout.removeView(resizableView);
                resizableView = null;
            }
            return;
        }

        if (resizableView == null) {
            resizableView = new ResizableView(activity, ResizableView.USAGE_EDIT_SINGLE_IMAGE, R.drawable.resizable_view_dot,
                    R.drawable.resize_square_normal, R.drawable.resizable_view_central_point,
                    ContextCompat.getColor(activity, R.color.main_resizable_view_line_color));
            resizableView.setListener(this);
            // Under the preview area's buttons.
            previewLayout.addView(resizableView, previewLayout.indexOfChild(previewView) + 1);
            // The central point goes directly above the ResizableView, and both stay below the
            // area's later children.
            previewLayout.addView(resizableView.getDotCentralPoint(), previewLayout.indexOfChild(resizableView) + 1);
        }

        // Preview pixels per frame pixel: a 540-wide frameRect showing a 1080-wide frame gives
        // 0.5.
        float scale = frameRect.width / frameSize.width;
        LayerProperties layer = editingSegment.layerPropertiesWithDestinationSize(frameSize);
        // Whole pixels, as the view keeps its size.
        contentSize = new Util.Size(Math.round(defaultSize.width * layer.xscale * scale), Math.round(defaultSize.height * layer.yscale * scale));
        // The layer position is in frame pixels from the frame's top-left corner. It is scaled and
        // offset by frameRect to get preview coordinates.
        resizableView.setCurrentContentPosition(new Util.Point(frameRect.left + layer.position.x * scale, frameRect.top + layer.position.y * scale),
                contentSize, 0, 0, layer.zrotation, layer.anchorPoint, new Util.Size(defaultSize.width * scale, defaultSize.height * scale), true);
    }

    @Override
    public boolean resizableViewTouchDownAt(ResizableView resizableView, Util.Point point) {
        // Claims every touch-down on the view.
        return true;
    }

    @Override
    public void resizableViewDoubleTappedAt(ResizableView resizableView, Util.Point point) {
    }

    /**
     * The frame's place, size, turn and anchor become the segment's translation (a fraction of the
     * frame from its centre), scale (of the default size), rotation (radians) and anchor point.
     */
    @Override
    public void resizableViewContentLayerGeometryDidChange(ResizableView resizableView) {
        // Recomputed rather than cached, so the conversion matches the one _updateResizableView
        // uses with the current layout.
        Util.Rect frameRect = previewView.frameRect();
        Util.Size frameSize = renderer.frameSize();
        float scale = frameRect.width / frameSize.width;
        Util.Size defaultSize = renderer.defaultSize(editingSegment, frameSize);

        Util.Point position = new Util.Point();
        Util.Size size = new Util.Size();
        float[] rotation = new float[3];
        Util.Point anchorPoint = new Util.Point();
        resizableView.currentContentPosition(position, size, rotation, anchorPoint);

        // Example: with frameRect.left at 100, a scale of 0.5 and a frame width of 1080, x 370
        // gives (540 - 540) / 1080 = 0, and x 640 gives (1080 - 540) / 1080 = 0.5.
        editingSegment.setUserTransformTranslation(new Util.Point(((position.x - frameRect.left) / scale - frameSize.width / 2) / frameSize.width,
                ((position.y - frameRect.top) / scale - frameSize.height / 2) / frameSize.height));
        // The size the frame was given, kept, is the segment's own scale, not its rounding.
        if (size.width != contentSize.width || size.height != contentSize.height) {
            // Example: a frame 300 px wide over a default width of 1000 at scale 0.5 gives an x
            // scale of 0.6.
            editingSegment.setUserTransformScale(new Util.Point(size.width / (defaultSize.width * scale), size.height / (defaultSize.height * scale)));
        }
        // Only the z rotation, at index 2, is kept.
        editingSegment.setUserTransformRotation(rotation[2]);
        editingSegment.setUserTransformAnchorPoint(anchorPoint);
        // Each finished gesture becomes one undo step.
        activity.addUndo();
    }

    @Override
    public void resizableViewContentFrameDidChange(ResizableView resizableView, Util.Rect frame) {
    }

    // endregion

    // region Full screen and play

    /**
     * Called from MainActivity.toggleFullscreen: the preview fills the editor under a
     * FullscreenControlView, or goes back to its area.
     */
    void showFullscreen(boolean fullscreen) {
        // Does nothing when already in the requested state, so repeated calls leave the views as
        // they are.
        if (fullscreen == (fullscreenControlView != null)) {
            return;
        }
        // previewView moves between parents, so it must leave the old parent before addView.
        previewLayout.removeView(previewView);
        if (fullscreen) {
            previewView.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_preview_background_color));
            activity.rootLayout.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after previewView, so the controls sit above the preview.
            fullscreenControlView = FullscreenControlView.showFullscreenControlViewInLayout(activity, activity.rootLayout, this);
        } else {
            // Pauses while fullscreenControlView is still set, so pause can update the controls
            // before they are dismissed.
            pause();
            fullscreenControlView.dismiss();
            fullscreenControlView = null;
            activity.rootLayout.removeView(previewView);
            previewView.setBackground(null);
            // Index 0 puts the preview back beneath the preview area's other children.
            previewLayout.addView(previewView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // refresh re-evaluates the ResizableView, which stays hidden while fullscreenControlView
        // is set.
        refresh();
    }

    /**
     * From the end, play starts again at 0.
     */
    void play() {
        if (playing) {
            return;
        }
        // Example: with a duration of 10 s and the playhead at 10 s, play restarts from 0 instead
        // of ending immediately.
        if (time >= activity.projectManager.getDuration()) {
            _moveToTime(0);
        }
        playing = true;
        // Captured after any rewind, so counting starts from 0 in that case.
        playStartTime = time;
        playStartUptime = SystemClock.uptimeMillis();
        if (fullscreenControlView != null) {
            fullscreenControlView.updatePlaying(true);
        }
        // The first frame waits one interval, and the playhead stays where it is until then.
        handler.postDelayed(playFrame, (long) (1000 / activity.projectManager.getFrameRate()));
    }

    void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        // Drops any pending frame, so the playhead stops at once.
        handler.removeCallbacks(playFrame);
        if (fullscreenControlView != null) {
            fullscreenControlView.updatePlaying(false);
        }
    }

    @Override
    public void fullscreenControlViewOnPlayPause(FullscreenControlView theView) {
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void fullscreenControlViewOnExitFullscreen(FullscreenControlView theView) {
        activity.toggleFullscreen(false);
    }

    @Override
    public void fullscreenControlViewOnDone(FullscreenControlView theView) {
        activity.toggleFullscreen(false);
    }

    @Override
    public void fullscreenControlViewOnSeek(FullscreenControlView theView, float posRatio) {
        // posRatio is the bar's position from 0 to 1: 0.25 of a 20 s project is 5 s.
        _moveToTime(posRatio * activity.projectManager.getDuration());
    }

    @Override
    public void fullscreenControlViewBeginSeek(FullscreenControlView theView) {
        // Remembered so play resumes after the drag if it was playing before.
        playingBeforeSeek = playing;
        pause();
    }

    @Override
    public void fullscreenControlViewEndSeek(FullscreenControlView theView, float posRatio) {
        // The final position is applied before resuming, so play restarts from there.
        _moveToTime(posRatio * activity.projectManager.getDuration());
        if (playingBeforeSeek) {
            play();
        }
    }

    // endregion
}
