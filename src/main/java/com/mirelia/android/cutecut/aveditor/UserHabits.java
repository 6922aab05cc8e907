/*
 * Remembers the last styling the user chose for text, image, drawing and movie segments, keeps it
 * in a private SharedPreferences file, and copies it onto new segments. A lazily created instance
 * held in a static field loads every value in its constructor, so the fields hold stored values or
 * defaults before any other call. Each put method changes one field and sets a modified flag. save
 * writes every field back in one editor batch, only when that flag is set, and then clears it. For
 * border, corner and shadow offset, the apply methods use a non-zero fraction ahead of the
 * absolute value.
 */
package com.mirelia.android.cutecut.aveditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.mirelia.android.cutecut.Util;

public class UserHabits {
    /**
     * Created on the first getInstance call and reused after that; the Context given to any later
     * call is ignored.
     */
    private static UserHabits userHabits;
    /**
     * Application context from getInstance, used by both load and save to open the same
     * preferences file.
     */
    private Context context;
    /**
     * Set by every put method and cleared by save; while it is false, save writes nothing.
     */
    private boolean modified;

    // Texts
    private float textSize;
    /**
     * The video size that textSize was chosen against; the default {0,0} means none was recorded,
     * which sends applyHabitsToTextSegment down the size-regardless-of-video path.
     */
    private Util.Size textVideoSize;
    private String textFont;
    private int textColor;
    private float textBorderSize;
    private int textBorderColor;
    private float textShadowOpacity;
    /**
     * Absolute shadow offset, applied only while textShadowOffsetFraction is {0,0}; the image and
     * drawing pairs below follow the same rule.
     */
    private Util.Size textShadowOffset;
    private Util.Size textShadowOffsetFraction;
    private int textAlignment;
    
    // Static Images
    private float imageBorderSize;
    /**
     * A non-zero fraction wins over imageBorderSize in applyHabitsToImageSegment; the absolute
     * value is applied only when this is exactly 0.
     */
    private float imageBorderSizeFraction;
    private int imageBorderColor;
    private float imageShadowOpacity;
    private Util.Size imageShadowOffset;
    private Util.Size imageShadowOffsetFraction;
    /**
     * Absolute radius, applied only when imageCornerRadiusFraction is 0; the drawing pair below
     * works the same way.
     */
    private float imageCornerRadius;
    private float imageCornerRadiusFraction;

    // Drawings
    private float drawingBorderSize;
    private float drawingBorderSizeFraction;
    private int drawingBorderColor;
    private float drawingShadowOpacity;
    private Util.Size drawingShadowOffset;
    private Util.Size drawingShadowOffsetFraction;
    private float drawingCornerRadius;
    private float drawingCornerRadiusFraction;

    // Movies
    private float movieBorderSizeFraction;
    private int movieBorderColor;
    private float movieShadowOpacity;
    private Util.Size movieShadowOffsetFraction;
    private float movieCornerRadiusFraction;

    // Key to read and write to SharedPreferences
    // Texts
    private static final String USER_HABIT_TEXT_SIZE_KEY = "User_TextSize";
    private static final String USER_HABIT_TEXT_VIDEO_SIZE_KEY = "User_TextVideoSize";
    private static final String USER_HABIT_TEXT_FONT_KEY = "User_TextFont";
    private static final String USER_HABIT_TEXT_COLOR_KEY = "User_TextColor";
    private static final String USER_HABIT_TEXT_BORDER_SIZE_KEY = "User_TextBorderSize";
    private static final String USER_HABIT_TEXT_BORDER_COLOR_KEY = "User_TextBorderColor";
    private static final String USER_HABIT_TEXT_SHADOW_OPACITY_KEY = "User_TextShadowOpacity";
    private static final String USER_HABIT_TEXT_SHADOW_OFFSET_KEY = "User_TextShadowOffset";
    private static final String USER_HABIT_TEXT_SHADOW_OFFSET_FRACTION_KEY = "User_TextShadowOffsetFraction";
    private static final String USER_HABIT_TEXT_ALIGNMENT_KEY = "User_TextAlignment";

    // Images
    private static final String USER_HABIT_IMAGE_BORDER_SIZE_KEY = "User_ImageBorderSize";
    private static final String USER_HABIT_IMAGE_BORDER_SIZE_FRACTION_KEY = "User_ImageBorderSizeFraction";
    private static final String USER_HABIT_IMAGE_BORDER_COLOR_KEY = "User_ImageBorderColor";
    private static final String USER_HABIT_IMAGE_SHADOW_OPACITY_KEY = "User_ImageShadowOpacity";
    private static final String USER_HABIT_IMAGE_SHADOW_OFFSET_KEY = "User_ImageShadowOffset";
    private static final String USER_HABIT_IMAGE_SHADOW_OFFSET_FRACTION_KEY = "User_ImageShadowOffsetFraction";
    private static final String USER_HABIT_IMAGE_CORNER_RADIUS_KEY = "User_ImageCornerRadius";
    private static final String USER_HABIT_IMAGE_CORNER_RADIUS_FRACTION_KEY = "User_ImageCornerRadiusFraction";

    // Drawings
    private static final String USER_HABIT_DRAWING_BORDER_SIZE_KEY = "User_DrawingBorderSize";
    private static final String USER_HABIT_DRAWING_BORDER_SIZE_FRACTION_KEY = "User_DrawingBorderSizeFraction";
    private static final String USER_HABIT_DRAWING_BORDER_COLOR_KEY = "User_DrawingBorderColor";
    private static final String USER_HABIT_DRAWING_SHADOW_OPACITY_KEY = "User_DrawingShadowOpacity";
    private static final String USER_HABIT_DRAWING_SHADOW_OFFSET_KEY = "User_DrawingShadowOffset";
    private static final String USER_HABIT_DRAWING_SHADOW_OFFSET_FRACTION_KEY = "User_DrawingShadowOffsetFraction";
    private static final String USER_HABIT_DRAWING_CORNER_RADIUS_KEY = "User_DrawingCornerRadius";
    private static final String USER_HABIT_DRAWING_CORNER_RADIUS_FRACTION_KEY = "User_DrawingCornerRadiusFraction";

    // Movies
    private static final String USER_HABIT_MOVIE_BORDER_SIZE_FRACTION_KEY = "MovieBorderSizeFraction";
    private static final String USER_HABIT_MOVIE_BORDER_COLOR_KEY = "MovieBorderColor";
    private static final String USER_HABIT_MOVIE_SHADOW_OPACITY_KEY = "MovieShadowOpacity";
    private static final String USER_HABIT_MOVIE_SHADOW_OFFSET_FRACTION_KEY = "MovieShadowOffsetFraction";
    private static final String USER_HABIT_MOVIE_CORNER_RADIUS_FRACTION_KEY = "MovieCornerRadiusFraction";

    /**
     * Private, so getInstance is the only way in; loading here means no field is left at its Java
     * default, such as a null Size, after construction.
     */
    private UserHabits(Context context) {
        this.context = context;
        load();
    }

    /**
     * The first call builds the instance; every later call returns that same object whatever
     * context it passes.
     */
    public static UserHabits getInstance(Context context) {
        if (userHabits == null) {
            // The application context lives as long as the process, so the static instance does
            // not hold on to the caller's context.
            userHabits = new UserHabits(context.getApplicationContext());
        }
        return userHabits;
    }

    /**
     * Reads every habit, each with its default when the key is absent. Size fields are parsed from
     * the strings save writes with Size.toString, with "{0,0}" as the default.
     */
    private void load() {
        // The file name and mode must match those in save, or saved values are never read back.
        SharedPreferences pref = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);

        // Texts
        textSize = pref.getFloat(USER_HABIT_TEXT_SIZE_KEY, TextSegment.TEXT_SEGMENT_DEFAULT_FONT_SIZE);
        textVideoSize = new Util.Size(pref.getString(USER_HABIT_TEXT_VIDEO_SIZE_KEY, "{0,0}"));
        textFont = pref.getString(USER_HABIT_TEXT_FONT_KEY, TextSegment.getDefaultFontName());
        textColor = pref.getInt(USER_HABIT_TEXT_COLOR_KEY, Color.WHITE);
        textBorderSize = pref.getFloat(USER_HABIT_TEXT_BORDER_SIZE_KEY, 0);
        textBorderColor = pref.getInt(USER_HABIT_TEXT_BORDER_COLOR_KEY, Color.YELLOW);
        textShadowOpacity = pref.getFloat(USER_HABIT_TEXT_SHADOW_OPACITY_KEY, 0);
        textShadowOffset = new Util.Size(pref.getString(USER_HABIT_TEXT_SHADOW_OFFSET_KEY, "{0,0}"));
        textShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_TEXT_SHADOW_OFFSET_FRACTION_KEY, "{0,0}"));
        textAlignment = pref.getInt(USER_HABIT_TEXT_ALIGNMENT_KEY, TextSegment.TEXT_SEGMENT_DEFAULT_ALIGNMENT);

        // Images
        imageBorderSize = pref.getFloat(USER_HABIT_IMAGE_BORDER_SIZE_KEY, 0);
        imageBorderSizeFraction = pref.getFloat(USER_HABIT_IMAGE_BORDER_SIZE_FRACTION_KEY, 0);
        imageBorderColor = pref.getInt(USER_HABIT_IMAGE_BORDER_COLOR_KEY, Color.WHITE);
        imageShadowOpacity = pref.getFloat(USER_HABIT_IMAGE_SHADOW_OPACITY_KEY, 0);
        imageShadowOffset = new Util.Size(pref.getString(USER_HABIT_IMAGE_SHADOW_OFFSET_KEY, "{0,0}"));
        imageShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_IMAGE_SHADOW_OFFSET_FRACTION_KEY, "{0,0}"));
        imageCornerRadius = pref.getFloat(USER_HABIT_IMAGE_CORNER_RADIUS_KEY, 0);
        imageCornerRadiusFraction = pref.getFloat(USER_HABIT_IMAGE_CORNER_RADIUS_FRACTION_KEY, 0);

        // Drawings
        drawingBorderSize = pref.getFloat(USER_HABIT_DRAWING_BORDER_SIZE_KEY, 0);
        drawingBorderSizeFraction = pref.getFloat(USER_HABIT_DRAWING_BORDER_SIZE_FRACTION_KEY, 0);
        drawingBorderColor = pref.getInt(USER_HABIT_DRAWING_BORDER_COLOR_KEY, Color.WHITE);
        drawingShadowOpacity = pref.getFloat(USER_HABIT_DRAWING_SHADOW_OPACITY_KEY, 0);
        drawingShadowOffset = new Util.Size(pref.getString(USER_HABIT_DRAWING_SHADOW_OFFSET_KEY, "{0,0}"));
        drawingShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_DRAWING_SHADOW_OFFSET_FRACTION_KEY, "{0,0}"));
        drawingCornerRadius = pref.getFloat(USER_HABIT_DRAWING_CORNER_RADIUS_KEY, 0);
        drawingCornerRadiusFraction = pref.getFloat(USER_HABIT_DRAWING_CORNER_RADIUS_FRACTION_KEY, 0);

        // Movies
        movieBorderSizeFraction = pref.getFloat(USER_HABIT_MOVIE_BORDER_SIZE_FRACTION_KEY, 0);
        movieBorderColor = pref.getInt(USER_HABIT_MOVIE_BORDER_COLOR_KEY, Color.WHITE);
        movieShadowOpacity = pref.getFloat(USER_HABIT_MOVIE_SHADOW_OPACITY_KEY, 0);
        movieShadowOffsetFraction = new Util.Size(pref.getString(USER_HABIT_MOVIE_SHADOW_OFFSET_FRACTION_KEY, "{0,0}"));
        movieCornerRadiusFraction = pref.getFloat(USER_HABIT_MOVIE_CORNER_RADIUS_FRACTION_KEY, 0);

    }

    /**
     * Copies drawing habits onto a segment. The fraction is always set, and the absolute value
     * only when the fraction is 0. Example: with a border fraction of 0.02, setBorderWidth is
     * never called. With a fraction of 0 and a size of 3, the segment gets fraction 0 and then
     * width 3.
     */
    public void applyHabitsToDrawingSegment(DrawingSegment segment) {
        segment.setBorderWidthFraction(drawingBorderSizeFraction);
        if (drawingBorderSizeFraction == 0) segment.setBorderWidth(drawingBorderSize);
        segment.setBorderColor(drawingBorderColor);
        segment.setShadowOpacity(drawingShadowOpacity);
        segment.setShadowOffsetFraction(drawingShadowOffsetFraction);
        // The pixel offset is used only when both fraction components are zero; any non-zero
        // component leaves the segment's pixel offset untouched.
        if (drawingShadowOffsetFraction.equalsToSize(new Util.Size())) { // 0,0
            segment.setShadowPixelOffset(drawingShadowOffset);
        }
        segment.setCornerRadiusFraction(drawingCornerRadiusFraction);
        if (drawingCornerRadiusFraction == 0) segment.setCornerRadius(drawingCornerRadius);
    }

    /**
     * Same order and fallbacks as the drawing version, using the image fields.
     */
    public void applyHabitsToImageSegment(ImageSegment segment) {
        segment.setBorderWidthFraction(imageBorderSizeFraction);
        if (imageBorderSizeFraction == 0) segment.setBorderWidth(imageBorderSize);
        segment.setBorderColor(imageBorderColor);
        segment.setShadowOpacity(imageShadowOpacity);
        segment.setShadowOffsetFraction(imageShadowOffsetFraction);
        if (imageShadowOffsetFraction.equalsToSize(new Util.Size())) { // 0,0
            segment.setShadowPixelOffset(imageShadowOffset);
        }
        segment.setCornerRadiusFraction(imageCornerRadiusFraction);
        if (imageCornerRadiusFraction == 0) segment.setCornerRadius(imageCornerRadius);
    }

    /**
     * Only fraction values exist for movies, so each is passed as it stands, including 0.
     */
    public void applyHabitsToMovieSegment(MovieSegment segment) {
        segment.setBorderWidthFraction(movieBorderSizeFraction);
        segment.setBorderColor(movieBorderColor);
        segment.setShadowOpacity(movieShadowOpacity);
        segment.setShadowOffsetFraction(movieShadowOffsetFraction);
        segment.setCornerRadiusFraction(movieCornerRadiusFraction);
    }
    
    /**
     * The recorded video size picks the font-size path. When it is {0,0}, the size goes in with no
     * video size. Otherwise textSize and textVideoSize go to setFontSize together.
     */
    public void applyHabitsToTextSegment(TextSegment segment, Util.Size videoSize) {
        if (textVideoSize.equalsToSize(new Util.Size())) { // 0,0
            segment.setFontSizeRegardlessVideoSize(textSize);
        } else {
            segment.setFontSize(textSize, textVideoSize);
        }
        segment.setFontName(textFont);
        segment.setColor(textColor);
        // Text border has no fraction form, so the absolute width is always applied.
        segment.setBorderWidth(textBorderSize);
        segment.setBorderColor(textBorderColor);
        segment.setShadowOpacity(textShadowOpacity);
        segment.setShadowOffsetFraction(textShadowOffsetFraction);
        if (textShadowOffsetFraction.equalsToSize(new Util.Size())) { // 0,0
            segment.setShadowPixelOffset(textShadowOffset);
        }
        segment.setAlignment(textAlignment);
    }

    public void putDrawingBorderColor(int drawingBorderColor) {
        this.drawingBorderColor = drawingBorderColor;
        modified = true;
    }

    public void putDrawingBorderSize(float drawingBorderSize) {
        this.drawingBorderSize = drawingBorderSize;
        modified = true;
    }

    /**
     * Setting the fraction to 0 also zeroes the absolute size, so the next apply gives a zero
     * border rather than a leftover pixel width. Example: size 4, then fraction 0.05, then
     * fraction 0, leaves size 0.
     */
    public void putDrawingBorderSizeFraction(float drawingBorderSizeFraction) {
        this.drawingBorderSizeFraction = drawingBorderSizeFraction;
        if (drawingBorderSizeFraction == 0) putDrawingBorderSize(0);
        modified = true;
    }

    public void putDrawingCornerRadius(float drawingCornerRadius) {
        this.drawingCornerRadius = drawingCornerRadius;
        modified = true;
    }

    /**
     * Like the border setter: a 0 fraction also resets the absolute radius to 0.
     */
    public void putDrawingCornerRadiusFraction(float drawingCornerRadiusFraction) {
        this.drawingCornerRadiusFraction = drawingCornerRadiusFraction;
        if (drawingCornerRadiusFraction == 0) putDrawingCornerRadius(0);
        modified = true;
    }

    public void putDrawingShadowOffset(Util.Size drawingShadowOffset) {
        this.drawingShadowOffset = drawingShadowOffset;
        modified = true;
    }

    /**
     * Unlike the border and corner fraction setters, this leaves the pixel offset as it was, so a
     * later {0,0} fraction brings the old pixel offset back into use.
     */
    public void putDrawingShadowOffsetFraction(Util.Size drawingShadowOffsetFraction) {
        this.drawingShadowOffsetFraction = drawingShadowOffsetFraction;
        modified = true;
    }

    public void putDrawingShadowOpacity(float drawingShadowOpacity) {
        this.drawingShadowOpacity = drawingShadowOpacity;
        modified = true;
    }

    public void putImageBorderColor(int imageBorderColor) {
        this.imageBorderColor = imageBorderColor;
        modified = true;
    }

    public void putImageBorderSize(float imageBorderSize) {
        this.imageBorderSize = imageBorderSize;
        modified = true;
    }

    /**
     * A 0 fraction also resets imageBorderSize to 0, as the drawing setter does.
     */
    public void putImageBorderSizeFraction(float imageBorderSizeFraction) {
        this.imageBorderSizeFraction = imageBorderSizeFraction;
        if (imageBorderSizeFraction == 0) putImageBorderSize(0);
        modified = true;
    }

    public void putImageCornerRadius(float imageCornerRadius) {
        this.imageCornerRadius = imageCornerRadius;
        modified = true;
    }

    /**
     * A 0 fraction also resets imageCornerRadius to 0.
     */
    public void putImageCornerRadiusFraction(float imageCornerRadiusFraction) {
        this.imageCornerRadiusFraction = imageCornerRadiusFraction;
        if (imageCornerRadiusFraction == 0) putImageCornerRadius(0);
        modified = true;
    }

    public void putImageShadowOffset(Util.Size imageShadowOffset) {
        this.imageShadowOffset = imageShadowOffset;
        modified = true;
    }

    /**
     * Does not clear imageShadowOffset, which comes back into use whenever this is {0,0}.
     */
    public void putImageShadowOffsetFraction(Util.Size imageShadowOffsetFraction) {
        this.imageShadowOffsetFraction = imageShadowOffsetFraction;
        modified = true;
    }

    public void putImageShadowOpacity(float imageShadowOpacity) {
        this.imageShadowOpacity = imageShadowOpacity;
        modified = true;
    }

    public void putMovieBorderColor(int movieBorderColor) {
        this.movieBorderColor = movieBorderColor;
        modified = true;
    }

    /**
     * Movie setters store only fractions, with no absolute value to reset.
     */
    public void putMovieBorderSizeFraction(float movieBorderSizeFraction) {
        this.movieBorderSizeFraction = movieBorderSizeFraction;
        modified = true;
    }

    public void putMovieCornerRadiusFraction(float movieCornerRadiusFraction) {
        this.movieCornerRadiusFraction = movieCornerRadiusFraction;
        modified = true;
    }

    public void putMovieShadowOffsetFraction(Util.Size movieShadowOffsetFraction) {
        this.movieShadowOffsetFraction = movieShadowOffsetFraction;
        modified = true;
    }

    public void putMovieShadowOpacity(float movieShadowOpacity) {
        this.movieShadowOpacity = movieShadowOpacity;
        modified = true;
    }

    public void putTextAlignment(int textAlignment) {
        this.textAlignment = textAlignment;
        modified = true;
    }

    public void putTextBorderColor(int textBorderColor) {
        this.textBorderColor = textBorderColor;
        modified = true;
    }

    public void putTextBorderSize(float textBorderSize) {
        this.textBorderSize = textBorderSize;
        modified = true;
    }

    public void putTextColor(int textColor) {
        this.textColor = textColor;
        modified = true;
    }

    public void putTextFont(String textFont) {
        this.textFont = textFont;
        modified = true;
    }

    public void putTextShadowOffset(Util.Size textShadowOffset) {
        this.textShadowOffset = textShadowOffset;
        modified = true;
    }

    /**
     * Does not clear textShadowOffset, which applyHabitsToTextSegment uses whenever this fraction
     * is {0,0}.
     */
    public void putTextShadowOffsetFraction(Util.Size textShadowOffsetFraction) {
        this.textShadowOffsetFraction = textShadowOffsetFraction;
        modified = true;
    }

    public void putTextShadowOpacity(float textShadowOpacity) {
        this.textShadowOpacity = textShadowOpacity;
        modified = true;
    }

    /**
     * Size and video size are stored together because applyHabitsToTextSegment reads textSize
     * against textVideoSize. Passing a {0,0} size records that there is no reference video.
     */
    public void putTextSize(float textSize, Util.Size textVideoSize) {
        this.textSize = textSize;
        this.textVideoSize = textVideoSize;
        modified = true;
    }

    /**
     * Does nothing unless a put method ran since the last save. When it runs, it rewrites every
     * field, not only the changed ones.
     */
    public void save() {
        if (modified) {
            SharedPreferences pref = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // Texts
            editor.putFloat(USER_HABIT_TEXT_SIZE_KEY, textSize);
            // Sizes are stored as their toString form and parsed back by the Util.Size string
            // constructor in load, so the two must stay in step.
            editor.putString(USER_HABIT_TEXT_VIDEO_SIZE_KEY, textVideoSize.toString());
            editor.putString(USER_HABIT_TEXT_FONT_KEY, textFont);
            editor.putInt(USER_HABIT_TEXT_COLOR_KEY, textColor);
            editor.putFloat(USER_HABIT_TEXT_BORDER_SIZE_KEY, textBorderSize);
            editor.putInt(USER_HABIT_TEXT_BORDER_COLOR_KEY, textBorderColor);
            editor.putFloat(USER_HABIT_TEXT_SHADOW_OPACITY_KEY, textShadowOpacity);
            editor.putString(USER_HABIT_TEXT_SHADOW_OFFSET_KEY, textShadowOffset.toString());
            editor.putString(USER_HABIT_TEXT_SHADOW_OFFSET_FRACTION_KEY, textShadowOffsetFraction.toString());
            editor.putInt(USER_HABIT_TEXT_ALIGNMENT_KEY, textAlignment);

            // Images
            editor.putFloat(USER_HABIT_IMAGE_BORDER_SIZE_KEY, imageBorderSize);
            editor.putFloat(USER_HABIT_IMAGE_BORDER_SIZE_FRACTION_KEY, imageBorderSizeFraction);
            editor.putInt(USER_HABIT_IMAGE_BORDER_COLOR_KEY, imageBorderColor);
            editor.putFloat(USER_HABIT_IMAGE_SHADOW_OPACITY_KEY, imageShadowOpacity);
            editor.putString(USER_HABIT_IMAGE_SHADOW_OFFSET_KEY, imageShadowOffset.toString());
            editor.putString(USER_HABIT_IMAGE_SHADOW_OFFSET_FRACTION_KEY, imageShadowOffsetFraction.toString());
            editor.putFloat(USER_HABIT_IMAGE_CORNER_RADIUS_KEY, imageCornerRadius);
            editor.putFloat(USER_HABIT_IMAGE_CORNER_RADIUS_FRACTION_KEY, imageCornerRadiusFraction);

            // Drawings
            editor.putFloat(USER_HABIT_DRAWING_BORDER_SIZE_KEY, drawingBorderSize);
            editor.putFloat(USER_HABIT_DRAWING_BORDER_SIZE_FRACTION_KEY, drawingBorderSizeFraction);
            editor.putInt(USER_HABIT_DRAWING_BORDER_COLOR_KEY, drawingBorderColor);
            editor.putFloat(USER_HABIT_DRAWING_SHADOW_OPACITY_KEY, drawingShadowOpacity);
            editor.putString(USER_HABIT_DRAWING_SHADOW_OFFSET_KEY, drawingShadowOffset.toString());
            editor.putString(USER_HABIT_DRAWING_SHADOW_OFFSET_FRACTION_KEY, drawingShadowOffsetFraction.toString());
            editor.putFloat(USER_HABIT_DRAWING_CORNER_RADIUS_KEY, drawingCornerRadius);
            editor.putFloat(USER_HABIT_DRAWING_CORNER_RADIUS_FRACTION_KEY, drawingCornerRadiusFraction);

            // Movies
            editor.putFloat(USER_HABIT_MOVIE_BORDER_SIZE_FRACTION_KEY, movieBorderSizeFraction);
            editor.putInt(USER_HABIT_MOVIE_BORDER_COLOR_KEY, movieBorderColor);
            editor.putFloat(USER_HABIT_MOVIE_SHADOW_OPACITY_KEY, movieShadowOpacity);
            editor.putString(USER_HABIT_MOVIE_SHADOW_OFFSET_FRACTION_KEY, movieShadowOffsetFraction.toString());
            editor.putFloat(USER_HABIT_MOVIE_CORNER_RADIUS_FRACTION_KEY, movieCornerRadiusFraction);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, without reporting failure.
            editor.apply();
            // Cleared only after the batch is queued, so a put in between is kept for the next
            // save.
            modified = false;
        }
    }
}
