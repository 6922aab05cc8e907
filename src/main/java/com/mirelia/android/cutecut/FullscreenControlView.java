/*
 * A fullscreen playback overlay. It is inflated from a layout resource and added on top of a
 * ViewGroup, and it holds a top bar, a bottom bar, a progress SeekBar, elapsed and remaining time
 * labels and a play/pause button. Taps, seeks and double taps go to one
 * FullscreenControlViewListener, and the owner drives the display back through updatePlaying and
 * updateProgress. While playing, the bars fade out two seconds after playback starts or after the
 * last touch. hideCount works as a token, so only the newest scheduled hide has any effect, and
 * pausing shows the bars again at once.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FullscreenControlView extends FrameLayout {
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private TextView leftTextView;
    private TextView rightTextView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;

    /**
     * Mirrors the last value given to updatePlaying; touches and pending delayed hides read it to
     * decide whether the bars may fade.
     */
    private boolean playing;
    /**
     * Counts scheduled hides: only the latest one fades the bars.
     */
    private int hideCount;

    private FullscreenControlViewListener listener;

    /**
     * Only sees events because onTouchEvent feeds it every MotionEvent. A double tap anywhere on
     * the overlay asks the listener to leave fullscreen, like the exit button does.
     */
    private GestureDetector doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null)
                listener.fullscreenControlViewOnExitFullscreen(FullscreenControlView.this);
            return false;
        }
    });

    /**
     * Seek callbacks carry posRatio, which is SeekBar progress divided by 100; for example,
     * progress 25 gives 0.25.
     */
    interface FullscreenControlViewListener {
        public void fullscreenControlViewOnPlayPause(FullscreenControlView theView);
        public void fullscreenControlViewOnExitFullscreen(FullscreenControlView theView);
        public void fullscreenControlViewOnDone(FullscreenControlView theView);
        public void fullscreenControlViewOnSeek(FullscreenControlView theView, float posRatio);
        public void fullscreenControlViewBeginSeek(FullscreenControlView theView);
        public void fullscreenControlViewEndSeek(FullscreenControlView theView, float posRatio);
    }

    public FullscreenControlView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public FullscreenControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FullscreenControlView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates with a null root, so the view gets its layout params from addView. The listener is
     * set before the view is attached and returned to the caller, who later calls dismiss to take
     * it down.
     */
    public static FullscreenControlView showFullscreenControlViewInLayout(Context context, ViewGroup layout, FullscreenControlViewListener listener) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        FullscreenControlView aControlView = (FullscreenControlView) layoutInflater.inflate(R.layout.fullscreen_control_layout, null);
        aControlView.setListener(listener);
        aControlView.showInLayout(layout);
        aControlView.reposition(context, layout);

        return aControlView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children can only be found here, once inflation has added them. Until then these fields
        // are null, so updatePlaying, updateProgress and the bar methods need an inflated
        // instance.
        this.topLayout = (LinearLayout) findViewById(R.id.top_layout_id);
        this.bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout_id);
        this.leftTextView = (TextView) findViewById(R.id.left_textview_id);
        this.rightTextView = (TextView) findViewById(R.id.right_textview_id);
        this.seekBar = (SeekBar) findViewById(R.id.seekbar_id);
        this.playPauseButton = (ImageButton) findViewById(R.id.playpause_button_id);
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.fullscreenControlViewOnPlayPause(FullscreenControlView.this);
            }
        });

        findViewById(R.id.done_textview_id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.fullscreenControlViewOnDone(FullscreenControlView.this);
            }
        });

        findViewById(R.id.exit_fullscreen_button_id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.fullscreenControlViewOnExitFullscreen(FullscreenControlView.this);
            }
        });

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress calls setProgress, which also lands here with fromUser false; the
                // check keeps playback updates from echoing back as seeks.
                if (fromUser && listener != null)
                    listener.fullscreenControlViewOnSeek(FullscreenControlView.this, (float) progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.fullscreenControlViewBeginSeek(FullscreenControlView.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.fullscreenControlViewEndSeek(FullscreenControlView.this, (float)seekBar.getProgress() / 100.0f);
            }
        });
    }

    void init(Context context) {

    }

    void showInLayout(ViewGroup viewGroup) {
        viewGroup.addView(this);
    }

    void reposition(Context context, ViewGroup viewGroup) {

    }

    /**
     * Must be called while attached, because getParent is cast to ViewGroup and used directly.
     */
    void dismiss() {
        setVisibility(INVISIBLE);
        ((ViewGroup)getParent()).removeView(this);
    }

    public void setListener(FullscreenControlViewListener l) {
        listener = l;
    }

    /**
     * Returns true for every event, so the overlay consumes all touches and keeps getting the rest
     * of each gesture after ACTION_DOWN. Any down shows the bars.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        this.doubleTapDetector.onTouchEvent(motionEvent);

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showBars();

                if(playing) {
                    // Every touch while playing posts its own 2 s hide, which voids the earlier
                    // ones. The runnable checks playing again when it fires, so pausing in the
                    // meantime keeps the bars visible.
                    final int hide = ++hideCount;
                    // A Handler created with no arguments binds to the current thread's Looper.
                    // For example, touches at 0 s and 1 s take tokens 1 and 2; at 2 s the first
                    // runnable sees hideCount 2 and does nothing, and at 3 s the second fades the
                    // bars.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(playing && hide == hideCount)
                                hideBars();
                        }
                    }, 2000);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    /**
     * Only alpha changes, over 200 ms. The bars keep their layout space, and showBars brings them
     * back by setting alpha to 1.
     */
    void hideBars() {
        topLayout.animate().alpha(0).setDuration(200);
        bottomLayout.animate().alpha(0).setDuration(200);
    }

    void showBars() {
        topLayout.setAlpha(1);
        bottomLayout.setAlpha(1);
    }

    /**
     * The field is set before anything else so that pending hide runnables see the new state.
     * Starting play schedules a token-guarded hide the same way a touch does; pausing swaps the
     * icon and shows the bars.
     */
    void updatePlaying(boolean playing) {
        this.playing = playing;
        if (playing) {
            this.playPauseButton.setImageResource(R.drawable.video_preview_pause);

            final int hide = ++hideCount;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(FullscreenControlView.this.playing && hide == hideCount)
                        hideBars();
                }
            }, 2000);
        } else {
            this.playPauseButton.setImageResource(R.drawable.video_preview_play);

            showBars();
        }
    }

    /**
     * For example, timeStamp 30 and duration 120 give progress 25, a left label for 30 and a right
     * label of "-" plus the text for 90. Both values are truncated to int before formatting.
     */
    void updateProgress(double timeStamp, double duration) {
        this.seekBar.setProgress((int) (100.0 * timeStamp / duration));
        leftTextView.setText(Util.stringOfTime((int) timeStamp));
        rightTextView.setText("-" + Util.stringOfTime((int) (duration - timeStamp)));
    }
}
