/*
 * Builds a popup grid of command buttons, four per row, over a host layout and reports the command
 * of a tapped button to a listener. The factory takes rows of ints: command id, image resource, a
 * highlighted resource or texture number, and a tooltip string resource. It creates one button per
 * row in the next free cell, sizes the panel to fit the cells, attaches it with a fade-in and
 * places it above an anchor point. A tapped button reports its command id after 100 ms, and a
 * touch-down outside the panel dismisses the popup. The lookup methods search the same rows by
 * command id.
 */
package com.mirelia.android.cutecut.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirelia.android.cutecut.R;
import com.mirelia.android.cutecut.TooltipButton;
import com.mirelia.android.cutecut.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PopupGridView extends FrameLayout {

    /**
     * The host's callbacks; each call is skipped when the listener is null.
     */
    interface PopupGridViewListener {
        void popupGridViewDidDismissed(PopupGridView popupGridView);
        void popupGridViewCommandIdDidSelect(PopupGridView popupGridView, int commandId);
    }

    private PopupGridViewListener listener;

    private FrameLayout mainLayout;
    /**
     * Side length in pixels of each square cell. init sets it from a dimension resource, and the
     * factory replaces it only when it is given a positive width.
     */
    private float gridWidth;

    /**
     * Count of cells already handed out by _nextButtonFrameByImage. It only grows, and it decides
     * the row and column of the next button.
     */
    private int buttonCount;
    /**
     * Each row is read as [commandId, imageResId, highlightedId or texture number, tipTextId], so
     * every row needs at least four entries.
     */
    private List<int[]> gridData;

    /**********************************************
     *    Life Cycle
     **********************************************/

    public PopupGridView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PopupGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupGridView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**********************************************
     *    APIs
     **********************************************/

    static PopupGridView popupGridViewInLayout(Context context, ViewGroup layout, Util.Point at, List<int[]> gridData, float gridWidth, PopupGridViewListener listener, int resId) {
        PopupGridView popupGridView = (PopupGridView) LayoutInflater.from(context).inflate(R.layout.popup_grid_layout, null);

        popupGridView.listener = listener;

        popupGridView.gridData = gridData;

        // When no positive width is given, the local value is reset to the same dimension resource
        // init stored in the field, so the cell frames and the panel size still agree.
        if (gridWidth > 0.0f) {
            popupGridView.gridWidth = gridWidth;
        }
        else {
            gridWidth = context.getResources().getDimensionPixelSize(R.dimen.main_grid_view_drawing_tool_button_bounds_width);
        }

        // Buttons are added in list order, so row i of the data lands in column i % 4 and grid row
        // i / 4.
        for (int i = 0; i < gridData.size(); i++) {
            int[] c = gridData.get(i);
            popupGridView._addButton(c);
        }

        Util.Size size = new Util.Size();

        // The width spans min(n, 4) cells, and the height rounds n up to whole rows. For example,
        // 6 rows with 100px cells give a width of 400 and a height of (6 + 3) / 4 = 2 rows, or
        // 200px. An empty list gives 0 by 0.
        if (gridData.size() < 4) {
            size.width = gridData.size() * gridWidth;
        }
        else {
            size.width = 4 * gridWidth;
        }

        size.height = (gridData.size() + 3) / 4 * gridWidth;

        popupGridView.showInLayout(layout, resId);
        // The panel is sized before reposition, because reposition reads the width and height from
        // these layout params.
        popupGridView.mainLayout.setLayoutParams(Util.layoutParamsByFrame(new Util.Rect(0, 0, size.width, size.height)));
        popupGridView.reposition(context, layout, at);

        return popupGridView;
    }

    /**
     * Hides, notifies the listener, then detaches; the popup must still be attached when this is
     * called.
     */
    void dismiss() {
        setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.popupGridViewDidDismissed(this);
        }

        ViewGroup layout = (ViewGroup) getParent();
        layout.removeView(this);
    }

    /**
     * Each lookup is a linear scan in which the first matching row wins, and it returns 0 when no
     * row has the command id.
     */
    int imageIdByCommandId(int commandId) {
        for (int[] c : gridData) {
            if (commandId == c[0]) {
                return c[1];
            }
        }

        return 0;
    }

    int image2IdByCommandId(int commandId) {
        for (int[] c : gridData) {
            if (commandId == c[0]) {
                return c[2];
            }
        }

        return 0;
    }

    /**
     * Reads the same third entry as image2IdByCommandId, which for texture rows is the texture
     * number.
     */
    int imageIndexByCommandId(int commandId) {
        for (int[] c : gridData) {
            if (commandId == c[0]) {
                return c[2];
            }
        }

        return 0;
    }

    /**
     * Returns the string resource id, not the text itself.
     */
    int tipTextByCommandId(int commandId) {
        for (int[] c : gridData) {
            if (commandId == c[0]) {
                return c[3];
            }
        }

        return 0;
    }

    /**********************************************
     *    Layout
     **********************************************/

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (FrameLayout) findViewById(R.id.main_layout_id);
    }

    void init(Context context) {

        gridWidth = context.getResources().getDimensionPixelSize(R.dimen.main_grid_view_drawing_tool_button_bounds_width);
    }

    /**
     * resId is used only as a flag. Any non-zero value gives the panel the popup_grid_layout_bg
     * drawable with outline clipping on API 21 and later, or a transparent background on earlier
     * versions.
     */
    void showInLayout(ViewGroup layout, int resId) {
        layout.addView(this);

        if (resId != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.popup_grid_layout_bg));
                mainLayout.setClipToOutline(true);
            }
            else {
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Animation ...
        mainLayout.setAlpha(0.0f);
        mainLayout.animate().alpha(1.0f).setDuration(100);
    }

    /**
     * Uses the same placement as the gradient popup: it centers the panel above the point with a
     * 10dp gap, then clamps it into the layout's measured bounds, pinning it 2dp from the right or
     * bottom edge, 2dp from the left and 10dp from the top.
     */
    void reposition(Context context, ViewGroup layout, Util.Point at) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        float x = at.x - layoutParams.width / 2;
        float y = at.y - layoutParams.height - Util.dip2px(context, 10.0f);

        // Handler X coordinate
        if (x + layoutParams.width > layout.getMeasuredWidth()) {
            x = layout.getMeasuredWidth() - layoutParams.width - Util.dip2px(context, 2.0f);
        }
        if (x < 0.0f) {
            x = Util.dip2px(context, 2.0f);
        }

        // Handler Y coordinate
        if (y + layoutParams.height > layout.getMeasuredHeight()) {
            y = layout.getMeasuredHeight() - layoutParams.height - Util.dip2px(context, 2.0f);
        }
        if (y < 0.0f) {
            y = Util.dip2px(context, 10.0f);
        }

        layoutParams.leftMargin = (int)x;
        layoutParams.topMargin = (int)y;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart((int)(layout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? layout.getMeasuredWidth() - (x + layoutParams.width) : x));
        }

        mainLayout.setLayoutParams(layoutParams);
    }

    /**********************************************
     *    Button Commands
     **********************************************/

    TooltipButton _addButton(int c[]) {
        int commandId = c[0];
        int imageResId = c[1];
        int highlightedId = c[2];
        int tipTextId = c[3];
        TooltipButton button;
        Util.Rect frame;

        if (imageResId == 0) {
            String textureName = String.format("%02d.jpg", highlightedId);
            Bitmap textureImage = _loadBitmapFromAsset(this.getContext(), textureName);

            // _nextButtonFrameByImage does not use its argument, so texture buttons and image
            // buttons get the same cell size.
            frame = _nextButtonFrameByImage(null);

            button = new TooltipButton(this.getContext());

            // Normal
            button.setLayoutParams(Util.layoutParamsByFrame(frame));
            // textureImage is null when the asset cannot be opened or decoded.
            button.setNormalImage(textureImage);
            button.setScaleType(ImageView.ScaleType.CENTER_CROP);
            button.setPadding(0, 0, 0, 0);
            button.setTag(Integer.valueOf(commandId));
            mainLayout.addView(button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    _buttonPressed((TooltipButton) view);
                }
            });
        }
        else {
            Drawable image = ContextCompat.getDrawable(this.getContext(), imageResId);
            frame = _nextButtonFrameByImage(image);

            button = new TooltipButton(this.getContext());

            button.setLayoutParams(Util.layoutParamsByFrame(frame));
            button.setNormalImageResource(imageResId);
            button.setHighlightedImageResource(highlightedId);
            button.setTooltip(this.getContext().getString(tipTextId));
            button.setTag(Integer.valueOf(commandId));
            mainLayout.addView(button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    _buttonPressed((TooltipButton) view);
                }
            });
        }

        return button;
    }

    /**
     * The Handler is bound to the looper of the calling thread, which is the UI thread for clicks,
     * and it reports the tagged command 100 ms later. The popup is not dismissed here.
     */
    void _buttonPressed(final TooltipButton button) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupGridView.this._onCommand((Integer) button.getTag());
            }
        }, 100);
    }

    /**
     * Sizes the buffer from available() and decodes it with BitmapFactory. It returns null when
     * opening fails, when zero bytes are reported, or when decoding fails, and it always closes
     * the stream, ignoring errors on close.
     */
    Bitmap _loadBitmapFromAsset(Context context, String textureName) {
        Bitmap bitmap = null;
        String path = "textures/" + textureName;
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(path);
            int size = inputStream.available();
            if (size > 0) {
                byte[] data = new byte[size];
                if (data != null) {
                    inputStream.read(data);

                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (IOException e) {
            bitmap = null;
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
        }

        return bitmap;
    }

    /**
     * The column is count % 4 and the row is count / 4. For example, the fifth button (count 4)
     * with 100px cells gets the frame (0, 100, 100, 100). Every call claims a new cell, even if no
     * button is added for it.
     */
    Util.Rect _nextButtonFrameByImage(Drawable btnImage) {
        int col = buttonCount % 4;
        int row = buttonCount / 4;

        Util.Rect frame = new Util.Rect(col * gridWidth, row * gridWidth, gridWidth, gridWidth);
        buttonCount++;

        return frame;
    }

    void _onCommand(int commandId) {
        if (listener != null) {
            listener.popupGridViewCommandIdDidSelect(this, commandId);
        }
    }

    /**********************************************
     *    Touch
     **********************************************/

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (! Util.isTouchPointInView(this.mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    dismiss();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }

}
