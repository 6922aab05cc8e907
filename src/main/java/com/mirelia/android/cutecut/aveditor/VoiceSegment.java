/*
 * Models a recorded voice clip on the timeline, keeping its file path, trim window and meter
 * values as entries in the inherited properties map. All constructors except the listener-only one
 * build the stroke paint and queue _loadAsset on the shared asset pool, which moves the segment
 * into the loading state. notifyAVAssetReady then records the asset length and fills zero range or
 * trim durations, or sets a fail reason. The trim handlers clamp edits to the loaded asset, the
 * two draw methods turn meter values into vertical bars, and saveToXml writes the map back out as
 * XML attributes and nested transition elements.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class VoiceSegment extends SoundSegment {
    public static final String VOICE_SEGMENT_TYPE_VALUE = "VOICE";

    private static final String VOICE_SEGMENT_FILE_KEY = "File";
    private static final String VOICE_SEGMENT_TRIM_START_KEY = "TrimStart";
    private static final String VOICE_SEGMENT_TRIM_DURATION_KEY = "TrimDuration";
    private static final String VOICE_SEGMENT_METER_VALUES_KEY = "MeterValues";

    /**
     * Set only by a successful notifyAVAssetReady, so until then duration() is 0, and the
     * right-trim clamp and both draw widths use 0.
     */
    private float assetDuration;

    /**
     * Stroke paint used by both draw methods, which reset its width and alpha on every call; only
     * the listener-only constructor leaves it unset.
     */
    private Paint linePaint;

    /**
     * Rebuilds a segment from a stored property map. Loading runs on the pool thread, so the state
     * changes after this constructor has returned.
     */
    public VoiceSegment(ArrayMap<String, Object> properties, SegmentListener listener, boolean newlyCreated) {
        super(properties, listener);

        setNewlyAdded(newlyCreated);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(listener.segmentGetVoiceMeterValuesColor(this));

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Calls the superclass only: no paint is created and no asset load is queued.
     */
    public VoiceSegment(SegmentListener listener) {
        super(listener);
    }

    /**
     * The superclass builds the segment from an existing sound segment and a range start; paint
     * and loading are then set up as in the other constructors.
     */
    public VoiceSegment(SoundSegment segment, float rangeStart, SegmentListener listener) {
        super(segment, rangeStart, listener);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(listener.segmentGetVoiceMeterValuesColor(this));

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Builds a segment for a new recording. setFile stores the path relative to the project
     * directory when it lies inside it, and the meters are kept as a list until saved.
     */
    public VoiceSegment(String fileUrl, float rangeStart, List<Float> meterValues, SegmentListener listener) {
        super(listener);
        setType(VOICE_SEGMENT_TYPE_VALUE);
        setRangeStart(rangeStart);

        // asset file path
        setFile(fileUrl);

        // all meter values
        setMeterValues(meterValues);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(listener.segmentGetVoiceMeterValuesColor(this));

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Runs on the pool thread. It only marks the segment as loading, which is the one state in
     * which notifyAVAssetReady acts on the result.
     */
    private void _loadAsset() {
        setState(SEGMENT_STATE_LOADING);
    }

    /**
     * Joins the meter list with bare commas, so [0.5, 0.25] gives "0.5,0.25" and an empty list
     * gives "". It returns null when no meter values are stored, and meterValues() parses this
     * text back.
     */
    String _meterValuesString() {
        List<Float> meterValues = meterValues();
        // save all meter values
        if (meterValues != null) {
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            for (Float meterValue : meterValues) {
                if (i != 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(meterValue);
                i++;
            }
            return stringBuilder.toString();
        }
        return null;
    }

    @Override
    public boolean acceptLeftTrimToTime(float[] time) {
        boolean result = false;

        // Both the old trim start and the delta are taken before the super call, so they are
        // measured from the left edge as it was before the edit.
        float originTrimStart = trimStart();

        float deltaTime = time[0] - rangeStart();
        float newTrimStart = originTrimStart + deltaTime;
        // The edge would pass the start of the file. For example, with rangeStart 10, trimStart 2
        // and a request for 7, the delta is -3 and the new trim start would be -1, so time[0] is
        // set to 8, the earliest edge that is allowed. The method then returns false to report the
        // clamp.
        if (newTrimStart < 0) {
            time[0] = rangeStart() - originTrimStart;

            super.acceptLeftTrimToTime(time);

            // The trim duration grows by the trim start read after the super call, and the trim
            // start is then pinned to 0.
            float deltaTimeForNewRangeStart = 0 - trimStart();

            float newTrimDuration = trimDuration() - deltaTimeForNewRangeStart;
            setTrimDuration(newTrimDuration);

            setTrimStart(0);
        }
        else {
            super.acceptLeftTrimToTime(time);

            // The trim duration shrinks by as much as the trim start moves. For example, with
            // rangeStart 10, trimStart 2, trimDuration 5 and a request for 12, the new trim start
            // is 4 and the duration becomes 3.
            float newTrimDuration = trimDuration() - (newTrimStart - trimStart());
            setTrimDuration(newTrimDuration);

            setTrimStart(newTrimStart);

            result = true;
        }

        return result;
    }

    @Override
    public boolean acceptRightTrimToTime(float[] time) {
        boolean result = false;

        // The requested right edge minus the left edge gives the new length, and range and trim
        // durations are both set to it.
        float deltaTime = time[0] - rangeStart();

        // This clamps so the trim window never runs past the end of the file. For example, with
        // rangeStart 10, trimStart 2, assetDuration 6 and a request for 16, the length is 6 and 2
        // + 6 > 6, so time[0] becomes 14, both durations become 4, and the method returns false.
        if (trimStart() + deltaTime > assetDuration) {
            time[0] = rangeStart() + (assetDuration - trimStart());

            deltaTime = assetDuration - trimStart();

            setRangeDuration(deltaTime);
            setTrimDuration(deltaTime);
        }
        else {
            setRangeDuration(deltaTime);
            setTrimDuration(deltaTime);

            result = true;
        }

        return result;
    }

    @Override
    public void drawEditingStateBackgroundImage(Canvas canvas, RectF validRect, int alpha, float scale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE || isDisabled()) {
            return;
        }

        List<Float> meterValues = meterValues();

        // Covers the whole asset rather than the trimmed part, at scale pixels per second of
        // audio.
        float totalWidth = assetDuration * scale;
        // Each step is one bar as wide as the pixel share of one meter value, with a minimum of 1
        // px. For example, 3 s at scale 100 gives 300 px: 100 values draw 3 px bars, while 600
        // values draw 1 px bars and use every second value.
        float pixelsPerMeterValue = Math.max(totalWidth / meterValues.size(), 1);

        // Each line is centred on the rect's middle, with a length proportional to the meter
        // value.
        float height = validRect.bottom - validRect.top;
        float x = validRect.left;

        linePaint.setStrokeWidth(pixelsPerMeterValue);
        linePaint.setAlpha(alpha);
        float startedAt = 0;
        int meterValuesIndex;
        while (startedAt < totalWidth) {
            meterValuesIndex = (int) (startedAt * meterValues.size() / totalWidth);
            if (meterValuesIndex < meterValues.size()) {
                // The bar is centred vertically and spans the meter value's fraction of the
                // height, so a value of 1 fills the rect and 0.5 covers its middle half.
                float y = height * meterValues.get(meterValuesIndex);
                canvas.drawLine(x, validRect.top + (height - y) / 2, x, validRect.top + (height + y) / 2, linePaint);
            }
            startedAt += pixelsPerMeterValue;
            x += pixelsPerMeterValue;
        }
    }

    @Override
    public void drawFrontCoverImage(Canvas canvas, RectF validRect, int alpha, float scale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            // fail state 2: asset file not found
            String errorText = getFail() == SEGMENT_FAIL_REASON_NOT_FOUND ? listener.segmentGetNotFoundText(this) : listener.segmentGetLoadErrorText(this);
            drawErrorFrontCoverImage(canvas, validRect, errorText);
            return;
        }

        if (isDisabled()) {
            return;
        }

        List<Float> meterValues = meterValues();

        float totalWidth = assetDuration * scale;

        // Only the trimmed window is drawn, but it is drawn from validRect.left. Pixel positions
        // are mapped to meter indices over the full asset width, so the values for the trimmed-off
        // lead are skipped.
        float trimStartX = trimStart() * scale;
        float trimEndX = trimStartX + trimDuration() * scale;

        float height = validRect.bottom - validRect.top;

        linePaint.setStrokeWidth(1);
        linePaint.setAlpha(alpha);
        float x = validRect.left;
        float startedAt = trimStartX;
        int meterValuesIndex;
        // Draws one 1 px line per pixel from trimStartX to trimEndX, both ends included.
        while (startedAt <= trimEndX) {
            meterValuesIndex = (int) (startedAt * meterValues.size() / totalWidth);
            if (meterValuesIndex < meterValues.size()) {
                float y = height * meterValues.get(meterValuesIndex);
                canvas.drawLine(x, validRect.top + (height - y) / 2, x, validRect.top + (height + y) / 2, linePaint);
            }
            startedAt += 1;
            x += 1;
        }
    }

    @Override
    public boolean frontCoverImageAvailable() {
        // True once meter values are stored, either as loaded text or as a list.
        return meterValues() != null;
    }

    @Override
    public float duration() {
        // Gives the full length of the asset rather than the trimmed length; the view sizes its
        // frame from this value.
        return assetDuration;
    }

    /**
     * Requires the File property to be set. A relative path is resolved against the project
     * directory, and a value starting with '/' is returned as is.
     */
    public String file() {
        String fileString = (String) properties.get(VOICE_SEGMENT_FILE_KEY);
        if (!fileString.startsWith("/")) {
            // relative path
            fileString = listener.segmentGetProjectDirectory(this) + '/' + fileString;
        }
        return fileString;
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    @Override
    public void notifyAVAssetReady(int id, int errorNo, int thumbnailIndex) {
        super.notifyAVAssetReady(id, errorNo, thumbnailIndex);

        // Acts only while loading. A nonzero errorNo means failure, split into a missing file (2)
        // and other errors (1).
        if (getState() == SEGMENT_STATE_LOADING) {
            if (errorNo != 0) {
                // The file's existence on disk decides which fail reason is set.
                File file = new File(file());
                if (!file.exists()) {
                    setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
                }
                else {
                    setFail(SEGMENT_FAIL_REASON_GENERAL);
                }
            }
            else {
                assetDuration = listener.segmentGetAVAudioAssetDuration(this);

                if (rangeDuration() == 0) {
                    setRangeDuration(assetDuration);
                }
                else {
                    // A nonzero range duration is kept, but it is still written again through the
                    // setter.
                    setRangeDuration(rangeDuration());
                }

                if (trimDuration() == 0) {
                    setTrimDuration(assetDuration);
                }
            }

            // This is reached on failure as well, so the fail reason, not the state, tells success
            // from failure.
            setState(SEGMENT_STATE_LOAD_ASSET_OK);
        }
    }

    @Override
    public boolean ready() {
        return true;
    }

    @Override
    public void saveToXml(XmlSerializer serializer) throws IOException {
        // Properties are written in map order. Every value except the transition list and the
        // meter values is cast to String, so each of them must already be a string.
        serializer.startTag(null, "Segment");

        List<ArrayMap<String, Object>> transitions = null;
        for (int i = 0; i < properties.size(); i++) {
            String name = properties.keyAt(i);
            Object object = properties.valueAt(i);
            if (name.equals(SEGMENT_TRANSITION_KEY)) {
                transitions = (List<ArrayMap<String, Object>>) object;
            }
            else if (name.equals(VOICE_SEGMENT_METER_VALUES_KEY)) {
                String stringValue = _meterValuesString();
                if (stringValue != null) {
                    serializer.attribute(null, name, stringValue);
                }
            }
            else {
                String stringValue = (String) object;
                serializer.attribute(null, name, stringValue);
            }
        }

        if (transitions != null) {
            serializer.startTag(null, SEGMENT_TRANSITION_KEY + "s");
            for (ArrayMap<String, Object> transition : transitions) {
                serializer.startTag(null, SEGMENT_TRANSITION_KEY);

                // The begin and end maps are held back until the loop ends, because XmlSerializer
                // accepts attributes only before the first child tag. Writing a child element
                // earlier would break the attribute writes that follow it.
                ArrayMap<String, String> tbegin = null;
                ArrayMap<String, String> tend = null;
                for (int i = 0; i < transition.size(); i++) {
                    String name = transition.keyAt(i);
                    Object object = transition.valueAt(i);
                    if (name.equals(SEGMENT_TRANSITION_BEGIN_KEY)) {
                        tbegin = (ArrayMap<String, String>) object;
                    }
                    else if (name.equals(SEGMENT_TRANSITION_END_KEY)) {
                        tend = (ArrayMap<String, String>) object;
                    }
                    else {
                        String stringValue = (String) object;
                        serializer.attribute(null, name, stringValue);
                    }
                }

                if (tbegin != null) {
                    serializer.startTag(null, SEGMENT_TRANSITION_BEGIN_KEY);
                    for (int i = 0; i < tbegin.size(); i++) {
                        String name = tbegin.keyAt(i);
                        String stringValue = tbegin.valueAt(i);
                        serializer.attribute(null, name, stringValue);
                    }
                    serializer.endTag(null, SEGMENT_TRANSITION_BEGIN_KEY);
                }

                if (tend != null) {
                    serializer.startTag(null, SEGMENT_TRANSITION_END_KEY);
                    for (int i = 0; i < tend.size(); i++) {
                        String name = tend.keyAt(i);
                        String stringValue = tend.valueAt(i);
                        serializer.attribute(null, name, stringValue);
                    }
                    serializer.endTag(null, SEGMENT_TRANSITION_END_KEY);
                }

                serializer.endTag(null, SEGMENT_TRANSITION_KEY);
            }
            serializer.endTag(null, SEGMENT_TRANSITION_KEY + "s");
        }

        serializer.endTag(null, "Segment");
    }

    void setFile(String file) {
        // Strips the project directory prefix, so with a directory of "/p" the path "/p/a.m4a" is
        // stored as "a.m4a". Paths outside that directory are kept absolute, and file() joins the
        // directory back on.
        String projectDirectory = listener.segmentGetProjectDirectory(this);
        int index = file.indexOf(projectDirectory + "/");
        if (index == 0) {
            file = file.substring(projectDirectory.length() + 1);
        }

        properties.put(VOICE_SEGMENT_FILE_KEY, file);
    }

    void setMeterValues(List<Float> meterValues) {
        properties.put(VOICE_SEGMENT_METER_VALUES_KEY, meterValues);
    }

    @Override
    public void setTrimDuration(float trimDuration) {
        // Durations are stored as Float.toString text, so saveToXml can write them directly as
        // attributes.
        properties.put(VOICE_SEGMENT_TRIM_DURATION_KEY, Float.toString(trimDuration));
    }

    @Override
    public void setTrimStart(float trimStart) {
        properties.put(VOICE_SEGMENT_TRIM_START_KEY, Float.toString(trimStart));
    }

    @Override
    public float trimDuration() {
        // A missing value reads as 0, which notifyAVAssetReady treats as unset and replaces with
        // the asset duration.
        String trimDuration = (String) properties.get(VOICE_SEGMENT_TRIM_DURATION_KEY);
        if (trimDuration == null) {
            return 0;
        }
        return Float.parseFloat(trimDuration);
    }

    @Override
    public float trimStart() {
        String trimstart = (String) properties.get(VOICE_SEGMENT_TRIM_START_KEY);
        if (trimstart == null) {
            return 0;
        }
        return Float.parseFloat(trimstart);
    }

    @Override
    String lastPathComponentOfAsset() {
        String assetName = (String) properties.get(VOICE_SEGMENT_FILE_KEY);
        if (assetName != null && assetName.length() > 0) {
            if (assetName.indexOf('/') != -1) {
                File file = new File(assetName);
                return file.getName();
            }
        }
        else {
            assetName = null;
        }
        return assetName;
    }

    List<Float> meterValues() {
        // Text from a loaded project is parsed once and stored back as a list, so later calls skip
        // parsing and return the same list. The method returns null when no meter values are
        // stored.
        Object object = properties.get(VOICE_SEGMENT_METER_VALUES_KEY);
        if (object instanceof String) {
            String string = (String) object;
            // An empty list is saved as "", which splits into one empty string: it gives no value.
            String[] strings = string.length() > 0 ? string.split(",") : new String[0];
            List<Float> meterValues = new ArrayList<>();
            for (String s : strings) {
                float f = Float.parseFloat(s);
                meterValues.add(f);
            }
            setMeterValues(meterValues);
        }

        return (List<Float>) properties.get(VOICE_SEGMENT_METER_VALUES_KEY);
    }
}
