/*
 * Represents one movie clip on the editing timeline. It keeps the clip's file path and trim window
 * in the shared properties map, loads the asset in the background and draws thumbnail strips for
 * it. Each constructor submits a load task, and listener callbacks then arrive through
 * notifyAVAssetReady, matched against getAvId() for video and avId2 for audio; once both have
 * reported, a video's thumbnails are copied into the listener's cache and the state becomes
 * LOAD_ASSET_OK. Trim values are stored multiplied by speed() and read back divided by it, so
 * properties hold asset time while the getters return timeline time. A MediaCodecVideoStream,
 * created lazily by mediaCodecSetup, serves frame decoding, and its wrapper methods do nothing
 * while none exists.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

import java.io.File;

public class MovieSegment extends LayerSegment implements MediaCodecVideoStream.MediaCodecVideoStreamListener {

    /**
     * Property keys for the trim window; their values are strings written by Float.toString.
     */
    private static final String MOVIE_SEGMENT_TRIM_START_KEY = "TrimStart";
    private static final String MOVIE_SEGMENT_TRIM_DURATION_KEY = "TrimDuration";
    public static final String MOVIE_SEGMENT_FILE_KEY = "File";
    public static final String MOVIE_SEGMENT_TYPE_VALUE = "MOVIE";

    /**
     * Dispatch id that notifyAVAssetReady treats as the audio track's; the public constructors
     * take it from the pre-incremented autoIncreaseAVId counter.
     */
    private int avId2 = 0;
    /**
     * Longer of the video and audio track lengths, in asset time. It stays 0 until _updateDuration
     * or the stream's loading callback sets it, and duration() falls back to rangeDuration() while
     * it is 0.
     */
    private float assetDuration;
    private Util.Size assetSize;
    private boolean hasAudio = false;
    private boolean hasVideo = false;
    /**
     * Set only by the file constructor; when isNewlyAdded() also holds, _updateDuration sets range
     * and trim to the full asset length without dividing by speed.
     */
    private boolean newlyAddedVideo;

    // variables using for drawing thumbnails
    private Rect drawSrcRect;
    private Rect drawDstRect;
    private Paint imagePaint;

    /**
     * Set only when timeStamp() had to fall back to the file's modification time and wrote it into
     * properties.
     */
    private boolean timeStampGenerated;
    /**
     * audioReady and videoReady are set by notifyAVAssetReady and gate frontCoverImageAvailable();
     * videoStreamReady can also be set by the stream's loading callback and, with audioReady,
     * gates ready().
     */
    private boolean audioReady;
    private boolean videoReady;
    private boolean videoStreamReady;
    /**
     * Null until mediaCodecSetup creates it and again after mediaCodecClose; every mediaCodec*
     * wrapper checks it first.
     */
    private MediaCodecVideoStream androidVideoStream;

    MovieSegment(final SegmentListener l) {
        super(l);
    }

    /**
     * Builds a segment for a new file. setFile runs after super(l) because it asks the listener
     * for the project directory, user habits are applied once the ids are assigned, and the load
     * task is submitted last, after every field has been set.
     */
    public MovieSegment(String file, float start, SegmentListener l, UserHabits userHabits) {
        super(l);
        setType(MOVIE_SEGMENT_TYPE_VALUE);
        setRangeStart(start);
        setFile(file);
        generateTimeStamp();
        setAvId2(++autoIncreaseAVId);
        if (userHabits != null) {
            userHabits.applyHabitsToMovieSegment(this);
        }

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        videoStreamReady = false;

        // Only this constructor marks the clip as a new video; the copy and properties
        // constructors leave it false.
        newlyAddedVideo = true;

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Copies a segment to a new start time through the superclass; the copy gets its own avId2 and
     * its own load task, and newlyAddedVideo stays false.
     */
    public MovieSegment(final MovieSegment s, final float start, SegmentListener l) {
        super(s, start, l);
        setType(MOVIE_SEGMENT_TYPE_VALUE);
        setAvId2(++autoIncreaseAVId);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        videoStreamReady = false;

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Restores a segment from saved properties. timeStampGenerated is cleared before timeStamp()
     * runs, so the flag reflects only whether this load had to derive the timestamp from the file.
     */
    public MovieSegment(final ArrayMap<String, Object> properties, SegmentListener l, boolean newlyAdded) {
        super(properties, l);
        setNewlyAdded(newlyAdded);
        timeStampGenerated = false;
        timeStamp();
        setAvId2(++autoIncreaseAVId);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        videoStreamReady = false;

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Runs on the shared asset loading pool and only marks the segment as loading; the results
     * arrive later through notifyAVAssetReady and the stream callbacks.
     */
    private void _loadAsset() {
        setState(SEGMENT_STATE_LOADING);
    }

    /**
     * Takes the longer of the video and audio track durations, and acts only when that value
     * changes. A newly added video gets range and trim set to the full asset length. Otherwise,
     * values loaded from properties are kept, and only zero (absent) ones are filled with
     * assetDuration / speed, which the setters store back in asset time.
     */
    private void _updateDuration() {
        float newDuration = Math.max(listener.segmentGetAVVideoAssetDuration(this),
                                   listener.segmentGetAVAudioAssetDuration(this));
        // Comparing with the current value makes repeated calls a no-op. Because assetDuration
        // starts at 0, the first nonzero duration is always applied, while a zero result changes
        // nothing.
        if(newDuration != assetDuration) {
            assetDuration = newDuration;
            if (!isNewlyAdded()) {
                if(rangeDuration() == 0) {
                    setRangeDuration(assetDuration / speed());    // loaded properties may specify rangeDuration
                } else {
                    setRangeDuration(rangeDuration());
                }

                if(trimDuration() == 0) {
                    setTrimDuration(assetDuration / speed());     // loaded properties may specify trimDuration
                }
            } else if (newlyAddedVideo) {
                setRangeDuration(assetDuration);
                setTrimDuration(assetDuration);
            } else {
                if(rangeDuration() == 0) {
                    setRangeDuration(assetDuration / speed());    // loaded properties may specify rangeDuration
                } else {
                    setRangeDuration(rangeDuration());
                }

                if(trimDuration() == 0) {
                    setTrimDuration(assetDuration / speed());     // loaded properties may specify trimDuration
                }
            }
        }
    }

    private void setAvId2(int avId) {
        this.avId2 = avId;
    }

    /**
     * Segment Acceptance
     */
    @Override
    public boolean acceptLeftTrimToTime(float[] times) {
        // times[0] holds the requested new range start and is rewritten when it has to be clamped;
        // the method returns true when the request was accepted as asked and false when clamped,
        // ignoring the superclass result. Example: rangeStart 10, trimStart 2, trimDuration 8. A
        // request of 11 gives trimStart 3 and trimDuration 7. A request of 7 would need trimStart
        // -1, so times[0] becomes 8, trimDuration 10 and trimStart 0, and false is returned.
        boolean ret;
        float delta = times[0] - rangeStart(),
                sTrimStart = trimStart() + delta;

        if (sTrimStart < 0) {
            times[0] = rangeStart() - trimStart();
            super.acceptLeftTrimToTime(times);
            // trimDuration is computed from trimStart() before setTrimStart(0) replaces it;
            // reversing these two lines would add nothing to the duration.
            setTrimDuration(trimDuration() - (0 - trimStart()));
            setTrimStart(0);
            ret = false;
        } else {
            super.acceptLeftTrimToTime(times);
            setTrimDuration(trimDuration() - (sTrimStart - trimStart()));
            setTrimStart(sTrimStart);
            ret = true;
        }

        return ret;
    }

    /**
     * Segment Acceptance
     */
    @Override
    public boolean acceptRightTrimToTime(float[] times) {
        // The new range length is times[0] minus rangeStart, and the clip end (trimStart plus that
        // length) may not pass the asset end, assetDuration / speed() in timeline time. Example:
        // asset 20, speed 2, trimStart 3, rangeStart 5, request 15. The length of 10 would end at
        // 13, past 10, so the length becomes 7, times[0] becomes 12 and false is returned.
        float delta = times[0] - rangeStart(),
                sTrimStart = trimStart();
        boolean ret;

        if ((sTrimStart + delta) > (assetDuration / speed())) {
            delta = (assetDuration / speed()) - sTrimStart;
            times[0] = (rangeStart() + delta);
            setRangeDuration(delta);
            setTrimDuration(delta);
            ret = false;
        } else {
            setRangeDuration(delta);
            setTrimDuration(delta);
            ret = true;
        }

        return ret;
    }

    /**
     * Default properties for Layer
     */
    @Override
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size destinationSize) {
        // Fits the video inside the destination by taking the smaller of the width and height
        // ratios, which keeps the aspect ratio, and then centers it. Before the asset size is
        // known (videoSize() is null), the default LayerProperties are returned unchanged.
        LayerProperties lps = new LayerProperties();
        Util.Size lvs = videoSize();
        if (lvs != null) {
            float xRatio = destinationSize.width / lvs.width;
            float yRatio = destinationSize.height / lvs.height;
            lps.xscale = lps.yscale = Math.min(xRatio, yRatio);

            lps.position = new Util.Point(destinationSize.width / 2.0f, destinationSize.height / 2.0f);
        }
        return lps;
    }

    /**
     * Tiles thumbnails of the whole asset, starting from its time 0, left to right across bounds.
     * A failed or disabled segment, or a missing or empty cache, draws nothing.
     */
    @Override
    public void drawEditingStateBackgroundImage(Canvas canvas, RectF bounds, int alpha, float scale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE || isDisabled())
            return;

        VideoThumbnailsCache.VideoThumbnails thumbnails = listener.segmentGetThumbnailsCache(this);
        if (thumbnails == null) {

            return;
        }

        int nrImages = thumbnails.thumbnailCount();
        if (nrImages <= 0) {

            return;
        }

        Bitmap sampleImage = thumbnails.thumbnailAtIndex(0);
        drawSrcRect.set(0, 0, sampleImage.getWidth(), sampleImage.getHeight());
        int frameHeight = (int) (bounds.bottom - bounds.top);

        // The tile width keeps the first thumbnail's aspect ratio at the bounds height; for
        // example, a 160x90 thumbnail in 45-pixel-high bounds gives 80-pixel tiles. drawSrcRect
        // taken from that thumbnail is used for every image.
        int frameWidth = sampleImage.getWidth() * frameHeight / sampleImage.getHeight();

        int scaledDuration = (int) (assetDuration * scale);
        // scaledDuration / nrImages is integer division, giving whole pixels per thumbnail, and
        // nrSecPerFrame divides that by the tile width, which gives tiles per thumbnail. Example:
        // assetDuration 10, scale 100, 10 thumbnails and 80-pixel tiles give 100 pixels per
        // thumbnail and 1.25 tiles per thumbnail.
        float nrSecForEachImage = (scaledDuration / nrImages);
        float nrSecPerFrame = nrSecForEachImage / frameWidth;

        // With offset 0, the first tile starts exactly at bounds.left; xPosPerImage tracks each
        // tile's position within the whole-asset strip.
        int leftAlignOffsetInWholeImage = (int) (0 * scale),
                xPosPerFrame = leftAlignOffsetInWholeImage % frameWidth * -1,
                xPosPerImage = leftAlignOffsetInWholeImage + xPosPerFrame;

        drawDstRect.left = (int) (bounds.left + xPosPerFrame);
        drawDstRect.top = (int) bounds.top;
        drawDstRect.right = drawDstRect.left + frameWidth;
        drawDstRect.bottom = drawDstRect.top + frameHeight;

        imagePaint.setAlpha(alpha);

        while (true) {
            // The tile number within the strip (integer division) is divided by tiles per
            // thumbnail and multiplied by speed. Continuing the example, tiles at 0, 80, 160 and
            // 240 pick thumbnails 0, 0, 1 and 2, and indexes past the end are clamped to the last
            // thumbnail.
            int thumbsIndex = (int) (xPosPerImage / frameWidth / nrSecPerFrame * speed());
            if (thumbsIndex >= nrImages)
                thumbsIndex = nrImages - 1;

            Bitmap image = thumbnails.thumbnailAtIndex(thumbsIndex);
            // A missing thumbnail leaves its tile empty, but the position still advances.
            if (image != null) {
                canvas.drawBitmap(image, drawSrcRect, drawDstRect, imagePaint);
            }

            xPosPerFrame += frameWidth;
            xPosPerImage += frameWidth;

            drawDstRect.left = (int) (bounds.left + xPosPerFrame);
            drawDstRect.right = drawDstRect.left + frameWidth;
            // At least one tile is always drawn; the loop ends once the next tile would start at
            // or past the right edge.
            if (drawDstRect.left >= bounds.right) {
                break;
            }
        }
    }

    /**
     * When loading failed, draws an error cover with the not-found or load-error text. Otherwise
     * it draws the same thumbnail strip as the editing background, but starting at the trimmed
     * position, so the visible tiles line up with the whole-asset strip.
     */
    @Override
    public void drawFrontCoverImage(Canvas canvas, RectF bounds, int alpha, float scale) {
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            int failReason = getFail();
            String errMsg = (failReason == SEGMENT_FAIL_REASON_NOT_FOUND) ? listener.segmentGetNotFoundText(this) :
                    listener.segmentGetLoadErrorText(this);
            drawErrorFrontCoverImage(canvas, bounds, errMsg);
            return;
        }

        if (isDisabled())
            return;

        VideoThumbnailsCache.VideoThumbnails thumbnails = listener.segmentGetThumbnailsCache(this);
        if (thumbnails == null) {
            return;
        }

        int nrImages = thumbnails.thumbnailCount();
        if (nrImages <= 0) {
            return;
        }

        Bitmap sampleImage = thumbnails.thumbnailAtIndex(0);
        drawSrcRect.set(0, 0, sampleImage.getWidth(), sampleImage.getHeight());
        int frameHeight = (int) (bounds.bottom - bounds.top);

        int frameWidth = sampleImage.getWidth() * frameHeight / sampleImage.getHeight();

        int scaledDuration = (int) (assetDuration * scale);
        float nrSecForEachImage = (scaledDuration / nrImages);
        float nrSecPerFrame = nrSecForEachImage / frameWidth;

        // The pixel offset of the trim start is split into whole tiles and a remainder, and the
        // first tile is shifted left by the remainder. Example: trimStart 2.5, scale 100 and
        // 80-pixel tiles give an offset of 250, so the first tile sits at bounds.left - 10 with
        // xPosPerImage 240, which is tile 3 of the strip.
        int leftAlignOffsetInWholeImage = (int) (trimStart() * scale),
                xPosPerFrame = (leftAlignOffsetInWholeImage % frameWidth) * -1,
                xPosPerImage = leftAlignOffsetInWholeImage + xPosPerFrame;

        drawDstRect.left = (int) (bounds.left + xPosPerFrame);
        drawDstRect.top = (int) bounds.top;
        drawDstRect.right = drawDstRect.left + frameWidth;
        drawDstRect.bottom = drawDstRect.top + frameHeight;

        imagePaint.setAlpha(alpha);

        while (true) {
            int thumbsIndex = (int) (xPosPerImage / frameWidth / nrSecPerFrame * speed());

            if (thumbsIndex >= nrImages)
                thumbsIndex = nrImages - 1;

            Bitmap image = thumbnails.thumbnailAtIndex(thumbsIndex);
            if (image != null) {
                canvas.drawBitmap(image, drawSrcRect, drawDstRect, imagePaint);
            }

            xPosPerFrame += frameWidth;
            xPosPerImage += frameWidth;

            drawDstRect.left = (int) (bounds.left + xPosPerFrame);
            drawDstRect.right = drawDstRect.left + frameWidth;
            if (drawDstRect.left >= bounds.right) {
                break;
            }
        }
    }

    /**
     * Duration
     */
    @Override
    public float duration() {
        // Once known, this is the whole asset length in timeline time; for example, an asset of 12
        // at speed 1.5 gives 8. Before that, it is the stored range duration.
        return ((assetDuration != 0.0) ? (assetDuration / speed()) : rangeDuration());
    }

    /**
     * File Segment
     */
    public String file() {
        String lFile = (String)properties.get(MOVIE_SEGMENT_FILE_KEY);
        // A value not starting with '/' is relative to the project directory (see setFile).
        if (!lFile.startsWith("/"))
            lFile = listener.segmentGetProjectDirectory(this) + "/" + lFile;
        return lFile;
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts down the video stream if the segment is collected without release(), in the same
        // sleep-then-close order that release() uses.
        super.finalize();
        mediaCodecSleep();
        mediaCodecClose();
    }

    @Override
    public boolean frontCoverImageAvailable() {
        // True only after notifyAVAssetReady has seen both the final video notification (thumbnail
        // index 0) and the audio notification.
        return audioReady && videoReady;
    }

    @Override
    public int getAvId2() {
        return avId2;
    }

    @Override
    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public boolean isMediaCodecEnabled() {
        return (androidVideoStream != null);
    }

    public boolean isNewlyAddedVideo() {
        return newlyAddedVideo;
    }

    @Override
    String lastPathComponentOfAsset() {
        // Reads the stored value, which may be relative, rather than calling file(). A null or
        // empty value gives null, and a value without '/' is already the last component.
        String path = (String)properties.get(MOVIE_SEGMENT_FILE_KEY);

        if ((path == null) || (path.length() <= 0))
            return null;

        String lastPath;

        if (path.indexOf('/') != -1) {
            File pathFile = new File(path);
            lastPath = pathFile.getName();
        } else {
            lastPath = path;
        }

        return lastPath;
    }

    /**
     * Each mediaCodec* wrapper below forwards to the stream and does nothing while there is none.
     */
    public void mediaCodecAwake(int maxDuration) {
        if (androidVideoStream != null) {
            androidVideoStream.awake(maxDuration);
        }
    }

    public void mediaCodecClose() {
        if (androidVideoStream != null) {
            // The listener is detached before close so the stream stops calling back into this
            // segment. The field is then cleared, so later wrappers do nothing and mediaCodecSetup
            // builds a new stream.
            androidVideoStream.setListener(null);
            androidVideoStream.close();
            androidVideoStream = null;
        }
    }

    public int mediaCodecGetFrame(boolean frameOnly, boolean waitForIDR, int[] priority_threshold_hint) {
        int ret = 0;
        // Returns 0 when there is no stream.
        if (androidVideoStream != null) {
            ret = androidVideoStream.getFrame(frameOnly, waitForIDR, priority_threshold_hint);
        }
        return ret;
    }

    public int mediaCodecGetJumpFactor() {
        // Defaults to 1 when there is no stream.
        int ret = 1;
        if (androidVideoStream != null) {
            ret = androidVideoStream.getJumpFactor();
        }
        return ret;
    }

    public void mediaCodecGrabImage(int imageNumInLibrary, float timeTarget, int kFinal) {
        if (androidVideoStream != null) {
            androidVideoStream.grabImage(imageNumInLibrary, timeTarget, kFinal);
        }
    }

    public void mediaCodecSeekToTime(int time, boolean trim) {
        if (androidVideoStream != null) {
            androidVideoStream.seekToTime(time, trim);
        }
    }

    public void mediaCodecSetDiscardFrameFactor(int factor) {
        if (androidVideoStream != null) {
            androidVideoStream.setDiscardFrameFactor(factor);
        }
    }

    public int mediaCodecSetup(Context context, int maxImageNumInLibrary, int[] parameters) {
        // The stream is created once and reused by later setups; this segment registers as its
        // listener to receive the thumbnail, seek and image callbacks.
        if (androidVideoStream == null) {
            androidVideoStream = new MediaCodecVideoStream(context);
            androidVideoStream.setListener(this);
        }
        int ret = androidVideoStream.setup(file(), maxImageNumInLibrary);
        // On success (0), parameters, which must hold at least five entries, receive the natural
        // width, height, rotation, duration and oneFrameTime divided by 1000. On failure the array
        // is left untouched.
        if (ret == 0) {
            parameters[0] = androidVideoStream.naturalWidth;
            parameters[1] = androidVideoStream.naturalHeight;
            parameters[2] = androidVideoStream.naturalRotation;
            parameters[3] = androidVideoStream.duration;
            parameters[4] = androidVideoStream.oneFrameTime/1000;
        }

        return ret;
    }

    public void mediaCodecSleep() {
        if (androidVideoStream != null) {
            androidVideoStream.sleep();
        }
    }

    public void mediaCodecUpdateJumpFactorByOutputFrameRate(int outputFrameRate) {
        if (androidVideoStream != null) {
            androidVideoStream.updateJumpFactorByOutputFrameRate(outputFrameRate);
        }
    }

    public void mediaCodecUpdateJumpFactorBySpeed(float speed) {
        if (androidVideoStream != null) {
            androidVideoStream.updateJumpFactorBySpeed(speed);
        }
    }

    /**
     * Media Codec Video Stream
     */
    @Override
    public int mediaCodecVideoStreamGetVideoRotation(String filePath) {
        return listener.segmentVideoStreamGetVideoRotation(this, filePath);
    }

    @Override
    public void mediaCodecVideoStreamGrabImageCallback(Bitmap image, int imageNumInLibrary, int dispatchId) {
        listener.segmentVideoStreamGrabImageCallback(this, image, imageNumInLibrary, dispatchId);
    }

    @Override
    public void mediaCodecVideoStreamLoadingThumbnail(int setupMaxTime) {
        // videoStreamReady is set here only above API 18 (JELLY_BEAN_MR2); on older versions it
        // waits for a video notification in notifyAVAssetReady.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            videoStreamReady = true;
        }

        // setupMaxTime / 1000 is truncated to whole seconds, so 12345 gives 12, and the result is
        // applied with the same rules as _updateDuration.
        int durationInSecond = (int) (setupMaxTime / 1000.0);

        if(durationInSecond != assetDuration) {
            assetDuration = durationInSecond;
            if (!isNewlyAdded()) {
                if(rangeDuration() == 0) {
                    setRangeDuration(assetDuration / speed());    // loaded properties may specify rangeDuration
                } else {
                    setRangeDuration(rangeDuration());
                }

                if(trimDuration() == 0) {
                    setTrimDuration(assetDuration / speed());     // loaded properties may specify trimDuration
                }
            } else if (newlyAddedVideo) {
                setRangeDuration(assetDuration);
                setTrimDuration(assetDuration);
            } else {
                if(rangeDuration() == 0) {
                    setRangeDuration(assetDuration / speed());    // loaded properties may specify rangeDuration
                } else {
                    setRangeDuration(rangeDuration());
                }

                if(trimDuration() == 0) {
                    setTrimDuration(assetDuration / speed());     // loaded properties may specify trimDuration
                }
            }
        }

        // Reports that thumbnails are loading, whether or not the duration changed.
        setState(SEGMENT_STATE_LOADING_THUMBNAILS);
    }

    @Override
    public void mediaCodecVideoStreamSeekCallback(int time) {
        listener.segmentVideoStreamSeekCallback(this, time);
    }

    @Override
    public void mediaCodecVideoStreamThumbnailLoaded(int key, Bitmap image) {
        // Null images are dropped, so the cache may lack some keys, and the draw methods then
        // leave those tiles empty.
        if (image != null) {
            listener.segmentCacheThumbnail(this, key, image);
        }
    }

    @Override
    public void notifyAVAssetReady(int dispatchId, int errorNo, int thumbnailIndex) {
        super.notifyAVAssetReady(dispatchId, errorNo, thumbnailIndex);

        if (videoReady && audioReady) return;   // avoid calling twice

        // hasAudio & hasVideo update
        if (errorNo != 0) {
            // A failure clears the flag of the track whose id matches. If the file itself is gone,
            // the fail reason becomes NOT_FOUND, which the GENERAL check below does not overwrite.
            if (dispatchId == getAvId2()) hasAudio = false;
            if (dispatchId == getAvId()) hasVideo = false;

            if (!(new File(file()).exists())) {
                setFail(SEGMENT_FAIL_REASON_NOT_FOUND);  // cannot find file
            }

        } else {
            if (dispatchId == getAvId2()) hasAudio = true;
            if (dispatchId == getAvId()) hasVideo = true;
        }

        // For video notifications, thumbnail index 0 is the final one and marks the video ready.
        // Index 1 without error is an intermediate step that applies the duration, reports
        // LOADING_THUMBNAILS and returns without changing the readiness flags.
        if (dispatchId == getAvId()) {
            if (thumbnailIndex == 0) {
                videoReady = true;
            }

            videoStreamReady = true;

            if (errorNo == 0 && thumbnailIndex == 1) {
                _updateDuration();
                setState(SEGMENT_STATE_LOADING_THUMBNAILS);
                return;
            }
        }

        if (dispatchId == getAvId2()) audioReady = true;

        if (audioReady && videoReady) {
            // When neither track loaded, a general failure is recorded unless a reason such as
            // NOT_FOUND is already set; the state still becomes LOAD_ASSET_OK in this case.
            if (!hasAudio && !hasVideo && getFail() == SEGMENT_FAIL_REASON_NONE) {
                setFail(SEGMENT_FAIL_REASON_GENERAL);
            }

            if (hasVideo) {
                // The video work runs on the pool. Duration and size come first, then each
                // thumbnail is copied into the cache before the listener deletes its own copies,
                // and LOAD_ASSET_OK is set last, only after the size and thumbnails are in place.
                AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {

                        _updateDuration();

                        assetSize = listener.segmentGetAVVideoAssetSize(MovieSegment.this);

                        int nrThumbnails = listener.segmentGetAVVideoThumbnailNumber(MovieSegment.this);
                        for (int i = 0; i < nrThumbnails; i++) {
                            Bitmap image = listener.segmentGetAVVideoThumbnailByIndex(MovieSegment.this, i);
                            if (image != null) {
                                listener.segmentCacheThumbnail(MovieSegment.this, i, image);
                            }
                        }

                        listener.segmentDeleteAVVideoThumbnails(MovieSegment.this);

                        setState(SEGMENT_STATE_LOAD_ASSET_OK);
                    }
                });
            } else if (hasAudio) {
                // An audio-only asset has no size or thumbnails, so its duration is applied on the
                // calling thread.
                _updateDuration();
                setState(SEGMENT_STATE_LOAD_ASSET_OK);
            } else {
                setState(SEGMENT_STATE_LOAD_ASSET_OK);
            }
        }
    }

    @Override
    public boolean ready() {
        // Unlike frontCoverImageAvailable(), this needs only the stream to be ready, not the final
        // video thumbnail.
        return (audioReady && videoStreamReady);
    }

    /**
     * Release function
     */
    @Override
    public void release() {
        // Sleeps and closes the stream after the superclass release. mediaCodecClose clears the
        // field, so the later finalize() calls do nothing.
        super.release();
        mediaCodecSleep();
        mediaCodecClose();
    }

    /**
     * File Segment
     */
    public void setFile(String file) {
        // Paths inside the project directory are stored relative to it, and file() turns them back
        // into full paths; for example, directory /p and file /p/clip.mp4 store clip.mp4. Other
        // paths are stored as given.
        String projectDirectory = listener.segmentGetProjectDirectory(this);
        if (file.indexOf(projectDirectory + "/") == 0) {
            int index = projectDirectory.length();
            file = file.substring(index + 1);
        }
        properties.put(MOVIE_SEGMENT_FILE_KEY, file);
    }

    /**
     * TrimDuration Segment
     */
    public void setTrimDuration(float delta) {
        // The value is stored in asset time, so at speed 2 a timeline length of 5 is saved as
        // 10.0. trimDuration() divides it back, and trimDurationIgnoreSpeed() returns it raw.
        float effectDuration = delta * speed();
        String trimDuration = Float.toString(effectDuration);
        properties.put(MOVIE_SEGMENT_TRIM_DURATION_KEY, trimDuration);
    }

    /**
     * TrimStart Segment
     */
    public void setTrimStart(float trimStart) {
        // The value is stored in asset time, the same way as setTrimDuration.
        float effectStart = trimStart * speed();
        String newTrimStart = Float.toString(effectStart);
        properties.put(MOVIE_SEGMENT_TRIM_START_KEY, newTrimStart);
    }

    @Override
    double timeStamp() {
        // A 0 from the superclass means no timestamp is stored. The fallback is
        // File.lastModified(), in milliseconds since the epoch; if the file is missing, 0 is
        // returned and the flag stays unchanged.
        double ts = super.timeStamp();

        // If timestamp is not found, use the file last modification time
        if (ts == 0.0) {
            File f = new File(file());
            if (f.exists()) {
                ts = f.lastModified();

                // Also set it in property, so we have value when needed
                properties.put(SEGMENT_TIMESTAMP_KEY, Double.toString(ts));
                timeStampGenerated = true;
            }
        }

        return ts;
    }

    @Override
    public boolean timeStampGenerated() {
        return timeStampGenerated;
    }

    /**
     * TrimDuration Stored value
     */
    public float trimDuration() {
        String strTrimDuration = (String)properties.get(MOVIE_SEGMENT_TRIM_DURATION_KEY);
        // Returns 0 when no value is stored, which _updateDuration treats as absent.
        return (strTrimDuration == null) ? 0 : (Float.parseFloat(strTrimDuration) / speed());
    }

    public float trimDurationIgnoreSpeed() {
        String strTrimDuration = (String)properties.get(MOVIE_SEGMENT_TRIM_DURATION_KEY);
        return (strTrimDuration == null) ? 0 : (Float.parseFloat(strTrimDuration));
    }

    /**
     * TrimStart Stored value
     */
    public float trimStart() {
        String strTrimStart = (String)properties.get(MOVIE_SEGMENT_TRIM_START_KEY);
        // Returns the stored asset time divided by the current speed, so changing the speed
        // changes the result without rewriting the property.
        return (strTrimStart == null) ? 0 : (Float.parseFloat(strTrimStart) / speed());

    }

    public float trimStartIgnoreSpeed() {
        String strTrimStart = (String)properties.get(MOVIE_SEGMENT_TRIM_START_KEY);
        return (strTrimStart == null) ? 0 : (Float.parseFloat(strTrimStart));
    }

    /**
     * Null until the video load job on the pool fills it in from the listener.
     */
    public Util.Size videoSize() {
        return assetSize;
    }
}
