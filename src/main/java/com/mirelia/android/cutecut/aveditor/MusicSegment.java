/*
 * Represents a music track placed on the editor timeline and draws its name as the segment's front
 * cover. Path, title, artist and trim values live in the string-keyed `properties` map inherited
 * from the segment base class. Each public constructor sets up the text and shadow paints from
 * listener values, then queues `_loadAsset` on the shared asset executor, which marks the segment
 * as loading. A later `notifyAVAssetReady` call records the asset duration or a failure reason,
 * and the trim handlers use that duration to keep the trimmed window inside the asset.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;

public class MusicSegment extends SoundSegment {

    public static final String MUSIC_SEGMENT_TYPE_VALUE = "MUSIC";

    private static final String MUSIC_SEGMENT_URL_KEY = "URL";
    public static final String MUSIC_SEGMENT_FILE_KEY = "File";
    private static final String MUSIC_SEGMENT_TITLE_KEY = "Title";
    private static final String MUSIC_SEGMENT_ARTIST_KEY = "Artist";
    private static final String MUSIC_SEGMENT_TRIM_START_KEY = "TrimStart";
    private static final String MUSIC_SEGMENT_TRIM_DURATION_KEY = "TrimDuration";

    /**
     * Size and colour come from the listener at construction, and the text size is reset again on
     * every draw because drawing may shrink it to fit.
     */
    private TextPaint textPaint;
    private TextPaint shadowPaint;
    
    /**
     * Length of the loaded audio asset. It stays 0 until a successful `notifyAVAssetReady`, and it
     * is not written to `properties`, so each instance learns it from its own load.
     */
    private float assetDuration;

    MusicSegment(SegmentListener _listener) {
        super(_listener);
    }

    /**
     * Copies the source segment to a new timeline start through the base copy constructor, then
     * forces the music type and builds its own paints and load.
     */
    public MusicSegment(MusicSegment source, float newStart, SegmentListener _listener) {
        super(source, newStart, _listener);

        setType(MUSIC_SEGMENT_TYPE_VALUE);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setColor(listener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(listener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);

        // The loading state is set on the executor thread, not here. Until it runs,
        // `notifyAVAssetReady` sees another state and records nothing.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Builds a segment from a file path. The path is stored relative to the project directory when
     * it lies inside it (see `setFile`).
     */
    public MusicSegment(String musicPath, float startTime, String title, String artist, SegmentListener _listener) {
        super(_listener);

        setType(MUSIC_SEGMENT_TYPE_VALUE);

        setRangeStart(startTime);

        setFile(musicPath);
        // An empty title is not stored, so title() stays null and the cover shows the no-music
        // name.
        if (title != null && title.length() > 0) {
            setTitle(title);
        }

        if (artist != null && artist.length() > 0) {
            setArtist(artist);
        }

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setColor(listener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(listener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Restores a segment from saved properties. The type, file and trim values are expected to
     * come from the map itself.
     */
    public MusicSegment(ArrayMap<String, Object> _properties, SegmentListener _listener, boolean justAdded) {
        super(_properties, _listener);

        setNewlyAdded(justAdded);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setColor(listener.segmentGetDrawTextColor(this));
        textPaint.setStyle(Paint.Style.FILL);
        shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setColor(listener.segmentGetDrawShadowColor(this));
        shadowPaint.setStyle(Paint.Style.FILL);

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * This is the only step of the load done here: the state it sets is what lets
     * `notifyAVAssetReady` accept the result.
     */
    private void _loadAsset() {

        // loading state
        setState(SEGMENT_STATE_LOADING);

    }

    /**
     * The File key wins over the URL key. A File not starting with '/' and a URL with no '/' are
     * resolved against the project directory, e.g. "a.mp3" becomes "<projectDir>/a.mp3". An
     * absolute File and a URL containing '/' are returned unchanged.
     */
    public String file() {
        String musicFile = (String) properties.get(MUSIC_SEGMENT_FILE_KEY);
        if (musicFile != null) {
            if (!musicFile.startsWith("/")) {
                musicFile = listener.segmentGetProjectDirectory(this) + "/" + musicFile;
            }
        } else {
            musicFile = (String) properties.get(MUSIC_SEGMENT_URL_KEY);
            if (musicFile.indexOf('/') == -1) {
                musicFile = listener.segmentGetProjectDirectory(this) + "/" + musicFile;
            }
        }

        return musicFile;
    }

    public String title() {
        return (String) properties.get(MUSIC_SEGMENT_TITLE_KEY);
    }

    void setTitle(String title) {
        properties.put(MUSIC_SEGMENT_TITLE_KEY, title);
    }

    public String artist() {
        return (String) properties.get(MUSIC_SEGMENT_ARTIST_KEY);
    }

    void setArtist(String artist) {
        properties.put(MUSIC_SEGMENT_ARTIST_KEY, artist);
    }

    @Override
    public boolean hasAudio() {
        return true;
    }

    /**
     * Returns 0 before the asset loads, so anything sized by it, such as the view width, is empty
     * until then.
     */
    @Override
    public float duration() {
        return assetDuration;
    }

    /**
     * Like `file()`, this prefers the File key over the URL key. Unlike `file()`, it never adds
     * the project directory: "/sdcard/x/a.mp3" gives "a.mp3", "a.mp3" stays as is, and a missing
     * or empty value gives null.
     */
    @Override
    String lastPathComponentOfAsset() {
        String filePath = (String) properties.get(MUSIC_SEGMENT_FILE_KEY);
        if (filePath == null) {
            filePath = (String) properties.get(MUSIC_SEGMENT_URL_KEY);
        }

        if (filePath != null && filePath.length() > 0) {
            if (filePath.indexOf('/') != -1) {
                filePath = new File(filePath).getName();
            }
        } else {
            filePath = null;
        }

        return filePath;
    }

    @Override
    public boolean ready() {
        // Readiness depends neither on a title nor on the load state: the cover is the name.
        return true;
    }

    @Override
    public void notifyAVAssetReady(int assetHandle, int loadingError, int thumbnailIndex) {

        super.notifyAVAssetReady(assetHandle, loadingError, thumbnailIndex);

        // Results arriving in any other state are ignored. The state is set to load-OK after
        // either branch, so a failed load is told apart only by its fail reason.
        if (getState() == SEGMENT_STATE_LOADING) {
            // On an error, the existence of the resolved file decides the reason: a missing file
            // counts as not found, and anything else counts as a general load error.
            if (loadingError != 0) {
                File assetFile = new File(file());
                if (!assetFile.exists()) {
                    // not found
                    setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
                } else {
                    // load error
                    setFail(SEGMENT_FAIL_REASON_GENERAL);
                }
            } else {
                this.assetDuration = listener.segmentGetAVAudioAssetDuration(this);
                // A zero range duration means none was chosen yet, so the segment spans the whole
                // asset. For example, a 30 s asset gives a 30 s range.
                if (rangeDuration() == 0) {
                    setRangeDuration(this.assetDuration);
                } else {
                    setRangeDuration(rangeDuration());
                }
                // An untouched trim duration also defaults to the full asset length.
                if (trimDuration() == 0) {
                    setTrimDuration(this.assetDuration);
                }

            }

            // asset ready
            setState(SEGMENT_STATE_LOAD_ASSET_OK);
        }
    }

    /**
     * `newTimeRef[0]` is the proposed new range start and is written back when clamped; the result
     * is false when clamped. Example with rangeStart 10, trimStart 2, trimDuration 5: a drag to 11
     * gives trimStart 3 and trimDuration 4, returning true. A drag to 7 would give trimStart -1,
     * so the time becomes 8, trimStart becomes 0 and trimDuration becomes 7, returning false.
     */
    @Override
    public boolean acceptLeftTrimToTime(float[] newTimeRef) {
        float newTrimmedPosition = newTimeRef[0] - rangeStart();
        float newTrimmedStart = trimStart() + newTrimmedPosition;

        if (newTrimmedStart < 0) {
            // clamp to the beginning of the asset
            newTimeRef[0] = rangeStart() - trimStart();

            super.acceptLeftTrimToTime(newTimeRef);

            setTrimDuration(
                    trimDuration() - (0 - trimStart())
            );
            setTrimStart(0);

            return false;
        } else {
            super.acceptLeftTrimToTime(newTimeRef);

            setTrimDuration(
                    trimDuration() - (newTrimmedStart - trimStart())
            );
            setTrimStart(newTrimmedStart);

            return true;
        }
    }

    /**
     * `newTimeRef[0]` is the proposed range end. The trimmed end may not pass the asset end.
     * Example with rangeStart 10, trimStart 2, assetDuration 30: a drag to 40 would end at 32 in
     * the asset, so the range is cut to 28 and the time becomes 38, returning false. Range and
     * trim duration are always set equal.
     */
    @Override
    public boolean acceptRightTrimToTime(float[] newTimeRef) {
        float newRangeDuration = newTimeRef[0] - rangeStart();
        float newRightTrimmedEnd = trimStart() + newRangeDuration;
        if (newRightTrimmedEnd > assetDuration) {
            newRangeDuration = assetDuration - trimStart();
            newTimeRef[0] = rangeStart() + newRangeDuration;

            setRangeDuration(newRangeDuration);
            setTrimDuration(newRangeDuration);

            return false;
        } else {
            setRangeDuration(newRangeDuration);
            setTrimDuration(newRangeDuration);

            return true;
        }
    }

    @Override
    public boolean frontCoverImageAvailable() {
        return true;
    }

    @Override
    public void drawFrontCoverImage(Canvas canvas, RectF fromRect, int alpha, float thumbnailSizeForSecond) {
        // A failure replaces the name with the listener's not-found or load-error text.
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            String message;

            if (getFail() == SEGMENT_FAIL_REASON_NOT_FOUND) {
                message = listener.segmentGetNotFoundText(this);
            } else {
                message = listener.segmentGetLoadErrorText(this);
            }

            drawErrorFrontCoverImage(canvas, fromRect, message);

            return;
        }

        if (isDisabled()) {
            return;
        }

        float textLeftMargin = listener.segmentGetDrawTextLeftMargin(this);
        // Floor for the shrink loop below. With a 60 px tall rect, the text stops shrinking at 20
        // px.
        float minHeight = fromRect.height() / 3.0f;

        // The label is "title - artist". The listener's no-music name is used only when both title
        // and artist are empty.
        String musicName = title() != null ? title() : "";

        String artistName = artist();
        if (artistName != null && artistName.length() > 0) {
            musicName += " - " + artistName;
        }
        if (musicName.length() <= 0) {
            musicName = listener.segmentGetNoMusicName(this);
        }

        // Reset to the listener size first, so a shrink done for a narrow earlier draw does not
        // carry over.
        textPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        shadowPaint.setTextSize(listener.segmentGetDrawTextSize(this));
        textPaint.setAlpha(alpha);
        shadowPaint.setAlpha(alpha);

        float maxTextWidth = fromRect.width() - textLeftMargin * 2;
        // Shrinks by 1 px per step until the text fits inside both margins, or the size reaches
        // the floor.
        while (textPaint.measureText(musicName) > maxTextWidth) {
            textPaint.setTextSize(textPaint.getTextSize() - 1);
            if (textPaint.getTextSize() <= minHeight) {
                break;
            }
        }

        // If the text is still too wide at the floor size, it is cut with an ending ellipsis. If
        // nothing survives, "..." is tried, and if even that does not fit, nothing is drawn.
        if (textPaint.measureText(musicName) > maxTextWidth) {
            musicName = (String) TextUtils.ellipsize(musicName, textPaint, maxTextWidth, TextUtils.TruncateAt.END);
            if (musicName.length() <= 0) {
                musicName = "...";
                if (textPaint.measureText(musicName) > maxTextWidth) {
                    musicName = "";
                }
            }
        }

        float shadowOffsetX = listener.segmentGetDrawShadowOffset(this);

        // The shadow must match the possibly shrunken text size, or it would not line up under the
        // text.
        shadowPaint.setTextSize(textPaint.getTextSize());

        // The shadow is drawn first and offset up and left, so the text drawn next sits on top.
        // The baseline is placed at the vertical centre plus half the text size.
        canvas.drawText(
                musicName,
                fromRect.left + textLeftMargin - shadowOffsetX,
                fromRect.top + (fromRect.bottom - fromRect.top) / 2.0f + shadowPaint.getTextSize() / 2.0f - shadowOffsetX,
                shadowPaint
        );
        canvas.drawText(
                musicName,
                fromRect.left + textLeftMargin,
                fromRect.top + (fromRect.bottom - fromRect.top) / 2.0f + textPaint.getTextSize() / 2.0f,
                textPaint
        );
    }

    /**
     * With project directory "/p", "/p/music/a.mp3" is stored as "music/a.mp3", and `file()`
     * rebuilds the full path. Matching "/p/" at index 0 keeps "/p2/a.mp3" unchanged.
     */
    void setFile(String _file) {

        String projectDirectory = listener.segmentGetProjectDirectory(this);
        if (_file.indexOf(projectDirectory + "/") == 0) {
            // store the path relative to the project directory
            _file = _file.substring(projectDirectory.length() + 1);
        }

        properties.put(MUSIC_SEGMENT_FILE_KEY, _file);
    }

    /**
     * These four overrides replace the fixed trim of the sound base class with values stored as
     * strings via `Float.toString`. A missing key reads as 0, which `notifyAVAssetReady` treats as
     * "not set".
     */
    @Override
    public float trimStart() {
        String trimStartValue = (String) properties.get(MUSIC_SEGMENT_TRIM_START_KEY);
        return (trimStartValue == null ? 0 : Float.parseFloat(trimStartValue));
    }

    @Override
    public float trimDuration() {
        String trimDurationValue = (String) properties.get(MUSIC_SEGMENT_TRIM_DURATION_KEY);

        return (trimDurationValue == null ? 0 : Float.parseFloat(trimDurationValue));
    }

    @Override
    public void setTrimStart(float _trimStart) {
        properties.put(MUSIC_SEGMENT_TRIM_START_KEY, Float.toString(_trimStart));
    }

    @Override
    public void setTrimDuration(float _duration) {
        properties.put(MUSIC_SEGMENT_TRIM_DURATION_KEY, Float.toString(_duration));
    }
}
