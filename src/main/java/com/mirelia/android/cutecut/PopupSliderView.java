/*
 * A popup slider that a caller adds on top of an existing ViewGroup, in one of three inflated
 * forms: a plain slider (optionally with seven speed steps), a slider with a color swatch button,
 * or a slider with a draggable shadow preview. Each static factory sets the listener, attaches the
 * view, sets the range before the value so the value passes the range check, then positions the
 * popup against the parent's measured size. A value is stored as seek bar progress scaled linearly
 * to maxValue. While an up/down or shadow arrow is held, a Handler chain repeats the step after
 * 500 ms and then every 50 ms. A value-button release is debounced by 350 ms before the final
 * value is reported.
 */
package com.mirelia.android.cutecut;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;

public class PopupSliderView extends FrameLayout implements PopupColorMatrixView.PopupColorMatrixViewListener, ColorPickerDialogFragment.ColorPickerDialogListener {

    // Private
    private FrameLayout mainLayout;
    private TextView titleTextView;
    private TextView leftTextView;
    private SeekBar seekBar;
    /**
     * Upper bound of the value range; progress 0..getMax() maps linearly onto 0..maxValue, and
     * minValue only clamps the lower end.
     */
    private float minValue;
    private float maxValue;
    /**
     * When true the seek bar has seven positions (0..6), each shown as a fixed speed label instead
     * of a formatted number.
     */
    private boolean forSpeedValues;
    /**
     * Increment for the up/down buttons; _valueChangeByOffset also snaps results onto multiples of
     * it, so it must be positive or its scaling loop never ends.
     */
    private float valueStep;
    private Button colorButton;
    private PopupColorMatrixView colorMatrixView;
    /**
     * Last color applied through setColor; color() reports it only when the layout has a color
     * button.
     */
    private int color;

    /**
     * 0 when no value button is held, 1 for up, 2 for down; any non-zero value keeps the repeat
     * chain alive.
     */
    private int valueButtonTouchDown;
    /**
     * Bumped on every value-button release; a delayed callback reports only if the counter has not
     * moved since it was scheduled.
     */
    private long valueChangeNumber;
    /**
     * Repeat delay state: 0 before the first step, then 500 ms for the first repeat, then 50 ms
     * for every later one.
     */
    private int valueChangeDelay;

    /**
     * Null unless the shadow layout was inflated; the shadow offset is the back layer's center
     * minus this layer's center.
     */
    private FrameLayout shadowTopLayout;
    private FrameLayout shadowBackLayout;
    /**
     * True from a touch-down inside the top shadow layer until the finger lifts; only then do move
     * events drag it.
     */
    private boolean draggingShadowTop;
    /**
     * Raw screen position of the previous touch event, so each move applies only the delta since
     * the last event.
     */
    private float draggingPointX, draggingPointY;
    /**
     * 0 when no shadow arrow is held, otherwise 1 to 4 for up, down, left and right; only zero
     * versus non-zero is checked.
     */
    private int shadowButtonTouchDown;
    private int shadowChangeDelay;

    // UI
    public interface PopupSliderViewListener {
        /**
         * Sent when a color is picked from the matrix popup or the picker dialog.
         */
        void popupSliderViewColorChanged(PopupSliderView popupSliderView, int value);
        /**
         * Sent once per finished edit: when seek bar tracking stops, or 350 ms after the last
         * value-button release.
         */
        void popupSliderViewValueChanged(PopupSliderView popupSliderView, float value);
        /**
         * Sent by dismiss after the view is hidden, before it is removed from its parent.
         */
        void popupSliderViewDidDismissed(PopupSliderView popupSliderView);

        // for slider view with shadow offset values
        void popupSliderViewValueChanging(PopupSliderView popupSliderView, float value);
        /**
         * Sent on every shadow move, whether by drag or by arrow step; there is no debounce.
         */
        void popupSliderViewShadowOffsetChanged(PopupSliderView popupSliderView, Util.Size offset);

        // for slider view with color dialog
        FragmentManager popupSliderViewGetFragmentManager(PopupSliderView popupSliderView);
    }
    /**
     * May be null; the notification calls check for that before calling.
     */
    private PopupSliderViewListener listener;

    // Implementation
    public PopupSliderView(Context context) {
        // All constructors route through init; the child views are looked up later in
        // onFinishInflate.
        super(context);
        init(context);
    }
    public PopupSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public PopupSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Draws a filled rounded rectangle of the given color across the whole bitmap. setColor passes
     * half the height as radius, so an 80x40 button gets semicircular ends.
     */
    private Bitmap _getColoredRoundCornersImage(int color, int width, int height, int radius) {
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Clears to fully transparent so the corners outside the rounded shape show the
        // background.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        float cornerRadius = radius;
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        return canvasBitmap;
    }

    /**
     * Builds the color variant. The range must be set before setValue, because setValue ignores
     * values outside min/max and the fields start at 0. reposition runs last since it reads the
     * popup's layout params and the parent's measured size.
     */
    public static PopupSliderView popupSliderColorViewInLayout(Context context, ViewGroup parent, String title,
                                                               Util.Point point, float value, int color,
                                                               PopupSliderViewListener listener,
                                                               float minValue, float maxValue, float step) {
        PopupSliderView sliderView = (PopupSliderView)LayoutInflater.from(context).inflate(R.layout.popup_slider_color_layout, null);
        sliderView.listener = listener;
        sliderView.showInLayout(parent, title);
        sliderView.minValue = minValue;
        sliderView.maxValue = maxValue;
        sliderView.valueStep = step;
        // Gives 100 progress steps per unit: maxValue 2.5 yields max 250, so one step is 0.01.
        sliderView.seekBar.setMax((int)(maxValue * 100));
        sliderView.setValue(value);
        sliderView.setColor(color);
        sliderView.reposition(context, parent, point);
        return sliderView;
    }

    /**
     * Builds the shadow variant; after the value, setShadowOffset places the top shadow layer
     * relative to the back layer.
     */
    public static PopupSliderView popupSliderShadowViewInLayout(Context context, ViewGroup parent, String title,
                                                                Util.Point point, float value, Util.Size shadowOffset,
                                                                PopupSliderViewListener listener,
                                                                float minValue, float maxValue, float step) {
        PopupSliderView sliderView = (PopupSliderView)LayoutInflater.from(context).inflate(R.layout.popup_slider_shadow_layout, null);
        sliderView.listener = listener;
        sliderView.showInLayout(parent, title);
        sliderView.minValue = minValue;
        sliderView.maxValue = maxValue;
        sliderView.valueStep = step;
        sliderView.seekBar.setMax((int)(maxValue * 100));
        sliderView.setValue(value);
        sliderView.setShadowOffset(shadowOffset);
        sliderView.reposition(context, parent, point);
        return sliderView;
    }

    /**
     * Builds the plain variant; with forSpeed the seek bar has positions 0..6, and each indexes a
     * fixed speed label.
     */
    public static PopupSliderView popupSliderViewInLayout(Context context, ViewGroup parent, String title,
                                                          Util.Point point, float value,
                                                          PopupSliderViewListener listener,
                                                          float minValue, float maxValue,
                                                          boolean forSpeed, float step) {
        PopupSliderView sliderView = (PopupSliderView)LayoutInflater.from(context).inflate(R.layout.popup_slider_layout, null);
        sliderView.listener = listener;
        sliderView.showInLayout(parent, title);
        sliderView.minValue = minValue;
        sliderView.maxValue = maxValue;
        sliderView.forSpeedValues = forSpeed;
        sliderView.valueStep = step;
        // In speed mode _getValue returns progress * maxValue / 6; for example maxValue 6 makes
        // the reported value equal to the position index.
        if (forSpeed)
            sliderView.seekBar.setMax(6);
        else
            sliderView.seekBar.setMax((int)(maxValue * 100));
        sliderView.setValue(value);
        sliderView.reposition(context, parent, point);
        return sliderView;
    }

    /**
     * Reports the current clamped value as the final value of an edit.
     */
    void _doSliderReleased() {
        if (listener != null) {
            listener.popupSliderViewValueChanged(this, _getValue());
        }
    }

    /**
     * Refreshes the value label, fades the shadow back layer by the value, and reports the
     * in-progress value. For a non-speed slider the label has one decimal when maxValue exceeds 1
     * and two otherwise, so 2.34 reads "2.3" with maxValue 5.
     */
    void _doSliderValueChanged() {
        if (forSpeedValues) {
            switch (seekBar.getProgress()) {
                case 0: leftTextView.setText("0.25X"); break;
                case 1: leftTextView.setText("0.50X"); break;
                case 2: leftTextView.setText("0.75X"); break;
                case 3: leftTextView.setText("1.00X"); break;
                case 4: leftTextView.setText("2.00X"); break;
                case 5: leftTextView.setText("3.00X"); break;
                case 6: leftTextView.setText("4.00X"); break;
            }
        } else if (maxValue > 1.0) {
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            leftTextView.setText(String.format("%.1f", _getValue()));
        } else {
            leftTextView.setText(String.format("%.2f", _getValue()));
        }
        if (shadowTopLayout != null) {
            shadowBackLayout.setAlpha(_getValue());
        }
        if (listener != null) {
            listener.popupSliderViewValueChanging(this, _getValue());
        }
    }
    /**
     * Converts progress back to a value and clamps it. With max 200 and maxValue 2, progress 37
     * gives 0.37; any progress below the minValue position reads as minValue.
     */
    float _getValue() {
        float value = seekBar.getProgress() * maxValue / seekBar.getMax();
        if (value < minValue) value = minValue;
        if (value > maxValue) value = maxValue;
        return value;
    }
    /**
     * Uses layout-param width and height, not measured size, so the view must have explicit
     * dimensions; integer halving drops odd pixels.
     */
    Util.Point _getViewCenter(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return new Util.Point(view.getX() + params.width / 2, view.getY() + params.height / 2);
    }
    int _getViewHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params.height;
    }
    int _getViewWidth(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params.width;
    }
    /**
     * Debounces the final report. Release #5 at 0 ms and release #6 at 200 ms schedule two
     * callbacks; at 350 ms #5 sees counter 6 and does nothing, and at 550 ms #6 reports.
     */
    void _issueValueChange() {
        valueChangeNumber ++;
        final long currentValueChangeNumber = valueChangeNumber;
        // A Handler made here binds to the calling thread's looper, which is the UI thread for
        // touch callbacks.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                _valueChanged(currentValueChangeNumber);
            }
        }, 350);
    }
    /**
     * Inverse of _getValue with rounding: 0.37 with max 200 and maxValue 2 gives progress 37.
     * Programmatic progress is not fromUser, so the seek bar listener skips it and callers refresh
     * the label themselves.
     */
    void _setValue(float value) {
        int p = Math.round(value * seekBar.getMax() / maxValue);
        seekBar.setProgress(p);
    }
    /**
     * Positions the view so its center lands on (x, y), using the same layout-param size as
     * _getViewCenter.
     */
    void _setViewCenter(View view, float x, float y) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        view.setX(x - params.width / 2);
        view.setY(y - params.height / 2);
    }
    // shadow
    void _shadowMoveByOffset(final float offsetX, final float offsetY) {
        // One step of a held shadow arrow; it moves the top layer by one pixel and reschedules
        // itself until the arrow is released.
        if (shadowButtonTouchDown == 0)
            return;
        Util.Point point = _getViewCenter(shadowTopLayout);
        float left = point.x + offsetX;
        float top = point.y + offsetY;
        // keep in visible range (convert point to main layout)
        boolean ok = true;
        // The target center is checked in mainLayout coordinates and kept at least 10 px inside
        // each edge; with a 300 px wide main layout, x 295 becomes 290.
        Util.Point newPoint = Util.convertPoint(new Util.Point(left, top), (View)shadowTopLayout.getParent(),
                mainLayout);
        final float minV = 10, minH = 10;
        final float maxV = 10, maxH = 10;
        if (newPoint.x < minH) {newPoint.x = minH; ok = false;}
        if (newPoint.x > mainLayout.getMeasuredWidth() - maxH) {
            newPoint.x = mainLayout.getMeasuredWidth() - maxH; ok = false;
        }
        if (newPoint.y < minV) {newPoint.y = minV; ok = false;}
        if (newPoint.y > mainLayout.getMeasuredHeight() - maxV) {
            newPoint.y = mainLayout.getMeasuredHeight() - maxV; ok = false;
        }
        // Only a clamped point is converted back to the shadow parent's coordinates; an unclamped
        // move keeps the raw target.
        if (!ok) {
            Util.Point finalPoint = Util.convertPoint(newPoint, mainLayout, (View)shadowTopLayout.getParent());
            left = finalPoint.x;
            top = finalPoint.y;
        }
        _setViewCenter(shadowTopLayout, left, top);
        _shadowOffsetChanged();
        // Delay sequence for the repeat: 500 ms before the first repeat, then 50 ms for the rest.
        if (shadowChangeDelay == 0)
            shadowChangeDelay = 500;
        else if (shadowChangeDelay == 500)
            shadowChangeDelay = 50;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                _shadowMoveByOffset(offsetX, offsetY);
            }
        }, shadowChangeDelay);
    }
    /**
     * Recomputes the offset from the two layer centers and reports it.
     */
    void _shadowOffsetChanged() {
        // notify listener
        Util.Size offset = shadowOffset();
        if (listener != null) {
            listener.popupSliderViewShadowOffsetChanged(this, offset);
        }
    }
    /**
     * One step of a held value button. The target is scaled to integers, then moved up to the next
     * multiple of the step. With step 0.05, multiply grows to 100; target 0.42 becomes 42, which
     * is raised to 45, giving 0.45. A step down from 0.42 gives 37, which is raised to 40.
     */
    void _valueChangeByOffset(final float offset) {
        if (valueButtonTouchDown == 0)
            return;
        float oldValue = _getValue();
        float targetValue = oldValue + offset;
        float step = valueStep;
        int multiply = 1;
        while (multiply * step < 1)
            multiply *= 10;
        int value = (int)(multiply * targetValue + 0.5);
        int s = (int)(multiply * step);
        // This loop only ever increments, so values between grid points round upward whichever
        // button is held.
        while ((value % s) != 0)
            value ++;
        float newValue = (float)value / multiply;
        if (newValue < minValue) newValue = minValue;
        if (newValue > maxValue) newValue = maxValue;

        // When the value stops changing, for example pinned at a bound, no repeat is scheduled and
        // the chain ends even while the button is held.
        if (oldValue != newValue) {
            _setValue(newValue);
            _doSliderValueChanged();

            if (valueChangeDelay == 0)
                valueChangeDelay = 500;
            else if (valueChangeDelay == 500)
                valueChangeDelay = 50;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    _valueChangeByOffset(offset);
                }
            }, valueChangeDelay);
        }
    }
    /**
     * Reports only for the newest release; stale callbacks from earlier releases fall through.
     */
    void _valueChanged(long changeNumber) {
        if (changeNumber == valueChangeNumber) {
            _doSliderReleased();
        }
    }

    /**
     * 0 for layouts without a color button, whatever setColor stored.
     */
    int color() {
        return colorButton == null ? 0 : color;
    }
    /**
     * Applies the matrix pick, closes the matrix and forgets it so later dismiss or reposition
     * calls leave it alone, then notifies.
     */
    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView popupColorMatrixView, int selColor) {
        setColor(selColor);
        popupColorMatrixView.dismiss();
        colorMatrixView = null;
        if (listener != null) {
            listener.popupSliderViewColorChanged(this, selColor);
        }
    }
    /**
     * Clears the reference so dismiss and reposition do not touch a closed matrix.
     */
    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView popupColorMatrixView) {
        colorMatrixView = null;
    }
    /**
     * Opens the full color picker with dialog id 0 and the current color; onColorSelected acts
     * only on id 0.
     */
    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView popupColorMatrixView) {
        ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(
                0,
                null,
                getContext().getString(R.string.ok_text),
                color(),
                false);
        dialog.setListener(this);
        dialog.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        dialog.show(listener.popupSliderViewGetFragmentManager(this), "d");
    }
    /**
     * Closes any open matrix, hides and notifies, then detaches. It requires the view to still
     * have a parent, since getParent is cast and used directly.
     */
    public void dismiss() {
        if (colorMatrixView != null) {
            colorMatrixView.dismiss();
        }
        setVisibility(INVISIBLE);
        if (listener != null) {
            listener.popupSliderViewDidDismissed(this);
        }

        ViewGroup parentView = (ViewGroup)getParent();
        parentView.removeView(this);
    }

    /**
     * Runs from every constructor; child lookups cannot happen here because children exist only
     * after inflation.
     */
    void init(Context context) {
    }

    /**
     * A dialog pick also goes into the matrix's recent colors; this relies on the matrix still
     * being open, since the dialog was launched from it.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if (dialogId == 0) {
            setColor(color);
            colorMatrixView.addRecentColor(color);
            colorMatrixView.dismiss();
            colorMatrixView = null;
            if (listener != null) {
                listener.popupSliderViewColorChanged(this, color);
            }
        }
    }
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Wires the child views after inflation. Title, label, seek bar, main layout and value buttons
     * are used in every variant; the color and shadow controls are null-checked because only some
     * layouts contain them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (FrameLayout)findViewById(R.id.main_layout_id);

        titleTextView = (TextView)findViewById(R.id.title_textview_id);
        leftTextView = (TextView)findViewById(R.id.left_textview_id);
        seekBar = (SeekBar)findViewById(R.id.seekbar_id);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls are filtered out here, so only drags produce
                // change notifications.
                if (fromUser) {
                    _doSliderValueChanged();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _doSliderReleased();
            }
        });

        ImageButton valueUpButton = (ImageButton)findViewById(R.id.value_up_button_id);
        // Press starts the repeat chain with a fresh delay; lift or cancel ends it and schedules
        // the debounced final report. Returning false leaves the event to the button's own
        // handling.
        valueUpButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        valueButtonTouchDown = 1;
                        valueChangeDelay = 0;
                        _valueChangeByOffset(valueStep);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        valueButtonTouchDown = 0;
                        _issueValueChange();
                        break;
                }
                return false;
            }
        });

        // Mirror of the up button with a negative step.
        ImageButton valueDownButton = (ImageButton)findViewById(R.id.value_down_button_id);
        valueDownButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        valueButtonTouchDown = 2;
                        valueChangeDelay = 0;
                        _valueChangeByOffset(-valueStep);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        valueButtonTouchDown = 0;
                        _issueValueChange();
                        break;
                }
                return false;
            }
        });

        // The matrix popup is centered on the slider's main layout, inside the same parent as this
        // view.
        colorButton = (Button)findViewById(R.id.color_button_id);
        if (colorButton != null) {
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.Point point = new Util.Point(mainLayout.getX() + mainLayout.getMeasuredWidth() / 2,
                            mainLayout.getY() + mainLayout.getMeasuredHeight() / 2);
                    colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(getContext(),
                            (ViewGroup) getParent(), point, Util.isLandscape(getContext()),
                            PopupSliderView.this);
                }
            });
        }

        // The shadow arrows move one pixel per step and rely on _shadowMoveByOffset to report each
        // step, so there is no release debounce.
        ImageButton shadowUpButton = (ImageButton)findViewById(R.id.shadow_up_button_id);
        if (shadowUpButton != null) {
            shadowUpButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 1;
                            shadowChangeDelay = 0;
                            _shadowMoveByOffset(0, -1);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }

        ImageButton shadowDownButton = (ImageButton)findViewById(R.id.shadow_down_button_id);
        if (shadowDownButton != null) {
            shadowDownButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 2;
                            shadowChangeDelay = 0;
                            _shadowMoveByOffset(0, 1);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }

        ImageButton shadowLeftButton = (ImageButton)findViewById(R.id.shadow_left_button_id);
        if (shadowLeftButton != null) {
            shadowLeftButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 3;
                            shadowChangeDelay = 0;
                            _shadowMoveByOffset(-1, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }

        ImageButton shadowRightButton = (ImageButton)findViewById(R.id.shadow_right_button_id);
        if (shadowRightButton != null) {
            shadowRightButton.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            shadowButtonTouchDown = 4;
                            shadowChangeDelay = 0;
                            _shadowMoveByOffset(1, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            shadowButtonTouchDown = 0;
                            break;
                    }
                    return false;
                }
            });
        }

        // Both are null in layouts without a shadow preview, and every shadow path tests
        // shadowTopLayout first.
        shadowTopLayout = (FrameLayout)findViewById(R.id.shadow_top_layout_id);
        shadowBackLayout = (FrameLayout)findViewById(R.id.shadow_back_layout_id);
    }

    /**
     * Handles touches not consumed by children; returning true keeps the rest of the gesture
     * coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on the top shadow layer starts a drag and skips the dismissal check
                // below; any other press outside mainLayout closes the popup.
                if (shadowTopLayout != null) {
                    // check if touch point is inside the top shadow layout
                    if (Util.isTouchPointInView(shadowTopLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                        draggingShadowTop = true;
                        draggingPointX = event.getRawX();
                        draggingPointY = event.getRawY();
                        break;
                    }
                }
                // dismiss the slider view
                if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0))
                    dismiss();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingShadowTop)
                    draggingShadowTop = false;
                break;
            // Applies the raw-coordinate delta since the previous event, with the same 10 px clamp
            // inside mainLayout as the arrow steps.
            case MotionEvent.ACTION_MOVE:
                if (draggingShadowTop) {
                    Util.Point point = _getViewCenter(shadowTopLayout);
                    float left = point.x + event.getRawX() - draggingPointX;
                    float top = point.y + event.getRawY() - draggingPointY;
                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();
                    // keep in visible range (convert point to main layout)
                    boolean ok = true;
                    Util.Point newPoint = Util.convertPoint(new Util.Point(left, top), (View)shadowTopLayout.getParent(),
                            mainLayout);
                    final float minV = 10, minH = 10;
                    final float maxV = 10, maxH = 10;
                    if (newPoint.x < minH) {newPoint.x = minH; ok = false;}
                    if (newPoint.x > mainLayout.getMeasuredWidth() - maxH) {
                        newPoint.x = mainLayout.getMeasuredWidth() - maxH; ok = false;
                    }
                    if (newPoint.y < minV) {newPoint.y = minV; ok = false;}
                    if (newPoint.y > mainLayout.getMeasuredHeight() - maxV) {
                        newPoint.y = mainLayout.getMeasuredHeight() - maxV; ok = false;
                    }
                    if (!ok) {
                        Util.Point finalPoint = Util.convertPoint(newPoint, mainLayout, (View)shadowTopLayout.getParent());
                        left = finalPoint.x;
                        top = finalPoint.y;
                    }
                    _setViewCenter(shadowTopLayout, left, top);
                    _shadowOffsetChanged();
                }
                break;
        }
        return true;
    }

    /**
     * Places the popup centered above the point with a 10 dp gap, then clamps it into the parent
     * with a 2 dp margin. A point at x 100 with a 300 px wide popup gives left -50, which becomes
     * 2 dp. Fixed layout-param sizes are required.
     */
    public void reposition(Context context, ViewGroup parent, Util.Point point) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();
        // try to position this popup above the point
        float left = point.x - params.width / 2;
        float top = point.y - params.height - Util.dip2px(context, 10);
        if (shadowTopLayout != null) {
            // shadow slider on landscape phones goes to the right edge
            if (Util.isLandscape(context) && !Util.isPad(context))
                left = parent.getMeasuredWidth();
        }
        if (params.width + left > parent.getMeasuredWidth()) {
            left = parent.getMeasuredWidth() - params.width - Util.dip2px(context, 2);
        }
        if (left < 0) {
            left = Util.dip2px(context, 2);
        }
        if (params.height + top > parent.getMeasuredHeight()) {
            top = parent.getMeasuredHeight() - params.height - Util.dip2px(context, 2);
        }
        if (top < 0) {
            top = Util.dip2px(context, 2);
        }
        params.leftMargin = (int)left;
        params.topMargin = (int)top;
        // Layout direction and start margins exist only from API 17; in RTL the start margin is
        // measured from the right edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                params.setMarginStart((int)(parent.getMeasuredWidth() - (left + params.width)));
            } else {
                params.setMarginStart((int)left);
            }
        }
        mainLayout.setLayoutParams(params);

        // Keeps an open color matrix centered on the moved slider.
        if (colorMatrixView != null) {
            point = new Util.Point(params.leftMargin + mainLayout.getMeasuredWidth() / 2,
                            params.topMargin + mainLayout.getMeasuredHeight() / 2);
            colorMatrixView.reposition(context, parent, point, Util.isLandscape(context));
        }
    }
    /**
     * Centers the main layout at (x, y) via translation rather than margins.
     */
    void setCenter(float x, float y) {
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        mainLayout.setX(x - params.width / 2);
        mainLayout.setY(y - params.height / 2);
    }
    /**
     * Stores the color even without a button; the button background is redrawn as a pill of its
     * layout-param size.
     */
    void setColor(int color) {
        this.color = color;
        // set color button colors
        if (colorButton != null) {
            ViewGroup.LayoutParams params = colorButton.getLayoutParams();
            Bitmap bitmap = _getColoredRoundCornersImage(color, params.width, params.height, params.height / 2);
            colorButton.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
        }
    }
    /**
     * Inverse of shadowOffset: with the back center at (50,50) and offset (3,4), the top layer
     * moves to (47,46).
     */
    void setShadowOffset(Util.Size offset) {
        if (shadowTopLayout != null) {
            Util.Point point = _getViewCenter(shadowBackLayout);
            point.x -= offset.width;
            point.y -= offset.height;
            _setViewCenter(shadowTopLayout, point.x, point.y);
        }
    }
    /**
     * Values outside min/max are ignored, leaving the previous progress. The label and shadow
     * alpha are refreshed without notifying the listener.
     */
    void setValue(float value) {
        if (value < minValue)
            return;
        if (value > maxValue)
            return;

        _setValue(value);

        {
            // check slider speed
            // 0=0.25X; 1=0.50X; 2=0.75X; 3=1.00X; 4=2.00X; 5=3.00X; 6=4.00X

            if (forSpeedValues) {
                switch (seekBar.getProgress()) {
                    case 0: leftTextView.setText("0.25X"); break;
                    case 1: leftTextView.setText("0.50X"); break;
                    case 2: leftTextView.setText("0.75X"); break;
                    case 3: leftTextView.setText("1.00X"); break;
                    case 4: leftTextView.setText("2.00X"); break;
                    case 5: leftTextView.setText("3.00X"); break;
                    case 6: leftTextView.setText("4.00X"); break;
                }
            } else if (maxValue > 1.0) {
                leftTextView.setText(String.format("%.1f", _getValue()));
            } else {
                leftTextView.setText(String.format("%.2f", _getValue()));
            }

            if (shadowTopLayout != null) {
                shadowBackLayout.setAlpha(_getValue());
            }
        }
    }
    /**
     * Returns a default Size when there is no shadow preview; otherwise it is the back center
     * minus the top center.
     */
    Util.Size shadowOffset() {
        if (shadowTopLayout == null)
            return new Util.Size();

        Util.Point pointBack = _getViewCenter(shadowBackLayout);
        Util.Point pointTop = _getViewCenter(shadowTopLayout);

        return new Util.Size(pointBack.x - pointTop.x, pointBack.y - pointTop.y);
    }
    /**
     * Requires onFinishInflate to have run, since it uses the title view; the main layout fades in
     * over 200 ms.
     */
    void showInLayout(ViewGroup parentView, String title) {
        parentView.addView(this);
        titleTextView.setText(title);
        // add animation
        mainLayout.setAlpha(0);
        mainLayout.animate().alpha(1).setDuration(200);
    }
}
