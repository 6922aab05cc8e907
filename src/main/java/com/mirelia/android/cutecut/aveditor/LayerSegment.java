/*
 * Shared behaviour for segments rendered as a layer: turns the stored user transform, and each
 * transition's begin or end values, into LayerProperties in destination pixels. Both paths start
 * at the destination centre and add the translation as a fraction of the destination size, then
 * copy scale, rotations, transparency and anchor point. Rotations are radians; horizontal and
 * vertical flips are stored as a rotation of π about the Y or X axis, and any nonzero value there
 * reads back as flipped. Quarter turns wrap the user rotation into whole degrees, while transition
 * rotations simply add or subtract π/2.
 */
package com.mirelia.android.cutecut.aveditor;

import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

/**
 * It's a class used for segments that could be rendered into a layer.
 *
 */
public class LayerSegment extends Segment {

    /**Constructor**/
    LayerSegment(SegmentListener listener) {
        super(listener);
    }

    LayerSegment(ArrayMap<String, Object> properties, SegmentListener listener) {
        super(properties, listener);
    }

    LayerSegment(LayerSegment segment, float start, SegmentListener listener) {
        super(segment, start, listener);
    }

    /**Visual**/
    @Override
    public boolean isVisual() {
        return true;
    }

    @Override
    public  LayerProperties layerPropertiesWithDestinationSize(Util.Size size) {

        LayerProperties result = new LayerProperties();
        // With a 1920x1080 destination and translation (0.25, -0.1), the position becomes (960 +
        // 480, 540 - 108) = (1440, 432).
        result.position = new Util.Point(size.width / 2.0f, size.height / 2.0f);
        Util.Point translation = userTransformTranslation();
        Util.Point scale = userTransformScale();
        float t = userTransparency();

        result.position.x += translation.x * size.width;
        result.position.y += translation.y * size.height;
        result.xscale = scale.x;
        result.yscale = scale.y;
        result.zrotation = userTransformRotation();
        result.xrotation = userTransformRotationX();
        result.yrotation = userTransformRotationY();
        result.transparency = t;
        result.anchorPoint = userTransformAnchorPoint();
        return result;
    }

    @Override
    public void setTransitionClockwiseRotation(int transitionId, boolean isBeginDimension) {
        float rotation = transitionRotation(transitionId, isBeginDimension);
        // Transition rotation is not wrapped, so repeated quarter turns keep adding π/2.
        rotation += Math.PI / 2.0f;
        setTransitionRotation(transitionId, isBeginDimension, rotation);
    }

    @Override
    public void setTransitionCounterclockwiseRotation(int transitionId, boolean isBeginDimension) {
        float rotation = transitionRotation(transitionId, isBeginDimension);
        rotation -= Math.PI / 2.0f;
        setTransitionRotation(transitionId, isBeginDimension, rotation);
    }

    @Override
    public void setTransitionHorizontalFlip(int transitionId, boolean isBeginDimension, boolean flip) {
        if (flip) {
            setTransitionRotationY(transitionId, isBeginDimension, (float) Math.PI);
        } else {
            setTransitionRotationY(transitionId, isBeginDimension, 0.0f);
        }
    }

    @Override
    public void setTransitionVerticalFlip(int transitionId, boolean isBeginDimension, boolean flip) {
        if (flip) {
            setTransitionRotationX(transitionId, isBeginDimension, (float) Math.PI);
        } else {
            setTransitionRotationX(transitionId, isBeginDimension, 0.0f);
        }
    }

    @Override
    public void setUserTransformClockwiseRotation() {
        // The rotation is truncated to whole degrees before turning, so any fractional degrees are
        // dropped; 270 degrees turns to 360 % 360 = 0.
        int degree = (int) (userTransformRotation() * 180.0 / Math.PI);
        degree = (degree + 90) % 360;
        float rotation = (float)(degree * Math.PI / 180);
        setUserTransformRotation(rotation);
    }

    @Override
    public void setUserTransformCounterclockwiseRotation() {
        int degree = (int) (userTransformRotation() * 180.0 / Math.PI);
        // Java's % keeps the sign, so from 0 this gives -90 and the result stays between -359 and
        // 359 degrees rather than becoming 270.
        degree = (degree - 90) % 360;
        float rotation = (float)(degree * Math.PI / 180);
        setUserTransformRotation(rotation);
    }

    @Override
    public void setUserTransformHorizontalFlip(boolean flip) {
        if (flip) {
            setUserTransformRotationY((float) Math.PI);
        } else {
            setUserTransformRotationY(0.0f);
        }
    }

    @Override
    public void setUserTransformVerticalFlip(boolean flip) {
        if (flip) {
            setUserTransformRotationX((float) Math.PI);
        } else {
            setUserTransformRotationX(0.0f);
        }
    }

    @Override
    public boolean transitionHorizontalFlip(int transitionId, boolean isBeginDimension) {
        // Any nonzero Y rotation counts as flipped, not just exactly π.
        return transitionRotationY(transitionId, isBeginDimension) != 0.0;
    }

    @Override
    public LayerProperties transitionLayerProperties(int transitionId, boolean isBeginDimension,  Util.Size size) {

        LayerProperties result = new LayerProperties();
        result.position = new Util.Point(size.width / 2.0f, size.height / 2.0f);
        Util.Point translation = transitionTranslation(transitionId, isBeginDimension);
        Util.Point scale = transitionScale(transitionId, isBeginDimension);
        float t = transitionTransparency(transitionId, isBeginDimension);
        result.position.x += translation.x * size.width;
        result.position.y += translation.y * size.height;
        result.xscale = scale.x;
        result.yscale = scale.y;
        result.zrotation = transitionRotation(transitionId, isBeginDimension);
        result.xrotation = transitionRotationX(transitionId, isBeginDimension);
        result.yrotation = transitionRotationY(transitionId, isBeginDimension);
        result.transparency = t;
        result.anchorPoint = transitionAnchorPoint(transitionId, isBeginDimension);
        return result;
    }

    @Override
    public boolean transitionVerticalFlip(int transitionId, boolean isBeginDimension) {
        return transitionRotationX(transitionId, isBeginDimension) != 0.0;
    }

    @Override
    public boolean userTransformHorizontalFlip() {
        return userTransformRotationY() != 0.0;
    }

    @Override
    public boolean userTransformVerticalFlip() {
        return userTransformRotationX() != 0.0;
    }
}
