/*
 * Shows a list of music items and reports a tapped row to the hosting activity through
 * OnFragmentInteractionListener. The items come either from an asset folder named by the source
 * argument or from the device's external audio media store. Each row's play button calls
 * onPlayPause, which keeps one MediaPlayer field together with the row index and button it belongs
 * to. The same stop-and-reset sequence runs when that row scrolls out of view, when playback
 * completes and on detach. The first visible row is kept in static fields per source, so a new
 * instance opens the list at the same place.
 */
package com.mirelia.android.cutecut.musicpicker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

import java.io.IOException;
import java.util.ArrayList;

public class MusicPickerListFragment extends Fragment implements MusicPickerListAdapter.OnOperationListener, MediaPlayer.OnCompletionListener {
    private static final String ARG_MUSIC_SOURCE = "MUSIC_PICKER_SOURCE";

    /**
     * Static so the values outlive each fragment instance, with one slot per list: the product
     * "music" folder, any other product folder, and device storage. They are written in onDetach
     * and applied when the view is created.
     */
    static int productMusicScrollPosition = 0;
    static int productSoundFXScrollPosition = 0;
    static int localMusicScrollPosition = 0;

    /**
     * The non-empty value is also the asset folder that gets listed, and the value "music" picks
     * which static scroll slot is used.
     */
    private String musicSource; // if source.length() > 0 then music source is from product
    private ArrayList<MusicItem> musicList;
    private MusicPickerListAdapter listAdapter;
    private ListView listView;
    private TextView noItemsTextView;

    private MediaPlayer player;
    private ImageButton playingImageButton;
    /**
     * -1 means nothing is playing; otherwise it is the list position of the row whose button shows
     * the stop image.
     */
    private int playingIndex;

    /**
     * In product mode the path passed on is relative to the assets folder; in local mode it is the
     * media store file path.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MusicItem item = musicList.get(position);
            if (musicSource.length() > 0) {
                // for product mode
                mListener.onProductMusicSelected(item.getPath(), item.getName(), item.getArtist());
            } else {
                // for local mode
                mListener.onLocalMusicSelected(item.getPath(), item.getName(), item.getArtist());
            }
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(playingIndex != -1) {
                // The playing row counts as visible from firstVisibleItem to firstVisibleItem +
                // visibleItemCount - 1. For example, with 10 and 6 that is rows 10 to 15, so a
                // playing index of 9 or 16 stops playback.
                if(playingIndex < firstVisibleItem || playingIndex >= firstVisibleItem + visibleItemCount) {
                    // the playing item scrolled out of view, stop the playing music
                    if(player != null) {
                        // The completion callback is detached first so onCompletion is not invoked
                        // for a player that is being discarded.
                        player.setOnCompletionListener(null);
                        player.stop();
                        player.release();
                        player = null;
                    }

                    if(playingImageButton != null) {
                        playingImageButton.setImageResource(R.drawable.music_play);
                        playingImageButton = null;
                    }
                    playingIndex = -1;
                }
            }
        }
    };


    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MusicPickerListFragment.
     */
    public static MusicPickerListFragment newInstance(String source) {
        MusicPickerListFragment fragment = new MusicPickerListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MUSIC_SOURCE, source);
        fragment.setArguments(args);
        return fragment;
    }


    public MusicPickerListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            musicSource = getArguments().getString(ARG_MUSIC_SOURCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music_picker_list, container, false);

        listView = (ListView) view.findViewById(R.id.listview_id);
        noItemsTextView = (TextView) view.findViewById(R.id.no_items_textview_id);
        // Once loaded, the list is kept when the view is rebuilt, so only the first onCreateView
        // queries assets or the media store.
        if(musicList == null) {
            if (musicSource.length() > 0) {
                // load product local folder mode
                _loadProductMusic(musicSource);
            } else {
                // load device local storage mode
                _loadLocalMusic();
            }
        }

        listAdapter = new MusicPickerListAdapter(getActivity(), musicList);
        listAdapter.setOnOperationListener(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(onScrollListener);
        // The empty-list message is hidden only when there are items; otherwise it keeps the
        // visibility set by the layout.
        if(musicList.size() > 0) {
            noItemsTextView.setVisibility(View.INVISIBLE);
        }
        playingIndex = -1;
        // setSelection scrolls so that the saved first visible position is at the top of the list.
        _restoreScrollYPosition();

        return view;
    }

    /**
     * Each media store row becomes one MediaItem. Rows are ordered by TITLE_KEY, and a null cursor
     * leaves the list empty.
     */
    void _loadLocalMusic() {
        musicList = new ArrayList<MusicItem>();
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY;
        Cursor cursor = contentResolver.query(uri, null, null, null, sortOrder);

        if (cursor != null) {
            // On an empty cursor, isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                // The media store gives the duration in milliseconds and it is stored in seconds;
                // for example, 215000 becomes 215.0.
                float duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000.0F;
                MusicItem item = new MusicItem(title, path, duration);
                // The artist is left unset when it is null or is the media store's "<unknown>"
                // placeholder.
                if(artist != null && !artist.equals("<unknown>")) item.setArtist(artist);
                musicList.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * The list is created before the lookup, so it is never null even if list() throws. Durations
     * stay 0 because the asset files are not probed.
     */
    void _loadProductMusic(String folderName) {
        musicList = new ArrayList<MusicItem>();
        try {
            String[] files = getActivity().getAssets().list(folderName);
            if(files != null && files.length > 0) {
                for(String file : files){
                    String title = Util.getNameFromFile(file);
                    // This folder/file form is the path that onPlayPause later passes to
                    // AssetManager.openFd.
                    String path = folderName + "/" + file;
                    float duration = 0;
                    MusicItem item = new MusicItem(title, path, duration);
                    musicList.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // implements interface MusicPickerListAdapter.OnOperationListener
    @Override
    public void onPlayPause(MusicItem item, final ImageButton playButton, int position) {
        // Tapping a different row tears the current playback down first. Tapping the same row
        // again skips this block and reaches the else branch below, which only stops playback, so
        // the button acts as a toggle.
        if( (playingIndex != -1) && (playingIndex != position)) {
            // it's in playing music state, then stop the current playing music
            // according to our design, the playing is handled based on one selected item concept,
            // so need to stop the current playing one first and then process playing for the clicked new one
            if(player != null) {
                player.setOnCompletionListener(null);
                player.stop();
                player.release();
                player = null;
            }

            if(playingImageButton != null) {
                playingImageButton.setImageResource(R.drawable.music_play);
                playingImageButton = null;
            }

            playingIndex = -1;
        }

        if(player == null) {
            // play the new one
            if (musicSource.length() > 0) {
                // product local folder mode
                AssetFileDescriptor afd = null;
                try {
                    // openFd returns a descriptor for the whole package file, so the start offset
                    // and length pick out this asset's bytes. It throws for compressed assets, and
                    // that exception is caught below.
                    afd = getActivity().getAssets().openFd(item.getPath());
                    player = new MediaPlayer();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    player.setOnCompletionListener(this);
                    // prepare() is synchronous and blocks the calling thread until the source is
                    // ready.
                    player.prepare();

                    player.start();
                    // The playing state is recorded only after start() succeeds, so any failure
                    // leaves playingIndex at -1.
                    playingIndex = position;
                    playingImageButton = playButton;
                    playButton.setImageResource(R.drawable.music_stop);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A player that failed to start is dropped, so the next tap plays again.
                    if(player != null) player.release();
                    player = null;
                } finally {
                    // The player holds its own copy of the descriptor.
                    try { if(afd != null) afd.close(); } catch (IOException e) { }
                }
            } else {
                // device local storage mode
                try {
                    player = new MediaPlayer();
                    player.setDataSource(item.getPath());
                    player.setOnCompletionListener(this);
                    player.prepare();

                    player.start();
                    playingIndex = position;
                    playingImageButton = playButton;
                    playButton.setImageResource(R.drawable.music_stop);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(player != null) player.release();
                    player = null;
                }
            }
        } else {
            // Reached only when the tapped row is the one already playing; it stops that row and
            // restores its play image.
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player = null;
            if(playingImageButton != null) playingImageButton.setImageResource(R.drawable.music_play);
            playingIndex = -1;
            playingImageButton = null;
        }
    }

    /**
     * The slot is chosen as follows: "music" selects productMusicScrollPosition, any other
     * non-empty source selects productSoundFXScrollPosition, and an empty source selects
     * localMusicScrollPosition. It reads the list view from the most recently created view.
     */
    void _saveScrollYPosition() {
        // save current scroll position
        if (musicSource.length() > 0) {
            // Product mode
            if(musicSource.equals("music")) {
                productMusicScrollPosition = listView.getFirstVisiblePosition();
            } else {
                productSoundFXScrollPosition = listView.getFirstVisiblePosition();
            }
        } else {
            // Device storage mode
            localMusicScrollPosition = listView.getFirstVisiblePosition();
        }
    }

    /**
     * Uses the same source-to-slot mapping as _saveScrollYPosition, so each list restores only its
     * own position.
     */
    void _restoreScrollYPosition() {
        if (musicSource.length() > 0) {
            // Product mode
            if(musicSource.equals("music")) {
                listView.setSelection(productMusicScrollPosition);
            } else {
                listView.setSelection(productSoundFXScrollPosition);
            }
        } else {
            // Device storage mode
            listView.setSelection(localMusicScrollPosition);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the callback interface fails at once,
        // instead of failing later on the first row tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The scroll position is saved here, on detach, and not when the view is destroyed.
        _saveScrollYPosition();
        if(player != null) {
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player = null;
        }

        if(playingImageButton != null) {
            playingImageButton.setImageResource(R.drawable.music_play);
            playingImageButton = null;
        }

        playingIndex = -1;
    }

    // implements interface MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the finished player and clears the stored state, so the next tap on any row
        // builds a new player.
        if(player != null) {
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player = null;
        }

        // reset the button image to play
        if(playingImageButton != null) {
            playingImageButton.setImageResource(R.drawable.music_play);
            playingImageButton = null;
        }

        playingIndex = -1;
    }


    /**
     * Callbacks for a chosen row. In product mode the path is asset-relative, and in local mode it
     * is a file path.
     */
    public interface OnFragmentInteractionListener {
        void onProductMusicSelected(String path, String title, String artist);
        void onLocalMusicSelected(String path, String title, String artist);
    }
}
