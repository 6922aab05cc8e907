/*
 * Shows a popup panel for picking a font, with two tabs: built-in fonts from FontManager.fontNames
 * and user fonts from FontManager.userFontNames. The static factory inflates the layout, fills the
 * fields, calls showInLayout to attach the view and wire both adapters, and then calls reposition
 * to place the panel above a point. It then picks the opening tab by whether the current font is
 * found among the user fonts. Tapping a row in either list updates the shared font field, moves
 * the checkmark in both adapters and reports the font to the listener. A press outside the panel,
 * or a call to dismiss, hides and detaches the view after telling the listener.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.ProjectManager;
import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.util.List;

public class PopupFontListView extends FrameLayout {

    /**
     * Callbacks for a font being chosen, for a tap on the how-to-install text, and for dismiss
     * just before the view is removed from its parent.
     */
    public interface PopupFontListViewListener {
        void popupFontListViewFontDidSelected(PopupFontListView fontListView, String font);
        void popupFontListViewHowToInstallUserFonts(PopupFontListView fontListView);
        void popupFontListViewDidDismissed(PopupFontListView fontListView);
    }

    private PopupFontListViewListener listener;
    private FrameLayout mainLayout;
    private TextView fontsTextView;
    private TextView myfontsTextView;
    private ListView fontsListView;
    private ListView myfontsListView;
    private ViewGroup nofontsLayout;

    private List<String> fontNames;
    /**
     * Selected font name, shared by both adapters for their checkmarks; when it is null neither
     * scroll helper finds a match.
     */
    private String font;
    private List<String> myFontNames;
    /**
     * True while the user-font tab is shown; the two tab titles toggle it and pass it to
     * _switchFontsList.
     */
    private boolean userFont;
    private PopupFontListAdapter fontsListAdapter;
    private PopupUserFontListAdapter myfontsListAdapter;

    public PopupFontListView(Context context) {
        super(context);
        init(context);
    }

    public PopupFontListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupFontListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
    }

    /**
     * Requires the view to still be attached, because the parent is cast and used directly; the
     * listener is told before removal.
     */
    public void dismiss() {
        this.setVisibility(INVISIBLE);

        if (listener != null)
            listener.popupFontListViewDidDismissed(this);

        ((ViewGroup)getParent()).removeView(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children can only be looked up after inflation; reposition, showInLayout and the tab
        // switching all rely on these fields being set here.
        mainLayout = findViewById(R.id.main_layout_id);
        fontsTextView = findViewById(R.id.font_textview_id);
        myfontsTextView = findViewById(R.id.myfont_textview_id);
        fontsListView = findViewById(R.id.listview_id);
        myfontsListView = findViewById(R.id.myfonts_listview_id);
        nofontsLayout = findViewById(R.id.nofonts_layout_id);

        fontsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches only when the tab actually changes, so tapping the title of the active
                // tab does nothing.
                if (userFont) {
                    userFont = false;
                    _switchFontsList(userFont);
                }
            }
        });

        myfontsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userFont) {
                    userFont = true;
                    _switchFontsList(userFont);
                }
            }
        });

        findViewById(R.id.howtoinstall_textview_id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.popupFontListViewHowToInstallUserFonts(PopupFontListView.this);
            }
        });
    }

    /**
     * Returning true consumes every touch that reaches this view, so nothing beneath the popup
     * reacts; a press-down outside mainLayout, tested in screen coordinates from getRawX and
     * getRawY, dismisses it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0,0,0, 0)) {
                dismiss();
            }
            break;
        }

        return true;
    }

    /**
     * Centres mainLayout horizontally on location and sits it 10dp above, then keeps it 2dp inside
     * the parent's measured bounds. Example: width 300, parent 720, x 650 gives posX 500; 500+300
     * exceeds 720, so posX becomes 720-300-2dp.
     */
    public void reposition(Context context, ViewGroup parentView, Util.Point location) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        float posX = location.x - layoutParams.width / 2;
        float posY = location.y - layoutParams.height - Util.dip2px(context, 10);

        // On a landscape phone posX is set to the parent width, so the clamp below pins the panel
        // to the right edge.
        if (Util.isLandscape(context) && !Util.isPad(context))
            posX = parentView.getMeasuredWidth();

        if (posX + layoutParams.width > parentView.getMeasuredWidth())
            posX = parentView.getMeasuredWidth() - layoutParams.width - Util.dip2px(context, 2);

        if (posX < 0)
            posX = Util.dip2px(context, 2);

        if (posY + layoutParams.height > parentView.getMeasuredHeight())
            posY = parentView.getMeasuredHeight() - layoutParams.height - Util.dip2px(context, 2);

        if (posY < 0)
            posY = Util.dip2px(context, 2);

        layoutParams.leftMargin = (int) posX;
        layoutParams.topMargin = (int) posY;

        // On API 17 and above the start margin is also set; in RTL it is mirrored, e.g. parent
        // 720, posX 100, width 300 gives 720-400=320, which keeps the same physical spot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (parentView.getLayoutDirection() == LAYOUT_DIRECTION_RTL)
                posX = parentView.getMeasuredWidth() - (posX + layoutParams.width);

            layoutParams.setMarginStart((int) posX);
        }

        mainLayout.setLayoutParams(layoutParams);
    }

    public void setListener(PopupFontListViewListener listener) {
        this.listener = listener;
    }

    /**
     * fontNames, myFontNames and font must be set before this runs, as the factory does, because
     * both adapters are built from them; it ends with a 100ms fade-in.
     */
    void showInLayout(ViewGroup parentView) {
        parentView.addView(this);

        fontsListAdapter = new PopupFontListAdapter(getContext(), fontNames, font);
        fontsListView.setAdapter(fontsListAdapter);
        fontsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both adapters are refreshed so the checkmark moves even when the previous font
                // was in the other list.
                font = fontNames.get(position);

                fontsListAdapter.refresh(font);
                myfontsListAdapter.refresh(font);

                if (listener != null)
                    listener.popupFontListViewFontDidSelected(PopupFontListView.this, font);
            }
        });

        myfontsListAdapter = new PopupUserFontListAdapter(getContext(), myFontNames, font);
        myfontsListView.setAdapter(myfontsListAdapter);
        myfontsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user list has one extra trailing row (see
                // PopupUserFontListAdapter.getCount); a tap on it, or any tap while the list is
                // null, rescans the user fonts instead of selecting one.
                if (myFontNames != null && position < myFontNames.size()) {
                    font = myFontNames.get(position);
                    myfontsListAdapter.refresh(font);
                    fontsListAdapter.refresh(font);

                    if (listener != null)
                        listener.popupFontListViewFontDidSelected(PopupFontListView.this, font);
                } else {
                    _reloadUserFonts();
                }
            }
        });

        mainLayout.setAlpha(0f);
        mainLayout.animate().alpha(1f).setDuration(100);
    }

    /**
     * Rescans the user fonts in the product directory, refreshes the empty-state view and the
     * adapter, and if the current font is now found it is scrolled to and reported again.
     */
    private void _reloadUserFonts() {
        FontManager.enumerateUserFonts(ProjectManager.productDirectory(getContext()));
        myFontNames = FontManager.userFontNames();

        _switchFontsList(userFont);

        myfontsListAdapter.refresh(myFontNames);

        // if the current font is among the reloaded user fonts, scroll to it
        if (_scrollToUserFont(font)) {
            if (listener != null) // report the selected font back
                listener.popupFontListViewFontDidSelected(this, font);
        }
    }

    /**
     * Case-insensitive search of the built-in names; on a match it scrolls so that the match sits
     * about three rows down, e.g. index 10 selects row 7 and index 1 selects row 0. Returns
     * whether a match was found.
     */
    private boolean _scrollToFont(String font) {
        if (fontNames == null)
            return false;

        if (font == null)
            return false;

        int index = -1;
        font = font.toUpperCase();

        for (int i = 0; i < fontNames.size(); i++) {
            String name = fontNames.get(i).toUpperCase();
            if (name.equals(font)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            index -= 3;
            if (index < 0) {
                index = 0;
            }

            fontsListView.setSelection(index);
            return true;
        }

        return false;
    }

    /**
     * Works like _scrollToFont but uses an exact, case-sensitive match against the user list.
     */
    private boolean _scrollToUserFont(String font) {
        if (myFontNames == null)
            return false;

        int index = -1;

        for (int i = 0; i < myFontNames.size(); i++) {
            String name = myFontNames.get(i);
            if (name.equals(font)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            index -= 3;
            if (index < 0) {
                index = 0;
            }

            myfontsListView.setSelection(index);
            return true;
        }

        return false;
    }

    /**
     * Highlights the active tab title and shows its list; on the user tab nofontsLayout is shown
     * only when the user list is null or empty.
     */
    private void _switchFontsList(boolean userFont) {
        if (userFont) {
            myfontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_slider_view_title_text_color));
            fontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_font_list_view_title_unselected_text_color));

            fontsListView.setVisibility(INVISIBLE);
            myfontsListView.setVisibility(VISIBLE);

            if (myFontNames != null && myFontNames.size() > 0)
                nofontsLayout.setVisibility(INVISIBLE);
            else
                nofontsLayout.setVisibility(VISIBLE);
        } else {
            fontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_slider_view_title_text_color));
            myfontsTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.main_popup_font_list_view_title_unselected_text_color));

            fontsListView.setVisibility(VISIBLE);
            myfontsListView.setVisibility(INVISIBLE);
            nofontsLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * The userFont argument is overwritten after placement: the user tab opens exactly when font
     * is found among the user fonts, otherwise the built-in tab opens and scrolls to the font if
     * it is present. Because the layout is inflated with no parent, its root must be a
     * PopupFontListView.
     */
    public static PopupFontListView popupFontListViewInLayout(Context context, ViewGroup parentView, Util.Point location, String font,
                                                              boolean userFont, PopupFontListViewListener listener) {
        PopupFontListView view = (PopupFontListView) LayoutInflater.from(context).inflate(R.layout.popup_font_list_layout, null);
        view.listener = listener;
        view.fontNames = FontManager.fontNames();
        view.myFontNames = FontManager.userFontNames();
        view.font = font;
        view.userFont = userFont;
        view.showInLayout(parentView);
        // reposition reads parentView's measured size, so parentView should already have been
        // measured.
        view.reposition(context, parentView, location);

        if (view._scrollToUserFont(font)) {
            view.userFont = true;
        } else {
            view.userFont = false;
            view._scrollToFont(font);
        }

        view._switchFontsList(view.userFont);

        return view;
    }
}
