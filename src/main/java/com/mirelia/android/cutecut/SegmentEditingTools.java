/*
 * Runs the tools for the segment being edited, from showToolBar to hideToolBar. The kind's toolbar
 * buttons lead through scrollableToolBarOnCommand to sliders, popups or other editors. The
 * segment, the chosen transition end and the open slider's command stay in fields between a
 * popup's opening and its callbacks, so each callback acts on what opened it. Live changes only
 * update the segment and the preview, while finished ones add an undo step. Border, shadow and
 * corner values are also stored as user habits for the segment's kind.
 */
package com.mirelia.android.cutecut;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.UserHabits;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's tools for the segment being edited: the bottom toolbar of its kind, the list of a
 * selected transition with its easing functions, and the value sliders. Each kind's buttons are
 * listed in _addButtons and their commands dispatched in scrollableToolBarOnCommand; crop, colours,
 * font, text colour and drawing open the editors of those features.
 */
class SegmentEditingTools implements ScrollableToolBar.ScrollableToolBarObserver,
        PopupTransitionListView.PopupTransitionListViewListener,
        PopupEasingFunctionsView.PopupEasingFunctionsViewListener,
        PopupSliderView.PopupSliderViewListener {

    /**
     * The speeds of the speed slider's seven positions, as the slider labels them.
     */
    static final float[] SPEEDS = {0.25f, 0.5f, 0.75f, 1, 2, 3, 4};

    /**
     * A new transition lasts a second, or half of a shorter segment.
     */
    static final float NEW_TRANSITION_DURATION = 1.0f;

    static final int TIP_DELAY = 500;

    private final MainActivity activity;

    /**
     * Null while no toolbar shows; hideToolBar clears it.
     */
    ScrollableToolBar toolBar;
    /**
     * Null after hideToolBar, so commands and slider callbacks need showToolBar first.
     */
    private Segment segment;

    private PopupTransitionListView transitionListView;
    private PopupEasingFunctionsView easingFunctionsView;
    /**
     * Transition and end chosen in showTransitionList, used by the list, colours and easing popups
     * that follow.
     */
    private int transitionId;
    private boolean transitionBegin;
    /**
     * Where the transition popups open: the top middle of the tapped bar.
     */
    private Util.Point transitionPoint;

    private PopupSliderView sliderView;
    /**
     * Which slider is open, so _setSliderValue knows which property its value sets.
     */
    private int sliderCommandId;
    /**
     * Set when the shadow offset moves; its undo step waits until the popup closes.
     */
    private boolean shadowOffsetChanged;

    SegmentEditingTools(MainActivity activity) {
        this.activity = activity;
    }

    // region Toolbar

    /**
     * Slides up the toolbar of the segment's kind.
     */
    void showToolBar(Segment segment) {
        this.segment = segment;
        toolBar = ScrollableToolBar.newInstance(activity);
        _addButtons(toolBar, segment.type());
        toolBar.setObserver(this);
        toolBar.popupInLayout(activity.rootLayout);

        View transitionButton = toolBar.buttonByCommandId(R.integer.commandid_segmenttool_transition);
        TipManager tipManager = TipManager.sharedTipManager();
        // showTip returns false when the tip is not shown, and only then is the general tool help
        // tried, so at most one tip appears.
        if (!tipManager.showTip(TipManager.ADD_TRANSITION_BUTTON_TIP, transitionButton, TIP_DELAY, Util.isLandscape(activity))) {
            tipManager.showTip(TipManager.TOOL_BUTTON_HELP_TIP, transitionButton, TIP_DELAY, Util.isLandscape(activity));
        }
    }

    void hideToolBar(boolean immediately) {
        // Popups close before the toolbar they belong to.
        dismissPopups();
        activity.textSegmentEditor.finishEditingTextSegment();
        TipManager.sharedTipManager().hideTip();
        if (immediately) {
            toolBar.hideItImmediately();
        } else {
            toolBar.hideIt();
        }
        // A later command needs showToolBar again.
        toolBar = null;
        segment = null;
    }

    /**
     * The buttons of each segment kind, in toolbar order.
     */
    void _addButtons(ScrollableToolBar toolBar, String type) {
        // Every kind starts with the transition button.
        toolBar.addButton(R.drawable.segmenttool_transition, R.drawable.segmenttool_transition_, R.string.main_segmenttool_transition_tip_text, R.integer.commandid_segmenttool_transition, 0);
        if (MovieSegment.MOVIE_SEGMENT_TYPE_VALUE.equals(type)) {
            toolBar.addButton(R.drawable.segmenttool_speed, R.drawable.segmenttool_speed_, R.string.main_segmenttool_speed_tip_text, R.integer.commandid_segmenttool_speed, 0);
            toolBar.addButton(R.drawable.segmenttool_volume, R.drawable.segmenttool_volume_, R.string.main_segmenttool_volume_tip_text, R.integer.commandid_segmenttool_volume, 0);
            _addLayerButtons(toolBar);
        } else if (DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE.equals(type)) {
            toolBar.addButton(R.drawable.segmenttool_drawing, R.drawable.segmenttool_drawing_, R.string.main_segmenttool_drawing_tip_text, R.integer.commandid_segmenttool_drawing, 0);
            _addLayerButtons(toolBar);
        } else if (ImageSegment.IMAGE_SEGMENT_TYPE_VALUE.equals(type)) {
            toolBar.addButton(R.drawable.segmenttool_crop, R.drawable.segmenttool_crop_, R.string.main_segmenttool_crop_tip_text, R.integer.commandid_segmenttool_crop, 0);
            _addLayerButtons(toolBar);
        } else if (TextSegment.TEXT_SEGMENT_TYPE_VALUE.equals(type)) {
            // A text gets font and text colour, but no colours, border or corner buttons.
            toolBar.addButton(R.drawable.segmenttool_font, R.drawable.segmenttool_font_, R.string.main_segmenttool_font_tip_text, R.integer.commandid_segmenttool_font, 0);
            toolBar.addButton(R.drawable.segmenttool_text_color, R.drawable.segmenttool_text_color_, R.string.main_segmenttool_text_color_tip_text, R.integer.commandid_segmenttool_text_color, 0);
            toolBar.addButton(R.drawable.segmenttool_transparency, R.drawable.segmenttool_transparency_, R.string.main_segmenttool_transparency_tip_text, R.integer.commandid_segmenttool_transparency, 0);
            toolBar.addButton(R.drawable.segmenttool_shadow, R.drawable.segmenttool_shadow_, R.string.main_segmenttool_shadow_tip_text, R.integer.commandid_segmenttool_shadow, 0);
        } else {
            // Music and voice
            toolBar.addButton(R.drawable.segmenttool_volume, R.drawable.segmenttool_volume_, R.string.main_segmenttool_volume_tip_text, R.integer.commandid_segmenttool_volume, 0);
        }
    }

    /**
     * The buttons every picture-like layer (movie, drawing, image) ends with.
     */
    void _addLayerButtons(ScrollableToolBar toolBar) {
        toolBar.addButton(R.drawable.segmenttool_colors, R.drawable.segmenttool_colors_, R.string.main_segmenttool_colors_tip_text, R.integer.commandid_segmenttool_colors, 0);
        toolBar.addButton(R.drawable.segmenttool_transparency, R.drawable.segmenttool_transparency_, R.string.main_segmenttool_transparency_tip_text, R.integer.commandid_segmenttool_transparency, 0);
        toolBar.addButton(R.drawable.segmenttool_border, R.drawable.segmenttool_border_, R.string.main_segmenttool_border_tip_text, R.integer.commandid_segmenttool_border, 0);
        toolBar.addButton(R.drawable.segmenttool_shadow, R.drawable.segmenttool_shadow_, R.string.main_segmenttool_shadow_tip_text, R.integer.commandid_segmenttool_shadow, 0);
        toolBar.addButton(R.drawable.segmenttool_corner, R.drawable.segmenttool_corner_, R.string.main_segmenttool_corner_tip_text, R.integer.commandid_segmenttool_corner, 0);
    }

    @Override
    public void scrollableToolBarOnCommand(ScrollableToolBar toolbar, int commandId) {
        // Any command first hides a tip left over from showToolBar.
        TipManager.sharedTipManager().hideTip();
        switch (commandId) {
            case R.integer.commandid_segmenttool_transition:
                _addTransition();
                break;
            case R.integer.commandid_segmenttool_speed:
                // Speed slides over positions 0..6 in steps of 1, starting at the position nearest
                // the current speed.
                _showSlider(commandId, R.string.main_segmenttool_speed_tip_text, _speedPosition(segment.speed()), 0, SPEEDS.length - 1, true, 1);
                break;
            case R.integer.commandid_segmenttool_volume:
                // Volume and transparency slide from 0 to 1 in steps of 0.05.
                _showSlider(commandId, R.string.main_segmenttool_volume_tip_text, segment.userMixVolume(), 0, 1, false, 0.05f);
                break;
            case R.integer.commandid_segmenttool_transparency:
                _showSlider(commandId, R.string.main_segmenttool_transparency_tip_text, segment.userTransparency(), 0, 1, false, 0.05f);
                break;
            case R.integer.commandid_segmenttool_border:
                // The border's width is a fraction of the frame, up to a tenth of it.
                sliderCommandId = commandId;
                sliderView = PopupSliderView.popupSliderColorViewInLayout(activity, activity.rootLayout, activity.getString(R.string.main_segmenttool_border_tip_text),
                        _popupPointOfView(toolbar.buttonByCommandId(commandId)), segment.borderWidthFraction(), segment.borderColor(), this, 0, 0.1f, 0.01f);
                break;
            case R.integer.commandid_segmenttool_shadow:
                // The shadow's opacity 0..1; its offset on the pad, as _shadowSquare tells.
                sliderCommandId = commandId;
                sliderView = PopupSliderView.popupSliderShadowViewInLayout(activity, activity.rootLayout, activity.getString(R.string.main_segmenttool_shadow_tip_text),
                        _popupPointOfView(toolbar.buttonByCommandId(commandId)), segment.shadowOpacity(), new Util.Size(), this, 0, 1, 0.05f);
                // The offset is set after the popup is made, because the pad's size is known only
                // from the made view: a fraction of 0.05 on a 200-pixel square gives 10 pixels.
                ViewGroup.LayoutParams square = _shadowSquare(sliderView);
                Util.Size offset = segment.shadowOffsetFraction();
                sliderView.setShadowOffset(new Util.Size(offset.width * square.width, offset.height * square.height));
                break;
            case R.integer.commandid_segmenttool_corner:
                // The corner radius is a fraction of the frame; half of it rounds a whole side.
                _showSlider(commandId, R.string.main_segmenttool_corner_tip_text, segment.cornerRadiusFraction(), 0, 0.5f, false, 0.05f);
                break;
            case R.integer.commandid_segmenttool_crop:
                activity.preview.startCrop();
                break;
            case R.integer.commandid_segmenttool_colors:
                activity.showColorsPopup(segment, 0, false, _popupPointOfView(toolbar.buttonByCommandId(commandId)));
                break;
            case R.integer.commandid_segmenttool_font:
                // The font, text colour and drawing buttons appear only on their own kind's
                // toolbar, so these casts hold.
                activity.textSegmentEditor.editTextSegmentFont((TextSegment) segment);
                break;
            case R.integer.commandid_segmenttool_text_color:
                activity.textSegmentEditor.editTextSegmentColor((TextSegment) segment);
                break;
            case R.integer.commandid_segmenttool_drawing:
                activity.startDrawing((DrawingSegment) segment);
                break;
        }
    }

    /**
     * Where a popup opened from a view points: the middle of the view's top edge, in the root
     * layout.
     */
    Util.Point _popupPointOfView(View view) {
        // Half the measured width gives the middle of the top edge, converted into the root
        // layout.
        return Util.convertPoint(new Util.Point(view.getMeasuredWidth() / 2, 0), view, activity.rootLayout);
    }

    void dismissPopups() {
        // Each dismiss reports back, and those callbacks clear the fields.
        if (transitionListView != null) {
            transitionListView.dismiss();
        }
        if (easingFunctionsView != null) {
            easingFunctionsView.dismiss();
        }
        if (sliderView != null) {
            sliderView.dismiss();
        }
    }

    // endregion

    // region Transitions

    /**
     * Puts a transition in the first gap of the segment and selects it.
     */
    void _addTransition() {
        SegmentView segmentView = activity.editArea.getEditingSegmentView();
        // A second long, or half the segment when that is shorter (1.5 s gives 0.75), placed at or
        // after the segment's start.
        int id = segment.addTransitionAfterTime(Math.min(NEW_TRANSITION_DURATION, segment.rangeDuration() / 2), segment.rangeStart());
        // An id of 0 or below means no transition was added, so nothing is selected or recorded.
        if (id > 0) {
            segmentView.setTransitionId(id);
            segmentView.invalidate();
            activity.addUndo();
        }
    }

    /**
     * The transition's bars are laid out just after it is selected.
     */
    void transitionSelected() {
        // Posted so the bar is looked up after the edit area lays out the selection; if it is
        // still absent, no tip shows.
        activity.editArea.post(new Runnable() {
            @Override
            public void run() {
                View bar = activity.editArea.leftTransitionBarView();
                if (bar != null) {
                    TipManager.sharedTipManager().showTip(TipManager.CUSTOM_TRANSITION_TIP, bar, TIP_DELAY, Util.isLandscape(activity));
                }
            }
        });
    }

    /**
     * The kinds of transition for the tapped end (the left bar is the beginning), then what acts
     * on the whole transition, in bold.
     */
    void showTransitionList(Segment segment, int transitionId, boolean leftSide, View bar) {
        this.transitionId = transitionId;
        transitionBegin = leftSide;
        // The popups opened from the list, such as colours and easing, open at this same point.
        transitionPoint = _popupPointOfView(bar);

        List<int[]> list = new ArrayList<>();
        list.add(new int[]{R.string.main_transition_list_fade_text, R.integer.commandid_transition_fade, 0});
        // Audio segments get only fade, reset, easing and delete.
        if (segment.isVisual()) {
            list.add(new int[]{R.string.main_transition_list_rotate_clockwise_text, R.integer.commandid_transition_rotate_clockwise, 0});
            list.add(new int[]{R.string.main_transition_list_rotate_counterclockwise_text, R.integer.commandid_transition_rotate_counterclockwise, 0});
            list.add(new int[]{R.string.main_transition_list_flip_horizontal_text, R.integer.commandid_transition_flip_horizontal, 0});
            list.add(new int[]{R.string.main_transition_list_flip_vertical_text, R.integer.commandid_transition_flip_vertical, 0});
        }
        list.add(new int[]{R.string.main_transition_list_reset_text, R.integer.commandid_transition_reset, 0});
        if (segment.isVisual()) {
            list.add(new int[]{R.string.main_transition_list_colors_text, R.integer.commandid_transition_colors, 0});
        }
        // The third value 1 marks the items that act on the whole transition.
        list.add(new int[]{R.string.main_transition_list_easing_text, R.integer.commandid_transition_easing, 1});
        list.add(new int[]{R.string.main_transition_list_delete_text, R.integer.commandid_transition_delete, 1});
        transitionListView = PopupTransitionListView.popupTransitionListViewInLayout(activity, activity.rootLayout, transitionPoint, list, this);
    }

    @Override
    public void popupTransitionListViewCommandIdDidSelect(PopupTransitionListView transitionListView, int cmdid) {
        // The list closes before its command runs, whatever the command.
        transitionListView.dismiss();
        SegmentView segmentView = activity.editArea.getEditingSegmentView();
        switch (cmdid) {
            case R.integer.commandid_transition_fade:
                // The layer clears and its sound goes quiet at this end.
                segment.setTransitionTransparency(transitionId, transitionBegin, 1);
                segment.setTransitionMixVolume(transitionId, transitionBegin, 0);
                break;
            case R.integer.commandid_transition_rotate_clockwise:
                segment.setTransitionClockwiseRotation(transitionId, transitionBegin);
                break;
            case R.integer.commandid_transition_rotate_counterclockwise:
                segment.setTransitionCounterclockwiseRotation(transitionId, transitionBegin);
                break;
            case R.integer.commandid_transition_flip_horizontal:
                segment.setTransitionHorizontalFlip(transitionId, transitionBegin, !segment.transitionHorizontalFlip(transitionId, transitionBegin));
                break;
            case R.integer.commandid_transition_flip_vertical:
                segment.setTransitionVerticalFlip(transitionId, transitionBegin, !segment.transitionVerticalFlip(transitionId, transitionBegin));
                break;
            case R.integer.commandid_transition_reset:
                segment.setTransitionAsDefault(transitionId, transitionBegin);
                break;
            case R.integer.commandid_transition_colors:
                activity.showColorsPopup(segment, transitionId, transitionBegin, transitionPoint);
                // Colours and easing open their own popups, which add their own undo steps, so
                // both return before the undo below.
                return;
            case R.integer.commandid_transition_easing:
                easingFunctionsView = PopupEasingFunctionsView.popupEasingFunctionsViewInLayout(activity, activity.rootLayout, transitionPoint,
                        segment.transitionEasingFunction(transitionId), this);
                return;
            case R.integer.commandid_transition_delete:
                segment.removeTransition(transitionId);
                // The deleted transition is no longer selected.
                segmentView.setTransitionId(0);
                break;
        }
        // Every other command redraws the segment and adds one undo step.
        segmentView.invalidate();
        activity.addUndo();
    }

    @Override
    public void popupTransitionListViewDidDismissed(PopupTransitionListView transitionListView) {
        this.transitionListView = null;
    }

    /**
     * The easing function is one of the sixteen Segment.SEGMENT_TRANSITION_EASING_FUNCTION_*.
     */
    @Override
    public void popupEasingFunctionsViewDidEasingFunctionSelected(PopupEasingFunctionsView popupEasingFunctionsView, int easingFunction) {
        // Applies to the whole transition, not one end.
        segment.setTransitionEasingFunction(transitionId, easingFunction);
        popupEasingFunctionsView.dismiss();
        activity.addUndo();
    }

    @Override
    public void popupEasingFunctionsViewDidDismissed(PopupEasingFunctionsView popupEasingFunctionsView) {
        easingFunctionsView = null;
    }

    // endregion

    // region Value sliders

    void _showSlider(int commandId, int titleResId, float value, float minValue, float maxValue, boolean forSpeed, float step) {
        sliderCommandId = commandId;
        sliderView = PopupSliderView.popupSliderViewInLayout(activity, activity.rootLayout, activity.getString(titleResId),
                _popupPointOfView(toolBar.buttonByCommandId(commandId)), value, this, minValue, maxValue, forSpeed, step);
    }

    /**
     * The nearest of the speed slider's positions.
     */
    static int _speedPosition(float speed) {
        int position = 0;
        for (int i = 1; i < SPEEDS.length; i++) {
            // Strict comparison keeps the earlier position on a tie: 1.5 is 0.5 from both 1 and 2,
            // so it gives position 3, speed 1.
            if (Math.abs(SPEEDS[i] - speed) < Math.abs(SPEEDS[position] - speed)) {
                position = i;
            }
        }
        return position;
    }

    /**
     * Whose habits keep the styling set on the edited segment: 0 an image's, 1 a drawing's, 2 a
     * movie's, -1 none (a text's shadow is not kept).
     */
    int _habitsKind() {
        String type = segment.type();
        return ImageSegment.IMAGE_SEGMENT_TYPE_VALUE.equals(type) ? 0 : DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE.equals(type) ? 1
                : MovieSegment.MOVIE_SEGMENT_TYPE_VALUE.equals(type) ? 2 : -1;
    }

    void _setSliderValue(float value) {
        UserHabits habits = UserHabits.getInstance(activity);
        int kind = _habitsKind();
        switch (sliderCommandId) {
            case R.integer.commandid_segmenttool_speed:
                // The slider's value is rounded to a position: 2.6 gives 3, speed 1.
                segment.setSpeed(SPEEDS[Math.round(value)]);
                // The length follows the speed, but setSpeed does not report it.
                activity.segmentRangeChanged(segment);
                // The trim bars are redrawn for the new length.
                activity.editArea.updateTrimBarsOnEditingSegment();
                break;
            case R.integer.commandid_segmenttool_volume:
                // Volume and transparency are not kept as habits.
                segment.setUserMixVolume(value);
                break;
            case R.integer.commandid_segmenttool_transparency:
                segment.setUserTransparency(value);
                break;
            case R.integer.commandid_segmenttool_border:
                segment.setBorderWidthFraction(value);
                // Kind −1, a text, stores no habit.
                if (kind == 0) habits.putImageBorderSizeFraction(value);
                else if (kind == 1) habits.putDrawingBorderSizeFraction(value);
                else if (kind == 2) habits.putMovieBorderSizeFraction(value);
                break;
            case R.integer.commandid_segmenttool_shadow:
                segment.setShadowOpacity(value);
                if (kind == 0) habits.putImageShadowOpacity(value);
                else if (kind == 1) habits.putDrawingShadowOpacity(value);
                else if (kind == 2) habits.putMovieShadowOpacity(value);
                break;
            case R.integer.commandid_segmenttool_corner:
                segment.setCornerRadiusFraction(value);
                if (kind == 0) habits.putImageCornerRadiusFraction(value);
                else if (kind == 1) habits.putDrawingCornerRadiusFraction(value);
                else if (kind == 2) habits.putMovieCornerRadiusFraction(value);
                break;
        }
    }

    @Override
    public void popupSliderViewValueChanging(PopupSliderView popupSliderView, float value) {
        // Dragging updates the segment and preview without an undo step; the finished value adds
        // one below.
        _setSliderValue(value);
        activity.preview.refresh();
    }

    @Override
    public void popupSliderViewValueChanged(PopupSliderView popupSliderView, float value) {
        _setSliderValue(value);
        activity.addUndo();
    }

    /**
     * The shadow pad reports each step of its offset and no end, so the offset's undo is taken
     * when the popup closes.
     */
    @Override
    public void popupSliderViewDidDismissed(PopupSliderView popupSliderView) {
        sliderView = null;
        if (shadowOffsetChanged) {
            shadowOffsetChanged = false;
            activity.addUndo();
        }
    }

    /**
     * The border slider's colour button: a picked colour is a complete edit.
     */
    @Override
    public void popupSliderViewColorChanged(PopupSliderView popupSliderView, int value) {
        segment.setBorderColor(value);
        UserHabits habits = UserHabits.getInstance(activity);
        int kind = _habitsKind();
        if (kind == 0) habits.putImageBorderColor(value);
        else if (kind == 1) habits.putDrawingBorderColor(value);
        else if (kind == 2) habits.putMovieBorderColor(value);
        activity.addUndo();
    }

    @Override
    public void popupSliderViewShadowOffsetChanged(PopupSliderView popupSliderView, Util.Size offset) {
        ViewGroup.LayoutParams square = _shadowSquare(popupSliderView);
        // Pixels on the pad over the square's size: 10 pixels on a 200-pixel square gives 0.05 of
        // the frame.
        Util.Size fraction = new Util.Size(offset.width / square.width, offset.height / square.height);
        segment.setShadowOffsetFraction(fraction);
        UserHabits habits = UserHabits.getInstance(activity);
        int kind = _habitsKind();
        if (kind == 0) habits.putImageShadowOffsetFraction(fraction);
        else if (kind == 1) habits.putDrawingShadowOffsetFraction(fraction);
        else if (kind == 2) habits.putMovieShadowOffsetFraction(fraction);
        shadowOffsetChanged = true;
        activity.preview.refresh();
    }

    /**
     * The shadow pad's top square stands for the frame: the offset in pixels on the pad, over the
     * square's size, is the shadow's offset as a fraction of the frame.
     */
    static ViewGroup.LayoutParams _shadowSquare(PopupSliderView sliderView) {
        return sliderView.findViewById(R.id.shadow_top_layout_id).getLayoutParams();
    }

    @Override
    public FragmentManager popupSliderViewGetFragmentManager(PopupSliderView popupSliderView) {
        return activity.getFragmentManager();
    }

    // endregion
}
