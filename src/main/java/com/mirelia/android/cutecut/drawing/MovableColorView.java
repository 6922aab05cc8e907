/*
 * Shows the current fill as a swatch and edits it. The fill is one of five modes: hollow, solid
 * color, texture pattern, linear gradient or radial gradient. A click opens the popup for the
 * current mode. The popup's callbacks store the new values, then _updateContent rebuilds
 * contentPaint and invalidates, and onDraw paints the swatch. Pattern and gradient modes keep a
 * bitmap in pattern, and gradients are rendered at canvasSize, so setCanvasSize should precede a
 * gradient mode setter. Settings are read from SharedPreferences in the constructor and written
 * back on detach, and a listener is told of color and pattern changes.
 */
package com.mirelia.android.cutecut.drawing;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.mirelia.android.cutecut.PopupColorMatrixView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MovableColorView extends MovableView
			implements	
					PopupColorMatrixView.PopupColorMatrixViewListener,
					ColorPickerDialogFragment.ColorPickerDialogListener,
                    PopupGridView.PopupGridViewListener,
                    PopupGradientView.PopupGradientViewListener
{
	/**
	 * Implemented by the host. The two Changed callbacks report a new color or bitmap, and
	 * movableColorViewGetFragmentManager supplies the manager used to show the color picker
	 * dialog.
	 */
	public static interface MovableColorViewListener
	{
		public void movableColorViewColorChanged(MovableColorView v, int color);
		public void movableColorViewPatternChanged(MovableColorView v, Bitmap pattern);
		public FragmentManager movableColorViewGetFragmentManager(MovableColorView v);
	}
	
	/**
	 * Keys in the shared preferences file read by _loadProperties and written by _saveProperties.
	 */
	private static final String colorViewColorKey = "ColorViewColor";
	private static final String colorViewPatternKey = "ColorViewPattern";
	private static final String colorViewModeKey = "ColorViewMode";

    /**
     * Offset for texture command ids, so the sixteen textures get ids 10001 to 10016.
     */
    private static final int TEXTURE_GRID_COMMAND_BASE_ID = 10000;

    private static final String colorViewLinearStartColorKey = "ColorViewLinearStartColor";
    private static final String colorViewLinearEndColorKey = "ColorViewLinearEndColor";
    private static final String colorViewLinearStartLocationKey = "ColorViewLinearStartLocation";
    private static final String colorViewLinearEndLocationKey = "ColorViewLinearEndLocation";

    private static final String colorViewRadialStartColorKey = "ColorViewRadialStartColor";
    private static final String colorViewRadialEndColorKey = "ColorViewRadialEndColor";
    private static final String colorViewRadialStartLocationKey = "ColorViewRadialStartLocation";
    private static final String colorViewRadialEndLocationKey = "ColorViewRadialEndLocation";

	/**
	 * Holds one of the five Mode_ constants below, and every drawing and click branch switches on
	 * it. The constructor sets it to Mode_Color before any saved value is loaded.
	 */
	private int mode = Mode_Hollow;
	private final static int Mode_Hollow = 0;
	private final static int Mode_Color = 1;
	private final static int Mode_Pattern = 2;
    private final static int Mode_Gradient_Linear = 3;
    private final static int Mode_Gradient_Radial = 4;

	/**
	 * Scales content alpha as 255 * hardness, so 1.0 gives 255 and 0.5 gives (int)127.5 = 127.
	 */
	private float hardness;
	private int color;
	/**
	 * Bitmap behind pattern and both gradient modes. patternFile is the texture's asset name, such
	 * as "03.jpg".
	 */
	private Bitmap pattern;
	private String patternFile;

    private int linearGradientStartColor;
    private int linearGradientEndColor;
    private int radialGradientStartColor;
    private int radialGradientEndColor;
    /**
     * Locations are fractions of the canvas size. For example, (0.15, 0.5) on a 200x100 canvas
     * gives the pixel point (30, 50).
     */
    private Util.Point linearGradientStartLocation;
    private Util.Point linearGradientEndLocation;
    private Util.Point radialGradientStartLocation;
    private Util.Point radialGradientEndLocation;

	private Paint backPaint;
	private Paint roundCornerBorderPaint;
	private float roundCornerRadius;
	private Paint hollowPaint;
	/**
	 * Gap between the bordered backing and the hollow and content fill.
	 */
	private int hollowInset;
	private Paint contentPaint;
	private RectF drawRect;
	
	private MovableColorViewListener colorViewListener;
	private PopupColorMatrixView colorMatrixView;
	private PopupGridView popupGridView;
    private PopupGradientView popupGradientView;

    /**
     * Size at which gradients are rendered. It stays null until setCanvasSize, and while it is
     * null the gradient bitmap is null.
     */
    private Util.Size canvasSize;

	public MovableColorView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean isLandscape)
	{
		super(context, portraitFrame, landscapeFrame, isLandscape);
		
		// Without this, onDraw is skipped for a view flagged as not drawing, and the swatch would
		// stay blank.
		setWillNotDraw(false);
		
		mode = Mode_Color;
		hardness = 1.0f;
		color = Color.argb(255, 0, 255, 0);

        linearGradientStartColor = Color.argb(255, 0, 255, 0);
        linearGradientEndColor = Color.argb(255, 255, 255, 0);
        radialGradientStartColor = Color.argb(255, 0, 255, 0);
        radialGradientEndColor = Color.argb(255, 255, 255, 0);
        linearGradientStartLocation = new Util.Point(0.15f, 0.5f);
        linearGradientEndLocation = new Util.Point(0.85f, 0.5f);
        radialGradientStartLocation = new Util.Point(0.5f, 0.5f);
        radialGradientEndLocation = new Util.Point(0.85f, 0.85f);

		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);
		
		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(Color.WHITE);
		backPaint.setStyle(Paint.Style.FILL);
		
		roundCornerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		roundCornerBorderPaint.setStyle(Paint.Style.STROKE);
		roundCornerBorderPaint.setColor(Color.argb(255, 128, 128, 128));
		roundCornerBorderPaint.setStrokeWidth(Util.dip2px(context, 2.0f));
		roundCornerRadius = Util.dip2px(context, 3.0f);
				
		hollowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.hollow_back);
		hollowPaint.setStyle(Paint.Style.FILL);
		// A repeating tile shows through wherever the content is transparent or translucent.
		hollowPaint.setShader(new BitmapShader(img, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		hollowInset = Util.dip2px(context, 2.0f);
		
		contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		contentPaint.setStyle(Paint.Style.FILL);
		contentPaint.setColor(color);

		drawRect = new RectF();
		
		// Runs last because restoring a mode calls _updateContent, which needs contentPaint to
		// exist. A saved gradient mode is restored here while canvasSize is still null.
		_loadProperties();
	}

    /**
     * Each entry is {commandId, 0, imageIndex, 0}, for example {10003, 0, 3, 0} for i = 3. The
     * selected index later becomes the asset name "%02d.jpg".
     */
    List<int[]> _buildTexturesGridSelectionList()
    {
        ArrayList<int[]> l = new ArrayList<int[]>();

        for (int i = 1; i <= 16; i++) {
            l.add(new int[] { i + TEXTURE_GRID_COMMAND_BASE_ID, 0, i, 0 });
        }

        return l;
    }

    /**
     * Returns null for a null source. Otherwise it takes the rectangle that Util.fitSizeInRect
     * gives for the destination size within the source pixels, truncates it to ints and draws it
     * stretched into a new dstWidth x dstHeight bitmap.
     */
    Bitmap _cropBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight)
    {
        if (srcBitmap == null)
        {
            return null;
        }

        Util.Rect pixelRect = new Util.Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        Util.Rect dstRect = Util.fitSizeInRect(dstWidth, dstHeight, pixelRect);

        Bitmap bm = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        android.graphics.Rect src = new android.graphics.Rect((int)dstRect.left, (int)dstRect.top, (int)(dstRect.left + dstRect.width), (int)(dstRect.top + dstRect.height));
        android.graphics.Rect dst = new android.graphics.Rect(0, 0, dstWidth, dstHeight);

        canvas.drawBitmap(srcBitmap, src, dst, paint);

        return bm;
    }

    Bitmap _getGradientImageOfSize(Util.Size size)
    {
        if (size == null)
        {
            return null;
        }

        // Fractional sizes are truncated, and createBitmap throws if either side comes out below
        // 1.
        Bitmap bm = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        Util.Point startPoint, endPoint;

        // Only radial mode uses the radial set. Any other mode, including Color when called from
        // the popup path, uses the linear locations and colors.
        if (mode == Mode_Gradient_Radial)
        {
            startPoint = new Util.Point(size.width * radialGradientStartLocation.x, size.height * radialGradientStartLocation.y);
            endPoint = new Util.Point(size.width * radialGradientEndLocation.x, size.height * radialGradientEndLocation.y);
        }
        else
        {
            startPoint = new Util.Point(size.width * linearGradientStartLocation.x, size.height * linearGradientStartLocation.y);
            endPoint = new Util.Point(size.width * linearGradientEndLocation.x, size.height * linearGradientEndLocation.y);
        }

        if (mode == Mode_Gradient_Radial)
        {
            // The radius is the distance from start to end, e.g. on a 200x100 size the default
            // points (100,50) and (170,85) give sqrt(70*70 + 35*35), about 78.3. RadialGradient
            // rejects a radius of zero, so it is at least 1.
            float radius = Math.max(1, (float)Math.sqrt((startPoint.x - endPoint.x) * (startPoint.x - endPoint.x) + (startPoint.y - endPoint.y) * (startPoint.y - endPoint.y)));

            paint.setShader(new RadialGradient(startPoint.x, startPoint.y, radius,
                    radialGradientStartColor, radialGradientEndColor,
                    Shader.TileMode.CLAMP));
        }
        else
        {
            // With CLAMP, pixels before the start point take the start color and pixels past the
            // end point take the end color.
            paint.setShader(new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y,
                    linearGradientStartColor, linearGradientEndColor,
                    Shader.TileMode.CLAMP));
        }

        canvas.drawRect(0, 0, size.width, size.height, paint);

        return bm;
    }

	/**
	 * Reads assets/textures/<filename> in full, using available() as the length. A missing file,
	 * an IOException or an empty file yields null, and the stream is closed on every path.
	 */
	Bitmap _loadBitmapFromAsset(Context context, String filename)
	{
		AssetManager am = context.getAssets();
		
		Bitmap bm = null;
		InputStream is = null;
		
		try {
			is = am.open("textures/" + filename);
			int length = is.available();
			
			if (length > 0)
			{
				byte[] data = new byte[length];
				
				if (data != null)
				{
					is.read(data);
					bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
			
		} catch (IOException e) {
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
		
		return bm;
	}

	/**
	 * Each value is overridden only when its key exists, so a first launch keeps the constructor
	 * defaults. Locations come back as strings written by Util.Point.toString and are parsed by
	 * the Util.Point string constructor.
	 */
	void _loadProperties()
	{
		Context context = getContext();
		SharedPreferences prefs = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
		if (prefs.contains(MovableColorView.colorViewModeKey))
		{
			mode = prefs.getInt(colorViewModeKey, mode);
		}
		
		if (prefs.contains(MovableColorView.colorViewColorKey))
		{
			color = prefs.getInt(colorViewColorKey, color);
		}
		
		if (prefs.contains(MovableColorView.colorViewPatternKey))
		{
			// Only the name is restored here. The bitmap itself is loaded later by setPatternMode.
			patternFile = prefs.getString(colorViewPatternKey, "");
		}

        if (prefs.contains(colorViewLinearStartColorKey))
        {
            linearGradientStartColor = prefs.getInt(colorViewLinearStartColorKey, linearGradientStartColor);
        }

        if (prefs.contains(colorViewLinearEndColorKey))
        {
            linearGradientEndColor = prefs.getInt(colorViewLinearEndColorKey, linearGradientEndColor);
        }

        if (prefs.contains(colorViewRadialStartColorKey))
        {
            radialGradientStartColor = prefs.getInt(colorViewRadialStartColorKey, radialGradientStartColor);
        }

        if (prefs.contains(colorViewRadialEndColorKey))
        {
            radialGradientEndColor = prefs.getInt(colorViewRadialEndColorKey, radialGradientEndColor);
        }

        if (prefs.contains(colorViewLinearStartLocationKey))
        {
            linearGradientStartLocation = new Util.Point(prefs.getString(colorViewLinearStartLocationKey, linearGradientStartLocation.toString()));
        }

        if (prefs.contains(colorViewLinearEndLocationKey))
        {
            linearGradientEndLocation = new Util.Point(prefs.getString(colorViewLinearEndLocationKey, linearGradientEndLocation.toString()));
        }

        if (prefs.contains(colorViewRadialStartLocationKey))
        {
            radialGradientStartLocation = new Util.Point(prefs.getString(colorViewRadialStartLocationKey, radialGradientStartLocation.toString()));
        }

        if (prefs.contains(colorViewRadialEndLocationKey))
        {
            radialGradientEndLocation = new Util.Point(prefs.getString(colorViewRadialEndLocationKey, radialGradientEndLocation.toString()));
        }

		// Only the pattern and gradient modes need a bitmap rebuilt after restoring; color and
		// Hollow modes are fully handled by _updateContent.
		if (mode == Mode_Pattern)
		{
			setPatternMode();
		}
        else if (mode == Mode_Gradient_Linear)
        {
            setLinearGradientMode();
        }
        else if (mode == Mode_Gradient_Radial)
        {
            setRadialGradientMode();
        }

		_updateContent();
	}
	
	/**
	 * Writes every property, and apply() commits asynchronously. The pattern name is skipped when
	 * it is empty, so a previously saved name survives.
	 */
	void _saveProperties()
	{		
		Context context = getContext();
		SharedPreferences prefs = context.getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(MovableColorView.colorViewModeKey, mode);
		editor.putInt(MovableColorView.colorViewColorKey, color);
		if (patternFile != null && patternFile.length() > 0)
		{
			editor.putString(MovableColorView.colorViewPatternKey, patternFile);
		}

        editor.putInt(colorViewLinearStartColorKey, linearGradientStartColor);
        editor.putInt(colorViewLinearEndColorKey, linearGradientEndColor);
        editor.putInt(colorViewRadialStartColorKey, radialGradientStartColor);
        editor.putInt(colorViewRadialEndColorKey, radialGradientEndColor);
        editor.putString(colorViewLinearStartLocationKey, linearGradientStartLocation.toString());
        editor.putString(colorViewLinearEndLocationKey, linearGradientEndLocation.toString());
        editor.putString(colorViewRadialStartLocationKey, radialGradientStartLocation.toString());
        editor.putString(colorViewRadialEndLocationKey, radialGradientEndLocation.toString());

		editor.apply();
	}

	/**
	 * Returns null for a null source and the same bitmap unchanged for ratio 0. Otherwise it
	 * scales both axes, so a 100x50 bitmap at ratio 0.5 becomes 50x25.
	 */
	Bitmap _scaleBitmap(Bitmap srcBitmap, float ratio)
	{
		if (srcBitmap == null)
		{
			return null;
		}
		
		if (ratio == 0.0f)
		{
			return srcBitmap;
		}
		
		Bitmap bm;
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		
		Matrix m = new Matrix();
		m.preScale(ratio, ratio);
		
		bm = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, m, false);
		
		return bm;
	}

	/**
	 * Turns mode, color, hardness and pattern into contentPaint, then invalidates so onDraw picks
	 * up the change.
	 */
	void _updateContent()
	{
		if (mode == Mode_Pattern || mode == Mode_Gradient_Linear || mode == Mode_Gradient_Radial)
		{
			// With no bitmap yet, the previous paint is left untouched and nothing is invalidated.
			if (pattern == null)
			{
				return;
			}

			// Uses the layout params instead of the measured size, so it works before the view has
			// been laid out.
			ViewGroup.LayoutParams params = getLayoutParams();

			RectF rect = new RectF(0.0f, 0.0f, params.width, params.height);

			Bitmap bm = _cropBitmap(pattern, (int)rect.width(), (int)rect.height());

			contentPaint.setShader(new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			// The alpha applies on top of the clamped bitmap shader, so hardness fades patterns
			// and gradients too.
			contentPaint.setAlpha((int)(255.0f * hardness));
		}
		else if (mode == Mode_Color)
		{
			contentPaint.setShader(null);
			// setColor also sets alpha, so setAlpha must come after it. The color's own alpha is
			// replaced, not multiplied: a color with alpha 128 at hardness 1.0 draws at 255.
			contentPaint.setColor(color);
			contentPaint.setAlpha((int)(255.0f * hardness));
		}
		else
		{
			contentPaint.setShader(null);
			contentPaint.setColor(Color.TRANSPARENT);
		}
		
		invalidate();
	}
	
	// Implement MovableView

	@Override
	public void changeOrientation(boolean isLandscape)
	{
		// Runs first so the layout params read below already hold the frame for the new
		// orientation.
		super.changeOrientation(isLandscape);
		// The new frame is not laid out yet, so the popups are anchored to its params.
		LayoutParams params = (LayoutParams) getLayoutParams();
		
		if (colorMatrixView != null)
		{		
			// The color matrix is anchored at the horizontal centre, half the width below the top
			// margin, matching the anchor used in onClicked.
			Util.Point pt = new Util.Point(params.leftMargin + params.width / 2, params.topMargin + params.width / 2);

			colorMatrixView.reposition(getContext(), (ViewGroup)getParent(), pt, isLandscape);
		}

		if (popupGridView != null)
		{		
			// Grid and gradient popups are anchored at the top centre, as when they were opened.
			Util.Point pt = new Util.Point(params.leftMargin + params.width / 2,
					params.topMargin);
			popupGridView.reposition(getContext(), (ViewGroup)getParent(), pt);
		}

        if (popupGradientView != null)
		{		
			Util.Point pt = new Util.Point(params.leftMargin + params.width / 2,
					params.topMargin);
			popupGradientView.reposition(getContext(), (ViewGroup)getParent(), pt);
		}
	}

	/**
	 * Each popup reference is kept so that changeOrientation can move it and onDetachedFromWindow
	 * can dismiss it. Anchors come from getX/getY and the measured width.
	 */
	@Override
	void onClicked()
	{
		super.onClicked();
		// Each mode opens its own editor. Hollow mode opens nothing.
		if (mode == Mode_Gradient_Linear || mode == Mode_Gradient_Radial)
		{
			Util.Point pt = new Util.Point(getX() + getMeasuredWidth() / 2,
					getY());

            if (mode == Mode_Gradient_Radial) {
                // The radial flag and the radial colors and locations are passed, and the results
                // come back through popupGradientViewColorDidChange.
                popupGradientView = PopupGradientView.popupGradientViewInLayout(getContext(),
                        (ViewGroup)getParent(),
                        getResources().getString(R.string.main_popup_gradient_view_radial_gradient_title_text),
                        pt, true,
                        radialGradientStartColor, radialGradientEndColor,
                        radialGradientStartLocation, radialGradientEndLocation,
                        this);
            }
            else {
                popupGradientView = PopupGradientView.popupGradientViewInLayout(getContext(),
                                                                                (ViewGroup)getParent(),
                                                                                getResources().getString(R.string.main_popup_gradient_view_linear_gradient_title_text),
                                                                                pt, false,
                                                                                linearGradientStartColor, linearGradientEndColor,
                                                                                linearGradientStartLocation, linearGradientEndLocation,
                                                                                this);
            }
		}
		else if (mode == Mode_Pattern)
		{
			Util.Point pt = new Util.Point(getX() + getMeasuredWidth() / 2,
					getY());
			List<int[]> textures = _buildTexturesGridSelectionList();
			// The button width comes from a dimension resource. This view receives the pick in
			// popupGridViewCommandIdDidSelect.
			popupGridView = PopupGridView.popupGridViewInLayout(getContext(), (ViewGroup)getParent(),
					pt,
					textures,
                    getResources().getDimensionPixelSize(R.dimen.main_grid_view_texture_button_bounds_width),
					this, 1);
		}
		else if (mode == Mode_Color)
		{
			colorMatrixView = PopupColorMatrixView.popupColorMatrixViewInLayout(getContext(), (ViewGroup)getParent(),
					new Util.Point(getX() + getMeasuredWidth() / 2, getY() + getMeasuredWidth() / 2),
					isLandscape(), this);
		}
	}
    
    /**
     * Saves before dismissing the open popups, so they do not outlive the view. The superclass
     * call comes last.
     */
    @Override
    protected void onDetachedFromWindow() 
    {
    	_saveProperties();
    	
    	if (colorMatrixView != null)
    	{
    		colorMatrixView.dismiss();
    	}

    	if (popupGridView != null)
    	{
    		popupGridView.dismiss();
    	}

        if (popupGradientView != null)
        {
            popupGradientView.dismiss();
        }

        super.onDetachedFromWindow();
    }
	
	/**
	 * Paints in layers: a white rounded backing with a gray border, then the inset hollow tile,
	 * then the content. With roundCornerRadius 6 and hollowInset 4 on a 100x100 view, the border
	 * rect is (3,3)-(97,97) and the fill rect is (7,7)-(93,93).
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		drawRect.inset(roundCornerRadius / 2.0f, roundCornerRadius / 2.0f);
		canvas.drawRoundRect(drawRect, roundCornerRadius, roundCornerRadius, backPaint);
		canvas.drawRoundRect(drawRect, roundCornerRadius, roundCornerRadius, roundCornerBorderPaint);
		// The inner layers use half the corner radius, so they sit inside the border's curve.
		drawRect.inset(hollowInset, hollowInset);
		canvas.drawRoundRect(drawRect, roundCornerRadius / 2.0f, roundCornerRadius / 2.0f, hollowPaint);
		// Hollow mode shows only the hollow backing.
		if (mode != Mode_Hollow)
		{
			canvas.drawRoundRect(drawRect, roundCornerRadius / 2.0f, roundCornerRadius / 2.0f, contentPaint);
		}
	}

    @Override
    public void popupGridViewCommandIdDidSelect(PopupGridView v, int commandId)
    {
        // Dismisses the popup and clears its reference before loading, so later orientation or
        // detach code does not touch it.
        int n = v.imageIndexByCommandId(commandId);
        v.dismiss();
        popupGridView = null;

        // The index becomes a two-digit asset name: 3 gives "03.jpg" and 12 gives "12.jpg".
        patternFile = String.format("%02d.jpg", n);

        Context context = getContext();
        pattern = _loadBitmapFromAsset(context, patternFile);

        _updateContent();

        if (colorViewListener != null)
        {
            // The listener is called even when the asset failed to load and pattern is null.
            colorViewListener.movableColorViewPatternChanged(this, pattern);
        }
    }

    @Override
    public void popupGridViewDidDismissed(PopupGridView v)
    {
        // Clearing the reference stops changeOrientation and onDetachedFromWindow from using a
        // popup that is already gone.
        popupGridView = null;
    }

    @Override
    public void popupGradientViewColorDidChange(PopupGradientView v, int gradientStartColor, int gradientEndColor, Util.Point startLocation, Util.Point endLocation)
    {
        // Only stores the values in the set for the current mode, building new Point objects from
        // the ones passed in. The bitmap is not re-rendered until the popup is dismissed. In any
        // other mode the values are dropped.
        if (mode == Mode_Gradient_Radial)
        {
            radialGradientStartColor = gradientStartColor;
            radialGradientEndColor = gradientEndColor;
            radialGradientStartLocation = new Util.Point(startLocation);
            radialGradientEndLocation = new Util.Point(endLocation);
        }
        else if (mode == Mode_Gradient_Linear)
        {
            linearGradientStartColor = gradientStartColor;
            linearGradientEndColor = gradientEndColor;
            linearGradientStartLocation = new Util.Point(startLocation);
            linearGradientEndLocation = new Util.Point(endLocation);
        }
    }

    @Override
    public void popupGradientViewDidDismissed(PopupGradientView v)
    {
        // Renders the edited gradient at canvasSize. If canvasSize is null, pattern becomes null,
        // _updateContent returns early and the old paint stays, yet the listener is still
        // notified.
        pattern = _getGradientImageOfSize(canvasSize);
        _updateContent();

        if (colorViewListener != null)
        {
            colorViewListener.movableColorViewPatternChanged(this, pattern);
        }

        popupGradientView = null;
    }

    @Override
    public FragmentManager popupGradientViewGetFragmentManager(PopupGradientView v)
    {
        // Returns null when no listener is set.
        return colorViewListener != null ? colorViewListener.movableColorViewGetFragmentManager(this) : null;
    }

	// Implement PopupColorMatrixView.PopupColorMatrixViewListener
	@Override
	public void colorMatrixViewDidColorSelected(PopupColorMatrixView v,
			int color) {
		// Stores the color before _updateContent so the paint picks it up. The mode is not
		// switched, so outside color mode the swatch does not change.
		this.color = color;
		_updateContent();
		v.dismiss();
		colorMatrixView = null;
		
		if (colorViewListener != null)
		{
			colorViewListener.movableColorViewColorChanged(this, color);
		}
	}

	@Override
	public void colorMatrixViewMoreColorNeeded(PopupColorMatrixView v) 
	{
		// Starts the picker at the current color with dialog id 0. The matrix popup stays open, so
		// onColorSelected can add the pick to its recent colors.
		ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(0, null, getContext().getString(R.string.ok_text), color, false);
		f.setListener(this);
		f.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.DarkPickerDialogTheme);
		// The tag "d" identifies the dialog within the host's fragment manager.
		f.show(colorViewListener.movableColorViewGetFragmentManager(this), "d");	
	}

	@Override
	public void colorMatrixViewDidDismissed(PopupColorMatrixView v)
	{
		colorMatrixView = null;
	}

	// Implement ColorPickerDialogFragment.ColorPickerDialogListener
	@Override
	public void onColorSelected(int dialogId, int color)
	{
        this.color = color;
		_updateContent();
		// The picker's choice is added to the matrix popup's recent colors, and then that popup,
		// still open from colorMatrixViewMoreColorNeeded, is dismissed.
		colorMatrixView.addRecentColor(color);
		colorMatrixView.dismiss();
		colorMatrixView = null;
		
		if (colorViewListener != null)
		{
			colorViewListener.movableColorViewColorChanged(this, color);
		}
	}

	/**
	 * Cancelling the picker does nothing, so the color matrix popup stays open.
	 */
	@Override
	public void onDialogDismissed(int dialogId) {
	}

	// MovableColorView property accesses
	
	public void setHardness(float f)
	{
		// Applies at once. For example, 0.25 gives alpha (int)63.75 = 63 in pattern, gradient and
		// color modes.
		hardness = f;
		_updateContent();
	}

    /**
     * Only stores the size. The current gradient is re-rendered at this size only on the next
     * gradient mode setter or gradient popup dismissal.
     */
    public void setCanvasSize(Util.Size s)
    {
        canvasSize = s;
    }


    public void setHollowMode()
	{
		mode = Mode_Hollow;
		_updateContent();
	}

	public void setColorMode()
	{
		mode = Mode_Color;
		_updateContent();
	}

	/**
	 * Falls back to the first texture when no name is known, and reloads the bitmap from assets on
	 * every call.
	 */
	public void setPatternMode()
	{
		mode = Mode_Pattern;
		
		if (patternFile == null || patternFile.length() <= 0)
		{
			patternFile = "01.jpg";
		}
		
		Context context = getContext();
		pattern = _loadBitmapFromAsset(context, patternFile);
		
		_updateContent();
	}

    public void setLinearGradientMode()
    {
        // The mode is set before rendering because _getGradientImageOfSize picks the linear or
        // radial set from it.
        mode = Mode_Gradient_Linear;

        pattern = _getGradientImageOfSize(canvasSize);
        _updateContent();
    }

    public void setRadialGradientMode()
    {
        // As in linear mode, the mode is set first so the radial colors, locations and
        // distance-based radius are used.
        mode = Mode_Gradient_Radial;

        pattern = _getGradientImageOfSize(canvasSize);
        _updateContent();
    }

	/**
	 * Returns the raw Mode_ constant for code in this package.
	 */
	int mode() { return mode; }

	public int color() { return color; }
	public Bitmap pattern() { return pattern; }
	
	/**
	 * Optional. Color and pattern change notifications check it for null before calling.
	 */
	public void setColorViewListener(MovableColorViewListener listener)
	{
		colorViewListener = listener;
	}
}
