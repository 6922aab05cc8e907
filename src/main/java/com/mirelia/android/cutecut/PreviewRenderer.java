/*
 * Turns the project's segments into one picture on a Canvas for a given time. drawFrameAtTime
 * walks the segments in list order and skips those not showing. For each remaining segment it asks
 * defaultSize for its fitted size, _pictureAtTime for its bitmap, and layerPropertiesAtTime and
 * _transitionAtTime for its placement and crop, then draws the bitmap through one Matrix. Image
 * and text bitmaps are kept per segment in a weak map, tagged with a key of what made them, and
 * reused until that key changes; GIF frames are made anew on every call, and movie frames come
 * from the thumbnails cache. One Paint is shared by every layer, so each draw sets its alpha
 * first.
 */
package com.mirelia.android.cutecut;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import com.mirelia.android.cutecut.aveditor.ImageSegment;
import com.mirelia.android.cutecut.aveditor.LayerProperties;
import com.mirelia.android.cutecut.aveditor.MovieSegment;
import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.aveditor.Segment;
import com.mirelia.android.cutecut.aveditor.TextSegment;
import com.mirelia.android.cutecut.aveditor.VideoThumbnailsCache;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the missing native renderer, which composed the project's frames from the
 * segments' pixels (the byte[]/int[] and AV-id calls of the code). It draws one frame with
 * android.graphics.Canvas: the project's background colour, then each visible layer segment at
 * that time in track order, from its own picture at that time, placed by its own LayerProperties
 * (position, scale, rotations, transparency, anchor point) over its default fit, and cut to its
 * crop. Inside a transition the properties go linearly from its begin to its end. Colour
 * adjustments, corners, borders, shadows and easing curves are not drawn.
 *
 * A layer's position is where the centre of its unscaled, unturned content lies; its anchor point
 * is the pivot of its scale and rotations, as ResizableView places it.
 */
public class PreviewRenderer {

    /**
     * Source of the segments, resolution, orientation and background colour, read again on every
     * frame.
     */
    private ProjectManager projectManager;
    /**
     * Gives the movie frames: a movie shows as its stored thumbnail nearest the time.
     */
    private VideoThumbnailsCache thumbnailsCache;
    /**
     * Shared by all layers and reused across frames; only its alpha changes, and it is set anew
     * before each bitmap is drawn.
     */
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * The last picture made for each image or text segment, with what it was made from.
     */
    private final Map<Segment, Pair<String, Bitmap>> pictures = new WeakHashMap<>();

    public PreviewRenderer(ProjectManager projectManager, VideoThumbnailsCache thumbnailsCache) {
        this.projectManager = projectManager;
        this.thumbnailsCache = thumbnailsCache;
    }

    /**
     * The frame size of the project's resolution, as TextSegment reads it: 0 SD 640x480, 1 HD
     * 1280x720, 2 square 640x640; portrait swaps the sides.
     */
    public Util.Size frameSize() {
        int resolution = projectManager.getResolution();
        Util.Size size = resolution == 2 ? new Util.Size(640, 640)
                : resolution == 1 ? new Util.Size(1280, 720) : new Util.Size(640, 480);
        // Portrait swaps the sides, so HD gives 720x1280, while square stays 640x640 either way.
        return projectManager.isLandscape() ? size : new Util.Size(size.height, size.width);
    }

    /**
     * Draws the frame at the time in frame coordinates (0, 0 to frameSize()).
     */
    public void drawFrameAtTime(Canvas canvas, float time) {
        // Read once per frame and passed down, since the default fit, the layer properties and the
        // text size all depend on it.
        Util.Size frameSize = frameSize();
        // Fills the whole canvas; PreviewView clips to the frame, so the colour does not spill
        // into its margins.
        canvas.drawColor(projectManager.getBackgroundColor());

        // Later segments in the list draw over earlier ones.
        for (Segment segment : projectManager.getSegments()) {
            // A segment shows over a half-open range: one starting at 2 with duration 3 shows for
            // 2 ≤ time < 5 and is no longer drawn at 5. Audio, disabled and failed segments draw
            // nothing.
            if (!segment.isVisual() || segment.isDisabled() || segment.getFail() != 0
                    || time < segment.rangeStart() || time >= segment.rangeStart() + segment.rangeDuration()) {
                continue;
            }
            // Without a size there is no place to draw, so the layer is skipped for this frame
            // rather than drawn at a guessed size.
            Util.Size defaultSize = defaultSize(segment, frameSize);
            if (defaultSize == null) {
                continue;
            }
            // Null for an unreadable image, a GIF frame that gives no pixels, a movie without
            // thumbnails, or a kind with no picture.
            Bitmap picture = _pictureAtTime(segment, time, defaultSize, frameSize);
            if (picture == null) {
                continue;
            }

            // One-element out parameter; it stays 0 when no transition has begun.
            float[] progress = new float[1];
            // layerPropertiesAtTime makes the same lookup, so the layer and its crop always follow
            // the same transition and progress.
            int transitionId = _transitionAtTime(segment, time, progress);
            LayerProperties layer = layerPropertiesAtTime(segment, time, frameSize);
            // Crop corners are fractions of the picture, 0 to 1, and move linearly inside a
            // transition like the other properties.
            Util.Point cropTopLeft = transitionId == 0 ? segment.cropTopLeft()
                    : _interpolate(segment.transitionCropTopLeft(transitionId, true), segment.transitionCropTopLeft(transitionId, false), progress[0]);
            Util.Point cropBottomRight = transitionId == 0 ? segment.cropBottomRight()
                    : _interpolate(segment.transitionCropBottomRight(transitionId, true), segment.transitionCropBottomRight(transitionId, false), progress[0]);

            // The picture fills the default size; the anchor is the pivot of the layer's scale and
            // rotations. A half turn about X or Y shows as a flip.
            float anchorX = defaultSize.width * layer.anchorPoint.x;
            float anchorY = defaultSize.height * layer.anchorPoint.y;
            Matrix matrix = new Matrix();
            // Example: a 400x300 default size with anchor (0.5, 0.5) puts the pivot at (200, 150),
            // and the last translation becomes position + 200 − 200, so the centre sits on
            // position. With anchor (0, 0) the pivot is the top-left and the last translation is
            // position − (200, 150), so the unscaled centre still lands on position.
            matrix.setTranslate(-anchorX, -anchorY);
            // Turning about Y narrows the width by its cosine, and turning about X the height. π
            // gives −1, a mirror; π/2 gives 0, which draws nothing. Scale and rotation act about
            // the pivot only because the translation to it comes first.
            matrix.postScale(layer.xscale * (float) Math.cos(layer.yrotation), layer.yscale * (float) Math.cos(layer.xrotation));
            matrix.postRotate((float) Math.toDegrees(layer.zrotation));
            matrix.postTranslate(layer.position.x + anchorX - defaultSize.width / 2, layer.position.y + anchorY - defaultSize.height / 2);

            // The crop keeps its own part of the picture in its place.
            Rect source = new Rect((int) (cropTopLeft.x * picture.getWidth()), (int) (cropTopLeft.y * picture.getHeight()),
                    (int) (cropBottomRight.x * picture.getWidth()), (int) (cropBottomRight.y * picture.getHeight()));
            // Source and destination use the same fractions, so the kept part lands where it was
            // in the uncropped layer. Crop (0.1, 0.2) to (0.9, 1) on a 1000x500 picture with a
            // 400x300 default size maps source (100, 100, 900, 500) to destination (40, 60, 360,
            // 300).
            RectF destination = new RectF(cropTopLeft.x * defaultSize.width, cropTopLeft.y * defaultSize.height,
                    cropBottomRight.x * defaultSize.width, cropBottomRight.y * defaultSize.height);

            // Transparency 0 draws opaque and 1 invisible; 0.25 gives alpha (int) 191.25 = 191.
            paint.setAlpha((int) (0xFF * (1 - layer.transparency)));
            // Save and restore keep one layer's matrix from reaching the next layer or the scale
            // the caller set.
            canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(picture, source, destination, paint);
            canvas.restore();
        }
    }

    /**
     * The size in frame pixels of the segment's content at its default fit, before the layer's own
     * scale; null while the asset's size is not known. A text's content is its box.
     */
    public Util.Size defaultSize(Segment segment, Util.Size frameSize) {
        // A text has no asset of its own, so its box is the frame size scaled by its default fit.
        Util.Size assetSize = segment instanceof ImageSegment ? ((ImageSegment) segment).originalImageSize()
                : segment instanceof MovieSegment ? ((MovieSegment) segment).videoSize()
                : segment instanceof TextSegment ? frameSize : null;
        // An unknown, zero or negative size gives null, and drawFrameAtTime skips the layer.
        if (assetSize == null || assetSize.width <= 0 || assetSize.height <= 0) {
            return null;
        }
        LayerProperties fit = segment.defaultLayerPropertiesWithDestinationSize(frameSize);
        // Only the fit's scales are used: a 1920x1080 image whose fit scales by 0.5 gives 960x540.
        return new Util.Size(assetSize.width * fit.xscale, assetSize.height * fit.yscale);
    }

    /**
     * The segment's own LayerProperties before its first transition; inside a transition, its
     * begin going to its end; after it, its end until the next one begins.
     */
    public LayerProperties layerPropertiesAtTime(Segment segment, float time, Util.Size frameSize) {
        float[] progress = new float[1];
        int transitionId = _transitionAtTime(segment, time, progress);
        // Before the first transition the segment's own values hold.
        if (transitionId == 0) {
            return segment.layerPropertiesWithDestinationSize(frameSize);
        }
        LayerProperties begin = segment.transitionLayerProperties(transitionId, true, frameSize);
        LayerProperties end = segment.transitionLayerProperties(transitionId, false, frameSize);
        // Progress is linear in time; the transition's easing function plays no part here.
        float p = progress[0];
        LayerProperties result = new LayerProperties();
        result.position = _interpolate(begin.position, end.position, p);
        result.anchorPoint = _interpolate(begin.anchorPoint, end.anchorPoint, p);
        // Each number moves linearly: xscale 1 to 2 at p 0.25 gives 1.25. Rotations move as plain
        // numbers too, so 0 to 2π makes one full turn.
        result.xscale = begin.xscale + (end.xscale - begin.xscale) * p;
        result.yscale = begin.yscale + (end.yscale - begin.yscale) * p;
        result.zrotation = begin.zrotation + (end.zrotation - begin.zrotation) * p;
        result.xrotation = begin.xrotation + (end.xrotation - begin.xrotation) * p;
        result.yrotation = begin.yrotation + (end.yrotation - begin.yrotation) * p;
        result.transparency = begin.transparency + (end.transparency - begin.transparency) * p;
        return result;
    }

    /**
     * The image segment's whole picture (a drawing's too), decoded again when its file changes or
     * is rewritten; null when it cannot be read.
     */
    public Bitmap image(ImageSegment segment) {
        File source = new File(segment.file());
        // Rewriting the file changes its date or length and so the key; the same path, date and
        // length reuse the bitmap.
        String file = source.getPath() + "@" + source.lastModified() + "," + source.length();
        Pair<String, Bitmap> picture = pictures.get(segment);
        if (picture == null || !picture.first.equals(file)) {
            // A null result is kept as well, so an unreadable file is not read again until its
            // date or length changes.
            picture = new Pair<>(file, segment.image());
            pictures.put(segment, picture);
        }
        return picture.second;
    }

    /**
     * The id of the last transition begun by the time, or 0 before the first; progress[0] is how
     * far it has gone, 1 once it has ended.
     */
    int _transitionAtTime(Segment segment, float time, float[] progress) {
        // Transition starts are measured from the segment's start.
        float segmentTime = time - segment.rangeStart();
        int result = 0;
        // Transitions must come in order of start: the loop stops at the first one that starts
        // after the time. Each earlier one replaces the result, so after a transition ends its end
        // values hold until the next one begins.
        for (int i = 0; i < segment.transitionCount(); i++) {
            int transitionId = segment.transitionIdAtIndex(i);
            float start = segment.transitionStart(transitionId);
            if (segmentTime < start) {
                break;
            }
            float duration = segment.transitionDuration(transitionId);
            // Start 1, duration 2: at 1.5 progress is 0.25, and at 3 or later it is 1. A zero
            // duration gives 1 at once, with no division.
            progress[0] = segmentTime < start + duration ? (segmentTime - start) / duration : 1;
            result = transitionId;
        }
        return result;
    }

    /**
     * Progress 0 gives begin, 1 gives end, 0.5 the midpoint.
     */
    Util.Point _interpolate(Util.Point begin, Util.Point end, float progress) {
        return new Util.Point(begin.x + (end.x - begin.x) * progress, begin.y + (end.y - begin.y) * progress);
    }

    /**
     * An image's picture (a GIF's frame at the time), a movie's thumbnail nearest the time in its
     * source, or a text drawn in its box.
     */
    Bitmap _pictureAtTime(Segment segment, float time, Util.Size defaultSize, Util.Size frameSize) {
        if (segment instanceof ImageSegment) {
            ImageSegment image = (ImageSegment) segment;
            // Animated frames are made on every call and never kept in pictures.
            if (image.isAnimatable()) {
                int[] size = new int[2];
                // Time since the segment's start in milliseconds, so 2.5 s gives 2500; size comes
                // back filled with the frame's width and height.
                byte[] pixels = image.getBitmapAtTime((int) ((time - segment.rangeStart()) * 1000), 0, 0, size);
                if (pixels == null) {
                    return null;
                }
                // The bitmap takes the size the segment reported for its pixels.
                Bitmap frame = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                frame.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
                return frame;
            }
            return image(image);
        } else if (segment instanceof MovieSegment) {
            MovieSegment movie = (MovieSegment) segment;
            // Slot 0 is read from disk first, so the count is known.
            thumbnailsCache.thumbnailsExist(movie.file());
            int count = thumbnailsCache.getThumbnailCount(movie.file());
            // Source length the movie's thumbnails are spread over.
            float assetDuration = movie.duration() * movie.speed();
            if (count == 0 || assetDuration <= 0) {
                return null;
            }
            // Speed scales time into the source. With trim start 4, speed 2 and 3 s into the
            // segment, the source time is 10; with asset length 20 and 20 thumbnails, the index is
            // 10.
            float sourceTime = movie.trimStartIgnoreSpeed() + (time - movie.rangeStart()) * movie.speed();
            // Clamped to 0..count−1, so a time past the end shows the last thumbnail and a
            // negative one the first.
            int index = Math.max(0, Math.min(count - 1, (int) (sourceTime / assetDuration * count)));
            return thumbnailsCache.getThumbnail(movie.file(), index);
        } else if (segment instanceof TextSegment) {
            return _textPicture((TextSegment) segment, defaultSize, frameSize);
        }
        return null;
    }

    /**
     * The text in its colour, font and size for the frame, aligned as set and centred from top to
     * bottom in its box.
     */
    Bitmap _textPicture(TextSegment text, Util.Size boxSize, Util.Size frameSize) {
        float fontSize = text.fontSizeInVideoSize(frameSize);
        // A change to text, colour, font, size, alignment or box size gives a new key and a new
        // bitmap; the same key returns the kept one.
        String key = text.text() + "|" + text.color() + "|" + text.fontName() + "|" + fontSize + "|" + text.alignment() + "|" + boxSize;
        Pair<String, Bitmap> picture = pictures.get(text);
        if (picture != null && picture.first.equals(key)) {
            return picture.second;
        }

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(text.color());
        textPaint.setTextSize(fontSize);
        // A font the user added wins over one findFont finds under the same name; with neither,
        // the paint keeps its default typeface.
        String fontPath = FontManager.findUserFont(text.fontName());
        if (fontPath == null) {
            fontPath = FontManager.findFont(text.fontName());
        }
        if (fontPath != null) {
            // A font file that fails to load leaves the default typeface, and the text is still
            // drawn.
            try {
                textPaint.setTypeface(Typeface.createFromFile(fontPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int alignment = text.alignment();
        // Lines wrap at the box width, truncated to whole pixels, with single line spacing and no
        // extra space.
        StaticLayout layout = new StaticLayout(text.text(), textPaint, (int) boxSize.width,
                alignment == TextSegment.TEXT_SEGMENT_ALIGNMENT_LEFT ? Layout.Alignment.ALIGN_NORMAL
                        : alignment == TextSegment.TEXT_SEGMENT_ALIGNMENT_RIGHT ? Layout.Alignment.ALIGN_OPPOSITE
                        : Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        Bitmap bitmap = Bitmap.createBitmap((int) boxSize.width, (int) boxSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Centres the lines vertically: a 100-high layout in a 300-high box starts at 100. Text
        // taller than the box gets a negative offset and is cut evenly at top and bottom.
        canvas.translate(0, (boxSize.height - layout.getHeight()) / 2);
        layout.draw(canvas);
        // Replaces any earlier picture of this text.
        pictures.put(text, new Pair<>(key, bitmap));
        return bitmap;
    }
}
