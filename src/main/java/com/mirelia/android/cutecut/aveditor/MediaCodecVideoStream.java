/*
 * Wraps one video file's extractor, decoder and metadata retriever behind synchronized methods, so
 * calls from different threads are serialised on the instance. The order of calls is setup, then
 * getFrame repeatedly, with seekToTime to jump, sleep and awake to drop and rebuild only the
 * decoder, and close to free everything. setup runs close first, so it can be repeated. getFrame
 * moves samples from the extractor into the decoder and releases each output buffer unrendered,
 * keeping only the frame's time. Speed, source rate and output rate set how far each call
 * advances.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Decodes the video track of one movie file for a MovieSegment. setup reads the natural size,
 * rotation, duration and frame time, hands the listener the timeline thumbnails, and starts a
 * MediaCodec decoder that getFrame steps through. Still images (thumbnails and grabImage) come
 * from a MediaMetadataRetriever. Times are in milliseconds unless a name says otherwise.
 */
public class MediaCodecVideoStream {
    private static final String LOG_TAG = "CC-MediaCodecVideoStream";
    /**
     * 10 ms, given in µs because MediaCodec's dequeue calls take µs. A getFrame that finds no
     * frame may spend several of these.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;
    // Longer side of a timeline thumbnail in pixels
    private static final int THUMBNAIL_SIZE = 160;
    // Used when the track does not tell its frame rate
    private static final int DEFAULT_FRAME_RATE = 30;

    /**
     * Callbacks run on the thread that called setup, seekToTime or grabImage, while that thread
     * holds the stream's lock.
     */
    public interface MediaCodecVideoStreamListener {
        /**
         * Asked for the rotation in degrees only where the platform cannot tell it (API 16).
         */
        int mediaCodecVideoStreamGetVideoRotation(String filePath);
        /**
         * imageNumInLibrary and dispatchId come back exactly as grabImage received them.
         */
        void mediaCodecVideoStreamGrabImageCallback(Bitmap image, int imageNumInLibrary, int dispatchId);
        /**
         * Called by setup with the duration in ms before the thumbnails follow.
         */
        void mediaCodecVideoStreamLoadingThumbnail(int setupMaxTime);
        /**
         * The time is in ms: the requested time, or the sync frame's time when trimming.
         */
        void mediaCodecVideoStreamSeekCallback(int time);
        /**
         * key is the thumbnail slot, 0 to VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER - 1; image
         * is null when no frame could be read there.
         */
        void mediaCodecVideoStreamThumbnailLoaded(int key, Bitmap image);
    }

    public int naturalWidth;
    public int naturalHeight;
    public int naturalRotation;     // degrees clockwise
    /**
     * Whole ms, truncated from the track's µs value: 10.9995 s gives 10999.
     */
    public int duration;            // ms
    /**
     * 33333 at the default 30 fps.
     */
    public int oneFrameTime;        // µs

    private MediaCodecVideoStreamListener listener;
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodec decoder;
    private MediaMetadataRetriever retriever;
    /**
     * Reused for every dequeueOutputBuffer. After an index is returned, it holds that frame's time
     * and flags.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set once end of stream has been queued, and cleared by seekToTime and startDecoder. While it
     * is set, getFrame stops at the first empty dequeue.
     */
    private boolean inputDone;
    private long positionUs;        // time of the last frame getFrame reached
    private long seekTargetUs;      // frames before it are decoded but not shown
    private long endTimeUs;         // frames after it are not shown
    private int outputFrameRate;    // 0 means the source frame rate
    private float speed = 1;
    /**
     * Never below 1. Recomputed whenever setup, the speed or the output rate changes.
     */
    private int jumpFactor = 1;
    /**
     * Starts at 0, which getFrame treats like 1.
     */
    private int discardFrameFactor;

    /**
     * The file is opened by path, so the context is not needed.
     */
    public MediaCodecVideoStream(Context context) {
    }

    public synchronized void setListener(MediaCodecVideoStreamListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the first video track of path and returns 0, or -1 when the file cannot be read, has
     * no video track or no decoder takes it. A stream set up again starts over. Grabbed images are
     * handed to the listener, not kept, so the caller's library size maxImageNumInLibrary needs no
     * storage here.
     */
    public synchronized int setup(String path, int maxImageNumInLibrary) {
        // Clearing format here is also what lets the track loop below stop at the first video
        // track it finds.
        close();
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                }
            }
            if (format == null) {
                close();
                return -1;
            }

            naturalWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            naturalHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            duration = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
            // A 25 fps track gives oneFrameTime 40000 µs.
            int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ?
                    format.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;
            oneFrameTime = 1000000 / frameRate;

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            naturalRotation = 0;
            // The rotation key exists from API 17. Older systems ask the listener, and with no
            // listener the rotation stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    // A value that is not a number throws, and the catch below turns that into -1.
                    naturalRotation = Integer.parseInt(rotation);
                }
            } else if (listener != null) {
                naturalRotation = listener.mediaCodecVideoStreamGetVideoRotation(path);
            }

            positionUs = 0;
            seekTargetUs = 0;
            endTimeUs = duration * 1000L;
            // Runs after oneFrameTime is known, because the factor uses it.
            updateJumpFactor();
            startDecoder();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Cannot set up " + path, e);
            close();
            return -1;
        }

        // Still inside the synchronized setup, so setup returns only after every slot has been
        // reported.
        loadThumbnails();
        return 0;
    }

    private void loadThumbnails() {
        if (listener == null) {
            return;
        }

        listener.mediaCodecVideoStreamLoadingThumbnail(duration);
        int number = VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER;
        // Slot i shows the start of the i-th of number equal parts of the video.
        for (int i = 0; i < number && listener != null; i++) {
            // With a 10000 ms video and 10 slots, slot 3 is at 3000000 µs. Multiplying before
            // dividing keeps the precision.
            long timeUs = duration * 1000L * i / number;
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            Bitmap thumbnail = null;
            if (frame != null) {
                // The longer side becomes 160 px and the aspect ratio is kept: 1920x1080 gives
                // 160x90. max(1, …) keeps a very thin frame at least 1 px wide.
                float scale = (float) THUMBNAIL_SIZE / Math.max(frame.getWidth(), frame.getHeight());
                thumbnail = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)), true);
            }
            listener.mediaCodecVideoStreamThumbnailLoaded(i, thumbnail);
        }
    }

    private void startDecoder() throws IOException {
        // No output surface is given, so decoded frames stay in codec buffers that getFrame only
        // releases.
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
        inputDone = false;
    }

    private void releaseDecoder() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Releases the decoder; the file stays open and the position is kept for awake.
     */
    public synchronized void sleep() {
        releaseDecoder();
    }

    /**
     * Starts the decoder again at the kept position if it sleeps. Frames after maxDuration (ms)
     * are not shown.
     */
    public synchronized void awake(int maxDuration) {
        endTimeUs = maxDuration * 1000L;
        if (decoder == null && format != null) {
            // Restarts from the sync frame at or before the kept position. seekTargetUs hides the
            // frames before that position, so playback resumes on the same frame.
            extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            seekTargetUs = positionUs;
            try {
                startDecoder();
            } catch (IOException | RuntimeException e) {
                Log.e(LOG_TAG, "Cannot start the decoder again", e);
                // Left without a decoder, so getFrame returns 0 and a later awake tries again.
                decoder = null;
            }
        }
    }

    /**
     * Each part is released only if present and is then cleared, so close can run more than once.
     */
    public synchronized void close() {
        releaseDecoder();
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot release the retriever", e);
            }
            retriever = null;
        }
        format = null;
    }

    /**
     * Decodes forward to the next frame to show and returns how many source frames that moved:
     * the jump factor, times the discard factor while it is above 1. It returns fewer, down to 0,
     * at the end, while asleep, or when frameOnly is false and the decoder has no frame ready
     * yet; with frameOnly true it waits for the frames. With waitForIDR, input samples up to the
     * next sync sample are skipped, as after a seek. The decoder takes no priority hint.
     */
    public synchronized int getFrame(boolean frameOnly, boolean waitForIDR, int[] priority_threshold_hint) {
        if (decoder == null) {
            return 0;
        }

        // A jumpFactor of 2 with a discardFrameFactor of 3 wants 6 frames. With a
        // discardFrameFactor of 0 or 1, it wants 2.
        int wanted = jumpFactor * Math.max(1, discardFrameFactor);
        int frames = 0;
        while (frames < wanted) {
            // At most one sample goes in per pass, so input and output advance together.
            feedInput(waitForIDR);
            int index = decoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            if (index >= 0) {
                decoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || bufferInfo.presentationTimeUs > endTimeUs) {
                    break;
                }
                // Frames decoded from the sync frame up to the seek target are neither counted nor
                // recorded in positionUs.
                if (bufferInfo.presentationTimeUs >= seekTargetUs) {
                    positionUs = bufferInfo.presentationTimeUs;
                    frames++;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && (!frameOnly || inputDone)) {
                break;
            }
        }
        return frames;
    }

    private void feedInput(boolean waitForIDR) {
        if (inputDone) {
            return;
        }
        int index = decoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (index < 0) {
            return;
        }

        if (waitForIDR) {
            // The loop has no body: advance does the work. It stops at a sync sample or when
            // advance reports the end.
            while ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) == 0 && extractor.advance()) {
            }
        }
        int size = extractor.readSampleData(decoder.getInputBuffers()[index], 0);
        long sampleTimeUs = extractor.getSampleTime();
        // A negative size means there are no samples left. Either case ends the input with an
        // empty buffer flagged end of stream, and the decoder later passes that flag to getFrame.
        if (size < 0 || sampleTimeUs > endTimeUs) {
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            decoder.queueInputBuffer(index, 0, size, sampleTimeUs, 0);
            // Advancing only after queueing means the sample just read is never read again.
            extractor.advance();
        }
    }

    /**
     * Moves to time (ms) and reports through mediaCodecVideoStreamSeekCallback the time of the
     * frame the next getFrame shows. While trimming the stream stops at the nearest sync frame,
     * which needs no decoding up to the exact time.
     */
    public synchronized void seekToTime(int time, boolean trim) {
        if (extractor == null) {
            return;
        }

        // Trim uses the closest sync frame, which may lie after the requested time. Otherwise
        // decoding starts at the previous sync frame and runs on to the exact time.
        extractor.seekTo(time * 1000L, trim ? MediaExtractor.SEEK_TO_CLOSEST_SYNC : MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // With sync frames every 1000 ms and a time of 2600, trim lands on 3000 and shows that
        // frame. Otherwise decoding starts at 2000, and getFrame skips the frames before 2600.
        seekTargetUs = trim ? extractor.getSampleTime() : time * 1000L;
        positionUs = seekTargetUs;
        if (decoder != null) {
            // Drops whatever was queued or decoded before the seek, so no frames from before it
            // come out.
            decoder.flush();
        }
        inputDone = false;

        if (listener != null) {
            listener.mediaCodecVideoStreamSeekCallback((int) (seekTargetUs / 1000));
        }
    }

    /**
     * Hands the frame at timeTarget (seconds) to the listener for image imageNumInLibrary of the
     * caller's library, with dispatchId passed along. The image is null when no frame can be
     * read there.
     */
    public synchronized void grabImage(int imageNumInLibrary, float timeTarget, int dispatchId) {
        Bitmap image = null;
        if (retriever != null) {
            // OPTION_CLOSEST gives the exact frame, unlike the sync-frame thumbnails. Seconds
            // become µs, so 1.5 becomes 1500000.
            image = retriever.getFrameAtTime((long) (timeTarget * 1000000), MediaMetadataRetriever.OPTION_CLOSEST);
        }
        if (listener != null) {
            listener.mediaCodecVideoStreamGrabImageCallback(image, imageNumInLibrary, dispatchId);
        }
    }

    /**
     * Source frames getFrame moves for one output frame.
     */
    public synchronized int getJumpFactor() {
        return jumpFactor;
    }

    /**
     * A factor above 1 makes getFrame move that many times further, for a caller that falls
     * behind; 0 or 1 discards nothing.
     */
    public synchronized void setDiscardFrameFactor(int factor) {
        discardFrameFactor = factor;
    }

    public synchronized void updateJumpFactorByOutputFrameRate(int outputFrameRate) {
        this.outputFrameRate = outputFrameRate;
        // Recomputed at once, so the next getFrame uses the new factor.
        updateJumpFactor();
    }

    public synchronized void updateJumpFactorBySpeed(float speed) {
        this.speed = speed;
        updateJumpFactor();
    }

    private void updateJumpFactor() {
        // Source frames per output frame, at least 1: a 60 fps video at speed 2 in a 30 fps output
        // moves 4 frames.
        float sourceFrameRate = (oneFrameTime > 0) ? 1000000f / oneFrameTime : outputFrameRate;
        float frames = (outputFrameRate > 0) ? sourceFrameRate * speed / outputFrameRate : speed;
        // Without an output rate, the factor is the speed alone: speed 0.5 rounds to 1, and speed
        // 2.4 gives 2. A 24 fps source in a 30 fps output gives 0.8, which also becomes 1.
        jumpFactor = Math.max(1, Math.round(frames));
    }
}
