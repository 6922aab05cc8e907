/*
 * Creates text segments and edits their font and colour, keeping the segment being edited in one
 * field for font and one for colour. addTextSegment asks for the text in a dialog, then
 * _addTextSegment places it on a track. Font edits show a MovableFontView, whose callback applies
 * the chosen name to fontSegment. Colour edits pop up a PopupColorMatrixView, and that view's
 * "more" action opens a ColorPickerDialogFragment; either route applies the colour to
 * colorSegment. Every change also updates UserHabits and ends in _textSegmentChanged.
 */
package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.drawing.MovableFontView;

/**
 * The editor's text segments. A new one takes the text the user types and lands on a track with
 * the user's text habits, whose font is the default font until another is kept. A segment's font
 * comes from the list the font view opens, and its colour from the colour matrix or the picker
 * behind it.
 */
class TextSegmentEditor implements MovableFontView.MovableFontViewListener,
        PopupColorMatrixView.PopupColorMatrixViewListener, ColorPickerDialogFragment.ColorPickerDialogListener {

    /**
     * A new text lasts this long, in seconds.
     */
    static final float NEW_TEXT_SEGMENT_DURATION = 3.0f;

    private final MainActivity activity;

    /**
     * Non-null while shown. A second font edit only retargets fontSegment and keeps the existing
     * view with the font it already shows.
     */
    MovableFontView fontView;
    /**
     * Set before the view exists and nulled together with its removal, so font callbacks always
     * find it set.
     */
    private TextSegment fontSegment;

    /**
     * Held between popup and dismissal so that onColorSelected can add a recent colour and close
     * the matrix.
     */
    private PopupColorMatrixView colorMatrixView;
    /**
     * Never cleared, so it keeps the last segment whose colour was edited.
     */
    private TextSegment colorSegment;

    TextSegmentEditor(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the text, then adds it on the track with that tag.
     */
    void addTextSegment(final int trackTag) {
        final EditText editText = (EditText) LayoutInflater.from(activity).inflate(R.layout.edit_text, null, false);
        editText.setTextColor(Color.WHITE);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.customAlertDialogTheme);
        dialog.setTitle(R.string.main_text_add_dialog_title_text);
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                // The text is passed as typed; an empty entry is not rejected here.
                _addTextSegment(editText.getText().toString(), trackTag);
            }
        });
        // A null listener means Cancel only closes the dialog and adds nothing.
        dialog.setNegativeButton(R.string.cancel_text, null);
        dialog.show();
    }

    /**
     * The text starts where the track's last segment ends; the add-new row becomes a text track.
     */
    void _addTextSegment(String text, int trackTag) {
        TrackView trackView = activity._trackForNewSegment(trackTag, TextSegment.TEXT_SEGMENT_TYPE_VALUE);
        // UserHabits supplies the user's text habits; if the track's start time is 5.0, the text
        // lasts until 8.0.
        activity._addNewSegment(new TextSegment(text, trackView.startTimeForAddSegment(), NEW_TEXT_SEGMENT_DURATION, activity,
                UserHabits.getInstance(activity), new Util.Size()), trackView);
    }

    /**
     * Shows the font view over the editor with this segment's font, which the view reads from its
     * preference; a tap on it opens the font list, and the font picked there goes to this segment.
     */
    void editTextSegmentFont(TextSegment segment) {
        fontSegment = segment;
        if (fontView == null) {
            // Written before the view is built because the view reads its font from this
            // preference. apply updates the in-memory preferences at once.
            activity.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(MovableFontView.fontViewFontNameKey, segment.fontName()).apply();
            // The frame is 10 dp from the top-left with zero size, and it is passed as both
            // frames.
            Util.Rect frame = new Util.Rect(Util.dip2px(activity, 10), Util.dip2px(activity, 10), 0, 0);
            fontView = new MovableFontView(activity, frame, frame, Util.isLandscape(activity));
            fontView.setFontViewListener(this);
            activity.rootLayout.addView(fontView);
        }
    }

    /**
     * Opens the colour matrix in the middle of the editor for this segment's text colour.
     */
    void editTextSegmentColor(TextSegment segment) {
        colorSegment = segment;
        FrameLayout rootLayout = activity.rootLayout;
        // A 1080×1920 root at (0,0) gives a centre of (540,960); the integer halves round down.
        Util.Point center = new Util.Point(rootLayout.getX() + rootLayout.getMeasuredWidth() / 2, rootLayout.getY() + rootLayout.getMeasuredHeight() / 2);
        colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(activity, rootLayout, center, Util.isLandscape(activity), this);
    }

    /**
     * Takes the font view away when the segment's editing ends.
     */
    void finishEditingTextSegment() {
        // Only runs while the view is shown; fontSegment is nulled either way.
        if (fontView != null) {
            activity.rootLayout.removeView(fontView);
            fontView = null;
        }
        fontSegment = null;
    }

    /**
     * Every change to a text segment ends here: the timeline and the preview redraw, and the edit
     * is recorded.
     */
    void _textSegmentChanged(TextSegment segment) {
        // Redraws the segment's view in the timeline.
        activity.projectManager.segmentViewBySegment(segment).invalidate();
        // Each change gets its own undo step.
        activity.addUndo();
    }

    // region MovableFontViewListener

    @Override
    public void movableFontViewFontNameChanged(MovableFontView view, String fontName) {
        fontSegment.setFontName(fontName);
        // Remembered so that later text uses this font.
        UserHabits.getInstance(activity).putTextFont(fontName);
        _textSegmentChanged(fontSegment);
    }

    @Override
    public void movableFontViewHowToInstallUserFont(MovableFontView view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.customAlertDialogTheme);
        dialog.setTitle(R.string.main_text_how_to_install_user_fonts_title_text);
        // The message names the product directory where user fonts go.
        dialog.setMessage(activity.getString(R.string.main_text_how_to_install_user_fonts_text, ProjectManager.productDirectory(activity)));
        dialog.setPositiveButton(R.string.ok_text, null);
        dialog.show();
    }

    // endregion

    // region PopupColorMatrixViewListener and ColorPickerDialogListener

    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView view, int color) {
        // Closed before the colour applies, which clears colorMatrixView through the dismiss
        // callback.
        view.dismiss();
        colorSegment.setColor(color);
        // Remembered so that later text uses this colour.
        UserHabits.getInstance(activity).putTextColor(color);
        _textSegmentChanged(colorSegment);
    }

    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView view) {
        colorMatrixView = null;
    }

    /**
     * Dialog id 0 is the only one this editor opens.
     */
    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView view) {
        // The picker starts at the segment's current colour; the fragment tag is "d".
        ColorPickerDialogFragment picker = ColorPickerDialogFragment.newInstance(0, null, activity.getString(R.string.ok_text), colorSegment.color(), false);
        picker.setListener(this);
        picker.setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        picker.show(activity.getFragmentManager(), "d");
    }

    /**
     * The picker is opened from the matrix, so its colour also joins the matrix's recent colours.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        // The matrix is still open beneath the picker, so it takes the colour and is then closed.
        colorMatrixView.addRecentColor(color);
        colorMatrixView.dismiss();
        colorSegment.setColor(color);
        UserHabits.getInstance(activity).putTextColor(color);
        _textSegmentChanged(colorSegment);
    }

    /**
     * Nothing to undo on dismissal; the matrix stays open for another choice.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
    }

    // endregion
}
