/*
 * Previews one MediaItem in a VideoView with a play/pause button and a seek bar, and hands the
 * item back to the host through VideoPreiviewListener when the user chooses the video or audio
 * only. Playback starts when the activity is created, but the info listener set in onPrepared
 * pauses it as soon as the first frame renders, leaving a still frame on screen. While playing, a
 * Timer sends a message every 50 ms to progressHandler, which moves the seek bar and refreshes the
 * button. Pausing, seeking, completion and onPause all stop that timer. The item and options are
 * read from the saved state when it exists and from the arguments otherwise.
 */
package vn.soltarix.mediapicker.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import vn.soltarix.mediapicker.MediaItem;
import vn.soltarix.mediapicker.MediaOptions;
import vn.soltarix.mediapicker.R;

public class VideoPreviewFragment extends Fragment implements
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
    private static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
    private static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
    private MediaItem mMediaItemSelected;
    private MediaOptions mMediaOptions;

    private VideoPreiviewListener mListener;
    
    private VideoView videoView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private Timer progressTimer;
    /**
     * Cached button state: -1 before any update, 0 for paused and 1 for playing.
     */
    private int playPauseState;
    /**
     * Records whether playback should resume when the user releases the seek bar.
     */
    private boolean playingBeforeSeeking;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * timer thread posts its ticks here, so the views are changed on that thread instead of the
     * timer thread.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A value of 1 is the progress tick sent by startProgressTimer.
            if (msg.what == 1) {
                seekBar.setProgress(videoView.getCurrentPosition());
                updatePlayPauseButton();
            }
            
            super.handleMessage(msg);
        }
    };
    
    public interface VideoPreiviewListener {
        void onSelectVideo(MediaItem item);
        void onSelectAudioOnly(MediaItem item);
    }

    public static VideoPreviewFragment newInstance(MediaItem item, MediaOptions options) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MEDIA_SELECTED, item);
        args.putParcelable(EXTRA_MEDIA_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state uses the same keys as the arguments and takes precedence over them.
        if(savedInstanceState != null) {
            mMediaItemSelected = savedInstanceState.getParcelable(EXTRA_MEDIA_SELECTED);
            mMediaOptions = savedInstanceState.getParcelable(EXTRA_MEDIA_OPTIONS);
        } else {
            Bundle args = getArguments();
            mMediaItemSelected = args.getParcelable(EXTRA_MEDIA_SELECTED);
            mMediaOptions = args.getParcelable(EXTRA_MEDIA_OPTIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mediapicker_video_preview, container, false);

        videoView = (VideoView)view.findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        seekBar = (SeekBar)view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Below Lollipop the seek bar is tinted with a colour filter, and getThumb() is only
        // called from Jelly Bean on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(getActivity(), R.color.picker_color);
            seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }

        view.findViewById(R.id.choose).setOnClickListener(this);
        view.findViewById(R.id.audioOnly).setOnClickListener(this);
        playPauseButton = (ImageButton)view.findViewById(R.id.playPause);
        playPauseButton.setOnClickListener(this);
        // Because -1 never matches a computed state, the first updatePlayPauseButton call always
        // sets an image.
        playPauseState = -1;

        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        videoView.setVideoURI(mMediaItemSelected.getUriOrigin());
        videoView.setBackgroundColor(Color.BLACK);
        videoView.requestFocus();
        // Playback starts only so that a frame renders. No progress timer is started here, so the
        // seek bar stays still until play is pressed.
        videoView.start();
    }

    public void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        
        stopProgressTimer();
        updatePlayPauseButton();
    };
    
    public void onDestroy() {
        stopProgressTimer();
        super.onDestroy();
    };

    // implements interface: MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek bar's max is the duration in milliseconds, so its progress values can go
        // straight to seekTo.
        seekBar.setMax(videoView.getDuration());
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // When the first frame renders, the black background set earlier is made
                // transparent and playback is paused. Returning true marks the event as handled.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                    videoView.pause();
                    return true;
                }
                return false;
            }
        });
    }

    // implements interface: MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopProgressTimer();
        updatePlayPauseButton();
    }

    // implements interface: View.OnClickListener
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.choose) {
            mListener.onSelectVideo(mMediaItemSelected);
        } else if (id == R.id.audioOnly) {
            mListener.onSelectAudioOnly(mMediaItemSelected);
        } else if (id == R.id.playPause) {
            // The pause path updates the button directly. The start path relies on the timer's
            // first tick, which has no delay.
            if (videoView.isPlaying()) {
                videoView.pause();
                stopProgressTimer();
                updatePlayPauseButton();
            } else {
                videoView.start();
                startProgressTimer();
            }
        }
    }

    // implements interface: SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    // implements interface: SeekBar.OnSeekBarChangeListener
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The playing state is captured before the pause below, which would otherwise always make
        // it false.
        playingBeforeSeeking = videoView.isPlaying();
        videoView.pause();
        stopProgressTimer();
        updatePlayPauseButton();
    }

    // implements interface: SeekBar.OnSeekBarChangeListener
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds because the max was set to the video duration.
        videoView.seekTo(seekBar.getProgress());
        if (playingBeforeSeeking) {
            videoView.start();
            startProgressTimer();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof VideoPreiviewListener) {
            mListener = (VideoPreiviewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VideoPreiviewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_MEDIA_OPTIONS, mMediaOptions);
        outState.putParcelable(EXTRA_MEDIA_SELECTED, mMediaItemSelected);
    }

    void startProgressTimer() {
        // The null check stops a second timer from being scheduled. A 50 ms period gives about 20
        // seek bar updates per second.
        if (progressTimer == null) {
            progressTimer = new Timer();
            TimerTask progressTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    progressHandler.sendMessage(msg);
                }
            };

            progressTimer.schedule(progressTask, 0, 50);
        }
    }

    void stopProgressTimer() {
        if (progressTimer != null) {
            // cancel() stops future runs, but a tick message already queued on progressHandler can
            // still be delivered.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * The image is reloaded only when the state changes. For example, if the view is playing (1)
     * and the cache holds 0, it sets the pause image and stores 1.
     */
    void updatePlayPauseButton() {
        int playPauseState = 0;
        if (videoView.isPlaying()) {
            playPauseState = 1;
        }

        if (playPauseState != this.playPauseState) {
            if (videoView.isPlaying()) {
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.video_preview_pause));
            } else {
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.video_preview_play));
            }
            
            this.playPauseState = playPauseState;
        }
    }
}
