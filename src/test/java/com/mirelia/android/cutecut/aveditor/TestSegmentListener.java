/*
 * Stubs every SegmentListener callback with fixed answers so segments can be built and loaded in
 * unit tests. It gives one project path, empty strings, zero sizes, colours and counts, and null
 * bitmaps and objects, and its other callbacks do nothing. Tests subclass it and override only the
 * callbacks they want to record, as the movie-segment test does for cached thumbnails.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Bitmap;

import com.mirelia.android.cutecut.Util;

/**
 * Answers what a segment asks while it is built, edited and saved, outside the editor: a project
 * directory, and nothing else.
 */
public class TestSegmentListener implements Segment.SegmentListener {
    /**
     * A fixed path string; nothing here creates the directory.
     */
    @Override public String segmentGetProjectDirectory(Segment segment) { return "/sdcard/CuteCUT/Projects/Test"; }
    @Override public void segmentCacheThumbnail(Segment segment, int index, Bitmap bitmap) { }
    /**
     * Reports an empty thumbnail cache, so a segment never finds a cached thumbnail through this
     * listener.
     */
    @Override public int segmentGetThumbnailCacheNumber(Segment segment) { return 0; }
    @Override public Bitmap segmentGetThumbnailCache(Segment segment, int index) { return null; }
    @Override public void segmentRangeChanged(Segment segment) { }
    @Override public void segmentStateChanged(Segment segment, int state) { }
    @Override public String segmentGetLoadErrorText(Segment segment) { return ""; }
    @Override public String segmentGetNoMusicName(Segment segment) { return ""; }
    @Override public String segmentGetNotFoundText(Segment segment) { return ""; }
    @Override public String segmentGetNoTextString(Segment segment) { return ""; }
    /**
     * Always 0, so the rotation of 90 that the movie-segment test reads from setup did not come
     * from here.
     */
    @Override public int segmentVideoStreamGetVideoRotation(Segment segment, String url) { return 0; }
    @Override public void segmentVideoStreamSeekCallback(Segment segment, int time) { }
    @Override public void segmentVideoStreamGrabImageCallback(Segment segment, Bitmap bitmap, int index, int dispatchId) { }
    @Override public int segmentGetVoiceMeterValuesColor(Segment segment) { return 0; }
    @Override public float segmentGetErrorTextSize(Segment segment) { return 0; }
    @Override public int segmentGetErrorTextColor(Segment segment) { return 0; }
    @Override public int segmentGetErrorBackgroundColor(Segment segment) { return 0; }
    @Override public float segmentGetErrorTextLeftMargin(Segment segment) { return 0; }
    @Override public float segmentGetDrawTextSize(Segment segment) { return 0; }
    @Override public float segmentGetDrawTextLeftMargin(Segment segment) { return 0; }
    @Override public int segmentGetDrawTextColor(Segment segment) { return 0; }
    @Override public int segmentGetDrawShadowColor(Segment segment) { return 0; }
    @Override public float segmentGetDrawShadowOffset(Segment segment) { return 0; }
    @Override public void segmentMakeSureEmojisLoaded(Segment segment) { }
    @Override public void segmentDeleteAVVideoThumbnails(Segment segment) { }
    /**
     * Both asset durations are 0, so any duration a test sees after loading comes from the stream,
     * not from this listener.
     */
    @Override public float segmentGetAVVideoAssetDuration(Segment segment) { return 0; }
    @Override public float segmentGetAVAudioAssetDuration(Segment segment) { return 0; }
    @Override public int segmentGetAVVideoThumbnailNumber(Segment segment) { return 0; }
    @Override public Bitmap segmentGetAVVideoThumbnailByIndex(Segment segment, int index) { return null; }
    /**
     * The size, the thumbnails cache and the manager are all null, so code under test that asks
     * for them gets null.
     */
    @Override public Util.Size segmentGetAVVideoAssetSize(Segment segment) { return null; }
    @Override public VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segment) { return null; }
    @Override public void segmentDidAudioScaleSpeed(Segment segment) { }
    @Override public ProjectManager segmentGetManager(Segment segment) { return null; }
}
