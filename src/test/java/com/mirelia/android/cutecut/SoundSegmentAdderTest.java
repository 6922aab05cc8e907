/*
 * Exercises adding music and voice segments to the editor's Example project. Each test copies the
 * Example into place, opens MainActivity on it with open(), which waits until segment assets are
 * loaded, then adds sound on the empty track 3 and feeds back what a picker or the recorder would
 * give. The shadowed recorder makes meter values predictable, and reopening the activity checks
 * what was saved. Audio files get their durations in milliseconds through
 * EditorTests.addAudioMetadata, and the segment lengths asserted follow from them: 3000 gives
 * three seconds.
 */
package com.mirelia.android.cutecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ListView;

import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegmentView;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.aveditor.VoiceSegmentMeterValues;
import com.mirelia.android.cutecut.musicpicker.MusicPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registering the shadow replaces getMaxAmplitude for every MediaRecorder created in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundSegmentAdderTest.ShadowLoudMediaRecorder.class)
public class SoundSegmentAdderTest {

    /** A microphone that hears silence and full loudness by turns. */
    @Implements(MediaRecorder.class)
    public static class ShadowLoudMediaRecorder extends ShadowMediaRecorder {
        /**
         * Per recorder: the first reading is 0, the second 32767, and so on in turn.
         */
        private int calls;

        @Implementation
        protected int getMaxAmplitude() {
            // 32767 is the largest 16-bit amplitude, so normalized meter values alternate 0.0 and
            // 1.0.
            return calls++ % 2 == 0 ? 0 : 32767;
        }
    }

    private Context context;
    private String directory;

    @Before
    public void copyExample() {
        context = RuntimeEnvironment.getApplication();
        // copyExample returns the project folder, where copied tunes and recordings are expected
        // to land.
        directory = EditorTests.copyExample(context);
    }

    private ActivityController<MainActivity> open() throws InterruptedException {
        ActivityController<MainActivity> controller = EditorTests.build(context, "Example").setup();
        waitForAssets(controller.get());
        return controller;
    }

    private static void waitForAssets(MainActivity activity) throws InterruptedException {
        // Idling the main looper first runs work already posted there before
        // EditorTests.waitForAssets waits.
        shadowOf(Looper.getMainLooper()).idle();
        EditorTests.waitForAssets(activity);
    }

    /** The Example project has tracks 1 and 2; a new segment lands on the empty track 3. */
    private static SegmentView newTrackSegmentView(MainActivity activity) {
        // Index 0 is the only segment the track holds after one addition.
        return activity.editArea.trackByTag(3).segmentViewAtIndex(0);
    }

    @Test
    public void choosingABundledTuneLandsAMusicSegmentOnANewTrack() throws Exception {
        // Duration metadata of 3000 ms is registered for the path the bundled tune is expected to
        // be copied to.
        String copied = directory + "/Placeholder Tune.ogg";
        EditorTests.addAudioMetadata(copied, "3000");
        MainActivity activity = open().get();

        // Starts the music picker for a result; its recorded intent is reused to build the picker
        // activity.
        activity._addMusic(3);
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, pickerIntent).setup().get();
        // Navigation item 0 selects the tab listing bundled tunes; idling lets its fragment attach
        // before the list is looked up.
        picker.getSupportActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.listview_id);
        shadowOf(list).performItemClick(0);
        // The picker's result is delivered by hand, since Robolectric does not pass results
        // between separately built activities.
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitForAssets(activity);

        SegmentView view = newTrackSegmentView(activity);
        MusicSegment music = (MusicSegment) view.getSegment();
        assertTrue(view instanceof MusicSegmentView);
        assertEquals(copied, music.file());
        assertTrue(new File(copied).length() > 0);
        assertEquals("Placeholder Tune", music.title());
        assertEquals(0, music.getFail());
        // Three seconds times the ruler's width per second, within 1 px for rounding.
        assertEquals((int) (3 * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND), view.frameWidth(), 1);
        // Filling track 3 adds a fourth track, whose gutter shows the add-new button.
        assertEquals(4, activity.editArea.numberOfTrack());
        assertTrue(activity.gutterArea.isAddNewButton(4));
    }

    @Test
    public void aTuneWithoutTitleFromAFolderOfTheProjectKeepsItsPathAndShowsItsCover() throws Exception {
        // A tune in a subfolder of the project, with no title metadata.
        File tune = new File(directory, "tunes/tune.ogg");
        tune.getParentFile().mkdirs();
        tune.createNewFile();
        EditorTests.addAudioMetadata(tune.getPath(), "2000");
        MainActivity activity = open().get();

        activity._addMusic(3);
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is skipped; a result naming the file is delivered directly.
        shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, new Intent().putExtra(MusicPickerActivity.EXTRA_MUSIC_PATH, tune.getPath()));
        waitForAssets(activity);

        SegmentView view = newTrackSegmentView(activity);
        MusicSegment music = (MusicSegment) view.getSegment();
        assertEquals(tune.getPath(), music.file());
        assertEquals(0, music.getFail());
        assertTrue(music.ready());
        assertTrue(music.frontCoverImageAvailable());
        // The cover shows the no-music name.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aRecordingLandsAVoiceSegmentWhoseMeterValuesSaveAndReload() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();

        // The first time, the microphone is asked for; the user allows it.
        activity._addVoice(3);
        // Without permission, _addVoice asks for RECORD_AUDIO before recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is recorded in the shadow before the callback, so checks the callback makes
        // see it granted.
        activity.onRequestPermissionsResult(SoundSegmentAdder.REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The adder's MediaRecorder; its shadow exposes state and output path.
        ShadowMediaRecorder recorder = shadowOf(activity.soundSegmentAdder.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // What the device's recorder would write.
        new File(recorder.getOutputPath()).createNewFile();
        EditorTests.addAudioMetadata(recorder.getOutputPath(), "1000");

        // Moving the looper clock 1000 ms lets metering run, reading the alternating amplitudes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The recording overlay is the last child added to the root layout.
        AudioRecordingView recordingView = (AudioRecordingView) activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1);
        // Its button stops recording: the recorder is released, the overlay removed and the file
        // lands as a voice segment.
        recordingView.findViewById(R.id.button_id).performClick();
        waitForAssets(activity);

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(recordingView.getParent());
        VoiceSegment voice = (VoiceSegment) newTrackSegmentView(activity).getSegment();
        assertEquals(recorder.getOutputPath(), voice.file());
        // The first recording is named voiceRecording-1.m4a in the project folder.
        assertEquals(directory + "/voiceRecording-1.m4a", voice.file());
        // 1000 ms of metadata gives a range of 1.0 s.
        assertEquals(1.0f, voice.rangeDuration(), 0);
        List<Float> meterValues = new ArrayList<>(VoiceSegmentMeterValues.of(voice));
        // About one value every 100 ms.
        assertEquals(Arrays.asList(0.0f, 1.0f, 0.0f, 1.0f), meterValues.subList(0, 4));
        // Tearing the activity down saves the project, so the reopened editor reads the segment
        // and meter values from disk.
        controller.pause().stop().destroy();

        MainActivity reopened = open().get();

        assertEquals(meterValues, VoiceSegmentMeterValues.of((VoiceSegment) newTrackSegmentView(reopened).getSegment()));
    }

    @Test
    public void leavingTheEditorWhileRecordingLandsTheRecording() throws Exception {
        ActivityController<MainActivity> controller = open();
        // Granted ahead, so _addVoice records at once without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.get()._addVoice(3);
        ShadowMediaRecorder recorder = shadowOf(controller.get().soundSegmentAdder.recorder);
        new File(recorder.getOutputPath()).createNewFile();
        EditorTests.addAudioMetadata(recorder.getOutputPath(), "500");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Leaving mid-recording must still release the recorder and land the segment, which the
        // next open finds.
        controller.pause().stop().destroy();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(recorder.getOutputPath(), ((VoiceSegment) newTrackSegmentView(open().get()).getSegment()).file());
    }
}
