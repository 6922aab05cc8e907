/*
 * Tests VideoPreviewFragment inside a small FragmentActivity that creates it for the intent's
 * video and turns its listener callbacks into an activity result. The tests click the fragment's
 * views, or call its seek bar callbacks directly, and check the result extras or the VideoView
 * state. ShadowVideoView stands in for playback: the test sets the duration and fires the prepared
 * and info listeners itself.
 */
package vn.soltarix.mediapicker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import vn.soltarix.mediapicker.MediaItem;
import vn.soltarix.mediapicker.MediaOptions;
import vn.soltarix.mediapicker.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewFragmentTest {
    /**
     * Every test passes this URI in, then checks that the fragment reports or plays the same one.
     */
    private static final Uri VIDEO = Uri.parse("file:///sdcard/DCIM/clip.mp4");

    /** Hosts the fragment as the README example does: the picker activity's part. */
    public static class PreviewActivity extends FragmentActivity
            implements VideoPreviewFragment.VideoPreiviewListener {
        static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
        static final String EXTRA_AUDIO_ONLY = "extra_audio_only";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A recreated activity gets its fragment back from the fragment manager, so adding one
            // again on restore would stack two previews.
            if (savedInstanceState == null) {
                MediaItem item = new MediaItem(getIntent().getData());
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, VideoPreviewFragment.newInstance(item, new MediaOptions()))
                        .commit();
            }
        }

        @Override
        public void onSelectVideo(MediaItem item) {
            finishWith(item, false);
        }

        @Override
        public void onSelectAudioOnly(MediaItem item) {
            finishWith(item, true);
        }

        /**
         * The result carries the item and whether only the audio was chosen; result() reads both
         * back.
         */
        private void finishWith(MediaItem item, boolean audioOnly) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_MEDIA_SELECTED, item)
                    .putExtra(EXTRA_AUDIO_ONLY, audioOnly));
            finish();
        }
    }

    private PreviewActivity open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, VIDEO);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private static Intent result(Activity activity) {
        // The helper first checks that the activity is finishing with RESULT_OK, so the tests only
        // need to check the extras.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void chooseReportsTheGivenVideo() {
        PreviewActivity activity = open();
        activity.findViewById(R.id.choose).performClick();

        Intent data = result(activity);
        assertFalse(data.getBooleanExtra(PreviewActivity.EXTRA_AUDIO_ONLY, true));
        assertEquals(VIDEO, ((MediaItem) data.getParcelableExtra(PreviewActivity.EXTRA_MEDIA_SELECTED)).getUriOrigin());
    }

    @Test
    public void audioOnlyReportsTheGivenVideo() {
        PreviewActivity activity = open();
        activity.findViewById(R.id.audioOnly).performClick();

        Intent data = result(activity);
        assertTrue(data.getBooleanExtra(PreviewActivity.EXTRA_AUDIO_ONLY, false));
        assertEquals(VIDEO, ((MediaItem) data.getParcelableExtra(PreviewActivity.EXTRA_MEDIA_SELECTED)).getUriOrigin());
    }

    @Test
    public void playsTheGivenVideoWithPlayPause() {
        PreviewActivity activity = open();
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoView);
        ImageButton playPause = (ImageButton) activity.findViewById(R.id.playPause);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(VIDEO.toString(), video.getVideoURIString());
        // The shadow reports no duration by itself. Setting 5000 before firing onPrepared shows
        // that the seek bar takes its maximum from the duration at prepare time.
        video.setDuration(5000);
        MediaPlayer player = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(player);
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(videoView.isPlaying()); // a still of the first frame

        playPause.performClick();
        assertTrue(videoView.isPlaying());
        // The pause icon is set by the progress timer's tick rather than by the click, so the test
        // waits for it.
        assertEquals(R.drawable.video_preview_pause, iconAfterTick(playPause, R.drawable.video_preview_pause));

        playPause.performClick();
        assertFalse(videoView.isPlaying());
        // Pausing changes the icon immediately, without a tick.
        assertEquals(R.drawable.video_preview_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekingWhilePlayingResumesAtTheNewPosition() {
        PreviewActivity activity = open();
        VideoView videoView = (VideoView) activity.findViewById(R.id.videoView);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        // Only one fragment is ever added, so it is the first in the list.
        VideoPreviewFragment fragment = (VideoPreviewFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // No onPrepared runs in this test, so the maximum is set by hand. With the default maximum
        // of 100, setProgress(2000) would be clamped to 100.
        seekBar.setMax(5000);
        // Without the prepared and rendering-start callbacks of the play test, the video is
        // already playing after setup.
        assertTrue(videoView.isPlaying());

        // The listener methods are called directly, as a drag would call them: a touch pauses
        // playback, and its release seeks to 2000 and resumes.
        fragment.onStartTrackingTouch(seekBar);
        assertFalse(videoView.isPlaying());
        seekBar.setProgress(2000);
        fragment.onStopTrackingTouch(seekBar);

        assertEquals(2000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
    }

    /** The progress timer ticks on its own thread; runs the main looper until its tick shows the icon. */
    private static int iconAfterTick(ImageButton button, int icon) {
        // A two-second wall-clock deadline ends the loop if the tick never comes. The icon is then
        // returned as it is, so the caller's assertEquals reports the mismatch.
        long end = System.currentTimeMillis() + 2000;
        while (shadowOf(button.getDrawable()).getCreatedFromResId() != icon && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
