/*
 * Checks that a new transition on an image segment starts with the colour shadows and highlights
 * around it. The first transition takes the segment's own values, and the next one takes the
 * previous transition's false-side values.
 */
package com.mirelia.android.cutecut.aveditor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentTransitionColorsTest
{
    @Test
    public void newTransitionsKeepShadowsAndHighlights()
    {
        ImageSegment segment = new ImageSegment("/nonexistent/a.jpg", 0, 10, new TestSegmentListener(), null);
        segment.setColorShadows(30);
        segment.setColorHighlights(-20);

        int first = segment.addTransitionAfterTime(1, 0);
        assertEquals(30, segment.transitionColorShadows(first, true));
        assertEquals(-20, segment.transitionColorHighlights(first, false));

        segment.setTransitionColorShadows(first, false, 50);
        int second = segment.addTransitionAfterTime(1, 5);
        // The value 50, not the segment's 30, shows the second transition copied from the first
        // transition's false side.
        assertEquals(50, segment.transitionColorShadows(second, true));
    }
}
