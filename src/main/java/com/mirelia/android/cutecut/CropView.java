/*
 * Shows a bitmap with a movable, resizable crop rectangle over it. Eight handle images sit at the
 * corners and edge midpoints, and four translucent black strips darken the image outside the crop.
 * The crop is kept in cropRect as fractions of the image area, so after a frame change the pixel
 * layout is rebuilt from those fractions. The view is half a handle larger than the image on every
 * side so that handles on the image border still fit. _cropAreaRect turns the fractions into
 * pixels inside that margin, and _updateCropArea places handles and shadows from the result.
 * onTouchEvent edits the pixel rectangle, clamps it to the image, writes fractions back and then
 * lays everything out again.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropView extends FrameLayout {
    private Bitmap image;
    /**
     * Crop as fractions of the image area: left and width relative to the image width, top and
     * height relative to the image height.
     */
    private Util.Rect cropRect;
    /**
     * Selects the normal or the transition line colour and handle drawables.
     */
    private boolean normal;
    /**
     * Intrinsic size of the top-left normal handle drawable, used for every handle and for the
     * margin around the image.
     */
    private Util.Size dotSize;
    /**
     * Lower bound on crop width and height in pixels while a handle is dragged.
     */
    private Util.Size minimumSize;

    /**
     * Handle grabbed on touch down; stays non-null while a resize drag is in progress.
     */
    private ImageView draggingDot;
    /**
     * Raw screen point of the last handled event; each move uses the difference from it and then
     * stores the new point.
     */
    private float draggingPointX, draggingPointY;
    /**
     * True while the whole crop area is being moved rather than resized.
     */
    private boolean draggingCropArea;

    private ImageView dotTopLeft, dotTop, dotTopRight;
    private ImageView dotLeft, dotRight;
    private ImageView dotBottomLeft, dotBottom, dotBottomRight;
    private ImageView backView;
    private FrameLayout cropAreaView, shadowLeftView, shadowTopView, shadowRightView, shadowBottomView;

    public CropView(Context context) {
        super(context);
        init(context);
    }

    /**
     * frame is the image area in the parent's coordinates, and cropRect is given as fractions of
     * that area.
     */
    public CropView(Context context, Util.Rect frame, Bitmap image, Util.Rect cropRect, boolean normal) {
        super(context);

        // init must run first because dotSize feeds the outset below.
        init(context);

        // Grows the frame by half a handle on each side, e.g. a 400x300 frame with 40x40 handles
        // gives a 440x340 view. This must be set before _cropAreaRect, which reads these layout
        // params.
        setLayoutParams(Util.layoutParamsByFrame(Util.rectInset(frame, - (int)dotSize.width/2, - (int)dotSize.height/2, - (int)dotSize.width/2, - (int)dotSize.height/2)));

        this.image = image;
        this.cropRect = new Util.Rect(cropRect);
        this.normal = normal;
        this.minimumSize = new Util.Size();

        int cropColor = ContextCompat.getColor(context,
                normal ? R.color.main_crop_view_normal_line_color : R.color.main_crop_view_transition_line_color);

        backView = new ImageView(context);
        backView.setImageBitmap(image);
        // The image is offset by the half-handle margin and keeps the frame's size.
        backView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(dotSize.width/2, dotSize.height/2, frame.width, frame.height)));
        addView(backView);

        Util.Rect cropAreaRect = _cropAreaRect();

        cropAreaView = new CropAreaView(context, cropAreaRect, cropColor);
        addView(cropAreaView);

        // Children are added in the order image, crop area, shadows, handles. Later children draw
        // on top, so handles stay above the shadows, and _getTouchDownDot checks them first.
        shadowLeftView = new FrameLayout(context);
        shadowLeftView.setBackgroundColor(Color.BLACK);
        shadowLeftView.setAlpha(0.5f);
        addView(shadowLeftView);

        shadowTopView = new FrameLayout(context);
        shadowTopView.setBackgroundColor(Color.BLACK);
        shadowTopView.setAlpha(0.5f);
        addView(shadowTopView);

        shadowRightView = new FrameLayout(context);
        shadowRightView.setBackgroundColor(Color.BLACK);
        shadowRightView.setAlpha(0.5f);
        addView(shadowRightView);

        shadowBottomView = new FrameLayout(context);
        shadowBottomView.setBackgroundColor(Color.BLACK);
        shadowBottomView.setAlpha(0.5f);
        addView(shadowBottomView);

        // Every handle starts at the origin; _updateCropArea centres each one on its crop corner
        // or edge.
        Util.Rect dotFrame = new Util.Rect(0, 0, dotSize.width, dotSize.height);

        dotTopLeft = new ImageView(context);
        dotTopLeft.setImageResource(this.normal ? R.drawable.crop_dot_top_left_normal : R.drawable.crop_dot_top_left_transition);
        dotTopLeft.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotTopLeft);

        dotTop = new ImageView(context);
        dotTop.setImageResource(this.normal ? R.drawable.crop_dot_top_normal : R.drawable.crop_dot_top_transition);
        dotTop.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotTop);

        dotTopRight = new ImageView(context);
        dotTopRight.setImageResource(this.normal ? R.drawable.crop_dot_top_right_normal : R.drawable.crop_dot_top_right_transition);
        dotTopRight.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotTopRight);

        dotRight = new ImageView(context);
        dotRight.setImageResource(this.normal ? R.drawable.crop_dot_right_normal : R.drawable.crop_dot_right_transition);
        dotRight.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotRight);

        dotBottomRight = new ImageView(context);
        dotBottomRight.setImageResource(this.normal ? R.drawable.crop_dot_bottom_right_normal : R.drawable.crop_dot_bottom_right_transition);
        dotBottomRight.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotBottomRight);

        dotBottom = new ImageView(context);
        dotBottom.setImageResource(this.normal ? R.drawable.crop_dot_bottom_normal : R.drawable.crop_dot_bottom_transition);
        dotBottom.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotBottom);

        dotBottomLeft = new ImageView(context);
        dotBottomLeft.setImageResource(this.normal ? R.drawable.crop_dot_bottom_left_normal : R.drawable.crop_dot_bottom_left_transition);
        dotBottomLeft.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotBottomLeft);

        dotLeft = new ImageView(context);
        dotLeft.setImageResource(this.normal ? R.drawable.crop_dot_left_normal : R.drawable.crop_dot_left_transition);
        dotLeft.setLayoutParams(Util.layoutParamsByFrame(dotFrame));
        addView(dotLeft);

        // Places handles and shadows for the initial crop.
        _updateCropArea();
    }

    /**
     * Only dotSize is set here; no image or children are created, so cropping needs the
     * frame-based constructor.
     */
    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    void init(Context context) {
        Drawable draw = ContextCompat.getDrawable(context, R.drawable.crop_dot_top_left_normal);
        dotSize = new Util.Size(draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
    }

    /**
     * Maps the fractions into the image area inside the margin. With a 440x340 view and 40x40
     * handles that area is (20,20,400,300), so a cropRect of (0.25,0.5,0.5,0.25) becomes
     * (120,170,200,75).
     */
    Util.Rect _cropAreaRect() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        Util.Rect padding = new Util.Rect(dotSize.width/2, dotSize.height/2, layoutParams.width-dotSize.width, layoutParams.height-dotSize.height);

        return new Util.Rect(padding.left + cropRect.left * padding.width, padding.top + cropRect.top * padding.height, cropRect.width * padding.width, cropRect.height * padding.height);
    }

    /**
     * Scans from the last child to the first so the topmost match wins, including a handle raised
     * by bringChildToFront. Only handles can match: the image is excluded by reference, and the
     * crop area and shadows are FrameLayouts, not ImageViews. Returns null when no handle is under
     * the raw point.
     */
    ImageView _getTouchDownDot(float rawX, float rawY) {
        ImageView dot = null;

        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (childView instanceof ImageView && childView != backView &&
                    Util.isTouchPointInView(childView, rawX, rawY, 0, 0, 0, 0)) {
                dot = (ImageView) childView;
                break;
            }
        }

        return dot;
    }

    /**
     * Reads the margins and size from layout params rather than the laid-out bounds, so it
     * reflects params set earlier in the same gesture before any layout pass.
     */
    Util.Point _getViewCenter(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        return new Util.Point(layoutParams.leftMargin + _getViewWidth(view)/2, layoutParams.topMargin + _getViewHeight(view)/2);
    }

    /**
     * Ignores its argument and returns the image area inside this view's own half-handle margin,
     * the same rectangle _cropAreaRect maps into.
     */
    Util.Rect _getViewFrame(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        return new Util.Rect(dotSize.width/2, dotSize.height/2, layoutParams.width-dotSize.width, layoutParams.height-dotSize.height);
    }

    int _getViewHeight(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        return layoutParams.height;
    }

    int _getViewWidth(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        return layoutParams.width;
    }

    /**
     * Sets the margins so that the view's centre lands on (x, y), truncating to whole pixels.
     */
    void _setViewCenter(View view, float x, float y) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = (int)(x - _getViewWidth(view)/2);
        layoutParams.topMargin = (int)(y - _getViewHeight(view)/2);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Everything here is derived from cropRect and this view's layout params, so it must run after
     * either one changes.
     */
    void _updateCropArea() {

        Util.Rect cropArea = _cropAreaRect();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        Util.Rect padding = new Util.Rect(dotSize.width/2, dotSize.height/2, layoutParams.width-dotSize.width, layoutParams.height-dotSize.height);

        // Each handle is centred on a corner or an edge midpoint of the crop area, so half of each
        // handle extends outside the crop.
        _setViewCenter(dotTopLeft, cropArea.left, cropArea.top);
        _setViewCenter(dotTop, cropArea.left + cropArea.width/2, cropArea.top);
        _setViewCenter(dotTopRight, cropArea.left + cropArea.width, cropArea.top);
        _setViewCenter(dotRight, cropArea.left + cropArea.width, cropArea.top + cropArea.height/2);
        _setViewCenter(dotBottomRight, cropArea.left + cropArea.width, cropArea.top + cropArea.height);
        _setViewCenter(dotBottom, cropArea.left + cropArea.width/2, cropArea.top + cropArea.height);
        _setViewCenter(dotBottomLeft, cropArea.left, cropArea.top + cropArea.height);
        _setViewCenter(dotLeft, cropArea.left, cropArea.top + cropArea.height/2);

        // The left and right strips span the full image height, while the top and bottom strips
        // cover only the crop width. As a result, the corner regions are darkened by one strip,
        // not two.
        shadowLeftView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(padding.left, padding.top, cropArea.left-padding.left+0.5f, padding.height)));
        shadowTopView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(cropArea.left, padding.top, cropArea.width + 1.0f, cropArea.top-padding.top)));
        shadowRightView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(cropArea.left+cropArea.width, padding.top, padding.left+padding.width - (cropArea.left+cropArea.width) + 2.0f, padding.height)));
        shadowBottomView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(cropArea.left, cropArea.top+cropArea.height, cropArea.width + 1.0f, padding.top+padding.height - (cropArea.top+cropArea.height) + 0.5f)));

        // When the crop area is smaller than a dot and sits at an edge, keep the dot that can still be dragged on top
        if (cropArea.width < dotSize.width && cropArea.height < dotSize.height) {
            // The crop sits in the bottom-left corner, so the handle that can enlarge it is the
            // top-right one. Each branch raises the handle on the opposite side from the border
            // edges the crop touches, comparing for exact equality with the image border.
            if (cropArea.left == padding.left && cropArea.top+cropArea.height == padding.top+padding.height) {
                bringChildToFront(dotTopRight);
            }
            else if (cropArea.left == padding.left && cropArea.top == padding.top) {
                bringChildToFront(dotBottomRight);
            }
            else if (cropArea.left+cropArea.width == padding.left+padding.width && cropArea.top == padding.top) {
                bringChildToFront(dotBottomLeft);
            }
            else if (cropArea.left+cropArea.width == padding.left+padding.width && cropArea.top+cropArea.height == padding.top+padding.height) {
                bringChildToFront(dotTopLeft);
            }
        }
        else if (cropArea.width < dotSize.width) {
            if (cropArea.left == padding.left) {
                bringChildToFront(dotRight);
            }
            else if (cropArea.left+cropArea.width == padding.left+padding.width) {
                bringChildToFront(dotLeft);
            }
        }
        else if (cropArea.height < dotSize.height) {
            if (cropArea.top == padding.top) {
                bringChildToFront(dotBottom);
            }
            else if (cropArea.top+cropArea.height == padding.top+padding.height) {
                bringChildToFront(dotTop);
            }
        }
    }

    /**
     * The view's own params must be set first, because _cropAreaRect and _updateCropArea read
     * them. Since cropRect holds fractions, the crop keeps its relative place in the new frame.
     */
    void changeFrame(Util.Rect frame) {
        setLayoutParams(Util.layoutParamsByFrame(Util.rectInset(frame, - (int)dotSize.width/2, - (int)dotSize.height/2, - (int)dotSize.width/2, - (int)dotSize.height/2)));
        backView.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(dotSize.width/2, dotSize.height/2, frame.width, frame.height)));
        cropAreaView.setLayoutParams(Util.layoutParamsByFrame(_cropAreaRect()));
        _updateCropArea();
    }

    /**
     * Returns the stored fractions of the image area, not pixels.
     */
    Util.Rect getCropRect() {
        return cropRect;
    }

    Bitmap getImage() {
        return image;
    }

    /**
     * Works in raw screen coordinates, which matches the hit tests and keeps the deltas
     * independent of this view's own position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                // A handle is checked before the crop area, so a handle overlapping the crop area
                // wins. Returning true claims the gesture, which Android requires for the view to
                // receive the following move and up events.
                draggingDot = _getTouchDownDot(event.getRawX(), event.getRawY());
                if (draggingDot != null) {
                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();
                    return true;
                }
                else if (Util.isTouchPointInView(cropAreaView, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    draggingCropArea = true;
                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();
                    return true;
                }
                else {
                    draggingDot = null;
                    draggingCropArea = false;
                }
                break;
            }
            // Cancel ends a drag the same way as lifting the finger.
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {
                if (draggingDot != null) {
                    draggingDot = null;
                    return true;
                }
                else if (draggingCropArea) {
                    draggingCropArea = false;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggingDot != null) {
                    // The delta is taken from the previous move event, not from touch down, and
                    // the stored point is then replaced.
                    float diffX = event.getRawX() - draggingPointX;
                    float diffY = event.getRawY() - draggingPointY;

                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();

                    // x, y, w and h are the crop in view pixels. The resize branches edit them and
                    // clamp them against the image area.
                    Util.Rect cropArea = _cropAreaRect();
                    float x = cropArea.left, y = cropArea.top, w = cropArea.width, h = cropArea.height;
                    Util.Rect backViewFrame = _getViewFrame(backView);

                    Util.Rect backViewContentFrame = new Util.Rect(backViewFrame);

                    Log.d("CC-CropView", String.format("x=%f, y=%f", x, y));

                    // For a left or top edge: move the edge, and if it passes the image border,
                    // pin it there and shrink the delta to match. Then change the size by the
                    // delta, and if it falls below the minimum, keep the opposite edge fixed. For
                    // example, left 120, width 200, image left 20 and diffX -150 give x=20,
                    // diffX=-100 and w=300.
                    if (draggingDot == dotTopLeft) {
                        x += diffX;
                        if (x < backViewContentFrame.left) {
                            x = backViewContentFrame.left;
                            diffX = x - cropArea.left;
                        }
                        y += diffY;
                        if (y < backViewContentFrame.top) {
                            y = backViewContentFrame.top;
                            diffY = y - cropArea.top;
                        }
                        w -= diffX;
                        // Dragging the left edge past the right one, e.g. diffX 250 with width
                        // 200, gives a negative width. It is raised to the minimum and x is set to
                        // 320 minus that minimum, so the right edge stays at 320.
                        if (w < minimumSize.width) {
                            w = minimumSize.width;
                            x = cropArea.left + (cropArea.width - w);
                        }
                        h -= diffY;
                        if (h < minimumSize.height) {
                            h = minimumSize.height;
                            y = cropArea.top + (cropArea.height - h);
                        }
                    }
                    else if (draggingDot == dotLeft) {
                        x += diffX;
                        if (x < backViewContentFrame.left) {
                            x = backViewContentFrame.left;
                            diffX = x - cropArea.left;
                        }
                        w -= diffX;
                        if (w < minimumSize.width) {
                            w = minimumSize.width;
                            x = cropArea.left + (cropArea.width - w);
                        }
                    }
                    else if (draggingDot == dotTop) {
                        y += diffY;
                        if (y < backViewContentFrame.top) {
                            y = backViewContentFrame.top;
                            diffY = y - cropArea.top;
                        }
                        h -= diffY;
                        if (h < minimumSize.height) {
                            h = minimumSize.height;
                            y = cropArea.top + (cropArea.height - h);
                        }
                    }
                    else if (draggingDot == dotTopRight) {
                        // For a right or bottom edge: grow the size by the delta, apply the
                        // minimum, then cut it so the far edge does not pass the image border.
                        w += diffX;
                        if (w < minimumSize.width) {
                            w = minimumSize.width;
                        }
                        if (x + w > backViewContentFrame.left + backViewContentFrame.width) {
                            w = (backViewContentFrame.left + backViewContentFrame.width) - x;
                        }
                        y += diffY;
                        if (y < backViewContentFrame.top) {
                            y = backViewContentFrame.top;
                            diffY = y - cropArea.top;
                        }
                        h -= diffY;
                        if (h < minimumSize.height) {
                            h = minimumSize.height;
                            y = cropArea.top + (cropArea.height - h);
                        }
                    }
                    else if (draggingDot == dotRight) {
                        w += diffX;
                        if (w < minimumSize.width) {
                            w = minimumSize.width;
                        }
                        if (x + w > backViewContentFrame.left + backViewContentFrame.width) {
                            w = (backViewContentFrame.left + backViewContentFrame.width) - x;
                        }
                    }
                    else if (draggingDot == dotBottomLeft) {
                        x += diffX;
                        if (x < backViewContentFrame.left) {
                            x = backViewContentFrame.left;
                            diffX = x - cropArea.left;
                        }
                        w -= diffX;
                        if (w < minimumSize.width) {
                            w = minimumSize.width;
                            x = cropArea.left + (cropArea.width - w);
                        }
                        h += diffY;
                        if (h < minimumSize.height) {
                            h = minimumSize.height;
                        }
                        if (y + h > backViewContentFrame.top + backViewContentFrame.height) {
                            h = (backViewContentFrame.top + backViewContentFrame.height) - y;
                        }
                    }
                    else if (draggingDot == dotBottomRight) {
                        w += diffX;
                        if (w < minimumSize.width) {
                            w = minimumSize.width;
                        }
                        if (x + w > backViewContentFrame.left + backViewContentFrame.width) {
                            w = (backViewContentFrame.left + backViewContentFrame.width) - x;
                        }
                        h += diffY;
                        if (h < minimumSize.height) {
                            h = minimumSize.height;
                        }
                        if (y + h > backViewContentFrame.top + backViewContentFrame.height) {
                            h = (backViewContentFrame.top + backViewContentFrame.height) - y;
                        }
                    }
                    else if (draggingDot == dotBottom) {
                        h += diffY;
                        if (h < minimumSize.height) {
                            h = minimumSize.height;
                        }
                        if (y + h > backViewContentFrame.top + backViewContentFrame.height) {
                            h = (backViewContentFrame.top + backViewContentFrame.height) - y;
                        }
                    }

                    // Converts the new pixels back into fractions of the image area, the inverse
                    // of _cropAreaRect.
                    cropRect = new Util.Rect(
                            (x-backViewFrame.left)/backViewFrame.width,
                            (y-backViewFrame.top)/backViewFrame.height,
                            w/backViewFrame.width,
                            h/backViewFrame.height
                    );

                    Log.d("CC-CropView", String.format("(%f,%f,%f,%f)", cropRect.left, cropRect.top, cropRect.width, cropRect.height));

                    // The crop view is given its frame from the new fractions, and then the
                    // handles and shadows follow.
                    cropAreaView.setLayoutParams(Util.layoutParamsByFrame(_cropAreaRect()));
                    _updateCropArea();
                    return true;
                }
                else if (draggingCropArea) {
                    Util.Point cropCenter = _getViewCenter(cropAreaView);
                    // Moves the crop area's centre by the delta and keeps its size.
                    float x = cropCenter.x + event.getRawX() - draggingPointX;
                    float y = cropCenter.y + event.getRawY() - draggingPointY;

                    draggingPointX = event.getRawX();
                    draggingPointY = event.getRawY();

                    Util.Rect backViewFrame = _getViewFrame(backView);
                    Util.Rect backViewContentFrame = new Util.Rect(backViewFrame);
                    float cropWidth = _getViewWidth(cropAreaView);
                    float cropHeight = _getViewHeight(cropAreaView);

                    // Each bound is checked one by one, so the crop is pushed back inside the
                    // image on every side it crosses.
                    if (x - cropWidth/2.0 < backViewContentFrame.left)
                        x = backViewContentFrame.left + cropWidth/2;
                    if (y - cropHeight/2.0 < backViewContentFrame.top)
                        y = backViewContentFrame.top + cropHeight/2;
                    if (x + cropWidth/2.0 > backViewContentFrame.left + backViewContentFrame.width)
                        x = backViewContentFrame.left + backViewContentFrame.width - cropWidth/2;
                    if (y + cropHeight/2.0 > backViewContentFrame.top + backViewContentFrame.height)
                        y = backViewContentFrame.top + backViewContentFrame.height - cropHeight/2;

                    Util.Rect cropAreaRect = new Util.Rect(x-cropWidth/2, y-cropHeight/2, cropWidth, cropHeight);
                    // Stores the moved position as fractions; width and height come from the crop
                    // view's current size.
                    cropRect = new Util.Rect(
                            (cropAreaRect.left-backViewFrame.left)/backViewFrame.width,
                            (cropAreaRect.top-backViewFrame.top)/backViewFrame.height,
                            cropAreaRect.width/backViewFrame.width,
                            cropAreaRect.height/backViewFrame.height
                    );

                    // The crop view is re-centred directly, and then the handles and shadows are
                    // redrawn from the new fractions.
                    _setViewCenter(cropAreaView, x, y);
                    _updateCropArea();

                    return true;
                }
                break;
            }
            default:
                break;
        }

        // Touches that are not part of a drag are left to FrameLayout's default handling.
        return super.onTouchEvent(event);
    }
}
