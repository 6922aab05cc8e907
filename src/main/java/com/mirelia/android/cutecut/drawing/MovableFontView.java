/*
 * A draggable box that shows the current font name, drawn in that font and sized to fit the text.
 * A tap opens a font list popup anchored at the box's top centre. Choosing a font updates the
 * name, re-measures the box, closes the popup and notifies the font view listener. The chosen name
 * is kept in the app's default shared preferences: it is read during construction and written when
 * the view is detached. Dragging and the per-orientation frame come from MovableView.
 */
package com.mirelia.android.cutecut.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirelia.android.cutecut.PopupFontListView;
import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.Util;
import com.mirelia.android.cutecut.fontmanager.FontManager;

public class MovableFontView extends MovableView implements PopupFontListView.PopupFontListViewListener {
    /**
     * Preference key for the chosen font name, in the same preferences file where MovableView
     * stores its per-class frame keys.
     */
    public static final String fontViewFontNameKey = "FontViewFontName";
    public interface MovableFontViewListener {
        void movableFontViewHowToInstallUserFont(MovableFontView view);
        void movableFontViewFontNameChanged(MovableFontView view, String fontName);
    }
    /**
     * Default until a stored name is loaded; if neither font lookup finds a file for the name,
     * _updateSize falls back to the system sans-serif face.
     */
    private String fontName = "Roboto Regular";
    private TextView textView;
    /**
     * Non-null only while a popup is open; both the dismiss callback and a font selection set it
     * back to null.
     */
    private PopupFontListView popupFontListView;
    private MovableFontViewListener fontViewListener;

    public String fontName() {
        return fontName;
    }

    /**
     * The superclass has already set layout params from the stored or default frame;
     * _loadProperties runs last because _updateSize needs both the text view and those params.
     */
    public MovableFontView(Context context, Util.Rect portraitFrame, Util.Rect landscapeFrame, boolean landscape) {
        super(context, portraitFrame, landscapeFrame, landscape);
        setBackgroundResource(R.drawable.toolarea_back);
        setPadding(0, 0, 0, 0);
        textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // Uses the same dimension as the Paint in _updateSize, so the measured text bounds match
        // the drawn text.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_text_size));
        addView(textView);
        _loadProperties();
    }

    @Override
    void onClicked() {
        // Anchor point: horizontal centre and top edge of this view, in parent coordinates.
        Util.Point popupPoint = new Util.Point(getX() + getMeasuredWidth() / 2, getY());
        popupFontListView = PopupFontListView.popupFontListViewInLayout(getContext(), (ViewGroup) getParent(), popupPoint, fontName, false, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The font name is saved before any open popup is dismissed, so a detach in mid-selection
        // still keeps the last confirmed name.
        _saveProperties();
        if (popupFontListView != null) {
            popupFontListView.dismiss();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void changeOrientation(boolean isLandscape) {
        super.changeOrientation(isLandscape);
        // The superclass replaces the layout params with the stored frame for the new orientation,
        // so the box is resized here to fit the text again.
        _updateSize();
        if (popupFontListView != null) {
            // The superclass has just moved this view to the new orientation's frame, so the popup
            // is re-anchored to it; that frame is not laid out yet, so it is read from the params.
            LayoutParams params = (LayoutParams) getLayoutParams();
            Util.Point popupPoint = new Util.Point(params.leftMargin + params.width / 2, params.topMargin);
            popupFontListView.reposition(getContext(), (ViewGroup) getParent(), popupPoint);
        }
    }

    void _loadProperties() {
        SharedPreferences prefs = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        // The current name is kept when no value has been stored yet.
        if (prefs.contains(fontViewFontNameKey)) {
            this.fontName = prefs.getString(fontViewFontNameKey, this.fontName);
        }
        _updateSize();
    }
    void _saveProperties() {
        SharedPreferences prefs = getContext().getSharedPreferences("com.mirelia.android.cutecut.DEFAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(fontViewFontNameKey, fontName);
        edit.apply();
    }

    /**
     * Looks the name up as a user font first, then as a built-in font, and applies the face to
     * both the text view and a measuring Paint. The box becomes the tight text bounds plus 20dp of
     * width and 10dp of height: bounds of 120x30 px at a density of 2 give 160x50 px.
     */
    void _updateSize() {
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.main_drawing_font_view_text_size));
        String fontPath = FontManager.findUserFont(fontName);
        if (null == fontPath) {
            fontPath = FontManager.findFont(fontName);
        }
        Typeface typeface;
        if (fontPath != null) {
            typeface = Typeface.createFromFile(fontPath);
        } else {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
        paint.setTypeface(typeface);
        textView.setTypeface(typeface);
        textView.setText(fontName);
        Rect rect = new Rect();
        paint.getTextBounds(fontName, 0, fontName.length(), rect);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = rect.width() + Util.dip2px(getContext(), 20);
        params.height = rect.height() + Util.dip2px(getContext(), 10);
        setLayoutParams(params);
    }

    public void setFontViewListener(MovableFontViewListener listener) {
        fontViewListener = listener;
    }

    @Override
    public void popupFontListViewDidDismissed(PopupFontListView fontListView) {
        popupFontListView = null;
    }

    @Override
    public void popupFontListViewFontDidSelected(PopupFontListView fontListView, String fontName) {
        this.fontName = fontName;
        _updateSize();
        // The popup is dismissed and released here directly rather than waiting for the dismiss
        // callback, so the listener below sees the popup already closed.
        popupFontListView.dismiss();
        popupFontListView = null;
        if (fontViewListener != null) {
            fontViewListener.movableFontViewFontNameChanged(this, this.fontName);
        }
    }

    @Override
    public void popupFontListViewHowToInstallUserFonts(PopupFontListView fontListView) {
        // Forwarded unchanged; with no listener set, the request is dropped.
        if (fontViewListener != null) {
            fontViewListener.movableFontViewHowToInstallUserFont(this);
        }
    }
}
