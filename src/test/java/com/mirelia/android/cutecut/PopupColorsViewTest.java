/*
 * Robolectric tests of the colour-adjustment popup, shown inside a FrameLayout in a plain
 * activity. The test class is the popup's listener: when a value settles it copies all nine values
 * into the segment being edited, and the two other callbacks do nothing. Each test opens the popup
 * on an ImageSegment and drives the rows of its ListView with clicks and raw touches. It then
 * checks the segment: a slider step survives a save and load through ProjectManager, a scheme
 * saved from one segment loads onto another, and a default scheme applies its values.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TestSegmentListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupColorsViewTest implements PopupColorsView.PopupColorsViewListener
{
    private Activity activity;
    private FrameLayout root;
    /**
     * Set by open and written by popupColorsViewColorsDidChange; it is null until open runs, so a
     * callback before that would throw NullPointerException.
     */
    private Segment segment;

    @Before
    public void setUp()
    {
        activity = Robolectric.setupActivity(Activity.class);
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    // The editor's part: a settled value goes to the segment.
    @Override
    public void popupColorsViewColorsChanging(PopupColorsView popupColorsView, int saturation, int brightness, int contrast,
                                              int whiteBalance, int exposure, int hue, int red, int green, int blue)
    {
    }

    /**
     * Copies all nine values, so loading a scheme sets every colour property at once, not only the
     * one that moved.
     */
    @Override
    public void popupColorsViewColorsDidChange(PopupColorsView popupColorsView, int saturation, int brightness, int contrast,
                                               int whiteBalance, int exposure, int hue, int red, int green, int blue)
    {
        segment.setColorSaturation(saturation);
        segment.setColorBrightness(brightness);
        segment.setColorContrast(contrast);
        segment.setColorWhiteBalance(whiteBalance);
        segment.setColorExposure(exposure);
        segment.setColorHue(hue);
        segment.setColorRed(red);
        segment.setColorGreen(green);
        segment.setColorBlue(blue);
    }

    @Override
    public void popupColorsViewDidDismissed(PopupColorsView popupColorsView)
    {
    }

    /**
     * Places the popup at (100, 500) in the root layout, seeded with the segment's current values.
     * The looper is idled so the list lays out its rows before any are looked up.
     */
    private ListView open(Segment segment)
    {
        this.segment = segment;
        PopupColorsView popup = PopupColorsView.popupColorsViewInLayout(activity, root, new Util.Point(100, 500),
                segment.colorSaturation(), segment.colorBrightness(), segment.colorContrast(),
                segment.colorWhiteBalance(), segment.colorExposure(), segment.colorHue(),
                segment.colorRed(), segment.colorGreen(), segment.colorBlue(), this);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) popup.findViewById(R.id.listview_id);
    }

    /**
     * ListView children are numbered from the first visible row, so the adapter position is
     * shifted by getFirstVisiblePosition(). A row outside the visible range gives null. Idling
     * first lets a page change from the last click lay out.
     */
    private View row(ListView list, int position)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void touch(View view, int action)
    {
        // Down time and event time are the same, at (0, 0) in the view's own coordinates; only the
        // action matters to the button.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void sliderStepIsSavedInTheSegment()
    {
        ImageSegment imageSegment = new ImageSegment("/nonexistent/a.jpg", 0, 3, new TestSegmentListener(), null);
        ListView list = open(imageSegment);

        // Clicking row 2's title opens its slider. A press and release of the up button then moves
        // the value one step, and 400 ms of looper time lets work posted by the press run.
        row(list, 2).findViewById(R.id.title_textview_id).performClick();
        View upButton = row(list, 2).findViewById(R.id.value_up_button_id);
        touch(upButton, MotionEvent.ACTION_DOWN);
        touch(upButton, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // The change is checked after a save and load: starting from the new segment's brightness,
        // one step up must read back as 1.
        ProjectManager manager = new ProjectManager();
        manager.addSegment(imageSegment, null);
        manager.saveSegments(activity, "colors", null);
        List<ArrayMap<String, Object>> loaded = manager.loadSegments(activity, "colors");
        assertEquals(1, new ImageSegment(loaded.get(0), new TestSegmentListener(), false).colorBrightness());
    }

    @Test
    public void savedSchemeLoadsOntoAnotherSegment()
    {
        ImageSegment source = new ImageSegment("/nonexistent/a.jpg", 0, 3, new TestSegmentListener(), null);
        source.setColorSaturation(25);
        source.setColorHue(-5);
        ListView list = open(source);
        // Row 0 holds the page's buttons. Saving opens a dialog whose view is an EditText for the
        // scheme name, and the positive button stores the scheme under that name.
        row(list, 0).findViewById(R.id.save_button_id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Mine");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the first popup so only the second one is in the layout.
        root.removeAllViews();

        ImageSegment target = new ImageSegment("/nonexistent/b.jpg", 0, 3, new TestSegmentListener(), null);
        list = open(target);
        row(list, 0).findViewById(R.id.load_button_id).performClick();
        // The load page lists its button row, then every default scheme, then the user's schemes,
        // so "Mine" sits at 1 + the number of default names.
        int defaults = activity.getResources().getStringArray(R.array.main_popup_colors_view_default_scheme_names).length;
        assertEquals("Mine", ((TextView) row(list, 1 + defaults)).getText().toString());
        list.performItemClick(null, 1 + defaults, 0);

        assertEquals(25, target.colorSaturation());
        assertEquals(-5, target.colorHue());
        // Back returns to the sliders, where row 1 must now show the loaded saturation of 25.
        row(list, 0).findViewById(R.id.back_button_id).performClick();
        assertEquals("25", ((TextView) row(list, 1).findViewById(R.id.value_textview_id)).getText().toString());
    }

    @Test
    public void defaultSchemeAppliesItsValues()
    {
        ImageSegment target = new ImageSegment("/nonexistent/b.jpg", 0, 3, new TestSegmentListener(), null);
        ListView list = open(target);
        row(list, 0).findViewById(R.id.load_button_id).performClick();
        // Position 1 is the first default scheme, right after the button row; its saturation is 40
        // and its contrast 20.
        list.performItemClick(null, 1, 0);

        assertEquals(40, target.colorSaturation());
        assertEquals(20, target.colorContrast());
    }
}
