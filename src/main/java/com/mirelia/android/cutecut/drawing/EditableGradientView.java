/*
 * Lets the user edit a two-color gradient over a tiled backdrop by dragging two handle images and
 * tapping them for a color menu. Start and end locations are kept as fractions of the view's size.
 * They are turned into pixels to build the shader and place the handles, and turned back from a
 * handle's center when a drag ends. A tap opens a popup menu, and picking a color goes through
 * PopupColorMatrixView or, if more colors are asked for, a ColorPickerDialogFragment. Both pickers
 * write into the color of the last tapped handle. Drag ends, color picks and clearing a color
 * rebuild the shader and report all four values to the listener.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.PopupColorMatrixView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.Util.Point;
import com.mirelia.android.cutecut.Util.Rect;

/**
 * Implements both picker callback interfaces, so either the quick color matrix or the full dialog
 * can deliver a color for the tapped handle.
 */
public class EditableGradientView extends FrameLayout implements PopupColorMatrixView.PopupColorMatrixViewListener, ColorPickerDialogFragment.ColorPickerDialogListener {

    //  EditableGradientViewListener
    //  ---------------------------------------------------------
    interface EditableGradientViewListener {
        /**
         * Supplies the FragmentManager that colorMatrixViewMoreColorNeeded uses to show the full
         * picker, so a listener must be set before that path is reached.
         */
        FragmentManager editableGradientViewGetFragmentManager(EditableGradientView view);
        /**
         * Receives the full gradient state, with locations as fractions of width and height, after
         * a drag ends or a color is chosen or cleared.
         */
        void    editableGradientViewColorDidChange(EditableGradientView view, int startColor, int endColor, Point startLocation, Point endLocation);
    }

    //  Data Members
    //  ---------------------------------------------------------
    private ViewGroup rootView;
    private EditableGradientViewListener listener;
    /**
     * Non-null only while the color matrix popup is showing; it is cleared when a color is picked
     * or the popup is dismissed.
     */
    private PopupColorMatrixView colorMatrixView;

    private int startColor, endColor;
    /**
     * Fractions of the view's width and height; for example 0.15 on a 400 by 300 view puts the
     * handle at 60,45.
     */
    private Point startLocation, endLocation;
    /**
     * True draws a radial gradient centered on the start point, false a linear one from start to
     * end.
     */
    private boolean radialOrLinearGradient;

    private ImageView startPointView, endPointView;
    private Paint hollowPaint, gradientPaint;
    private RectF drawRect;

    /**
     * Handle whose menu was opened last; the color callbacks read it to know which end to change.
     */
    private ImageView tappedPoint;
    /**
     * True from touch down until the finger moves past draggingOffsetLimit, so small jitter during
     * a tap does not move the handle.
     */
    private boolean draggingHoldOn;
    private int draggingOffsetLimit;
    /**
     * Handle hit on touch down, or null if the touch started elsewhere; null makes move and up
     * events do nothing.
     */
    private ImageView draggingPoint;
    /**
     * Raw screen coordinates of the last processed touch, used to move the handle by relative
     * amounts.
     */
    private float draggingX, draggingY;
    /**
     * Set on the first real move; at release it decides between committing a drag and treating the
     * touch as a tap.
     */
    private boolean dragged;


    //  Constructor / Destructor / Init / Dealloc
    //  ---------------------------------------------------------
    public EditableGradientView(@NonNull Context ctx) {
        super(ctx);
        init(ctx);
    }
    public EditableGradientView(@NonNull Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }
    public EditableGradientView(@NonNull Context ctx, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }
    void init(Context ctx) {
        // FrameLayout skips onDraw by default; turning drawing back on lets the backdrop and
        // gradient paint.
        setWillNotDraw(false);
        startColor = Color.argb(255, 0, 255, 0);
        endColor = Color.argb(255, 255, 255, 0);
        startLocation = new Point(0.15f, 0.15f);
        endLocation = new Point(0.8f, 0.8f);
        radialOrLinearGradient = false;

        // The 6dp tap tolerance is converted to pixels once and compared against raw touch
        // distances.
        draggingOffsetLimit = Util.dip2px(ctx, 6);
        Drawable btnDrawable = ContextCompat.getDrawable(ctx, R.drawable.resize_square_normal);

        // Both handles share one drawable and get fixed layout sizes equal to its intrinsic size,
        // which _getViewWidth and _getViewHeight read back to center them.
        Rect fr = new Rect(0, 0, btnDrawable.getIntrinsicWidth(), btnDrawable.getIntrinsicHeight());
        startPointView = new ImageView(ctx);
        startPointView.setImageDrawable(btnDrawable);
        startPointView.setLayoutParams(Util.layoutParamsByFrame(fr));
        // Places each handle from its fractional location and the view's current size;
        // setRadialOrLinearGradient repeats this later.
        _setViewCenter(startPointView, _startlocationInView());
        addView(startPointView);

        endPointView = new ImageView(ctx);
        endPointView.setImageDrawable(btnDrawable);
        endPointView.setLayoutParams(Util.layoutParamsByFrame(fr));
        _setViewCenter(endPointView, _endlocationInView());
        addView(endPointView);

        hollowPaint = new Paint();
        // The tiled bitmap is drawn beneath the gradient and shows through wherever a gradient
        // color is transparent.
        Bitmap hollowBack = BitmapFactory.decodeResource(getResources(), R.drawable.hollow_back);
        hollowPaint.setStyle(Paint.Style.FILL);
        hollowPaint.setShader(new BitmapShader(hollowBack, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        // The shader is set by _updateGradient; until then this paint has none.
        gradientPaint = new Paint();
        drawRect = new RectF();
    }

    //  Accessors
    //  ---------------------------------------------------------
    public void setStartColor(int color) {
        // The setters only store values. The shader and handles refresh only when
        // setRadialOrLinearGradient or an edit calls _updateGradient.
        startColor = color;
    }
    public void setEndColor(int color) {
        endColor = color;
    }
    public void setStartLocation(Point location) {
        startLocation = new Point(location);
    }
    public void setEndLocation(Point location) {
        endLocation = new Point(location);
    }
    public void setListener(EditableGradientViewListener l) {
        listener = l;
    }
    public void setRootView(ViewGroup rv) {
        rootView = rv;
    }
    public void setRadialOrLinearGradient(boolean r) {
        // Repositions both handles from the stored fractions and rebuilds the shader, so it also
        // applies colors or locations set before it.
        radialOrLinearGradient = r;
        _setViewCenter(startPointView, _startlocationInView());
        _setViewCenter(endPointView, _endlocationInView());
        _updateGradient();
    }

    //  Callback / Event Handlers
    //  ---------------------------------------------------------
    @Override
    public void onColorSelected(int dialogId, int color) {
        // Sets the tapped end. If the other end is fully transparent, it takes the new RGB with
        // alpha kept at zero, so the fade stays in one hue. For example, picking red against a
        // clear green end gives red to clear red.
        if(tappedPoint == startPointView) {
            startColor = color;
            if(Color.alpha(endColor) == 0) {
                endColor = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
            }
        } else if(tappedPoint == endPointView) {
            endColor = color;
            if(Color.alpha(startColor) == 0) {
                startColor = Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
            }
        }
        _updateGradient();
        // Expects the color matrix popup to still be open: the picked color is added to its recent
        // colors before the popup is closed.
        colorMatrixView.addRecentColor(color);
        colorMatrixView.dismiss();
        colorMatrixView = null;
        if(listener != null) {
            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }
    @Override
    protected void onDetachedFromWindow() {
        // Closes any open color popup when this view leaves the window.
        if(colorMatrixView != null) {
            colorMatrixView.dismiss();
        }
        super.onDetachedFromWindow();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole measured area twice, first with the tiled backdrop and then with the
        // gradient over it.
        drawRect.set(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRect(drawRect, hollowPaint);
        canvas.drawRect(drawRect, gradientPaint);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Hit tests use raw screen coordinates and check the start handle first, so where
                // the handles overlap the start handle wins.
                if(Util.isTouchPointInView(startPointView, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    draggingPoint = startPointView;
                    dragged = false;
                    draggingX = event.getRawX();
                    draggingY = event.getRawY();
                    draggingHoldOn = true;
                } else if(Util.isTouchPointInView(endPointView, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    draggingPoint = endPointView;
                    dragged = false;
                    draggingX = event.getRawX();
                    draggingY = event.getRawY();
                    draggingHoldOn = true;
                } else {
                    draggingPoint = null;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggingPoint != null) {
                    // Moves are ignored until the finger passes the threshold on either axis;
                    // after that the hold is cleared and later moves track directly.
                    if(draggingHoldOn) {
                        // be sure that dragging lasts more than draggingOffsetLimit
                        if(Math.abs(draggingX - event.getRawX()) > draggingOffsetLimit || Math.abs(draggingY - event.getRawY()) > draggingOffsetLimit) {
                            draggingHoldOn = false;
                        }
                        else {
                            break;
                        }
                    }
                    Point pt = _getViewCenter(draggingPoint);
                    // Moves the handle center by the change since the last event and clamps it to
                    // the view bounds. For example, a center at 390 moved by 20 in a 400 wide view
                    // ends at 400.
                    float newPointX = pt.x + (event.getRawX() - draggingX);
                    float newPointY = pt.y + (event.getRawY() - draggingY);
                    // Updating the reference point on every move keeps the deltas incremental
                    // rather than measured from touch down.
                    draggingX = event.getRawX();
                    draggingY = event.getRawY();
                    if(newPointX < 0.0f) newPointX = 0.0f;
                    if(newPointX > getMeasuredWidth()) newPointX = getMeasuredWidth();
                    if(newPointY < 0.0f) newPointY = 0.0f;
                    if(newPointY > getMeasuredHeight()) newPointY = getMeasuredHeight();

                    dragged = true;
                    _setViewCenter(draggingPoint, newPointX, newPointY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingPoint != null) {
                    if (draggingPoint == startPointView) {
                        // Converts the handle center back into fractions of the view size before
                        // the shader is rebuilt.
                        startLocation = _startlocationFromView();
                    } else if (draggingPoint == endPointView) {
                        endLocation = _endlocationFromView();
                    }
                    _updateGradient();
                    // A release or cancel with no real move counts as a tap and opens the menu; a
                    // drag reports the new locations instead.
                    if (dragged) {
                        // dragged, we don't display popup menu
                        if (listener != null) {
                            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
                        }
                    } else {
                        tappedPoint = draggingPoint;
                        // tapped, we display popup menu
                        _popupOperationMenuOnPoint(tappedPoint);
                    }
                    draggingPoint = null;
                    dragged = false;
                }
                break;
        }
        // consume the event
        return true;
    }

    //  Public Methods
    //  ---------------------------------------------------------
    void reposition() {
        // Acts only while the color popup is open, re-centering it on this view in rootView
        // coordinates and passing the current orientation.
        if(colorMatrixView != null) {
            Point centerPoint = Util.convertPoint(new Point(getMeasuredWidth()/2, getMeasuredHeight()/2), this, rootView);
            colorMatrixView.reposition(getContext(), rootView, centerPoint, Util.isLandscape(getContext()));
        }
    }

    //  Private Methods
    //  ---------------------------------------------------------
    void _menuChooseColor() {
        // Opens the color matrix centered on this view. Its pick comes back through
        // colorMatrixViewDidColorSelected, or through onColorSelected when the full dialog is
        // used.
        Point centerPoint = Util.convertPoint(new Point(getMeasuredWidth()/2, getMeasuredHeight()/2), this, rootView);
        colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(getContext(), rootView, centerPoint, Util.isLandscape(this.getContext()), this);
    }
    void _menuNoColor() {
        // Makes the tapped end fully transparent but copies the other end's RGB, so the gradient
        // fades out without shifting hue.
        if(tappedPoint == startPointView) {
            startColor = Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
        } else if(tappedPoint == endPointView) {
            endColor = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
        }
        if(listener != null) {
            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }
        _updateGradient();
    }
    void _popupOperationMenuOnPoint(final ImageView pt) {
        PopupMenu popup = new PopupMenu(getContext(), pt);
        // Item ids 0 and 1 are matched in the click handler below, so changing one means changing
        // the other.
        popup.getMenu().add(0, 0, 0, getResources().getString(R.string.main_popup_gradient_view_popup_menu_choose_color_text));
        popup.getMenu().add(0, 1, 1, getResources().getString(R.string.main_popup_gradient_view_popup_menu_no_color_text));

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        _menuChooseColor();
                        break;
                    case 1:
                        _menuNoColor();
                        break;
                }
                return true;
            }
        });

        popup.show();
    }
    void _setViewCenter(View view, float x, float y) {
        // View positions are top-left corners, so half the view's size is subtracted to center it
        // on x,y.
        view.setX(x - _getViewWidth(view) / 2);
        view.setY(y - _getViewHeight(view) / 2);
    }
    void _setViewCenter(View view, Point pt) {
        _setViewCenter(view, pt.x, pt.y);
    }
    Point _getViewCenter(View view) {
        return new Point(view.getX() + _getViewWidth(view)/2, view.getY() + _getViewHeight(view)/2);
    }
    int _getViewWidth(View view) {
        // Uses the fixed layout width when one is set, falling back to the measured width for
        // MATCH_PARENT or missing params; the cast expects FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params != null && params.width != ViewGroup.LayoutParams.MATCH_PARENT)
            return params.width;
        else
            return view.getMeasuredWidth();
    }
    int _getViewHeight(View view) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT)
            return params.height;
        else
            return view.getMeasuredHeight();
    }
    void _updateGradient() {
        // Converts fractional locations to pixels; for example 0.15 and 0.8 on a 400 by 300 view
        // give a start of 60,45 and an end of 320,240.
        float w = _getViewWidth(this), h = _getViewHeight(this);
        Point startPt = new Point(startLocation.x * w, startLocation.y * h);
        Point endPt = new Point(endLocation.x * w, endLocation.y * h);

        if(radialOrLinearGradient) {
            // The radius is the start-to-end distance, 325 for the example points, kept at 1 or
            // more because RadialGradient rejects a radius of zero or less.
            float radius = Math.max(1, (float)Math.sqrt((startPt.x - endPt.x) * (startPt.x - endPt.x) + (startPt.y - endPt.y) * (startPt.y - endPt.y)));
            RadialGradient gradient =
                    new RadialGradient(startPt.x, startPt.y, radius,
                            startColor, endColor, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
        } else {
            // Runs from start to end; CLAMP extends the end colors past both points.
            LinearGradient gradient =
                    new LinearGradient(startPt.x, startPt.y,
                            endPt.x, endPt.y,
                            startColor, endColor, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
        }
        // Requests onDraw so the new shader is painted.
        invalidate();
    }
    Point _startlocationInView() {
        return new Point(_getViewWidth(this) * startLocation.x, _getViewHeight(this) * startLocation.y);
    }
    Point _endlocationInView() {
        return new Point(_getViewWidth(this) * endLocation.x, _getViewHeight(this) * endLocation.y);
    }
    Point _startlocationFromView() {
        // Inverse of _startlocationInView: the center in pixels is divided by the view size, so a
        // center at 60,45 in a 400 by 300 view gives 0.15,0.15.
        return new Point(_getViewCenter(startPointView).x / _getViewWidth(this), _getViewCenter(startPointView).y / _getViewHeight(this));
    }
    Point _endlocationFromView() {
        return new Point(_getViewCenter(endPointView).x / _getViewWidth(this), _getViewCenter(endPointView).y / _getViewHeight(this));
    }
    @Override
    public void colorMatrixViewDidDismissed(PopupColorMatrixView view) {
        // The popup closed without a pick; dropping the reference stops reposition and
        // onDetachedFromWindow from acting on it.
        colorMatrixView = null;
    }
    @Override
    public void colorMatrixViewDidColorSelected(PopupColorMatrixView view, int color) {
        // Same color rule as onColorSelected, but it closes the popup passed in rather than the
        // stored one.
        if(tappedPoint == startPointView) {
            startColor = color;
            if(Color.alpha(endColor) == 0) {
                endColor = Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor));
            }
        } else if(tappedPoint == endPointView) {
            endColor = color;
            if(Color.alpha(startColor) == 0) {
                startColor = Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor));
            }
        }
        _updateGradient();
        view.dismiss();
        colorMatrixView = null;
        if(listener != null) {
            listener.editableGradientViewColorDidChange(this, startColor, endColor, startLocation, endLocation);
        }
    }

    @Override
    public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView view) {
        // Opens the full picker seeded with the tapped end's current color; its result arrives in
        // onColorSelected, which still expects the matrix popup to be open.
        ColorPickerDialogFragment colorPickerDlg = ColorPickerDialogFragment.newInstance(0, null, getContext().getString(R.string.ok_text),
                tappedPoint == startPointView ? startColor : endColor, false);
        colorPickerDlg.setListener(this);
        colorPickerDlg.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
        // Needs a listener to supply the FragmentManager.
        colorPickerDlg.show(listener.editableGradientViewGetFragmentManager(this), "d");
    }
}
