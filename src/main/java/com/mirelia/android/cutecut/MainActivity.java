/*
 * Drives one project's editor. onCreate reads the project name from the intent, loads the
 * properties and segments from disk, builds a track row and gutter button for each track id, and
 * takes the first undo snapshot. After that, the scroll views' callbacks and the gutter buttons
 * turn gestures into edits on ProjectManager's segment list and the track views; each finished
 * edit is followed by addUndo and, where lengths change, by _updateDuration. Segments call back
 * through SegmentListener for the project directory, strings and colours, and for movie and sound
 * assets, which are read on the asset pool into avAssets and handed back on request. onPause saves
 * everything and onDestroy releases every segment.
 */
package com.mirelia.android.cutecut;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.aveditor.AssetLoadingThreadPool;
import com.mirelia.android.cutecut.aveditor.DrawingSegment;
import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.MusicSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.SegmentView;
import com.mirelia.android.cutecut.aveditor.SoundSegment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.TrackView;
import com.mirelia.android.cutecut.aveditor.UserHabits;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.aveditor.VoiceSegment;
import com.mirelia.android.cutecut.emoji.EmojiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The editor of one project, opened from the project list with the project's name. It lays the
 * project's segments out on the timeline (ruler, gutter buttons, tracks), scrolls and zooms it, loads
 * the segments' assets for them, and saves the project when the user leaves.
 *
 * Track rows and gutter buttons come in pairs, the last pair empty ("add new"); a track's tag, its
 * button's tag and its segments' TrackId are the same number. Every edit is followed by addUndo,
 * which snapshots the segments as they now are, so the newest snapshot is always the timeline on
 * screen.
 */
public class MainActivity extends CommonActicity implements EditAreaScrollView.EditAreaScrollViewListener,
        GutterAreaScrollView.GutterAreaScrollViewListener, Segment.SegmentListener {

    private static final String LOG_TAG = "CC-MainActivity";

    public static final String EXTRA_PROJECT_NAME = "project_name";

    /**
     * All request codes share one onActivityResult with DrawingHost.REQUEST_PICTURE and
     * SoundSegmentAdder.REQUEST_MUSIC, so these values must differ from those.
     */
    static final int REQUEST_SETTINGS = 1;
    static final int REQUEST_PICK_IMAGE = 2;
    static final int REQUEST_PICK_MOVIE = 3;

    /**
     * Timeline zoom limits for the pinch.
     */
    static final float MIN_SCALE = 0.1f;
    static final float MAX_SCALE = 10.0f;

    /**
     * The size of the cover image the project list shows.
     */
    static final int COVER_IMAGE_WIDTH = 480;
    static final int COVER_IMAGE_HEIGHT = 270;

    /**
     * The entries of the add-new chooser, in the order of R.array.main_add_new_items.
     */
    static final int ADD_NEW_PHOTO = 0;
    static final int ADD_NEW_VIDEO = 1;
    static final int ADD_NEW_MUSIC = 2;
    static final int ADD_NEW_VOICE = 3;
    static final int ADD_NEW_TEXT = 4;
    static final int ADD_NEW_DRAWING = 5;

    /**
     * How long a newly added photo lasts on the timeline, in seconds.
     */
    static final float NEW_IMAGE_DURATION = 3.0f;

    /**
     * How long after the editor opens, or a track is added, the add-new tip appears, in milliseconds.
     */
    static final int ADD_NEW_TIP_DELAY = 1000;

    /**
     * Set once in onCreate from the intent; projectDirectory is where copied photos, drawing
     * copies and the cover image are written.
     */
    String projectName;
    String projectDirectory;
    ProjectManager projectManager;
    /**
     * Movie thumbnails keyed by file path; save writes them to disk.
     */
    VideoThumbnailsCache thumbnailsCache;

    FrameLayout rootLayout;
    RulerAreaScrollView rulerArea;
    GutterAreaScrollView gutterArea;
    EditAreaScrollView editArea;
    PreviewManager preview;
    SoundSegmentAdder soundSegmentAdder;
    DrawingHost drawingHost;

    /**
     * The scale when the pinch began; editAreaScrollViewScaleChanged multiplies it by the pinch's
     * running factor.
     */
    private float startScale;

    SegmentEditingTools editingTools;

    /**
     * The segment in its editing state, from DidEnterEditingSegment to its finish.
     */
    private Segment editingSegment;
    /**
     * The range before a trim-bar drag, compared on release so that a drag ending where it began
     * adds no snapshot.
     */
    private float rangeStartBeforeTrim;
    private float rangeDurationBeforeTrim;

    /**
     * The tag of the gutter button a picture or video is being picked for.
     */
    private int addingTrackTag;

    /**
     * What the AV loader found for a movie, music or voice segment, kept while the segment lives.
     */
    static class AVAsset {
        /**
         * Stays 0 when the file has no video track or cannot be read; the movie is then also told
         * videoError 1.
         */
        float videoDuration;
        float audioDuration;
        /**
         * Degrees from the file's metadata; at 90 or 270, videoSize has the width and height
         * swapped.
         */
        int rotation;
        Util.Size videoSize = new Util.Size();
        /**
         * Filled only for a movie with a video track, with at most VIDEO_THUMBNAIL_MAX_NUMBER
         * frames.
         */
        List<Bitmap> thumbnails = new ArrayList<>();
    }

    /**
     * Weak keys let an asset go once nothing else holds its segment. The map is written on the
     * asset pool and read on the UI thread, so every access locks it.
     */
    private final Map<Segment, AVAsset> avAssets = new WeakHashMap<>();

    final TextSegmentEditor textSegmentEditor = new TextSegmentEditor(this);

    // region Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared TipManager keeps this activity as the context it shows tips in.
        TipManager.sharedTipManager().setContext(this);

        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        projectDirectory = ProjectManager.projectDirectoryFromName(this, projectName);

        // Before any track, button or image thumbnail is sized by it.
        Segment.setSegmentHeight(getResources().getDimensionPixelSize(R.dimen.main_segment_height));

        // Inflating the RulerView sets the time-to-pixel constants every timeline view uses.
        setContentView(R.layout.activity_main);

        rootLayout = (FrameLayout) findViewById(R.id.main_root_layout_id);
        rulerArea = (RulerAreaScrollView) findViewById(R.id.main_ruler_area_id);
        gutterArea = (GutterAreaScrollView) findViewById(R.id.main_gutter_area_id);
        // The containers are put into the scroll views' fields before any track or button is added
        // to them.
        gutterArea.container = (FrameLayout) findViewById(R.id.main_gutter_container_id);
        gutterArea.setListener(this);
        editArea = (EditAreaScrollView) findViewById(R.id.main_edit_area_id);
        editArea.container = (FrameLayout) findViewById(R.id.main_edit_area_container_id);
        editArea.setListener(this);

        thumbnailsCache = new VideoThumbnailsCache(this);
        editingTools = new SegmentEditingTools(this);
        soundSegmentAdder = new SoundSegmentAdder(this);

        projectManager = new ProjectManager();
        projectManager.setCurrentName(projectName);
        // Properties are loaded before the segments, because _loadSegments reads projectManager's
        // scale and duration while building rows.
        projectManager.loadProperties(this, projectName);

        // Made before _loadSegments, whose _updateDuration calls preview.refresh.
        preview = new PreviewManager(this);

        // Snapshots of an earlier session are not read back, so they are dropped.
        projectManager.resetUndo(this, projectName);
        _loadSegments(projectManager.loadSegments(this, projectName));
        // The first snapshot is the project as opened, so the undo stack's top always matches the
        // screen from the start.
        projectManager.addUndo(this, projectName);
        drawingHost = new DrawingHost(this);

        // The timeline's gestures are told first; once that tip is closed, the add-new button.
        if (projectManager.count() == 0 || !TipManager.sharedTipManager().showTip(TipManager.SEGMENT_OPERATION_TIP, editArea,
                ADD_NEW_TIP_DELAY, Util.isLandscape(this))) {
            _showAddNewTip();
        }
    }

    /**
     * Leaving the editor, or the app, ends a recording and saves the project.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TipManager.sharedTipManager().hideTip();
        preview.pause();
        // Any recording in progress is stopped before save runs.
        soundSegmentAdder.stopRecording();
        // save runs on every pause; it does not check the modified flag.
        save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has already saved by the time this runs, so releasing loses no edits.
        for (Segment segment : projectManager.getSegments()) {
            segment.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to DrawingHost first; it ignores every code except REQUEST_PICTURE.
        drawingHost.onActivityResult(requestCode, resultCode, data);
        // Each extra falls back to the current value, so an answer missing a key leaves that
        // setting as it is.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null) {
            projectManager.setResolution(data.getIntExtra(SettingsActivity.RESOLUTION_KEY, projectManager.getResolution()));
            projectManager.setLandscape(data.getBooleanExtra(SettingsActivity.LANDSCAPE_KEY, projectManager.isLandscape()));
            projectManager.setFixCoverImage(data.getBooleanExtra(SettingsActivity.FIX_COVER_KEY, projectManager.isFixCoverImage()));
            projectManager.setFrameRate(data.getFloatExtra(SettingsActivity.FRAME_RATE_KEY, projectManager.getFrameRate()));
            projectManager.setBackgroundColor(data.getIntExtra(SettingsActivity.BACKGROUND_COLOR_KEY, projectManager.getBackgroundColor()));
            projectManager.setHardwareAcceleration(data.getBooleanExtra(SettingsActivity.HARDWARE_ACCELERATION_KEY, projectManager.isHardwareAcceleration()));
            // The settings are written at once rather than waiting for save, and the preview
            // redraws with them.
            projectManager.setModified(true);
            projectManager.saveProperties(this, projectName);
            preview.refresh();
        } else if (requestCode == SoundSegmentAdder.REQUEST_MUSIC && resultCode == RESULT_OK && data != null) {
            soundSegmentAdder.musicPicked(data);
        }
        // The picked media goes on the track whose button started the pick, which _pickMedia kept
        // in addingTrackTag.
        if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_PICK_MOVIE) && resultCode == RESULT_OK && data != null) {
            String path = Util.getPathFromUri(this, data.getData());
            // A URI with no file path is only logged, and nothing is added.
            if (path == null) {
                Log.e(LOG_TAG, "Picked media has no file: " + data.getData());
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                _addImage(path);
            } else {
                _addMovie(path);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        soundSegmentAdder.onRequestPermissionsResult(requestCode, grantResults);
    }

    public void onSettingsClicked(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The settings screen gets every current value and returns them under the same keys, which
        // onActivityResult reads.
        intent.putExtra(SettingsActivity.RESOLUTION_KEY, projectManager.getResolution());
        intent.putExtra(SettingsActivity.LANDSCAPE_KEY, projectManager.isLandscape());
        intent.putExtra(SettingsActivity.FIX_COVER_KEY, projectManager.isFixCoverImage());
        intent.putExtra(SettingsActivity.FRAME_RATE_KEY, projectManager.getFrameRate());
        intent.putExtra(SettingsActivity.BACKGROUND_COLOR_KEY, projectManager.getBackgroundColor());
        intent.putExtra(SettingsActivity.HARDWARE_ACCELERATION_KEY, projectManager.isHardwareAcceleration());
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    public void onFullscreenClicked(View view) {
        toggleFullscreen(true);
    }

    /**
     * The window's full screen goes with the full-screen preview, from the button or a rotation.
     */
    @Override
    protected void toggleFullscreen(boolean toggle) {
        super.toggleFullscreen(toggle);
        // CommonActicity's onCreate calls this before there is a preview.
        if (preview != null) {
            preview.showFullscreen(toggle);
        }
    }

    /**
     * The newest snapshot is the timeline on screen; the one below it is the state before the last
     * edit. That one is rebuilt and snapshotted again, so it becomes the newest.
     */
    public void onUndoClicked(View view) {
        // e.g. with snapshots A, B and C (C on screen), this first call removes C, the second
        // removes and returns B, which is rebuilt and pushed again, leaving A and B.
        projectManager.undo();
        List<ArrayMap<String, Object>> previous = projectManager.undo();
        // null when there is no earlier state, e.g. right after opening; the screen is unchanged,
        // and the push below restores the stack's top to it.
        if (previous != null) {
            _reloadSegments(previous);
            projectManager.setModified(true);
        }
        projectManager.addUndo(this, projectName);
    }

    // endregion

    // region Project: open, lay out, save, undo

    /**
     * Records the timeline as it is after an edit, for undo. Call it once the edit is complete.
     */
    void addUndo() {
        // The snapshot is taken from projectManager's segment list, so the model must already hold
        // the edit; _addNewSegment, for instance, adds the segment and updates the duration first.
        projectManager.addUndo(this, projectName);
        projectManager.setModified(true);
        preview.refresh();
    }

    /**
     * Builds the Segment kind that the map's Type names, adopting the map. Unknown kinds give null.
     */
    Segment _newSegment(ArrayMap<String, Object> properties) {
        // Kinds are matched by the Type string. A map without a Type gives a null type, which
        // matches no constant, so it is logged and _loadSegments skips it.
        String type = (String) properties.get(Segment.SEGMENT_TYPE_KEY);
        if (ImageSegment.IMAGE_SEGMENT_TYPE_VALUE.equals(type)) {
            return new ImageSegment(properties, this, false);
        } else if (DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE.equals(type)) {
            return new DrawingSegment(properties, this, false);
        } else if (MovieSegment.MOVIE_SEGMENT_TYPE_VALUE.equals(type)) {
            return new MovieSegment(properties, this, false);
        } else if (TextSegment.TEXT_SEGMENT_TYPE_VALUE.equals(type)) {
            return new TextSegment(properties, this, false);
        } else if (MusicSegment.MUSIC_SEGMENT_TYPE_VALUE.equals(type)) {
            return new MusicSegment(properties, this, false);
        } else if (VoiceSegment.VOICE_SEGMENT_TYPE_VALUE.equals(type)) {
            return new VoiceSegment(properties, this, false);
        }
        Log.e(LOG_TAG, "Unknown segment type: " + type);
        return null;
    }

    /**
     * Lays out one track row per TrackId, in TrackId order, then the trailing empty row, each with
     * its gutter button.
     */
    void _loadSegments(List<ArrayMap<String, Object>> maps) {
        // Segments of unknown kinds are left out here, so the project opens without them and the
        // next save writes it without them.
        List<Segment> segments = new ArrayList<>();
        if (maps != null) {
            for (ArrayMap<String, Object> map : maps) {
                Segment segment = _newSegment(map);
                if (segment != null) {
                    segments.add(segment);
                }
            }
        }

        // trackTypes is filled below in sorted TrackId order, so it lines up index by index with
        // trackIds for updateTagsAndTypes.
        List<Integer> trackIds = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        for (Segment segment : segments) {
            if (!trackIds.contains(segment.trackId())) {
                trackIds.add(segment.trackId());
            }
        }
        // Sorting makes the rows follow TrackId whatever order the file lists the segments in;
        // e.g. ids 3, 1, 3, 2 give rows 1, 2 and 3.
        Collections.sort(trackIds);

        float scale = projectManager.getScale();
        // Stays 0 when there are no segments, so the empty row then takes tag 1.
        int lastTrackId = 0;
        for (int trackId : trackIds) {
            // A button and a row are always added together, so the gutter and the edit area keep
            // the same count.
            gutterArea.addEmpty();
            TrackView trackView = editArea.addEmpty(scale, projectManager.getDuration());
            trackView.setTag(trackId);
            for (Segment segment : segments) {
                if (segment.trackId() != trackId) {
                    continue;
                }
                // A track's type comes from its segments; when kinds differ, the last one read
                // wins.
                trackView.setType(segment.type());
                SegmentView segmentView = trackView.addSegment(segment);
                editArea.registerStateObserverForSegmentView(segmentView);
                segmentView.updateSegmentWithScale(scale, false);
                // A segment still loading shows the indicator, and segmentStateChanged hides it
                // when the load ends.
                if (!segment.ready()) {
                    segmentView.showLoadingIndicator();
                }
                // The model stores the segment with its view; segmentViewBySegment reads that
                // pairing later.
                projectManager.addSegment(segment, segmentView);
            }
            trackTypes.add(trackView.getType());
            lastTrackId = trackId;
        }

        gutterArea.addEmpty();
        // The add-new row's tag is one past the highest id, e.g. ids 1, 2 and 5 give 6.
        editArea.addEmpty(scale, projectManager.getDuration()).setTag(lastTrackId + 1);
        // The gutter numbers its buttons itself: they take the track ids instead.
        gutterArea.updateTagsAndTypes(trackIds, trackTypes);

        // The rows were built with the stored duration; this recomputes it from the loaded
        // segments and resizes the tracks and the ruler.
        _updateDuration();
    }

    /**
     * Replaces every segment, track and button with those built from the maps.
     */
    void _reloadSegments(List<ArrayMap<String, Object>> maps) {
        // A segment in its editing state is taken out of it before its view goes away.
        if (editArea.isEditing()) {
            editArea.getEditingSegmentView().setEditing(false);
        }
        // Segments are released before the views and the model drop them.
        for (Segment segment : projectManager.getSegments()) {
            segment.release();
        }
        editArea.removeAllTracks();
        gutterArea.removeAllButtons();
        projectManager.removeAllSegments();
        _loadSegments(maps);
    }

    /**
     * The project's length decides the width of the ruler and of every track.
     */
    void _updateDuration() {
        // projectManager recomputes the length from its segments; the tracks and the ruler then
        // take the new width.
        projectManager.updateDuration();
        editArea.updateTracksByScale(projectManager.getScale(), projectManager.getDuration());
        rulerArea.updateRulerByScale(projectManager.getScale(), projectManager.getDuration());
        preview.refresh();
    }

    /**
     * Unlike _updateDuration, this neither recomputes the length nor redraws the preview; only the
     * pixels per second change.
     */
    void _updateScale(float scale) {
        projectManager.setScale(scale);
        editArea.updateTracksByScale(scale, projectManager.getDuration());
        rulerArea.updateRulerByScale(scale, projectManager.getDuration());
    }

    /**
     * Writes project.xml, properties.xml, the video thumbnails and the cover image, and keeps the
     * user's styling habits.
     */
    void save() {
        // saveSegments fills errorInfo: a non-null first entry means a failure, and the other two
        // are the details the log line prints.
        String[] errorInfo = new String[3];
        projectManager.saveSegments(this, projectName, errorInfo);
        if (errorInfo[0] != null) {
            Log.e(LOG_TAG, "Project save failed: " + errorInfo[1] + " in " + errorInfo[2]);
        }
        projectManager.saveProperties(this, projectName);
        thumbnailsCache.saveToDisk();
        _saveCoverImage();
        UserHabits.getInstance(this).save();
        // Cleared after every write has been tried, even when the segment save failed.
        projectManager.setModified(false);
    }

    /**
     * The cover is the first visual segment's timeline image over the background colour. It is
     * left as it is while that image is not ready.
     */
    void _saveCoverImage() {
        Segment coverSegment = null;
        // The first segment in the model's order for which isVisual is true.
        for (Segment segment : projectManager.getSegments()) {
            if (segment.isVisual()) {
                coverSegment = segment;
                break;
            }
        }
        // With no such segment, or with its image not yet ready, the cover already on disk stays.
        if (coverSegment == null || !coverSegment.frontCoverImageAvailable()) {
            return;
        }

        Bitmap cover = Bitmap.createBitmap(COVER_IMAGE_WIDTH, COVER_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cover);
        canvas.drawColor(projectManager.getBackgroundColor());
        // The last argument is pixels per second at the current zoom, e.g. scale 2 gives twice
        // DEFAULT_RULER_SIZE_FOR_ONE_SECOND.
        coverSegment.drawFrontCoverImage(canvas, new RectF(0, 0, COVER_IMAGE_WIDTH, COVER_IMAGE_HEIGHT), 0xFF,
                projectManager.getScale() * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(projectDirectory, ProjectManager.COVER_IMAGE_FILE_NAME));
            // JPEG at quality 80 out of 100, drawn over the background colour filled above.
            cover.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cover image save exception: " + e.getMessage());
        } finally {
            // The stream is closed whether or not compress succeeded.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // endregion

    // region Asset loading for movie, music and voice segments

    /**
     * Runs on the asset pool. Reads durations, the video's size and its thumbnails, then tells the
     * segment: a movie hears from its video (avId: duration first, then done) and from its audio
     * (avId2); music and voice hear once. A track that is missing or cannot be read reports error 1.
     */
    void _loadAVAsset(Segment segment) {
        // segmentStateChanged sends only movie and sound segments here; any other class would fail
        // the last cast.
        String file = segment instanceof MovieSegment ? ((MovieSegment) segment).file()
                : segment instanceof MusicSegment ? ((MusicSegment) segment).file() : ((VoiceSegment) segment).file();
        AVAsset asset = new AVAsset();
        // Both codes start as errors and are cleared only when the matching track is found, so a
        // file that fails to open reports 1 for both.
        int videoError = 1;
        int audioError = 1;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is in milliseconds, e.g. "12500" gives 12.5 seconds; the audio
            // and video durations both take this container duration.
            float seconds = duration == null ? 0 : Long.parseLong(duration) / 1000.0f;
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                asset.audioDuration = seconds;
                audioError = 0;
            }
            // Music and voice never read the video, so their videoError stays 1, and it is never
            // sent for them.
            if (segment instanceof MovieSegment
                    && "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                asset.videoDuration = seconds;
                videoError = 0;
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                asset.rotation = rotation == null ? 0 : Integer.parseInt(rotation);
                // e.g. a 1920×1080 video with rotation 90 gives videoSize 1080×1920.
                asset.videoSize = asset.rotation % 180 == 0 ? new Util.Size(width, height) : new Util.Size(height, width);

                // Evenly spaced frames, scaled to the track height, fill the thumbnail cache.
                float thumbnailHeight = Segment.segmentHeight();
                for (int i = 0; i < VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER; i++) {
                    // Frame i is taken at i/N of the length, so the first is at 0 and the last is
                    // one step before the end; e.g. 10 seconds with N 10 gives frames at 0, 1, … 9
                    // seconds.
                    long timeUs = (long) (seconds * 1000000 * i / VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER);
                    Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // Frames the retriever cannot give are skipped, so the list can be shorter
                    // than the maximum.
                    if (frame != null) {
                        // The width keeps the frame's aspect ratio at the track height, with a
                        // minimum of 1; e.g. a 1280×720 frame at height 60 gives width 106.
                        int thumbnailWidth = Math.max(1, (int) (frame.getWidth() * thumbnailHeight / frame.getHeight()));
                        asset.thumbnails.add(Bitmap.createScaledBitmap(frame, thumbnailWidth, (int) thumbnailHeight, true));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "AV asset load exception: " + file + ": " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Stored before the segment is told, so its reads during notifyAVAssetReady find the
        // asset.
        synchronized (avAssets) {
            avAssets.put(segment, asset);
        }

        if (segment instanceof MovieSegment) {
            segment.notifyAVAssetReady(segment.getAvId(), videoError, 1);
            segment.notifyAVAssetReady(segment.getAvId(), videoError, 0);
            segment.notifyAVAssetReady(segment.getAvId2(), audioError, 0);
        } else {
            segment.notifyAVAssetReady(segment.getAvId(), audioError, 0);
        }
    }

    AVAsset _avAsset(Segment segment) {
        synchronized (avAssets) {
            AVAsset asset = avAssets.get(segment);
            // A segment not yet loaded gets a fresh empty asset, so callers see zeros and no
            // thumbnails instead of null; that asset is not stored.
            return asset != null ? asset : new AVAsset();
        }
    }

    // endregion

    // region Drawing

    /**
     * Opens the drawing canvas over the editor for a new drawing. Done puts it on the track of the
     * tag; the empty last track becomes a drawing track.
     */
    public void startDrawing(int trackId) {
        drawingHost.startNewDrawing(trackId);
    }

    /**
     * Opens the drawing canvas over the editor with the segment's picture; Done saves it back.
     */
    public void startDrawing(DrawingSegment segment) {
        drawingHost.startEditingDrawing(segment);
    }

    // endregion

    // region EditAreaScrollViewListener: scroll and zoom

    @Override
    public void editAreaScrollViewDidScroll(int x, int y) {
        // The ruler follows the horizontal scroll and the gutter the vertical one, keeping both
        // aligned with the tracks.
        rulerArea.updateOffset(x);
        gutterArea.updateOffset(y);
        preview.scrolledTo(x);
    }

    @Override
    public void editAreaScrollViewWillBeginDragging() {
    }

    @Override
    public void editAreaScrollViewDragging() {
    }

    @Override
    public void editAreaScrollViewWillEndDragging() {
    }

    @Override
    public void editAreaScrollViewScaleBegan() {
        // Saved once per pinch, so the factors that follow are applied to this value and never
        // compounded.
        startScale = projectManager.getScale();
    }

    /**
     * The factor counts from the start of the pinch.
     */
    @Override
    public float editAreaScrollViewScaleChanged(float scaleFactor) {
        // e.g. start 2.0 with factor 6 gives 12, which is clamped to 10; the clamped value is
        // returned, so the caller knows the scale actually applied.
        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * scaleFactor));
        _updateScale(scale);
        return scale;
    }

    @Override
    public void editAreaScrollViewScaleEnd() {
    }

    @Override
    public View editAreaScrollViewGetRootView() {
        return rootLayout;
    }

    @Override
    public void editAreaScrollViewSeekToTime(float time) {
        preview.seekToTime(time);
    }

    // endregion

    // region EditAreaScrollViewListener: editing segments (trim, transitions, drag, tracks)

    /**
     * The other segments go inactive while one is edited, and its toolbar slides up. A segment
     * taking the editing over from another was inactive until now.
     */
    @Override
    public void editAreaScrollViewDidEnterEditingSegment(Segment segment) {
        editingSegment = segment;
        projectManager.enableDisableSegmentViews(false, segment, true);
        SegmentView segmentView = projectManager.segmentViewBySegment(segment);
        // Animated only when it is not active yet, so a segment that is already active is not
        // animated again.
        if (!segmentView.isActivated()) {
            segmentView.setActivatedWithAnimation(true, true);
        }
        editingTools.showToolBar(segment);
        preview.segmentEditingBegan(segment);
    }

    @Override
    public void editAreaScrollViewDidFinishEditingSegment(Segment segment) {
        editingSegment = null;
        editingTools.hideToolBar(false);
        // Every view is enabled again; the immediate finish below skips this, because the next
        // segment's DidEnterEditingSegment disables the others again.
        projectManager.enableDisableSegmentViews(true, null, true);
        preview.segmentEditingFinished();
    }

    /**
     * Another segment takes the editing over at once.
     */
    @Override
    public void editAreaScrollViewDidFinishEditingSegmentImmediately(Segment segment) {
        editingSegment = null;
        editingTools.hideToolBar(true);
        preview.segmentEditingFinished();
    }

    @Override
    public void editAreaScrollViewBeginTrimSegment(Segment segment) {
        // Saved when the trim begins, for the comparison in
        // editAreaScrollViewReloadPreviewForSegment.
        rangeStartBeforeTrim = segment.rangeStart();
        rangeDurationBeforeTrim = segment.rangeDuration();
    }

    /**
     * A trim bar was let go: the timeline already follows the range, and a changed range is
     * recorded.
     */
    @Override
    public void editAreaScrollViewReloadPreviewForSegment(Segment segment, boolean left) {
        // e.g. a bar dragged out and back to the same start and length adds no snapshot.
        if (segment.rangeStart() != rangeStartBeforeTrim || segment.rangeDuration() != rangeDurationBeforeTrim) {
            addUndo();
        }
    }

    /**
     * The transition's bars take the place of the trim bars.
     */
    @Override
    public void editAreaScrollViewDidEnterEditingTransition(Segment segment, int transitionId) {
        editArea.enterIntoTransitionEditing();
        editingTools.transitionSelected();
    }

    /**
     * The trim bars come back only on a segment that stays in editing: while its editing finishes,
     * this comes after the finish.
     */
    @Override
    public void editAreaScrollViewDidFinishEditingTransition(Segment segment) {
        // Popups are closed in both cases.
        editingTools.dismissPopups();
        if (segment == editingSegment) {
            editArea.exitFromTransitionEditing();
        }
    }

    @Override
    public void editAreaScrollViewBeginTrimTransition(int transitionId, boolean leftSide) {
    }

    @Override
    public void editAreaScrollViewDidTransitionRangeChange(int transitionId) {
    }

    /**
     * A transition's range was dragged or the transition moved: the frame at the playhead shows
     * the new range.
     */
    @Override
    public void editAreaScrollViewReloadPreviewForTransition(int transitionId, boolean leftSide) {
        preview.refresh();
    }

    @Override
    public void editAreaScrollViewEndTrimTransition(int transitionId, boolean leftSide, boolean rangeDragged) {
        // A press on a transition bar that does not drag the range adds no snapshot.
        if (rangeDragged) {
            addUndo();
        }
    }

    /**
     * A tap on a transition bar: the preview shows the edited segment's frame at that edge of the
     * transition (its start for the left bar, its end for the right one).
     */
    @Override
    public void editAreaScrollViewSeekToTransitoin(int transitionId, boolean leftSide) {
        // Only reached while a segment is being edited, so editingSegment is set. The transition's
        // start is relative to the range start: e.g. rangeStart 4, transitionStart 1 and duration
        // 0.5 seek to 5 for the left bar and to 5.5 for the right one.
        float start = editingSegment.rangeStart() + editingSegment.transitionStart(transitionId);
        editAreaScrollViewSeekToTime(leftSide ? start : start + editingSegment.transitionDuration(transitionId));
    }

    @Override
    public void editAreaScrollViewTappedOnTransitionBar(int transitionId, boolean leftSide) {
        // The list opens at the bar that was tapped.
        editingTools.showTransitionList(editingSegment, transitionId, leftSide,
                leftSide ? editArea.leftTransitionBarView() : editArea.rightTransitionBarView());
    }

    @Override
    public void editAreaScrollViewBeginMoveTransition(int transitionId, boolean leftSide) {
    }

    @Override
    public void editAreaScrollViewEndMoveTransition(int transitionId, boolean leftSide, boolean moved) {
        // A move that leaves the transition where it was adds no snapshot.
        if (moved) {
            addUndo();
        }
    }

    @Override
    public void editAreaScrollViewBeginDraggingSegment() {
        TipManager.sharedTipManager().hideTip();
    }

    @Override
    public void editAreaScrollViewEndDraggingSegment() {
    }

    /**
     * The copy lands after the last segment of the track. Building it reads the source's
     * properties, and a drawing's copy gets a copy of its image file, so the wait view shows
     * meanwhile.
     */
    @Override
    public void editAreaScrollViewCopySegment(final Segment segment) {
        // Track and start are read now, on the UI thread, so the copy's place is fixed at the time
        // of the gesture.
        final TrackView trackView = editArea.trackByTag(segment.trackId());
        final float start = trackView.startTimeForAddSegment();
        // The wait view is centred on rootLayout's measured size.
        final PopupWaitView waitView = PopupWaitView.popupWaitViewInLayout(this, rootLayout,
                new Util.Point(rootLayout.getMeasuredWidth() / 2, rootLayout.getMeasuredHeight() / 2));
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                final Segment copy = _copyOfSegment(segment, start);
                // The views and the model are touched only back on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitView.dismiss();
                        // _addNewSegment also takes the undo snapshot and shows the add-new tip.
                        _addNewSegment(copy, trackView);
                    }
                });
            }
        });
    }

    /**
     * A drawing is rewritten in place when it is edited, so its copy draws from a file of its own.
     */
    Segment _copyOfSegment(Segment segment, float start) {
        if (segment instanceof DrawingSegment) {
            // nextSavedFile gives a new name in the project folder, and the source image is copied
            // there before the copy is built from it.
            String file = DrawingSegment.nextSavedFile(projectDirectory);
            Util.copyFilesToPath(this, ((DrawingSegment) segment).file(), file);
            return new DrawingSegment((DrawingSegment) segment, file, start, this);
        } else if (segment instanceof ImageSegment) {
            // A photo's copy uses the same file as its source.
            return new ImageSegment((ImageSegment) segment, ((ImageSegment) segment).file(), start, this);
        } else if (segment instanceof MovieSegment) {
            return new MovieSegment((MovieSegment) segment, start, this);
        } else if (segment instanceof TextSegment) {
            return new TextSegment((TextSegment) segment, start, this);
        } else if (segment instanceof MusicSegment) {
            return new MusicSegment((MusicSegment) segment, start, this);
        }
        // Any class not matched above is treated as a voice segment.
        return new VoiceSegment((VoiceSegment) segment, start, this);
    }

    /**
     * The view plays the eliminate animation itself; a track left empty goes with its button.
     */
    @Override
    public void editAreaScrollViewRemoveSegment(Segment segment) {
        TrackView trackView = editArea.trackByTag(segment.trackId());
        // The observer is removed while the view is still known to the model.
        editArea.deregisterStateObserverForSegmentView(projectManager.segmentViewBySegment(segment));
        // The segment leaves the model before _removeTrackIfEmpty counts the track's segments, so
        // removing the last one empties the track.
        projectManager.removeSegment(segment);
        trackView.removeSegment(segment, true);
        _removeTrackIfEmpty(trackView);
        segment.release();
        // Removing the last segment in time can shorten the project.
        _updateDuration();
        addUndo();
    }

    /**
     * The start is already fitted by the track. A drop over another segment is undone.
     */
    @Override
    public void editAreaScrollViewMoveSegmentToTrack(Segment segment, TrackView track, float start) {
        TrackView fromTrack = editArea.trackByTag(segment.trackId());
        float fromStart = segment.rangeStart();
        // Track and start are set on the segment first, because the overlap check reads them from
        // the segment itself.
        segment.setTrackId((int) track.getTag());
        segment.setRangeStart(start);
        // On overlap the old track and start are restored and nothing else has changed yet, so no
        // snapshot is taken.
        if (projectManager.checkSegmentOverlappedInSameTrack(segment)) {
            segment.setTrackId((int) fromTrack.getTag());
            segment.setRangeStart(fromStart);
            return;
        }

        SegmentView segmentView = projectManager.segmentViewBySegment(segment);
        // Taken out and put back, the model keeps its order of tracks and starts.
        projectManager.removeSegment(segment);
        // Within one track, the view stays where the track placed it; only the model's entry is
        // renewed.
        if (track == fromTrack) {
            projectManager.addSegment(segment, segmentView);
        } else {
            editArea.deregisterStateObserverForSegmentView(segmentView);
            fromTrack.removeSegment(segment, false);
            // _trackForNewSegment turns the add-new row into a track when the drop lands there,
            // and _addSegmentView sets TrackId again from the track's tag.
            _addSegmentView(segment, _trackForNewSegment((int) track.getTag(), segment.type()));
            // Runs after the move, so the source track is removed only if this was its last
            // segment.
            _removeTrackIfEmpty(fromTrack);
        }
        _updateDuration();
        addUndo();
    }

    @Override
    public void editAreaScrollViewBeginDraggingTrackView(TrackView trackView) {
        TipManager.sharedTipManager().hideTip();
    }

    /**
     * A moved track has renumbered the tracks 1..n in their new order: their segments and buttons
     * take the new numbers.
     */
    @Override
    public void editAreaScrollViewEndDraggingTrackView(TrackView trackView, boolean moved) {
        if (!moved) {
            return;
        }
        // This loops over every row, the trailing empty one included; that row has no segments, so
        // it changes nothing.
        for (int i = 0; i < editArea.numberOfTrack(); i++) {
            TrackView track = editArea.trackByIndex(i);
            for (int j = 0; j < track.segmentCount(); j++) {
                track.segmentViewAtIndex(j).getSegment().setTrackId((int) track.getTag());
            }
        }
        // The views are read before removeAllSegments, which drops the pairing of segments and
        // views.
        List<Segment> segments = new ArrayList<>(projectManager.getSegments());
        List<SegmentView> segmentViews = new ArrayList<>();
        for (Segment segment : segments) {
            segmentViews.add(projectManager.segmentViewBySegment(segment));
        }
        projectManager.removeAllSegments();
        for (int i = 0; i < segments.size(); i++) {
            projectManager.addSegment(segments.get(i), segmentViews.get(i));
        }
        // The buttons take the tracks' new tags and types.
        _updateGutterTagsAndTypes();
        addUndo();
    }

    @Override
    public void editAreaScrollViewGrabSegmentScreen(Segment segment) {
    }

    @Override
    public void editAreaScrollViewSplitSegment(Segment segment) {
    }

    /**
     * The segment's view joins the track, and the segment the model.
     */
    void _addSegmentView(Segment segment, TrackView trackView) {
        // TrackId is set from the track's tag, the rule that keeps segment, track and button in
        // step.
        segment.setTrackId((int) trackView.getTag());
        SegmentView segmentView = trackView.addSegment(segment);
        editArea.registerStateObserverForSegmentView(segmentView);
        // Sized at the current zoom before it is shown.
        segmentView.updateSegmentWithScale(projectManager.getScale(), false);
        if (!segment.ready()) {
            segmentView.showLoadingIndicator();
        }
        projectManager.addSegment(segment, segmentView);
    }

    void _removeTrackIfEmpty(TrackView trackView) {
        int tag = (int) trackView.getTag();
        // Counts in the model, so the segment must already have been removed from projectManager.
        if (projectManager.segmentNumberAtTrack(tag) == 0) {
            editArea.removeTrack(trackView);
            // Row and button go together, keeping the pairs.
            gutterArea.removeButton(tag);
        }
    }

    /**
     * The buttons take the tags and kinds of the tracks above the trailing empty one.
     */
    void _updateGutterTagsAndTypes() {
        List<Integer> trackIds = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        // numberOfTrack minus one leaves out the trailing add-new row; e.g. 4 rows give tags for 3
        // buttons.
        for (int i = 0; i < editArea.numberOfTrack() - 1; i++) {
            TrackView trackView = editArea.trackByIndex(i);
            trackIds.add((int) trackView.getTag());
            trackTypes.add(trackView.getType());
        }
        gutterArea.updateTagsAndTypes(trackIds, trackTypes);
    }

    // endregion

    // region GutterAreaScrollViewListener

    /**
     * The add-new button offers every kind of segment for a new track; a track's button adds one
     * more segment of the track's kind to it.
     */
    @Override
    public void gutterAreaFunctionButtonPressed(int tag) {
        if (gutterArea.isAddNewButton(tag)) {
            // The add-new tip does not come back once this button has been used.
            TipManager.sharedTipManager().hideTipPermanently(_addNewTipType());
            _showAddNewChooser(tag);
            return;
        }
        TipManager.sharedTipManager().hideTip();
        // A type that matches none of the kinds below does nothing.
        String type = editArea.trackByTag(tag).getType();
        if (MovieSegment.MOVIE_SEGMENT_TYPE_VALUE.equals(type)) {
            _pickMedia(REQUEST_PICK_MOVIE, tag);
        } else if (ImageSegment.IMAGE_SEGMENT_TYPE_VALUE.equals(type)) {
            _pickMedia(REQUEST_PICK_IMAGE, tag);
        } else if (MusicSegment.MUSIC_SEGMENT_TYPE_VALUE.equals(type)) {
            _addMusic(tag);
        } else if (VoiceSegment.VOICE_SEGMENT_TYPE_VALUE.equals(type)) {
            _addVoice(tag);
        } else if (TextSegment.TEXT_SEGMENT_TYPE_VALUE.equals(type)) {
            _addText(tag);
        } else if (DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE.equals(type)) {
            _addDrawing(tag);
        }
    }

    // endregion

    // region Adding segments from the gutter

    /**
     * An empty project points at the add-new button to start a movie; any other at adding a track.
     */
    String _addNewTipType() {
        return projectManager.count() == 0 ? TipManager.ADD_NEW_MOVIE_TIP : TipManager.ADD_NEW_MEDIA_TIP;
    }

    void _showAddNewTip() {
        TipManager.sharedTipManager().showTip(_addNewTipType(), gutterArea.emptyButton(), ADD_NEW_TIP_DELAY, Util.isLandscape(this));
    }

    void _showAddNewChooser(final int tag) {
        new AlertDialog.Builder(this).setItems(R.array.main_add_new_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's index in R.array.main_add_new_items; an index beyond
                // ADD_NEW_DRAWING does nothing.
                if (which == ADD_NEW_PHOTO) {
                    _pickMedia(REQUEST_PICK_IMAGE, tag);
                } else if (which == ADD_NEW_VIDEO) {
                    _pickMedia(REQUEST_PICK_MOVIE, tag);
                } else if (which == ADD_NEW_MUSIC) {
                    _addMusic(tag);
                } else if (which == ADD_NEW_VOICE) {
                    _addVoice(tag);
                } else if (which == ADD_NEW_TEXT) {
                    _addText(tag);
                } else if (which == ADD_NEW_DRAWING) {
                    _addDrawing(tag);
                }
            }
        }).show();
    }

    /**
     * Asks the device's gallery for a picture or a video; the answer comes to onActivityResult.
     */
    void _pickMedia(int requestCode, int tag) {
        // Kept for onActivityResult, which gets back only the request code and the intent.
        addingTrackTag = tag;
        Intent intent = new Intent(Intent.ACTION_PICK, requestCode == REQUEST_PICK_IMAGE
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The picture is copied into the project folder and lasts NEW_IMAGE_DURATION, after the last
     * segment of its track.
     */
    void _addImage(String path) {
        // The project keeps its own copy of the photo, so the segment reads from the project
        // folder and not from the gallery file.
        String file = _copyIntoProject(path);
        if (file == null) {
            Log.e(LOG_TAG, "Image copy failed: " + path);
            return;
        }
        // addingTrackTag is the button that was pressed before the gallery opened.
        TrackView trackView = _trackForNewSegment(addingTrackTag, ImageSegment.IMAGE_SEGMENT_TYPE_VALUE);
        _addNewSegment(new ImageSegment(file, trackView.startTimeForAddSegment(), NEW_IMAGE_DURATION, this,
                UserHabits.getInstance(this)), trackView);
    }

    /**
     * A video goes on the project's one movie track, after the last movie; the add-new button
     * makes that track only when there is none. Its length comes when its asset loads.
     */
    void _addMovie(String path) {
        int tag = addingTrackTag;
        // When a movie track exists, every video goes there, whatever button started the pick;
        // e.g. a pick from the add-new row joins the first movie track, and no new track is made.
        if (editArea.numberOfMovieTrack() > 0) {
            tag = (int) editArea.firstMovieTrack().getTag();
        }
        TrackView trackView = _trackForNewSegment(tag, MovieSegment.MOVIE_SEGMENT_TYPE_VALUE);
        // Unlike a photo, the video is not copied into the project, and its start comes from
        // projectManager, not from the track.
        _addNewSegment(new MovieSegment(path, projectManager.startTimeForAddMovieSegment(), this,
                UserHabits.getInstance(this)), trackView);
    }

    /**
     * Opens the music picker; the chosen music lands on the track with the tag.
     */
    void _addMusic(int tag) {
        soundSegmentAdder.addMusic(tag);
    }

    /**
     * Records from the microphone until the recording view's button is pressed; the recording
     * lands on the track with the tag.
     */
    void _addVoice(int tag) {
        soundSegmentAdder.startVoiceRecording(tag);
    }

    /**
     * The user types the text first.
     */
    void _addText(int tag) {
        textSegmentEditor.addTextSegment(tag);
    }

    void _addDrawing(int tag) {
        startDrawing(tag);
    }

    /**
     * Copies a file into the project folder under its own name, or, when a file there has it,
     * under the name with "-1", "-2"... added. Returns the copy's path, or null if copying failed.
     */
    String _copyIntoProject(String path) {
        String name = new File(path).getName();
        File copy = new File(projectDirectory, name);
        // Tries name-1, name-2 and so on, each with the file's extension, stopping at the first
        // name no file has.
        for (int i = 1; copy.exists(); i++) {
            copy = new File(projectDirectory, Util.getNameFromFile(name) + "-" + i + Util.getExtFromFile(name));
        }
        return Util.copyFilesToPath(this, path, copy.getPath()) ? copy.getPath() : null;
    }

    /**
     * The track a new segment of the type goes on: the track with the tag. The add-new row takes
     * the type and becomes a track, and a new empty row with its button comes below it.
     */
    TrackView _trackForNewSegment(int tag, String type) {
        TrackView trackView = editArea.trackByTag(tag);
        // Only the add-new row is converted; an existing track is returned as it is, whatever its
        // type.
        if (gutterArea.isAddNewButton(tag)) {
            trackView.setType(type);
            gutterArea.addEmpty();
            // The new empty row's tag is one past the converted row's, e.g. row 4 becomes a track
            // and the new row gets 5.
            editArea.addEmpty(projectManager.getScale(), projectManager.getDuration()).setTag(tag + 1);
            // The buttons then cover every row above the new empty one.
            _updateGutterTagsAndTypes();
        }
        return trackView;
    }

    /**
     * Lays a newly made segment out on the track, then records the edit for undo. The add-new
     * tip, if not yet seen, then points at the add-new button again.
     */
    void _addNewSegment(Segment segment, TrackView trackView) {
        _addSegmentView(segment, trackView);
        // Runs before addUndo, so the snapshot and the preview see the new length.
        _updateDuration();
        addUndo();
        _showAddNewTip();
    }

    // endregion

    // region Colour adjustments (PopupColorsView)

    /**
     * Opens the colour adjustments above point, in rootLayout's coordinates. transitionId 0 edits
     * the segment's own values; a transition's id edits its begin or end values.
     */
    void showColorsPopup(Segment segment, int transitionId, boolean isBeginDimension, Util.Point point) {
        new SegmentColorsEditor(this, segment, transitionId, isBeginDimension).show(rootLayout, point);
    }

    /**
     * Called on every change of a segment's colour values, moving or settled.
     */
    void _segmentColorsChanged(Segment segment) {
        preview.refresh();
    }

    // endregion

    // region SegmentListener: project, range and state

    @Override
    public String segmentGetProjectDirectory(Segment segment) {
        return projectDirectory;
    }

    @Override
    public ProjectManager segmentGetManager(Segment segment) {
        return projectManager;
    }

    /**
     * Also called from the asset pool, and while a segment is being built, before it has a view.
     */
    @Override
    public void segmentRangeChanged(final Segment segment) {
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SegmentView segmentView = projectManager.segmentViewBySegment(segment);
                // There is no view yet while the segment is being built; _addSegmentView sizes it
                // later.
                if (segmentView == null) {
                    return;
                }
                segmentView.updateSegmentWithScale(projectManager.getScale(), false);
                // A changed range can change the project's length.
                _updateDuration();
            }
        });
    }

    /**
     * Mostly called from the asset pool. A movie, music or voice segment entering LOADING has its
     * asset read there too.
     */
    @Override
    public void segmentStateChanged(final Segment segment, final int state) {
        // The AV read starts on the pool here; the UI update below does not wait for it.
        if (state == Segment.SEGMENT_STATE_LOADING && (segment instanceof MovieSegment || segment instanceof SoundSegment)) {
            AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    _loadAVAsset(segment);
                }
            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SegmentView segmentView = projectManager.segmentViewBySegment(segment);
                if (segmentView == null) {
                    return;
                }
                // LOAD_ASSET_OK hides the indicator even before ready() is true.
                if (segment.ready() || state == Segment.SEGMENT_STATE_LOAD_ASSET_OK) {
                    segmentView.hideLoadingIndicator();
                }
                segmentView.invalidate();
                preview.refresh();
            }
        });
    }

    @Override
    public void segmentDidAudioScaleSpeed(Segment segmentObserver) {
    }

    @Override
    public void segmentMakeSureEmojisLoaded(Segment segment) {
        EmojiManager.loadEmojis(this);
    }

    // endregion

    // region SegmentListener: AV asset and video stream

    @Override
    public float segmentGetAVVideoAssetDuration(Segment segmentObserver) {
        // These getters all read through _avAsset, so until the load finishes they give 0, an
        // empty size or no thumbnails.
        return _avAsset(segmentObserver).videoDuration;
    }

    @Override
    public float segmentGetAVAudioAssetDuration(Segment segmentObserver) {
        return _avAsset(segmentObserver).audioDuration;
    }

    @Override
    public Util.Size segmentGetAVVideoAssetSize(Segment segmentObserver) {
        return _avAsset(segmentObserver).videoSize;
    }

    @Override
    public int segmentGetAVVideoThumbnailNumber(Segment segmentObserver) {
        return _avAsset(segmentObserver).thumbnails.size();
    }

    @Override
    public Bitmap segmentGetAVVideoThumbnailByIndex(Segment segmentObserver, int index) {
        List<Bitmap> thumbnails = _avAsset(segmentObserver).thumbnails;
        // An out-of-range index gives null rather than throwing.
        return index >= 0 && index < thumbnails.size() ? thumbnails.get(index) : null;
    }

    @Override
    public void segmentDeleteAVVideoThumbnails(Segment segment) {
        // Clears the stored asset's list; for a segment not yet loaded it clears a throwaway list.
        _avAsset(segment).thumbnails.clear();
    }

    /**
     * Slot 0 is read from disk first, so thumbnails saved in an earlier session are drawn.
     */
    @Override
    public VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segmentObserver) {
        // Only movie segments may call this; any other class fails the cast.
        String file = ((MovieSegment) segmentObserver).file();
        thumbnailsCache.thumbnailsExist(file);
        return thumbnailsCache.getThumbnails(file);
    }

    @Override
    public void segmentCacheThumbnail(final Segment segmentObserver, int index, Bitmap bitmap) {
        // The redraw goes through runOnUiThread, so this can be called from any thread.
        thumbnailsCache.putThumbnail(((MovieSegment) segmentObserver).file(), bitmap, index);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SegmentView segmentView = projectManager.segmentViewBySegment(segmentObserver);
                if (segmentView != null) {
                    segmentView.invalidate();
                }
            }
        });
    }

    @Override
    public int segmentGetThumbnailCacheNumber(Segment segment) {
        // Segments other than movies have nothing in the cache: 0 here and null below.
        return segment instanceof MovieSegment ? thumbnailsCache.getThumbnailCount(((MovieSegment) segment).file()) : 0;
    }

    @Override
    public Bitmap segmentGetThumbnailCache(Segment segment, int index) {
        return segment instanceof MovieSegment ? thumbnailsCache.getThumbnail(((MovieSegment) segment).file(), index) : null;
    }

    /**
     * Degrees clockwise, as the AV loader read them.
     */
    @Override
    public int segmentVideoStreamGetVideoRotation(Segment segment, String url) {
        return _avAsset(segment).rotation;
    }

    @Override
    public void segmentVideoStreamSeekCallback(Segment segment, int time) {
    }

    @Override
    public void segmentVideoStreamGrabImageCallback(Segment segment, Bitmap bitmap, int index, int dispatchId) {
    }

    // endregion

    // region SegmentListener: timeline text and colours

    @Override
    public String segmentGetLoadErrorText(Segment segment) {
        // The timeline's texts, sizes and colours come from resources, so every segment draws its
        // labels and errors in the same style.
        return getString(R.string.main_segment_load_error_text);
    }

    @Override
    public String segmentGetNotFoundText(Segment segment) {
        return getString(R.string.main_segment_not_found_text);
    }

    @Override
    public String segmentGetNoMusicName(Segment segment) {
        return getString(R.string.main_segment_no_music_name_text);
    }

    @Override
    public String segmentGetNoTextString(Segment segment) {
        return getString(R.string.main_segment_no_text_text);
    }

    @Override
    public float segmentGetErrorTextSize(Segment segment) {
        // getDimension returns pixels as a float, already scaled for the screen.
        return getResources().getDimension(R.dimen.main_segment_error_text_size);
    }

    @Override
    public int segmentGetErrorTextColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_error_text_color);
    }

    @Override
    public int segmentGetErrorBackgroundColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_error_background_color);
    }

    @Override
    public float segmentGetErrorTextLeftMargin(Segment segment) {
        return getResources().getDimension(R.dimen.main_segment_error_text_left_margin);
    }

    @Override
    public float segmentGetDrawTextSize(Segment segment) {
        return getResources().getDimension(R.dimen.main_segment_draw_text_size);
    }

    @Override
    public float segmentGetDrawTextLeftMargin(Segment segment) {
        return getResources().getDimension(R.dimen.main_segment_draw_text_left_margin);
    }

    @Override
    public int segmentGetDrawTextColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_draw_text_color);
    }

    @Override
    public int segmentGetDrawShadowColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_draw_shadow_color);
    }

    @Override
    public float segmentGetDrawShadowOffset(Segment segment) {
        return getResources().getDimension(R.dimen.main_segment_draw_shadow_offset);
    }

    @Override
    public int segmentGetVoiceMeterValuesColor(Segment segment) {
        return ContextCompat.getColor(this, R.color.main_segment_voice_meter_values_color);
    }

    // endregion
}
