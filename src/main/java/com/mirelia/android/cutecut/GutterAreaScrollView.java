/*
 * A vertical column of track buttons, one per row of height Segment.segmentHeight(), placed inside
 * the public container FrameLayout. container must be assigned before addEmpty is called. Each
 * button is identified by an int tag, and the last button counts as the empty add-new slot. Clicks
 * report the tag to the listener. Removing a button slides the later ones up, and
 * updateTagsAndTypes rebinds tags and icons to segment ids. Scrolling is driven from outside
 * through updateOffset.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.mirelia.android.cutecut.aveditor.Segment;

import java.util.ArrayList;
import java.util.List;

public class GutterAreaScrollView extends ScrollView {
    /**
     * Kept in row order: the button at index i sits in row i.
     */
    private ArrayList<ImageButton> buttons;

    public FrameLayout container;

    private GutterAreaScrollViewListener listener;

    /**
     * Static, so tags handed out by addEmpty keep rising across every instance in the process,
     * starting from 1.
     */
    private static int tagCount = 0;

    private FrameLayout emptyPlaceholder;

    private static final float TRACK_TOP_MARGIN = 0;

    public GutterAreaScrollView(Context context) {
        super(context);
        init();
    }

    public GutterAreaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GutterAreaScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        buttons = new ArrayList<ImageButton>();
    }

    interface GutterAreaScrollViewListener {
        void gutterAreaFunctionButtonPressed(int tag);
    }

    void setButtonType(int tag, String type) {
        ImageButton button = _buttonOfTag(tag);
        if (button != null) {
            _setImageByType(button, type);
        }
    }

    /**
     * Returns the first button whose tag matches, or null. The cast unboxes the tag, so every
     * button must carry an Integer tag.
     */
    ImageButton _buttonOfTag(int tag) {
        for (ImageButton button : buttons) {
            if ((int) button.getTag() == tag)
                return button;
        }

        return null;
    }

    /**
     * Centers the button vertically in the next free row. For example, a row height of 100, a size
     * of 60 and two existing buttons give top = 0 + 200 + 20 = 220.
     */
    Util.Rect _newFunctionButtonFrame() {
        float left = getContext().getResources().getDimensionPixelSize(R.dimen.main_gutter_area_button_left_margin);
        float topMargin = TRACK_TOP_MARGIN;
        float size = getContext().getResources().getDimensionPixelSize(R.dimen.main_gutter_area_button_size);
        float top = topMargin + Segment.segmentHeight() * buttons.size() + (Segment.segmentHeight() - size) / 2;
        float rightMargin = Util.isPad(getContext()) ? Util.dip2px(getContext(), 3) : 0;
        return new Util.Rect(left, top, size + rightMargin, size);
    }

    /**
     * Any type not listed leaves the current icon unchanged; type must be non-null because equals
     * is called on it.
     */
    void _setImageByType(ImageButton button, String type) {
        if (type.equals("MOVIE"))
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_video_icon));
        else if (type.equals("IMAGE"))
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_photo_icon));
        else if (type.equals("TEXT"))
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_text_icon));
        else if (type.equals("MUSIC"))
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_music_icon));
        else if (type.equals("DRAWING"))
            button.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.track_draw_icon));
        else if (type.equals("VOICE"))
            button.setImageResource(R.drawable.track_voice_icon);
    }

    /**
     * Places a 1x1 frame 20 dip plus the toolbar height below the last row. It is created once and
     * moved on later calls.
     */
    void _updateEmptyPlaceholder() {
        float readyHeight = TRACK_TOP_MARGIN + Segment.segmentHeight() * buttons.size() + Util.dip2px(getContext(), 20.0f);
        readyHeight += getContext().getResources().getDimensionPixelSize(R.dimen.main_scrollable_toolbar_height);
        Util.Rect newFrame = new Util.Rect(0, readyHeight, 1, 1);
        if (emptyPlaceholder == null) {
            emptyPlaceholder = new FrameLayout(getContext());
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(newFrame));
            container.addView(emptyPlaceholder);
        }
        else
            emptyPlaceholder.setLayoutParams(Util.layoutParamsByFrame(newFrame));
    }

    /**
     * The frame is computed before the button joins the list, so buttons.size() is its row index.
     * The click listener reads the tag at click time, so it reports whatever tag
     * updateTagsAndTypes later gives the button. The new tag is also the return value.
     */
    int addEmpty() {
        ImageButton newFunctionButton = new ImageButton(getContext());
        newFunctionButton.setLayoutParams(Util.layoutParamsByFrame(_newFunctionButtonFrame()));
        newFunctionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.track_button_selector));
        Drawable ic = ContextCompat.getDrawable(getContext(), R.drawable.track_empty_icon);
        newFunctionButton.setImageDrawable(ic);
        newFunctionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.gutterAreaFunctionButtonPressed((int) v.getTag());
            }
        });

        container.addView(newFunctionButton);
        buttons.add(newFunctionButton);
        _updateEmptyPlaceholder();

        newFunctionButton.setTag(++tagCount);
        return (int) newFunctionButton.getTag();
    }

    int buttonCount() {
        return buttons.size();
    }

    public ImageButton emptyButton() {
        if (buttonCount() > 0)
            return buttons.get(buttons.size() - 1);
        return null;
    }

    /**
     * True only when the tag belongs to the last button, the add-new slot; false when there are no
     * buttons.
     */
    boolean isAddNewButton(int tag) {
        if (buttonCount() > 0) {
            ImageButton lastButton = buttons.get(buttons.size() - 1);
            return tag == (int) lastButton.getTag();
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops the listener so that clicks arriving after detach reach no one.
        setListener(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches that reach this view are not handled here, so the scroll position comes from
        // updateOffset.
        return false;
    }

    void setListener(GutterAreaScrollViewListener l) {
        listener = l;
    }

    /**
     * Removes every button from both the container and the list; tagCount and the placeholder are
     * left as they are.
     */
    void removeAllButtons() {
        for (ImageButton button : buttons)
            container.removeView(button);
        buttons.clear();
    }

    /**
     * Removes only the first button with this tag. Each later button animates up by one row over
     * 200 ms, and the method returns at once so the loop does not go on over the changed list.
     */
    void removeButton(int tag) {
        int index = 0;
        for (ImageButton b : buttons) {
            if ((int)b.getTag() == tag) {
                b.setVisibility(View.INVISIBLE);

                container.removeView(b);
                buttons.remove(index);

                // shift the following buttons up by one track
                if (index < buttons.size()) {
                    for (int i = index; i < buttons.size(); ++i) {
                        buttons.get(i).animate().yBy(-Segment.segmentHeight()).setDuration(200);
                    }
                }
                return;
            }
            ++index;
        }
    }

    void updateOffset(float offsetY) {
        scrollTo(0, (int)offsetY);

    }

    /**
     * Pairs buttons with segments by index, stopping at the shorter list. For example, ids [4, 7]
     * with three buttons give tags 4, 7 and then 8 for the trailing empty button; with no ids,
     * that button gets tag 1.
     */
    void updateTagsAndTypes(List<Integer> segmentIds, List<String> segmentTypes){
        int lastId = 0;
        for (int i = 0; i < segmentIds.size() && i < segmentTypes.size(); ++i){
            ImageButton button = buttons.get(i);
            button.setTag(lastId = segmentIds.get(i));
            _setImageByType(button, segmentTypes.get(i));
        }
        if (segmentIds.size() + 1 == buttons.size())// has empty button unbinded - adjust it's tag
            buttons.get(buttons.size() - 1).setTag(lastId + 1);
    }
}
