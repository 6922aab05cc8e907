/*
 * Lets the user drag out a dashed rectangle on the drawing canvas and, when the touch ends, hands
 * the rectangle with sorted corners to a TextShapeListener so text can be requested for that area.
 * touchBeganAt fixes both corners at the touch point and calls
 * shapeRequestBackupRestoreCanvasImage with true. Each move updates pt1 and posts a delayed
 * redraw, which calls the same method with false and then strokes the rectangle. Each redraw
 * invalidates the union of the current and previous padded rectangles, so the area the last
 * outline covered is refreshed too.
 */
package com.mirelia.android.cutecut.drawing;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;

import com.mirelia.android.cutecut.Util;

public class TextShape extends Shape
{
	/**
	 * pt0 is the anchor set at touch start and pt1 follows the finger; only touchEndedAt reorders
	 * them so that pt0 holds the smaller coordinates.
	 */
	Util.Point pt0 = new Util.Point();
	Util.Point pt1 = new Util.Point();
	
	// Для режима "текст"
	Paint dashLinePaint = new Paint(); // Рисует пунктирный прямоугольник при выделении области текста
	Path path;
	/**
	 * Padded area invalidated by the last redraw; it starts as an empty RectF, which adds nothing
	 * to the first union.
	 */
	RectF savedRect;
	
	// Что говорит существо Shape "текст" плеймейкеру
	interface TextShapeListener
	{
		/**
		 * Called once per gesture from touchEndedAt, always with x0 <= x1 and y0 <= y1.
		 */
		void textShapeRequestTextInRect(TextShape shape, float x0, float y0, float x1, float y1);
	}
	private TextShapeListener textShapeListener;
	
	//
	// =========================================
	//
	
	TextShape(int anID, CanvasContext aContext, ShapeListener aListener, int lineWidth, int dashLength)
	{
		super(anID, aContext, aListener);
		
		// Для режима Текст
		dashLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
		dashLinePaint.setStyle(Paint.Style.STROKE);
		dashLinePaint.setColor(Color.YELLOW);
		dashLinePaint.setStrokeWidth(lineWidth);
		// Dash and gap are both dashLength long, so a value of 5 gives 5 px of line followed by 5
		// px of gap.
		dashLinePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, 0));
		
		path = new Path();
	}
	
	/**
	 * Runs from the Runnable posted by touchMovedAt; the false call pairs with the true call in
	 * touchBeganAt and comes before the new outline is stroked.
	 */
	void _issueDraw()
	{
		listener.shapeRequestBackupRestoreCanvasImage(this, false);
		drawShape();
	}
	
	void drawShape()
	{
		// The context's line width only pads the invalidated area; the dashed outline uses its own
		// stroke width.
		float shapeLineWidth = context.lineWidth;
		
		// Sorts local copies only, so pt0 and pt1 keep their order: a drag from (100,80) to
		// (40,20) draws the rectangle (40,20)-(100,80).
		float x0 = pt0.x;
		float x1 = pt1.x;
		if (x0 > x1) {
			float tmp = x0;
			x0 = x1;
			x1 = tmp;
		}
		float y0 = pt0.y;
		float y1 = pt1.y;
		if (y0 > y1) {
			float tmp = y0;
			y0 = y1;
			y1 = tmp;
		}
		
		path.reset();
		path.addRect(x0, y0, x1, y1, Path.Direction.CCW);
		
		context.canvas.drawPath(path, dashLinePaint);
		
		// Pads each side by lineWidth+1, so with a line width of 3 the rectangle (40,20)-(100,80)
		// invalidates (36,16)-(104,84).
		RectF newRect = new RectF(x0 - (shapeLineWidth+1), y0 - (shapeLineWidth+1), x1 + (shapeLineWidth+1), y1 + (shapeLineWidth+1));
		if (savedRect != null) {
			newRect.union(savedRect);
		}
		listener.shapeNeedDisplayInRect(this, newRect.left, newRect.top, newRect.right, newRect.bottom);
		savedRect = newRect;
	}
	
	public void setTextShapeListener(TextShapeListener textShapeListener)
	{
		this.textShapeListener = textShapeListener;
	}
	
	//
	// Touch handlers
	//
    
	void touchBeganAt(float x, float y)
	{
		// Both corners start at the touch point, so a redraw before any move shows an empty
		// rectangle.
		pt0.x = pt1.x = x;
		pt0.y = pt1.y = y;
		
		savedRect = new RectF();
		
		listener.shapeRequestBackupRestoreCanvasImage(this, true);
	}

    void touchMovedAt(float x, float y)
	{
		pt1.x = x;
		pt1.y = y;
		
		// Отложенная перерисовка
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				_issueDraw();
			}
		}, 10);
	}

    void touchEndedAt(float x, float y)
	{
		// Sorts the stored corners in place, unlike drawShape, so pt0 becomes the top-left corner.
		if (pt0.x > pt1.x) {
			float tmp = pt0.x;
			pt0.x = pt1.x;
			pt1.x = tmp;
		}
		if (pt0.y > pt1.y) {
			float tmp = pt0.y;
			pt0.y = pt1.y;
			pt1.y = tmp;
		}
		// setTextShapeListener must have been called before the first gesture ends, because the
		// listener is used here directly.
		textShapeListener.textShapeRequestTextInRect(this, pt0.x, pt0.y, pt1.x, pt1.y);
	}
}
