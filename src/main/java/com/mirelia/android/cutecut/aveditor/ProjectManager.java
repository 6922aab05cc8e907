/*
 * Keeps an editing project's state in memory and moves it to and from XML files in per-project
 * folders on storage. The segment list and its view list are kept index-aligned, so index i of
 * views is the view of segment i. Settings go to a properties file and the segment list to a
 * project file; both are written with XmlSerializer and read back with XmlPullParser, and segments
 * come back as attribute maps from Segment.loadFromXml rather than as objects. Undo snapshots of
 * the segment list are written as numbered files in a history folder and registered with the undo
 * manager, and undo() reads the newest back and deletes it. Static path helpers build every
 * location from the product directory down, creating the top folders on demand.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.Xml;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProjectManager {
    public static final String PROJECT_FILENAME = "project.xml";
    public static final String APPLE_PROJECT_FILENAME = "project.plist";
    public static final String PROPERTIES_FILENAME = "properties.xml";
    public static final String APPLE_PROPERTIES_FILENAME = "properties.plist";
    public static final String ARCHIVE_PROJECT_FILE_EXTENSION = "cutecutproject";
    /** The cover image the editor writes into the project folder on save; the project list shows it. */
    public static final String COVER_IMAGE_FILE_NAME = "cover.jpg";

    private static final String PRODUCT_DIR_NAME = "CuteCUT";
    private static final String PROJECTS_DIR_NAME = "Projects";
    private static final String EXPORT_DIR_NAME = "Videos";

    /**
     * Undo snapshot name; %03d pads the undo count to at least three digits, so count 7 gives
     * project007.xml and count 1234 gives project1234.xml.
     */
    private static final String PROJECT_HISTORY_FILENAME_FORMAT = "project%03d.xml";

    public static final float MAX_SUPPORT_PROJECT_VERSION_NUMBER = 3.0f;

    private static final String LOG_TAG = "CC-ProjectManager";

    /**
     * Parallel to views: every add and remove method below changes both lists at the same
     * position, while the two replace methods each change one list. The synchronized wrapper locks
     * each single call, but the for-each loops in this class take no lock on the list while
     * iterating.
     */
    private List<Segment> segments = Collections.synchronizedList(new ArrayList<Segment>());
    private List<SegmentView> views = Collections.synchronizedList(new ArrayList<SegmentView>());
    /**
     * Read from the properties file's version attribute and written back as is; a new manager
     * starts at MAX_SUPPORT_PROJECT_VERSION_NUMBER.
     */
    private float version;
    private int resolution;
    private boolean landscape;
    private float frameRate;
    private float duration;
    private float scale;
    private boolean fixCoverImage;
    /**
     * Kept between 0.125 and 1.0 by loadProperties, doubleImageScale and halfImageScale;
     * setImageScale itself accepts any value.
     */
    private float imageScale;
    private boolean edit;
    private int backgroundColor;
    private boolean hardwareAcceleration;
    /**
     * modified can be cleared with setModified(false), but everModified, once set by
     * setModified(true), stays true for the life of this manager; the segment list methods assign
     * modified directly, so they leave everModified as it is.
     */
    private boolean modified;
    private boolean everModified;

    private String currentName;
    /**
     * Receives each history file path written by the addUndo methods; undo() asks it for the path
     * to read back.
     */
    private UndoManager undoManager;

    /**
     * Defaults go through the setters so that duration, scale and image scale also reach Segment's
     * static setters; setModified(false) runs last and, since modified starts false, logs nothing
     * and leaves everModified false.
     */
    public ProjectManager() {
        undoManager = new UndoManager();

        setVersion(MAX_SUPPORT_PROJECT_VERSION_NUMBER);
        setResolution(1);
        setLandscape(true);
        setFrameRate(30.0f);
        setDuration(0);
        setScale(1.0f);
        setFixCoverImage(false);
        setImageScale(1.0f);
        setEdit(false);
        setBackgroundColor(Color.BLACK);
        setHardwareAcceleration(true);
        setModified(false);
    }

    /**
     * Get export directory
     * @param context
     * @return export directory absolute path if existed or created, empty string otherwise
     */
    public static String exportDirectory(Context context) {
        //check product directory
        String productDirPath = ProjectManager.productDirectory(context);
        // An empty product path means that folder could not be made; the empty string is passed
        // straight up, so callers must test for it.
        if (productDirPath.length() <= 0)
            return "";

        //create exportDir object
        File exportDir = new File(productDirPath, EXPORT_DIR_NAME);
        if (!exportDir.exists()) {
            // mkdir creates only the last level, which is enough because the product directory
            // exists by this point.
            if (!exportDir.mkdir()) {
                Log.e(LOG_TAG, "Cannot create export directory: " + exportDir.getAbsolutePath());
                return "";
            }
        }

        return exportDir.getAbsolutePath();
    }

    /**
     * Get product directory
     * @param context
     * @return product directory absolute path if existed or created, empty string otherwise
     */
    public static String productDirectory(Context context) {
        //get absolute path
        File productDir;
        // Uses a CuteCUT folder at the root of external storage when Util reports it writable;
        // otherwise falls back to the app's private files directory, so Projects and Videos then
        // live inside app storage.
        if (Util.isExternalStorageWritable()) {
            productDir = new File(Environment.getExternalStorageDirectory(), PRODUCT_DIR_NAME);
        } else {
            productDir = context.getFilesDir();
        }

        //create directory if not existed
        if (!productDir.exists()) {
            // A failed mkdir is logged and reported as an empty string, the failure value
            // exportDirectory and projectsDirectory check for.
            if (!productDir.mkdir()) {
                Log.e(LOG_TAG, "Cannot create product directory: " + productDir.getAbsolutePath());
                return "";
            }
        }

        return productDir.getAbsolutePath();
    }

    /**
     * Get apple project file with name
     * @param context
     * @param projectName
     * @return project apple file absolute path
     */
    public static String projectAppleFileFromName(Context context, String projectName) {
        // No folder is created here; the path is joined onto projectDirectoryFromName.
        String absFile = ProjectManager.projectDirectoryFromName(context, projectName) + "/" + APPLE_PROJECT_FILENAME;
        return absFile;
    }

    /**
     * Get project directory from with name
     * @param context
     * @param projectName
     * @return project directory absolute path
     */
    public static String projectDirectoryFromName(Context context, String projectName) {
        // If projectsDirectory fails and returns an empty string, the result is a root-level path
        // such as "/Trip", and every helper built on this one inherits that.
        String absDirectory = ProjectManager.projectsDirectory(context) + "/" + projectName;
        return absDirectory;
    }

    /**
     * Get project file with name
     * @param context
     * @param projectName
     * @return project file absolute path
     */
    public static String projectFileFromName(Context context, String projectName) {
    	// Example: project "Trip" gives <projects>/Trip/project.xml, the file saveSegments writes
    	// and loadSegments reads.
    	String absFile = ProjectManager.projectDirectoryFromName(context, projectName) + "/" + PROJECT_FILENAME;
        return absFile;
    }

    /**
     * Get history directory with name
     * @param context
     * @param projectName
     * @return history directory absolute path
     */
    public static String projectHistoryDirectoryFromName(Context context, String projectName) {
        // History is a subfolder of the project folder; resetUndo deletes the whole subfolder and
        // the addUndo methods recreate it with mkdirs.
        String absDirectory = ProjectManager.projectsDirectory(context) + "/" + projectName + "/" + "history";
        return absDirectory;
    }

    /**
     * Get history file absolute path from project name and undo number
     * @param context
     * @param projectName
     * @param undoNumber
     * @return history file absolute path
     */
    public static String projectHistoryFileFromName(Context context, String projectName, int undoNumber) {
        // Example: project "Trip" with undo number 4 gives <projects>/Trip/history/project004.xml.
        String absFile = ProjectManager.projectHistoryDirectoryFromName(context, projectName) + "/" + String.format(PROJECT_HISTORY_FILENAME_FORMAT, undoNumber);
        return absFile;
    }

    /**
     * Get project directory
     * @param context
     * @return project directory absolute path
     */
    public static String projectsDirectory(Context context) {
        //check product directory
        String productDirPath = ProjectManager.productDirectory(context);
        // Same pattern as exportDirectory: an empty product path or a failed mkdir yields an empty
        // string.
        if (productDirPath.length() <= 0)
            return "";

        //create project directory object
        File projectsDir = new File(productDirPath, PROJECTS_DIR_NAME);
        if (!projectsDir.exists()) {
            if (!projectsDir.mkdir()) {
                Log.e(LOG_TAG, "Cannot create project directory: " + projectsDir.getAbsolutePath());
                return "";
            }
        }

        return projectsDir.getAbsolutePath();
    }

    /**
     * Get apple project properties file with name
     * @param context
     * @param projectName
     * @return apple properties file absolute path
     */
    public static String propertiesAppleFileFromName(Context context, String projectName) {
        String absFile = ProjectManager.projectDirectoryFromName(context, projectName) + "/" + APPLE_PROPERTIES_FILENAME;
        return absFile;
    }

    /**
     * Get project properties file with name
     * @param context
     * @param projectName
     * @return properties file absolute path
     */
    public static String propertiesFileFromName(Context context, String projectName) {
        // Written by saveProperties and read by loadProperties.
        String absFile = ProjectManager.projectDirectoryFromName(context, projectName) + "/" + PROPERTIES_FILENAME;
        return absFile;
    }

    /**
     * Inserts so the list stays ordered by track ID, then range start, assuming it already is. The
     * first loop stops at the first segment on a higher track; before inserting there it scans for
     * a same-track segment starting later and inserts before that instead. Example: [0@0, 0@5,
     * 1@0] plus a track-0 segment at 3 stops at index 2, the inner scan finds 0@5 at index 1,
     * giving [0@0, 0@3, 0@5, 1@0].
     */
    public void addSegment(Segment segment, SegmentView segmentView) {
        //sort by track ID and then timerange of start
        int index_of_track = 0;
        int index_of_range = 0;
        int track_id = segment.trackId();
        float range_start = segment.rangeStart();
        for (Segment mySegment : segments) {
            if (track_id < mySegment.trackId())
            {
                for (Segment mySegment2 : segments) {
                    if (track_id == mySegment2.trackId() && range_start < mySegment2.rangeStart()) {
                        segments.add(index_of_range, segment);
                        views.add(index_of_range, segmentView);
                        this.modified = true;
                        return;
                    }
                    index_of_range++;
                }

                segments.add(index_of_track, segment);
                views.add(index_of_track, segmentView);
                this.modified = true;
                return;
            }
            index_of_track++;
        }

        // Reached when no segment is on a higher track: the new one goes before the first
        // same-track segment with a later start, or at the end. The test is strict, so a segment
        // lands after any existing one with an equal start.
        for (Segment mySegment2 : segments) {
            if (track_id == mySegment2.trackId() && range_start < mySegment2.rangeStart()) {
                segments.add(index_of_range, segment);
                views.add(index_of_range, segmentView);
                this.modified = true;
                return;
            }
            index_of_range++;
        }
        segments.add(segment);
        views.add(segmentView);
        this.modified = true;
    }

    /**
     * Appends to the end of both lists with no search, so the order is whatever order the calls
     * come in.
     */
    public void addSegmentInSort(Segment segment, SegmentView segmentView) {
        segments.add(segment);
        views.add(segmentView);
        this.modified = true;
    }

    /**
     * Writes the current segment list to the next numbered history file and returns whether the
     * whole XML document was written.
     */
    public boolean addUndo(Context context, String projectName) {
        String absDir = projectHistoryDirectoryFromName(context, projectName);
        File dir = new File(absDir);
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return false;   //cannot create history directory
        }

        // The number is taken from undoCount() before this snapshot is registered.
        String absFile = projectHistoryFileFromName(context, projectName, undoManager.undoCount());

        //save project (segment list) to xml
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fileStream = null;
        boolean result = false;
        try {
            fileStream = new FileOutputStream(absFile);
            serializer.setOutput(fileStream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Project");

            for (Segment segment : segments) {
                segment.saveToXml(serializer);
            }

            serializer.endTag(null, "Project");
            serializer.endDocument();
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Undo project segments save exception: " + e.getMessage());
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                    // The path is registered only once the stream has closed without error, and
                    // that happens even when serialization failed and result stays false; if the
                    // file could not be opened, nothing is registered.
                    undoManager.addUndo(absFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same as addUndo, but snapshots the given list instead of this manager's segments, so a state
     * other than the current one can be recorded.
     */
    boolean addUndoWithSegments(Context context, String projectName, List<Segment> tempSegments) {
        String absDir = projectHistoryDirectoryFromName(context, projectName);
        File dir = new File(absDir);
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return false;   //cannot create history directory
        }

        String absFile = projectHistoryFileFromName(context, projectName, undoManager.undoCount());

        //save project (segment list) to xml
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fileStream = null;
        boolean result = false;
        try {
            fileStream = new FileOutputStream(absFile);
            serializer.setOutput(fileStream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Project");

            for (Segment segment : tempSegments) {
                segment.saveToXml(serializer);
            }

            serializer.endTag(null, "Project");
            serializer.endDocument();
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Undo project segments save exception: " + e.getMessage());
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                    undoManager.addUndo(absFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * details, when given, needs room for two entries: the ready count, then the total. An empty
     * project counts as all ready and returns true with details {0, 0}.
     */
    public boolean allReady(int[] details) {
        boolean result = true;

        //find ready count
        int readyCount = 0;

        int segmentCount = segments.size();
        for (Segment segment: segments) {
            if (segment.ready())
                readyCount++;
        }

        if (details != null) {
            details[0] = readyCount;
            details[1] = segmentCount;
        }

        //break if not all ready
        if (readyCount < segmentCount)
            return false;

        return result;
    }

    /**
     * Only track IDs change; list positions stay where they were and modified is not set.
     */
    void changeAllSegmentsWithTrack(int trackId, int toTrackId) {
        for (Segment segment: segments) {
            if (segment.trackId() == trackId)
                segment.setTrackId(toTrackId);
        }
    }

    /**
     * Returns true when any segment other than the given one, compared by identity, has an asset
     * with the same last path component; with a null segment every segment is compared.
     */
    public boolean checkAssetRetainedInSegment(String asset, Segment segment) {
        for (Segment mySegment : segments) {
            if (mySegment != segment && asset.equals(mySegment.lastPathComponentOfAsset())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the new range with each same-track segment using strict inequalities, which catches
     * partial overlap and containment either way. Ranges that only touch, such as 0–5 and 5–8, do
     * not count, and a segment with the same start, including newSegment itself if already in the
     * list, fails both tests.
     */
    public boolean checkSegmentOverlappedInSameTrack(Segment newSegment) {
        int track_id = newSegment.trackId();
        float new_start = newSegment.rangeStart();
        float new_end = newSegment.rangeStart() + newSegment.rangeDuration();
        float start, end;

        for (Segment mySegment : segments) {
            if (track_id != mySegment.trackId())
                continue;
            start = mySegment.rangeStart();
            end = mySegment.rangeStart() + mySegment.rangeDuration();
            if ((start < new_start && new_start < end) ||
                    (new_start < start && start < new_end)) {
                return true;
            }
        }

        return false;
    }

    public int count() {
        return segments.size();
    }

    /**
     * Grows the image scale by a factor of two up to 1.0 and saves the properties file at once.
     * Example: 0.75 doubles to 1.5 and is clamped to 1.0; at 1.0 or above nothing changes and
     * nothing is saved.
     */
    void doubleImageScale(Context context, String projectName) {
        if (this.imageScale >= 1.0f)
            return;

        this.imageScale *= 2.0f;
        if (this.imageScale > 1.0f)
            this.imageScale = 1.0f;
        // The field is changed directly above, so Segment's static copy is updated here by hand.
        Segment.setImageScale(this.imageScale);

        this.saveProperties(context, projectName);
    }

    /**
     * Applies enable to every view except the one showing exceptSegment, compared by identity,
     * always passing false as setActivatedWithAnimation's second argument.
     */
    public void enableDisableSegmentViews(boolean enable, Segment exceptSegment, boolean redraw) {
        for (SegmentView view : views) {
            if (view.getSegment() != exceptSegment) {
                view.setActivatedWithAnimation(enable, false);
            }
        }
    }

    /**
     * The flag is saved immediately, which rewrites the whole properties file.
     */
    void enterEdit(Context context, String projectName) {
        this.edit = true;
        this.saveProperties(context, projectName);
    }

    void exitEdit(Context context, String projectName) {
        this.edit = false;
        this.saveProperties(context, projectName);
    }

    /**
     * Get AV index of all visual segments
     * @param indexes
     * @return number of visual segments
     */
    public int getAllVisualSegmentsAVIndex(int[] indexes) {
        //find segments
        int count = 0;
        // indexes must hold at least as many entries as there are visual segments; it is filled
        // from slot 0 in list order, and slots past the returned count are left as they were.
        for (Segment segment: segments) {
            if (segment.isVisual()) {
                indexes[count] = segment.getAvId();
                count++;
            }
        }

        return count;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getCurrentName() {
        return currentName;
    }

    public float getDuration() {
        return duration;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public float getImageScale() {
        return imageScale;
    }

    public int getResolution() {
        return resolution;
    }

    public float getScale() {
        return scale;
    }

    public List<Segment> getSegments() { return segments; }

    public float getVersion() {
        return version;
    }

    /**
     * Halves the image scale down to 0.125 and saves. Example: 0.2 halves to 0.1 and is clamped to
     * 0.125; at 0.125 or below the call returns without saving.
     */
    void halfImageScale(Context context, String projectName) {
        if (this.imageScale <= 0.125f)
            return;

        this.imageScale /= 2.0f;
        if (this.imageScale < 0.125f)
            this.imageScale = 0.125f;
        Segment.setImageScale(this.imageScale);

        this.saveProperties(context, projectName);
    }

    public boolean isEdit() {
        return edit;
    }

    public boolean isEverModified() {
        return everModified;
    }

    public boolean isFixCoverImage() {
        return fixCoverImage;
    }

    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public boolean isModified() {
        return modified;
    }

    String lastUndoFile(Context context, String projectName) {
        return null;
    }

    /**
     * Load movie/photo project setting (frame rate, resolution, duration, etc...) from xml format
     * @param context
     * @param projectName
     * @return true if loading success
     */
    public boolean loadProperties(Context context, String projectName)
    {
        // Set false only by the three catch blocks; a file with no Properties element still
        // returns true and leaves every field unchanged.
        boolean result = true;
        String absFile = propertiesFileFromName(context, projectName);
        XmlPullParser xmlPullParser;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(absFile);
            xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileStream, "utf-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                		String elementTagName = xmlPullParser.getName();
                		// Only attributes of a Properties element are read; unknown keys are
                		// ignored and missing ones keep their current value, so constructor
                		// defaults survive a partial file. Flags are stored as integers, with 1
                		// meaning true and any other number false.
                		if (elementTagName.equals("Properties")) {
                			for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                				String key = xmlPullParser.getAttributeName(i);
                				String value = xmlPullParser.getAttributeValue(i);
                				
                				if (key.equals("version")) {
                					// A malformed number makes parseFloat or parseInt throw
                					// NumberFormatException, which none of the catch blocks
                					// handle; it leaves the method after finally closes the
                					// stream, with earlier attributes already applied.
                					this.setVersion(Float.parseFloat(value));
                				} else if (key.equals("direction")) {
                					this.setLandscape(Integer.parseInt(value) == 1);
                				} else if (key.equals("resolution")) {
                					this.setResolution(Integer.parseInt(value));
                				} else if (key.equals("frameRate")) {
                					this.setFrameRate(Float.parseFloat(value));
                				} else if (key.equals("fixCoverImage")) {
                					this.setFixCoverImage(Integer.parseInt(value) == 1);
                				} else if (key.equals("duration")) {
                					this.setDuration(Float.parseFloat(value));
                				} else if (key.equals("imageScale")) {
                					// Clamped to the same 0.125–1.0 range the doubling and halving
                					// methods keep; for example 2.0 becomes 1.0. Each step goes
                					// through setImageScale, so Segment's static copy follows.
                					this.setImageScale(Float.parseFloat(value));
                                    if (this.imageScale > 1.0f)
                                        this.setImageScale(1.0f);
                                    if (this.imageScale < 0.125f)
                                        this.setImageScale(0.125f);
                				} else if (key.equals("edit")) {
                					this.setEdit(Integer.parseInt(value) == 1);
                				} else if (key.equals("backgroundColor")) {
                                    // Two formats are read: a brace form holding four numbers in
                                    // 0–1, taken as red, green, blue, alpha, and otherwise a
                                    // colour string for Color.parseColor, such as the "#ff000000"
                                    // saveProperties writes. An empty value leaves the colour
                                    // unchanged.
                                    if (value.length() > 0 && value.charAt(0) == '{') {
                                        Pattern pattern = Pattern.compile("\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}");
                                        Matcher matcher = pattern.matcher(value);
                                        if (matcher.matches() && matcher.groupCount() >= 4) {
                                            float red = Float.parseFloat(matcher.group(1));
                                            float green = Float.parseFloat(matcher.group(2));
                                            float blue = Float.parseFloat(matcher.group(3));
                                            float alpha = Float.parseFloat(matcher.group(4));

                                            // Each 0–1 component is scaled to 0–255 and truncated.
                                            // Example: "{{1, 0.5}, {0, 1}}" gives alpha 255, red
                                            // 255, green 127, blue 0. A brace value that does not
                                            // match the pattern is skipped.
                                            this.setBackgroundColor(Color.argb((int) (alpha * 255), (int) (red * 255),
                                                    (int) (green * 255), (int) (blue * 255)));
                                        }
                                    } else if (value.length() > 0) {
                                        this.setBackgroundColor(Color.parseColor(value));
                                    }
                				} else if (key.equals("hw")) {
                					this.setHardwareAcceleration(Integer.parseInt(value) == 1);
                				}
                			}
                		}
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (FileNotFoundException e) {
			result = false;
			Log.e(LOG_TAG, "Project properties not found");
        } catch (XmlPullParserException e) {
            result = false;
            Log.e(LOG_TAG, "Project properties parse exception: " + e.getMessage());
        } catch (IOException e) {
			e.printStackTrace();
			result = false;
			Log.e(LOG_TAG, "Project properties load exception: " + e.getMessage());
		} finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }
    
    /**
     * Load segments from xml file
     * @param context
     * @param projectName
     * @return list of Segment oject if loading success, null otherwise
     */
    public List<ArrayMap<String, Object>> loadSegments(Context context, String projectName) {
    	// Returns one attribute map per Segment element in file order, an empty list if the file
    	// has none, and null if opening or parsing throws anything.
    	List<ArrayMap<String, Object>> loadedSegments = new ArrayList<ArrayMap<String, Object>>();
    	
    	String absFile = projectFileFromName(context, projectName);
        XmlPullParser xmlPullParser;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(absFile);

            xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileStream, "utf-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementTagName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        elementTagName = xmlPullParser.getName();
                        if (elementTagName.equals("Segment")) {
                        	// Segment.loadFromXml gets the parser positioned on the Segment start
                        	// tag, and the loop resumes with next() from wherever it leaves the
                        	// parser.
                        	ArrayMap<String, Object> segmentInfo = Segment.loadFromXml(xmlPullParser);
                        	loadedSegments.add(segmentInfo);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Project segments load exception: " + e.getMessage());
            loadedSegments = null;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return loadedSegments;
    }
    
    void loadUndos(Context context, String projectName) {
    }

    public void removeAllSegments() {
        segments.clear();
        views.clear();

        this.modified = true;
    }

    public void removeSegment(Segment segment) {
        //remove segment in segments and views
        int index = 0;
        for (Segment mySegment : segments) {
            if (mySegment == segment) {
                // Finds the segment by identity and removes its view at the matching index.
                // Changing the list being iterated works only because the loop breaks right after;
                // going on would make the iterator throw ConcurrentModificationException.
                segments.remove(segment);
                views.remove(index);
                this.modified = true;
                break;  //only remove one item per request
            }
            index++;
        }
    }

    /**
     * An out-of-range index is ignored; a valid one removes from both lists and sets modified.
     */
    public void removeSegmentAtIndex(int index) {
        if (index < 0 || index >= segments.size()) {
            return;
        }

        segments.remove(index);
        views.remove(index);

        this.modified = true;
    }

    /**
     * Replaces only the segment; the view at that index is changed separately through
     * replaceSegmentViewAtIndex, and modified is not set.
     */
    void replaceSegmentAtIndex(Segment segment, int index) {
        if (index < 0 || index >= segments.size()) {
            return;
        }

        segments.set(index, segment);
    }

    /**
     * This function replaces SegmentView indicated by index with new SegmentView.
     * @param segmentView
     * @param index
     */
    public void replaceSegmentViewAtIndex(SegmentView segmentView, int index) {
        if (index < 0 || index >= views.size()) {
            return;
        }

        views.set(index, segmentView);
    }

    /**
     * Moves every segment to track 0 without reordering the list or setting modified.
     */
    public void resetAllSegmentsTrack() {
        for (Segment segment : segments) {
            segment.setTrackId(0);
        }
    }

    /**
     * Deletes the whole history folder through Util.delete before resetting the undo manager.
     */
    public void resetUndo(Context context, String projectName) {
        String absDir = projectHistoryDirectoryFromName(context, projectName);
        File dir = new File(absDir);
        Util.delete(dir);
        undoManager.resetUndo();
    }

    /**
     * Returns 1, or 0 when the file cannot be written; the failure is logged.
     */
    public int saveProperties(Context context, String projectName) {
        // Writes every setting as one attribute of a single Properties element, overwriting the
        // file; flags become 1 or 0 and floats use Float.toString, which loadProperties reads back
        // with the matching parse calls. Unlike saveSegments, it does not create the project
        // folder.
        String absFile = ProjectManager.propertiesFileFromName(context, projectName);
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fileStream = null;
        int result = 1;
        try {
            fileStream = new FileOutputStream(absFile);

            serializer.setOutput(fileStream, "utf-8");
            serializer.startDocument("utf-8", true);

            //write properties tag
            serializer.startTag(null, "Properties");
            serializer.attribute(null, "version", Float.toString(this.version));
            serializer.attribute(null, "direction", Integer.toString(this.landscape ? 1 : 0));
            serializer.attribute(null, "resolution", Integer.toString(this.resolution));
            serializer.attribute(null, "frameRate", Float.toString(this.frameRate));
            serializer.attribute(null, "duration", Float.toString(this.duration));
            serializer.attribute(null, "fixCoverImage", Integer.toString(this.fixCoverImage ? 1 : 0));
            serializer.attribute(null, "imageScale", Float.toString(this.imageScale));
            serializer.attribute(null, "edit", Integer.toString(this.edit ? 1 : 0));
            // Written as "#" plus the eight lowercase hex digits of the ARGB int; the default
            // 0xFF000000 becomes "#ff000000".
            serializer.attribute(null, "backgroundColor", String.format("#%08x", this.backgroundColor));
            serializer.attribute(null, "hw", Integer.toString(this.hardwareAcceleration ? 1 : 0));
            serializer.endTag(null, "Properties");

            serializer.endDocument();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Project properties save exception: " + e.getMessage());
            result = 0;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
    
    /**
     * Save segments to xml file
     * @param context
     * @param projectName
     * @param segmentDescription receives cause, message and dump of the failing segment if saving fails
     * @return 0 if the project directory cannot be created or the file cannot be written, 1 otherwise
     */
    public int saveSegments(Context context, String projectName, String[] segmentDescription) {
        // mkdirs also creates the Projects folder when it is missing.
        File dir = new File(ProjectManager.projectDirectoryFromName(context, projectName));
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return 0;   //create directory for project failed
        }

        //save project (segment list) to xml
        String absFile = ProjectManager.projectFileFromName(context, projectName);
        XmlSerializer serializer = Xml.newSerializer();
        FileOutputStream fileStream = null;
        // Tracks the segment being written so a failure can report its dump; a failure after the
        // loop leaves it on the last segment, and one before the first segment leaves it null, so
        // segmentDescription stays untouched.
        Segment lastSegment = null;
        int result = 1;
        try {
            fileStream = new FileOutputStream(absFile);
            serializer.setOutput(fileStream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "Project");

            for (Segment segment : segments) {
                lastSegment = segment;
                segment.saveToXml(serializer);
            }

            serializer.endTag(null, "Project");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Project segments save exception: " + e.getMessage());
            result = 0;

            // segmentDescription needs at least three slots: cause, message and dump.
            if (segmentDescription != null && lastSegment != null) {
                segmentDescription[0] = String.valueOf(e.getCause());
                segmentDescription[1] = e.getMessage();
                segmentDescription[2] = lastSegment.dump();
            }
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public Segment segmentAtIndex(int index) {
        if (index < 0 || index >= segments.size())
            return null;

        return segments.get(index);
    }

    /**
     * Returns the index of the first segment whose first or second AV id matches, or -1.
     */
    public int segmentIndexByAVId(int avId) {
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            if (segment.getAvId() == avId ||
                    segment.getAvId2() == avId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each segment's uid() must be non-null because equals is called on it; a null argument simply
     * matches nothing.
     */
    public int segmentIndexByUid(String uid) {
        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).uid().equals(uid)) {
                return i;
            }
        }

        return -1;
    }

    public int segmentNumberAtTrack(int track) {
        int count = 0;
        for (Segment segment : segments) {
            if (segment.trackId() == track)
                count++;
        }
        return count;
    }

    public SegmentView segmentViewAtIndex(int index) {
        if (index < 0 || index >= views.size())
            return null;

        return views.get(index);
    }

    /**
     * indexOf gives -1 for a segment not in the list, which segmentViewAtIndex turns into null.
     */
    public SegmentView segmentViewBySegment(Segment segment) {
        return segmentViewAtIndex(segments.indexOf(segment));
    }

    /**
     * Returns the view of the first segment on trackId whose half-open range [start, start +
     * duration) holds time. Example: start 2, duration 3 matches 2 up to just under 5, but not 5.
     * index counts every segment, not just those on the track, so it stays aligned with views.
     */
    public SegmentView segmentViewContainsTime(float time, int trackId) {
        int index = 0;

        for (Segment segment : segments) {
            if (segment.trackId() == trackId) {
                if (time >= segment.rangeStart() &&
                        time < segment.rangeStart() + segment.rangeDuration()) {
                    return views.get(index);
                }
            }
            index++;
        }

        return null;
    }
    
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    /**
     * Also passes the value to Segment's static setter; updateDuration writes the field directly
     * and skips that step.
     */
    public void setDuration(float duration) {
        this.duration = duration;
        Segment.setCurrentDuration(duration);
    }
    
    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setFixCoverImage(boolean fixCoverImage) {
        this.fixCoverImage = fixCoverImage;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }
    
    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
        Segment.setImageScale(this.imageScale);
    }
    
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
    
    /**
     * Logs only on a real change; setting true also latches everModified, which nothing in this
     * class clears.
     */
    public void setModified(boolean modified) {
        if (this.modified != modified) {
            Log.d(LOG_TAG, "modified = " + modified);
        }
        this.modified = modified;
        if (modified) {
            //even if current state is false, always set everModified to true
            everModified = true;
        }
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Also passed to Segment's static setter, as duration and image scale are.
     */
    public void setScale(float scale) {
        this.scale = scale;
        Segment.setCurrentScale(this.scale);
    }

    public void setVersion(float version) {
        this.version = version;
    }
	
    /**
     * Returns the latest end time among segments of type "MOVIE" on any track, or 0 when there are
     * none. Example: MOVIE segments 0+4 and 4+3 give 7.
     */
    public float startTimeForAddMovieSegment() {
        float max = 0.0f;
        for (Segment segment : segments) {
            if (segment.type().equals("MOVIE")) {
                float t2 = segment.rangeStart() + segment.rangeDuration();
                if (t2 > max)
                    max = t2;
            }
        }

        return max;
    }

    /**
     * Takes the newest history path from the undo manager, parses it as loadSegments does and then
     * deletes it. Returns null when there is nothing to undo or reading fails.
     */
    public List<ArrayMap<String, Object>> undo() {
        String filename = undoManager.undo();
        if (filename == null)
            return null;

        List<ArrayMap<String, Object>> loadedSegments = new ArrayList<ArrayMap<String, Object>>();
        XmlPullParser xmlPullParser;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(filename);

            xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileStream, "utf-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementTagName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        elementTagName = xmlPullParser.getName();
                        if (elementTagName.equals("Segment")) {
                            ArrayMap<String, Object> segmentInfo = Segment.loadFromXml(xmlPullParser);
                            loadedSegments.add(segmentInfo);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Project segments load exception: " + e.getMessage());
            loadedSegments = null;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the stream is closed, and also when loading failed.
        new File(filename).delete();

        return loadedSegments;
    }

    /**
     * Sets duration to the greatest end time over all segments with positive duration, on any
     * track. Example: 0+5 and 3+4 give 7, and a segment at 10 with duration 0 is ignored. The
     * field is set directly, so Segment's static duration is not updated and modified stays as it
     * was.
     */
    public void updateDuration() {
        float max = 0.0f;
        for (Segment segment : segments) {
            if (segment.rangeStart() + segment.rangeDuration() > max &&
                    segment.rangeDuration() > 0)
                max = segment.rangeStart() + segment.rangeDuration();
        }

        this.duration = max;
    }
}
