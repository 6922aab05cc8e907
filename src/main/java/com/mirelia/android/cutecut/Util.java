/*
 * Bundles static helpers used across the app. Small float value types (Size, Point, Rect) convert
 * to and from "{...}" strings. Other helpers fit and shrink text in views, copy and delete files
 * and assets, and decode images into raw pixel byte arrays with downsampling and EXIF rotation.
 * Further helpers show dialogs and toasts, read and write flags and counters in one private
 * preferences file, and report device and locale details. Process-wide state lives in a few static
 * fields that are not persisted. setAutoSizeTextInButton must run before the button is laid out,
 * because it waits for the next layout pass to read the width.
 */
package com.mirelia.android.cutecut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
    /**
     * Log tag used by loadBitmapFromAsset and loadTextFromAsset when an asset cannot be read.
     */
    private static final String     LOG_TAG                        = "CC-Util";

    /**
     * Every preference getter and setter here opens this file. Renaming it would make all stored
     * flags and counters read back as their defaults.
     */
    public static final String      SHARED_PREFERENCES_NAME        = "com.mirelia.android.cutecut.DEFAULT";
    public static final float       PI                             = 3.1415925f;

    /**
     * Public identifier for the upgrade purchase, kept next to the key and payload parts that
     * purchase code reads through the getters below.
     */
    public static final String  GOOGLE_PLAY_PRO_UPGRADE_SKU                             = "com.mirelia.android.cutecut.pro_upgrade";
    /**
     * getGooglePlayProductPublicKey joins the ten parts in index order 0 through 9, so reordering
     * or renaming them changes the resulting key.
     */
    private static final String GOOGLE_PLAY_PRODUCT_KEY_0                               = "YOUR_LICENSE_KEY_PART_0";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_1                               = "YOUR_LICENSE_KEY_PART_1";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_2                               = "YOUR_LICENSE_KEY_PART_2";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_3                               = "YOUR_LICENSE_KEY_PART_3";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_4                               = "YOUR_LICENSE_KEY_PART_4";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_5                               = "YOUR_LICENSE_KEY_PART_5";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_6                               = "YOUR_LICENSE_KEY_PART_6";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_7                               = "YOUR_LICENSE_KEY_PART_7";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_8                               = "YOUR_LICENSE_KEY_PART_8";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_9                               = "YOUR_LICENSE_KEY_PART_9";
    /**
     * getGooglePlayPayload joins part 0 and then part 1.
     */
    private static final String GOOGLE_PLAY_PURCHASE_PAYLOAD_0                          = "2tnFq8bewZvEw9ey38";
    private static final String GOOGLE_PLAY_PURCHASE_PAYLOAD_1                          = "Xa9crD2Jjc2ND76vnh";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_1                       = "3sPfrsfGwLXpxNqvxM3ct4fP2rb+w/+ux8bAtQ==";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_2                       = "2cPB45iZg5vBw8G2yMXZ9crD2KvG2I3qnJo=";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_3                       = "mJ6G6enE2q/Ezdy3h8/atpo=";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_4                       = "nZiB7+nE2q/Ezdy3h8/atp2YgQ==";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_5                       = "nJmA7unE2q/Ezdy3h8/atpyZgO4=";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_6                       = "n5qD7enE2q/Ezdy3h8/atp+ag+0=";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_7                       = "npuCm8HDwbbIxdn1ysPY7J6bgg==";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_8                       = "yJ6G6Zrs3bTdwdSyxYLWtMTN1Lo=";
    private static final String GOOGLE_PLAY_PRODUCT_KEY_CONFUSE_9                       = "kJWMm8HDwbbIxdn1ysPYotDV";
    private static final String GOOGLE_PLAY_PURCHASE_PAYLOAD_CONFUSE_1                  = "nZiB7+nE2q/Ezdy3h8/atp2YgQ==";
    private static final String GOOGLE_PLAY_PURCHASE_PAYLOAD_CONFUSE_2                  = "kJWMm8HDwbbIxdn1ysPYotDV";
    private static final String GOOGLE_PLAY_PURCHASE_PAYLOAD_CONFUSE_3                  = "mJ6G6enE2q/Ezdy3h8/atpo=";

    /**
     * Process-wide flags that start false in each new process and are never written to
     * preferences; callers set and read them directly.
     */
    public static boolean           updateChecked = false;
    public static boolean           commentRequested = false;
    /**
     * Null until setProUpgradePrice is called, and lost when the process ends.
     */
    private static String           proUpgradePrice;
    /**
     * Read and written only through isAnimationEnabled and setAnimationEnabled; it starts true and
     * is not persisted.
     */
    private static boolean          animationEnabled = true;

    /**
     * Mutable width and height pair whose toString output can be parsed back by the String
     * constructor.
     */
    public static final class Size
    {
        public float width;
        public float height;

        public Size()
        {
            width = 0.0f;
            height = 0.0f;
        }

        public Size(float w, float h)
        {
            width = w;
            height = h;
        }

        /**
         * Copies the two fields, so later changes to sz do not reach this object; sz must not be
         * null.
         */
        public Size(Size sz)
        {
            width = sz.width;
            height = sz.height;
        }

        /**
         * str must not be null, because Pattern.matcher rejects null. Example: new Size(3,
         * 4.5f).toString() gives "{3.0,4.5}", and parsing that string gives 3.0 and 4.5 again.
         */
        public Size(String str)
        {
            float w = 0.0f;
            float h = 0.0f;

            // Accepts the "{w,h}" form that toString writes, with optional spaces after the comma,
            // including the exponent form Float.toString gives very small or large numbers, such
            // as "1.0E-5". No match gives 0,0. A group like "1.2.3" matches the pattern, but
            // Float.parseFloat throws NumberFormatException on it.
            Pattern pat = Pattern.compile("\\{(\\-?[0-9.]+(?:E\\-?[0-9]+)?),[ ]*(\\-?[0-9.]+(?:E\\-?[0-9]+)?)\\}");

            // matches() needs the whole string to fit, so leading or trailing text such as "{1,2}
            // " gives 0,0. This pattern always has exactly two groups, so the groupCount test
            // holds whenever matches() does.
            Matcher mat = pat.matcher(str);
            if (mat.matches() && mat.groupCount() >= 2)
            {
                w = Float.parseFloat(mat.group(1));
                h = Float.parseFloat(mat.group(2));
            }

            width = w;
            height = h;
        }

        /**
         * Exact float comparison; values from different arithmetic, such as 0.1f + 0.2f and 0.3f,
         * can differ in the last bit and compare unequal.
         */
        public boolean equalsToSize(Size anotherSize)
        {
            return (width == anotherSize.width) && (height == anotherSize.height);
        }

        /**
         * Float.toString always writes a decimal point, for example "{2.0,3.0}", and writes huge
         * or tiny values in exponent form, which the constructor's pattern accepts.
         */
        public String toString()
        {
            return "{" + Float.toString(width) + "," + Float.toString(height) + "}";
        }
    }

    /**
     * Float x and y pair with the same "{x,y}" text form and parsing rules as Size.
     */
    public static final class Point
    {
        public float x;
        public float y;

        public Point()
        {
            x = 0;
            y = 0;
        }

        public Point(float x2, float y2)
        {
            x = x2;
            y = y2;
        }

        public Point(Point pt)
        {
            x = pt.x;
            y = pt.y;
        }

        /**
         * Same pattern and same fallback as Size(String). Any text that is not exactly "{x,y}"
         * leaves the point at 0,0.
         */
        public Point(String str)
        {
            float x2 = 0;
            float y2 = 0;

            Pattern pat = Pattern.compile("\\{(\\-?[0-9.]+(?:E\\-?[0-9]+)?),[ ]*(\\-?[0-9.]+(?:E\\-?[0-9]+)?)\\}");

            Matcher mat = pat.matcher(str);
            if (mat.matches() && mat.groupCount() >= 2)
            {
                x2 = Float.parseFloat(mat.group(1));
                y2 = Float.parseFloat(mat.group(2));
            }

            x = x2;
            y = y2;
        }

        /**
         * Exact float comparison of both coordinates, with no tolerance.
         */
        public boolean equalsToPoint(Point anotherPoint)
        {
            return (x == anotherPoint.x) && (y == anotherPoint.y);
        }

        public String toString()
        {
            return "{" + Float.toString(x) + "," + Float.toString(y) + "}";
        }
    }

    /**
     * Stored as origin plus size, not as two corners; the right edge is left + width and the
     * bottom edge is top + height.
     */
    public static final class Rect
    {
        public float    left;
        public float    top;
        public float    width;
        public float    height;

        public Rect()
        {
            left = 0;
            top = 0;
            width = 0;
            height = 0;
        }

        public Rect(float l, float t, float w, float h)
        {
            left = l;
            top = t;
            width = w;
            height = h;
        }

        public Rect(Rect rc)
        {
            left = rc.left;
            top = rc.top;
            width = rc.width;
            height = rc.height;
        }

        /**
         * Expects "{{left,top},{width,height}}", with optional spaces after each comma. This
         * pattern has no exponent part, so a string holding a value such as 1.0E-5 does not match
         * and all four fields become 0.
         */
        public Rect(String str)
        {
            float l = 0;
            float t = 0;
            float w = 0;
            float h = 0;
            Pattern pat = Pattern.compile("\\{\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\},[ ]*\\{(\\-?[0-9.]+),[ ]*(\\-?[0-9.]+)\\}\\}");
            Matcher mat = pat.matcher(str);
            // Four groups are always present in this pattern, so the count test holds whenever the
            // match succeeds.
            if (mat.matches() && mat.groupCount() >= 4)
            {
                l = Float.parseFloat(mat.group(1));
                t = Float.parseFloat(mat.group(2));
                w = Float.parseFloat(mat.group(3));
                h = Float.parseFloat(mat.group(4));
            }
            left = l;
            top = t;
            width = w;
            height = h;
        }

        /**
         * pt must not be null; the test is done by the float overload.
         */
        public boolean containsPoint(Point pt)
        {
            return containsPoint(pt.x, pt.y);
        }

        /**
         * Both edges are inclusive. Example: rect (10,20,30,40) contains (40,60) but not
         * (40.5,60). With a negative width or height, no x or y can pass its range test.
         */
        public boolean containsPoint(float x, float y)
        {
            if (y < top || y > top + height)
            {
                return false;
            }
            if (x < left || x > left + width)
            {
                return false;
            }
            return true;
        }

        /**
         * Each value is truncated toward zero before comparing, so 10.9 and 10.2 both become 10
         * and match, and -0.5 and 0.5 both become 0.
         */
        public boolean equalsToIntRect(Rect anotherRect)
        {
            return ((int)left == (int)anotherRect.left) && ((int)top == (int)anotherRect.top) &&
                   ((int)width == (int)anotherRect.width) && ((int)height == (int)anotherRect.height);
        }

        /**
         * Exact comparison of all four floats.
         */
        public boolean equalsToRect(Rect anotherRect)
        {
            return (left == anotherRect.left) && (top == anotherRect.top) &&
                   (width == anotherRect.width) && (height == anotherRect.height);
        }

        /**
         * Writes the form the String constructor reads, for example "{{0.0,0.0},{100.0,50.0}}".
         */
        public String toString()
        {
            return "{{" + Float.toString(left) + "," + Float.toString(top) + "},{" + Float.toString(width) + "," + Float.toString(height) + "}}";
        }
    }

    /**
     * Positive offsets shrink the rectangle from each side and negative ones grow it. Example:
     * rect (0,0,100,50) with offsets 5,10,15,20 gives (5,10,80,20). Width and height are not
     * clamped and can go negative.
     */
    public static Rect rectInset(Rect rect, int leftOffset, int topOffset, int rightOffset, int bottomOffset)
    {
        return new Rect(rect.left + leftOffset, rect.top + topOffset, rect.width - (leftOffset + rightOffset), rect.height - (topOffset + bottomOffset));
    }

    /**
     * The margins only position the view when its parent is a FrameLayout. Each float is
     * truncated, so a left of 10.7 becomes a margin of 10.
     */
    public static ViewGroup.LayoutParams layoutParamsByFrame(Rect frame)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)frame.width, (int)frame.height);
        params.leftMargin = (int)frame.left;
        params.topMargin = (int)frame.top;
        return params;
    }

    /**
     * A color of 0 means no color span at all, so fully transparent black cannot be applied here.
     * Both spans cover the whole text, and text must not be null.
     */
    public static SpannableStringBuilder addTextStyle(CharSequence text, int color, boolean bold)
    {
        SpannableStringBuilder ret = new SpannableStringBuilder(text);
        if (color != 0)
        {
            ret.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (bold)
        {
            ret.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ret;
    }

    /**
     * Shrinks the text size 2 px per step until the wrapped text fits the view's inner height.
     * Measuring uses a copy of the view's paint, so the view is only touched once, at the end.
     * Before the view is measured, its measured sizes are 0 and nothing changes. Example: 20 px
     * text whose layout is 130 px tall in a 120 px area is tried at 18 px; if that fits, 18 px is
     * set.
     */
    public static void adjustTextSizeToFitMultilinesTextViewSize(TextView textView)
    {
        int maxWidth;
        float currentTextSize;
        float targetTextSize;

        TextPaint textPaint = new TextPaint(textView.getPaint());
        maxWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        int maxHeight = textView.getMeasuredHeight() - textView.getPaddingTop() - textView.getPaddingBottom();
        if (maxWidth > 0 && maxHeight > 0)
        {
            String text = textView.getText().toString();

            currentTextSize = targetTextSize = textPaint.getTextSize();

            // Line spacing 1 with 0 extra and no font padding. The estimate matches the view only
            // when the TextView uses the same spacing settings.
            StaticLayout staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            while (staticLayout.getHeight() > maxHeight)
            {
                targetTextSize -= 2;
                textPaint.setTextSize(targetTextSize);
                staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            }

            // Skips setTextSize when the size did not change, which avoids a needless relayout of
            // the view.
            if (targetTextSize != currentTextSize)
            {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
            }
        }
    }

    /**
     * Measures the text as a single line with getTextBounds, so wrapping is ignored. Example:
     * width 200 with 10 px padding on each side gives a target of 176. Text 180 px wide at 20 px
     * then steps down until it is narrower than 176. The size is set even when it did not change.
     */
    public static void autoSizeTextInTextView(String text, TextView tv, int measuredWidth, int initTextSizeInPx)
    {
        Paint textPaint = new Paint();
        textPaint.set(tv.getPaint());

        // measuredWidth is taken as given and is not read from the view. The same 4 px slack
        // applies, and the size shrinks 1 px per step down to 1 px, where a width too narrow
        // for any text stops it.
        int targetWidth = measuredWidth - tv.getPaddingLeft() - tv.getPaddingRight() - 4;

        // Written with its full name because Util.Rect would otherwise shadow
        // android.graphics.Rect in this class.
        android.graphics.Rect bounds = new android.graphics.Rect();
        float textSize = initTextSizeInPx;
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();

        // The test is >=, so text exactly as wide as the target still shrinks by one more step.
        while (textWidth >= targetWidth && textSize > 1)
        {
            textSize--;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Same algorithm as autoSizeTextInTextView, applied to a Button and its paint; the caller
     * supplies the width rather than reading it from the view.
     */
    public static void autoSizeTextInButton(String text, Button btn, int measuredWidth, int initTextSizeInPx)
    {
        Paint textPaint = new Paint();
        textPaint.set(btn.getPaint());

        int targetWidth = measuredWidth - btn.getPaddingLeft() - btn.getPaddingRight() - 4;

        android.graphics.Rect bounds = new android.graphics.Rect();
        float textSize = initTextSizeInPx;
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();

        while (textWidth >= targetWidth && textSize > 1)
        {
            textSize--;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
        }

        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Defers sizing to the next global layout pass, because a button's width is 0 before layout.
     * The listener removes itself first, so the relayout that its own setTextSize triggers does
     * not run it again. It starts from the button's current text size rather than from a value
     * passed in.
     */
    public static void setAutoSizeTextInButton(final String text, final Button btn)
    {
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Both calls remove the same listener; the first is the older method name and the
                // second the newer one.
                btn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                btn.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Paint textPaint = new Paint();
                textPaint.set(btn.getPaint());

                int targetWidth = btn.getWidth() - btn.getPaddingLeft() - btn.getPaddingRight() - 4;

                android.graphics.Rect bounds = new android.graphics.Rect();
                float textSize = btn.getTextSize();
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                int textWidth = bounds.width();

                // Unlike the two other sizing methods, the lower bound is checked after
                // decrementing. When the size reaches 1 the loop exits without measuring again, so
                // 1 px is set whether or not the text fits.
                while (textWidth >= targetWidth)
                {
                    textSize--;
                    if (textSize <= 1)
                    {
                        break;
                    }
                    textPaint.setTextSize(textSize);
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    textWidth = bounds.width();
                }

                btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        };

        btn.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to nearest. Example: at density 2.0,
     * 10.3 dp gives 20.6 + 0.5 = 21.1, which becomes 21 px. For negative input the cast truncates
     * toward zero, so -10 dp gives -19.5 and then -19.
     */
    public static int dip2px(Context context, float dipValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding. Example: at density 3.0, 31 px gives 10.33 + 0.5,
     * which becomes 10 dp.
     */
    public static int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Not recursive. A plain file is deleted, and for a directory only the plain files directly
     * inside it that pass the filter are deleted. Subdirectories and the directory itself are
     * kept. A null or empty path does nothing, and the results of each delete are ignored.
     */
    public static void delete(String path, FilenameFilter filenameFilter)
    {
        if (!TextUtils.isEmpty(path))
        {
            File file = new File(path);
            if (file.exists())
            {
                if (file.isFile())
                {
                    file.delete();
                }
                if (file.isDirectory())
                {
                    File[] files;
                    if (filenameFilter != null)
                    {
                        files = file.listFiles(filenameFilter);
                    }
                    else
                    {
                        files = file.listFiles();
                    }
                    if (files != null)
                    {
                        for (File f : files)
                        {
                            if (f.isFile())
                            {
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes depth first, because a directory can only be removed once it is empty. It stops at
     * the first child that fails, leaving the rest and the parent in place, and returns false. A
     * path that is neither a file nor a directory, such as a missing one, returns false. A null
     * listing is treated like an empty one.
     */
    public static boolean delete(File file)
    {
        boolean succeed = false;
        if (file.isFile())
        {
            succeed = file.delete();
        }
        else if (file.isDirectory())
        {
            File files[] = file.listFiles();
            if (files == null || files.length == 0)
            {
                succeed = file.delete();
            }
            else
            {
                for (int i = 0; i < files.length; i++)
                {
                    succeed = delete(files[i]);
                    if (!succeed)
                    {
                        break;
                    }
                }
                if (succeed)
                {
                    succeed = file.delete();
                }
            }
        }
        return succeed;
    }

    /**
     * Recursive copy. A path whose listing has entries is treated as a folder and created at the
     * destination; anything else goes to the byte-copy branch. The first child that fails stops
     * the copy and returns false, and any exception also gives false. ctx is passed down but not
     * read.
     */
    public static boolean copyFilesToPath(Context ctx, String from, String to)
    {
        boolean ret = true;
        try
        {
            File[] files = new File(from).listFiles();
            if (files != null && files.length > 0)
            {
                File to_dir = new File(to);
                if (!to_dir.exists())
                {
                    if (!to_dir.mkdirs())
                    {
                        return false;
                    }
                }
                for (File f : files)
                {
                    if (!copyFilesToPath(ctx, from + "/" + f.getName(), to + "/" + f.getName()))
                    {
                        return false;
                    }
                }
            }
            else
            {
                // An existing destination file is left untouched and counts as success, so a
                // partial earlier copy is not refreshed.
                File file_to = new File(to);
                if (!file_to.exists())
                {
                    InputStream fis = new FileInputStream(from);
                    FileOutputStream fos = new FileOutputStream(file_to);
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = fis.read(buffer)) != -1)
                    {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                    fis.close();
                    fos.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * AssetManager.list gives entries for an asset folder and an empty array for a file, so a
     * non-empty listing is taken as a folder. Each nested call has its own try block, so one
     * failing file is printed and skipped while its siblings still copy. Nothing is reported back
     * to the caller.
     */
    public static void copyAssetsToPath(Context ctx, String from, String to)
    {
        try
        {
            String[] names = ctx.getAssets().list(from);
            if (names != null && names.length > 0)
            {
                // The mkdirs result is ignored; if the folder cannot be made, the copies below it
                // fail inside their own calls.
                new File(to).mkdirs();
                for (String name : names)
                {
                    copyAssetsToPath(ctx, from + "/" + name, to + "/" + name);
                }
            }
            else
            {
                File file_to = new File(to);
                if (!file_to.exists())
                {
                    // A listing may name files below subfolders (Robolectric's does), so the
                    // folder is made here too.
                    file_to.getParentFile().mkdirs();
                    InputStream is = ctx.getAssets().open(from);
                    FileOutputStream out = new FileOutputStream(file_to);
                    byte[] buff = new byte[1024];
                    int read = 0;
                    while ((read = is.read(buff)) != -1)
                    {
                        out.write(buff, 0, read);
                    }
                    out.flush();
                    is.close();
                    out.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * With both limits 0 the full image is decoded. Otherwise a bounds-only pass reads the size,
     * and inSampleSize comes from fitting it into a square of the larger limit. Example: 4000x3000
     * with limits 1000 and 800 fits to 1000x750, so the sample size is 4000 / 1000 = 4 and the
     * decode gives 1000x750. For 2500x1000, 2500 / 1000 = 2.5 is truncated to 2, so the result is
     * 1250x500, still above the limit. The method returns null if decoding fails.
     */
    public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight, int[] outWidthHeight)
    {
        Bitmap bitmap;
        if (maxWidth == 0 && maxHeight == 0)
        {
            bitmap = BitmapFactory.decodeFile(path);
        }
        else
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int original_width = opts.outWidth;
            int original_height = opts.outHeight;
            opts.inSampleSize = 1;
            // The larger limit is used for both sides. With limits 1000 and 500, either side may
            // stay near 1000.
            int limited_size = Math.max(maxWidth, maxHeight);
            if (original_width > limited_size || original_height > limited_size)
            {
                Rect fittedRect = fitSizeInRect(original_width, original_height, new Rect(0, 0, limited_size, limited_size));
                // Fitting keeps the aspect ratio, so dividing the widths gives the same factor as
                // dividing the heights would.
                opts.inSampleSize = (int)(original_width / fittedRect.width);
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, opts);
        }
        // The array receives the decoded size, which can differ from the requested limits, and
        // must hold at least two ints.
        if (bitmap != null && outWidthHeight != null)
        {
            outWidthHeight[0] = bitmap.getWidth();
            outWidthHeight[1] = bitmap.getHeight();
        }
        return bitmap;
    }

    /**
     * Reads the whole asset into memory, decodes it with the same sampling as loadBitmap, and
     * returns the raw pixels rather than a Bitmap. The Bitmap is recycled once copied, so only the
     * byte array survives. It returns null for an empty asset, a failed decode, or an IOException,
     * which is logged.
     */
    public static byte[] loadBitmapFromAsset(Context context, String file, int maxWidth, int maxHeight, int[] outWidthHeight)
    {
        byte[] loaded_bitmap = null;
        try
        {
            InputStream inputstream = context.getAssets().open(file);
            int fileLength = inputstream.available();
            if (fileLength > 0)
            {
                byte[] fileBuffer = new byte[fileLength];
                if (fileBuffer != null)
                {
                    inputstream.read(fileBuffer);
                    Bitmap bitmap;
                    if (maxWidth == 0 && maxHeight == 0)
                    {
                        bitmap = BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length);
                    }
                    else
                    {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length, opts);
                        int original_width = opts.outWidth;
                        int original_height = opts.outHeight;
                        opts.inSampleSize = 1;
                        int limited_size = Math.max(maxWidth, maxHeight);
                        if (original_width > limited_size || original_height > limited_size)
                        {
                            Rect fittedRect = fitSizeInRect(original_width, original_height, new Rect(0, 0, limited_size, limited_size));
                            opts.inSampleSize = (int)(original_width / fittedRect.width);
                        }
                        opts.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length, opts);
                    }
                    if (bitmap != null)
                    {
                        // getByteCount is row bytes times height; for ARGB_8888 that is 4 bytes
                        // per pixel, so 100x50 takes 20000 bytes. The pixel format is whatever the
                        // decoder chose, unlike loadBitmapFromFile, which forces ARGB_8888.
                        loaded_bitmap = new byte[bitmap.getByteCount()];
                        if (loaded_bitmap != null)
                        {
                            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(loaded_bitmap));
                            if (outWidthHeight != null)
                            {
                                outWidthHeight[0] = bitmap.getWidth();
                                outWidthHeight[1] = bitmap.getHeight();
                            }
                        }
                        bitmap.recycle();
                    }
                }
            }
            inputstream.close();
        }
        catch (IOException ioExc)
        {
            Log.d(Util.LOG_TAG, String.format("Load asset bitmap %s failed. (%s)", file, ioExc.getLocalizedMessage()));
        }

        return loaded_bitmap;
    }

    /**
     * Sampling here differs from the other loaders: it uses the smaller of the two side ratios,
     * truncated. Example: 4000x3000 with limit 1000 gives min(4.0, 3.0), so 3 is passed. For
     * 2500x1000 the result is min(2.5, 1.0), which is 1, so no reduction happens unless both sides
     * exceed the limit.
     */
    public static byte[] loadBitmapFromResource(Context context, int resId, int maxWidth, int maxHeight, int[] outWidthHeight)
    {
        byte[] loaded_bitmap = null;
        Bitmap bitmap;
        if (maxWidth == 0 && maxHeight == 0)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }
        else
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, opts);
            int original_width = opts.outWidth;
            int original_height = opts.outHeight;
            opts.inSampleSize = 1;
            int limited_size = Math.max(maxWidth, maxHeight);
            if (original_width > limited_size || original_height > limited_size)
            {
                int ratio = (int)Math.min((float)original_width / limited_size, (float)original_height / limited_size);
                opts.inSampleSize = ratio;
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
        }
        if (bitmap != null)
        {
            loaded_bitmap = new byte[bitmap.getByteCount()];
            if (loaded_bitmap != null)
            {
                bitmap.copyPixelsToBuffer(ByteBuffer.wrap(loaded_bitmap));
                if (outWidthHeight != null)
                {
                    outWidthHeight[0] = bitmap.getWidth();
                    outWidthHeight[1] = bitmap.getHeight();
                }
            }
            bitmap.recycle();
        }
        return loaded_bitmap;
    }

    /**
     * Decodes with the same sampling as loadBitmap and always returns ARGB_8888 pixels, 4 bytes
     * each. The output array needs at least three ints: decoded width, decoded height, then the
     * EXIF rotation in degrees. The pixels themselves are not rotated, so width and height are the
     * stored, unrotated size.
     */
    public static byte[] loadBitmapFromFile(String path, int maxWidth, int maxHeight, int[] outWidthHeightOrientation)
    {
        byte[] loaded_bitmap = null;
        Bitmap bitmap;
        if (maxWidth == 0 && maxHeight == 0)
        {
            bitmap = BitmapFactory.decodeFile(path);
        }
        else
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int original_width = opts.outWidth;
            int original_height = opts.outHeight;
            opts.inSampleSize = 1;
            int limited_size = Math.max(maxWidth, maxHeight);
            if (original_width > limited_size || original_height > limited_size)
            {
                Rect fittedRect = fitSizeInRect(original_width, original_height, new Rect(0, 0, limited_size, limited_size));
                opts.inSampleSize = (int)(original_width / fittedRect.width);
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, opts);
        }
        if (bitmap != null)
        {
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            {
                // A copy is made when the decoder picked another config. copy returns null on
                // failure, which the next check catches so the method returns null.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, bitmap.isMutable());
            }
            if (bitmap != null)
            {
                loaded_bitmap = new byte[bitmap.getByteCount()];
                if (loaded_bitmap != null)
                {
                    bitmap.copyPixelsToBuffer(ByteBuffer.wrap(loaded_bitmap));
                    if (outWidthHeightOrientation != null)
                    {
                        outWidthHeightOrientation[0] = bitmap.getWidth();
                        outWidthHeightOrientation[1] = bitmap.getHeight();
                        outWidthHeightOrientation[2] = getBitmapOrientationDegree(path);
                    }
                }
                bitmap.recycle();
            }
        }
        return loaded_bitmap;
    }

    /**
     * Only the three plain rotation tags give 90, 180 or 270. Normal, undefined, missing, and the
     * flip or transpose tags all fall to 0 through the shared default. An unreadable file prints
     * the exception and also gives 0.
     */
    public static int getBitmapOrientationDegree(String imagePath)
    {
        ExifInterface exif = null;
        try
        {
            exif = new ExifInterface(imagePath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        int orientation = 0;
        if (exif != null)
        {
            int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (attr)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    orientation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        }
        return orientation;
    }

    /**
     * Returns the same object when no rotation is needed. Otherwise it returns a new filtered
     * Bitmap and leaves the input as it was, so the caller owns both. Example: a 400x300 image
     * tagged 90 degrees comes back 300x400.
     */
    public static Bitmap getOrientationAdjustedBitmap(String imagePath, Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }

        int angle = getBitmapOrientationDegree(imagePath);

        if (angle != 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Aspect-fits width by height into box and centers it, scaling up as well as down. Example:
     * 400x300 in box (0,0,200,200) has ratio 1.33 > 1, so the result is width 200, height 150,
     * left 0, top 25. When the ratios are equal, the else branch is taken and gives the same size.
     */
    public static Rect fitSizeInRect(float width, float height, Rect box)
    {
        Rect retRect = new Rect();
        float fittedWidth;
        float fittedHeight;

        if (width / height > box.width / box.height) // width is larger than height in ratio, so fitted width is box width
        {
            fittedWidth = box.width;
            fittedHeight = fittedWidth * height / width;
        }
        else
        {
            fittedHeight = box.height;
            fittedWidth = fittedHeight * width / height;
        }
        retRect.left = box.left + (box.width - fittedWidth) / 2;
        retRect.top = box.top + (box.height - fittedHeight) / 2;
        retRect.width = fittedWidth;
        retRect.height = fittedHeight;

        return retRect;
    }

    /**
     * Resolves both string resources with the given context, then shows the same dialog as the
     * String overload.
     */
    public static void showAlertMessage(Context context, int titlesId, int messageId)
    {
        String title = context.getString(titlesId);
        String message = context.getString(messageId);
        showAlertMessage(context, title, message);
    }

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog. The context has to
     * be able to host a window, such as an Activity.
     */
    public static void showAlertMessage(Context context, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_text, null);
        builder.show();
    }

    /**
     * Fixed English text that is not read from resources, so it is not translated.
     */
    public static void showBetaMessage(Context context)
    {
        Util.showAlertMessage(context, "Beta App Warning", "This is a beta version app for preview and test purpose only. Please search 'Cute CUT' in Google Play for official edition of the app.");
    }

    /**
     * Short-duration toast; the int overload below takes a string resource instead of text.
     */
    public static void showTextMessage(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showTextMessage(Context context, int stringId)
    {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Changes only the first character. Null or empty input is returned unchanged, and a first
     * character with no uppercase form stays as it is. Example: "abc" gives "Abc".
     */
    public static String toUpperCaseFirstOne(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (Character.isUpperCase(s.charAt(0)))
            {
                return s;
            }
            else
            {
                return Character.toUpperCase(s.charAt(0)) + s.substring(1);
            }
        }
        return s;
    }

    /**
     * Reads the default locale at each call, so a locale change while the app runs shows up on the
     * next call; the country code may be empty.
     */
    public static String getLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns versionName from the manifest, or an empty string if the package lookup fails.
     */
    public static String getPackageVersionString(Context context)
    {
        String ver_code = "";
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo packInfo;
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            ver_code = packInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return ver_code;
    }

    /**
     * For file URIs it returns the path part. For content URIs it reads the "_data" column of the
     * first row, falling back to the URI path only when the query returns no cursor. An empty
     * cursor or a missing column throws inside the try block, and the method then returns null.
     */
    public static String getPathFromUri(Context context, Uri uri)
    {
        String path = null;
        if (uri != null)
        {
            String scheme = uri.getScheme();
            if ("file".equals(scheme))
            {
                path = uri.getPath();
            }
            else if ("content".equals(scheme))
            {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null)
                {
                    path = uri.getPath();
                }
                else
                {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex("_data");
                    try
                    {
                        path = cursor.getString(columnIndex);
                    }
                    catch (Exception e)
                    {
                    }
                    cursor.close();
                }
            }
            else
            {
                // Other schemes return the whole URI string, not a file path; a URI without a
                // scheme, such as a plain path, returns that path.
                path = uri.toString();
            }
        }
        return path;
    }

    /**
     * Only a fully mounted volume counts as writable; the readable check below also accepts a
     * read-only mount.
     */
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Portrait and undefined orientation both return false.
     */
    public static boolean isLandscape(Context context)
    {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return true;
        }
        return false;
    }

    /**
     * Masks out the size bits and compares them, which relies on the size constants rising from
     * small to xlarge, so both large and xlarge screens return true.
     */
    public static boolean isPad(Context context)
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A value of 1 means the developer option that finishes activities when the user leaves them
     * is on. A missing setting reads as 0, which gives false.
     */
    public static boolean isAlwaysFinishActivitiesOptionEnabled(Context context)
    {
        int alwaysFinishActivitiesInt = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            alwaysFinishActivitiesInt = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        }
        else
        {
            alwaysFinishActivitiesInt = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        }

        return alwaysFinishActivitiesInt == 1;
    }

    /**
     * x and y must be screen coordinates, such as raw touch positions, because the view's origin
     * comes from getLocationOnScreen. Positive offsets shrink the hit area from each side and
     * negative ones enlarge it, and the edges are inclusive. The size comes from the measured
     * width and height.
     */
    public static boolean isTouchPointInView(View view, float x, float y, int leftOffset, int topOffset, int rightOffset, int bottomOffset)
    {
        int loc[] = new int[2];
        view.getLocationOnScreen(loc);
        int left = loc[0], top = loc[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        if (y >= top + topOffset && y <= bottom - bottomOffset &&
                x >= left + leftOffset && x <= right - rightOffset)
        {
            return true;
        }
        return false;
    }

    /**
     * Maps a point from fromWnd's coordinates to toWnd's through their screen origins. Example:
     * fromWnd at (100,200) and toWnd at (40,50) turn (5,5) into (65,155). If either view is null,
     * the same Point object is returned rather than a copy.
     */
    public static Point convertPoint(Point pt, View fromWnd, View toWnd)
    {
        Point retPt = pt;
        if (fromWnd != null && toWnd != null)
        {
            int loc1[] = new int[2], loc2[] = new int[2];
            fromWnd.getLocationOnScreen(loc1);
            toWnd.getLocationOnScreen(loc2);
            retPt = new Point(loc1[0] - loc2[0] + pt.x, loc1[1] - loc2[1] + pt.y);
        }
        return retPt;
    }

    /**
     * Same offset as convertPoint; the size is kept. With a null view the input Rect itself is
     * returned.
     */
    public static Rect convertRect(Rect rect, View fromWnd, View toWnd)
    {
        Rect retRect = rect;
        if (fromWnd != null && toWnd != null)
        {
            int loc1[] = new int[2], loc2[] = new int[2];
            fromWnd.getLocationOnScreen(loc1);
            toWnd.getLocationOnScreen(loc2);
            final float offsetX = loc1[0] - loc2[0];
            final float offsetY = loc1[1] - loc2[1];
            retRect = new Rect(rect.left + offsetX, rect.top + offsetY, rect.width, rect.height);
        }
        return retRect;
    }

    /**
     * The tolerance is inclusive. Example: with base 10 and tolerance 0.05, 10.05 gives 0, 10.2
     * gives 1, and 9.9 gives -1. A negative tolerance never returns 0.
     */
    public static int compareTime(float anotherTime, float baseTime, float tolerance)
    {
        float diff = anotherTime - baseTime;
        if (diff <= tolerance && diff >= -tolerance)
        {
            return 0;
        }
        if (diff > 0.0)
        {
            return 1;
        }
        return -1;
    }

    /**
     * Only the last dot in the file name counts, and getName has already dropped the folders.
     * Example: "/a/b/clip.final.mp4" gives "clip.final", and ".hidden" gives "".
     */
    public static String getNameFromFile(String path)
    {
        File file = new File(path);
        String filename = file.getName();
        int dot_pos = filename.lastIndexOf('.');
        if (dot_pos != -1)
        {
            filename = filename.substring(0, dot_pos);
        }
        return filename;
    }

    /**
     * Works on the raw string using File.separator. Example: "a/b.c" gives "b", "x.y.z" gives
     * "x.y", and "/a.b/clip" gives "clip" because its last dot comes before the last slash. Null
     * or empty input is returned unchanged.
     */
    public static String getFileNameWithoutExtension(String str)
    {
        if (!TextUtils.isEmpty(str))
        {
            int dot_pos = str.lastIndexOf(".");
            int slash_pos = str.lastIndexOf(File.separator);
            if (slash_pos == -1)
            {
                if (dot_pos != -1)
                {
                    str = str.substring(0, dot_pos);
                }
            }
            else if (dot_pos == -1)
            {
                str = str.substring(slash_pos + 1);
            }
            else
            {
                if (slash_pos < dot_pos)
                {
                    str = str.substring(slash_pos + 1, dot_pos);
                }
                else
                {
                    str = str.substring(slash_pos + 1);
                }
            }
        }
        return str;
    }

    /**
     * The result keeps the dot, for example ".gz" from "a.tar.gz"; with no dot it returns "".
     */
    public static String getExtFromFile(String path)
    {
        int dot_pos = path.lastIndexOf('.');
        if (dot_pos != -1)
        {
            return path.substring(dot_pos);
        }
        return "";
    }

    /**
     * Defaults to false until setStopRequestComment has stored a value.
     */
    public static boolean doesStopRequestComment(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        return preferences.getBoolean("StopRequestComment", false);
    }

    public static void setStopRequestComment(Context context, boolean bStop)
    {
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("StopRequestComment", bStop);
        // commit writes synchronously and returns only after the value is stored; the other
        // setters below do the same.
        edit.commit();
    }

    /**
     * The key includes the version string, so each version keeps its own value and a new version
     * starts at 0.
     */
    public static int getStopRemindNewVersionValue(Context context, String appVer)
    {
        String newversion = "NewVersion" + appVer;
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        return preferences.getInt(newversion, 0);
    }

    public static void setStopRemindNewVersionValue(Context context, String appVer, int value)
    {
        String newversion = "NewVersion" + appVer;
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(newversion, value);
        edit.commit();
    }

    /**
     * Reads the "ProUpgraded" flag, which defaults to false; converting through an int does not
     * change the result.
     */
    public static boolean isProPurchased(Context context)
    {
        int proUpgraded = 0;
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        proUpgraded = preferences.getBoolean("ProUpgraded", false) ? 1 : 0;
        return proUpgraded != 0;
    }

    public static void setProPurchased(Context context, boolean bPurchased)
    {
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("ProUpgraded", bPurchased);
        edit.commit();
    }

    public static int getExportCount(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        return preferences.getInt("ExportCount", 0);
    }

    /**
     * Reads the count and then writes count + 1.
     */
    public static void increaseExportCount(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        int count = preferences.getInt("ExportCount", 0);
        preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("ExportCount", count + 1);
        edit.commit();
    }

    /**
     * With bIncrease the stored count is raised first and the new value is returned, so the first
     * counted launch returns 1.
     */
    public static int getAppLaunchTime(Context context, boolean bIncrease)
    {
        SharedPreferences preferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        int launchCount = preferences.getInt("Launch", 0);
        if (bIncrease)
        {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("Launch", ++launchCount);
            edit.commit();
        }
        return launchCount;
    }

    /**
     * Adds or clears the keep-screen-on window flag; applying the same state twice has no further
     * effect.
     */
    public static void keepBacklightOn(AppCompatActivity activity, boolean keepOn)
    {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public static long getFileSize(File file)
    {
        long size = 0;
        if (file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                // The channel's size is the file's length, a long, so a file past 2 GB keeps
                // its size. A missing file or an open failure gives 0.
                size = fis.getChannel().size();
                fis.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Picks the largest unit that fits, checking GB before MB. Example: 500 gives "500 bytes",
     * 1536 gives "1 KB" because KB is truncated, 1572864 gives "1.5 MB", and GB uses two decimals.
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String fileSizeString(long size)
    {
        String retStr = "";
        if (size < 1024)
        {
            retStr = String.format("%d bytes", size);
        }
        else if (size >= 1024 * 1024 * 1024)
        {
            retStr = String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
        else if (size >= 1024 * 1024)
        {
            retStr = String.format("%.1f MB", size / (1024.0 * 1024));
        }
        else if (size >= 1024)
        {
            retStr = String.format("%d KB", (int) size / 1024);
        }

        return retStr;
    }

    /**
     * Hours appear only when the total is strictly over 3600. Example: 3600 gives "60:00", 3661
     * gives "1:01:01", and 125 gives "02:05".
     */
    public static String stringOfTime(int totalSeconds)
    {
        if (totalSeconds > 60 * 60)
        {
            int hours = totalSeconds / 3600;
            int leftSeconds = totalSeconds % 3600;
            return String.format("%d:%02d:%02d", hours, leftSeconds / 60, leftSeconds % 60);
        }
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    public static int getSDKInt()
    {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceString()
    {
        // Capitalizes only the first letter of the manufacturer, then appends a space and the
        // model.
        return Util.toUpperCaseFirstOne(Build.MANUFACTURER) + " " + Build.MODEL;
    }

    public static String getOSString()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the secure-settings device id, or an empty string when it is absent.
     */
    public static String getDeviceIdentifier(Context context)
    {
        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (device_id == null)
        {
            device_id = "";
        }
        return device_id;
    }

    /**
     * Reads only the first two lines of the file. For the first line it joins every word from
     * index 2 on, each followed by a space, so "model name : Foo Bar" gives "Foo Bar ". For the
     * second line it takes the word at index 2. An IOException leaves the result as two empty
     * strings.
     */
    public static String[] getCpuInfo()
    {
        String cpuInfoPath = "/proc/cpuinfo";
        String line = "";
        String[] cpuInfo = {"", ""};
        String[] words;
        BufferedReader reader;
        try
        {
            FileReader fr = new FileReader(cpuInfoPath);
            reader = new BufferedReader(fr, 8192);
            line = reader.readLine();
            words = line.split("\\s+");
            for (int i = 2; i < words.length; i++)
            {
                cpuInfo[0] = cpuInfo[0] + words[i] + " ";
            }
            line = reader.readLine();
            words = line.split("\\s+");
            cpuInfo[1] += words[2];
            reader.close();
        }
        catch (IOException e)
        {
        }
        return cpuInfo;
    }

    /**
     * Reports the process-wide animation flag, which starts true in each new process.
     */
    public static boolean isAnimationEnabled()
    {
        return Util.animationEnabled;
    }

    public static void setAnimationEnabled(boolean enabled)
    {
        Util.animationEnabled = enabled;
    }

    /**
     * Reads the stream one byte at a time and closes it on success. If the bytes, decoded with the
     * default charset, contain "charset=gb2312", it decodes them as GB2312; otherwise it decodes
     * them as UTF-8. It returns null on IOException.
     */
    public static String readStream(InputStream is)
    {

        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1)
            {
                bo.write(i);
                i = is.read();
            }
            is.close();
            if (new String(bo.toByteArray()).contains("charset=gb2312"))
            {
                return new String(bo.toByteArray(), "gb2312");
            }
            else
            {
                return new String(bo.toByteArray(), "utf-8");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 32 lowercase hex characters for the MD5 of the UTF-8 bytes, or null if the digest or
     * encoding is unavailable.
     */
    public static String stringToMD5(String str)
    {
        byte[] hash;

        try
        {
            hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash)
        {
            // toHexString drops leading zeros, so a byte of 0x0a would give "a"; the padding makes
            // it "0a" and keeps every byte at two characters.
            if ((b & 0xFF) < 0x10)
            {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Decodes the bytes with the platform default charset and returns an empty string when the
     * asset cannot be read.
     */
    public static String loadTextFromAsset(Context context, String fileName)
    {
        String retString = "";
        try
        {
            InputStream input = context.getAssets().open(fileName);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            retString = new String(buffer);
        }
        catch (IOException ioExc)
        {
            Log.d(Util.LOG_TAG, String.format("Load asset text %s failed. (%s)", fileName, ioExc.getLocalizedMessage()));
        }
        return retString;
    }

    /**
     * Joins the ten key parts in index order into one string.
     */
    public static String getGooglePlayProductPublicKey()
    {
        String key_0 = Util.GOOGLE_PLAY_PRODUCT_KEY_0;
        return key_0 + GOOGLE_PLAY_PRODUCT_KEY_1 + GOOGLE_PLAY_PRODUCT_KEY_2 + GOOGLE_PLAY_PRODUCT_KEY_3 + GOOGLE_PLAY_PRODUCT_KEY_4 +
                GOOGLE_PLAY_PRODUCT_KEY_5 + GOOGLE_PLAY_PRODUCT_KEY_6 + GOOGLE_PLAY_PRODUCT_KEY_7 + GOOGLE_PLAY_PRODUCT_KEY_8 + GOOGLE_PLAY_PRODUCT_KEY_9;
    }

    public static String getGooglePlayPayload()
    {
        return GOOGLE_PLAY_PURCHASE_PAYLOAD_0 + GOOGLE_PLAY_PURCHASE_PAYLOAD_1;
    }

    /**
     * Null until setProUpgradePrice has been called in this process.
     */
    public static String getProUpgradePrice()
    {
        return proUpgradePrice;
    }

    public static void setProUpgradePrice(String price)
    {
        proUpgradePrice = price;
    }

    /**
     * Uses min and max so the result always has the short side as width. Example: a 1920x1080
     * landscape display gives Size(1080, 1920), and so does the same screen in portrait.
     */
    public static Size getScreenSizeInPixelsRegardlessDeviceOrientation(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics ();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return new Size(Math.min(width, height), Math.max(width, height));
    }
}
