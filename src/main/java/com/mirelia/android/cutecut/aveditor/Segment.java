/*
 * Keeps one timeline clip's persistent settings in a map of strings: every getter parses a value
 * out of the map and every setter writes one back as text, so the whole map can be written to and
 * read from XML as element attributes. Range start is stored as is, while range duration is stored
 * in source time and divided by speed on read. Transitions sit under one key as a list of maps
 * kept sorted by start, each holding its start and length as fractions of the range duration plus
 * nested begin and end look maps. Transitions are addressed by ids equal to list position plus
 * one, with 0 meaning none. Static shared settings drive the cover-image scale, and a listener
 * supplies drawing styles and the project manager and receives range and state notices.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.Xml;

import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.Util.Point;
import com.mirelia.android.cutecut.Util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Segment {
    final static private String LOG_TAG = "CC-Segment";
    
    /**
     * Callbacks and queries through which a segment reaches its owner. Within this class only the
     * error-drawing style getters, segmentRangeChanged, segmentStateChanged and segmentGetManager
     * are called. setRangeStart, setRangeDuration and setState skip their notice when no listener
     * is set, but drawErrorFrontCoverImage and manager() need one.
     */
    public interface SegmentListener {
        int segmentGetThumbnailCacheNumber(Segment segment);
        Bitmap segmentGetThumbnailCache(Segment segment, int index);
        void segmentRangeChanged(Segment segment);
        void segmentStateChanged(Segment segment, int state);
        String segmentGetLoadErrorText(Segment segment);
        String segmentGetNoMusicName(Segment segment);
        String segmentGetNotFoundText(Segment segment);
        String segmentGetNoTextString(Segment segment);
        int segmentVideoStreamGetVideoRotation(Segment segment, String url);
        void segmentVideoStreamSeekCallback(Segment segment, int time);
        void segmentVideoStreamGrabImageCallback(Segment segment, Bitmap bitmap, int index, int dispatchId);
        
        int segmentGetVoiceMeterValuesColor(Segment segment);
        float segmentGetErrorTextSize(Segment segment);
        int segmentGetErrorTextColor(Segment segment);
        int segmentGetErrorBackgroundColor(Segment segment);
        float segmentGetErrorTextLeftMargin(Segment segment);
        
        float segmentGetDrawTextSize(Segment segment);
        float segmentGetDrawTextLeftMargin(Segment segment);
        int segmentGetDrawTextColor(Segment segment);
        int segmentGetDrawShadowColor(Segment segment);
        float segmentGetDrawShadowOffset(Segment segment);
        
        void segmentMakeSureEmojisLoaded(Segment segment);
        String segmentGetProjectDirectory(Segment segment);
        void segmentDeleteAVVideoThumbnails(Segment segment);
        
        float segmentGetAVVideoAssetDuration(Segment segmentObserver);
        float segmentGetAVAudioAssetDuration(Segment segmentObserver);
        int segmentGetAVVideoThumbnailNumber(Segment segmentObserver);
        Bitmap segmentGetAVVideoThumbnailByIndex(Segment segmentObserver, int index);
        Util.Size segmentGetAVVideoAssetSize(Segment segmentObserver);
        
        VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segmentObserver);
        void segmentCacheThumbnail(Segment segmentObserver, int index, Bitmap bitmap);
        void segmentDidAudioScaleSpeed(Segment segmentObserver);
        ProjectManager segmentGetManager(Segment segment);
    }
    /**
     * Keys into properties and, because savePropertiesToXml writes each map entry as an attribute,
     * also the attribute names in saved XML. A renamed key no longer finds values saved under the
     * old name, and the getters then fall back to their defaults.
     */
    final static public String SEGMENT_TYPE_KEY = "Type";
    final static public String SEGMENT_UID_KEY = "UId";
    final static public String SEGMENT_TIMESTAMP_KEY = "TimeStamp";
    final static private String SEGMENT_RANGE_START_KEY = "RangeStart";
    final static private String SEGMENT_RANGE_DURATION_KEY = "RangeDuration";
    final static private String SEGMENT_USER_TRANSFORM_SCALE_KEY = "UserScale";
    final static private String SEGMENT_USER_TRANSFORM_TRANSLATION_KEY = "UserTranslation";
    final static private String SEGMENT_USER_TRANSPARENCY_KEY = "UserTransparency";
    final static private String SEGMENT_USER_MIX_VOLUME_KEY = "UserVolume";
    final static private String SEGMENT_USER_TRANSFORM_FLIP_KEY = "UserFlip";
    final static private String SEGMENT_USER_TRANSFORM_ROTATE_KEY = "UserRotation";
    final static private String SEGMENT_USER_TRANSFORM_ROTATEX_KEY = "UserRotationX";
    final static private String SEGMENT_USER_TRANSFORM_ROTATEY_KEY = "UserRotationY";
    final static private String SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY = "UserAnchorPoint";
    final static private String SEGMENT_CORNER_RADIUS_KEY = "CornerRadius";
    final static private String SEGMENT_CORNER_RADIUS_FRACTION_KEY = "CornerRadiusFraction";
    final static private String SEGMENT_BORDER_WIDTH_KEY = "BorderWidth";
    final static private String SEGMENT_BORDER_WIDTH_FRACTION_KEY = "BorderWidthFraction";
    final static private String SEGMENT_BORDER_COLOR_KEY = "BorderColor";
    final static private String SEGMENT_SHADOW_OFFSET_KEY = "ShadowOffset";
    final static private String SEGMENT_SHADOW_OFFSET_FRACTION_KEY = "ShadowOffsetFraction";
    final static private String SEGMENT_SHADOW_PIXEL_OFFSET_KEY = "ShadowPixelOffset";
    final static private String SEGMENT_SHADOW_OPACITY_KEY = "ShadowOpacity";
    final static private String SEGMENT_SPEED_KEY = "Speed";
    final static private String SEGMENT_CROP_TOP_LEFT_KEY = "CropTopLeft";
    final static private String SEGMENT_CROP_BOTTOM_RIGHT_KEY = "CropBottomRight";
    final static private String SEGMENT_COLOR_SATURATION_KEY = "ClrSaturation";
    final static private String SEGMENT_COLOR_BRIGHTNESS_KEY = "ClrBrightness";
    final static private String SEGMENT_COLOR_CONTRAST_KEY = "ClrContrast";
    final static private String SEGMENT_COLOR_WHITEBALANCE_KEY = "ClrWhiteBalance";
    final static private String SEGMENT_COLOR_EXPOSURE_KEY = "ClrExposure";
    final static private String SEGMENT_COLOR_HUE_KEY = "ClrHue";
    final static private String SEGMENT_COLOR_SHADOWS_KEY = "ClrShadows";
    final static private String SEGMENT_COLOR_HIGHLIGHTS_KEY = "ClrHighlights";
    final static private String SEGMENT_COLOR_RED_KEY = "ClrRed";
    final static private String SEGMENT_COLOR_GREEN_KEY = "ClrGreen";
    final static private String SEGMENT_COLOR_BLUE_KEY = "ClrBlue";
    
    final static public String SEGMENT_TRACKID_KEY = "TrackId";
    
    /**
     * Load states passed to setState, which stores them and forwards them to segmentStateChanged;
     * this class does not act on them otherwise.
     */
    final static public int SEGMENT_STATE_NONE = 0;
    final static public int SEGMENT_STATE_LOADING = 1;
    final static public int SEGMENT_STATE_LOADING_THUMBNAILS = 2;
    final static public int SEGMENT_STATE_LOAD_OK = 3;
    final static public int SEGMENT_STATE_LOAD_ASSET_OK = 4;
    final static public int SEGMENT_STATE_LOAD_ERROR = 5;
    
    /**
     * Reasons kept through setFail and returned by getFail; nothing else in this class reads them.
     */
    final static public int SEGMENT_FAIL_REASON_NONE = 0;
    final static public int SEGMENT_FAIL_REASON_GENERAL = 1;
    final static public int SEGMENT_FAIL_REASON_NOT_FOUND = 2;
    
    /**
     * Values returned when a property is missing. The Point and Size constants are handed out as
     * these same instances, not new objects, by getters such as cropTopLeft,
     * userTransformAnchorPoint and shadowPixelOffset.
     */
    final static public float SEGMENT_DEFAULT_BORDER_SIZE = 0;
    final static public int SEGMENT_DEFAULT_BORDER_COLOR = 0xFFFFFFFF;
    final static public Size SEGMENT_DEFAULT_SHADOW_OFFSET = new Size(0, 0);
    final static public float SEGMENT_DEFAULT_SHADOW_OPACITY = 0;
    final static public Point SEGMENT_DEFAULT_ANCHOR_POINT = new Point(0.5f, 0.5f);
    final static public Point SEGMENT_DEFAULT_CROP_TOP_LEFT = new Point(0, 0);
    final static public Point SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT = new Point(1, 1);
    final static public int SEGMENT_DEFAULT_COLOR_VALUE = 0;
    
    final static public float SEGMENT_DEFAULT_CORNER_RADIUS = 0;
    
    // transition
    final protected static String SEGMENT_TRANSITION_KEY = "Transition";
    /**
     * TStart and TDuration hold fractions of the range duration, not seconds; TBegin and TEnd name
     * both the nested look maps and their XML child elements, and the list element is the
     * transition key plus "s".
     */
    final protected static String SEGMENT_TRANSITION_BEGIN_KEY = "TBegin";
    final protected static String SEGMENT_TRANSITION_END_KEY = "TEnd";
    final protected static String SEGMENT_TRANSITION_START_KEY = "TStart";
    final protected static String SEGMENT_TRANSITION_DURATION_KEY = "TDuration";
    final protected static String SEGMENT_TRANSITION_EASING_FUNCTION_KEY = "TEasingFunction";
    
    /**
     * Easing codes are stored as integer strings by setTransitionEasingFunction;
     * transitionEasingFunction returns INOUT_DEFAULT when none is stored. This class only stores
     * the code and does not evaluate any curve.
     */
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_UNKNOWN = 0;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_LINEAR = 1;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_IN_DEFAULT = 2;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_DEFAULT = 3;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_DEFAULT = 4;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_IN_CIRCULAR = 5;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_CIRCULAR = 6;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_CIRCULAR = 7;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_IN_BACK = 8;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BACK = 9;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BACK = 10;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_IN_ELASTIC = 11;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_ELASTIC = 12;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_ELASTIC = 13;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_IN_BOUNCE = 14;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BOUNCE = 15;
    final static public int SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BOUNCE = 16;
    
    /**
     * Process-wide settings written by the static setters and shared by all instances.
     * coverImageScaleWithSegmentDuration multiplies current duration by current scale; the image
     * scale, segment height and compatibility flags are only handed back by their static getters.
     */
    private static float sharedCurrentDuration = 0;
    private static float sharedCurrentScale = 1;
    private static float sharedImageScale = 1;
    private static boolean sharedCompatibleWith1080P = false;
    private static boolean sharedCompatibleWith2160P = false;
    private static float sharedSegmentHeight = 0;
    
    /**
     * Each constructor assigns the next value of autoIncreaseAVId; the pre-increment makes the
     * first segment created in a process get 1. setAvId can overwrite it afterwards.
     */
    private int avId;
    public static int autoIncreaseAVId = 0;
    
    /**
     * State, fail reason, the flags and the paints live outside properties, so they are neither
     * saved to XML nor carried over by copyPropertiesFrom.
     */
    private int state = SEGMENT_STATE_NONE;
    private int fail = SEGMENT_FAIL_REASON_NONE;
    /**
     * Values are Strings except under the Transition key, which holds a List of maps whose TBegin
     * and TEnd entries are maps again. Getters cast with (String), so any other value type under a
     * plain key throws ClassCastException.
     */
    protected ArrayMap<String, Object> properties;
    /**
     * True only after _generateUid created a uid for this instance; a uid already present in
     * loaded properties leaves it false.
     */
    private boolean uidGenerated;
    private boolean newlyAdded;
    private boolean trimming;
    private boolean disabled = false;
    /**
     * Both paints are created lazily by drawErrorFrontCoverImage on its first call and reused
     * afterwards.
     */
    private Paint errorBgPaint;
    private TextPaint errorTextPaint;
    protected SegmentListener listener;
    
    /**
     * Builds a copy of sourceSegment positioned at startTime. The start is written first because
     * copyPropertiesFrom reads it and restores it after swapping in the donor's map. The listener
     * is assigned afterwards, so this setRangeStart sends no segmentRangeChanged. The copy gets a
     * new uid, timestamp and avId and counts as newly added.
     */
    Segment(Segment sourceSegment, float startTime, SegmentListener listener) {
        properties = new ArrayMap<String, Object>();

        setRangeStart(startTime);
        copyPropertiesFrom(sourceSegment);
        this.listener = listener;
        setAvId(++autoIncreaseAVId);
        newlyAdded = true;
    }
    
    /**
     * Wraps an existing map, such as one from loadFromXml, without copying it, so later setters
     * write into the caller's map. A uid is added only when the map has none, and the segment
     * counts as not newly added.
     */
    Segment(ArrayMap<String, Object> properties, SegmentListener listener) {
        this.properties = properties;
        this.listener = listener;
        uidGenerated = false;
        _generateUid();
        setAvId(++autoIncreaseAVId);
        newlyAdded = false;
    }
    
    /**
     * Starts from an empty map holding only a generated uid; range start and duration read as 0
     * until set.
     */
    Segment(SegmentListener listener) {
        properties = new ArrayMap<String, Object>();
        this.listener = listener;
        uidGenerated = false;
        _generateUid();
        setAvId(++autoIncreaseAVId);
        newlyAdded = true;
    }
    
    public static boolean compatibleWith1080P() {
        return sharedCompatibleWith1080P;
    }
    
    public static boolean compatibleWith2160P() {
        return sharedCompatibleWith2160P;
    }

    /**
     * Picks a cover-image scale from two lengths in seconds. The first stage starts from the
     * display density and, when shared duration times shared scale exceeds 60, lowers it in
     * 60-second bands; at density 1 anything from 300 up is a flat 0.5, at other densities from
     * 600 up. The second stage applies the same bands to duration, multiplying the first result,
     * with 600 or more forcing 0.5. Example: density 2, shared 100 s at scale 2 gives 200, so 2 ×
     * 0.7 = 1.4; duration 90 then gives 1.4 × 0.9 = 1.26.
     */
    public static float coverImageScaleWithSegmentDuration(Context context, float duration) {
        float densityAdjustment = context.getResources().getDisplayMetrics().density;
        float coverScale = densityAdjustment;
        
        // Both shared values come from setCurrentDuration and setCurrentScale; at 60 seconds or
        // less the density is kept unchanged by this stage.
        float segmentDuration = sharedCurrentDuration * sharedCurrentScale;
        if (segmentDuration > 60) {
            if (densityAdjustment == 1) {
                if (segmentDuration >= 300) {
                    coverScale = 0.5f;
                }
                else if (segmentDuration < 120) {
                    coverScale = 0.9f;
                }
                else if (segmentDuration < 180) {
                    coverScale = 0.8f;
                }
                else if (segmentDuration < 240) {
                    coverScale = 0.7f;
                }
                else {
                    coverScale = 0.6f;
                }
            }
            else {
                if (segmentDuration >= 600) {
                    coverScale = 0.5f;
                }
                else if (segmentDuration < 120) {
                    coverScale = (float)(densityAdjustment * 0.9);
                }
                else if (segmentDuration < 180) {
                    coverScale = (float)(densityAdjustment * 0.8);
                }
                else if (segmentDuration < 240) {
                    coverScale = (float)(densityAdjustment * 0.7);
                }
                else if (segmentDuration < 300) {
                    coverScale = (float)(densityAdjustment * 0.6);
                }
                else if (segmentDuration < 360) {
                    coverScale = (float)(densityAdjustment * 0.5);
                }
                else if (segmentDuration < 420) {
                    coverScale = (float)(densityAdjustment * 0.4);
                }
                else if (segmentDuration < 480) {
                    coverScale = (float)(densityAdjustment * 0.3);
                }
                else {
                    coverScale = (float)(densityAdjustment * 0.25);
                }
            }
        }
        
        // This stage multiplies whatever the first stage produced, except from 600 seconds up
        // where it replaces it with 0.5.
        if (duration > 60) {
            if (duration >= 600) {
                coverScale = 0.5f;
            }
            else if (duration < 120) {
                coverScale = (float)(coverScale * 0.9);
            }
            else if (duration < 180) {
                coverScale = (float)(coverScale * 0.8);
            }
            else if (duration < 240) {
                coverScale = (float)(coverScale * 0.7);
            }
            else if (duration < 300) {
                coverScale = (float)(coverScale * 0.6);
            }
            else if (duration < 360) {
                coverScale = (float)(coverScale * 0.5);
            }
            else if (duration < 420) {
                coverScale = (float)(coverScale * 0.4);
            }
            else if (duration < 480) {
                coverScale = (float)(coverScale * 0.3);
            }
            else {
                coverScale = (float)(coverScale * 0.25);
            }
        }
        
        Log.d(LOG_TAG, "Cover scale: " + coverScale);
        return coverScale;
    }
    
    public static float imageScale() {
        return sharedImageScale;
    }
    
    /**
     * Reads one segment element into a new map. The parser must sit on the Segment start tag; its
     * attributes become entries, then parsing continues to the first Segment end tag, where it
     * returns and leaves the parser. Transitions opens the list under the Transition key, each
     * Transition adds a map of its attributes, and TBegin and TEnd become maps on the latest
     * transition. Other nested elements are skipped, and reaching the end of the document also
     * returns what was read.
     */
    public static ArrayMap<String, Object> loadFromXml(XmlPullParser parser)
        throws IOException, XmlPullParserException {
        ArrayMap<String, Object> properties = new ArrayMap<String, Object>(8);

        // All attribute values are stored as raw strings; the getters parse them only when asked.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            properties.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        
        List<ArrayMap<String, Object>> transitions = null;
        ArrayMap<String, Object> transition = null;

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    // A second Transitions element in the same segment replaces the list stored
                    // earlier.
                    if (parser.getName().equals(SEGMENT_TRANSITION_KEY + "s")) {
                        transitions = new ArrayList<ArrayMap<String, Object>>();
                        properties.put(SEGMENT_TRANSITION_KEY, transitions);
                    }
                    else if (parser.getName().equals(SEGMENT_TRANSITION_KEY)) {
                        // A Transition element is added to the list opened by the most recent
                        // Transitions element, so it has to appear inside one.
                        transition = new ArrayMap<String, Object>(2);
                        transitions.add(transition);
                        
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            transition.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    }
                    else if (parser.getName().equals(SEGMENT_TRANSITION_BEGIN_KEY)) {
                        // Begin and end look maps attach to the Transition read most recently, in
                        // the same shape savePropertiesToXml writes.
                        ArrayMap<String, Object> dimension = new ArrayMap<String, Object>(8);
                        transition.put(SEGMENT_TRANSITION_BEGIN_KEY, dimension);
                        
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            dimension.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    }
                    else if (parser.getName().equals(SEGMENT_TRANSITION_END_KEY)) {
                        ArrayMap<String, Object> dimension = new ArrayMap<String, Object>(8);
                        transition.put(SEGMENT_TRANSITION_END_KEY, dimension);
                        
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            dimension.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // The writer never nests Segment elements, so the first Segment end tag closes
                    // the element being read.
                    if (parser.getName().equals("Segment")) {
                        return properties;
                    }
                    
                    break;
            }
            
            eventType = parser.next();
        }
        
        return properties;
    }
    
    /**
     * Every entry other than "Transition" must be a String, or the cast throws; a null value is
     * left out, since the serializer cannot write it. Transitions are only collected in the loop
     * and written after it, because all attributes of an element must be written before its first
     * child tag.
     */
    public static void savePropertiesToXml(
        ArrayMap<String, Object> properties, XmlSerializer serializer) throws IOException {
        // Tags and attributes use no namespace. The caller must have set the serializer's output
        // and owns startDocument and endDocument, as copyPropertiesFrom does.
        serializer.startTag(null, "Segment");

        List<ArrayMap<String, Object>> transitions = null;

        for (int i = 0; i < properties.size(); i++) {
            String key = properties.keyAt(i);
            Object value = properties.valueAt(i);
            
            if (key.equals(SEGMENT_TRANSITION_KEY)) {
                transitions = (List<ArrayMap<String, Object>>)value;
            }
            else if (value != null) {
                serializer.attribute(null, key, (String)value);
            }
        }

        if (transitions != null) {
            serializer.startTag(null, SEGMENT_TRANSITION_KEY + "s");
            
            // Each transition follows the same order as the segment: its own attributes first,
            // then the TBegin and TEnd children, whose entries are all written as string
            // attributes.
            for (ArrayMap<String, Object> transition: transitions) {
                serializer.startTag(null, SEGMENT_TRANSITION_KEY);
                ArrayMap<String, Object> fromDimension = null;
                ArrayMap<String, Object> toDimension = null;
                
                for (int i = 0; i < transition.size(); i++) {
                    String key = transition.keyAt(i);
                    Object value = transition.valueAt(i);
                    
                    if (key.equals(SEGMENT_TRANSITION_BEGIN_KEY)) {
                        fromDimension = (ArrayMap<String, Object>)value;
                    }
                    else if (key.equals(SEGMENT_TRANSITION_END_KEY)) {
                        toDimension = (ArrayMap<String, Object>)value;
                    }
                    else {
                        serializer.attribute(null, key, (String)value);
                    }
                }
                
                if (fromDimension != null) {
                    serializer.startTag(null, SEGMENT_TRANSITION_BEGIN_KEY);
                    
                    for (int i = 0; i < fromDimension.size(); i++) {
                        String key = fromDimension.keyAt(i);
                        Object value = fromDimension.valueAt(i);
                        serializer.attribute(null, key, (String)value);
                    }
                    
                    serializer.endTag(null, SEGMENT_TRANSITION_BEGIN_KEY);
                }
                
                if (toDimension != null) {
                    serializer.startTag(null, SEGMENT_TRANSITION_END_KEY);
                    
                    for (int i = 0; i < toDimension.size(); i++) {
                        String key = toDimension.keyAt(i);
                        Object value = toDimension.valueAt(i);
                        serializer.attribute(null, key, (String)value);
                    }
                    
                    serializer.endTag(null, SEGMENT_TRANSITION_END_KEY);
                }
                
                serializer.endTag(null, SEGMENT_TRANSITION_KEY);
            }
            
            serializer.endTag(null, SEGMENT_TRANSITION_KEY + "s");
        }
        
        serializer.endTag(null, "Segment");
    }
    
    public static float segmentHeight() {
        return sharedSegmentHeight;
    }
    
    public static void setCompatibleWith1080P(boolean compatible) {
        sharedCompatibleWith1080P = compatible;
    }
    
    public static void setCompatibleWith2160P(boolean compatible) {
        sharedCompatibleWith2160P = compatible;
    }
    
    /**
     * Changes the duration used by coverImageScaleWithSegmentDuration for every segment at once.
     */
    public static void setCurrentDuration(float duration) {
        sharedCurrentDuration = duration;
    }
    
    public static void setCurrentScale(float scale) {
        sharedCurrentScale = scale;
    }
    
    public static void setImageScale(float scale) {
        sharedImageScale = scale;
    }
    
    public static void setSegmentHeight(float sharedSegmentHeight) {
        Segment.sharedSegmentHeight = sharedSegmentHeight;
    }
    
    /**
     * Collects the free stretches between transitions as Points whose x is the start and y the
     * length, in seconds relative to range start. It walks the list in order, so it relies on
     * transitions sorted by start; a stretch is added only where the next transition starts after
     * the previous one ended. Example: a 10 s range with transitions at 2–3 and 5–6 gives (0,2),
     * (3,2) and (6,4); with no transitions it gives (0,10), and with a range of 0 it gives none.
     */
    void _createEmptySpaceListForTransition(ArrayList<Point> list) {
        float begin = 0;
        
        int transitionCount = transitionCount();
        
        for (int i = 0; i < transitionCount; i++) {
            int transitionId = transitionIdAtIndex(i);
            float transitionStart = transitionStart(transitionId);
            float transitionEnd = transitionStart + transitionDuration(transitionId);
            
            if (transitionStart > begin) {
                list.add(new Point(begin, transitionStart - begin));
            }
            
            begin = transitionEnd;
        }
        
        if (begin < rangeDuration()) {
            list.add(new Point(begin, rangeDuration() - begin));
        }
    }
    
    // return value indicating that we changed the uid or not
    boolean _generateUid() {
        boolean changed = false;

        // Only a missing uid triggers generation; the random UUID string goes under UId and marks
        // uidGenerated. copyPropertiesFrom removes the key first to force a new one.
        if (uid() == null) {
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            properties.put(SEGMENT_UID_KEY, randomUUIDString);
            uidGenerated = true;
            changed = true;
        }
        
        return changed;
    }

    /**
     * Converts the stored source length to playback seconds by dividing by speed(). Example:
     * stored 10 at speed 2 gives 5; with nothing stored the result is 0. The map argument supplies
     * the length, but speed() always reads this segment's own map.
     */
    float _rangeDuration(ArrayMap<String, Object> properties) {
        String str = (String)properties.get(SEGMENT_RANGE_DURATION_KEY);
        if (str == null) {
            return 0;
        }

        return Float.parseFloat(str)/speed();
    }

    /**
     * Returns the stored source length as is, e.g. 10 at any speed.
     */
    float _rangeDurationIgnoreSpeed(ArrayMap<String, Object> properties) {
        String str = (String)properties.get(SEGMENT_RANGE_DURATION_KEY);
        if (str == null) {
            return 0;
        }
        
        return Float.parseFloat(str);
    }
    
    /**
     * Range start is stored without speed scaling; missing reads as 0.
     */
    float _rangeStart(ArrayMap<String, Object> properties) {
        String str = (String)properties.get(SEGMENT_RANGE_START_KEY);
        if (str == null) {
            return 0;
        }
        
        return Float.parseFloat(str);
    }
    
    /**
     * Maps a transition id to its list entry at id − 1; id 0, negative or too large ids, or a
     * segment without transitions give null. The result is the live entry, so writes through it
     * change the segment.
     */
    ArrayMap<String, Object> _transitionById(int transitionId) {
        ArrayMap<String, Object> properties = null;
        
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            this.properties.get(SEGMENT_TRANSITION_KEY);
        
        if (transitions != null) {
            int index = transitionId - 1;

            if (index >= 0 && index < transitions.size()) {
                properties = transitions.get(index);
            }
        }
        
        return properties;
    }
    
    /**
     * Same lookup but returns the TBegin or TEnd map of the transition, or null when either the
     * transition or that map is absent. The per-look getters and setters dereference the result
     * directly, so they need a valid id whose transition carries both maps, as
     * addTransitionAfterTime and duplicateTransition create.
     */
    ArrayMap<String, Object> _transitionById(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = null;

        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            this.properties.get(SEGMENT_TRANSITION_KEY);
        
        if (transitions != null) {
            int index = transitionId - 1;

            if (index >= 0 && index < transitions.size()) {
                properties = transitions.get(index);
                
                if (isBeginDimension) {
                    properties = (ArrayMap<String, Object>)
                        properties.get(SEGMENT_TRANSITION_BEGIN_KEY);
                }
                else {
                    properties = (ArrayMap<String, Object>)
                        properties.get(SEGMENT_TRANSITION_END_KEY);
                }
            }
        }
        
        return properties;
    }

    /**
     * Number of entries in the Transition list, 0 when the key is absent.
     */
    int _transitionCount(ArrayMap<String, Object> properties) {
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            properties.get(SEGMENT_TRANSITION_KEY);
        if (transitions == null) {
            return 0;
        }
        
        return transitions.size();
    }

    /**
     * Ids are index plus 1, so 0 can mean none throughout; an index outside the list gives 0.
     */
    int _transitionIdAtIndex(int index, ArrayMap<String, Object> properties) {
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            properties.get(SEGMENT_TRANSITION_KEY);
        if (transitions == null || index < 0 || index >= transitions.size()) {
            return 0;
        }
        
        return index + 1;
    }

    /**
     * Moves the start to argv[0] while keeping the end fixed. Example: start 2, duration 8 (end
     * 10) trimmed to 3 gives duration 7 and start 3, still ending at 10. The listener is notified
     * once per setter. Transition positions are fractions of the duration, so they stretch or
     * shrink with it.
     */
    public boolean acceptLeftTrimToTime(float[] argv) {
        float ndiff = argv[0] - rangeStart();
        setRangeDuration(rangeDuration() - ndiff);
        setRangeStart(argv[0]);
        
        return true;
    }

    /**
     * Keeps the start and makes argv[0] the new end: start 2 trimmed to 7 gives duration 5.
     */
    public boolean acceptRightTrimToTime(float[] argv) {
        setRangeDuration(argv[0] - rangeStart());
        return true;
    }
    
    /**
     * Adds a transition of the given length at the first free stretch at or after the absolute
     * time, falling back to a search from the segment's beginning, and returns its id, or 0 when
     * nothing fits. Both looks are filled from the previous transition's end look or, for the
     * first one, from the segment's own settings.
     */
    public int addTransitionAfterTime(float duration, float time) {
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            properties.get(SEGMENT_TRANSITION_KEY);
        if (transitions == null) {
            transitions = new ArrayList<ArrayMap<String, Object>>();
            properties.put(SEGMENT_TRANSITION_KEY, transitions);
        }
        
        int result = 0;
        
        // try to insert transition to the requested place
        time -= rangeStart();
        
        // Time is now relative to range start, the unit used by transition starts and by the gap
        // list.
        float start = findNextStartForTransitionAfterTime(duration, time);
        
        // cannot find a place to insert, let's search from the beginning
        if (start < 0) {
            start = findNextStartForTransitionAfterTime(duration, 0);
        }
        
        if (start < 0) {
            // not found
            return 0;
        }
        
        // The map is inserted still empty, so its position depends only on start; start and
        // duration are written through its id afterwards.
        ArrayMap<String, Object> transitionProperties = new ArrayMap<String, Object>();
        
        insertTransitionOfStartTime(transitionProperties, start);
        
        // The id is the list position plus 1.
        result = transitions.indexOf(transitionProperties) + 1;
        
        ArrayMap<String, Object> fromDimension = new ArrayMap<String, Object>();
        ArrayMap<String, Object> toDimension = new ArrayMap<String, Object>();
        
        // Both look maps must exist before setTransitionAsDefault, which writes into them through
        // _transitionById(id, flag) without a null check.
        transitionProperties.put(SEGMENT_TRANSITION_BEGIN_KEY, fromDimension);
        transitionProperties.put(SEGMENT_TRANSITION_END_KEY, toDimension);

        // Start and duration are stored as fractions of the current range duration.
        setTransitionStart(result, start);
        setTransitionDuration(result, duration);
        // Both looks get the same values, so the transition starts and ends with identical
        // settings until edited.
        setTransitionAsDefault(result, true);
        setTransitionAsDefault(result, false);
        
        return result;
    }
    
    public void beginTrimming() {
        
    }
    
    /**
     * Accepts two text forms: a brace form of four components and anything Color.parseColor
     * understands, which includes the #aarrggbb form setBorderColor writes. Unset or empty text
     * gives opaque white.
     */
    public int borderColor() {
        int result = SEGMENT_DEFAULT_BORDER_COLOR;
        String value = (String)properties.get(SEGMENT_BORDER_COLOR_KEY);
        
        if (value != null && value.length() > 0) {
            if (value.charAt(0) == '{') {
                // Matches text shaped like {{r, g},{b, a}} with optional minus signs and spaces
                // after commas; each component is scaled from 0..1 to 0..255 by truncation.
                // Example: {{1, 0},{0, 1}} gives opaque red, 0xFFFF0000. Brace text that does not
                // match keeps the white default.
                Pattern p = Pattern.compile("\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}");
                Matcher match = p.matcher(value);

                if (match.matches() && match.groupCount() >= 4) {
                    float r = Float.parseFloat(match.group(1));
                    float g = Float.parseFloat(match.group(2));
                    float b = Float.parseFloat(match.group(3));
                    float a = Float.parseFloat(match.group(4));

                    result = Color.argb((int)(a * 255), (int)(r * 255), (int)(g * 255), (int)(b * 255));
                }
            }
            else {
                // Color.parseColor throws IllegalArgumentException on text it does not recognize.
                result = Color.parseColor(value);
            }
        }
        
        return result;
    }
    
    /**
     * Written by setBorderWidth through Float.toString; unset reads as
     * SEGMENT_DEFAULT_BORDER_SIZE, 0. Float.parseFloat throws NumberFormatException on malformed
     * text, as do the other parsing getters.
     */
    public float borderWidth() {
        String value = (String)properties.get(SEGMENT_BORDER_WIDTH_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_BORDER_SIZE;
        }
        
        return Float.parseFloat(value);
    }
    
    /**
     * The fraction form shares the same default constant as the absolute width.
     */
    public float borderWidthFraction() {
        String value = (String)properties.get(SEGMENT_BORDER_WIDTH_FRACTION_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_BORDER_SIZE;
        }
        
        return Float.parseFloat(value);
    }

    /**
     * Color adjustments are integer strings under the Clr keys, defaulting to 0; Integer.parseInt
     * rejects text with a decimal point, so these keys have to be written by the int setters.
     */
    public int colorBlue() {
        String value = (String)properties.get(SEGMENT_COLOR_BLUE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorBrightness() {
        String value = (String)properties.get(SEGMENT_COLOR_BRIGHTNESS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorContrast() {
        String value = (String)properties.get(SEGMENT_COLOR_CONTRAST_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorExposure() {
        String value = (String)properties.get(SEGMENT_COLOR_EXPOSURE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorGreen() {
        String value = (String)properties.get(SEGMENT_COLOR_GREEN_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorHighlights() {
        String value = (String)properties.get(SEGMENT_COLOR_HIGHLIGHTS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorHue() {
        String value = (String)properties.get(SEGMENT_COLOR_HUE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorRed() {
        String value = (String)properties.get(SEGMENT_COLOR_RED_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorSaturation() {
        String value = (String)properties.get(SEGMENT_COLOR_SATURATION_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorShadows() {
        String value = (String)properties.get(SEGMENT_COLOR_SHADOWS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int colorWhiteBalance() {
        String value = (String)properties.get(SEGMENT_COLOR_WHITEBALANCE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    /**
     * Replaces this segment's settings with a copy of donor's while keeping this segment's own
     * range start; the donor's uid and timestamp are replaced with new ones.
     */
    public void copyPropertiesFrom(Segment donor) {
        float ownRangeStart = rangeStart();

        // Round-tripping through XML gives a deep copy: loadFromXml builds new maps and a new
        // transition list, so later edits on either segment do not reach the other.
        XmlSerializer serializer = Xml.newSerializer();
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            
            // The wrapper root keeps the document well formed; the parse loop ignores it and only
            // reacts to the Segment start tag.
            serializer.startTag(null, "Project");
            donor.saveToXml(serializer);
            serializer.endTag(null, "Project");
            
            serializer.endDocument();
            
            ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            
            int eventType = parser.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Segment")) {
                            properties = Segment.loadFromXml(parser);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        // The copy ends up with the start it had before the copy, plus its own uid and timestamp,
        // so it does not carry the donor's uid.
        properties.put(SEGMENT_RANGE_START_KEY, Float.toString(ownRangeStart));
        properties.remove(SEGMENT_UID_KEY);
        _generateUid();
        generateTimeStamp();
    }
    
    /**
     * Corner radius and its fraction form both default to 0 when unset.
     */
    public float cornerRadius() {
        String value = (String)properties.get(SEGMENT_CORNER_RADIUS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_CORNER_RADIUS;
        }
        
        return Float.parseFloat(value);
    }

    public float cornerRadiusFraction() {
        String value = (String)properties.get(SEGMENT_CORNER_RADIUS_FRACTION_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_CORNER_RADIUS;
        }
        
        return Float.parseFloat(value);
    }

    /**
     * Defaults are the shared constants (0,0) for the top left and (1,1) for the bottom right;
     * stored text is parsed by Point's String constructor, the form written by the setter through
     * toString.
     */
    public Point cropBottomRight() {
        String value = (String)properties.get(SEGMENT_CROP_BOTTOM_RIGHT_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT;
        }
        
        return new Point(value);
    }
    
    public Point cropTopLeft() {
        String value = (String)properties.get(SEGMENT_CROP_TOP_LEFT_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_CROP_TOP_LEFT;
        }
        
        return new Point(value);
    }
    
    /**
     * Returns a new LayerProperties regardless of size; layerPropertiesWithDestinationSize and
     * transitionLayerProperties do the same here.
     */
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Size size) {
        LayerProperties layerProperties = new LayerProperties();
        return layerProperties;
    }


    public void drawEditingStateBackgroundImage(Canvas canvas, RectF rect, int alpha, float scale) {
    }
    
    /**
     * Fills rect with the error background and draws errorMessage inside it with the listener's
     * left margin on both sides. It first shrinks the text one unit at a time to fit a single
     * line; if that would go down to a third of the rect height or less, it wraps the message
     * instead.
     */
    void drawErrorFrontCoverImage(Canvas canvas, RectF rect, String errorMessage) {
        if (errorBgPaint == null) {
            errorBgPaint = new Paint();
            // The background color is read from the listener only when the paint is first created;
            // later calls reuse it, as for the text color.
            errorBgPaint.setColor(listener.segmentGetErrorBackgroundColor(this));
            errorBgPaint.setStyle(Paint.Style.FILL);
        }
        
        canvas.drawRect(rect, errorBgPaint);
        
        if (errorTextPaint == null) {
            errorTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            errorTextPaint.setColor(listener.segmentGetErrorTextColor(this));
            errorTextPaint.setTextSize(listener.segmentGetErrorTextSize(this));
            errorTextPaint.setStyle(Paint.Style.FILL);
        }
        
        // Size is reset from the listener on every call because the fitting below shrinks it in
        // place on the shared paint.
        errorTextPaint.setTextSize(listener.segmentGetErrorTextSize(this));
        
        float leftMargin = listener.segmentGetErrorTextLeftMargin(this);
        // Single-line shrinking stops once the size reaches a third of the rect height; from there
        // the message is wrapped.
        float minSize = (rect.bottom - rect.top) / 3;
        boolean tooSmallAlready = false;
        
        // When the margins leave no width, only the background is drawn.
        if (rect.right - rect.left - 2 * leftMargin < 0) {
            return;
        }
        
        while (errorTextPaint.measureText(errorMessage) > rect.right - rect.left - 2 * leftMargin) {
            errorTextPaint.setTextSize(errorTextPaint.getTextSize() - 1);
            
            if (errorTextPaint.getTextSize() <= minSize) {
                tooSmallAlready = true;
                break;
            }
        }
        
        // The baseline at the vertical middle plus half the text size roughly centers one line.
        if (tooSmallAlready == false) {
            // fits on a single line
            canvas.drawText(errorMessage, rect.left + leftMargin, rect.top + (rect.bottom - rect.top) / 2 + errorTextPaint.getTextSize() / 2, errorTextPaint);
            return;
        }
        
        // Wraps at the same width and shrinks two units per pass until the block's height fits the
        // rect.
        StaticLayout staticLayout = new StaticLayout(errorMessage, errorTextPaint, (int)(rect.right - rect.left - 2 * leftMargin), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        
        while (staticLayout.getHeight() > rect.bottom - rect.top) {
            errorTextPaint.setTextSize(errorTextPaint.getTextSize() - 2);
            staticLayout = new StaticLayout(errorMessage, errorTextPaint, (int)(rect.right - rect.left - 2 * leftMargin), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }
        
        // Text smaller than a fifth of the rect height is not drawn, leaving only the background.
        // Example: a 300 by 90 rect with margin 10 has 280 usable width, wraps below size 30, and
        // draws only if the final size is at least 18.
        if (errorTextPaint.getTextSize() >= (rect.bottom - rect.top) / 5) {
            canvas.save();
            canvas.translate(rect.left + leftMargin, rect.top + (rect.bottom - rect.top) / 2 - staticLayout.getHeight() / 2);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }
    
    public void drawFrontCoverImage(Canvas canvas, RectF rect, int alpha, float scale) {
    }
    
    public String dump() {
        return properties.toString();
    }
    
    /**
     * Adds a copy of sourceTransitionId in the first free stretch after the source ends that fits
     * the same length, returning its id or 0. Unlike addTransitionAfterTime it does not retry from
     * the beginning. The copy keeps the source's other attributes, such as the duration fraction
     * and easing, and its looks.
     */
    public int duplicateTransition(int sourceTransitionId) {
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            properties.get(SEGMENT_TRANSITION_KEY);
        int result = 0;
        
        // The search starts at the source's end and asks for the source's length.
        float time = findNextStartForTransitionAfterTime(
            transitionDuration(sourceTransitionId), transitionStart(sourceTransitionId) + 
                transitionDuration(sourceTransitionId));
        
        if (time < 0) {
            return 0;
        }
        
        ArrayMap<String, Object> sourceProperties = _transitionById(sourceTransitionId);
        // Shallow copy: string attributes are copied, but TBegin and TEnd still point at the
        // source's maps until replaced below. Only the start fraction changes here.
        ArrayMap<String, Object> transitionProperties = new ArrayMap<String, Object>(sourceProperties);
        transitionProperties.put(SEGMENT_TRANSITION_START_KEY, Float.toString(time / rangeDuration()));
        
        insertTransitionOfStartTime(transitionProperties, time);
        
        result = transitions.indexOf(transitionProperties) + 1;
        
        // Fresh copies of the look maps, so editing the duplicate does not change the source.
        ArrayMap<String, Object> fromDimension = new ArrayMap<String, Object>((ArrayMap<String, Object>)
            transitionProperties.get(SEGMENT_TRANSITION_BEGIN_KEY));
        ArrayMap<String, Object> toDimension = new ArrayMap<String, Object>((ArrayMap<String, Object>)
            transitionProperties.get(SEGMENT_TRANSITION_END_KEY));
        
        transitionProperties.put(SEGMENT_TRANSITION_BEGIN_KEY, fromDimension);
        transitionProperties.put(SEGMENT_TRANSITION_END_KEY, toDimension);

        return result;
    }
    
    public float duration() {
        return rangeDuration();
    }
    
    public void endTrimming() {
        
    }
    
    // return negative if cannot be inserted there
    public float findNextStartForTransitionAfterTime(float duration, float startTime) {
        // Returns the start, relative to range start, of the first free stretch at or after
        // startTime that can hold duration, or -1. A stretch ending before startTime is skipped;
        // when startTime falls inside one, only the part after it counts. Example with free
        // stretches (0,2), (3,2), (6,4) and duration 1: startTime 0 gives 0, and startTime 2.5
        // skips the first stretch and gives 3.04.
        float result = -1;

        ArrayList<Point> spaceList = new ArrayList<Point>();
        
        _createEmptySpaceListForTransition(spaceList);
        
        for (Point p: spaceList) {
            if (p.x + p.y < startTime) {
                continue;
            }
            
            float offset = 0;
            
            if (p.x < startTime && p.x + p.y > startTime) {
                offset = startTime - p.x;
            }
            
            // A stretch longer than duration + 0.04 s places the transition 0.04 s after the
            // chosen point, except at position 0, leaving a gap after a preceding transition.
            if (p.y - offset > duration + 0.04) {
                result =  p.x + offset;

                if (result > 0) {
                    result += 0.04;
                }
                
                break;
            }
            else if (Util.compareTime(p.y - offset, duration, 0.01f) >= 0) {
                result = p.x + offset;
                break;
            }
        }

        return result;
    }
    
    /**
     * Takes an absolute timeline time and returns the id of the last transition whose start,
     * shifted by rangeStart, is at or before it, or 0. Its end is not checked, so once the first
     * transition has started every later time yields an id.
     */
    int findTransitionBeforeOrContainTime(float time) {
        int transitionId = 0;
        int transitionCount = transitionCount();
        
        for (int i = 0; i < transitionCount; i++) {
            int iteratingTransitionId = transitionIdAtIndex(i);
            float transitionStart = rangeStart() + transitionStart(iteratingTransitionId);

            // The list is sorted by start, so the first later start ends the scan.
            if (transitionStart > time) {
                break;
            }
            
            if (transitionStart <= time) {
                transitionId = iteratingTransitionId;
            }
        }
        
        return transitionId;
    }

    /**
     * Returns the id of the last transition that has fully ended by the absolute time, or 0.
     * Example: range start 10 with transitions at 2–3 and 5–6 relative: time 14 gives 1, since the
     * first ends at 13 and the second starts at 15; time 12.5 gives 0, since the first has not
     * ended.
     */
    int findTransitionBeforeTime(float time) {
        int transitionId = 0;
        int transitionCount = transitionCount();
        
        for (int i = 0; i < transitionCount; i++) {
            int iteratingTransitionId = transitionIdAtIndex(i);
            float transitionStart = rangeStart() + transitionStart(iteratingTransitionId);
            float transitionEnd = transitionStart + transitionDuration(iteratingTransitionId);

            if (transitionStart >= time) {
                break;
            }
            
            if (transitionEnd <= time) {
                transitionId = iteratingTransitionId;
            }
        }
        
        return transitionId;
    }
    
    public boolean frontCoverImageAvailable() {
        return false;
    }
    
    Bitmap frontCoverImageWithSize(Size displaySize, Size actualSize, float timeInSeconds) {
        return null;
    }
    
    /**
     * Stores wall-clock milliseconds as Double.toString text; values this large come out in E
     * notation, which timeStamp reads back with Double.parseDouble.
     */
    void generateTimeStamp() {
        double now = System.currentTimeMillis();
        properties.put(SEGMENT_TIMESTAMP_KEY, Double.toString(now));
    }
    
    public int getAvId() {
        return avId;
    }
    
    public int getAvId2() {
        return 0;
    }
    
    public int getFail() {
        return fail;
    }
    
    public ArrayMap<String, Object> getProperties() {
        return properties;
    }
    
    public int getState() {
        return state;
    }
    
    public boolean hasAudio() {
        return false;
    }

    /**
     * True only inside [rangeStart, rangeStart + rangeDuration) and before the first transition
     * starts, because findTransitionBeforeOrContainTime returns an id for any time from that point
     * on. Example: a range of 10 to 20 with a transition starting 2 s in is editable from 10 up to
     * just under 12.
     */
    public boolean inSegmentEditableArea(float seconds) {
        if (seconds < rangeStart() || seconds >= rangeStart() + rangeDuration()) {
            return false;
        }
        
        if (findTransitionBeforeOrContainTime(seconds) != 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Inserts transitionProperties before the first transition that starts after time, keeping the
     * list ordered by start, which the gap and lookup methods rely on. time is in segment-relative
     * seconds, the unit transitionStart returns. The Transition list must already be in
     * properties; the new map's own start key is not read here.
     */
    void insertTransitionOfStartTime(ArrayMap<String, Object> transitionProperties, float time) {
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            properties.get(SEGMENT_TRANSITION_KEY);
        
        int transitionCount = transitionCount();
        int index = 0;
        
        // find the index to insert
        while (index < transitionCount) {
            int transitionId = transitionIdAtIndex(index);
            float transitionStart = transitionStart(transitionId);
            
            // Strictly greater, so a new transition with the same start as existing ones goes
            // after them.
            if (transitionStart > time) {
                break;
            }

            index++;
        }
        
        // An index that reached the count means no later start was found, so the map is appended.
        if (index == transitionCount) {
            // append
            transitions.add(transitionProperties);
        }
        else {
            // insert at index
            transitions.add(index, transitionProperties);
        }
    }
    
    public boolean isDisabled() {
        return disabled;
    }
    
    public boolean isNewlyAdded() {
        return newlyAdded;
    }
    
    public boolean isTrimming() {
        return trimming;
    }
    
    public boolean isVisual() {
        return false;
    }
    
    String lastPathComponentOfAsset() {
        return null;
    }
    
    public LayerProperties layerPropertiesWithDestinationSize(Size size) {
        LayerProperties layerProperties = new LayerProperties();
        return layerProperties;
    }
    
    /**
     * Throws AssertionError instead of returning null when no listener is attached; otherwise the
     * listener supplies the manager.
     */
    ProjectManager manager() {
        if (listener == null) {
            throw new AssertionError();
        }
        
        return listener.segmentGetManager(this);
    }
    
    /**
     * Returns the id after transitionId, or 0 at the end. Since ids are index + 1, id n's
     * successor sits at index n. Example with 3 transitions: 1 gives 2, 3 gives 0, and 0 gives 1,
     * so passing 0 starts an iteration.
     */
    public int nextTransitionId(int transitionId) {
        int result = transitionId - 1 + 1;       // index of the next transition

        if (result < transitionCount()) {
            // there are more transitions
            return result + 1;
        }
        
        return 0;
    }
    
    public void notifyAVAssetReady(int dispatchId, int errorNo, int thumbnailIndex) {
        
    }
    
    /**
     * Playback length in seconds, the stored source length divided by speed; transition starts and
     * durations in seconds scale with it.
     */
    public float rangeDuration() {
        return _rangeDuration(properties);
    }
    
    public float rangeDurationIgnoreSpeed() {
        return _rangeDurationIgnoreSpeed(properties);
    }
    
    public float rangeStart() {
        return _rangeStart(properties);
    }
    
    public boolean ready() {
        return false;
    }
    
    public void release() {
        
    }
    
    void removeAssetInProjectPath(String projectPath) {
        
    }
    
    /**
     * Ids are positions plus one, so removing one shifts every later id down by one. An unknown id
     * removes nothing. The Transition list must already exist.
     */
    public void removeTransition(int transitionId) {
        List<ArrayMap<String, Object>> transitions = (List<ArrayMap<String, Object>>)
            properties.get(SEGMENT_TRANSITION_KEY);
        
        transitions.remove(_transitionById(transitionId));
    }
    
    /**
     * Swaps in the given map as is: no uid check, no timestamp and no listener notice.
     */
    public void replaceProperties(ArrayMap<String, Object> value) {
        properties = value;
    }
    
    public void saveToXml(XmlSerializer serializer) throws IOException {
        Segment.savePropertiesToXml(properties, serializer);
    }
    
    public void setAvId(int avId) {
        this.avId = avId;
    }
    
    public void setBorderColor(int value) {
        // %08x prints the int as eight lowercase hex digits in aarrggbb order, e.g. 0xFF00FF00
        // becomes #ff00ff00, which borderColor parses back through Color.parseColor.
        this.properties.put(SEGMENT_BORDER_COLOR_KEY, String.format("#%08x", value));
    }
    
    public void setBorderWidth(float value) {
        this.properties.put(SEGMENT_BORDER_WIDTH_KEY, Float.toString(value));
    }
    
    public void setBorderWidthFraction(float value) {
        this.properties.put(SEGMENT_BORDER_WIDTH_FRACTION_KEY, Float.toString(value));
    }

    public void setColorBlue(int value) {
        this.properties.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(value));
    }
    
    public void setColorBrightness(int value) {
        this.properties.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(value));
    }
    
    public void setColorContrast(int value) {
        this.properties.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(value));
    }
    
    public void setColorExposure(int value) {
        this.properties.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(value));
    }
    
    public void setColorGreen(int value) {
        this.properties.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(value));
    }
    
    public void setColorHighlights(int value) {
        this.properties.put(SEGMENT_COLOR_HIGHLIGHTS_KEY, Integer.toString(value));
    }
    
    public void setColorHue(int value) {
        this.properties.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(value));
    }
    
    public void setColorRed(int value) {
        this.properties.put(SEGMENT_COLOR_RED_KEY, Integer.toString(value));
    }
    
    public void setColorSaturation(int value) {
        this.properties.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(value));
    }
    
    public void setColorShadows(int value) {
        this.properties.put(SEGMENT_COLOR_SHADOWS_KEY, Integer.toString(value));
    }
    
    public void setColorWhiteBalance(int value) {
        this.properties.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(value));
    }
    
    public void setCornerRadius(float value) {
        this.properties.put(SEGMENT_CORNER_RADIUS_KEY, Float.toString(value));
    }
    
    public void setCornerRadiusFraction(float value) {
        this.properties.put(SEGMENT_CORNER_RADIUS_FRACTION_KEY, Float.toString(value));
    }

    public void setCropBottomRight(Point value) {
        this.properties.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, value.toString());
    }
    
    public void setCropTopLeft(Point value) {
        this.properties.put(SEGMENT_CROP_TOP_LEFT_KEY, value.toString());
    }
    
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    public void setFail(int fail) {
        this.fail = fail;
    }
    
    public void setListener(SegmentListener listener) {
        this.listener = listener;
    }
    
    public void setNewlyAdded(boolean newlyAdded)
    {
        this.newlyAdded = newlyAdded;
    }

    /**
     * Takes playback seconds and stores source seconds by multiplying by the current speed, the
     * inverse of rangeDuration. Example: speed 2 and duration 5 store 10.0. When changing both,
     * call setSpeed first, since the stored value depends on the speed at this moment.
     */
    public void setRangeDuration(float duration) {
        float sourceDuration = duration * speed();
        properties.put(SEGMENT_RANGE_DURATION_KEY, Float.toString(sourceDuration));

        if (listener != null) {
            listener.segmentRangeChanged(this);
        }
    }
    
    /**
     * Like setRangeDuration, writes first and then notifies the listener, so the listener sees the
     * new value.
     */
    public void setRangeStart(float value) {
        properties.put(SEGMENT_RANGE_START_KEY, Float.toString(value));
        
        if (listener != null) {
            listener.segmentRangeChanged(this);
        }
    }
    
    public void setShadowOffset(Size value) {
        this.properties.put(SEGMENT_SHADOW_OFFSET_KEY, value.toString());
    }
    
    public void setShadowOffsetFraction(Size value) {
        this.properties.put(SEGMENT_SHADOW_OFFSET_FRACTION_KEY, value.toString());
    }
    
    public void setShadowOpacity(float value) {
        this.properties.put(SEGMENT_SHADOW_OPACITY_KEY, Float.toString(value));
    }
    
    public void setShadowPixelOffset(Size value) {
        this.properties.put(SEGMENT_SHADOW_PIXEL_OFFSET_KEY, value.toString());
    }
    
    /**
     * Clamps to 0.25..4. The stored range length is left as is, so a new speed changes
     * rangeDuration and with it every transition's start and length in seconds: stored 10 reads 10
     * s at speed 1 and 5 s at speed 2.
     */
    public void setSpeed(float value) {
        if (value < 0.25f) {
            value = 0.25f;
        }
        
        if (value > 4f) {
            value = 4f;
        }
        this.properties.put(SEGMENT_SPEED_KEY, Float.toString(value));
    }
    
    /**
     * Stores, then reports the new state to the listener, even when it equals the current one.
     */
    void setState(int state) {
        this.state = state;

        if (listener != null) {
            listener.segmentStateChanged(this, state);
        }
    }
    
    public void setTrackId(int value) {
        this.properties.put(SEGMENT_TRACKID_KEY, Integer.toString(value));
    }
    
    /**
     * Like the other per-look setters, writes into the TBegin or TEnd map chosen by
     * isBeginDimension and needs a valid id with that map present.
     */
    public void setTransitionAnchorPoint(int transitionId, boolean isBeginDimension, Point anchorPoint) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, anchorPoint.toString());
    }
    
    /**
     * Fills one look of transitionId with a full set of transform, crop, volume and color values.
     * When there is a previous transition its end look is copied; for the first transition the
     * segment's own settings are used. Every key is written, so the look no longer depends on
     * getter defaults.
     */
    public void setTransitionAsDefault(int transitionId, boolean isBeginDimension) {
        // The previous transition's id; for the first transition this is 0, which _transitionById
        // maps to null, selecting the segment-level branch.
        int sourceTransition = transitionId - 1;
        
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        ArrayMap<String, Object> sourceProperties = _transitionById(sourceTransition);

        if (sourceProperties != null) {
            // Copies the previous transition's end look, so consecutive transitions carry on from
            // where the last one finished.
            properties.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(transitionMixVolume(sourceTransition, false)));
            properties.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, transitionScale(sourceTransition, false).toString());
            properties.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, transitionTranslation(sourceTransition, false).toString());
            properties.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(transitionTransparency(sourceTransition, false)));
            properties.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(transitionRotation(sourceTransition, false)));
            properties.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(transitionFlip(sourceTransition, false)));
            properties.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(transitionRotationX(sourceTransition, false)));
            properties.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(transitionRotationY(sourceTransition, false)));
            properties.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, transitionAnchorPoint(sourceTransition, false).toString());
            properties.put(SEGMENT_CROP_TOP_LEFT_KEY, transitionCropTopLeft(sourceTransition, false).toString());
            properties.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, transitionCropBottomRight(sourceTransition, false).toString());

            properties.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(transitionColorSaturation(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(transitionColorBrightness(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(transitionColorContrast(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(transitionColorWhiteBalance(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(transitionColorExposure(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(transitionColorHue(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_SHADOWS_KEY, Integer.toString(transitionColorShadows(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_HIGHLIGHTS_KEY, Integer.toString(transitionColorHighlights(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_RED_KEY, Integer.toString(transitionColorRed(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(transitionColorGreen(sourceTransition, false)));
            properties.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(transitionColorBlue(sourceTransition, false)));
        }
        else {
            // The segment-level getters supply their own defaults, so every key is written even
            // when the segment never set it.
            properties.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(userMixVolume()));
            properties.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, userTransformScale().toString());
            properties.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, userTransformTranslation().toString());
            properties.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(userTransparency()));
            properties.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(userTransformRotation()));
            properties.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(userTransformFlip()));
            properties.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(userTransformRotationX()));
            properties.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(userTransformRotationY()));
            properties.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, userTransformAnchorPoint().toString());
            properties.put(SEGMENT_CROP_TOP_LEFT_KEY, cropTopLeft().toString());
            properties.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, cropBottomRight().toString());

            properties.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(colorSaturation()));
            properties.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(colorBrightness()));
            properties.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(colorContrast()));
            properties.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(colorWhiteBalance()));
            properties.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(colorExposure()));
            properties.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(colorHue()));
            properties.put(SEGMENT_COLOR_SHADOWS_KEY, Integer.toString(colorShadows()));
            properties.put(SEGMENT_COLOR_HIGHLIGHTS_KEY, Integer.toString(colorHighlights()));
            properties.put(SEGMENT_COLOR_RED_KEY, Integer.toString(colorRed()));
            properties.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(colorGreen()));
            properties.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(colorBlue()));
        }
    }
    
    /**
     * Rotation is truncated to an int and stepped by 90 degrees, wrapping to 0 after 270.
     */
    public void setTransitionClockwiseRotation(int transitionId, boolean isBeginDimension)
    {
        setTransitionRotation(transitionId, isBeginDimension, ((int)transitionRotation(transitionId, isBeginDimension) + 90) % 360);
    }
    
    public void setTransitionColorBlue(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_BLUE_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorBrightness(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_BRIGHTNESS_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorContrast(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_CONTRAST_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorExposure(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_EXPOSURE_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorGreen(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_GREEN_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorHighlights(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_HIGHLIGHTS_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorHue(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_HUE_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorRed(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_RED_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorSaturation(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_SATURATION_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorShadows(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_SHADOWS_KEY, Integer.toString(value));
    }
    
    public void setTransitionColorWhiteBalance(int transitionId, boolean isBeginDimension, int value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_COLOR_WHITEBALANCE_KEY, Integer.toString(value));
    }
    
    /**
     * Java's % keeps the sign, so stepping from 0 gives -90, then -180 and -270, and -360 wraps to
     * 0; values stay negative until then.
     */
    public void setTransitionCounterclockwiseRotation(int transitionId, boolean isBeginDimension)
    {
        setTransitionRotation(transitionId, isBeginDimension, ((int)transitionRotation(transitionId, isBeginDimension) - 90) % 360);
    }
    
    public void setTransitionCropBottomRight(int transitionId, boolean isBeginDimension, Point bottomRight) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_CROP_BOTTOM_RIGHT_KEY, bottomRight.toString());
    }
    
    public void setTransitionCropTopLeft(int transitionId, boolean isBeginDimension, Point topLeft) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_CROP_TOP_LEFT_KEY, topLeft.toString());
    }
    
    /**
     * Stores the length as a fraction of the current rangeDuration, e.g. 1.5 s in a 6 s range
     * stores 0.25. It needs a nonzero range duration; with 0 the fraction is Infinity or NaN.
     */
    public void setTransitionDuration(int transitionId, float duration) {
        ArrayMap<String, Object> properties = _transitionById(transitionId);
        
        properties.put(SEGMENT_TRANSITION_DURATION_KEY, Float.toString(duration / rangeDuration()));
    }
    
    /**
     * Accepts any int; only the codes above have names.
     */
    public void setTransitionEasingFunction(int transitionId, int easingFunction) {
        ArrayMap<String, Object> properties = _transitionById(transitionId);
        properties.put(SEGMENT_TRANSITION_EASING_FUNCTION_KEY, Integer.toString(easingFunction));
    }
    
    /**
     * Flip is a bit set: 1 for horizontal, 2 for vertical.
     */
    void setTransitionFlip(int transitionId, boolean isBeginDimension, int flip) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(flip));
    }
    
    /**
     * Only bit 1 changes: flip 3 with horizontalFlip false becomes 2.
     */
    public void setTransitionHorizontalFlip(int transitionId, boolean isBeginDimension, boolean horizontalFlip)
    {
        if (horizontalFlip) {
            setTransitionFlip(transitionId, isBeginDimension, transitionFlip(transitionId, isBeginDimension) | 1);
        }
        else {
            setTransitionFlip(transitionId, isBeginDimension, transitionFlip(transitionId, isBeginDimension) & ~1);
        }
    }
    
    public void setTransitionMixVolume(int transitionId, boolean isBeginDimension, float value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(value));
    }

    public void setTransitionRotation(int transitionId, boolean isBeginDimension, float value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(value));
    }
    
    public void setTransitionRotationX(int transitionId, boolean isBeginDimension, float value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(value));
    }
    
    public void setTransitionRotationY(int transitionId, boolean isBeginDimension, float value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(value));
    }
    
    public void setTransitionScale(int transitionId, boolean isBeginDimension, Point scale) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, scale.toString());
    }
    
    /**
     * Turns a segment-relative start in seconds into a fraction of rangeDuration, as
     * setTransitionDuration does, so the transition moves proportionally when the range length or
     * the speed changes.
     */
    public void setTransitionStart(int transitionId, float start) {
        ArrayMap<String, Object> properties = _transitionById(transitionId);
        properties.put(SEGMENT_TRANSITION_START_KEY, Float.toString(start / rangeDuration()));
    }
    
    public void setTransitionTranslation(int transitionId, boolean isBeginDimension, Point translation) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, translation.toString());
    }
    
    public void setTransitionTransparency(int transitionId, boolean isBeginDimension, float value) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        properties.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(value));
    }
    
    /**
     * Only bit 2 changes: flip 1 with verticalFlip true becomes 3.
     */
    public void setTransitionVerticalFlip(int transitionId, boolean isBeginDimension, boolean verticalFlip)
    {
        if (verticalFlip) {
            setTransitionFlip(transitionId, isBeginDimension, transitionFlip(transitionId, isBeginDimension) | 2);
        }
        else {
            setTransitionFlip(transitionId, isBeginDimension, transitionFlip(transitionId, isBeginDimension) & ~2);
        }
    }
    
    public void setTrimming(boolean trimming) {
        this.trimming = trimming;
    }
    
    public void setType(String type) {
        properties.put(SEGMENT_TYPE_KEY, type);
    }
    
    public void setUserMixVolume(float value) {
        properties.put(SEGMENT_USER_MIX_VOLUME_KEY, Float.toString(value));
    }
    
    public void setUserTransformAnchorPoint(Point anchorPoint) {
        properties.put(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY, anchorPoint.toString());
    }
    
    /**
     * Same 90-degree stepping as the transition rotation helpers, applied to the segment's own
     * rotation.
     */
    public void setUserTransformClockwiseRotation()
    {
        setUserTransformRotation(((int)userTransformRotation() + 90) % 360);
    }
    
    public void setUserTransformCounterclockwiseRotation()
    {
        setUserTransformRotation(((int)userTransformRotation() - 90) % 360);
    }
    
    /**
     * Uses the same bit set as the transition flip: 1 horizontal, 2 vertical.
     */
    public void setUserTransformFlip(int flip) {
        properties.put(SEGMENT_USER_TRANSFORM_FLIP_KEY, Integer.toString(flip));
    }
    
    public void setUserTransformHorizontalFlip(boolean horizontalFlip)
    {
        if (horizontalFlip) {
            setUserTransformFlip(userTransformFlip() | 1);
        }
        else {
            setUserTransformFlip(userTransformFlip() & ~1);
        }
    }

    public void setUserTransformRotation(float value) {
        properties.put(SEGMENT_USER_TRANSFORM_ROTATE_KEY, Float.toString(value));
    }
    
    public void setUserTransformRotationX(float value) {
        properties.put(SEGMENT_USER_TRANSFORM_ROTATEX_KEY, Float.toString(value));
    }
    
    public void setUserTransformRotationY(float value) {
        properties.put(SEGMENT_USER_TRANSFORM_ROTATEY_KEY, Float.toString(value));
    }
    
    public void setUserTransformScale(Point scale) {
        properties.put(SEGMENT_USER_TRANSFORM_SCALE_KEY, scale.toString());
    }
    
    public void setUserTransformTranslation(Point userTranslation) {
        properties.put(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY, userTranslation.toString());
    }
    
    public void setUserTransformVerticalFlip(boolean verticalFlip)
    {
        if (verticalFlip) {
            setUserTransformFlip(userTransformFlip() | 2);
        }
        else {
            setUserTransformFlip(userTransformFlip() & ~2);
        }
    }
    
    public void setUserTransparency(float value) {
        properties.put(SEGMENT_USER_TRANSPARENCY_KEY, Float.toString(value));
    }
    
    /**
     * An unset offset or fraction gives a new default Size on each call, while shadowPixelOffset
     * returns the shared default constant.
     */
    public Size shadowOffset() {
        String value = (String)properties.get(SEGMENT_SHADOW_OFFSET_KEY);
        if (value == null) {
            return new Size();
        }
        
        return new Size(value);
    }
    
    public Size shadowOffsetFraction() {
        String value = (String)properties.get(SEGMENT_SHADOW_OFFSET_FRACTION_KEY);
        if (value == null) {
            return new Size();
        }
        
        return new Size(value);
    }
    
    public float shadowOpacity() {
        String value = (String)properties.get(SEGMENT_SHADOW_OPACITY_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_SHADOW_OPACITY;
        }
        
        return Float.parseFloat(value);
    }
    
    public Size shadowPixelOffset() {
        String value = (String)properties.get(SEGMENT_SHADOW_PIXEL_OFFSET_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_SHADOW_OFFSET;
        }
        
        return new Size(value);
    }
    
    /**
     * Stored values outside 0.25..4, which setSpeed never writes, read as 1 rather than being
     * clamped.
     */
    public float speed() {
        String speedStr = (String)properties.get(SEGMENT_SPEED_KEY);

        if (speedStr == null) {
            return 1;
        }

        float speed = Float.parseFloat(speedStr);
        if (speed < 0.25f || speed > 4f) {
            speed = 1;
        }
        
        return speed;
    }
    
    /**
     * Parses the milliseconds stored by generateTimeStamp; 0 when none was stored.
     */
    double timeStamp() {
        String timeStampString =
            (String)this.properties.get(SEGMENT_TIMESTAMP_KEY);

        if (timeStampString != null) {
            return Double.parseDouble(timeStampString);
        }
        
        return 0;
    }
    
    public boolean timeStampGenerated() {
        return false;
    }
    
    /**
     * Unset track id reads as 0.
     */
    public int trackId() {
        String value = (String)properties.get(SEGMENT_TRACKID_KEY);
        if (value == null) {
            return 0;
        }
        
        return Integer.parseInt(value);
    }
    
    /**
     * Per-look getters read the TBegin or TEnd map chosen by isBeginDimension and need a valid id
     * with that map present; an unset anchor gives the shared default constant.
     */
    public Point transitionAnchorPoint(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_ANCHOR_POINT;
        }
        
        return new Point(value);
    }

    /**
     * Color values on a look use the same integer strings and 0 default as the segment-level color
     * getters.
     */
    public int transitionColorBlue(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_COLOR_BLUE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorBrightness(int transitionId, boolean isBeginDimension)
    {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_COLOR_BRIGHTNESS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorContrast(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_CONTRAST_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorExposure(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties
            .get(SEGMENT_COLOR_EXPOSURE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorGreen(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_COLOR_GREEN_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorHighlights(int transitionId, boolean isBeginDimension)
    {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_HIGHLIGHTS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorHue(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_HUE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorRed(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_RED_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorSaturation(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_SATURATION_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorShadows(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_SHADOWS_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionColorWhiteBalance(int transitionId, boolean isBeginDimension)
    {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_COLOR_WHITEBALANCE_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_COLOR_VALUE;
        }
        
        return Integer.parseInt(value);
    }
    
    public int transitionCount() {
        return _transitionCount(properties);
    }
    
    public Point transitionCropBottomRight(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String cropBottomRight = (String) properties.get(SEGMENT_CROP_BOTTOM_RIGHT_KEY);
        if (cropBottomRight == null) {
            return SEGMENT_DEFAULT_CROP_BOTTOM_RIGHT;
        }
        
        return new Point(cropBottomRight);
    }
    
    public Point transitionCropTopLeft(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String) properties.get(SEGMENT_CROP_TOP_LEFT_KEY);
        if (value == null) {
            return SEGMENT_DEFAULT_CROP_TOP_LEFT;
        }
        
        return new Point(value);
    }
    
    /**
     * Converts the stored fraction back to seconds with the current rangeDuration: 0.25 in an 8 s
     * range gives 2 s.
     */
    public float transitionDuration(int transitionId) {
        ArrayMap<String, Object> properties = _transitionById(transitionId);
        String value = (String)properties.get(SEGMENT_TRANSITION_DURATION_KEY);
        if (value == null) {
            return 0;
        }
        
        return Float.parseFloat(value) * rangeDuration();
    }
    
    /**
     * A transition without a stored code reports INOUT_DEFAULT, 4.
     */
    public int transitionEasingFunction(int transitionId) {
        ArrayMap<String, Object> properties = _transitionById(transitionId);
        String value = (String)properties.get(SEGMENT_TRANSITION_EASING_FUNCTION_KEY);
        
        if (value == null) {
            return SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_DEFAULT;
        }
        
        return Integer.parseInt(value);
    }
    
    /**
     * Package-private bit set behind transitionHorizontalFlip and transitionVerticalFlip; unset
     * reads as 0.
     */
    int transitionFlip(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_FLIP_KEY);
        if (value == null) {
            return 0;
        }
        
        return Integer.parseInt(value);
    }
    
    public boolean transitionHorizontalFlip(int transitionId, boolean isBeginDimension) {
        return (transitionFlip(transitionId, isBeginDimension) & 1) != 0;
    }
    
    /**
     * Ids are index + 1; indexes outside the list give 0.
     */
    public int transitionIdAtIndex(int index) {
        return _transitionIdAtIndex(index, properties);
    }
    
    public LayerProperties transitionLayerProperties(int transitionId,
        boolean isBeginDimension, Size size) {
        LayerProperties layerProperties = new LayerProperties();
        return layerProperties;
    }
    
    /**
     * An unset volume reads as 1, the same default as userMixVolume.
     */
    public float transitionMixVolume(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_MIX_VOLUME_KEY);
        
        if (value == null) {
            return 1;
        }
        
        return Float.parseFloat(value);
    }

    public float transitionRotation(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_ROTATE_KEY);
        if (value == null) {
            return 0;
        }
        
        return Float.parseFloat(value);
    }
    
    public float transitionRotationX(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_ROTATEX_KEY);
        if (value == null) {
            return 0;
        }
        
        return Float.parseFloat(value);
    }
    
    public float transitionRotationY(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_ROTATEY_KEY);
        if (value == null) {
            return 0;
        }
        
        return Float.parseFloat(value);
    }
    
    /**
     * An unset scale is a new Point(1, 1) on each call.
     */
    public Point transitionScale(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_SCALE_KEY);
        if (value == null) {
            return new Point(1, 1);
        }
        
        return new Point(value);
    }

    /**
     * Returns seconds relative to range start; the find methods add rangeStart() to compare with
     * timeline time.
     */
    public float transitionStart(int transitionId) {
        ArrayMap<String, Object> properties = _transitionById(transitionId);
        String value = (String)properties.get(SEGMENT_TRANSITION_START_KEY);
        if (value == null) {
            return 0;
        }
        
        return Float.parseFloat(value) * rangeDuration();
    }
    
    public Point transitionTranslation(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String value = (String)properties.get(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY);
        if (value == null) {
            return new Point();
        }
        
        return new Point(value);
    }
    
    /**
     * An unset transparency reads as 0, matching userTransparency.
     */
    public float transitionTransparency(int transitionId, boolean isBeginDimension) {
        ArrayMap<String, Object> properties = _transitionById(transitionId, isBeginDimension);
        String userTransparency = (String)properties.get(SEGMENT_USER_TRANSPARENCY_KEY);
        if (userTransparency != null) {
            return Float.parseFloat(userTransparency);
        }

        return 0;
    }

    public boolean transitionVerticalFlip(int transitionId, boolean isBeginDimension) {
        return (transitionFlip(transitionId, isBeginDimension) & 2) != 0;
    }
    
    /**
     * Whatever text setType stored, null when unset.
     */
    public String type() {
        return (String)properties.get(SEGMENT_TYPE_KEY);
    }
    
    /**
     * Null only until _generateUid runs, which every constructor does.
     */
    public String uid() {
        return (String)properties.get(SEGMENT_UID_KEY);
    }
    
    public boolean uidGenerated() {
        return uidGenerated;
    }
    
    /**
     * An unset volume reads as 1; setTransitionAsDefault copies this into a first transition's
     * look.
     */
    public float userMixVolume() {
        String value = (String)properties.get(SEGMENT_USER_MIX_VOLUME_KEY);
        if (value == null) return 1;
        
        return Float.parseFloat(value);
    }

    /**
     * An unset anchor returns the shared constant (0.5, 0.5).
     */
    public Point userTransformAnchorPoint() {
        String anchorPoint =
            (String)this.properties.get(SEGMENT_USER_TRANSFORM_ANCHOR_POINT_KEY);
        if (anchorPoint == null) {
            return SEGMENT_DEFAULT_ANCHOR_POINT;
        }
        
        return new Point(anchorPoint);
    }
    
    /**
     * Package-private bit set behind the horizontal and vertical flip accessors; unset reads as 0.
     */
    int userTransformFlip() {
        String userFlip = (String)this.properties
            .get(SEGMENT_USER_TRANSFORM_FLIP_KEY);
        if (userFlip == null) return 0;
        
        return Integer.parseInt(userFlip);
    }
    
    public boolean userTransformHorizontalFlip() {
        return (userTransformFlip() & 1) != 0;
    }
    
    /**
     * Degrees as written by setUserTransformRotation, possibly negative after counterclockwise
     * steps.
     */
    public float userTransformRotation() {
        String rotation = (String)this.properties
            .get(SEGMENT_USER_TRANSFORM_ROTATE_KEY);
        if (rotation == null) return 0;
        
        return Float.parseFloat(rotation);
    }
    
    public float userTransformRotationX() {
        String rotation = (String)this.properties
            .get(SEGMENT_USER_TRANSFORM_ROTATEX_KEY);
        if (rotation == null) return 0;
        
        return Float.parseFloat(rotation);
    }
    
    public float userTransformRotationY() {
        String rotation = (String)this.properties
            .get(SEGMENT_USER_TRANSFORM_ROTATEY_KEY);
        if (rotation == null) return 0;
        
        return Float.parseFloat(rotation);
    }
    
    /**
     * An unset scale is a new Point(1, 1) on each call.
     */
    public Point userTransformScale() {
        String scaleStr = (String)this.properties
            .get(SEGMENT_USER_TRANSFORM_SCALE_KEY);
        if (scaleStr == null) {
            return new Point(1, 1);
        }
        
        return new Point(scaleStr);
    }
    
    public Point userTransformTranslation() {
        String translationStr = (String)this.properties
            .get(SEGMENT_USER_TRANSFORM_TRANSLATION_KEY);
        if (translationStr == null) {
            return new Point();
        }
        
        return new Point(translationStr);
    }
    
    public boolean userTransformVerticalFlip() {
        return (userTransformFlip() & 2) != 0;
    }
    
    /**
     * An unset transparency reads as 0.
     */
    public float userTransparency() {
        String userTransparency = (String)this.properties
            .get(SEGMENT_USER_TRANSPARENCY_KEY);
        if (userTransparency != null) {
            return Float.parseFloat(userTransparency);
        }

        return 0;
    }
}
