/*
 * Runs one drawing session over the editor. startNewDrawing or startEditingDrawing sets the
 * segment and the drawing size, then _open inflates the layout, builds the canvas and three
 * floating panels, and makes this object the listener of all of them. From then on the panels'
 * commands, colour and font changes arrive here and are passed on to canvasView. Picture picks go
 * out to the gallery and come back through onActivityResult. cancel or done ends the session
 * through _close, which detaches the layout and nulls every view and the segment, so each session
 * starts from fresh views.
 */
package com.mirelia.android.cutecut;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.drawing.CanvasView;
import com.mirelia.android.cutecut.drawing.MovableColorView;
import com.mirelia.android.cutecut.drawing.MovableDrawingToolsView;
import com.mirelia.android.cutecut.drawing.MovableFontView;
import com.mirelia.android.cutecut.drawing.MovableView;

import java.io.File;

/**
 * The drawing canvas the editor opens over itself for one drawing segment: a CanvasView with the
 * tools, colour and font panels floating over it, and Cancel and Done. Every panel's command goes
 * to the canvas. Done saves the canvas as the segment's drawing image; a new drawing then lands on
 * its track.
 */
class DrawingHost implements CanvasView.CanvasViewListener, MovableView.MovableViewListener,
        MovableDrawingToolsView.MovableDrawingToolsViewListener, MovableColorView.MovableColorViewListener,
        MovableFontView.MovableFontViewListener {

    /**
     * The picture tool's image pick, answered through MainActivity.onActivityResult.
     */
    static final int REQUEST_PICTURE = 12;

    /**
     * A new drawing lasts as long as the example project's photo, in seconds.
     */
    static final float NEW_DRAWING_DURATION = 4.0f;

    /**
     * The editor that owns the root layout, the project and the timeline; the session's layout is
     * added to its rootLayout.
     */
    private final MainActivity activity;

    /**
     * These views are set by _open and nulled by _close, so they exist only while a session is
     * open, and the listener calls below rely on that.
     */
    FrameLayout layout;
    CanvasView canvasView;
    MovableDrawingToolsView toolsView;
    MovableColorView colorView;
    MovableFontView fontView;

    /**
     * A new drawing is not on a track until Done.
     */
    DrawingSegment segment;
    /**
     * Decides whether cancel deletes the segment's file, and whether done puts the segment on a
     * track or only redraws its existing view.
     */
    private boolean newDrawing;
    /**
     * The canvas's own pixel size, kept apart from the on-screen frame so a rotation only refits
     * the frame and leaves the drawing untouched.
     */
    private Util.Size drawingSize;
    /**
     * Set by canvasViewRequestAPicture before the gallery opens and read by onActivityResult as
     * the bounds for loading the picked image; it is null until the first request.
     */
    private Util.Size pictureSize;

    DrawingHost(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The segment is made now with a blank picture of the project's video size, so it has loaded
     * by the time Done saves the drawing over it. It starts where the track's last segment ends.
     */
    void startNewDrawing(int trackId) {
        // trackByTag also returns the add-new row when trackId is that row's tag; the row is
        // turned into a drawing track only in done, through _trackForNewSegment.
        TrackView trackView = activity.editArea.trackByTag(trackId);
        drawingSize = _videoSize();
        // The start is the track's free time at this moment, and the segment keeps it even if the
        // track gains segments before Done.
        segment = new DrawingSegment(drawingSize, trackView.startTimeForAddSegment(), NEW_DRAWING_DURATION,
                activity, UserHabits.getInstance(activity));
        segment.setTrackId(trackId);
        newDrawing = true;
        _open();
    }

    /**
     * The canvas keeps the drawing's own size and starts with its picture.
     */
    void startEditingDrawing(DrawingSegment segment) {
        this.segment = segment;
        newDrawing = false;
        // A segment whose original size is unknown falls back to the project's video size, e.g.
        // 1280×720 for resolution code 1 in landscape.
        drawingSize = segment.originalImageSize() != null ? segment.originalImageSize() : _videoSize();
        // _open must come first: it creates canvasView, which the image is set on below.
        _open();
        Bitmap image = segment.fileImage();
        // With no image the canvas stays blank, and Done then saves whatever is drawn on that
        // blank canvas.
        if (image != null) {
            canvasView.setCanvasImage(image);
        }
    }

    /**
     * Only the picture tool's pick is taken; a pick that gives no picture just drops the dashed
     * frame.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICTURE) {
            return;
        }
        // Every failure below leaves this null, and insertPicture is still called with it, so the
        // canvas is always told that the pick has ended.
        Bitmap picture = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = Util.getPathFromUri(activity, data.getData());
            if (path != null) {
                // The canvas size saved at request time bounds the decode.
                picture = Util.loadBitmap(path, (int) pictureSize.width, (int) pictureSize.height, null);
            }
        }
        canvasView.insertPicture(picture);
    }

    /**
     * The video size the project's resolution code and orientation give, as TextSegment reads
     * them.
     */
    Util.Size _videoSize() {
        ProjectManager projectManager = activity.projectManager;
        // Code 2 is square in either orientation; code 1 gives 1280×720 or 720×1280, and any other
        // code gives 640×480 or 480×640, e.g. code 0 in portrait gives 480×640.
        if (projectManager.getResolution() == 2) {
            return new Util.Size(640, 640);
        } else if (projectManager.getResolution() == 1) {
            return projectManager.isLandscape() ? new Util.Size(1280, 720) : new Util.Size(720, 1280);
        }
        return projectManager.isLandscape() ? new Util.Size(640, 480) : new Util.Size(480, 640);
    }

    /**
     * The drawing fitted below the button bar, a margin from every edge.
     */
    Util.Rect _canvasFrame(int width, int height) {
        // e.g. a 1080×1920 layout with margin 16 and bar 48 leaves a 1048×1840 area below the bar
        // for the drawing to be fitted into.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.main_drawing_session_margin);
        int barHeight = activity.getResources().getDimensionPixelSize(R.dimen.main_drawing_session_bar_height);
        return Util.fitSizeInRect(drawingSize.width, drawingSize.height,
                Util.rectInset(new Util.Rect(0, 0, width, height), margin, barHeight + margin, margin, margin));
    }

    /**
     * The panels start in the top left corner, in a row in portrait and in a column in landscape.
     * Each keeps the place the user drags it to.
     */
    void _open() {
        // Inflated without attaching and then added, so the session sits above every view
        // rootLayout already holds.
        layout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.drawing_session_layout, activity.rootLayout, false);
        activity.rootLayout.addView(layout);
        boolean landscape = Util.isLandscape(activity);

        // Sized from rootLayout's current size, so rootLayout must already be laid out; before
        // that, both dimensions are 0.
        canvasView = new CanvasView(activity, _canvasFrame(activity.rootLayout.getWidth(), activity.rootLayout.getHeight()), drawingSize);
        canvasView.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_drawing_session_canvas_background_color));
        canvasView.setListener(this);
        // Under the buttons.
        layout.addView(canvasView, 0);

        // Each panel gets two frames, the row and the column layout; e.g. with button 48, margin
        // 16 and bar 48, the tools panel is 288×96 at (16, 64), the colour panel sits below it at
        // y 176, and the font panel sits beside the colour panel at x 80.
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.main_drawing_session_margin);
        int top = activity.getResources().getDimensionPixelSize(R.dimen.main_drawing_session_bar_height) + margin;
        int button = activity.getResources().getDimensionPixelSize(R.dimen.main_drawing_tool_button_bounds_width);
        toolsView = new MovableDrawingToolsView(activity,
                new Util.Rect(margin, top, 6 * button, 2 * button),
                new Util.Rect(margin, top, 3 * button, 4 * button), landscape);
        colorView = new MovableColorView(activity,
                new Util.Rect(margin, top + 2 * button + margin, button, button),
                new Util.Rect(3 * button + 2 * margin, top, button, button), landscape);
        fontView = new MovableFontView(activity,
                new Util.Rect(button + 2 * margin, top + 2 * button + margin, button, button),
                new Util.Rect(3 * button + 2 * margin, top + button + margin, button, button), landscape);
        toolsView.setListener(this);
        toolsView.setToolsViewListener(this);
        colorView.setListener(this);
        colorView.setColorViewListener(this);
        fontView.setListener(this);
        fontView.setFontViewListener(this);
        layout.addView(toolsView);
        layout.addView(colorView);
        layout.addView(fontView);

        // The panels' restored values are not announced, so the canvas takes them here. The
        // gradients need the canvas size before their mode is set.
        canvasView.setLineWidth(toolsView.lineWidth());
        canvasView.setColor(colorView.color());
        canvasView.setHardness(toolsView.hardness());
        // The colour panel shows the hardness too, so it takes the same value as the canvas, as in
        // movableDrawingToolsViewOnCommand.
        colorView.setHardness(toolsView.hardness());
        canvasView.setFontName(fontView.fontName());
        colorView.setCanvasSize(drawingSize);
        // The brush button's tag is passed as the command id of the brush last chosen, so the
        // session starts with that brush's colour-panel mode and pattern.
        _setBrushType((Integer) toolsView.brushTypeButton().getTag());

        layout.findViewById(R.id.main_drawing_session_cancel_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        layout.findViewById(R.id.main_drawing_session_done_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });

        // The editor keeps running through a rotation, which gives the layout the other
        // orientation's size: the canvas is fitted again and the panels take their other frames.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Skips the first layout (old width 0) and any layout that keeps the width; a
                // rotation changes the width, e.g. from 1080 to 1920.
                if (oldRight - oldLeft == 0 || right - left == oldRight - oldLeft) {
                    return;
                }
                // Posted so the new frames are set after this layout pass ends, not in the middle
                // of it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean landscape = Util.isLandscape(activity);
                        canvasView.setFrame(_canvasFrame(layout.getWidth(), layout.getHeight()));
                        toolsView.changeOrientation(landscape);
                        colorView.changeOrientation(landscape);
                        fontView.changeOrientation(landscape);
                    }
                });
            }
        });
    }

    /**
     * Removing the layout lets each panel save its values and close its popup.
     */
    void _close() {
        // Nulling every reference makes the next _open build new views and keeps the closed ones
        // from being reached through this object.
        activity.rootLayout.removeView(layout);
        layout = null;
        canvasView = null;
        toolsView = null;
        colorView = null;
        fontView = null;
        segment = null;
    }

    /**
     * A new drawing leaves nothing behind: its blank picture is removed too.
     */
    void cancel() {
        if (newDrawing) {
            // Only a new drawing's file is deleted; an edited segment's file is still the one its
            // timeline view draws.
            new File(segment.file()).delete();
        }
        _close();
    }

    /**
     * The drawing replaces the segment's picture file; an edited segment's timeline image follows.
     */
    void done() {
        // The canvas image is written first, so both branches below work with the new picture.
        segment.setDrawingImage(canvasView.canvasImage());
        if (newDrawing) {
            // The segment's TrackId is still the tag given in startNewDrawing; _trackForNewSegment
            // turns the add-new row into a track when it is that row's tag, and _addNewSegment
            // takes the undo snapshot itself.
            activity._addNewSegment(segment, activity._trackForNewSegment(segment.trackId(), segment.type()));
        } else {
            // The edited segment is already on the timeline, so only its view is redrawn and an
            // undo snapshot is taken.
            activity.projectManager.segmentViewBySegment(segment).invalidate();
            activity.addUndo();
        }
        // Must run last: it nulls segment and canvasView, which the lines above read.
        _close();
    }

    /**
     * The pencil button's brush decides what the colour panel offers and what the canvas paints
     * with: a colour, nothing (the rubber), a texture or a gradient.
     */
    void _setBrushType(int commandId) {
        // Command ids not listed here leave the colour mode and the pattern unchanged; every shape
        // command from the tools panel passes through here.
        switch (commandId) {
            case R.integer.commandid_drawingtool_pencil:
                colorView.setColorMode();
                canvasView.setPatternImage(null);
                break;
            case R.integer.commandid_drawingtool_rubber:
                colorView.setHollowMode();
                canvasView.setPatternImage(null);
                break;
            case R.integer.commandid_drawingtool_pattern:
                colorView.setPatternMode();
                // The pattern and both gradient brushes paint with the colour panel's current
                // pattern bitmap, read after the mode is set so that it matches that mode.
                canvasView.setPatternImage(colorView.pattern());
                break;
            case R.integer.commandid_drawingtool_lineargradient:
                colorView.setLinearGradientMode();
                canvasView.setPatternImage(colorView.pattern());
                break;
            case R.integer.commandid_drawingtool_radialgradient:
                colorView.setRadialGradientMode();
                canvasView.setPatternImage(colorView.pattern());
                break;
        }
    }

    void _saveToAlbum() {
        // insertImage returns null when it fails, and that null selects the failure message.
        String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), canvasView.canvasImage(),
                activity.getString(R.string.main_drawing_session_album_title_text), null);
        Util.showTextMessage(activity, url != null ? R.string.main_drawing_session_saved_to_album_text
                : R.string.main_drawing_session_save_to_album_failed_text);
    }

    // region CanvasViewListener

    @Override
    public void canvasViewRequestAPicture(CanvasView canvasView, int canvasWidth, int canvasHeight) {
        // Kept for onActivityResult, which gets back only the request code and the intent.
        pictureSize = new Util.Size(canvasWidth, canvasHeight);
        // MainActivity.onActivityResult hands every result to this object, which acts only on
        // REQUEST_PICTURE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_PICTURE);
    }

    @Override
    public void canvasViewNeedSoftKeyboard(CanvasView canvasView, EditText text) {
        // The field takes focus first, so the keyboard that opens types into it.
        text.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
    }

    // endregion

    // region MovableViewListener

    @Override
    public void movableViewMoveBegan(MovableView view) {
        // The dragged panel is drawn above the other panels and the canvas.
        view.bringToFront();
    }

    // endregion

    // region MovableDrawingToolsViewListener

    @Override
    public void movableDrawingToolsViewOnCommand(MovableDrawingToolsView drawingToolsView, int commandId, float value) {
        // Ids not listed here are shapes and brushes: the canvas takes the shape, and
        // _setBrushType changes the colour mode only for the brush ids.
        switch (commandId) {
            case R.integer.commandid_drawingtool_linewidth:
                canvasView.setLineWidth(value);
                break;
            case R.integer.commandid_drawingtool_hardness:
                canvasView.setHardness(value);
                // Both the canvas and the colour panel take the hardness, as in _open.
                colorView.setHardness(value);
                break;
            case R.integer.commandid_drawingtool_undo:
                canvasView.undo();
                break;
            case R.integer.commandid_drawingtool_clear:
                canvasView.clearCanvas();
                break;
            case R.integer.commandid_drawingtool_savetoalbum:
                _saveToAlbum();
                break;
            default:
                canvasView.setCurrentShapeById(commandId);
                _setBrushType(commandId);
                break;
        }
    }

    // endregion

    // region MovableColorViewListener

    @Override
    public void movableColorViewColorChanged(MovableColorView v, int color) {
        canvasView.setColor(color);
    }

    @Override
    public void movableColorViewPatternChanged(MovableColorView v, Bitmap pattern) {
        canvasView.setPatternImage(pattern);
    }

    @Override
    public FragmentManager movableColorViewGetFragmentManager(MovableColorView v) {
        return activity.getFragmentManager();
    }

    // endregion

    // region MovableFontViewListener

    @Override
    public void movableFontViewHowToInstallUserFont(MovableFontView view) {
        // The message text is given the product directory's path as its format argument.
        Util.showAlertMessage(activity, activity.getString(R.string.main_drawing_session_user_fonts_title_text),
                activity.getString(R.string.main_drawing_session_user_fonts_message_text, ProjectManager.productDirectory(activity)));
    }

    @Override
    public void movableFontViewFontNameChanged(MovableFontView view, String fontName) {
        canvasView.setFontName(fontName);
    }

    // endregion
}
