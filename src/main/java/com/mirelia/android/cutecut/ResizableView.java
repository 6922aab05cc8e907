/*
 * Lays out a selection frame that is resized, rotated and moved by touch: eight handle ImageViews
 * sit half a handle in from the edges, a solid outline is drawn between them, and a separate
 * central-point view marks an anchor inside the content. Geometry lives in the layout-param size,
 * the X/Y position and zRotation (radians, mirrored into the View rotation in degrees), plus
 * anchor fractions and offsets that tie the view centre to a content position. A handle's own
 * touch listener records which handle was hit; onTouchEvent then turns the drag into an edge
 * resize or a corner rotation, or moves the whole view, and a pinch scales it.
 * setCurrentContentPosition and currentContentPosition convert between that content description
 * and the view's geometry, and the listener hears when a gesture changed it.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Implements the central point's callback, so dragging that point rewrites the anchor fields here.
 * The central point is never added as a child of this view, and its position is computed in this
 * view's parent coordinates, so it has to sit in the same parent.
 */
public class ResizableView extends FrameLayout implements ResizableViewDotImageView.ResizableViewDotImageViewListener {

    /**
     * Usage codes; the value given to the full constructor picks the corner handle images and
     * which branch each gesture handler takes.
     */
    final static int USAGE_EDIT_IMAGE_CONTENT_LAYER = 1;
    final static int USAGE_EDIT_SINGLE_IMAGE = 2;

    /**
     * Callbacks to the owner. Touch-down receives parent coordinates and its return value decides
     * whether a body drag starts; double tap receives raw screen coordinates.
     */
    static interface ResizableViewListener {
        boolean resizableViewTouchDownAt(ResizableView resizableView, Util.Point point);
        void resizableViewDoubleTappedAt(ResizableView resizableView, Util.Point point);
        void resizableViewContentLayerGeometryDidChange(ResizableView resizableView);
        void resizableViewContentFrameDidChange(ResizableView resizableView, Util.Rect frame);
    }

    private int usage;
    private ResizableViewListener listener;
    /**
     * Anchor as a fraction of the content area, the outline inset half a handle from each edge,
     * where 0.5 is its middle; layerAnchorX/Y hold the same point as a fraction of the whole view.
     */
    private float anchorX;
    private float anchorY;
    private float layerAnchorX;
    private float layerAnchorY;
    /**
     * Offset from the view centre to the layer anchor, rotated by zRotation; only
     * _updateLayerPositionOffset refreshes it.
     */
    private float layerPositionOffsetX;
    private float layerPositionOffsetY;
    /**
     * Unrotated counterpart computed against defaultSize; it works out to defaultSize.width *
     * (anchorX - 0.5), so a default width of 300 and anchorX 0.25 give -75.
     */
    private float positionOffsetX;
    private float positionOffsetY;
    /**
     * Rotation in radians; the View's own rotation is kept at the same angle in degrees.
     */
    private float zRotation;
    private Drawable dotImage;
    private Drawable squareImage;
    private Drawable centralPointImage;
    private int lineColor;
    private Paint linePaint;
    private Paint magneticLinePaint;
    private Path magneticLinePath;
    private RectF drawRect;
    /**
     * Smallest content size a pinch may reach: one handle image.
     */
    private Util.Size minimumSize;
    private ImageView dotTL;
    private ImageView dotBL;
    private ImageView dotTR;
    private ImageView dotBR;
    private ImageView dotLeft;
    private ImageView dotTop;
    private ImageView dotRight;
    private ImageView dotBottom;
    private ResizableViewDotImageView dotCentralPoint;
    /**
     * Handle being dragged, or null; when set it takes precedence over draggingSelf on move and
     * up.
     */
    private ImageView draggingDot;
    /**
     * Last touch in parent coordinates; rotation and body drag advance it on every move, while
     * edge resizing measures from ptBeforeDragging instead.
     */
    private float draggingPointX;
    private float draggingPointY;
    /**
     * Snapshots taken at touch down or pinch start; edge resizing recomputes from them on each
     * move, so errors do not build up, and the up handlers compare against them to decide whether
     * to notify.
     */
    private Util.Rect frameBeforeDragging;
    private Util.Rect boundsBeforeDragging;
    private float rotationBeforeDragging;
    private Util.Point positionBeforeDragging;
    private Util.Point centerBeforeDragging;
    private Util.Point ptBeforeDragging;
    private boolean draggingSelf;
    /**
     * True until a body drag has moved more than draggingOffsetLimit in some axis, so jitter right
     * after touch-down does not move the view.
     */
    private boolean draggingSelfHoldOn;
    private int draggingOffsetLimit;
    /**
     * Set only by setCurrentContentPosition; dragging the central point reads it.
     */
    private Util.Size defaultSize;
    /**
     * Handed from a handle's touch listener to onTouchEvent within a single down event.
     */
    private ImageView touchDownDot;
    /**
     * Whether the central point sits on its magnetic centre; onDraw then adds the dashed
     * crosshair.
     */
    private boolean hitMagneticPoint;

    /**
     * Returning false leaves the down unconsumed by the handle (an ImageView is not clickable by
     * default), so it falls through to this view's onTouchEvent, which reads the handle recorded
     * here; that is how a down on a handle is told apart from a down on the body.
     */
    private View.OnTouchListener dotOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownDot = (ImageView)view;
            }
            return false;
        }
    };

    /**
     * Field initializers run after the super constructor, so getContext() is already available.
     * The double tap reports raw screen coordinates, not the parent coordinates onTouchEvent uses.
     */
    private GestureDetector doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            listener.resizableViewDoubleTappedAt(ResizableView.this, new Util.Point(event.getRawX(), event.getRawY()));
            return false;
        }
    });

    private ScaleGestureDetector pinchDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (usage == USAGE_EDIT_IMAGE_CONTENT_LAYER) {

            } else if (usage == USAGE_EDIT_SINGLE_IMAGE) {
                // Scales the size saved at pinch start and clamps the content area (size minus one
                // handle) to minimumSize. Example: width 200, handle 40, factor 0.2 gives 40,
                // whose content 0 is under 40, so the width becomes 80.
                float scaleFactor = detector.getScaleFactor();
                Util.Rect frameOfSelf = new Util.Rect(boundsBeforeDragging);
                // The centre is read before resizing and restored afterwards, so the pinch grows
                // and shrinks around it.
                Util.Point center = _center();
                float newWidth = frameOfSelf.width * scaleFactor;
                if (newWidth - dotImage.getIntrinsicWidth() < minimumSize.width) {
                    newWidth = minimumSize.width + dotImage.getIntrinsicWidth();
                }
                float newHeight = frameOfSelf.height * scaleFactor;
                if (newHeight - dotImage.getIntrinsicHeight() < minimumSize.height) {
                    newHeight = minimumSize.height + dotImage.getIntrinsicHeight();
                }
                frameOfSelf.width = newWidth;
                frameOfSelf.height = newHeight;
                setLayoutParams(Util.layoutParamsByFrame(frameOfSelf));

                _setCenter(center.x, center.y);
                // Keeps anchorX fixed as a content fraction and re-expresses it as a fraction of
                // the new full width. Example: width 200, handle 40, anchorX 0 gives 20 / 200 =
                // 0.1, the left edge of the outline.
                layerAnchorX = (newWidth - dotImage.getIntrinsicWidth()) * anchorX + dotImage.getIntrinsicWidth()/2.f;
                layerAnchorX /= newWidth;
                layerAnchorY = (newHeight - dotImage.getIntrinsicHeight()) * anchorY + dotImage.getIntrinsicHeight()/2.f;
                layerAnchorY /= newHeight;
                _updateLayerPositionOffset();

                _updateDots();
                _updateAnchorPointDot();
                _updateAnchorPointDotMagneticPoints();
                invalidate();
            }
            // Returning false tells ScaleGestureDetector the event was not handled, so it keeps
            // accumulating and getScaleFactor stays relative to the pinch start, which matches
            // scaling the size snapshot above.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Clearing draggingDot and draggingSelf ends any handle or body drag in progress, so
            // moves during the pinch only scale.
            frameBeforeDragging = frame();
            boundsBeforeDragging = bounds();
            positionBeforeDragging = _center();
            draggingDot = null;
            draggingSelf = false;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (usage == USAGE_EDIT_IMAGE_CONTENT_LAYER) {

            } else if (usage == USAGE_EDIT_SINGLE_IMAGE) {
                // Notifies only when the pinch changed the size; a pinch that returns to the
                // starting size reports nothing.
                if (!boundsBeforeDragging.equalsToRect(bounds())) {
                    listener.resizableViewContentLayerGeometryDidChange(ResizableView.this);
                }
            }
        }
    });

    public ResizableView(Context context) {
        super(context);
    }

    public ResizableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Corner handles get dotImage in single-image usage, where dragging them rotates, and
     * squareImage otherwise; edge handles always get squareImage.
     */
    public ResizableView(Context context, int usage, int dotImageResourceId, int squareImageResourceId, int centralPointImageResourceId, int lineColor) {
        super(context);

        this.usage = usage;
        anchorX = 0.5f;
        anchorY = 0.5f;
        layerAnchorX = 0.5f;
        layerAnchorY = 0.5f;
        // Distance a body drag must exceed in either axis before the view follows.
        draggingOffsetLimit = Util.dip2px(getContext(), 3.f);

        // A FrameLayout skips onDraw by default; this enables it for the outline.
        setWillNotDraw(false);

        // Initial size. Every size here is read back from layout params rather than measurement,
        // so it is valid before any layout pass.
        setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0.f, 0.f,
                100, 100)));

        dotImage = ContextCompat.getDrawable(context, dotImageResourceId);
        squareImage = ContextCompat.getDrawable(context, squareImageResourceId);
        centralPointImage = ContextCompat.getDrawable(context, centralPointImageResourceId);
        this.lineColor = lineColor;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(Util.dip2px(context, 1.f));

        magneticLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        magneticLinePaint.setStyle(Paint.Style.STROKE);
        magneticLinePaint.setColor(lineColor);
        magneticLinePaint.setStrokeWidth(Util.dip2px(context, 1.f));
        // Dashed paint for the magnetic crosshair, 4 dp drawn and 4 dp skipped.
        magneticLinePaint.setPathEffect(new DashPathEffect(new float[]{Util.dip2px(context, 4.f), Util.dip2px(context, 4.f)}, 0));

        magneticLinePath = new Path();
        drawRect = new RectF(0.f, 0.f, 0.f, 0.f);
        minimumSize = new Util.Size(dotImage.getIntrinsicWidth(), dotImage.getIntrinsicHeight());

        int dotWidth = dotImage.getIntrinsicWidth();
        int dotHeight = dotImage.getIntrinsicHeight();
        Util.Rect frameOfDot = new Util.Rect(0.f, 0.f, dotWidth, dotHeight);

        dotTL = new ImageView(context);
        dotTL.setImageDrawable(usage == USAGE_EDIT_SINGLE_IMAGE ? dotImage : squareImage);
        dotTL.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotTL.setOnTouchListener(dotOnTouchListener);
        addView(dotTL);

        dotBL = new ImageView(context);
        dotBL.setImageDrawable(usage == USAGE_EDIT_SINGLE_IMAGE ? dotImage : squareImage);
        dotBL.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotBL.setOnTouchListener(dotOnTouchListener);
        addView(dotBL);

        dotTR = new ImageView(context);
        dotTR.setImageDrawable(usage == USAGE_EDIT_SINGLE_IMAGE ? dotImage : squareImage);
        dotTR.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotTR.setOnTouchListener(dotOnTouchListener);
        addView(dotTR);

        dotBR = new ImageView(context);
        dotBR.setImageDrawable(usage == USAGE_EDIT_SINGLE_IMAGE ? dotImage : squareImage);
        dotBR.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotBR.setOnTouchListener(dotOnTouchListener);
        addView(dotBR);

        dotLeft = new ImageView(context);
        dotLeft.setImageDrawable(squareImage);
        dotLeft.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotLeft.setOnTouchListener(dotOnTouchListener);
        addView(dotLeft);

        dotTop = new ImageView(context);
        dotTop.setImageDrawable(squareImage);
        dotTop.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotTop.setOnTouchListener(dotOnTouchListener);
        addView(dotTop);

        dotRight = new ImageView(context);
        dotRight.setImageDrawable(squareImage);
        dotRight.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotRight.setOnTouchListener(dotOnTouchListener);
        addView(dotRight);

        dotBottom = new ImageView(context);
        dotBottom.setImageDrawable(squareImage);
        dotBottom.setLayoutParams(Util.layoutParamsByFrame(frameOfDot));
        dotBottom.setOnTouchListener(dotOnTouchListener);
        addView(dotBottom);

        // Listening to it routes its drag callbacks to the three resizableViewDotImageView methods
        // below.
        dotCentralPoint = new ResizableViewDotImageView(context);
        dotCentralPoint.setImageDrawable(centralPointImage);
        dotCentralPoint.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0.f, 0.f,
                centralPointImage.getIntrinsicWidth(), centralPointImage.getIntrinsicHeight())));
        dotCentralPoint.setListener(this);

        // Works before layout because positions are derived from layout-param sizes.
        _updateDots();
        _updateAnchorPointDot();
    }

    /**
     * Size from the layout params at origin zero, not the measured size.
     */
    public Util.Rect bounds() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return new Util.Rect(0.f, 0.f, lp.width, lp.height);
    }

    /**
     * Left and top are the layout-param margins, not getX/getY, so after a setX/setY move they no
     * longer match where the view is drawn.
     */
    public Util.Rect frame() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        return new Util.Rect(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    /**
     * Angle at vertex a, between the rays to b and to c, by the law of cosines, in 0 to pi
     * radians. It is NaN when a coincides with b or c (0/0) or when rounding pushes the cosine
     * past plus or minus one. Example: a (0,0), b (1,0), c (0,1) gives pi/2.
     */
    double _angleOfTriangle(Util.Point a, Util.Point b, Util.Point c) {
        double dB = Math.sqrt((c.x - b.x) * (c.x - b.x) + (c.y - b.y) * (c.y - b.y));
        double dA = Math.sqrt((c.x - a.x) * (c.x - a.x) + (c.y - a.y) * (c.y - a.y));
        double dC = Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
        return Math.acos((dA * dA + dC * dC - dB * dB) / (2 * dA * dC));
    }

    /**
     * Six-value transform {a, b, c, d, tx, ty}: x' = a x + c y + tx, y' = b x + d y + ty.
     */
    Util.Point _applyAffineTransformToPoint(Util.Point point, double[] t) {
        Util.Point result = new Util.Point();
        result.x = (float)(point.x * t[0] + point.y * t[2] + t[4]);
        result.y = (float)(point.x * t[1] + point.y * t[3] + t[5]);
        return result;
    }

    /**
     * Centre in parent coordinates from getX/getY plus half the layout size, read with the
     * rotation set to zero and then restored, so callers see no change to the rotation.
     */
    Util.Point _center() {
        float rotationBeforeChange = getRotation();
        Util.Point positionBeforeChange;
        if (rotationBeforeChange == 0.f) {
            positionBeforeChange = _getViewCenter(this);
        } else {
            setRotation(0.f);
            positionBeforeChange = _getViewCenter(this);
            setRotation(rotationBeforeChange);
        }
        return positionBeforeChange;
    }

    /**
     * Inverse of _center: places the view so its unrotated centre lands on (x, y), with the
     * rotation restored afterwards.
     */
    void _setCenter(float x, float y) {
        float rotationBeforeChange = getRotation();
        if (rotationBeforeChange == 0.f) {
            _setViewCenter(this, x, y);
        } else {
            setRotation(0.f);
            _setViewCenter(this, x, y);
            setRotation(rotationBeforeChange);
        }
    }

    /**
     * Corners are tested before edges and the first hit wins, so where handles overlap on a small
     * view a corner is chosen.
     */
    ImageView _getTouchDownDot(float x, float y) {
        if (Util.isTouchPointInView(dotTL, x, y, 0, 0, 0, 0)) {
            return dotTL;
        }
        if (Util.isTouchPointInView(dotTR, x, y, 0, 0, 0, 0)) {
            return dotTR;
        }
        if (Util.isTouchPointInView(dotBL, x, y, 0, 0, 0, 0)) {
            return dotBL;
        }
        if (Util.isTouchPointInView(dotBR, x, y, 0, 0, 0, 0)) {
            return dotBR;
        }
        if (Util.isTouchPointInView(dotLeft, x, y, 0, 0, 0, 0)) {
            return dotLeft;
        }
        if (Util.isTouchPointInView(dotTop, x, y, 0, 0, 0, 0)) {
            return dotTop;
        }
        if (Util.isTouchPointInView(dotRight, x, y, 0, 0, 0, 0)) {
            return dotRight;
        }
        if (Util.isTouchPointInView(dotBottom, x, y, 0, 0, 0, 0)) {
            return dotBottom;
        }
        return null;
    }

    /**
     * Handle centres go on the corners and edge midpoints of the bounds inset by half a handle,
     * the same rectangle onDraw outlines, so each handle straddles the outline.
     */
    void _updateDots() {
        Util.Rect dotCentersRect = Util.rectInset(bounds(), dotImage.getIntrinsicWidth()/2, dotImage.getIntrinsicHeight()/2,
                dotImage.getIntrinsicWidth()/2, dotImage.getIntrinsicHeight()/2);
        _setViewCenter(dotTL, dotCentersRect.left, dotCentersRect.top);
        _setViewCenter(dotBL, dotCentersRect.left, dotCentersRect.top + dotCentersRect.height);
        _setViewCenter(dotBR, dotCentersRect.left + dotCentersRect.width, dotCentersRect.top + dotCentersRect.height);
        _setViewCenter(dotTR, dotCentersRect.left + dotCentersRect.width, dotCentersRect.top);
        _setViewCenter(dotLeft, dotCentersRect.left, dotCentersRect.top + dotCentersRect.height/2.f);
        _setViewCenter(dotTop, dotCentersRect.left + dotCentersRect.width/2.f, dotCentersRect.top);
        _setViewCenter(dotRight, dotCentersRect.left + dotCentersRect.width, dotCentersRect.top + dotCentersRect.height/2.f);
        _setViewCenter(dotBottom, dotCentersRect.left + dotCentersRect.width/2.f, dotCentersRect.top + dotCentersRect.height);
    }

    /**
     * Half sizes use integer division, so an odd width puts the centre half a pixel off.
     */
    void _setViewCenter(View view, float x, float y) {
        view.setX(x - _getViewWidth(view)/2);
        view.setY(y - _getViewHeight(view)/2);
    }

    /**
     * Layout-param width, which setLayoutParams changes at once; the measured width lags until the
     * next layout.
     */
    int _getViewWidth(View view) {
        return ((FrameLayout.LayoutParams)view.getLayoutParams()).width;
    }

    int _getViewHeight(View view) {
        return ((FrameLayout.LayoutParams)view.getLayoutParams()).height;
    }

    Util.Point _getViewCenter(View view) {
        return new Util.Point(view.getX() + _getViewWidth(view)/2, view.getY() + _getViewHeight(view)/2);
    }

    /**
     * Pivot at the given fractions of the layout size; (0.5, 0.25) on 200 by 100 gives pivot (100,
     * 25).
     */
    void _setAnchorPoint(Util.Point anchorPoint, View view) {
        int width = _getViewWidth(view);
        int height = _getViewHeight(view);
        view.setPivotX(width * anchorPoint.x);
        view.setPivotY(height * anchorPoint.y);
    }

    /**
     * Difference between the pivot the given fractions would place and the current pivot, both
     * rotated by the view's rotation (degrees converted to radians).
     */
    Util.Point _positionOffsetOfAnchorPoint(Util.Point anchorPoint, View view) {
        int width = _getViewWidth(view);
        int height = _getViewHeight(view);
        Util.Point factoredAnchorPoint = new Util.Point(width * anchorPoint.x, height * anchorPoint.y);
        Util.Point currentAnchorPoint = new Util.Point(view.getPivotX(), view.getPivotY());

        double[] rotateAffineTranform = _makeRotationAffineTransform(view.getRotation() * Math.PI / 180.0);

        factoredAnchorPoint = _applyAffineTransformToPoint(factoredAnchorPoint, rotateAffineTranform);
        currentAnchorPoint = _applyAffineTransformToPoint(currentAnchorPoint, rotateAffineTranform);

        Util.Point offsetMustBeApplied = new Util.Point();
        offsetMustBeApplied.x -= currentAnchorPoint.x;
        offsetMustBeApplied.x += factoredAnchorPoint.x;
        offsetMustBeApplied.y -= currentAnchorPoint.y;
        offsetMustBeApplied.y += factoredAnchorPoint.y;

        return offsetMustBeApplied;
    }

    /**
     * Rotation by angle radians in the {a, b, c, d, tx, ty} layout: x' = x cos - y sin, y' = x sin
     * + y cos. With y pointing down this turns clockwise on screen for positive angles, the same
     * sense as View.setRotation.
     */
    double[] _makeRotationAffineTransform(double angle) {
        return new double[]{Math.cos(angle), Math.sin(angle), -Math.sin(angle), Math.cos(angle), 0, 0};
    }

    /**
     * Hidden when the view is no larger than one handle in either axis, which leaves no content
     * area to anchor in.
     */
    void _updateAnchorPointDot() {
        if (_getViewWidth(this) <= dotImage.getIntrinsicWidth() || _getViewHeight(this) <= dotImage.getIntrinsicHeight()) {
            dotCentralPoint.setVisibility(INVISIBLE);
        } else {
            dotCentralPoint.setVisibility(VISIBLE);
        }

        float rotationBeforeChange = getRotation();
        setRotation(0.f);
        // View centre in the parent's coordinates, converted with the rotation cleared; rotation
        // enters only through the layer offset, rotated by zRotation.
        Util.Point anchorPointPosition = Util.convertPoint(new Util.Point(0.f + _getViewWidth(this) * 0.5f, 0.f + _getViewHeight(this) * 0.5f), this, (View)getParent());
        // Same offset _updateLayerPositionOffset stores, computed afresh here without touching the
        // fields.
        Util.Point layerPositionOffset = new Util.Point((layerAnchorX - 0.5f) * _getViewWidth(this), (layerAnchorY - 0.5f) * _getViewHeight(this));
        double[] rotateAffineTransform = _makeRotationAffineTransform(zRotation);
        layerPositionOffset = _applyAffineTransformToPoint(layerPositionOffset, rotateAffineTransform);
        anchorPointPosition.x += layerPositionOffset.x;
        anchorPointPosition.y += layerPositionOffset.y;
        setRotation(rotationBeforeChange);

        _setViewCenter(dotCentralPoint, anchorPointPosition.x, anchorPointPosition.y);
    }

    void _updateAnchorPointDotMagneticPoints() {
        float rotationBeforeChange = getRotation();
        setRotation(0.f);
        // Hands the view centre, in parent coordinates, to the central point as its magnetic
        // centre; the halves use integer division, unlike the 0.5f factors in
        // _updateAnchorPointDot.
        Util.Point magneticCenterPoint = Util.convertPoint(new Util.Point(_getViewWidth(this)/2, _getViewHeight(this)/2), this, (View)getParent());
        setRotation(rotationBeforeChange);
        dotCentralPoint.setMagneticCenterPoint(magneticCenterPoint.x, magneticCenterPoint.y);
    }

    /**
     * Example: width 200, layerAnchorX 0.1, zRotation 0 gives an x offset of -80; at pi/2 the same
     * offset becomes y -80.
     */
    void _updateLayerPositionOffset() {
        Util.Point layerPositionOffset = new Util.Point((layerAnchorX - 0.5f) * _getViewWidth(this), (layerAnchorY - 0.5f) * _getViewHeight(this));
        double[] rotateAffineTransform = _makeRotationAffineTransform(zRotation);
        layerPositionOffset = _applyAffineTransformToPoint(layerPositionOffset, rotateAffineTransform);
        layerPositionOffsetX = layerPositionOffset.x;
        layerPositionOffsetY = layerPositionOffset.y;
    }

    /**
     * General 2D affine inverse; a singular matrix (determinant zero) yields all zeros. Rotation
     * matrices have determinant one, so the rotation passed in below always inverts.
     */
    double[] _invertAffineTransform(double[] t) {
        double[] result = new double[6];
        double det = t[0] * t[3] - t[2] * t[1];
        if (det == 0) {
            return result;
        }
        result[0] = t[3] / det;
        result[1] = -t[1] / det;
        result[2] = -t[2] / det;
        result[3] = t[0] / det;
        result[4] = (t[2] * t[5] - t[4] * t[3]) / det;
        result[5] = (-t[0] * t[5] + t[1] * t[4]) / det;
        return result;
    }

    /**
     * Refreshes the handles and the central point, but not the magnetic centre or
     * layerPositionOffset.
     */
    public void setFrame(Util.Rect frame) {
        setLayoutParams(Util.layoutParamsByFrame(frame));
        _updateDots();
        _updateAnchorPointDot();
        invalidate();
    }

    public ResizableViewDotImageView getDotCentralPoint() {
        return dotCentralPoint;
    }

    /**
     * Every callback invokes the listener without a null check, so it must be set before touches
     * arrive.
     */
    public void setListener(ResizableViewListener listener) {
        this.listener = listener;
    }

    /**
     * Outlines the rectangle between handle centres: left d/2, right W - d/2. Example: W 200, H
     * 120, handle 40 gives (20, 20) to (180, 100).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int dotWidth = dotImage.getIntrinsicWidth();
        int dotHeight = dotImage.getIntrinsicHeight();
        int width = _getViewWidth(this);
        int height = _getViewHeight(this);

        drawRect.left = dotWidth/2;
        drawRect.top = dotHeight/2;
        drawRect.right = (drawRect.left + width) - dotWidth;
        drawRect.bottom = (drawRect.top + height) - dotHeight;

        canvas.drawRect(drawRect, linePaint);

        // While the central point sits on its magnet, dashed lines cross the outline through its
        // middle, marking the view centre.
        if (hitMagneticPoint) {
            magneticLinePath.reset();
            magneticLinePath.moveTo(drawRect.left, drawRect.top + (drawRect.bottom - drawRect.top)/2.f);
            magneticLinePath.lineTo(drawRect.right, drawRect.top + (drawRect.bottom - drawRect.top)/2.f);
            canvas.drawPath(magneticLinePath, magneticLinePaint);
            magneticLinePath.reset();
            magneticLinePath.moveTo(drawRect.left + (drawRect.right - drawRect.left)/2.f, drawRect.top);
            magneticLinePath.lineTo(drawRect.left + (drawRect.right - drawRect.left)/2.f, drawRect.bottom);
            canvas.drawPath(magneticLinePath, magneticLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates less the parent's screen origin: the parent's coordinates, which
        // _center() gives too, and which do not change when this view moves or rotates mid-drag.
        int[] parentOrigin = new int[2];
        ((View)getParent()).getLocationOnScreen(parentOrigin);
        float touchPointX = event.getRawX() - parentOrigin[0];
        float touchPointY = event.getRawY() - parentOrigin[1];

        // Both detectors see every event before the switch, so a pinch that begins during a drag
        // resets the drag state through onScaleBegin.
        doubleTapDetector.onTouchEvent(event);

        pinchDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Set moments ago by the handle's listener in this same down dispatch; it is
                // cleared straight away so a later down on the body does not inherit it.
                ImageView currentTouchedDot = touchDownDot;
                if (currentTouchedDot != null) {
                    frameBeforeDragging = frame();
                    boundsBeforeDragging = bounds();
                    rotationBeforeDragging = zRotation;
                    draggingDot = currentTouchedDot;
                    touchDownDot = null;
                    positionBeforeDragging = _center();
                    ptBeforeDragging = new Util.Point(touchPointX, touchPointY);
                    draggingPointX = touchPointX;
                    draggingPointY = touchPointY;
                    centerBeforeDragging = positionBeforeDragging;
                    draggingSelf = false;
                    return true;
                }
                // A down off the handles starts a body drag only when the listener returns true;
                // otherwise the default View handling takes over.
                if (!listener.resizableViewTouchDownAt(this, new Util.Point(touchPointX, touchPointY))) {
                    return super.onTouchEvent(event);
                }
                frameBeforeDragging = frame();
                positionBeforeDragging = _center();
                draggingSelf = true;
                // The body drag starts on hold: moves are ignored until they exceed
                // draggingOffsetLimit.
                draggingSelfHoldOn = true;
                draggingPointX = touchPointX;
                draggingPointY = touchPointY;
                draggingDot = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingDot != null) {
                    if (usage == USAGE_EDIT_IMAGE_CONTENT_LAYER) {

                    } else if (usage == USAGE_EDIT_SINGLE_IMAGE) {
                        // edge dots resize, corner dots rotate
                        if (draggingDot != dotTL && draggingDot != dotBL && draggingDot != dotTR && draggingDot != dotBR) {
                            // dA is the distance from the start centre to the start touch and dB
                            // to the current touch; dC projects the current touch onto the line
                            // through the centre and the start touch, so dC - dA is how far the
                            // handle moved along it, positive outward.
                            Util.Point touchPoint = new Util.Point(touchPointX, touchPointY);
                            Util.Point oldPt = ptBeforeDragging;
                            Util.Point newPt = touchPoint;

                            Util.Rect frameBeforeChange = boundsBeforeDragging;
                            float width = frameBeforeChange.width;
                            float height = frameBeforeChange.height;
                            Util.Point positionBeforeChange = centerBeforeDragging;
                            Util.Point anchorPoint = new Util.Point(0.5f, 0.5f);

                            double dA = Math.sqrt((positionBeforeChange.x - oldPt.x) * (positionBeforeChange.x - oldPt.x) + (positionBeforeChange.y - oldPt.y) * (positionBeforeChange.y - oldPt.y));
                            double dB = Math.sqrt((positionBeforeChange.x - newPt.x) * (positionBeforeChange.x - newPt.x) + (positionBeforeChange.y - newPt.y) * (positionBeforeChange.y - newPt.y));
                            double angle = _angleOfTriangle(positionBeforeChange, oldPt, newPt);
                            double dC = dB * Math.cos(angle);
                            // The size never drops below one dot image, so the travel stops there
                            // too and the opposite edge stays put.
                            if (draggingDot == dotRight || draggingDot == dotLeft) {
                                dC = Math.max(dC, dA + dotImage.getIntrinsicWidth() - width);
                            } else {
                                dC = Math.max(dC, dA + dotImage.getIntrinsicHeight() - height);
                            }

                            // The centre moves by half of dC - dA along the rotated axis toward
                            // the dragged edge: the x axis for left and right, the y axis for top
                            // and bottom. Example: right handle, zRotation 0, dC - dA = 30: width
                            // 200 becomes 230 and the centre x rises by 15.
                            Util.Point newPositionBeforeChange = new Util.Point();

                            if (draggingDot == dotRight) {
                                anchorPoint = new Util.Point(anchorPoint.x, 0.5f);
                                newPositionBeforeChange.x = (float)(positionBeforeChange.x + (dC - dA) * (1.f - anchorPoint.x) * Math.cos(zRotation));
                                newPositionBeforeChange.y = (float)(positionBeforeChange.y + (dC - dA) * (1.f - anchorPoint.x) * Math.sin(zRotation));
                            } else if (draggingDot == dotLeft) {
                                anchorPoint = new Util.Point(anchorPoint.x, 0.5f);
                                newPositionBeforeChange.x = (float)(positionBeforeChange.x - (dC - dA) * anchorPoint.x * Math.cos(zRotation));
                                newPositionBeforeChange.y = (float)(positionBeforeChange.y - (dC - dA) * anchorPoint.x * Math.sin(zRotation));
                            } else if (draggingDot == dotBottom) {
                                anchorPoint = new Util.Point(0.5f, anchorPoint.y);
                                newPositionBeforeChange.x = (float)(positionBeforeChange.x - (dC - dA) * (1.f - anchorPoint.y) * Math.sin(zRotation));
                                newPositionBeforeChange.y = (float)(positionBeforeChange.y + (dC - dA) * (1.f - anchorPoint.y) * Math.cos(zRotation));
                            } else {
                                anchorPoint = new Util.Point(0.5f, anchorPoint.y);
                                newPositionBeforeChange.x = (float)(positionBeforeChange.x + (dC - dA) * anchorPoint.y * Math.sin(zRotation));
                                newPositionBeforeChange.y = (float)(positionBeforeChange.y - (dC - dA) * anchorPoint.y * Math.cos(zRotation));
                            }

                            if (draggingDot == dotRight || draggingDot == dotLeft) {
                                width = (float)(width + (dC - dA));
                                // Math.max passes NaN through, so a NaN angle (a touch on the
                                // start centre) arrives here and the move is dropped.
                                if (Double.isNaN(width)) {
                                    return true;
                                }
                                if (width < dotImage.getIntrinsicWidth()) {
                                    width = dotImage.getIntrinsicWidth();
                                }
                            } else if (draggingDot == dotBottom || draggingDot == dotTop) {
                                height = (float)(height + (dC - dA));
                                if (Double.isNaN(height)) {
                                    return true;
                                }
                                if (height < dotImage.getIntrinsicHeight()) {
                                    height = dotImage.getIntrinsicHeight();
                                }
                            }
                            // Margins are zeroed and the view is placed through X/Y by _setCenter.
                            setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0.f, 0.f, width, height)));

                            _setCenter(newPositionBeforeChange.x, newPositionBeforeChange.y);
                            // Re-derives layerAnchor from the unchanged content anchor, as the
                            // pinch does.
                            layerAnchorX = (width - dotImage.getIntrinsicWidth()) * anchorX + dotImage.getIntrinsicWidth()/2.f;
                            layerAnchorX /= width;
                            layerAnchorY = (height - dotImage.getIntrinsicHeight()) * anchorY + dotImage.getIntrinsicHeight()/2.f;
                            layerAnchorY /= height;
                            _updateLayerPositionOffset();

                            _updateDots();
                            _updateAnchorPointDot();
                            _updateAnchorPointDotMagneticPoints();
                            invalidate();
                        } else {
                            // Rotates incrementally about the layer anchor in parent coordinates,
                            // by the angle between the previous and current touch as seen from
                            // that pivot.
                            Util.Point touchPoint = new Util.Point(touchPointX, touchPointY);
                            Util.Point oldPt = new Util.Point(draggingPointX, draggingPointY);
                            Util.Point newPt = touchPoint;

                            Util.Point positionBeforeChange = _center();
                            Util.Point layerPositionOffset = new Util.Point((layerAnchorX - 0.5f) * _getViewWidth(this), (layerAnchorY - 0.5f) * _getViewHeight(this));
                            double[] rotateAffineTransform = _makeRotationAffineTransform(zRotation);
                            layerPositionOffset = _applyAffineTransformToPoint(layerPositionOffset, rotateAffineTransform);
                            positionBeforeChange.x += layerPositionOffset.x;
                            positionBeforeChange.y += layerPositionOffset.y;

                            draggingPointX = touchPointX;
                            draggingPointY = touchPointY;
                            double rotateAngle = _angleOfTriangle(positionBeforeChange, oldPt, newPt);
                            // A touch exactly on the pivot gives 0/0; the step then adds no
                            // rotation.
                            if (Double.isNaN(rotateAngle)) {
                                rotateAngle = 0;
                            }
                            oldPt.x -= positionBeforeChange.x;
                            oldPt.y -= positionBeforeChange.y;
                            newPt.x -= positionBeforeChange.x;
                            newPt.y -= positionBeforeChange.y;
                            // z of the cross product of the old and new touch vectors; positive
                            // means clockwise on screen with y down, so it adds to zRotation.
                            // Example: old (1, 0), new (0, 1) gives 1, and pi/2 is added.
                            float outProduct = oldPt.x * newPt.y - oldPt.y * newPt.x;

                            float oldRotateAngle = zRotation;
                            float newRotateAngle = outProduct > 0 ? (float)(oldRotateAngle + rotateAngle) : (float)(oldRotateAngle - rotateAngle);

                            // center + layerPositionOffset - positionOffset is the content
                            // position currentContentPosition reports; it is captured before
                            // zRotation changes and the centre is solved from it afterwards, so
                            // rotating leaves it unchanged.
                            positionBeforeChange = _center();
                            positionBeforeChange.x += layerPositionOffsetX - positionOffsetX;
                            positionBeforeChange.y += layerPositionOffsetY - positionOffsetY;

                            zRotation = newRotateAngle;
                            _updateLayerPositionOffset();

                            _setCenter(positionBeforeChange.x - (layerPositionOffsetX - positionOffsetX), positionBeforeChange.y - (layerPositionOffsetY - positionOffsetY));
                            // View rotation takes degrees; zRotation holds radians.
                            setRotation((float)(180.f * newRotateAngle/Math.PI));
                        }
                    }
                    return true;
                }
                if (draggingSelf) {
                    if (usage == USAGE_EDIT_IMAGE_CONTENT_LAYER) {

                    } else if (usage == USAGE_EDIT_SINGLE_IMAGE) {
                        // Example with draggingOffsetLimit at 6 px: a 4 px move is swallowed,
                        // while a 7 px move starts the drag and the view jumps the full 7 px,
                        // because draggingPoint still holds the down point.
                        if (draggingSelfHoldOn) {
                            if (Math.abs(draggingPointX - touchPointX) <= draggingOffsetLimit && Math.abs(draggingPointY - touchPointY) <= draggingOffsetLimit) {
                                return true;
                            }
                            draggingSelfHoldOn = false;
                        }
                        // Incremental translation by the touch delta in parent coordinates, which
                        // stay valid while the view itself moves.
                        float oldX = getX();
                        float oldY = getY();
                        float newX = oldX + touchPointX - draggingPointX;
                        float newY = oldY + touchPointY - draggingPointY;
                        draggingPointX = touchPointX;
                        draggingPointY = touchPointY;

                        setX(newX);
                        setY(newY);

                        // Moving shifts the central point and the magnetic centre in parent
                        // coordinates, so both are refreshed; the handles are children and move
                        // with the view.
                        _updateAnchorPointDot();
                        _updateAnchorPointDotMagneticPoints();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchDownDot = null;
                if (draggingDot != null) {
                    draggingDot = null;

                    if (usage == USAGE_EDIT_IMAGE_CONTENT_LAYER) {

                    } else if (usage == USAGE_EDIT_SINGLE_IMAGE) {
                        // Notifies only if the size or rotation differs from the down snapshot; a
                        // drag that ends where it started reports nothing.
                        if (!boundsBeforeDragging.equalsToRect(bounds()) || zRotation != rotationBeforeDragging) {
                            listener.resizableViewContentLayerGeometryDidChange(ResizableView.this);
                        }
                    }
                    return true;
                }
                if (draggingSelf) {
                    draggingSelf = false;

                    if (usage == USAGE_EDIT_IMAGE_CONTENT_LAYER) {

                    } else if (usage == USAGE_EDIT_SINGLE_IMAGE) {
                        // A body drag that never left its hold, or came back to the start, reports
                        // nothing.
                        if (!positionBeforeDragging.equalsToPoint(_center())) {
                            listener.resizableViewContentLayerGeometryDidChange(ResizableView.this);
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void resizableViewDotImageViewBeginMove(ResizableViewDotImageView dotImageView, boolean hitMagneticPoint) {
        // Only records the magnet state; it redraws just when the state flips, so the crosshair
        // appears or disappears.
        boolean oldHitMagneticPoints = this.hitMagneticPoint;
        this.hitMagneticPoint = hitMagneticPoint;

        if (oldHitMagneticPoints != this.hitMagneticPoint) {
            invalidate();
        }
    }

    /**
     * Turns the central point's new parent-coordinate position into anchors: the offset from the
     * unrotated view centre is rotated back by zRotation, divided by the size and shifted by 0.5.
     * Example: width 200, no rotation, point 40 px left of centre gives layerAnchorX 0.3.
     */
    @Override
    public void resizableViewDotImageViewDidMove(ResizableViewDotImageView dotImageView, Util.Point magneticPosition, boolean hitMagnet) {
        float rotationBeforeChange = getRotation();
        setRotation(0.f);
        Util.Point anchorPointPositon0 = new Util.Point(0.f + _getViewWidth(this) * 0.5f, 0.f + _getViewHeight(this) * 0.5f);
        Util.Point anchorPointPositon0InParentViewCoordinate = Util.convertPoint(anchorPointPositon0, this, (View)getParent());
        Util.Point layerTheoreticPositon0InParentViewCoordinate = magneticPosition;
        Util.Point layerPositionOffset = new Util.Point(layerTheoreticPositon0InParentViewCoordinate.x - anchorPointPositon0InParentViewCoordinate.x, layerTheoreticPositon0InParentViewCoordinate.y - anchorPointPositon0InParentViewCoordinate.y);
        double[] rotateAffineTransform = _makeRotationAffineTransform(zRotation);
        double[] invertAffineTransform = _invertAffineTransform(rotateAffineTransform);
        layerPositionOffset = _applyAffineTransformToPoint(layerPositionOffset, invertAffineTransform);
        Util.Point newLayerAnchorPoint = new Util.Point(layerPositionOffset.x / _getViewWidth(this) + 0.5f, layerPositionOffset.y / _getViewHeight(this) + 0.5f);
        setRotation(rotationBeforeChange);

        layerAnchorX = newLayerAnchorPoint.x;
        layerAnchorY = newLayerAnchorPoint.y;

        // Inverse of the layerAnchor formula, back to a content fraction: width 200, handle 40,
        // layerAnchorX 0.3 gives (60 - 20) / 160 = 0.25.
        anchorX = (newLayerAnchorPoint.x * _getViewWidth(this) - dotImage.getIntrinsicWidth()/2.f) / (_getViewWidth(this) - dotImage.getIntrinsicWidth());
        anchorY = (newLayerAnchorPoint.y * _getViewHeight(this) - dotImage.getIntrinsicHeight()/2.f) / (_getViewHeight(this) - dotImage.getIntrinsicHeight());

        // positionOffset is recomputed against defaultSize, which setCurrentContentPosition has to
        // set first. The view itself does not move here; only the anchor and the offsets change.
        newLayerAnchorPoint.x = (dotImage.getIntrinsicWidth()/2.f + defaultSize.width * anchorX) / (defaultSize.width + dotImage.getIntrinsicWidth());
        newLayerAnchorPoint.y = (dotImage.getIntrinsicHeight()/2.f + defaultSize.height * anchorY) / (defaultSize.height + dotImage.getIntrinsicHeight());

        float newPositionOffsetX = (newLayerAnchorPoint.x - 0.5f) * (defaultSize.width + dotImage.getIntrinsicWidth());
        float newPositionOffsetY = (newLayerAnchorPoint.y - 0.5f) * (defaultSize.height + dotImage.getIntrinsicHeight());
        positionOffsetX = newPositionOffsetX;
        positionOffsetY = newPositionOffsetY;
        _updateLayerPositionOffset();

        boolean oldHitMagneticPoints = this.hitMagneticPoint;
        this.hitMagneticPoint = hitMagnet;

        if (oldHitMagneticPoints != this.hitMagneticPoint) {
            invalidate();
        }
    }

    @Override
    public void resizableViewDotImageViewEndMove(ResizableViewDotImageView dotImageView, boolean shouldNotifyParentViewController) {
        // Notifying the listener follows the flag the central point passes; the magnet state is
        // cleared at the end of every central-point drag.
        if (shouldNotifyParentViewController) {
            listener.resizableViewContentLayerGeometryDidChange(ResizableView.this);
        }
        boolean oldHitMagneticPoints = this.hitMagneticPoint;
        this.hitMagneticPoint = false;
        if (oldHitMagneticPoints != this.hitMagneticPoint) {
            invalidate();
        }
    }

    void setCurrentContentPosition(Util.Point theoreticPosition, Util.Size fixedContentSize, float maxContentSize,
                                   float contentMinimumSize, float rotateAngle, Util.Point anchorPoint,
                                   Util.Size defaultSize, boolean showDots) {
        // View size is the content plus one handle per axis, so the outline encloses exactly the
        // content.
        setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0, 0, fixedContentSize.width + dotImage.getIntrinsicWidth(), fixedContentSize.height + dotImage.getIntrinsicHeight())));

        anchorX = anchorPoint.x;
        anchorY = anchorPoint.y;

        // Example: content 200 wide, handle 40, anchorX 0 gives 20 / 240, the left outline edge as
        // a fraction of the full width.
        layerAnchorX = (fixedContentSize.width * anchorX + dotImage.getIntrinsicWidth()/2.f) / (fixedContentSize.width + dotImage.getIntrinsicWidth());
        layerAnchorY = (fixedContentSize.height * anchorY + dotImage.getIntrinsicHeight()/2.f) / (fixedContentSize.height + dotImage.getIntrinsicHeight());

        float defaultLayerAnchorX = (defaultSize.width * anchorX + dotImage.getIntrinsicWidth()/2.f) / (defaultSize.width + dotImage.getIntrinsicWidth());
        float defaultLayerAnchorY = (defaultSize.height * anchorY + dotImage.getIntrinsicHeight()/2.f) / (defaultSize.height + dotImage.getIntrinsicHeight());
        positionOffsetX = (defaultLayerAnchorX - 0.5f) * (defaultSize.width + dotImage.getIntrinsicWidth());
        positionOffsetY = (defaultLayerAnchorY - 0.5f) * (defaultSize.height + dotImage.getIntrinsicHeight());

        zRotation = rotateAngle;
        _updateLayerPositionOffset();

        // Inverse of currentContentPosition. Example at zero rotation, handle 40, anchorX 0,
        // default width 200: content 200 wide gives a layer offset of -100 and a position offset
        // of -100, so the centre lands on the given position; content 300 wide gives -150, putting
        // the centre 50 to its right.
        _setCenter(theoreticPosition.x - (layerPositionOffsetX - positionOffsetX),
                theoreticPosition.y - (layerPositionOffsetY - positionOffsetY));
        setRotation((float)(180.f * rotateAngle / Math.PI));

        // Kept for later drags of the central point, which compute positionOffset from it.
        this.defaultSize = defaultSize;

        _updateDots();
        _updateAnchorPointDot();
        _updateAnchorPointDotMagneticPoints();
        invalidate();
    }

    /**
     * Out-parameters; each null argument is skipped. Size strips one handle per axis, position
     * reverses setCurrentContentPosition's placement, and only rotate[2] is written, so the array
     * needs at least three slots.
     */
    void currentContentPosition(Util.Point position, Util.Size size, float[] rotate, Util.Point anchor) {
        if (size != null) {
            Util.Rect frame = bounds();
            size.width = frame.width - dotImage.getIntrinsicWidth();
            size.height = frame.height - dotImage.getIntrinsicHeight();
        }

        if (position != null) {
            Util.Point positionBeforeChange = _center();
            position.x = positionBeforeChange.x + (layerPositionOffsetX - positionOffsetX);
            position.y = positionBeforeChange.y + (layerPositionOffsetY - positionOffsetY);
        }

        if (rotate != null) {
            rotate[2] = zRotation;
        }

        if (anchor != null) {
            anchor.x = anchorX;
            anchor.y = anchorY;
        }
    }

    /**
     * Unrotated content rectangle in parent coordinates: getX/getY moved in by half a handle, and
     * the size less one handle. Width and height come from frame(), whose margins are replaced
     * here by the actual X/Y.
     */
    Util.Rect currentContentFrame() {
        float rotationBeforeChange = getRotation();
        setRotation(0.f);
        Util.Rect frame = frame();
        frame.left = getX() + dotImage.getIntrinsicWidth()/2;
        frame.top = getY() + dotImage.getIntrinsicHeight()/2;
        frame.width -= dotImage.getIntrinsicWidth();
        frame.height -= dotImage.getIntrinsicHeight();
        setRotation(rotationBeforeChange);
        return frame;
    }
}
