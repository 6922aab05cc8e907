/*
 * Drives MusicPickerActivity through its three tabs under Robolectric and checks what it returns.
 * Choosing a bundled tune or a device file finishes the activity with RESULT_OK and extras for
 * type, path, title and artist. Device audio comes from a fake MediaStore provider. The
 * sound-effect tests use Robolectric's player shadow to watch every MediaPlayer the row's play
 * button creates. They check that a second tap stops and releases a preview, and that a preview
 * that fails to open does not block the next one. Cancel finishes with RESULT_CANCELED.
 */
package com.mirelia.android.cutecut.musicpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mirelia.android.cutecut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    /** The device's audio as MediaStore lists it. */
    public static class DeviceAudioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection, selection and sort order and always answers with one row in
            // these four columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
            // The duration is in milliseconds, so 65 000 is 1:05. The "<unknown>" artist is the
            // value the activity is expected to turn into an empty string.
            cursor.addRow(new Object[] {"Memo", "<unknown>", "/sdcard/Recordings/memo.m4a", 65000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static MusicPickerActivity openTab(int tab) {
        // setup() runs the activity through create, start and resume so that its action bar and
        // fragments exist.
        MusicPickerActivity activity = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        activity.getSupportActionBar().setSelectedNavigationItem(tab);
        // Idling lets the work started by the tab selection finish before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MusicPickerActivity activity) {
        // The list belongs to whichever fragment the selected tab placed in R.id.container.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.listview_id);
    }

    private static Intent result(Activity activity) {
        // A choice must both finish the activity and set RESULT_OK before the returned intent is
        // read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void choosingABundledTuneReturnsItsAssetPathAndTitle() {
        MusicPickerActivity activity = openTab(0);

        shadowOf(list(activity)).performItemClick(0);

        Intent data = result(activity);
        assertEquals(MusicPickerActivity.EXTRA_MUSIC_TYPE_PRODUCT, data.getIntExtra(MusicPickerActivity.EXTRA_MUSIC_TYPE, -1));
        // The path is relative to the app's assets, and the title drops the folder and the .ogg
        // extension.
        assertEquals("music/Placeholder Tune.ogg", data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_PATH));
        assertEquals("Placeholder Tune", data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_TITLE));
    }

    @Test
    public void choosingDeviceAudioReturnsItsFileAndDropsAnUnknownArtist() {
        // Registered before the activity is built, so the device tab's query reaches this
        // provider.
        Robolectric.setupContentProvider(DeviceAudioProvider.class, MediaStore.AUTHORITY);
        MusicPickerActivity activity = openTab(2);

        shadowOf(list(activity)).performItemClick(0);

        Intent data = result(activity);
        assertEquals(MusicPickerActivity.EXTRA_MUSIC_TYPE_LOCAL, data.getIntExtra(MusicPickerActivity.EXTRA_MUSIC_TYPE, -1));
        assertEquals("/sdcard/Recordings/memo.m4a", data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_PATH));
        assertEquals("Memo", data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_TITLE));
        // The provider's "<unknown>" artist comes back as an empty string.
        assertEquals("", data.getStringExtra(MusicPickerActivity.EXTRA_MUSIC_ARTIST));
    }

    /** The sound effects tab's first play button; each player it makes goes into players. */
    private ImageButton firstSoundEffectPlayButton(final List<MediaPlayer> players) {
        // Every MediaPlayer created from here on is appended to players, so the tests can reach
        // each player by creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ListView listView = list(openTab(1));
        // Asks the adapter for row 0 with no view to reuse and takes that row's play button.
        return (ImageButton) listView.getAdapter().getView(0, null, listView)
                .findViewById(R.id.playpause_button_id);
    }

    @Test
    public void aSoundEffectRowPlaysAPreviewAndStopsIt() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports 500 ms of audio and no preparation delay, so a preview can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ImageButton button = firstSoundEffectPlayButton(players);

        button.performClick();
        assertTrue(players.get(0).isPlaying());
        // While playing, the button's icon is the stop drawable.
        assertEquals(R.drawable.music_stop, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // END is the shadow state after release, so the second tap released the player instead of
        // only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(R.drawable.music_play, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPreviewThatFailsToOpenLetsTheNextTapPlay() {
        final List<MediaPlayer> players = new ArrayList<>();
        // The create listener adds a player before its data source is set. The first player
        // therefore sees size 1 and gets no media info, so it fails to open, while the second sees
        // size 2 and plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> players.size() > 1 ? new ShadowMediaPlayer.MediaInfo(500, 0) : null);
        ImageButton button = firstSoundEffectPlayButton(players);

        button.performClick();
        button.performClick();

        // The failed first player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void cancelFinishesWithoutAChoice() {
        MusicPickerActivity activity = openTab(0);

        // Clicks the cancel menu item through the activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.cancel);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
