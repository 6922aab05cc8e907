/*
 * A plain mutable holder whose public fields callers set and read directly; nothing here checks
 * their ranges.
 */
package com.mirelia.android.cutecut.aveditor;

import com.mirelia.android.cutecut.Util;

/**
 * How a segment is placed as a layer in a destination frame. A fresh instance is the identity:
 * scale 1, no rotation, opaque, anchored at its centre. Segments return it unchanged while their
 * asset size is not known yet.
 */
public class LayerProperties {
    /**
     * Destination pixels where the anchor point lands.
     */
    public Util.Point position = new Util.Point();

    /**
     * Normalised point of the layer that sits at position; (0.5, 0.5) is the centre, as
     * Segment.SEGMENT_DEFAULT_ANCHOR_POINT.
     */
    public Util.Point anchorPoint = new Util.Point(0.5f, 0.5f);

    /**
     * Multipliers of the layer's width and height; 1 keeps the size.
     */
    public float xscale = 1;
    public float yscale = 1;

    /**
     * Radians. A half turn about X or Y is a vertical or horizontal flip.
     */
    public float zrotation = 0;
    /**
     * Radians about the X and Y axes, kept separate from zrotation.
     */
    public float xrotation = 0;
    public float yrotation = 0;

    /**
     * 0 is opaque, as in UserTransparency.
     */
    public float transparency = 0;
}
