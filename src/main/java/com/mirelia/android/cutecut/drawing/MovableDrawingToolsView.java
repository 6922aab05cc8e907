/*
 * A floating, movable toolbar of twelve drawing-tool buttons that turns taps into commands for one
 * listener as (view, command id, value). Each button's tag holds its command id. Clicks wait 100
 * ms and then run _onCommand, which highlights the tool, opens a line-width or hardness slider, or
 * passes the id on. The pencil, rect, ellipse and polygon slots also open a grid popup on the
 * popup gesture; choosing a cell swaps that button's image, tooltip and tag to the chosen variant,
 * and the toolbar stays locked while the grid is open. Slot choices, highlight flags, line width
 * and hardness are saved to shared preferences on detach and restored from the constructor.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirelia.android.cutecut.PopupSliderView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.TooltipButton;
import com.mirelia.android.cutecut.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own buttons' popup gesture, for the grid popups it opens and for
 * the slider popups it opens, so all popup results come back here.
 */
public class MovableDrawingToolsView extends MovableView implements TooltipButton.TooltipButtonOnPopupListener, PopupGridView.PopupGridViewListener, PopupSliderView.PopupSliderViewListener {

    /**
     * Tags set on the four grid popups so each kind can be told apart; they never reach the
     * listener.
     */
    private static final int DRAWING_TOOLS_VIEW_POPUP_PENCIL_GRID_SELECTION_VIEW_TAG = 1;
    private static final int DRAWING_TOOLS_VIEW_POPUP_RECT_GRID_SELECTION_VIEW_TAG = 2;
    private static final int DRAWING_TOOLS_VIEW_POPUP_ELLIPSE_GRID_SELECTION_VIEW_TAG = 3;
    private static final int DRAWING_TOOLS_VIEW_POPUP_POLYGON_GRID_SELECTION_VIEW_TAG = 4;
    /**
     * Tags for the two slider popups; popupSliderViewValueChanged reads them to know which
     * property the value belongs to.
     */
    private static final int DRAWING_TOOLS_VIEW_POPUP_LINE_WIDTH_SLIDER_VIEW_TAG = 11;
    private static final int DRAWING_TOOLS_VIEW_POPUP_HARDNESS_SLIDER_VIEW_TAG = 12;

    /**
     * Preference keys: each CmdId key holds the command id a slot button shows, and each
     * Highlighted key holds whether that button was highlighted when saved.
     */
    private static final String pencilBtnCmdIdKey = "ToolsViewPencilBtnCmdId";
    private static final String pencilBtnHighlightedKey = "ToolsViewPencilBtnHighlighted";
    private static final String lineBtnHighlightedKey = "ToolsViewLineBtnHighlighted";
    private static final String textBtnHighlightedKey = "ToolsViewTextBtnHighlighted";
    private static final String pictureBtnHighlightedKey = "ToolsViewPictureBtnHighlighted";
    private static final String rectBtnCmdIdKey = "ToolsViewRectBtnCmdId";
    private static final String rectBtnHighlightedKey = "ToolsViewRectBtnHighlighted";
    private static final String ellipseBtnCmdIdKey = "ToolsViewEllipseBtnCmdId";
    private static final String ellipseBtnHighlightedKey = "ToolsViewEllipseBtnHighlighted";
    private static final String polygonBtnCmdIdKey = "ToolsViewPolygonBtnCmdId";
    private static final String polygonBtnHighlightedKey = "ToolsViewPolygonBtnHighlighted";

    /**
     * Keys for the two float properties, written and read under the same preferences file name as
     * the button keys.
     */
    private static final String lineWidthKey = "ToolsViewLineWidth";
    private static final String hardnessKey = "ToolsViewHardness";

    /**
     * Side of one square button cell in pixels, used as both width and height when frames are laid
     * out.
     */
    private float toolButtonWidth;

    /**
     * Number of frames handed out by _nextToolButtonFrameByImage, which is the grid index of the
     * next button; changeOrientation resets it to 0 before laying the buttons out again.
     */
    private int buttonCount;
    private TooltipButton pencilButton;
    private TooltipButton lineButton;
    private TooltipButton rectButton;
    private TooltipButton ellipseButton;
    private TooltipButton polygonButton;
    private TooltipButton textButton;
    private TooltipButton pictureButton;

    /**
     * Defaults that stay in force when no saved value exists; sliders start from these values and
     * update them.
     */
    private float lineWidth = 10;
    private float hardness = 1;

    /**
     * True while a grid popup is open; _onCommand then only moves the highlight and sends no
     * command.
     */
    private boolean locked;
    /**
     * The button whose grid or slider popup is open; grid selections rewrite this button, and
     * changeOrientation places open popups beside it.
     */
    private TooltipButton popupButton;
    private PopupGridView popupGridView;
    private PopupSliderView popupSliderView;

    /**
     * Stays false until one second after _loadProperties, so callers can tell whether the restored
     * commands have already been sent.
     */
    private boolean propertiesLoaded;

    /**
     * The single receiver of commands; every call site checks it for null, so the toolbar works
     * with no listener set.
     */
    private MovableDrawingToolsViewListener toolsViewListener;

    public interface MovableDrawingToolsViewListener {
        /**
         * Called with value 0 for plain tool and action commands, and with the slider value for
         * line width and hardness.
         */
        void movableDrawingToolsViewOnCommand(MovableDrawingToolsView drawingToolsView, int commandId, float value);
    }

    /**
     * Buttons are created in a fixed order, and that order sets their grid positions both here and
     * in changeOrientation.
     */
    public MovableDrawingToolsView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean landscape) {
        super(context, portraitFrame, landscapeFrame, landscape);

        // Read as a dimension pixel size, so the cell size matches the density of the device.
        toolButtonWidth = context.getResources().getDimensionPixelSize(R.dimen.main_drawing_tool_button_bounds_width);

        setBackgroundResource(R.drawable.toolarea_back);
        setPadding(0, 0, 0, 0);

        // A final argument of 1 gives the pencil, rect, ellipse and polygon slots a popup; the
        // others pass 0 and have none.
        pencilButton = _addToolButton(R.drawable.pencil, R.drawable.pencil_, R.string.main_drawingtool_pencil_tip_text, R.integer.commandid_drawingtool_pencil, 1);
        lineButton = _addToolButton(R.drawable.line, R.drawable.line_, R.string.main_drawingtool_line_tip_text, R.integer.commandid_drawingtool_line, 0);
        rectButton = _addToolButton(R.drawable.rect1, R.drawable.rect1_, R.string.main_drawingtool_rect1_tip_text, R.integer.commandid_drawingtool_rect1, 1);
        ellipseButton = _addToolButton(R.drawable.ellipse1, R.drawable.ellipse1_, R.string.main_drawingtool_ellipse1_tip_text, R.integer.commandid_drawingtool_ellipse1, 1);
        polygonButton = _addToolButton(R.drawable.pentagram1, R.drawable.pentagram1_, R.string.main_drawingtool_pentagram1_tip_text, R.integer.commandid_drawingtool_pentagram1, 1);
        textButton = _addToolButton(R.drawable.text, R.drawable.text_, R.string.main_drawingtool_text_tip_text, R.integer.commandid_drawingtool_text, 0);
        pictureButton = _addToolButton(R.drawable.picture, R.drawable.picture_, R.string.main_drawingtool_picture_tip_text, R.integer.commandid_drawingtool_picture, 0);
        // The last five buttons keep no field; they are reached only through their tags, for
        // example by buttonByCommandId.
        _addToolButton(R.drawable.linewidth, R.drawable.linewidth_, R.string.main_drawingtool_line_width_tip_text, R.integer.commandid_drawingtool_linewidth, 0);
        _addToolButton(R.drawable.hardness, R.drawable.hardness_, R.string.main_drawingtool_hardness_tip_text, R.integer.commandid_drawingtool_hardness, 0);
        _addToolButton(R.drawable.undo, R.drawable.undo_, R.string.main_drawingtool_undo_tip_text, R.integer.commandid_drawingtool_undo, 0);
        _addToolButton(R.drawable.clear, R.drawable.clear_, R.string.main_drawingtool_clear_tip_text, R.integer.commandid_drawingtool_clear, 0);
        _addToolButton(R.drawable.save, R.drawable.save_, R.string.main_drawingtool_saveto_album_tip_text, R.integer.commandid_drawingtool_savetoalbum, 0);

        // Pencil starts highlighted, so one tool is marked even when nothing has been saved;
        // _loadProperties may move the highlight to another button.
        pencilButton.setHighlighted(true);
        // Loading has to come after all buttons exist, because restored ids and highlights are
        // written straight into the button fields.
        _loadProperties();
    }

    /**
     * Builds one square button at the next free grid cell, tags it with its command id and wires a
     * click handler; it returns the button so the constructor can keep it in a field.
     */
    TooltipButton _addToolButton(int imageResId, int image2ResId, int tipTextResId, int commandId, int popupDirction) {

        Drawable image = ContextCompat.getDrawable(getContext(), imageResId);

        // Each call advances buttonCount, so the order of calls decides where the button sits.
        Util.Rect frame = _nextToolButtonFrameByImage(image);

        TooltipButton button = new TooltipButton(getContext());
        button.setLayoutParams(Util.layoutParamsByFrame(frame));
        button.setNormalImageResource(imageResId);
        button.setHighlightedImageResource(image2ResId);
        button.setTooltip(getContext().getString(tipTextResId));
        // The id is boxed as an Integer, which lets findViewWithTag match it by equals and lets
        // later code cast getTag() back to int.
        button.setTag(commandId);
        addView(button);

        // The handler reads the button from the view it receives, so the command used is the tag
        // at click time, which may have been changed by a grid selection.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final TooltipButton button = (TooltipButton)view;
                // Only clicks that isOneValidClick accepts go on to the delayed command.
                if (button.isOneValidClick()) {
                    _buttonPressed(button);
                }
            }
        });

        // 0 means no popup; otherwise the value is the popup direction plus one
        if (popupDirction != 0) {

            button.addPopupAblilityOnDirction(popupDirction - 1, this);
        }

        return button;
    }

    /**
     * Rows for the ellipse-slot grid, each built by _gridByCommandId as an id, two image ids and a
     * tooltip id; the order of the list is the order of the cells.
     */
    List<int[]> _buildEllipseGridSelectionList() {

        List<int[]> list = new ArrayList<>();

        list.add(_gridByCommandId(R.integer.commandid_drawingtool_ellipse1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_ellipse2));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_circle1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_circle2));

        return list;
    }

    /**
     * Rows for the pencil-slot grid, which holds the pencil, rubber, pattern and the two gradient
     * tools.
     */
    List<int[]> _buildPencilGridSelectionList() {

        List<int[]> list = new ArrayList<>();

        list.add(_gridByCommandId(R.integer.commandid_drawingtool_pencil));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_rubber));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_pattern));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_lineargradient));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_radialgradient));

        return list;
    }

    /**
     * Rows for the polygon-slot grid, ten shape variants in pairs.
     */
    List<int[]> _buildPolygonGridSelectionList() {

        List<int[]> list = new ArrayList<>();

        list.add(_gridByCommandId(R.integer.commandid_drawingtool_triangle1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_triangle2));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_rhombus1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_rhombus2));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagon1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagon2));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagram1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_pentagram2));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_heart1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_heart2));

        return list;
    }

    /**
     * Rows for the rect-slot grid: plain and round rectangles, two of each.
     */
    List<int[]> _buildRectGridSelectionList() {

        List<int[]> list = new ArrayList<>();

        list.add(_gridByCommandId(R.integer.commandid_drawingtool_rect1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_rect2));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_roundrect1));
        list.add(_gridByCommandId(R.integer.commandid_drawingtool_roundrect2));

        return list;
    }

    /**
     * Delays handling by 100 ms through a Handler tied to the calling thread's looper, so
     * _onCommand always runs later and never inside the click or constructor call.
     */
    void _buttonPressed(final TooltipButton button) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _onCommand(button);
            }
        }, 100);
    }

    /**
     * Packs the four values a grid cell needs in a fixed order: command id, normal image,
     * highlighted image, tooltip string id; an id missing from the lookups gives 0 in those slots.
     */
    int[] _gridByCommandId(int cmdId) {

        return new int[] { cmdId, _imageIdByCommandId(cmdId), _image2IdByCommandId(cmdId), _tipTextByCommandId(cmdId) };
    }

    /**
     * Maps a command id to its highlighted image; any id without a case, such as spray, returns 0,
     * and _loadProperties treats 0 as an unknown id.
     */
    int _image2IdByCommandId(int cmdId) {

        int image2Id = 0;

        switch (cmdId) {

            case R.integer.commandid_drawingtool_pencil:
                image2Id = R.drawable.pencil_;
                break;

            case R.integer.commandid_drawingtool_rubber:
                image2Id = R.drawable.rubber_;
                break;

            case R.integer.commandid_drawingtool_pattern:
                image2Id = R.drawable.pattern_;
                break;

            case R.integer.commandid_drawingtool_lineargradient:
                image2Id = R.drawable.linear_;
                break;

            case R.integer.commandid_drawingtool_radialgradient:
                image2Id = R.drawable.radial_;
                break;

            case R.integer.commandid_drawingtool_line:
                image2Id = R.drawable.line_;
                break;

            case R.integer.commandid_drawingtool_rect1:
                image2Id = R.drawable.rect1_;
                break;

            case R.integer.commandid_drawingtool_rect2:
                image2Id = R.drawable.rect2_;
                break;

            case R.integer.commandid_drawingtool_roundrect1:
                image2Id = R.drawable.roundrect1_;
                break;

            case R.integer.commandid_drawingtool_roundrect2:
                image2Id = R.drawable.roundrect2_;
                break;

            case R.integer.commandid_drawingtool_ellipse1:
                image2Id = R.drawable.ellipse1_;
                break;

            case R.integer.commandid_drawingtool_ellipse2:
                image2Id = R.drawable.ellipse2_;
                break;

            case R.integer.commandid_drawingtool_circle1:
                image2Id = R.drawable.circle1_;
                break;

            case R.integer.commandid_drawingtool_circle2:
                image2Id = R.drawable.circle2_;
                break;

            case R.integer.commandid_drawingtool_pentagram1:
                image2Id = R.drawable.pentagram1_;
                break;

            case R.integer.commandid_drawingtool_pentagram2:
                image2Id = R.drawable.pentagram2_;
                break;

            case R.integer.commandid_drawingtool_pentagon1:
                image2Id = R.drawable.pentagon1_;
                break;

            case R.integer.commandid_drawingtool_pentagon2:
                image2Id = R.drawable.pentagon2_;
                break;

            case R.integer.commandid_drawingtool_triangle1:
                image2Id = R.drawable.triangle1_;
                break;

            case R.integer.commandid_drawingtool_triangle2:
                image2Id = R.drawable.triangle2_;
                break;

            case R.integer.commandid_drawingtool_rhombus1:
                image2Id = R.drawable.rhombus1_;
                break;

            case R.integer.commandid_drawingtool_rhombus2:
                image2Id = R.drawable.rhombus2_;
                break;

            case R.integer.commandid_drawingtool_heart1:
                image2Id = R.drawable.heart1_;
                break;

            case R.integer.commandid_drawingtool_heart2:
                image2Id = R.drawable.heart2_;
                break;

            case R.integer.commandid_drawingtool_text:
                image2Id = R.drawable.text_;
                break;

            case R.integer.commandid_drawingtool_picture:
                image2Id = R.drawable.picture_;
                break;

            case R.integer.commandid_drawingtool_linewidth:
                image2Id = R.drawable.linewidth_;
                break;

            case R.integer.commandid_drawingtool_hardness:
                image2Id = R.drawable.hardness_;
                break;

            case R.integer.commandid_drawingtool_undo:
                image2Id = R.drawable.undo_;
                break;

            case R.integer.commandid_drawingtool_redo:
                image2Id = R.drawable.redo_;
                break;

            case R.integer.commandid_drawingtool_clear:
                image2Id = R.drawable.clear_;
                break;

            case R.integer.commandid_drawingtool_savetoalbum:
                image2Id = R.drawable.save_;
                break;

        }

        return image2Id;
    }

    /**
     * Maps a command id to its normal image, with the same cases as the highlighted lookup and 0
     * for ids not listed.
     */
    int _imageIdByCommandId(int cmdId) {

        int imageId = 0;

        switch (cmdId) {

            case R.integer.commandid_drawingtool_pencil:
                imageId = R.drawable.pencil;
                break;

            case R.integer.commandid_drawingtool_rubber:
                imageId = R.drawable.rubber;
                break;

            case R.integer.commandid_drawingtool_pattern:
                imageId = R.drawable.pattern;
                break;

            case R.integer.commandid_drawingtool_lineargradient:
                imageId = R.drawable.linear;
                break;

            case R.integer.commandid_drawingtool_radialgradient:
                imageId = R.drawable.radial;
                break;

            case R.integer.commandid_drawingtool_line:
                imageId = R.drawable.line;
                break;

            case R.integer.commandid_drawingtool_rect1:
                imageId = R.drawable.rect1;
                break;

            case R.integer.commandid_drawingtool_rect2:
                imageId = R.drawable.rect2;
                break;

            case R.integer.commandid_drawingtool_roundrect1:
                imageId = R.drawable.roundrect1;
                break;

            case R.integer.commandid_drawingtool_roundrect2:
                imageId = R.drawable.roundrect2;
                break;

            case R.integer.commandid_drawingtool_ellipse1:
                imageId = R.drawable.ellipse1;
                break;

            case R.integer.commandid_drawingtool_ellipse2:
                imageId = R.drawable.ellipse2;
                break;

            case R.integer.commandid_drawingtool_circle1:
                imageId = R.drawable.circle1;
                break;

            case R.integer.commandid_drawingtool_circle2:
                imageId = R.drawable.circle2;
                break;

            case R.integer.commandid_drawingtool_pentagram1:
                imageId = R.drawable.pentagram1;
                break;

            case R.integer.commandid_drawingtool_pentagram2:
                imageId = R.drawable.pentagram2;
                break;

            case R.integer.commandid_drawingtool_pentagon1:
                imageId = R.drawable.pentagon1;
                break;

            case R.integer.commandid_drawingtool_pentagon2:
                imageId = R.drawable.pentagon2;
                break;

            case R.integer.commandid_drawingtool_triangle1:
                imageId = R.drawable.triangle1;
                break;

            case R.integer.commandid_drawingtool_triangle2:
                imageId = R.drawable.triangle2;
                break;

            case R.integer.commandid_drawingtool_rhombus1:
                imageId = R.drawable.rhombus1;
                break;

            case R.integer.commandid_drawingtool_rhombus2:
                imageId = R.drawable.rhombus2;
                break;

            case R.integer.commandid_drawingtool_heart1:
                imageId = R.drawable.heart1;
                break;

            case R.integer.commandid_drawingtool_heart2:
                imageId = R.drawable.heart2;
                break;

            case R.integer.commandid_drawingtool_text:
                imageId = R.drawable.text;
                break;

            case R.integer.commandid_drawingtool_picture:
                imageId = R.drawable.picture;
                break;

            case R.integer.commandid_drawingtool_linewidth:
                imageId = R.drawable.linewidth;
                break;

            case R.integer.commandid_drawingtool_hardness:
                imageId = R.drawable.hardness;
                break;

            case R.integer.commandid_drawingtool_undo:
                imageId = R.drawable.undo;
                break;

            case R.integer.commandid_drawingtool_redo:
                imageId = R.drawable.redo;
                break;

            case R.integer.commandid_drawingtool_clear:
                imageId = R.drawable.clear;
                break;

            case R.integer.commandid_drawingtool_savetoalbum:
                imageId = R.drawable.save;
                break;

        }

        return imageId;
    }

    /**
     * Restores the slot commands and highlight from preferences and replays the highlighted tool
     * through _buttonPressed, so the listener gets the same command a real click would send. Each
     * block that restores a highlight clears all highlights first, so a later block wins: a saved
     * highlighted polygon overrides a saved rect, which overrides the line.
     */
    void _loadProperties() {

        SharedPreferences preferences = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        // A missing key leaves the button as the constructor built it; getInt's default is then
        // never used.
        if (preferences.contains(pencilBtnCmdIdKey)) {

            // The stored value is a command id, so it is checked through the three lookups before
            // use.
            int pencilBtnCmdId = preferences.getInt(pencilBtnCmdIdKey, R.integer.commandid_drawingtool_pencil);

            int pencilBtnTipTextId = _tipTextByCommandId(pencilBtnCmdId);
            int pencilBtnImageId = _imageIdByCommandId(pencilBtnCmdId);
            int pencilBtnImage2Id = _image2IdByCommandId(pencilBtnCmdId);

            // A stored id is applied only if tooltip, image and highlighted image all resolve; a
            // stored spray id resolves a tooltip but no images, so it is skipped.
            if (pencilBtnTipTextId != 0 && pencilBtnImageId != 0 && pencilBtnImage2Id != 0) {

                pencilButton.setNormalImageResource(pencilBtnImageId);
                pencilButton.setHighlightedImageResource(pencilBtnImage2Id);
                pencilButton.setTooltip(getContext().getString(pencilBtnTipTextId));
                pencilButton.setTag(pencilBtnCmdId);

                // The highlight is restored only when the flag was saved as true; otherwise the
                // constructor's highlight stays on the pencil.
                if (preferences.contains(pencilBtnHighlightedKey) && preferences.getBoolean(pencilBtnHighlightedKey, false)) {

                    _resetAllButtonsHighlightedState();
                    pencilButton.setHighlighted(true);
                }

                // Posted whether or not pencil was highlighted, so the restored pencil command is
                // always sent once; a highlight restored later also posts its own press, which
                // runs after this one and leaves its button highlighted.
                _buttonPressed(pencilButton);
            }
        }

        // Line, text and picture keep a fixed command, so only their highlight flag is stored and
        // restored.
        if (preferences.contains(lineBtnHighlightedKey) && preferences.getBoolean(lineBtnHighlightedKey, false)) {

            _resetAllButtonsHighlightedState();
            lineButton.setHighlighted(true);

            _buttonPressed(lineButton);
        }

        if (preferences.contains(textBtnHighlightedKey) && preferences.getBoolean(textBtnHighlightedKey, false)) {

            _resetAllButtonsHighlightedState();
            textButton.setHighlighted(true);

            _buttonPressed(textButton);
        }

        if (preferences.contains(pictureBtnHighlightedKey) && preferences.getBoolean(pictureBtnHighlightedKey, false)) {

            _resetAllButtonsHighlightedState();
            pictureButton.setHighlighted(true);

            _buttonPressed(pictureButton);
        }

        // Same steps as the pencil slot, except that the press is posted only when this slot was
        // saved as highlighted.
        if (preferences.contains(rectBtnCmdIdKey)) {

            int rectBtnCmdId = preferences.getInt(rectBtnCmdIdKey, R.integer.commandid_drawingtool_rect1);

            int rectBtnTipTextId = _tipTextByCommandId(rectBtnCmdId);
            int rectBtnImageId = _imageIdByCommandId(rectBtnCmdId);
            int rectBtnImage2Id = _image2IdByCommandId(rectBtnCmdId);

            if (rectBtnTipTextId != 0 && rectBtnImageId != 0 && rectBtnImage2Id != 0) {

                rectButton.setNormalImageResource(rectBtnImageId);
                rectButton.setHighlightedImageResource(rectBtnImage2Id);
                rectButton.setTooltip(getContext().getString(rectBtnTipTextId));
                rectButton.setTag(rectBtnCmdId);

                // Restoring this highlight clears the pencil highlight set earlier, and its
                // delayed press sends this slot's command after the pencil's.
                if (preferences.contains(rectBtnHighlightedKey) && preferences.getBoolean(rectBtnHighlightedKey, false)) {

                    _resetAllButtonsHighlightedState();
                    rectButton.setHighlighted(true);

                    _buttonPressed(rectButton);
                }
            }
        }

        if (preferences.contains(ellipseBtnCmdIdKey)) {

            int ellipseBtnCmdId = preferences.getInt(ellipseBtnCmdIdKey, R.integer.commandid_drawingtool_ellipse1);

            int ellipseBtnTipTextId = _tipTextByCommandId(ellipseBtnCmdId);
            int ellipseBtnImageId = _imageIdByCommandId(ellipseBtnCmdId);
            int ellipseBtnImage2Id = _image2IdByCommandId(ellipseBtnCmdId);

            if (ellipseBtnTipTextId != 0 && ellipseBtnImageId != 0 && ellipseBtnImage2Id != 0) {

                ellipseButton.setNormalImageResource(ellipseBtnImageId);
                ellipseButton.setHighlightedImageResource(ellipseBtnImage2Id);
                ellipseButton.setTooltip(getContext().getString(ellipseBtnTipTextId));
                ellipseButton.setTag(ellipseBtnCmdId);

                if (preferences.contains(ellipseBtnHighlightedKey) && preferences.getBoolean(ellipseBtnHighlightedKey, false)) {

                    _resetAllButtonsHighlightedState();
                    ellipseButton.setHighlighted(true);

                    _buttonPressed(ellipseButton);
                }
            }
        }

        if (preferences.contains(polygonBtnCmdIdKey)) {

            int polygonBtnCmdId = preferences.getInt(polygonBtnCmdIdKey, R.integer.commandid_drawingtool_pentagram1);

            int polygonBtnTipTextId = _tipTextByCommandId(polygonBtnCmdId);
            int polygonBtnImageId = _imageIdByCommandId(polygonBtnCmdId);
            int polygonBtnImage2Id = _image2IdByCommandId(polygonBtnCmdId);

            if (polygonBtnTipTextId != 0 && polygonBtnImageId != 0 && polygonBtnImage2Id != 0) {

                polygonButton.setNormalImageResource(polygonBtnImageId);
                polygonButton.setHighlightedImageResource(polygonBtnImage2Id);
                polygonButton.setTooltip(getContext().getString(polygonBtnTipTextId));
                polygonButton.setTag(polygonBtnCmdId);

                if (preferences.contains(polygonBtnHighlightedKey) && preferences.getBoolean(polygonBtnHighlightedKey, false)) {

                    _resetAllButtonsHighlightedState();
                    polygonButton.setHighlighted(true);

                    _buttonPressed(polygonButton);
                }
            }
        }

        // getFloat's default is the current field, so a stored value replaces 10 or 1 and a
        // missing key leaves them as they are.
        if (preferences.contains(lineWidthKey)) {

            lineWidth = preferences.getFloat(lineWidthKey, lineWidth);
        }

        if (preferences.contains(hardnessKey)) {

            hardness = preferences.getFloat(hardnessKey, hardness);
        }

        // The one-second delay is longer than the 100 ms press delays posted above, so
        // propertiesLoaded turns true only after the restored commands have been handled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                _setPropertiesLoaded();
            }
        }, 1000);
    }

    /**
     * Converts buttonCount into a square cell in a grid three columns wide in landscape and six
     * wide in portrait, then advances the count. For index 7 portrait gives column 1, row 1, while
     * landscape gives column 1, row 2; the twelve buttons fill 6x2 or 3x4 cells.
     */
    Util.Rect _nextToolButtonFrameByImage(Drawable image) {

        int x, y;

        // landscape is inherited from the superclass and picks the column count.
        if (landscape) {

            x = buttonCount % 3;
            y = buttonCount / 3;
        }
        else {

            x = buttonCount % 6;
            y = buttonCount / 6;
        }

        // Origin and size are all multiples of the cell side, so the buttons touch without gaps.
        Util.Rect frame = new Util.Rect(x * toolButtonWidth, y * toolButtonWidth, toolButtonWidth, toolButtonWidth);
        buttonCount++;
        return frame;
    }

    /**
     * Handles a delayed press. While locked the press only moves the highlight. Otherwise a tool
     * button becomes the single highlighted one, line width and hardness open a slider, and every
     * other button, tools included, sends its tag to the listener with value 0.
     */
    void _onCommand(TooltipButton button) {

        // No command is sent while a grid popup is open.
        if (locked) {

            _resetAllButtonsHighlightedState();
            button.setHighlighted(true);
        }
        else {

            // Buttons with a popup ability, plus line, text and picture, are tools that stay
            // selected, so they take the single highlight; actions such as undo, clear and save
            // leave the highlight alone.
            if (button.popupAbilityOnDirection() >= 0 ||
                    (Integer)button.getTag() == R.integer.commandid_drawingtool_line ||
                    (Integer)button.getTag() == R.integer.commandid_drawingtool_text ||
                    (Integer)button.getTag() == R.integer.commandid_drawingtool_picture) {
                _resetAllButtonsHighlightedState();
                button.setHighlighted(true);
            }

            // The tag is read again at this point, so a slot switched by a grid selection is
            // handled by its new command id.
            if ((Integer)button.getTag() == R.integer.commandid_drawingtool_linewidth) {

                Util.Point positionInView = button.getPositionInView((View)getParent());
                // Opens a slider in the parent layout at the button's position, starting from the
                // current lineWidth; value changes come back through popupSliderViewValueChanged.
                PopupSliderView popupSliderView = PopupSliderView.popupSliderViewInLayout(getContext(), (ViewGroup)getParent(), getContext().getString(R.string.main_drawingtool_popup_slider_view_line_width_title_text), positionInView, lineWidth, this, 0.5f, 320, false, 1);
                popupSliderView.setTag(DRAWING_TOOLS_VIEW_POPUP_LINE_WIDTH_SLIDER_VIEW_TAG);
                popupButton = button;
                // This highlight is added without clearing others, so the current tool stays
                // marked while the slider is open; popupSliderViewDidDismissed removes it.
                popupButton.setHighlighted(true);
                this.popupSliderView = popupSliderView;
            }
            else if ((Integer)button.getTag() == R.integer.commandid_drawingtool_hardness) {

                Util.Point positionInView = button.getPositionInView((View)getParent());
                // The hardness slider works the same way, starting from the current hardness
                // value.
                PopupSliderView popupSliderView = PopupSliderView.popupSliderViewInLayout(getContext(), (ViewGroup)getParent(), getContext().getString(R.string.main_drawingtool_popup_slider_view_hardness_title_text), positionInView, hardness, this, 0, 1, false, 0.05f);
                popupSliderView.setTag(DRAWING_TOOLS_VIEW_POPUP_HARDNESS_SLIDER_VIEW_TAG);
                popupButton = button;
                popupButton.setHighlighted(true);
                this.popupSliderView = popupSliderView;
            }
            else {

                // The line-width and hardness branches above do not reach here; their values go to
                // the listener only as the slider moves.
                if (toolsViewListener != null)
                    toolsViewListener.movableDrawingToolsViewOnCommand(this, (Integer)button.getTag(), 0);
            }
        }
    }

    /**
     * Picks which grid to show from the slot's current command id; any variant of a group opens
     * that group's grid, and ids in no group open nothing.
     */
    void _onPopup(int commandId) {
        switch (commandId) {
            case R.integer.commandid_drawingtool_pencil:
            case R.integer.commandid_drawingtool_rubber:
            case R.integer.commandid_drawingtool_pattern:
            case R.integer.commandid_drawingtool_lineargradient:
            case R.integer.commandid_drawingtool_radialgradient:
                _popupGridViewOnCommand(commandId, 0, _buildPencilGridSelectionList(), DRAWING_TOOLS_VIEW_POPUP_PENCIL_GRID_SELECTION_VIEW_TAG);
                break;
            case R.integer.commandid_drawingtool_rect1:
            case R.integer.commandid_drawingtool_rect2:
            case R.integer.commandid_drawingtool_roundrect1:
            case R.integer.commandid_drawingtool_roundrect2:
                _popupGridViewOnCommand(commandId, 0, _buildRectGridSelectionList(), DRAWING_TOOLS_VIEW_POPUP_RECT_GRID_SELECTION_VIEW_TAG);
                break;
            case R.integer.commandid_drawingtool_ellipse1:
            case R.integer.commandid_drawingtool_ellipse2:
            case R.integer.commandid_drawingtool_circle1:
            case R.integer.commandid_drawingtool_circle2:
                _popupGridViewOnCommand(commandId, 0, _buildEllipseGridSelectionList(), DRAWING_TOOLS_VIEW_POPUP_ELLIPSE_GRID_SELECTION_VIEW_TAG);
                break;
            case R.integer.commandid_drawingtool_triangle1:
            case R.integer.commandid_drawingtool_triangle2:
            case R.integer.commandid_drawingtool_rhombus1:
            case R.integer.commandid_drawingtool_rhombus2:
            case R.integer.commandid_drawingtool_pentagon1:
            case R.integer.commandid_drawingtool_pentagon2:
            case R.integer.commandid_drawingtool_pentagram1:
            case R.integer.commandid_drawingtool_pentagram2:
            case R.integer.commandid_drawingtool_heart1:
            case R.integer.commandid_drawingtool_heart2:
                _popupGridViewOnCommand(commandId, 0, _buildPolygonGridSelectionList(), DRAWING_TOOLS_VIEW_POPUP_POLYGON_GRID_SELECTION_VIEW_TAG);
                break;
        }
    }

    /**
     * Opens the grid beside the button holding commandId, makes that button the popupButton with
     * the only highlight, locks the toolbar and sends commandId to the listener, so opening the
     * grid also selects the slot's current tool.
     */
    void _popupGridViewOnCommand(int commandId, float offset, List<int[]> gridSelectionList, int tag) {

        // Looked up by tag, which is the id _onPopup received from that same button, so the search
        // finds the button that raised the popup.
        TooltipButton button = (TooltipButton)findViewWithTag(commandId);

        Util.Point point = button.getPositionInView((View)getParent());
        // Shifts the popup down by offset; the call sites here pass 0.
        point.y += offset;

        PopupGridView popupGridView = PopupGridView.popupGridViewInLayout(getContext(), (ViewGroup)getParent(), point, gridSelectionList, 0, this, 0);
        popupGridView.setTag(tag);
        popupButton = button;
        _resetAllButtonsHighlightedState();
        button.setHighlighted(true);
        // The tooltip stays off while the grid is open; both the selection and dismiss callbacks
        // turn it back on.
        button.setTooltipEnabled(false);
        this.popupGridView = popupGridView;
        // Locking makes _onCommand send nothing until the grid is closed.
        setLocked(true);

        if (toolsViewListener != null)
            toolsViewListener.movableDrawingToolsViewOnCommand(this, commandId, 0);
    }

    /**
     * Clears the highlight on every TooltipButton child, leaving other child views alone; the
     * popups live in the parent, so they are not touched.
     */
    void _resetAllButtonsHighlightedState() {

        for (int i = 0; i < getChildCount(); i++) {

            View view = getChildAt(i);
            if (view instanceof TooltipButton) {

                TooltipButton b = (TooltipButton)view;

                if (b.isHighlighted())
                    b.setHighlighted(false);
            }
        }
    }

    /**
     * Writes each slot's current command id and every restorable highlight flag, plus both floats,
     * under the keys _loadProperties reads. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    void _saveProperties() {

        SharedPreferences preferences = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // The cast unboxes the Integer tag, so each slot tag has to stay an Integer.
        editor.putInt(pencilBtnCmdIdKey, (int)pencilButton.getTag());
        editor.putBoolean(pencilBtnHighlightedKey, pencilButton.isHighlighted());

        editor.putBoolean(lineBtnHighlightedKey, lineButton.isHighlighted());

        editor.putBoolean(textBtnHighlightedKey, textButton.isHighlighted());
        editor.putBoolean(pictureBtnHighlightedKey, pictureButton.isHighlighted());

        editor.putInt(rectBtnCmdIdKey, (int)rectButton.getTag());
        editor.putBoolean(rectBtnHighlightedKey, rectButton.isHighlighted());

        editor.putInt(ellipseBtnCmdIdKey, (int)ellipseButton.getTag());
        editor.putBoolean(ellipseBtnHighlightedKey, ellipseButton.isHighlighted());

        editor.putInt(polygonBtnCmdIdKey, (int)polygonButton.getTag());
        editor.putBoolean(polygonBtnHighlightedKey, polygonButton.isHighlighted());

        editor.putFloat(lineWidthKey, lineWidth);
        editor.putFloat(hardnessKey, hardness);

        editor.apply();
    }

    /**
     * Run only from the delayed runnable in _loadProperties.
     */
    void _setPropertiesLoaded() {

        propertiesLoaded = true;
    }

    /**
     * Maps a command id to its tooltip string; unlike the image lookups it also knows spray, and
     * any other unlisted id returns 0.
     */
    int _tipTextByCommandId(int cmdId) {

        int tipTextId = 0;

        switch (cmdId) {

            case R.integer.commandid_drawingtool_pencil:
                tipTextId = R.string.main_drawingtool_pencil_tip_text;
                break;

            case R.integer.commandid_drawingtool_rubber:
                tipTextId = R.string.main_drawingtool_rubber_tip_text;
                break;

            case R.integer.commandid_drawingtool_pattern:
                tipTextId = R.string.main_drawingtool_pattern_tip_text;
                break;

            case R.integer.commandid_drawingtool_lineargradient:
                tipTextId = R.string.main_drawingtool_linear_gradient_tip_text;
                break;

            case R.integer.commandid_drawingtool_radialgradient:
                tipTextId = R.string.main_drawingtool_radial_gradient_tip_text;
                break;

            case R.integer.commandid_drawingtool_line:
                tipTextId = R.string.main_drawingtool_line_tip_text;
                break;

            case R.integer.commandid_drawingtool_rect1:
                tipTextId = R.string.main_drawingtool_rect1_tip_text;
                break;

            case R.integer.commandid_drawingtool_rect2:
                tipTextId = R.string.main_drawingtool_rect2_tip_text;
                break;

            case R.integer.commandid_drawingtool_roundrect1:
                tipTextId = R.string.main_drawingtool_round_rect1_tip_text;
                break;

            case R.integer.commandid_drawingtool_roundrect2:
                tipTextId = R.string.main_drawingtool_round_rect2_tip_text;
                break;

            case R.integer.commandid_drawingtool_ellipse1:
                tipTextId = R.string.main_drawingtool_ellipse1_tip_text;
                break;

            case R.integer.commandid_drawingtool_ellipse2:
                tipTextId = R.string.main_drawingtool_ellipse2_tip_text;
                break;

            case R.integer.commandid_drawingtool_circle1:
                tipTextId = R.string.main_drawingtool_circle1_tip_text;
                break;

            case R.integer.commandid_drawingtool_circle2:
                tipTextId = R.string.main_drawingtool_circle2_tip_text;
                break;

            case R.integer.commandid_drawingtool_pentagram1:
                tipTextId = R.string.main_drawingtool_pentagram1_tip_text;
                break;

            case R.integer.commandid_drawingtool_pentagram2:
                tipTextId = R.string.main_drawingtool_pentagram2_tip_text;
                break;

            case R.integer.commandid_drawingtool_pentagon1:
                tipTextId = R.string.main_drawingtool_pentagon1_tip_text;
                break;

            case R.integer.commandid_drawingtool_pentagon2:
                tipTextId = R.string.main_drawingtool_pentagon2_tip_text;
                break;

            case R.integer.commandid_drawingtool_triangle1:
                tipTextId = R.string.main_drawingtool_triangle1_tip_text;
                break;

            case R.integer.commandid_drawingtool_triangle2:
                tipTextId = R.string.main_drawingtool_triangle2_tip_text;
                break;

            case R.integer.commandid_drawingtool_rhombus1:
                tipTextId = R.string.main_drawingtool_rhombus1_tip_text;
                break;

            case R.integer.commandid_drawingtool_rhombus2:
                tipTextId = R.string.main_drawingtool_rhombus2_tip_text;
                break;

            case R.integer.commandid_drawingtool_heart1:
                tipTextId = R.string.main_drawingtool_heart1_tip_text;
                break;

            case R.integer.commandid_drawingtool_heart2:
                tipTextId = R.string.main_drawingtool_heart2_tip_text;
                break;

            case R.integer.commandid_drawingtool_text:
                tipTextId = R.string.main_drawingtool_text_tip_text;
                break;

            case R.integer.commandid_drawingtool_picture:
                tipTextId = R.string.main_drawingtool_picture_tip_text;
                break;

            case R.integer.commandid_drawingtool_linewidth:
                tipTextId = R.string.main_drawingtool_line_width_tip_text;
                break;

            case R.integer.commandid_drawingtool_hardness:
                tipTextId = R.string.main_drawingtool_hardness_tip_text;
                break;

            case R.integer.commandid_drawingtool_undo:
                tipTextId = R.string.main_drawingtool_undo_tip_text;
                break;

            case R.integer.commandid_drawingtool_redo:
                tipTextId = R.string.main_drawingtool_redo_tip_text;
                break;

            case R.integer.commandid_drawingtool_clear:
                tipTextId = R.string.main_drawingtool_clear_tip_text;
                break;

            case R.integer.commandid_drawingtool_savetoalbum:
                tipTextId = R.string.main_drawingtool_saveto_album_tip_text;
                break;

            case R.integer.commandid_drawingtool_spray:
                tipTextId = R.string.main_drawingtool_spray_tip_text;
                break;
        }

        return tipTextId;
    }

    /**
     * The pencil slot, which holds whichever pencil-group variant is selected.
     */
    public TooltipButton brushTypeButton() {

        return pencilButton;
    }

    /**
     * Search is by equal tag, so a slot is found by its current variant's id, not its original
     * one; when no child has that tag the result is null.
     */
    public TooltipButton buttonByCommandId(int commandId) {

        return (TooltipButton)findViewWithTag(commandId);
    }

    /**
     * Lays the buttons out again for the new column count and moves open popups so they stay next
     * to their button.
     */
    @Override
    public void changeOrientation(boolean newLandscape) {
        super.changeOrientation(newLandscape);

        // Restarting at 0 lets the frames be handed out again from the first cell.
        buttonCount = 0;

        Drawable image = ContextCompat.getDrawable(getContext(), R.drawable.pencil);

        // Child order matches the order of addView calls in the constructor, so every button keeps
        // its index and only its column and row change.
        for (int i = 0; i < getChildCount(); i++) {

            View v = getChildAt(i);

            if (v instanceof TooltipButton) {

                v.setLayoutParams(Util.layoutParamsByFrame(_nextToolButtonFrameByImage(image)));
            }
        }

        // Popup position is worked out from popupButton after the new layout params are set.
        if (popupGridView != null && popupButton != null) {

            Util.Point positionInView = popupButton.getPositionInView((View)getParent());
            popupGridView.reposition(getContext(), (ViewGroup)getParent(), positionInView);
        }

        if (popupSliderView != null && popupButton != null) {

            Util.Point positionInView = popupButton.getPositionInView((View)getParent());
            popupSliderView.reposition(getContext(), (ViewGroup)getParent(), positionInView);
        }
    }

    /**
     * Passes each event to this view's own touch handling first and then dispatches it normally,
     * so the toolbar sees touches that land on its buttons; the result of onTouchEvent is ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        this.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public float hardness() {

        return hardness;
    }

    /**
     * False during the first second after construction; see _loadProperties.
     */
    public boolean isPropertiesLoaded() {

        return propertiesLoaded;
    }

    public float lineWidth() {

        return lineWidth;
    }

    /**
     * Saves state before dismissing any open popup and before the superclass detaches.
     */
    @Override
    protected void onDetachedFromWindow() {

        _saveProperties();

        if (popupGridView != null) {

            popupGridView.dismiss();
        }

        if (popupSliderView != null) {

            popupSliderView.dismiss();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Applies a grid choice: unlocks, closes the grid and gives popupButton the chosen variant's
     * images, tooltip and tag, so later presses and _saveProperties use the new command id. The
     * choice is then sent to the listener with value 0.
     */
    @Override
    public void popupGridViewCommandIdDidSelect(PopupGridView gridView, int commandId) {

        // Images and tooltip are taken from the grid's own lookups for the chosen id.
        int imageId = gridView.imageIdByCommandId(commandId);
        int image2Id = gridView.image2IdByCommandId(commandId);
        int tipTextId = gridView.tipTextByCommandId(commandId);

        setLocked(false);
        gridView.dismiss();

        popupButton.setNormalImageResource(imageId);
        popupButton.setHighlightedImageResource(image2Id);
        popupButton.setTooltip(getContext().getString(tipTextId));
        // Changing the tag is what switches the slot; the next press or popup then uses this id.
        popupButton.setTag(commandId);
        popupButton.setTooltipEnabled(true);

        // Keeps the slot marked as the selected tool after its images are swapped.
        popupButton.setHighlighted(true);

        if (toolsViewListener != null)
            toolsViewListener.movableDrawingToolsViewOnCommand(this, commandId, 0);
    }

    /**
     * Dismissal without a choice still unlocks and restores the tooltip; popupButton is left as it
     * is.
     */
    @Override
    public void popupGridViewDidDismissed(PopupGridView popupGridView) {

        setLocked(false);
        popupButton.setTooltipEnabled(true);
        this.popupGridView = null;
    }

    @Override
    public void popupSliderViewColorChanged(PopupSliderView popupSliderView, int color) {

    }

    /**
     * Ends a slider session by taking the highlight off the line-width or hardness button and
     * clearing popupButton; the tool highlight set before the slider opened is kept.
     */
    @Override
    public void popupSliderViewDidDismissed(PopupSliderView popupSliderView) {

        if (popupButton != null) {

            popupButton.setHighlighted(false);
            popupButton.setTooltipEnabled(true);
            popupButton = null;
        }

        this.popupSliderView = null;
    }

    @Override
    public FragmentManager popupSliderViewGetFragmentManager(PopupSliderView popupSliderView) {
        return null;
    }

    @Override
    public void popupSliderViewShadowOffsetChanged(PopupSliderView popupSliderView, Util.Size offset) {

    }

    /**
     * Stores the final slider value in the property named by the slider's tag and forwards it with
     * the matching command id; a tag other than the two slider tags is ignored.
     */
    @Override
    public void popupSliderViewValueChanged(PopupSliderView popupSliderView, float value) {

        if ((int)popupSliderView.getTag() == DRAWING_TOOLS_VIEW_POPUP_LINE_WIDTH_SLIDER_VIEW_TAG) {

            lineWidth = value;
            if (toolsViewListener != null)
                toolsViewListener.movableDrawingToolsViewOnCommand(this, R.integer.commandid_drawingtool_linewidth, value);
        }
        else if ((int)popupSliderView.getTag() == DRAWING_TOOLS_VIEW_POPUP_HARDNESS_SLIDER_VIEW_TAG) {

            hardness = value;
            if (toolsViewListener != null)
                toolsViewListener.movableDrawingToolsViewOnCommand(this, R.integer.commandid_drawingtool_hardness, value);
        }
    }

    @Override
    public void popupSliderViewValueChanging(PopupSliderView popupSliderView, float value) {

    }

    /**
     * Set to true by _popupGridViewOnCommand and to false by both grid callbacks.
     */
    void setLocked(boolean locked) {

        this.locked = locked;
    }

    public void setToolsViewListener(MovableDrawingToolsViewListener toolsViewListener) {

        this.toolsViewListener = toolsViewListener;
    }

    /**
     * Runs when a button with a popup ability raises its popup.
     */
    @Override
    public void tooltipButtonOnPopup(final TooltipButton tooltipButton) {

        // After the same 100 ms delay as clicks, the button's tag is read and _onPopup opens the
        // grid for that slot's group.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                _onPopup((int)tooltipButton.getTag());
            }
        }, 100);
    }
}
