/*
 * Shows one labelled slider row in a list: a seek bar, two value labels, an expand toggle, and up
 * and down buttons that nudge the value. Changes go to a listener. The seek bar always has 200
 * progress steps, and _getValue and _setValue convert between that progress and the integer range
 * minValue..maxValue. Dragging and each button step report the value while it changes. The settled
 * value is reported when the thumb is let go, or 350 ms after the last button release.
 * setSliderValue and setTitle touch views found in onFinishInflate, so they only work after
 * inflation.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PopupColorsViewOneSliderItemView extends LinearLayout {
    //See xml file
    private TextView            titleTextView;
    private TextView            smallValueTextView;
    private TextView            valueTextView;
    private SeekBar             seekBar;
    private ImageView           expandIcon;
    private LinearLayout        expandLayout;

    /**
     * Range bounds used by both value mappings; init sets them to 0..100 and setSliderValue
     * replaces them.
     */
    private int                 minValue;
    private int                 maxValue;

    /**
     * Nonzero while a value button is held (1 for up, 2 for down); only the zero test is used, and
     * it stops the repeat loop.
     */
    private int                 valueButtonTouchDown;
    /**
     * Delay before the next repeat step: 0 on touch down, then 500 ms for the first repeat and 50
     * ms for every later one.
     */
    private int                 valueChangeDelay;

    private PopupColorsViewOneSliderItemViewListener  listener;

    public PopupColorsViewOneSliderItemView(Context context) {
        super(context);

        init(context);
    }

    public PopupColorsViewOneSliderItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PopupColorsViewOneSliderItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Reports the settled value. It is called directly on thumb release, and for the buttons
     * through the delayed _valueChanged check.
     */
    void _doSliderReleased() {
        if (listener != null) {
            listener.popupColorsViewOneSliderItemViewValueDidChange(this, (int)_getValue());
        }
    }

    /**
     * Both the labels and the report use the int cast, which truncates toward zero: progress 101
     * in a 0..100 range (value 50.5) shows and reports 50.
     */
    void _doSliderValueChanged() {
        _setLabelByValue((int)_getValue());
        if (listener != null) {
            listener.popupColorsViewOneSliderItemViewValueChanging(this, (int)_getValue());
        }
    }

    float _getValue() {
        // Maps progress 0..getMax() linearly onto minValue..maxValue. With range -100..100 and max
        // 200, progress 150 gives -100 + 150 * 200 / 200 = 50. The clamps keep the result inside
        // the range.
        float   result = minValue + (float)seekBar.getProgress() * (maxValue - minValue) / seekBar.getMax();
        if (result < minValue)
            result = minValue;
        if (result > maxValue)
            result = maxValue;

        return result;
    }

    /**
     * Counter for pending release reports; each release raises it, so only the newest scheduled
     * report goes out.
     */
    private long    valueChangeNumber;
    void _issueValueChange() {
        valueChangeNumber++;
        final long currentValueChangeNumber = valueChangeNumber;
        // A Handler built with no arguments posts to the calling thread's looper, which is the UI
        // thread for touch events. Because of the counter check, several quick taps end in a
        // single final report 350 ms after the last release.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _valueChanged(currentValueChangeNumber);
            }
        }, 350);
    }

    void _setLabelByValue(int value) {
        // Both labels get the same text; setExpanded decides which of the two is visible.
        String  text = String.format("%d", value);

        smallValueTextView.setText(text);
        valueTextView.setText(text);
    }

    void _setValue(float value) {
        // Inverse of _getValue, truncated to an int: with range 0..100 and max 200, value 37 gives
        // 37 * 200 / 100 = 74. setProgress called from code reports fromUser false, so the seek
        // bar listener ignores it.
        int progress = (int)((value - minValue) * seekBar.getMax() / (maxValue - minValue));
        seekBar.setProgress(progress);
    }

    void _valueChangeByOffset(final int offset) {
        // Each step posts the next one, so the loop ends when the button is released (flag back to
        // 0) or when a bound is reached and the value stops changing.
        if (valueButtonTouchDown != 0) {
            // Steps from the truncated int value, so a thumb left at 50.5 steps up to 51, not
            // 51.5.
            int currentValue = (int)_getValue();
            int newValue = currentValue + offset;
            if (newValue < minValue)
                newValue = minValue;
            if (newValue > maxValue)
                newValue = maxValue;

            if (currentValue != newValue) {
                _setValue(newValue);
                _doSliderValueChanged();

                // The first step runs at once on touch down, the second 500 ms later, then one
                // every 50 ms. Example: holding up from 98 in 0..100 gives 99 at once and 100 at
                // 500 ms. The step 50 ms after that finds 100 unchanged and posts nothing more.
                if (valueChangeDelay == 0) {
                    valueChangeDelay = 500;
                } else if (valueChangeDelay == 500) {
                    valueChangeDelay = 50;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _valueChangeByOffset(offset);
                    }
                }, valueChangeDelay);
            }
        }
    }

    void _valueChanged(long changeNumber) {
    // Only the runnable from the most recent release matches; older ones see a newer counter and
    // do nothing.
    if (changeNumber == valueChangeNumber) {
        _doSliderReleased();
    }
    }

    void init(Context context) {
        minValue = 0;
        maxValue = 100;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The title and the expand icon send the same expand callback; this view never calls
        // setExpanded itself.
        titleTextView = (TextView)findViewById(R.id.title_textview_id);
        titleTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView.this);
                }
            }
        });
        smallValueTextView = (TextView)findViewById(R.id.small_value_textview_id);
        valueTextView = (TextView)findViewById(R.id.value_textview_id);
        seekBar = (SeekBar)findViewById(R.id.seekbar_id);
        // Fixed at 200 steps, so both mappings divide by 200 whatever the range is.
        seekBar.setMax(200);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. The snap's own setProgress comes back here with
                // fromUser false and is ignored, so it does not report twice.
                if (fromUser) {
                    // Snap to the center when the thumb is close to it
                    int     centerProgress = seekBar.getMax()/2;
                    // Progress 95..105 of 200 snaps to 100, the midpoint of the range, for example
                    // value 0 in a -100..100 range.
                    int     awayProgress = 5;
                    if (seekBar.getProgress() >= centerProgress - awayProgress && seekBar.getProgress() <= centerProgress + awayProgress) {
                        seekBar.setProgress(centerProgress);
                    }

                    _doSliderValueChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging only reports changing values; the settled value goes out here, when the
                // finger lifts.
                _doSliderReleased();
            }
        });
        expandIcon = (ImageView)findViewById(R.id.expand_imageview_id);
        expandIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView.this);
                }
            }
        });
        expandLayout = (LinearLayout)findViewById(R.id.expand_layout_id);

        ImageButton     valueUpButton = (ImageButton)findViewById(R.id.value_up_button_id);
        valueUpButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On down, the delay is reset and the first step runs at once. On up or cancel,
                // the flag is cleared so the loop stops, and a delayed final report is scheduled.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        valueButtonTouchDown = 1;

                        valueChangeDelay = 0;
                        _valueChangeByOffset(1);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    {
                        valueButtonTouchDown = 0;

                        _issueValueChange();
                        break;
                    }
                }
                // Returning false leaves the event to the button's own touch handling as well.
                return false;
            }
        });
        // Same flow as the up button, with a step of -1.
        ImageButton     valueDownButton = (ImageButton)findViewById(R.id.value_down_button_id);
        valueDownButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        valueButtonTouchDown = 2;

                        valueChangeDelay = 0;
                        _valueChangeByOffset(-1);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    {
                        valueButtonTouchDown = 0;

                        _issueValueChange();
                        break;
                    }
                }
                return false;
            }
        });
    }

    void setExpanded(boolean expanded) {
        // A collapsed row shows the small label and an expanded row the large one; INVISIBLE keeps
        // both labels' space in the layout.
        smallValueTextView.setVisibility(expanded ? INVISIBLE : VISIBLE);
        valueTextView.setVisibility(expanded ? VISIBLE : INVISIBLE);

        expandIcon.setRotation(expanded ? 90 : 0);

        // GONE removes the extra controls from the layout when collapsed, unlike the labels above.
        expandLayout.setVisibility(expanded ? VISIBLE : GONE);

        if (expanded) {
            // The cast assumes the row sits in an AbsListView. Existing params are reused as they
            // are, so the expanded height is only applied when the row has no params yet.
            AbsListView.LayoutParams    layoutParams = (AbsListView.LayoutParams)this.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_expanded_height));
            }
            setLayoutParams(layoutParams);
        } else {
            AbsListView.LayoutParams    layoutParams = (AbsListView.LayoutParams)this.getLayoutParams();
            if (layoutParams == null) {
                // The collapsed height is the dimension plus half a dip converted to pixels.
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.main_popup_colors_one_slider_item_height) + Util.dip2px(getContext(), 0.5f));
            }
            setLayoutParams(layoutParams);
        }
    }

    public void setListener(PopupColorsViewOneSliderItemViewListener listener) {
        this.listener = listener;
    }

    /**
     * The range is stored before mapping because _setValue reads it. The label shows the exact
     * value even where the progress rounds it.
     */
    void setSliderValue(int value, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;

        _setValue(value);
        _setLabelByValue(value);
    }

    void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * ValueChanging fires on each drag or button step, ValueDidChange once a change settles, and
     * ExpandDidClick on a title or icon tap.
     */
    interface PopupColorsViewOneSliderItemViewListener {
        void popupColorsViewOneSliderItemViewExpandDidClick(PopupColorsViewOneSliderItemView itemView);
        void popupColorsViewOneSliderItemViewValueChanging(PopupColorsViewOneSliderItemView itemView, int newValue);
        void popupColorsViewOneSliderItemViewValueDidChange(PopupColorsViewOneSliderItemView itemView, int newValue);
    }
}
