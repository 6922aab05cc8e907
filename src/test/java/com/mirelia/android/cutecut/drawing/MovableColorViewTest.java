/*
 * Checks the degenerate radial gradient in MovableColorView. With both gradient handles placed on
 * one point, ending the popup edit must still produce a pattern bitmap, filled with the end colour
 * away from that point.
 */
package com.mirelia.android.cutecut.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.mirelia.android.cutecut.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovableColorViewTest {

    @Test
    public void radialGradientWithBothHandlesOnOnePointGivesThePattern() {
        MovableColorView colorView = new MovableColorView(RuntimeEnvironment.getApplication(),
                new Util.Rect(0, 0, 60, 60), new Util.Rect(0, 0, 400, 400), false);
        colorView.setCanvasSize(new Util.Size(100, 100));
        colorView.setRadialGradientMode();

        Util.Point corner = new Util.Point(1, 1);
        // Null stands in the popup's place, so these callbacks must work without it. Equal start
        // and end points leave no distance between the handles, and Android's RadialGradient
        // rejects a radius of zero.
        colorView.popupGradientViewColorDidChange(null, Color.RED, Color.BLUE, corner, corner);
        colorView.popupGradientViewDidDismissed(null);

        Bitmap pattern = colorView.pattern();
        assertEquals(Color.BLUE, pattern.getPixel(10, 10));
    }
}
