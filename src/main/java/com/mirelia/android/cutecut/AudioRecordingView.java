/*
 * An overlay that shows elapsed recording time and a blinking record button, and reports button
 * presses and its own dismissal to a listener. The static factory inflates it from a layout, sets
 * the listener and adds it to a parent with a fade-in. The child views are bound in
 * onFinishInflate, so showInLayout and updateTime only work on an inflated instance. The caller
 * drives updateTime repeatedly, and presses are ignored until at least 0.1 seconds have been
 * reported.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public class AudioRecordingView extends FrameLayout {

    private AudioRecordingViewListener listener;

    private ImageButton imageButton;
    private TextView textView;
    private FrameLayout mainLayout;

    /**
     * The last time passed to updateTime, in seconds. The click handler reads it to decide whether
     * to accept a press.
     */
    private float second;
    /**
     * Alternates between 0 and 1 on each updateTime call to pick the button image. It starts at 0,
     * so the first call shows recording2.
     */
    private int flash;

    public AudioRecordingView(@NonNull Context context) {
        super(context);
        this.init(context);
    }

    public AudioRecordingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public AudioRecordingView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public static AudioRecordingView showAudioRecordingViewInLayout(Context context, ViewGroup viewGroup,
                                                                    AudioRecordingViewListener listener) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent and attached later by showInLayout. The cast requires the
        // layout's root element to be an AudioRecordingView.
        AudioRecordingView view = (AudioRecordingView)inflater.inflate(R.layout.audio_recording_layout, null);

        view.setListener(listener);

        view.showInLayout(viewGroup);
        view.reposition(context, viewGroup);

        return view;
    }

    void init(Context context) {
    }

    void showInLayout(ViewGroup viewGroup) {

       viewGroup.addView(this);

       // Starts the content fully transparent, then fades it to opaque over 100 ms once it is
       // added.
       this.mainLayout.setAlpha(0.0f);
       this.mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    void dismiss() {

        this.setVisibility(View.INVISIBLE);

        // The listener is told before the view is removed from its parent.
        if (this.listener != null) {
            this.listener.audioRecordingViewDidDismissed(this);
        }

        ((ViewGroup)getParent()).removeView(this);
    }

    void reposition(Context context, ViewGroup viewGroup) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Consuming every touch keeps touches from reaching the views behind the overlay.
        return true;
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        this.mainLayout = (FrameLayout)this.findViewById(R.id.main_layout_id);
        this.imageButton = (ImageButton)this.findViewById(R.id.button_id);
        this.textView = (TextView)this.findViewById(R.id.textview_id);

        this.imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops presses that come before updateTime has reported 0.1 s, for example right
                // after start while second is still 0.
                if (second < 0.1f) {
                    return;
                }

                if (listener != null) {
                    listener.audioRecordingViewButtonPressed(AudioRecordingView.this);
                }
            }
        });
    }

    void updateTime(float second) {

        this.second = second;

        if (second == 0.0f) {
            this.textView.setText("00:00");
        } else {
            // The value is cast to int before dividing, so 125.7 s gives 125/60 = 2 and 125 % 60 =
            // 5, shown as 02:05. Minutes are not capped at 59.
            this.textView.setText(String.format("%02d:%02d", (int)second/60, (int) second % 60));
        }

        this.flash = 1 - this.flash;
        if (this.flash == 1) {
            this.imageButton.setImageResource(R.drawable.recording2);
        } else {
            this.imageButton.setImageResource(R.drawable.recording1);
        }
    }

    public void setListener(AudioRecordingViewListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback receives the view itself, so one listener can serve several instances.
     */
    interface AudioRecordingViewListener {
        void audioRecordingViewDidDismissed(AudioRecordingView view);
        void audioRecordingViewButtonPressed(AudioRecordingView view);
    }
}
