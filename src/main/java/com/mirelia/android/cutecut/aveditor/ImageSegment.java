/*
 * Represents an image file as a timeline segment: it keeps the file path in the segment's
 * properties, loads a height-matched thumbnail and the full image size on a shared background
 * pool, and tiles that thumbnail across the timeline strip. The public constructors set up the
 * properties and then submit _loadAsset, so smallImage and imageSize stay null until the load
 * finishes, and frontCoverImageAvailable and ready report that. A decoded Movie is cached in one
 * field that getBitmapAtTime and isAnimatable both fill and read, so either can be called first.
 * image decodes a separate preview capped near 640 pixels high, and saveBitmap writes PNG files
 * into the project directory.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageSegment extends  LayerSegment {

    private static final String LOG_TAG = "CC-ImageSegment";

    public static final String IMAGE_SEGMENT_TYPE_VALUE = "IMAGE";

    public static final String IMAGE_SEGMENT_FILE_KEY = "File";

    /**
     * Decoded Movie cached by whichever of getBitmapAtTime or isAnimatable runs first; it stays
     * null when decoding fails or isAnimatable rejects the file.
     */
    private Movie movie;
    private boolean timeStampGenerated;
    /**
     * Thumbnail built by _loadAsset, already rotated by the orientation adjustment; null until
     * loading succeeds.
     */
    protected Bitmap smallImage;
    /**
     * Size of the full image in display orientation, with width and height swapped when the
     * orientation adjustment rotated the thumbnail; null until loading succeeds.
     */
    protected Util.Size imageSize;
    /**
     * Rects and paint are created once and reused by every drawFrontCoverImage call.
     */
    private Rect drawSrcRect;
    private Rect drawDstRect;
    private Paint imagePaint;


    public ImageSegment(String file, float start, float duration,
                        SegmentListener listener, UserHabits habits) {
        super(listener);

        // setFile needs the listener for the project directory, so it can only run after
        // super(listener) has stored it.
        setFile(file);
        setType(IMAGE_SEGMENT_TYPE_VALUE);
        setRangeStart(start);
        setRangeDuration(duration);
        timeStampGenerated = false;
        generateTimeStamp();

        // Habits are applied after the range is set, so they can read or override it.
        if (habits != null)
            habits.applyHabitsToImageSegment(this);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        // Loading runs off the calling thread; callers must not expect smallImage or imageSize to
        // be set when the constructor returns.
        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    public ImageSegment(ArrayMap<String, Object> properties, SegmentListener listener, boolean newAdded) {
        super(properties, listener);
        setNewlyAdded(newAdded);
        timeStampGenerated = false;
        timeStamp();

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    public ImageSegment(ImageSegment imageSegment, String file, float start, SegmentListener listener){
        super(imageSegment, start, listener);

        setFile(file);
        setType(IMAGE_SEGMENT_TYPE_VALUE);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Unlike the public constructors, this one sets no file and starts no asset loading.
     */
    ImageSegment(SegmentListener listener){
        super(listener);
        setType(IMAGE_SEGMENT_TYPE_VALUE);

        drawSrcRect = new Rect();
        drawDstRect = new Rect();
        imagePaint = new Paint();
    }

    @Override
    public LayerProperties defaultLayerPropertiesWithDestinationSize(Util.Size size) {

        LayerProperties properties = new LayerProperties();
        if (imageSize != null) {
            // Takes the smaller of the width and height ratios so the whole image fits inside the
            // destination while keeping its aspect ratio, centred; with no loaded size the
            // properties keep their defaults.
            properties.xscale = Math.min(size.width / imageSize.width, size.height / imageSize.height);
            properties.yscale = properties.xscale;
            properties.position = new Util.Point(size.width / 2.0f, size.height / 2.0f);
        }
        return properties;
    }

    @Override
    public void drawFrontCoverImage(Canvas c, RectF rect, int alpha, float factor) {

        float w, tileHeight;

        // A failed load is drawn as error text instead of the thumbnail, and this takes priority
        // over the disabled state.
        if (getFail() != SEGMENT_FAIL_REASON_NONE) {
            String errorString;
            if (getFail() == SEGMENT_FAIL_REASON_NOT_FOUND) {
                errorString = listener.segmentGetNotFoundText(this);
            } else {
                errorString = listener.segmentGetLoadErrorText(this);
            }
            drawErrorFrontCoverImage(c, rect, errorString);
            return;
        }

        if (isDisabled())
            return;

        if (smallImage != null) {
            drawSrcRect.set(0, 0, smallImage.getWidth(), smallImage.getHeight());

            // tile the thumbnail horizontally across the rect, scaled to its height
            tileHeight = rect.bottom - rect.top;
            // Each tile keeps the thumbnail's aspect ratio at the rect's height: a 120x80
            // thumbnail in a 60-high rect gives tiles 90 wide.
            w = smallImage.getWidth() * tileHeight / smallImage.getHeight();
            drawDstRect.left = (int) rect.left;
            drawDstRect.top = (int) rect.top;
            drawDstRect.right = drawDstRect.left + (int) w;
            drawDstRect.bottom = drawDstRect.top + (int) tileHeight;

            imagePaint.setAlpha(alpha);

            // The do-while draws at least one tile and stops once a tile starts at or past
            // rect.right, so the last tile may extend beyond the rect; with rect.left 0 and right
            // 200, tiles start at 0, 90 and 180.
            do {
                c.drawBitmap(smallImage, drawSrcRect, drawDstRect, imagePaint);
                drawDstRect.left = drawDstRect.right;
                drawDstRect.right = drawDstRect.left + (int) w;
            } while (drawDstRect.left < rect.right);
        }
    }

    /**
     * Returns null when no file is set. A stored path not starting with '/' is joined to the
     * project directory.
     */
    public String file (){
        Object f = properties.get(IMAGE_SEGMENT_FILE_KEY);
        if (f == null) {
            return null;
        } else {
            String ff = (String)f;
            // relative paths are relative to the project directory
            if (!ff.startsWith("/")) {
                String s = listener.segmentGetProjectDirectory(this);
                return s + "/" + ff;
            } else
                return ff;
        }
    }

    @Override
    public boolean frontCoverImageAvailable() {
        // Also true on failure or when disabled, because drawFrontCoverImage then has something to
        // draw (error text or nothing) without waiting for the thumbnail.
        return smallImage != null || getFail() != SEGMENT_FAIL_REASON_NONE || isDisabled();
    }

    /**
     * Renders the frame at the given time into a new ARGB_8888 bitmap and returns its raw pixels,
     * 4 bytes per pixel; bitmapSize, when given, receives width and height in slots 0 and 1, and
     * the result is null when no Movie could be decoded.
     */
    public byte[] getBitmapAtTime(int timeInMillis, int width, int height, int[] bitmapSize) {

        byte[] pixels = null;

        if (movie == null) {
            File assetFile = new File(file());
            if (assetFile.exists()) {
                movie = Movie.decodeFile(file());
            }
        }

        if (movie != null) {
            Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(),
                    Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawARGB(0, 0, 0, 0);
                // The time wraps around the movie duration, so any time past the end loops back to
                // an earlier frame. A still image decodes with duration 0 and shows its one frame.
                movie.setTime(movie.duration() > 0 ? timeInMillis % movie.duration() : 0);
                movie.draw(canvas, 0, 0);
                pixels = new byte[bitmap.getByteCount()];
                if (pixels != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(pixels);
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    if (bitmapSize != null) {
                        bitmapSize[0] = bitmap.getWidth();
                        bitmapSize[1] = bitmap.getHeight();
                    }
                }
                // The pixels are already copied into the array, so the bitmap can be freed here.
                bitmap.recycle();
            }
        }
        return pixels;
    }

    /**
     * Decodes a preview version of the file with orientation applied, or returns null when the
     * file is missing or cannot be decoded.
     */
    public Bitmap image() {

        Bitmap bitmap = null;
        File f = new File(file());

        if (f.exists()) {

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file(), option);

            int resampleRatio = 1;
            int originalH = option.outHeight;
            float target = 640;

            if (originalH > target) {
                // The ratio is truncated: a 1500-pixel-high image gives 1500 / 640 = 2.34, so
                // sample size 2 and a result about 750 high, not below 640.
                resampleRatio = (int)(originalH / target);
            }

            option.inSampleSize = resampleRatio;
            option.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file(), option);
            if (bitmap != null) {
                return Util.getOrientationAdjustedBitmap(file(), bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Returns true whenever a Movie is already cached. Otherwise only a .gif/.GIF file that decodes
     * with a positive duration counts, and that Movie is kept.
     */
    public boolean isAnimatable()
    {
        boolean isAnimatable = true;

        if (movie == null) {
            String ext = Util.getExtFromFile(file());
            if (ext.equals(".gif") || ext.equals(".GIF")) {
                File assetFile = new File(file());
                if (assetFile.exists()) {
                    movie = Movie.decodeFile(file());
                    if (movie == null || movie.duration() <= 0) {
                        movie = null;
                        isAnimatable = false;
                    }
                } else {
                    isAnimatable = false;
                }
            } else {
                isAnimatable = false;
            }
        }
        return isAnimatable;
    }

    /**
     * Runs on the asset pool: reads the bounds, decodes a thumbnail sampled down toward
     * segmentHeight, applies orientation and records the full size and fail reason.
     */
    protected void _loadAsset() {

        setState(SEGMENT_STATE_LOADING);

        File f = new File(file());
        if (f.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file(), options);

            int sampleRatio = 1;
            int imageW = options.outWidth;
            int imageH = options.outHeight;

            // downsample so the thumbnail roughly matches the segment height
            if (imageH > segmentHeight()) {
                // For a 3000-pixel-high image and a 100-pixel segment height the sample size is
                // 30.
                sampleRatio = (int) (imageH / segmentHeight());
            }

            options.inSampleSize = sampleRatio;
            options.inJustDecodeBounds = false;

            smallImage = BitmapFactory.decodeFile(file(), options);

            if (smallImage != null) {

                int w = smallImage.getWidth();

                smallImage = Util.getOrientationAdjustedBitmap(file(), smallImage);
                // A width change means the orientation adjustment rotated the bitmap by 90
                // degrees, so the bounds read from the file are swapped to match the displayed
                // image.
                if (w == smallImage.getWidth()) {
                    imageSize = new Util.Size(imageW, imageH);
                } else {
                    imageSize = new Util.Size(imageH, imageW);
                }

                Log.d(LOG_TAG, "Small image size: （" + smallImage.getWidth() + "," + smallImage.getHeight() + ")");
            }
            setFail(smallImage != null ? SEGMENT_FAIL_REASON_NONE : SEGMENT_FAIL_REASON_GENERAL);
        } else {
            setFail(SEGMENT_FAIL_REASON_NOT_FOUND);
        }

        // The state means loading has finished, not that it worked; the fail reason set above
        // tells which.
        setState(SEGMENT_STATE_LOAD_ASSET_OK);
    }

    @Override
    String lastPathComponentOfAsset() {

        String path = (String) properties.get(IMAGE_SEGMENT_FILE_KEY);
        String lastPath;

        if (path != null) {
            if (path.length() > 0) {
                if (path.indexOf('/') == -1) {
                    lastPath = path;
                } else {
                    File f = new File(path);
                    lastPath = f.getName();
                }
            } else {
                lastPath = null;
            }
        } else {
            lastPath = null;
        }
        return lastPath;
    }

    public Util.Size originalImageSize() {
        return imageSize;
    }

    @Override
    public boolean ready() {
        return frontCoverImageAvailable();
    }

    /**
     * Overwrites any existing file at subpath under the project directory with a PNG of output;
     * PNG is lossless, so the quality value 90 has no effect.
     */
    public void saveBitmap(Bitmap output, String subpath) {

        File copyFile = new File(listener.segmentGetProjectDirectory(this), subpath);
        if (copyFile.exists())
            copyFile.delete();
        try {
            FileOutputStream fos = new FileOutputStream(copyFile);
            try {
                output.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            // Errors are only printed; the caller gets no sign that the file was not written.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setFile(String newFile)
    {
        String projectDir = listener.segmentGetProjectDirectory(this);
        String newFilePath;
        // store paths inside the project directory relative to it
        if (newFile.indexOf(projectDir + "/") == 0) {
            // With project directory "/p", "/p/img/a.png" is stored as "img/a.png", which file()
            // turns back into the full path; paths outside the directory stay absolute.
            newFilePath = newFile.substring(projectDir.length() + 1);
        }
        else
            newFilePath = newFile;

        properties.put(IMAGE_SEGMENT_FILE_KEY, newFilePath);
    }

    @Override
    double timeStamp() {
        double ts = super.timeStamp();
        // Zero means no stored timestamp, so the file's modification time in milliseconds is used
        // and written into the properties as a string; a missing file leaves the result 0.
        if (ts == 0) {
            File file = new File(file());
            if (file.exists()) {
                ts = file.lastModified();
                properties.put(SEGMENT_TIMESTAMP_KEY, Double.toString(ts));
                timeStampGenerated = true;
            }
        }

        return ts;
    }

    @Override
    public boolean timeStampGenerated()
    {
        return timeStampGenerated;
    }

}
