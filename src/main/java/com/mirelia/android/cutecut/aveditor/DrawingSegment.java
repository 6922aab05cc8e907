/*
 * An image segment whose picture is a drawing stored as a numbered PNG in the project directory.
 * setDrawingImage writes each new bitmap to a fresh file and deletes the previous one. It then
 * records the size under "DrawSize" in the properties map and rescales any cached small image. The
 * blank-canvas constructor creates a transparent bitmap, applies user habits, then loads the asset
 * on the shared pool.
 */
package com.mirelia.android.cutecut.aveditor;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;

import com.mirelia.android.cutecut.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingSegment extends ImageSegment {
    public static final String DRAWING_SEGMENT_TYPE_VALUE = "DRAWING";
    private static final String DRAWING_SEGMENT_IMAGE_SIZE_KEY = "DrawSize";

 /*
     * Constructors
     */
    DrawingSegment(Segment.SegmentListener _listener) {
        super(_listener);
        this.setType(DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE);
    }

    /**
     * Constructor to create a segment from another drawing segment.
     */
    public DrawingSegment(DrawingSegment source, String filePathName, float start, Segment.SegmentListener listener) {
        super(source, filePathName, start, listener);
        this.setType(DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE);
    }

    /**
     * Constructor to create a new image segment for drawing.
     */
    public DrawingSegment(Util.Size imageSize, float rangeStart, float rangeDuration, Segment.SegmentListener segmentListener, UserHabits userHabits) {
        super(segmentListener);
        setType(DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE);
        setRangeStart(rangeStart);
        setRangeDuration(rangeDuration);
        this.imageSize = imageSize;
        setImageSize(imageSize);

        // ARGB_8888 bitmaps start fully transparent, giving a blank canvas.
        setDrawingImage(_createEmptyImageWithSize(imageSize));

        generateTimeStamp();
        if (userHabits != null) {
            userHabits.applyHabitsToDrawingSegment(this);
        }

        AssetLoadingThreadPool.sharedExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                _loadAsset();
            }
        });
    }

    /**
     * Constructor to create a drawing segment from an existing image file.
     */
    public DrawingSegment(String filePathName, float rangeStart, float rangeDuration, Segment.SegmentListener segmentListener, UserHabits userHabits) {
        super(filePathName, rangeStart, rangeDuration, segmentListener, userHabits);
        setType(DrawingSegment.DRAWING_SEGMENT_TYPE_VALUE);
    }

    /**
     * Constructor to create a segment from its stored properties.
     */
    public DrawingSegment(ArrayMap<String, Object> source, Segment.SegmentListener listener, boolean newlyAdded) {
        super(source, listener, newlyAdded);
    }

    /**
     * Returns the first unused drawing image file path in the given folder.
     */
    public static String nextSavedFile(String folderName) {
        int num = 1;
        while (true) {
            String fileName = String.format("drawingImage-%d.png", num++);
            File file = new File(folderName, fileName);
            if (!file.exists()) {
                return file.getAbsolutePath();
            }
        }
    }
 /*
     * Public Methods
     */

    /**
     * Return this for drawing image.
     */
    public Bitmap fileImage() {
        return image();
    }

    /**
     * The old file is deleted before a name is chosen, so the freed number can be reused:
     * replacing drawingImage-1.png writes a new drawingImage-1.png. A write failure is only
     * printed, and the size and small image are still updated.
     */
    public void setDrawingImage(Bitmap image) {
        if (file() != null) {
            File oldFile = new File(file());
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
        String fn = nextSavedFile(listener.segmentGetProjectDirectory(this));
        setFile(fn);
        try {
            FileOutputStream out = new FileOutputStream(new File(fn));
            try {
                if (image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        imageSize = new Util.Size(image.getWidth(), image.getHeight());
        setImageSize(imageSize);

        // The small image is rebuilt only if one already exists, keeping its previous dimensions
        // and scaling without filtering.
        if (smallImage != null) {
            int width = smallImage.getWidth();
            int height = smallImage.getHeight();
            smallImage.recycle();
            smallImage = null;
            smallImage = Bitmap.createScaledBitmap(image, width, height, false);
        }
    }

    void resetDrawingImage() {

    }

    @Override
    public boolean isAnimatable() {
        // A drawing segment is not animatable.
        return false;
    }

    /*
     * Private Methods
     */
    Bitmap _createEmptyImageWithSize(Util.Size size) {
        // Fractional sizes are truncated toward zero.
        return Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
    }

    void setImageSize(Util.Size size) {
        // Stored as the size's string form; imageSize() parses it back and returns a default Size
        // when the key is absent.
        properties.put(DRAWING_SEGMENT_IMAGE_SIZE_KEY, size.toString());
    }

    Util.Size imageSize() {
        String sizeStr = (String)properties.get(DRAWING_SEGMENT_IMAGE_SIZE_KEY);
        if (sizeStr == null) {
            return new Util.Size();
        }
        return new Util.Size(sizeStr);
    }


}
