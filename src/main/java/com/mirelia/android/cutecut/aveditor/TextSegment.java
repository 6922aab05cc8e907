/*
 * Keeps a text layer's text, font, size, colour and alignment as strings in the inherited property
 * map, and draws a one-line preview of the text onto a canvas. Below API 23 the text is stored
 * with emoji turned into HTML decimal entities, and the decoded form is cached in memory. Font
 * size is stored with the video size it was chosen for and rescaled by width when read. Each
 * public constructor builds a text paint and a shadow paint, then submits a task to the shared
 * asset pool that marks the segment loaded.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextPaint;
import android.text.TextUtils;

import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.emoji.EmojiParser;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSegment extends LayerSegment {
    /**
     * Returned by fontName when no FontName property is stored; it stays null until
     * setDefaultFontName is called.
     */
    private static String defaultFontName;

    public static String getDefaultFontName() {
        return defaultFontName;
    }

    public static void setDefaultFontName(String defaultFontName) {
        TextSegment.defaultFontName = defaultFontName;
    }

    public static final String TEXT_SEGMENT_TYPE_VALUE = "TEXT";
    public static final String TEXT_SEGMENT_DEFAULT_FONT_NAME_PRIMARY = "Roboto Regular";
    public static final String TEXT_SEGMENT_DEFAULT_FONT_NAME_SECONDARY = "Roboto";
    public static final int TEXT_SEGMENT_DEFAULT_COLOR = Color.WHITE;
    public static final int TEXT_SEGMENT_DEFAULT_BORDER_COLOR = Color.YELLOW;
    public static final float TEXT_SEGMENT_DEFAULT_FONT_SIZE = 80;
    /**
     * Equal to TEXT_SEGMENT_ALIGNMENT_CENTER, so alignment() reports centre when nothing is
     * stored.
     */
    public static final int TEXT_SEGMENT_DEFAULT_ALIGNMENT = 1;
    private static final String TEXT_SEGMENT_TEXT_KEY = "Text";
    private static final String TEXT_SEGMENT_FONT_NAME_KEY = "FontName";
    private static final String TEXT_SEGMENT_FONT_SIZE_KEY = "FontSize";
    private static final String TEXT_SEGMENT_VIDEO_SIZE_KEY = "VideoSize";
    private static final String TEXT_SEGMENT_COLOR_KEY = "Color";
    private static final String TEXT_SEGMENT_ALIGNMENT_KEY = "Alignment";
    public static final int TEXT_SEGMENT_ALIGNMENT_LEFT = 0;
    public static final int TEXT_SEGMENT_ALIGNMENT_CENTER = 1;
    public static final int TEXT_SEGMENT_ALIGNMENT_RIGHT = 2;

    /**
     * Builds a segment from stored properties; newSegment goes straight to setNewlyAdded. The
     * paints take their size and colour from the listener, not from the properties. Because the
     * load task runs on the pool thread, the state changes happen after this constructor returns.
     */
    public TextSegment(ArrayMap<String, Object> props, Segment.SegmentListener listener, boolean newSegment) {
        super(props, listener);

        setNewlyAdded(newSegment);

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setColor(listener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(listener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                TextSegment.this._loadAsset();
            }
        });
    }

    /**
     * Copies another segment at a new start time; new paints are built for this segment instead of
     * reusing the source segment's paints.
     */
    public TextSegment(TextSegment seg, float start,  Segment.SegmentListener listener) {
        super(seg, start, listener);

        setType(TEXT_SEGMENT_TYPE_VALUE);

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setColor(listener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(listener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                TextSegment.this._loadAsset();
            }
        });
    }

    /**
     * Creates a segment from raw text. setText runs after super(listener) because, below API 23,
     * it calls the listener. Habits are applied only when given, and before the paints are built.
     */
    public TextSegment(String text, float position, float duration, SegmentListener listener, UserHabits habits, Util.Size habitsVideoSize) {
        super(listener);

        setText(text);

        setType(TEXT_SEGMENT_TYPE_VALUE);
        setRangeStart(position);
        setRangeDuration(duration);

        if (habits != null) {
            habits.applyHabitsToTextSegment(this, habitsVideoSize);
        }

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setColor(listener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(listener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                TextSegment.this._loadAsset();
            }
        });
    }

    /**
     * A text segment has no external asset, so it moves through loading straight to load-OK with
     * no work in between.
     */
    void _loadAsset() {
        setState(SEGMENT_STATE_LOADING);
        setState(SEGMENT_STATE_LOAD_ASSET_OK);
    }

    /**
     * Sets no type, builds no paints and submits no load task, so textPaint and shadowPaint stay
     * null here.
     */
    TextSegment(SegmentListener listener) {
        super(listener);
    }

    private TextPaint textPaint;
    private TextPaint shadowPaint;

    public String text() {
        String textString = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23+ stores the text as is.
            textString = (String) properties.get(TEXT_SEGMENT_TEXT_KEY);
            if (textString == null) {
                textString = "";
            }
        } else { // older versions store emojis as HTML decimal entities
            // Once textCache is set, by setText or by an earlier read, the stored property is not
            // read again.
            if (textCache != null) {
                textString = textCache;
            } else {
                textString = (String) properties.get(TEXT_SEGMENT_TEXT_KEY);

                if (textString == null) {
                    textString = "";
                }

                // prepare emoji
                listener.segmentMakeSureEmojisLoaded(this);
                // Turns the stored HTML decimal entities back into emoji; a null result is stored
                // as an empty string.
                textCache = EmojiParser.parseToUnicode(textString);

                if (textCache == null) {
                    textCache = "";
                }
                textString = textCache;
            }
        }

        return textString;
    }

    public void setText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23+ stores the text as is.
            properties.put(TEXT_SEGMENT_TEXT_KEY, text);
        } else {
            // The cache keeps the caller's text as given, while the property gets the
            // entity-escaped form, so text() returns the original string.
            textCache = text;
            // prepare emoji
            listener.segmentMakeSureEmojisLoaded(this);
            String htmlEscape = EmojiParser.parseToHtmlDecimal(text);
            properties.put(TEXT_SEGMENT_TEXT_KEY, htmlEscape);
        }
    }

    private String textCache = null;

    public String fontName() {
        String fontName = (String) properties.get(TEXT_SEGMENT_FONT_NAME_KEY);
        if (fontName == null) {
            fontName = getDefaultFontName();
        }
        return fontName;
    }

    public void setFontName(String fontName) {
        properties.put(TEXT_SEGMENT_FONT_NAME_KEY, fontName);
    }

    /**
     * Picks a source size from the manager's resolution: 2 gives 640x640, 1 gives 1280x720 or
     * 720x1280 by orientation, anything else gives 640x480 or 480x640. A stored VideoSize replaces
     * it when both sides are non-zero. Only widths are used: a size of 80 stored with 720x1280 and
     * read for a 1080-wide video gives 80 * 1080 / 720 = 120.
     */
    public float fontSizeInVideoSize(Util.Size videoSize) {
        Util.Size srcVideoSize;

        if (listener.segmentGetManager(this).getResolution() == 2) {
            srcVideoSize = new Util.Size(640.0F, 640.0F);
        } else if (listener.segmentGetManager(this).getResolution() == 1) {
            if (listener.segmentGetManager(this).isLandscape()) {
                srcVideoSize = new Util.Size(1280.0F, 720.0F);
            } else {
                srcVideoSize = new Util.Size(720.0F, 1280.0F);
            }
        } else {
            if (listener.segmentGetManager(this).isLandscape()) {
                srcVideoSize = new Util.Size(640.0F, 480.0F);
            } else {
                srcVideoSize = new Util.Size(480.0F, 640.0F);
            }
        }

        String videoSizeStr = (String) properties.get(TEXT_SEGMENT_VIDEO_SIZE_KEY);
        if (videoSizeStr != null) {
            Util.Size size = new Util.Size(videoSizeStr);
            if ((size.width != 0) && (size.height != 0)) {
                srcVideoSize = size;
            }
        }

        // Defaults to 80 when no FontSize is stored; a non-numeric stored value makes parseFloat
        // throw NumberFormatException.
        float fontSizeDraw = TEXT_SEGMENT_DEFAULT_FONT_SIZE;
        String fontSizeStr = (String) properties.get(TEXT_SEGMENT_FONT_SIZE_KEY);
        if (fontSizeStr == null) {
            fontSizeDraw = TEXT_SEGMENT_DEFAULT_FONT_SIZE;
        } else {
            fontSizeDraw = Float.parseFloat(fontSizeStr);
        }

        float videoWidth = videoSize.width;

        float fontSizeWidth = fontSizeDraw * (videoWidth / srcVideoSize.width);

        return fontSizeWidth;
    }

    /**
     * Leaves VideoSize untouched, so later reads scale against any earlier stored video size or
     * the resolution-based default.
     */
    public void setFontSizeRegardlessVideoSize(float fontSize) {
        properties.put(TEXT_SEGMENT_FONT_SIZE_KEY, Float.toString(fontSize));
    }

    public void setFontSize(float fontSize, Util.Size videoSize) {
        // Stores the video size with the font size so fontSizeInVideoSize can rescale it; the
        // string is read back through the Util.Size(String) constructor.
        properties.put(TEXT_SEGMENT_VIDEO_SIZE_KEY, videoSize.toString());
        properties.put(TEXT_SEGMENT_FONT_SIZE_KEY, Float.toString(fontSize));
    }

    /**
     * Reads one of two formats, a brace-nested component list or a string for Color.parseColor; a
     * missing or empty value gives white.
     */
    public int color() {
        int argb = Color.WHITE;

        String colorStr = (String) properties.get(TEXT_SEGMENT_COLOR_KEY);
        if ((colorStr == null) || (colorStr.length() <= 0)) {
            argb = Color.WHITE;
        } else {
            if (colorStr.charAt(0) == '{') {
                // "{{r, g}, {b, a}}" with components in 0..1
                String patternStr = "\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}";
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(colorStr);
                // If the brace form does not match, argb keeps its white default.
                if (matcher.matches() && matcher.groupCount() >= 4) {
                    float r = Float.parseFloat(matcher.group(1));
                    float g = Float.parseFloat(matcher.group(2));
                    float b = Float.parseFloat(matcher.group(3));
                    float a = Float.parseFloat(matcher.group(4));

                    // Each component is multiplied by 255 and truncated, so "{{1, 0.5}, {0, 1}}"
                    // becomes argb(255, 255, 127, 0).
                    int ia = (int) (a * 0xFF);
                    int ir = (int) (r * 0xFF);
                    int ig = (int) (g * 0xFF);
                    int ib = (int) (b * 0xFF);

                    argb = Color.argb(ia, ir, ig, ib);
                }
            } else {
                // Color.parseColor throws IllegalArgumentException on a string it cannot read.
                argb = Color.parseColor(colorStr);
            }
        }

        return argb;
    }

    public void setColor(int argb) {
        // Written as '#' followed by all eight hex digits, so white (-1) is stored as "#ffffffff"
        // and is read back through parseColor.
        properties.put(TEXT_SEGMENT_COLOR_KEY, String.format("#%08x", argb));
    }

    /**
     * With nothing stored this is centre (1); a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public int alignment() {
        String alignmentStr = (String) properties.get(TEXT_SEGMENT_ALIGNMENT_KEY);
        if (alignmentStr == null) {
            return TEXT_SEGMENT_DEFAULT_ALIGNMENT;
        } else {
            return Integer.parseInt(alignmentStr);
        }
    }

    public void setAlignment(int value) {
        properties.put(TEXT_SEGMENT_ALIGNMENT_KEY, Integer.toString(value));
    }

    @Override
    public boolean frontCoverImageAvailable() {
        return true;
    }

    /**
     * Draws the text on one line inside bounds, with a shadow behind it. An empty string is
     * replaced by the listener's placeholder. The font size shrinks to fit the width, and text
     * that still does not fit is cut off with an ellipsis.
     */
    @Override
    public void drawFrontCoverImage(Canvas canvas, RectF bounds, int alpha, float scale) {
        float leftMargin = listener.segmentGetDrawTextLeftMargin(this);
        // The shrink loop stops at a third of the bounds height; a 90-pixel-tall box stops
        // shrinking at 30.
        float minFontSize = ((bounds.bottom - bounds.top) / 3);

        String string = text();

        if ((string == null) || (string.length() <= 0)) {
            string = listener.segmentGetNoTextString(this);
        }

        // A user-installed font with this name wins over a bundled one; if neither is found, or
        // loading the file throws, both paints fall back to sans-serif normal.
        String fontPath = FontManager.findUserFont(fontName());
        if (fontPath == null) {
            fontPath = FontManager.findFont(fontName());
        }

        if (fontPath != null) {
            try {
                textPaint.setTypeface(Typeface.createFromFile(fontPath));
                shadowPaint.setTypeface(Typeface.createFromFile(fontPath));
            } catch (Exception e) {
                e.printStackTrace();
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                shadowPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            }
        } else {
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            shadowPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }

        // Reset on every call because the loop below shrinks textPaint in place; without this,
        // each redraw would start from the last shrunk size.
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));

        textPaint.setAlpha(alpha);
        shadowPaint.setAlpha(alpha);

        float actualWidth = bounds.right - bounds.left - (leftMargin * 2);

        // Takes off one unit per pass until the text fits the width inside both margins or the
        // size drops to the minimum. For example, size 60 text measuring 250 in a 200-wide area
        // shrinks step by step until it measures 200 or less.
        while (textPaint.measureText(string) > actualWidth) {
            textPaint.setTextSize(textPaint.getTextSize() - 1);
            if (textPaint.getTextSize() <= minFontSize) {
                // reached to min font size.
                break;
            }
        }

        // Text that is still too wide at the minimum size is ellipsized at the end. If that leaves
        // nothing, "..." is tried, and if even that is too wide, an empty string is drawn.
        if (textPaint.measureText(string) > actualWidth) {
            string = (String) TextUtils.ellipsize(string, textPaint, actualWidth, TextUtils.TruncateAt.END);
            if (string.length() <= 0) {
                string = "...";
                if (textPaint.measureText(string) > actualWidth) {
                    string = "";
                }
            }
        }

        shadowPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);

        float delta = listener.segmentGetDrawShadowOffset(this);
        // The shadow takes the final shrunk size so it lines up with the text drawn over it.
        shadowPaint.setTextSize(textPaint.getTextSize());
        // Puts the baseline half a text size below the vertical centre; with top 0, bottom 100 and
        // size 40 it falls at 70.
        float baseline = bounds.top + ((bounds.bottom - bounds.top) / 2) + (shadowPaint.getTextSize() / 2);
        // The shadow is drawn first, moved up and left by delta, so the main text is painted over
        // it.
        canvas.drawText(string, bounds.left + leftMargin - delta, baseline - delta, shadowPaint);
        canvas.drawText(string, bounds.left + leftMargin, baseline, textPaint);
    }

    /**
     * Always true, since loading a text segment involves no asset work.
     */
    @Override
    public boolean ready() {
        return true;
    }

    /**
     * Places the layer at the centre of the destination at full width scale and half height scale;
     * a 1920x1080 destination gives position (960, 540).
     */
    @Override
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size size) {
        LayerProperties defaultLayerProperties = new LayerProperties();
        defaultLayerProperties.xscale = 1.0f;
        defaultLayerProperties.yscale = 0.5f;
        defaultLayerProperties.position = new Util.Point(size.width / 2, size.height / 2);
        return defaultLayerProperties;
    }
}
