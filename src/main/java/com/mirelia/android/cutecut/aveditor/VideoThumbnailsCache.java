/*
 * Holds up to 16 thumbnail bitmaps per video path in memory, backed by JPEG files in a per-video
 * directory named by Util.stringToMD5 of the path under an external-cache "Thumbnails" folder. The
 * outer methods lock the cache and find or create the path's VideoThumbnails entry, and each entry
 * guards its bitmap array with its own lock. A read of an empty slot decodes that slot's JPEG if
 * it exists and keeps the result. saveToDisk writes only slots that hold a bitmap but have no file
 * yet.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoThumbnailsCache {
    /**
     * Slot count per video; put ignores indices outside 0..15, and reads of them return null.
     */
    public static final int VIDEO_THUMBNAIL_MAX_NUMBER = 16;

    private ArrayMap<String, VideoThumbnails> items;
    private File cacheRootDir;
    private boolean ready;

    public VideoThumbnailsCache(Context context) {
        items = new ArrayMap<>();
        // Cache files are in /Android/data/[theApp]/cache/Thumbnails/
        cacheRootDir = new File(context.getExternalCacheDir(), "Thumbnails");
        ready = cacheRootDir.mkdirs();
    }

    /**
     * Returns null for an index out of range, or when the slot is empty and no file exists or
     * decoding fails.
     */
    public synchronized Bitmap getThumbnail(String filePath, int index) {
        VideoThumbnails t = thumbnailsForFile(filePath);
        return t.thumbnailAtIndex(index);
    }

    /**
     * Either 16 or 0, depending only on whether slot 0 is in memory.
     */
    public synchronized int getThumbnailCount(String filePath) {
        VideoThumbnails t = thumbnailsForFile(filePath);
        return t.thumbnailCount();
    }

    public synchronized VideoThumbnails getThumbnails(String filePath) {
        return thumbnailsForFile(filePath);
    }

    public synchronized void putThumbnail(String filePath, Bitmap image, int index) {
        VideoThumbnails t = thumbnailsForFile(filePath);
        t.putThumbnailForIndex(image, index);
    }

    /**
     * Each entry writes its own files while holding its own image lock; the map is walked under
     * the cache's lock, as the lookups that add to it hold it.
     */
    public synchronized void saveToDisk() {
        for (int i = 0; i < items.size(); ++i) {
            VideoThumbnails t = items.valueAt(i);
            t.saveToDisk();
        }
    }


    /**
     * Reading slot 0 also loads it from disk when its file exists, so after a true result
     * thumbnailCount reports 16.
     */
    public synchronized boolean thumbnailsExist(String filePath) {
        VideoThumbnails t = thumbnailsForFile(filePath);
        return t.thumbnailAtIndex(0) != null;
    }

    /**
     * Takes no lock itself; every caller here holds the cache's lock. Any lookup adds an entry,
     * even for a path with no thumbnails, so the map grows with each distinct path queried.
     */
    VideoThumbnails thumbnailsForFile(String filePath) {
        VideoThumbnails t = items.get(filePath);
        if (t == null) {
            t = new VideoThumbnails(filePath, cacheRootDir);
            items.put(filePath, t);
        }
        return t;
    }


    public class VideoThumbnails {
        private Object imagesSyncObject = new Object();
        String hash;
        File cacheDir; // Full directory name of where image files of this video is stored
        Bitmap[] images;

        /**
         * The hash is computed once and names this video's directory under the cache root.
         */
        VideoThumbnails(String filePath, File cacheRootDir) {
            hash = Util.stringToMD5(filePath);
            cacheDir = cacheDir(cacheRootDir);
            images = new Bitmap[VIDEO_THUMBNAIL_MAX_NUMBER];
        }

        /**
         * Returns null when the directory neither exists nor can be created.
         */
        File cacheDir(File cacheRootDir) {
            // Ensure cache directory is available
            File dir = new File(cacheRootDir, hash);
            return (dir.exists() || dir.mkdir()) ? dir : null;
        }

        void putThumbnailForIndex(Bitmap image, int index) {
            synchronized (imagesSyncObject) {
                // A null image or an out-of-range index is dropped silently; otherwise it replaces
                // whatever the slot held.
                if (index >= 0 && index < images.length && image != null) {
                    images[index] = image;
                }
            }
        }

        /**
         * A file that already exists is never overwritten, so a slot replaced after its file was
         * written keeps the older image on disk.
         */
        void saveToDisk() {
            synchronized (imagesSyncObject) {
                for (int i = 0; i < images.length; ++i) {
                    Bitmap bm = images[i];
                    String fileName = thumbnailFileAtIndex(i);
                    File f = new File(fileName);
                    if (bm != null && !f.exists()) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(f);
                            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A partial file would never be rewritten, so it goes.
                            f.delete();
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
                }
            }
        }

        Bitmap thumbnailAtIndex(int index) {
            synchronized (imagesSyncObject) {
                Bitmap bm = null;
                if (index >= 0 && index < images.length) {
                    bm = images[index];
                    // Thumbnails are not in memory
                    if (bm == null) {
                        File cacheFile = new File(thumbnailFileAtIndex(index));
                        if (cacheFile.exists()) { // cache file available
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // RGB_565 decodes at 2 bytes per pixel without alpha. The result is
                            // stored in the slot so later reads skip the disk.
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            bm = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opt);
                            if (bm != null) images[index] = bm;
                        }
                    }
                }
                return bm;
            }
        }

        int thumbnailCount() {
            // Thumbnails are stored on disk, but only counted once the first one is in memory
            synchronized (imagesSyncObject) {
                return (images[0] != null) ? images.length : 0;
            }
        }

        String thumbnailFileAtIndex(int idx) {
            // Example: index 3 gives "<cacheDir>/03.jpg"; two digits cover every index from 0 to
            // 15.
            return String.format("%s/%02d.jpg", cacheDir, idx);
        }
    }
}
