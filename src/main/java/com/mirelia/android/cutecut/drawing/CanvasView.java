/*
 * Keeps an offscreen ARGB bitmap at a fixed pixel size and shows it stretched over the view's
 * frame. Every shape tool is built with the same CanvasContext, which wraps a canvas scaled from
 * view units to bitmap pixels. Touches are turned into view-local points and passed to the
 * selected shape. One backup copy of the bitmap is taken on each touch down and before a clear.
 * Shapes restore it to wipe their preview, and undo swaps it with the current drawing. The text
 * tool asks for its words through a dialog, while the picture tool asks the listener for a bitmap,
 * which insertPicture later draws into the stored rectangle.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.fontmanager.FontManager;

public class CanvasView extends FrameLayout implements Shape.ShapeListener,
        TextShape.TextShapeListener, PictureShape.PictureShapeListener {

    //
    // define CanvasViewListener
    //
    public interface CanvasViewListener {
        /**
         * Passes the bitmap's pixel size, not the view size, so the picked image can match the
         * drawing's resolution.
         */
        void canvasViewRequestAPicture(CanvasView canvasView, int canvasWidth, int canvasHeight);
        /**
         * Called right after the text dialog is shown, with the dialog's input field.
         */
        void canvasViewNeedSoftKeyboard(CanvasView canvasView, EditText text);
    }

    //
    // properties
    //
    private CanvasContext context;
    /**
     * May be null; each call site checks it before use.
     */
    CanvasViewListener listener;
    PencilShape pencilShape;
    LineShape lineShape;
    RectShape rectShape;
    RoundRectShape roundRectShape;
    RubberShape rubberShape;
    PentagramShape pentagramShape;
    PolygonShape triangleShape;
    PolygonShape rhombusShape;
    PolygonShape pentagonShape;
    EllipseShape ellipseShape;
    EllipseShape circleShape;
    HeartShape heartShape;
    TextShape textShape;
    PictureShape pictureShape;
    /**
     * Receives every touch; switched by setCurrentShapeById and starts as the pencil.
     */
    Shape currentShape;
    /**
     * Set by the text tool's request in view units and read when the dialog's add button is
     * pressed.
     */
    Util.Rect textRect;
    /**
     * Set by the picture tool's request; insertPicture reads it, so that request must come first.
     */
    Util.Rect pictureRect;

    /**
     * Single-level history: a full copy of drawBitmap, replaced on each touch down, clear and
     * undo, and dropped when a shape asks for it.
     */
    private Bitmap backupBitmap;

    /**
     * The real drawing, sized in bitmap pixels (width by height), which outlives frame changes.
     */
    private Bitmap drawBitmap;
    private Canvas drawCanvas;

    /**
     * Bitmap size in pixels; fixed after construction, unlike the view frame.
     */
    private int width;
    private int height;
    /**
     * Bitmap pixels per view unit on each axis; drawCanvas is scaled by these so shapes can draw
     * in view coordinates.
     */
    private float xScale;
    private float yScale;

    private String fontName;

    private Util.Rect defaultFrame;

    private Paint bitmapPaint;
    private android.graphics.Rect srcRect;
    /**
     * Reused by onDraw on every draw; its size is filled in from the measured view size each time.
     */
    private android.graphics.Rect dstRect;

    /**
     * Screen position of the view, captured on touch down and reused for the move and up events of
     * the same gesture.
     */
    private int[] coord;

    //
    // life cycle
    //
    public CanvasView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CanvasView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public CanvasView(@NonNull Context context, @Nullable AttributeSet attributeSet, @AttrRes int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    /**
     * Only this constructor creates the bitmap, the canvas, the context and the shapes.
     */
    public CanvasView(Context context, Util.Rect frame, Util.Size size) {
        super(context);
        init(context);

        setLayoutParams(Util.layoutParamsByFrame(frame));
        // A FrameLayout skips onDraw by default, so this is needed for the bitmap to appear.
        setWillNotDraw(false);

        // Example: a frame 300 wide over a bitmap 600 wide gives xScale 2, so a touch at x=100
        // draws at pixel 200.
        xScale = size.width / frame.width;
        yScale = size.height / frame.height;
        defaultFrame = new Util.Rect(frame);
        width = (int)size.width;
        height = (int)size.height;

        drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        // From here on, anything drawn through drawCanvas uses view units and is stretched to
        // bitmap pixels.
        drawCanvas.scale(xScale, yScale);

        this.context = new CanvasContext(drawCanvas);
        this.context.setClear(false);

        pencilShape = new PencilShape(R.integer.commandid_drawingtool_pencil, this.context, this);
        lineShape = new LineShape(R.integer.commandid_drawingtool_line, this.context, this);
        rectShape = new RectShape(R.integer.commandid_drawingtool_rect1, this.context, this);
        roundRectShape = new RoundRectShape(R.integer.commandid_drawingtool_roundrect1, this.context, this, Util.dip2px(context, 20));
        rubberShape = new RubberShape(R.integer.commandid_drawingtool_rubber, this.context, this);
        pentagramShape = new PentagramShape(R.integer.commandid_drawingtool_pentagram1, this.context, this);
        triangleShape = new PolygonShape(R.integer.commandid_drawingtool_triangle1, this.context, this, 3, 0);
        rhombusShape = new PolygonShape(R.integer.commandid_drawingtool_rhombus1, this.context, this, 4, 1);
        pentagonShape = new PolygonShape(R.integer.commandid_drawingtool_pentagon1, this.context, this, 5, 0);
        ellipseShape = new EllipseShape(R.integer.commandid_drawingtool_ellipse1, this.context, this, false);
        circleShape = new EllipseShape(R.integer.commandid_drawingtool_circle1, this.context, this, true);
        heartShape = new HeartShape(R.integer.commandid_drawingtool_heart1, this.context, this);
        textShape = new TextShape(R.integer.commandid_drawingtool_text, this.context, this,
                Util.dip2px(context, 1), Util.dip2px(context, 5));
        textShape.setTextShapeListener(this);
        pictureShape = new PictureShape(R.integer.commandid_drawingtool_picture, this.context, this,
                Util.dip2px(context, 1), Util.dip2px(context, 5));
        pictureShape.setPictureShapeListener(this);

        // Pencil is the default tool.
        currentShape = pencilShape;

        // 10 here means 10 bitmap pixels; setLineWidth divides it by the scale because the canvas
        // scale multiplies it back.
        setLineWidth(10);
        // The alpha is not taken from this argument; setColor keeps the hardness that
        // context.color already had.
        setColor(Color.argb(255, 0, 255, 0));
        setStyle(1);

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        srcRect = new android.graphics.Rect(0, 0, width, height);
        dstRect = new android.graphics.Rect(0, 0, 0, 0);
        coord = new int[2];
    }

    void init(Context context) {
    }

    public void setListener(CanvasViewListener listener) {
        this.listener = listener;
    }

    void _backupCanvasImage() {
        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
        // The copy taken here is what both _restoreCanvasImage and undo draw back.
        backupBitmap = Bitmap.createBitmap(drawBitmap);
    }

    void _restoreCanvasImage() {
        if (backupBitmap != null) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // The destination is in view units, and the canvas scale stretches it over the whole
            // bitmap.
            android.graphics.Rect dstRect = new android.graphics.Rect(0,0, layoutParams.width, layoutParams.height);
            android.graphics.Rect srcRect = new android.graphics.Rect(0,0, backupBitmap.getWidth(), backupBitmap.getHeight());
            // Clearing first matters because the backup may have transparent areas that would
            // otherwise let newer strokes show through.
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawCanvas.drawBitmap(backupBitmap, srcRect, dstRect, bitmapPaint);
        }
    }

    public void clearCanvas() {
        // Backing up before clearing lets undo bring the cleared drawing back.
        _backupCanvasImage();
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * Returns the live bitmap, so later strokes keep changing what the caller holds.
     */
    public Bitmap canvasImage() {
        return drawBitmap;
    }

    /**
     * Draws over the current content without clearing it and without a backup, stretched to fill
     * the view area, which the canvas scale maps to the whole bitmap.
     */
    public void setCanvasImage(Bitmap image) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        android.graphics.Rect dstRect = new android.graphics.Rect(0,0, layoutParams.width, layoutParams.height);
        android.graphics.Rect srcRect = new android.graphics.Rect(0,0, image.getWidth(), image.getHeight());
        drawCanvas.drawBitmap(image, srcRect, dstRect, bitmapPaint);
        invalidate();
    }

    // CanvasContext properties access
    public int color() {
        return context.color;
    }

    /**
     * Hardness is the colour's alpha as a fraction; alpha 255 gives 1.0 and alpha 127 gives about
     * 0.5.
     */
    public float hardness() {
        return Color.alpha(color())/255.0f;
    }

    public void setColor(int color) {
        // Only the RGB comes from the argument. With hardness 0.5 the new alpha is (int)127.5 =
        // 127.
        context.color = Color.argb((int)(255.0f*hardness()), Color.red(color), Color.green(color), Color.blue(color));
        context.paint.setColor(context.color);
    }

    /**
     * Expects a value from 0 to 1 and keeps the current RGB. For example, 0.25 on opaque red gives
     * alpha 63.
     */
    public void setHardness(float hardness) {
        int baseColor = color();
        context.color = Color.argb((int)(255.0f*hardness), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        context.paint.setColor(context.color);
    }

    public int style() {
        return context.style;
    }

    public void setStyle(int style) {
        context.setStyle(style);
    }

    public void setPatternImage(Bitmap image) {
        if (image != null) {
            // The pattern tiles in both directions and replaces the flat colour wherever the paint
            // fills or strokes.
            Shader s = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix m = new Matrix();
            // Counters the canvas scale so that each pattern pixel lands on one bitmap pixel. With
            // scale 2 the matrix halves it and the canvas doubles it back.
            m.setScale(1/xScale, 1/yScale);
            s.setLocalMatrix(m);
            context.paint.setShader(s);
        } else {
            context.paint.setShader(null);
        }
    }

    public float lineWidth() {
        return context.lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        context.lineWidth = lineWidth;
        // Stroke width is stored in view units and uses the average of both scales. With xScale 2
        // and yScale 2, a lineWidth of 10 gives a stroke of 5, which is drawn 10 pixels wide.
        context.paint.setStrokeWidth((float)(lineWidth/((xScale+yScale)/2.0)));
    }

    /**
     * Resizes the view but keeps the bitmap and its content, so only the mapping from view units
     * to pixels changes.
     */
    public void setFrame(Util.Rect frame) {
        setLayoutParams(Util.layoutParamsByFrame(frame));

        // Canvas scales multiply, so the old scale is undone before the new one is applied;
        // skipping this would compound the two.
        drawCanvas.scale(1/xScale, 1/yScale);

        xScale = width / frame.width;
        yScale = height / frame.height;

        drawCanvas.scale(xScale, yScale);

        // Recomputes the stroke width for the new scale so lines keep the same pixel width.
        setLineWidth(lineWidth());

        // The pattern matrix also depends on the scale and must follow it, or the tiles would grow
        // or shrink with the frame.
        if (context.paint.getShader() != null) {
            Shader s = context.paint.getShader();
            Matrix m = new Matrix();
            m.setScale(1/xScale, 1/yScale);
            s.setLocalMatrix(m);
        }

        invalidate();
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Maps a tool command to its shape and style. The paired ids of each two-variant shape pass
     * style 1 and style 2. Gradient and pattern commands reuse the pencil. An unknown id keeps the
     * current shape.
     */
    public void setCurrentShapeById(int commandid) {
        switch (commandid) {
            case R.integer.commandid_drawingtool_pencil:
            case R.integer.commandid_drawingtool_lineargradient:
            case R.integer.commandid_drawingtool_radialgradient:
            case R.integer.commandid_drawingtool_pattern:
                currentShape = pencilShape;
                context.setClear(false);
                setStyle(1);
                break;
            case R.integer.commandid_drawingtool_line:
                currentShape = lineShape;
                setStyle(1);
                break;
            case R.integer.commandid_drawingtool_rect1:
            case R.integer.commandid_drawingtool_rect2:
                currentShape = rectShape;
                setStyle(commandid == R.integer.commandid_drawingtool_rect1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_roundrect1:
            case R.integer.commandid_drawingtool_roundrect2:
                currentShape = roundRectShape;
                setStyle(commandid == R.integer.commandid_drawingtool_roundrect1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_rubber:
                currentShape = rubberShape;
                context.setClear(true);
                setStyle(1);
                break;
            case R.integer.commandid_drawingtool_pentagram1:
            case R.integer.commandid_drawingtool_pentagram2:
                currentShape = pentagramShape;
                setStyle(commandid == R.integer.commandid_drawingtool_pentagram1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_triangle1:
            case R.integer.commandid_drawingtool_triangle2:
                currentShape = triangleShape;
                setStyle(commandid == R.integer.commandid_drawingtool_triangle1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_rhombus1:
            case R.integer.commandid_drawingtool_rhombus2:
                currentShape = rhombusShape;
                setStyle(commandid == R.integer.commandid_drawingtool_rhombus1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_pentagon1:
            case R.integer.commandid_drawingtool_pentagon2:
                currentShape = pentagonShape;
                setStyle(commandid == R.integer.commandid_drawingtool_pentagon1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_ellipse1:
            case R.integer.commandid_drawingtool_ellipse2:
                currentShape = ellipseShape;
                setStyle(commandid == R.integer.commandid_drawingtool_ellipse1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_circle1:
            case R.integer.commandid_drawingtool_circle2:
                currentShape = circleShape;
                setStyle(commandid == R.integer.commandid_drawingtool_circle1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_heart1:
            case R.integer.commandid_drawingtool_heart2:
                currentShape = heartShape;
                setStyle(commandid == R.integer.commandid_drawingtool_heart1 ? 1 : 2);
                break;
            case R.integer.commandid_drawingtool_text:
                currentShape = textShape;
                setStyle(2);
                break;
            case R.integer.commandid_drawingtool_picture:
                currentShape = pictureShape;
                setStyle(2);
                break;
        }
        // Only the rubber erases; every other tool paints.
        context.setClear(currentShape == rubberShape);
    }

    /**
     * The restore wipes whatever preview the picture tool drew since touch down; a null picture
     * therefore acts as a cancel.
     */
    public void insertPicture(Bitmap picture) {
        _restoreCanvasImage();
        if (picture != null) {
            // Uses context.paint, so the current alpha fades the picture. The picture is stretched
            // to pictureRect in view units, ignoring its aspect ratio.
            context.canvas.drawBitmap(picture,
                    new Rect(0, 0, picture.getWidth(), picture.getHeight()),
                    new Rect((int)pictureRect.left, (int)pictureRect.top, (int)(pictureRect.left+pictureRect.width), (int)(pictureRect.top+pictureRect.height)),
                    context.paint);
        }
        invalidate();
    }

    /**
     * Swaps the current drawing with the backup, so a second undo restores what the first removed.
     * After a discard request it does nothing until the next touch.
     */
    public void undo() {
        if (backupBitmap != null) {
            // Copied before _backupCanvasImage, because that call recycles the old backup.
            Bitmap currBitmap = Bitmap.createBitmap(backupBitmap);
            _backupCanvasImage();

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            android.graphics.Rect dstRect = new android.graphics.Rect(0,0, layoutParams.width, layoutParams.height);
            Rect srcRect = new android.graphics.Rect(0,0, currBitmap.getWidth(), currBitmap.getHeight());
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawCanvas.drawBitmap(currBitmap, srcRect, dstRect, bitmapPaint);
            invalidate();
        }
    }

    //
    // override methods
    //
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The whole bitmap is stretched to the measured view size, so a frame with a different
        // aspect ratio distorts the display but not the stored pixels.
        dstRect.set(0, 0, getMeasuredWidth(),getMeasuredHeight());
        canvas.drawBitmap(drawBitmap, srcRect, dstRect, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;

        // getAction is read without masking, so extra-pointer events match no case and are
        // ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts with a fresh backup, which is what the shape restores and
                // what undo returns to.
                _backupCanvasImage();

                // Raw screen coordinates minus the view's screen origin give view-local points,
                // which the scaled canvas converts to pixels.
                getLocationOnScreen(coord);
                x = event.getRawX()-coord[0];
                y = event.getRawY()-coord[1];
                currentShape.touchBeganAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                x = event.getRawX()-coord[0];
                y = event.getRawY()-coord[1];
                currentShape.touchMovedAt(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                x = event.getRawX()-coord[0];
                y = event.getRawY()-coord[1];
                currentShape.touchEndedAt(x, y);
                break;
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    //
    // interface ShapeListener
    //
    @Override
    public void shapeNeedDisplayInRect(Shape shape, float left, float top, float right, float bottom) {
        // The bounds are in view coordinates and are truncated to whole values.
        invalidate((int)left, (int)top, (int)right, (int)bottom);
    }

    @Override
    public void shapeRequestBackupRestoreCanvasImage(Shape shape, boolean backup) {
        // A backup request needs no action because the copy was already taken at touch down; a
        // restore redraws that copy to clear the shape's preview.
        if (!backup) {
            _restoreCanvasImage();
        }
    }

    @Override
    public void shapeRequestDiscardBackupCanvasImage(Shape shape) {
        // After this, undo and restore do nothing until the next touch down takes a new copy.
        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
    }

    //
    // interface TextShapeListener
    //
    @Override
    public void textShapeRequestTextInRect(TextShape shape, float left, float top, float right, float bottom) {
        // Width and height are derived from the right and bottom edges.
        textRect = new Util.Rect(left, top, right - left, bottom - top);
        // A near-zero drag falls back to 20% of the view height; for a 500-high view that is a
        // 100-high box. The width is left as dragged.
        if (textRect.height < 2) {
            textRect.height = getMeasuredHeight()*0.2f;
        }

        // Posted on a Handler bound to the calling thread and run 100 ms later; the dialog and
        // input field are built at that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final EditText editText = new EditText(getContext());
                editText.setText("");

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.main_drawingtool_add_text_dialog_title_text);
                builder.setView(editText);
                builder.setPositiveButton(R.string.main_drawingtool_add_text_dialog_add_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes the preview box the text tool drew before the text is painted.
                        _restoreCanvasImage();
                        String text = editText.getText().toString();

                        // The box height becomes the font size.
                        context.paint.setTextSize(textRect.height);

                        // User-installed fonts are checked before built-in ones, and sans-serif is
                        // the fallback when neither knows fontName.
                        String fontFile = FontManager.findUserFont(fontName);
                        if (fontFile == null) {
                            fontFile = FontManager.findFont(fontName);
                        }
                        if (fontFile != null) {
                            Typeface typeFace = Typeface.createFromFile(fontFile);
                            context.paint.setTypeface(typeFace);
                        } else {
                            Typeface typeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                            context.paint.setTypeface(typeFace);
                        }

                        Rect bounds = new Rect();
                        context.paint.getTextBounds(text, 0, text.length(), bounds);

                        Paint.FontMetricsInt fm = context.paint.getFontMetricsInt();
                        // Centres the line vertically: fm.top is negative and fm.bottom positive.
                        // With a height of 120, top -80 and bottom 20, y = (120-100)/2+80 = 90, so
                        // the glyph box spans 10 to 110.
                        int y = ((int)textRect.height-fm.bottom+fm.top)/2-fm.top;
                        context.canvas.drawText(text, textRect.left, textRect.top+y, context.paint);

                        invalidate();
                    }
                });
                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling only removes the preview, so nothing from the gesture stays
                        // on the bitmap.
                        _restoreCanvasImage();
                        invalidate();
                    }
                });
                builder.show();

                // Called after show so the field already belongs to a visible dialog.
                if (listener != null) {
                    listener.canvasViewNeedSoftKeyboard(CanvasView.this, editText);
                }
            }
        }, 100);
    }

    //
    // interface PictureShapeListener
    //
    @Override
    public void pictureShapeRequestPictureInRect(PictureShape shape, float left, float top, float right, float bottom) {
        // The same 2-unit threshold as the text tool applies here, with a fallback of 20% of the
        // view on each axis. For example, a tap in a 400 by 500 view gives an 80 by 100 box.
        pictureRect = new Util.Rect(left, top, right - left, bottom - top);
        if (pictureRect.height < 2) {
            pictureRect.height = getMeasuredHeight()*0.2f;
        }
        if (pictureRect.width < 2) {
            pictureRect.width = getMeasuredWidth()*0.2f;
        }
        if (listener != null) {
            listener.canvasViewRequestAPicture(this, width, height);
        }
    }

}
