/*
 * Links one colours popup to one segment. show reads the nine colour values, either the segment's
 * own or those of one end of a transition, and opens the popup with this object as its listener.
 * Every change the popup reports goes through _apply, which writes all nine values back to the
 * same place and tells MainActivity. Only a finished change adds an undo step, so one drag records
 * one step.
 */
package com.mirelia.android.cutecut;

import android.view.ViewGroup;

import com.mirelia.android.cutecut.aveditor.Segment;

/**
 * The editor's side of a PopupColorsView: the colour values of one segment, or of the begin or end
 * of one of its transitions. Moving values go into the segment at once; settled ones are recorded
 * for undo. MainActivity.showColorsPopup creates it.
 */
class SegmentColorsEditor implements PopupColorsView.PopupColorsViewListener {

    private final MainActivity activity;
    private final Segment segment;

    // 0 edits the segment's own values.
    private final int transitionId;
    /**
     * With a transition, true edits its begin values and false its end values.
     */
    private final boolean isBeginDimension;

    SegmentColorsEditor(MainActivity activity, Segment segment, int transitionId, boolean isBeginDimension) {
        this.activity = activity;
        this.segment = segment;
        this.transitionId = transitionId;
        this.isBeginDimension = isBeginDimension;
    }

    PopupColorsView show(ViewGroup parentView, Util.Point point) {
        // An id above 0 chooses the transition's values; 0 chooses the segment's own.
        if (transitionId > 0) {
            return PopupColorsView.popupColorsViewInLayout(activity, parentView, point,
                    segment.transitionColorSaturation(transitionId, isBeginDimension),
                    segment.transitionColorBrightness(transitionId, isBeginDimension),
                    segment.transitionColorContrast(transitionId, isBeginDimension),
                    segment.transitionColorWhiteBalance(transitionId, isBeginDimension),
                    segment.transitionColorExposure(transitionId, isBeginDimension),
                    segment.transitionColorHue(transitionId, isBeginDimension),
                    segment.transitionColorRed(transitionId, isBeginDimension),
                    segment.transitionColorGreen(transitionId, isBeginDimension),
                    segment.transitionColorBlue(transitionId, isBeginDimension), this);
        }
        return PopupColorsView.popupColorsViewInLayout(activity, parentView, point,
                segment.colorSaturation(), segment.colorBrightness(), segment.colorContrast(),
                segment.colorWhiteBalance(), segment.colorExposure(), segment.colorHue(),
                segment.colorRed(), segment.colorGreen(), segment.colorBlue(), this);
    }

    void _apply(int saturation, int brightness, int contrast, int whiteBalance, int exposure, int hue,
                int red, int green, int blue) {
        // All nine values are written every time, so the popup's state replaces the stored one
        // whole.
        if (transitionId > 0) {
            segment.setTransitionColorSaturation(transitionId, isBeginDimension, saturation);
            segment.setTransitionColorBrightness(transitionId, isBeginDimension, brightness);
            segment.setTransitionColorContrast(transitionId, isBeginDimension, contrast);
            segment.setTransitionColorWhiteBalance(transitionId, isBeginDimension, whiteBalance);
            segment.setTransitionColorExposure(transitionId, isBeginDimension, exposure);
            segment.setTransitionColorHue(transitionId, isBeginDimension, hue);
            segment.setTransitionColorRed(transitionId, isBeginDimension, red);
            segment.setTransitionColorGreen(transitionId, isBeginDimension, green);
            segment.setTransitionColorBlue(transitionId, isBeginDimension, blue);
        } else {
            segment.setColorSaturation(saturation);
            segment.setColorBrightness(brightness);
            segment.setColorContrast(contrast);
            segment.setColorWhiteBalance(whiteBalance);
            segment.setColorExposure(exposure);
            segment.setColorHue(hue);
            segment.setColorRed(red);
            segment.setColorGreen(green);
            segment.setColorBlue(blue);
        }
        // Lets the activity redraw after the values change.
        activity._segmentColorsChanged(segment);
    }

    // PopupColorsViewListener

    @Override
    public void popupColorsViewColorsChanging(PopupColorsView popupColorsView, int saturation, int brightness, int contrast,
                                              int whiteBalance, int exposure, int hue, int red, int green, int blue) {
        // Applied at once for a live preview, with no undo step.
        _apply(saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
    }

    @Override
    public void popupColorsViewColorsDidChange(PopupColorsView popupColorsView, int saturation, int brightness, int contrast,
                                               int whiteBalance, int exposure, int hue, int red, int green, int blue) {
        _apply(saturation, brightness, contrast, whiteBalance, exposure, hue, red, green, blue);
        // The undo step comes after the values are written, so it holds the final ones.
        activity.addUndo();
    }

    /**
     * Nothing to do here: the last finished change already recorded its undo.
     */
    @Override
    public void popupColorsViewDidDismissed(PopupColorsView popupColorsView) {
    }
}
