/*
 * Checks how the editor adds and styles text segments in the Example project. addText drives the
 * gutter button and the text dialog as a user would and returns the new segment. Tests then check
 * placement, track type, font and colour, and that chosen styles survive a save and reopen and
 * become the defaults for the next text. Native graphics mode lets fonts be loaded and text
 * measured and drawn.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.fontmanager.FontManager;
import com.mirelia.android.cutecut.fontmanager.TinyFonts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextSegmentEditorTest {
    private Context context;

    @Before
    public void copyExample() {
        context = RuntimeEnvironment.getApplication();
        EditorTests.copyExample(context);
        // As the launch screen sets it.
        TextSegment.setDefaultFontName("Roboto Regular");
    }

    private ActivityController<MainActivity> open() throws InterruptedException {
        return EditorTests.open(context, "Example");
    }

    /**
     * Presses the gutter button of the track, choosing Text when it is the add-new button, then
     * types the text in the dialog the editor shows and confirms it.
     */
    private static TextSegment addText(MainActivity activity, int trackTag, String text) {
        // Read before the click, since adding a segment changes which button is the add-new one.
        boolean addNew = activity.gutterArea.isAddNewButton(trackTag);
        activity.gutterArea._buttonOfTag(trackTag).performClick();
        if (addNew) {
            // An add-new button first offers a list of types; ADD_NEW_TEXT is the Text entry's
            // position.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(MainActivity.ADD_NEW_TEXT);
        }
        // The latest dialog is now the text entry, whose custom view is the EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the confirm button, so the segment is on its track.
        shadowOf(Looper.getMainLooper()).idle();
        TrackView trackView = activity.editArea.trackByTag(trackTag);
        // The last segment of the track is the one just added.
        return (TextSegment) trackView.segmentViewAtIndex(trackView.segmentCount() - 1).getSegment();
    }

    @Test
    public void typedTextLandsOnANewTextTrackInTheDefaultFont() throws Exception {
        MainActivity activity = open().get();

        // Track 3 is the Example's first empty track, so the text starts at 0.
        TextSegment text = addText(activity, 3, "Hello");

        assertEquals("Hello", text.text());
        assertEquals("Roboto Regular", text.fontName());
        assertEquals(0.0f, text.rangeStart(), 0);
        assertEquals(3, text.trackId());
        assertEquals(3, activity.projectManager.count());
        // The track takes its type from the first segment placed on it.
        assertEquals("TEXT", activity.editArea.trackByTag(3).getType());
    }

    @Test
    public void aTextOnATrackWithSegmentsStartsAfterItsLastOne() throws Exception {
        MainActivity activity = open().get();

        // The example's text lasts from 0.5 s to 3.5 s.
        TextSegment text = addText(activity, 2, "Later");

        // The new text follows the last one at 3.5 s and the project ends at 6.5 s, so a new text
        // lasts 3 s.
        assertEquals(3.5f, text.rangeStart(), 0);
        assertEquals(6.5f, activity.projectManager.getDuration(), 0);
        // Track 2 already existed, so no track is added.
        assertEquals(3, activity.editArea.numberOfTrack());
    }

    @Test
    public void aTextWithAChosenFontAndColourSavesAndReopensEqual() throws Exception {
        // A small font written into the product folder and enumerated appears among the user's
        // fonts.
        TinyFonts.writeFont(new File(ProjectManager.productDirectory(context)), "Tiny.ttf", "Tiny Sans", "Tiny Sans Regular");
        FontManager.enumerateUserFonts(ProjectManager.productDirectory(context));
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        TextSegment text = addText(activity, 3, "Styled");

        // A tap on the font view opens the font list; the user font is picked there.
        activity.textSegmentEditor.editTextSegmentFont(text);
        // A press and release 50 ms apart at one point form a tap on the font view.
        long time = SystemClock.uptimeMillis();
        activity.textSegmentEditor.fontView.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.textSegmentEditor.fontView.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Opens the user fonts tab and picks its first entry, the Tiny font.
        activity.findViewById(R.id.myfont_textview_id).performClick();
        ((ListView) activity.findViewById(R.id.myfonts_listview_id)).performItemClick(null, 0, 0);

        activity.textSegmentEditor.editTextSegmentColor(text);
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.colors_row2_layout_id);
        // The colour is read from the swatch before clicking, so the test needs no palette values.
        int color = ((ColorDrawable) row.getChildAt(0).getBackground()).getColor();
        row.getChildAt(0).performClick();
        // Teardown saves the project for the reopen below.
        controller.pause().stop().destroy();

        MainActivity reopened = open().get();

        TextSegment saved = (TextSegment) reopened.editArea.trackByTag(3).segmentViewAtIndex(0).getSegment();
        assertEquals("Styled", saved.text());
        assertEquals("Tiny Sans Regular", saved.fontName());
        assertEquals(color, saved.color());
        // Every saved property must equal the one set before closing.
        assertEquals(text.getProperties(), saved.getProperties());
        // They are the user's habits now: the next text starts with them.
        TextSegment next = addText(reopened, 4, "Next");
        assertEquals("Tiny Sans Regular", next.fontName());
        assertEquals(color, next.color());
    }

    @Test
    public void theFontViewOfATextShowsThatTextsFont() throws Exception {
        MainActivity activity = open().get();
        TextSegment text = addText(activity, 3, "Serif");
        // Set on the segment directly, so the check shows the view follows the segment and not the
        // default font.
        text.setFontName("DejaVu Serif");

        activity.textSegmentEditor.editTextSegmentFont(text);
        assertEquals("DejaVu Serif", activity.textSegmentEditor.fontView.fontName());
    }

    @Test
    public void aColourFromThePickerReachesTheText() throws Exception {
        MainActivity activity = open().get();
        TextSegment text = addText(activity, 3, "Picked");

        activity.textSegmentEditor.editTextSegmentColor(text);
        // The same picker path as in settings; the popup is closed afterwards, too.
        ColorPickerDialogFragment picker = EditorTests.pickMoreColor(activity, 0x12, 0x34, 0x56);

        assertEquals(0xff123456, text.color());
        assertFalse(picker.isAdded());
        assertNull(activity.findViewById(R.id.more_color_button_id));
    }
}
