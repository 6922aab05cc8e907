/*
 * Adds music and voice segments to the track whose tag is passed in; that tag is kept in one field
 * that both paths share until their results come back. Music goes out to MusicPickerActivity, and
 * its result is turned into a MusicSegment in musicPicked. Voice first needs the microphone
 * permission. It then records through a MediaRecorder while a Handler loop samples loudness. The
 * stop button stops and releases the recorder and dismisses the view, and the VoiceSegment is only
 * added once the dismissal callback arrives.
 */
package com.mirelia.android.cutecut;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.musicpicker.MusicPickerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the editor's sound segments: music chosen in MusicPickerActivity, and voice recorded through
 * MediaRecorder while an AudioRecordingView covers the editor. Either lands on the track whose
 * gutter button asked for it, through MainActivity._trackForNewSegment and _addNewSegment.
 */
class SoundSegmentAdder implements AudioRecordingView.AudioRecordingViewListener {

    private static final String LOG_TAG = "CC-SoundSegmentAdder";

    /**
     * REQUEST_MUSIC goes with the picker's startActivityForResult; onRequestPermissionsResult
     * reacts only to REQUEST_RECORD_AUDIO.
     */
    static final int REQUEST_MUSIC = 11;
    static final int REQUEST_RECORD_AUDIO = 12;

    /**
     * How often a recording's time is shown and its loudness sampled.
     */
    static final long METER_VALUE_INTERVAL = 100;

    /**
     * MediaRecorder.getMaxAmplitude reports 16-bit samples.
     */
    static final float MAX_AMPLITUDE = 32767.0f;

    private final MainActivity activity;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs this
     * object, and the sampler runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null exactly while a recording runs, because every failure or stop path nulls it;
     * stopRecording relies on that.
     */
    MediaRecorder recorder;
    /**
     * Nulled when stopping fails, which tells the dismissal callback to add no segment.
     */
    private String recordingFile;
    private long recordingStartTime;
    /**
     * One value in 0..1 per interval, so a 3-second recording yields about 30 values for the
     * VoiceSegment.
     */
    private List<Float> meterValues;
    private AudioRecordingView recordingView;
    /**
     * The tag of the track whose gutter button asked for the music or the recording.
     */
    private int trackTag;

    /**
     * Each run takes the loudest sample since the last run, scaled to 0..1, and shows the time.
     */
    private final Runnable meterValueSampler = new Runnable() {
        @Override
        public void run() {
            // A peak of 16384 becomes 16384 / 32767 ≈ 0.5.
            meterValues.add(recorder.getMaxAmplitude() / MAX_AMPLITUDE);
            // An elapsed time of 2500 ms is shown as 2.5 seconds.
            recordingView.updateTime((SystemClock.elapsedRealtime() - recordingStartTime) / 1000.0f);
            // Reschedules itself; only removeCallbacks in the stop handler ends the loop.
            handler.postDelayed(this, METER_VALUE_INTERVAL);
        }
    };

    SoundSegmentAdder(MainActivity activity) {
        this.activity = activity;
    }

    // region Music

    void addMusic(int tag) {
        // Kept because the picker's result arrives later, in musicPicked.
        trackTag = tag;
        activity.startActivityForResult(new Intent(activity, MusicPickerActivity.class), REQUEST_MUSIC);
    }

    /**
     * A bundled sound comes as a path inside the app's assets; it is copied next to the project's
     * other media first (a file of that name already there is kept), since a segment plays files.
     */
    void musicPicked(Intent data) {
        String path = data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_PATH);
        if (data.getIntExtra(MusicPickerActivity.EXTRA_MUSIC_TYPE, MusicPickerActivity.EXTRA_MUSIC_TYPE_LOCAL)
                == MusicPickerActivity.EXTRA_MUSIC_TYPE_PRODUCT) {
            // A bundled path such as sounds/x.mp3 becomes projectDirectory + "/x.mp3".
            String file = activity.projectDirectory + "/" + new File(path).getName();
            Util.copyAssetsToPath(activity, path, file);
            path = file;
        }
        TrackView trackView = activity._trackForNewSegment(trackTag, MusicSegment.MUSIC_SEGMENT_TYPE_VALUE);
        activity._addNewSegment(new MusicSegment(path, trackView.startTimeForAddSegment(),
                data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_TITLE),
                data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_ARTIST), activity), trackView);
    }

    // endregion

    // region Voice

    /**
     * Asks for the microphone first when it is not allowed yet; onRequestPermissionsResult starts
     * the recording once it is.
     */
    void startVoiceRecording(int tag) {
        // Stored before the permission request so that onRequestPermissionsResult can restart with
        // the same track.
        trackTag = tag;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }

        recordingFile = nextVoiceFile(activity.projectDirectory);
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the format, then the encoder and file, all before
        // prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingFile);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Voice recording start exception: " + e.getMessage());
            // Released and nulled so that stopRecording does nothing; no view is shown and no
            // sampling starts.
            recorder.release();
            recorder = null;
            Util.showTextMessage(activity, R.string.main_voice_recording_failed_text);
            return;
        }

        // A fresh list for each recording, because the previous list went to its VoiceSegment.
        meterValues = new ArrayList<>();
        recordingStartTime = SystemClock.elapsedRealtime();
        recordingView = AudioRecordingView.showAudioRecordingViewInLayout(activity, activity.rootLayout, this);
        // The first sample comes one interval after start.
        handler.postDelayed(meterValueSampler, METER_VALUE_INTERVAL);
    }

    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Calls back in with the saved tag; the permission check now passes.
            startVoiceRecording(trackTag);
        }
    }

    /**
     * The first of voiceRecording-1.m4a, voiceRecording-2.m4a, ... not on disk in the folder.
     */
    static String nextVoiceFile(String folderName) {
        // Post-increment tries 1, 2, 3 and so on; if -1 and -2 exist, the -3 path is returned.
        int num = 1;
        while (true) {
            File file = new File(folderName, String.format("voiceRecording-%d.m4a", num++));
            if (!file.exists()) {
                return file.getAbsolutePath();
            }
        }
    }

    /**
     * The stop button. MediaRecorder fails to stop when it got no sound at all; the file it leaves
     * is unusable, so it is deleted and no segment is added.
     */
    @Override
    public void audioRecordingViewButtonPressed(AudioRecordingView view) {
        // Removed first so that the sampler never calls getMaxAmplitude on a stopped or released
        // recorder.
        handler.removeCallbacks(meterValueSampler);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Voice recording stop exception: " + e.getMessage());
            new File(recordingFile).delete();
            recordingFile = null;
        }
        // Released on both the success path and the failure path.
        recorder.release();
        recorder = null;
        // The segment is added in audioRecordingViewDidDismissed, not here.
        view.dismiss();
    }

    /**
     * Ends a recording under way as its stop button does, so that it lands before the project is
     * saved.
     */
    void stopRecording() {
        if (recorder != null) {
            audioRecordingViewButtonPressed(recordingView);
        }
    }

    @Override
    public void audioRecordingViewDidDismissed(AudioRecordingView view) {
        recordingView = null;
        if (recordingFile != null) {
            TrackView trackView = activity._trackForNewSegment(trackTag, VoiceSegment.VOICE_SEGMENT_TYPE_VALUE);
            // The meter values go in as collected, one per interval.
            activity._addNewSegment(new VoiceSegment(recordingFile, trackView.startTimeForAddSegment(), meterValues, activity), trackView);
        }
    }

    // endregion
}
