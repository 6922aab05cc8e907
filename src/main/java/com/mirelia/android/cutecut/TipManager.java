/*
 * Shows one-time help tooltips anchored to views, using the it.sephiroth Tooltip library, and
 * remembers in SharedPreferences which tips the user has closed. A single shared instance holds
 * the current tip type, anchor view and tooltip. showTip first hides any current tip, then skips
 * tips already marked as seen, and otherwise posts a delayed show. That delayed show dispatches by
 * type to a text or custom-layout tooltip. When the user closes a tooltip, the tip's key is
 * written as true, and reset sets every key back to false. setContext must be called first:
 * without a context every tip counts as displayed and nothing is shown.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TipManager implements Tooltip.Callback {

    private Context context;

    private Typeface typeface;
    private View pointerView;
    private View containerView;
    private Tooltip.TooltipView tipView;
    private String currentTipType;

    private boolean landscape;
    /**
     * Counts hideTip calls: a delayed show runs only while no hideTip came after its showTip.
     */
    private int hideCount;

    /**
     * Created lazily by sharedTipManager, so the whole app shares one current tip and one
     * hideCount.
     */
    private static TipManager tipManager;

    /**
     * Each type string is both the dispatch key in _doShowTip and the SharedPreferences key that
     * records whether the tip was seen.
     */
    public static final String ADD_NEW_MOVIE_TIP = "AddNewMovieTip";
    public static final String ADD_NEW_MEDIA_TIP = "AddNewMediaTip";
    public static final String SEGMENT_OPERATION_TIP = "SegmentOperationTip";
    public static final String ADD_TRANSITION_BUTTON_TIP = "AddTransitionButtonTip";
    public static final String PATTERN_DRAW_BUTTON_TIP = "PatternDrawButtonTip";
    public static final String HELP_DOC_TIP = "HelpDocTip";
    public static final String CUSTOM_TRANSITION_TIP = "CustomTransitionTip";
    public static final String FULLSCREEN_TIP = "FullscreenTip";
    public static final String TOOL_BUTTON_HELP_TIP = "ToolButtonHelpTip";

    public static TipManager sharedTipManager() {
        if (tipManager == null) {
            tipManager = new TipManager();
        }
        return tipManager;
    }

    /**
     * Does nothing if the context, type or anchor has been cleared. An unrecognized type also
     * shows nothing. The gap values are in pixels, converted from dp where dip2px is used.
     */
    void _doShowTip() {

        if (context == null || currentTipType == null || pointerView == null) {
            return;
        }

        if (currentTipType.equals(TipManager.ADD_NEW_MOVIE_TIP)) {
            _showTextTip(context.getString(R.string.tip_add_new_movie_text), pointerView, Tooltip.Gravity.BOTTOM, Util.dip2px(context, 8));
        } else if (currentTipType.equals(TipManager.ADD_NEW_MEDIA_TIP)) {
            _showTextTip(context.getString(R.string.tip_add_new_media_text), pointerView, Tooltip.Gravity.RIGHT, 0);
        } else if (currentTipType.equals(TipManager.HELP_DOC_TIP)) {
            _showTextTip(context.getString(R.string.tip_help_doc_text), pointerView, Tooltip.Gravity.BOTTOM, Util.dip2px(context, 8));
        } else if (currentTipType.equals(TipManager.CUSTOM_TRANSITION_TIP)) {
            _showTextTip(context.getString(R.string.tip_custom_transition_text), pointerView, Tooltip.Gravity.BOTTOM, Util.dip2px(context, 4));
        } else if (currentTipType.equals(TipManager.SEGMENT_OPERATION_TIP)) {
            // A negative gap pulls the tooltip over the anchor. For a measured height of 90 px,
            // the gap is −60 in landscape and −45 in portrait.
            _showViewTip(R.layout.segment_operation_tip_layout, pointerView, landscape ? Tooltip.Gravity.BOTTOM : Tooltip.Gravity.TOP, (int) (landscape ? -pointerView.getMeasuredHeight() * 2.0 / 3.0 : -pointerView.getMeasuredHeight() / 2.0));
        } else if (currentTipType.equals(TipManager.FULLSCREEN_TIP)) {
            _showViewTip(R.layout.fullscreen_tip_layout, pointerView, Tooltip.Gravity.BOTTOM, 0);
        } else if (currentTipType.equals(TipManager.TOOL_BUTTON_HELP_TIP)) {
            _showViewTip(R.layout.toolbutton_help_tip_layout, pointerView, Tooltip.Gravity.TOP, 0);
        } else if (currentTipType.equals(TipManager.ADD_TRANSITION_BUTTON_TIP)) {
            _showViewTip(R.layout.add_transition_tip_layout, pointerView, Tooltip.Gravity.TOP, 0);
        } else if (currentTipType.equals(TipManager.PATTERN_DRAW_BUTTON_TIP)) {
            _showViewTip(R.layout.pattern_draw_tip_layout, pointerView, Tooltip.Gravity.TOP, 0);
        }
    }

    /**
     * Writes with commit, which is synchronous, so the flag is stored before the method returns.
     */
    void _setTipDisplayed(final String type) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(type, true);
        editor.commit();
    }

    /**
     * The italic sans-serif typeface is created once and reused. The maximum width is three
     * quarters of the screen minus 10 dp; for example, 1080 px at density 3 gives 810 − 30 = 780
     * px. The tooltip closes on a touch inside it and ignores touches outside. The text color is
     * set after show().
     */
    void _showTextTip(final String text, final View anchorView, Tooltip.Gravity gravity, int gap) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (typeface == null) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
        }
        tipView = Tooltip
                .make(context,
                        new Tooltip.Builder()
                                .anchor(anchorView, gravity)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), 0)
                                .text(text)
                                .typeface(typeface)
                                .withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom_Help)
                                .fitToScreen(true)
                                .maxWidth(metrics.widthPixels * 3 / 4 - Util.dip2px(context, 10))
                                .withCallback(this)
                                .withOverlay(false)
                                .gap(gap)
                                .build());
        tipView.show();
        tipView.setTextColor(Color.WHITE);
    }

    /**
     * The content comes from the layout resource, so the text is left empty and no width limit is
     * applied.
     */
    void _showViewTip(int layoutId, final View anchorView, Tooltip.Gravity gravity, int gap) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        tipView = Tooltip
                .make(context,
                        new Tooltip.Builder()
                                .anchor(anchorView, gravity)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, true).outsidePolicy(false, false), 0)
                                .text("")
                                .withCustomView(layoutId, false)
                                .withStyleId(R.style.ToolTipLayoutDefaultStyle_Custom_Help)
                                .fitToScreen(true)
                                .withCallback(this)
                                .withOverlay(false)
                                .gap(gap)
                                .build());
        tipView.show();
    }

    /**
     * Returns true when there is no context, which makes showTip refuse every tip until setContext
     * is called.
     */
    boolean _tipDisplayed(final String type) {
        if (context == null) {
            return true;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(type, false);
    }

    /**
     * Any pending delayed show becomes a no-op.
     */
    void hideTip() {
        hideCount++;

        if (tipView != null) {
            tipView.hide();
            tipView = null;
        }
        currentTipType = null;
        pointerView = null;
        containerView = null;
    }

    /**
     * Hides the tip, then marks it as seen so later showTip calls for that type return false.
     */
    void hideTipPermanently(final String type) {

        hideTip();
        _setTipDisplayed(type);
    }

    /**
     * Only a close by the user marks the tip as seen. currentTipType is read before hideTip clears
     * it, so the right key is stored.
     */
    @Override
    public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
        if (fromUser) {
            hideTipPermanently(currentTipType);
        }
        tipView = null;
    }

    @Override
    public void onTooltipFailed(Tooltip.TooltipView view) {
    }

    @Override
    public void onTooltipHidden(Tooltip.TooltipView view) {
    }

    @Override
    public void onTooltipShowing(Tooltip.TooltipView view) {
    }

    /**
     * Text sizes are adjusted only once the tooltip is shown, when its custom layout has been
     * inflated and sized. Only the segment operation and fullscreen layouts need this.
     */
    @Override
    public void onTooltipShown(Tooltip.TooltipView view) {
        if (currentTipType.equals(TipManager.SEGMENT_OPERATION_TIP)) {
            TextView textView0 = (TextView) view.findViewOfId(R.id.help_textview_0_id);
            TextView textView1 = (TextView) view.findViewOfId(R.id.help_textview_1_id);
            TextView textView2 = (TextView) view.findViewOfId(R.id.help_textview_2_id);
            if (textView0 != null) {
                Util.adjustTextSizeToFitMultilinesTextViewSize(textView0);
            }
            if (textView1 != null) {
                Util.adjustTextSizeToFitMultilinesTextViewSize(textView1);
            }
            if (textView2 != null) {
                Util.adjustTextSizeToFitMultilinesTextViewSize(textView2);
            }
        } else if (currentTipType.equals(TipManager.FULLSCREEN_TIP)) {
            TextView textView0 = (TextView) view.findViewOfId(R.id.help_textview_id);
            if (textView0 != null) {
                Util.adjustTextSizeToFitMultilinesTextViewSize(textView0);
            }
        }
    }

    /**
     * Sets every tip key to false so each tip can appear again.
     */
    void reset() {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(Util.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ADD_NEW_MOVIE_TIP, false);
        editor.putBoolean(ADD_NEW_MEDIA_TIP, false);
        editor.putBoolean(SEGMENT_OPERATION_TIP, false);
        editor.putBoolean(TOOL_BUTTON_HELP_TIP, false);
        editor.putBoolean(ADD_TRANSITION_BUTTON_TIP, false);
        editor.putBoolean(PATTERN_DRAW_BUTTON_TIP, false);
        editor.putBoolean(HELP_DOC_TIP, false);
        editor.putBoolean(CUSTOM_TRANSITION_TIP, false);
        editor.putBoolean(FULLSCREEN_TIP, false);
        editor.commit();
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns true when a show was scheduled, and false if the tip was already seen or there is no
     * context. The Handler binds to the calling thread's Looper, so the call must come from a
     * thread that has one, such as the UI thread. Example: hideCount is 4, and this call's hideTip
     * makes it 5, which is captured. If another hideTip or showTip runs during the delay, the
     * count becomes 6 and this runnable does nothing.
     */
    boolean showTip(final String type, final View view, int delay, boolean isLandscape) {

        hideTip();
        if (!_tipDisplayed(type)) {

            currentTipType = type;
            pointerView = view;
            containerView = null;

            landscape = isLandscape;
            final int showCount = hideCount;

            Handler handler = new Handler();
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    // Visibility is checked when the delay ends, not when the call is made, so an
                    // anchor hidden in the meantime gets no tip; nor does a tip hidden meanwhile.
                    if (showCount == hideCount && pointerView != null && pointerView.getVisibility() == View.VISIBLE) {
                        _doShowTip();
                    }
                }
            };
            handler.postDelayed(r, delay);

            return true;
        }
        return false;
    }
}
