/*
 * Returns VoiceSegment.meterValues() unchanged, giving tests in other packages the segment's own
 * list.
 */
package com.mirelia.android.cutecut.aveditor;

import java.util.List;

/**
 * Lets tests outside this package read a voice segment's meter values.
 */
public class VoiceSegmentMeterValues {
    public static List<Float> of(VoiceSegment segment) {
        return segment.meterValues();
    }
}
