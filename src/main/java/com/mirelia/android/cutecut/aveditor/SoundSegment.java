package com.mirelia.android.cutecut.aveditor;

import android.support.v4.util.ArrayMap;

/**
 * Base for audio segments. trimStart is always 0 and trimDuration equals the range duration.
 * Subclasses that store trim values must override all four trim methods.
 */
public class SoundSegment extends Segment {

    SoundSegment(ArrayMap<String, Object> _properties, SegmentListener _listener) {
        super(_properties, _listener);
    }

    SoundSegment(SegmentListener _listener) {
        super(_listener);
    }

    SoundSegment(SoundSegment _source, float newStart, SegmentListener _listener) {
        super(_source, newStart, _listener);
    }

    public float trimDuration() {
        //trimDuration is always equals to duration in Sound Segment
        return rangeDuration();
    }

    public float trimStart() {
        //trimStart is always 0 in Sound Segment
        return 0.0f;
    }

    /**
     * The input is discarded, so the trim values stay derived.
     */
    public void setTrimStart(float _trimStart) {
        //noop
    }

    public void setTrimDuration(float _duration) {
        //noop
    }
}
