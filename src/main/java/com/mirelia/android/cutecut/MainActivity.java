package com.mirelia.android.cutecut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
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

    static final int REQUEST_SETTINGS = 1;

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

    String projectName;
    String projectDirectory;
    ProjectManager projectManager;
    VideoThumbnailsCache thumbnailsCache;

    FrameLayout rootLayout;
    RulerAreaScrollView rulerArea;
    GutterAreaScrollView gutterArea;
    EditAreaScrollView editArea;
    PreviewManager preview;

    private float startScale;

    /**
     * What the AV loader found for a movie, music or voice segment, kept while the segment lives.
     */
    static class AVAsset {
        float videoDuration;
        float audioDuration;
        int rotation;
        Util.Size videoSize = new Util.Size();
        List<Bitmap> thumbnails = new ArrayList<>();
    }

    private final Map<Segment, AVAsset> avAssets = new WeakHashMap<>();

    // region Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        projectDirectory = ProjectManager.projectDirectoryFromName(this, projectName);

        // Before any track, button or image thumbnail is sized by it.
        Segment.setSegmentHeight(getResources().getDimensionPixelSize(R.dimen.main_segment_height));

        // Inflating the RulerView sets the time-to-pixel constants every timeline view uses.
        setContentView(R.layout.activity_main);

        rootLayout = (FrameLayout) findViewById(R.id.main_root_layout_id);
        rulerArea = (RulerAreaScrollView) findViewById(R.id.main_ruler_area_id);
        gutterArea = (GutterAreaScrollView) findViewById(R.id.main_gutter_area_id);
        gutterArea.container = (FrameLayout) findViewById(R.id.main_gutter_container_id);
        gutterArea.setListener(this);
        editArea = (EditAreaScrollView) findViewById(R.id.main_edit_area_id);
        editArea.container = (FrameLayout) findViewById(R.id.main_edit_area_container_id);
        editArea.setListener(this);

        thumbnailsCache = new VideoThumbnailsCache(this);

        projectManager = new ProjectManager();
        projectManager.setCurrentName(projectName);
        projectManager.loadProperties(this, projectName);

        preview = new PreviewManager(this);

        // Snapshots of an earlier session are not read back, so they are dropped.
        projectManager.resetUndo(this, projectName);
        _loadSegments(projectManager.loadSegments(this, projectName));
        projectManager.addUndo(this, projectName);
    }

    /**
     * Leaving the editor, or the app, saves the project.
     */
    @Override
    protected void onPause() {
        super.onPause();
        preview.pause();
        save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Segment segment : projectManager.getSegments()) {
            segment.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null) {
            projectManager.setResolution(data.getIntExtra(SettingsActivity.RESOLUTION_KEY, projectManager.getResolution()));
            projectManager.setLandscape(data.getBooleanExtra(SettingsActivity.LANDSCAPE_KEY, projectManager.isLandscape()));
            projectManager.setFixCoverImage(data.getBooleanExtra(SettingsActivity.FIX_COVER_KEY, projectManager.isFixCoverImage()));
            projectManager.setFrameRate(data.getFloatExtra(SettingsActivity.FRAME_RATE_KEY, projectManager.getFrameRate()));
            projectManager.setBackgroundColor(data.getIntExtra(SettingsActivity.BACKGROUND_COLOR_KEY, projectManager.getBackgroundColor()));
            projectManager.setHardwareAcceleration(data.getBooleanExtra(SettingsActivity.HARDWARE_ACCELERATION_KEY, projectManager.isHardwareAcceleration()));
            projectManager.setModified(true);
            projectManager.saveProperties(this, projectName);
            preview.refresh();
        }
    }

    public void onSettingsClicked(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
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
        projectManager.undo();
        List<ArrayMap<String, Object>> previous = projectManager.undo();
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
        projectManager.addUndo(this, projectName);
        projectManager.setModified(true);
        preview.refresh();
    }

    /**
     * Builds the Segment kind that the map's Type names, adopting the map. Unknown kinds give null.
     */
    Segment _newSegment(ArrayMap<String, Object> properties) {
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
        List<Segment> segments = new ArrayList<>();
        if (maps != null) {
            for (ArrayMap<String, Object> map : maps) {
                Segment segment = _newSegment(map);
                if (segment != null) {
                    segments.add(segment);
                }
            }
        }

        List<Integer> trackIds = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        for (Segment segment : segments) {
            if (!trackIds.contains(segment.trackId())) {
                trackIds.add(segment.trackId());
            }
        }
        Collections.sort(trackIds);

        float scale = projectManager.getScale();
        int lastTrackId = 0;
        for (int trackId : trackIds) {
            gutterArea.addEmpty();
            TrackView trackView = editArea.addEmpty(scale, projectManager.getDuration());
            trackView.setTag(trackId);
            for (Segment segment : segments) {
                if (segment.trackId() != trackId) {
                    continue;
                }
                trackView.setType(segment.type());
                SegmentView segmentView = trackView.addSegment(segment);
                editArea.registerStateObserverForSegmentView(segmentView);
                segmentView.updateSegmentWithScale(scale, false);
                if (!segment.ready()) {
                    segmentView.showLoadingIndicator();
                }
                projectManager.addSegment(segment, segmentView);
            }
            trackTypes.add(trackView.getType());
            lastTrackId = trackId;
        }

        gutterArea.addEmpty();
        editArea.addEmpty(scale, projectManager.getDuration()).setTag(lastTrackId + 1);
        // The gutter numbers its buttons itself: they take the track ids instead.
        gutterArea.updateTagsAndTypes(trackIds, trackTypes);

        _updateDuration();
    }

    /**
     * Replaces every segment, track and button with those built from the maps.
     */
    void _reloadSegments(List<ArrayMap<String, Object>> maps) {
        if (editArea.isEditing()) {
            editArea.getEditingSegmentView().setEditing(false);
        }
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
        projectManager.updateDuration();
        editArea.updateTracksByScale(projectManager.getScale(), projectManager.getDuration());
        rulerArea.updateRulerByScale(projectManager.getScale(), projectManager.getDuration());
        preview.refresh();
    }

    void _updateScale(float scale) {
        projectManager.setScale(scale);
        editArea.updateTracksByScale(scale, projectManager.getDuration());
        rulerArea.updateRulerByScale(scale, projectManager.getDuration());
    }

    /**
     * Writes project.xml, properties.xml, the video thumbnails and the cover image.
     */
    void save() {
        String[] errorInfo = new String[3];
        projectManager.saveSegments(this, projectName, errorInfo);
        if (errorInfo[0] != null) {
            Log.e(LOG_TAG, "Project save failed: " + errorInfo[1] + " in " + errorInfo[2]);
        }
        projectManager.saveProperties(this, projectName);
        thumbnailsCache.saveToDisk();
        _saveCoverImage();
        projectManager.setModified(false);
    }

    /**
     * The cover is the first visual segment's timeline image over the background colour. It is
     * left as it is while that image is not ready.
     */
    void _saveCoverImage() {
        Segment coverSegment = null;
        for (Segment segment : projectManager.getSegments()) {
            if (segment.isVisual()) {
                coverSegment = segment;
                break;
            }
        }
        if (coverSegment == null || !coverSegment.frontCoverImageAvailable()) {
            return;
        }

        Bitmap cover = Bitmap.createBitmap(COVER_IMAGE_WIDTH, COVER_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cover);
        canvas.drawColor(projectManager.getBackgroundColor());
        coverSegment.drawFrontCoverImage(canvas, new RectF(0, 0, COVER_IMAGE_WIDTH, COVER_IMAGE_HEIGHT), 0xFF,
                projectManager.getScale() * RulerView.DEFAULT_RULER_SIZE_FOR_ONE_SECOND);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(projectDirectory, ProjectManager.COVER_IMAGE_FILE_NAME));
            cover.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cover image save exception: " + e.getMessage());
        } finally {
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
        String file = segment instanceof MovieSegment ? ((MovieSegment) segment).file()
                : segment instanceof MusicSegment ? ((MusicSegment) segment).file() : ((VoiceSegment) segment).file();
        AVAsset asset = new AVAsset();
        int videoError = 1;
        int audioError = 1;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            float seconds = duration == null ? 0 : Long.parseLong(duration) / 1000.0f;
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                asset.audioDuration = seconds;
                audioError = 0;
            }
            if (segment instanceof MovieSegment
                    && "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                asset.videoDuration = seconds;
                videoError = 0;
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                asset.rotation = rotation == null ? 0 : Integer.parseInt(rotation);
                asset.videoSize = asset.rotation % 180 == 0 ? new Util.Size(width, height) : new Util.Size(height, width);

                // Evenly spaced frames, scaled to the track height, fill the thumbnail cache.
                float thumbnailHeight = Segment.segmentHeight();
                for (int i = 0; i < VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER; i++) {
                    long timeUs = (long) (seconds * 1000000 * i / VideoThumbnailsCache.VIDEO_THUMBNAIL_MAX_NUMBER);
                    Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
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
            return asset != null ? asset : new AVAsset();
        }
    }

    // endregion

    // region EditAreaScrollViewListener: scroll and zoom

    @Override
    public void editAreaScrollViewDidScroll(int x, int y) {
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
        startScale = projectManager.getScale();
    }

    /**
     * The factor counts from the start of the pinch.
     */
    @Override
    public float editAreaScrollViewScaleChanged(float scaleFactor) {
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

    @Override
    public void editAreaScrollViewDidEnterEditingSegment(Segment segment) {
        preview.segmentEditingBegan(segment);
    }

    @Override
    public void editAreaScrollViewDidFinishEditingSegment(Segment segment) {
        preview.segmentEditingFinished();
    }

    @Override
    public void editAreaScrollViewDidFinishEditingSegmentImmediately(Segment segment) {
        preview.segmentEditingFinished();
    }

    @Override
    public void editAreaScrollViewBeginTrimSegment(Segment segment) {
    }

    @Override
    public void editAreaScrollViewReloadPreviewForSegment(Segment segment, boolean left) {
    }

    @Override
    public void editAreaScrollViewDidEnterEditingTransition(Segment segment, int transitionId) {
    }

    @Override
    public void editAreaScrollViewDidFinishEditingTransition(Segment segment) {
    }

    @Override
    public void editAreaScrollViewBeginTrimTransition(int transitionId, boolean leftSide) {
    }

    @Override
    public void editAreaScrollViewDidTransitionRangeChange(int transitionId) {
    }

    @Override
    public void editAreaScrollViewReloadPreviewForTransition(int transitionId, boolean leftSide) {
    }

    @Override
    public void editAreaScrollViewEndTrimTransition(int transitionId, boolean leftSide, boolean rangeDragged) {
    }

    @Override
    public void editAreaScrollViewSeekToTransitoin(int transitionId, boolean leftSide) {
    }

    @Override
    public void editAreaScrollViewTappedOnTransitionBar(int transitionId, boolean leftSide) {
    }

    @Override
    public void editAreaScrollViewBeginMoveTransition(int transitionId, boolean b) {
    }

    @Override
    public void editAreaScrollViewEndMoveTransition(int transitionId, boolean b, boolean moved) {
    }

    @Override
    public void editAreaScrollViewBeginDraggingSegment() {
    }

    @Override
    public void editAreaScrollViewEndDraggingSegment() {
    }

    @Override
    public void editAreaScrollViewCopySegment(Segment segment) {
    }

    @Override
    public void editAreaScrollViewRemoveSegment(Segment segment) {
    }

    @Override
    public void editAreaScrollViewMoveSegmentToTrack(Segment segment, TrackView track, float start) {
    }

    @Override
    public void editAreaScrollViewBeginDraggingTrackView(TrackView trackView) {
    }

    @Override
    public void editAreaScrollViewEndDraggingTrackView(TrackView trackView, boolean moved) {
    }

    @Override
    public void editAreaScrollViewGrabSegmentScreen(Segment segment) {
    }

    @Override
    public void editAreaScrollViewSplitSegment(Segment segment) {
    }

    // endregion

    // region GutterAreaScrollViewListener

    @Override
    public void gutterAreaFunctionButtonPressed(int tag) {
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SegmentView segmentView = projectManager.segmentViewBySegment(segment);
                if (segmentView == null) {
                    return;
                }
                segmentView.updateSegmentWithScale(projectManager.getScale(), false);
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
        return index >= 0 && index < thumbnails.size() ? thumbnails.get(index) : null;
    }

    @Override
    public void segmentDeleteAVVideoThumbnails(Segment segment) {
        _avAsset(segment).thumbnails.clear();
    }

    /**
     * Slot 0 is read from disk first, so thumbnails saved in an earlier session are drawn.
     */
    @Override
    public VideoThumbnailsCache.VideoThumbnails segmentGetThumbnailsCache(Segment segmentObserver) {
        String file = ((MovieSegment) segmentObserver).file();
        thumbnailsCache.thumbnailsExist(file);
        return thumbnailsCache.getThumbnails(file);
    }

    @Override
    public void segmentCacheThumbnail(final Segment segmentObserver, int index, Bitmap bitmap) {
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
    public void segmentVideoStreamSeekCallback(Segment segment, int pixels) {
    }

    @Override
    public void segmentVideoStreamGrabImageCallback(Segment segment, Bitmap bitmap, int index, int pixels) {
    }

    // endregion

    // region SegmentListener: timeline text and colours

    @Override
    public String segmentGetLoadErrorText(Segment segment) {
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
