/*
 * Tests how a movie segment reads a video file during media-codec setup, using Robolectric's fake
 * extractor and metadata retriever instead of a real decoder. Before each test one fake movie is
 * registered under PATH. Each test builds a segment from a property map, runs setup, and checks
 * the parameters setup fills in, the durations the segment then reports and the thumbnails it
 * hands to a recording listener. An audio-only file covers the failing path.
 */
package com.mirelia.android.cutecut.aveditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.support.v4.util.ArrayMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MovieSegmentVideoStreamTest {
    private static final String PATH = "/sdcard/Movies/clip.mp4";

    private final TestListener listener = new TestListener();

    @Before
    public void registerMovie() {
        // A 1280x720 video of 10 s at 25 fps, recorded rotated by 90 degrees
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // KEY_DURATION is in microseconds, so this is 10 s.
        format.setLong(MediaFormat.KEY_DURATION, 10000000L);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, new byte[0]);
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // One 320×180 frame at time 0, which is the source of the first thumbnail.
        ShadowMediaMetadataRetriever.addFrame(PATH, 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }

    /**
     * Builds the segment from the same kind of property map a project stores, with Speed given as
     * a string.
     */
    private MovieSegment loadedMovie(String speed) {
        ArrayMap<String, Object> properties = new ArrayMap<>();
        properties.put("Type", MovieSegment.MOVIE_SEGMENT_TYPE_VALUE);
        properties.put(MovieSegment.MOVIE_SEGMENT_FILE_KEY, PATH);
        properties.put("Speed", speed);
        return new MovieSegment(properties, listener, false);
    }

    @Test
    public void movieDurationAndRotationReachTheSegmentFromTheStream() {
        MovieSegment segment = loadedMovie("1.0");
        int[] parameters = new int[5];

        // A return value of 0 means setup succeeded.
        assertEquals(0, segment.mediaCodecSetup(RuntimeEnvironment.getApplication(), 4, parameters));

        // Worked values: width 1280 and height 720 come from the format and rotation 90 from the
        // metadata. The duration is 10 000 000 µs / 1000 = 10 000 ms, and the frame time is 1000 /
        // 25 fps = 40 ms.
        assertArrayEquals(new int[] {1280, 720, 90, 10000, 40}, parameters);
        assertEquals(10f, segment.rangeDuration(), 0.001f);
        assertEquals(10f, segment.trimDuration(), 0.001f);
        Bitmap firstThumbnail = listener.thumbnails[0];
        assertNotNull(firstThumbnail);
        // The thumbnail is expected to be 160 pixels wide, not the 320 of the registered frame.
        assertEquals(160, firstThumbnail.getWidth());
        segment.release();
    }

    @Test
    public void loadedMovieAtSpeedTwoWithoutDurationLastsHalfTheAsset() {
        MovieSegment segment = loadedMovie("2.0");

        segment.mediaCodecSetup(RuntimeEnvironment.getApplication(), 4, new int[5]);

        // No duration property is given, so the asset's 10 s is used and divided by the speed: 10
        // / 2.0 = 5 s.
        assertEquals(5f, segment.rangeDuration(), 0.001f);
        assertEquals(5f, segment.trimDuration(), 0.001f);
        assertEquals(10f, segment.trimDurationIgnoreSpeed(), 0.001f);
        segment.release();
    }

    @Test
    public void fileWithoutVideoTrackFailsSetupAndLeavesTheDurationAlone() {
        ArrayMap<String, Object> properties = new ArrayMap<>();
        properties.put("Type", MovieSegment.MOVIE_SEGMENT_TYPE_VALUE);
        properties.put(MovieSegment.MOVIE_SEGMENT_FILE_KEY, "/sdcard/Music/song.mp3");
        MovieSegment segment = new MovieSegment(properties, listener, false);
        // Registered before setup runs; this file holds only an audio track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/Music/song.mp3"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[0]);

        assertEquals(-1, segment.mediaCodecSetup(RuntimeEnvironment.getApplication(), 4, new int[5]));

        // Failed setup leaves the duration at 0.
        assertEquals(0f, segment.rangeDuration(), 0.001f);
    }

    /**
     * Keeps the thumbnails a movie segment caches while it loads.
     */
    private static class TestListener extends TestSegmentListener {
        /**
         * One slot for each possible thumbnail index; an index past VIDEO_THUMBNAIL_MAX_NUMBER - 1
         * would throw.
         */
        final Bitmap[] thumbnails = new Bitmap[VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER];

        @Override public void segmentCacheThumbnail(Segment segment, int index, Bitmap bitmap) {
            thumbnails[index] = bitmap;
        }
    }
}
