/*
 * Pops up a grid of easing-function buttons over a parent layout, highlights the current choice
 * and reports the one tapped. The static factory inflates the popup, stores the listener and
 * current function, attaches it with showInLayout, then places the inner panel near a screen point
 * with reposition. The current function must be stored before showInLayout, which reads it to
 * choose the highlighted button. Each button's string tag holds its easing number; the tag picks
 * the button's images and is parsed again on click. The popup consumes every touch that reaches it
 * and dismisses itself when a touch starts outside the inner panel.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirelia.android.cutecut.aveditor.Segment;

public class PopupEasingFunctionsView extends FrameLayout {
    //See xml file
    private FrameLayout     mainLayout;

    /**
     * The three button columns, filled in onFinishInflate and scanned by showInLayout.
     */
    private LinearLayout[]  columns;

    private PopupEasingFunctionsViewListener    listener;

    /**
     * Currently selected easing number, compared with each button tag to choose the highlighted
     * button.
     */
    private int                 easingFunction;

    public PopupEasingFunctionsView(@NonNull Context context) {
        super(context);

        init(context);
    }

    public PopupEasingFunctionsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public PopupEasingFunctionsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Tags must be numeric strings. The parsed number goes straight to the listener, and the popup
     * does not dismiss itself here.
     */
    private View.OnClickListener buttonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String  tag = (String)v.getTag();
            int easingFunction = Integer.parseInt(tag);

            if (listener != null) {
                listener.popupEasingFunctionsViewDidEasingFunctionSelected(PopupEasingFunctionsView.this, easingFunction);
            }
        }
    };

    private void _autoResizeTextViewText(TextView textView) {
        // The cast assumes each label sits in a LinearLayout. The width declared in its layout
        // params, not the measured width, is passed on together with the current text size.
        LinearLayout.LayoutParams   params = (LinearLayout.LayoutParams)textView.getLayoutParams();

        Util.autoSizeTextInTextView(textView.getText().toString(), textView, params.width, (int)textView.getTextSize());
    }

    public static PopupEasingFunctionsView popupEasingFunctionsViewInLayout(Context context, ViewGroup parent, Util.Point desiredScreenPos, int easingFunction, PopupEasingFunctionsViewListener listener) {
        // Inflated without a parent; showInLayout attaches it afterwards.
        PopupEasingFunctionsView  result = (PopupEasingFunctionsView)LayoutInflater.from(context).inflate(R.layout.popup_easing_functions_layout, null);
        result.listener = listener;
        result.easingFunction = easingFunction;
        // The view is added before reposition runs. reposition reads the parent's measured size,
        // so the parent must already have been measured.
        result.showInLayout(parent);
        result.reposition(context, parent, desiredScreenPos);
        return result;
    }

    void init(Context context) {
         // Runs from the constructor, before onFinishInflate writes into the array, so the array
         // already exists then.
         columns = new LinearLayout[3];
    }

    void dismiss() {
        // The popup is hidden and reported first, then detached. It must still be attached, since
        // its parent is read and cast here.
        setVisibility(INVISIBLE);

        if (listener != null) {
            listener.popupEasingFunctionsViewDidDismissed(this);
        }

        {
            ViewGroup   parent = (ViewGroup)getParent();

            parent.removeView(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (FrameLayout)findViewById(R.id.main_layout_id);
        LinearLayout    mainAreaLayout = (LinearLayout)mainLayout.findViewById(R.id.main_area_id);
        LinearLayout    buttonAreaLayout = (LinearLayout)mainAreaLayout.findViewById(R.id.button_area_id);

        // The column order here is also the order in which showInLayout scans the buttons.
        columns[0] = (LinearLayout)buttonAreaLayout.findViewById(R.id.column_1_id);
        columns[1] = (LinearLayout)buttonAreaLayout.findViewById(R.id.column_2_id);
        columns[2] = (LinearLayout)buttonAreaLayout.findViewById(R.id.column_3_id);

        {
            // Each category label is sized once, at inflate time, against its declared width.
            TextView    topicTextView = (TextView)findViewById(R.id.linear_textview_id);
            _autoResizeTextViewText(topicTextView);

            topicTextView = (TextView)findViewById(R.id.smooth_textview_id);
            _autoResizeTextViewText(topicTextView);

            topicTextView = (TextView)findViewById(R.id.circular_textview_id);
            _autoResizeTextViewText(topicTextView);

            topicTextView = (TextView)findViewById(R.id.back_textview_id);
            _autoResizeTextViewText(topicTextView);

            topicTextView = (TextView)findViewById(R.id.elastic_textview_id);
            _autoResizeTextViewText(topicTextView);

            topicTextView = (TextView)findViewById(R.id.bounce_textview_id);
            _autoResizeTextViewText(topicTextView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //Check whether the event is in the bound of component?
                if (!Util.isTouchPointInView(mainLayout, event.getRawX(), event.getRawY(), 0, 0, 0, 0)) {
                    dismiss();
                }
                break;
            }
        }

        // Returning true consumes every touch, so views under the popup get none while it is
        // shown.
        return true;
    }

    public void reposition(Context context, ViewGroup fragmentLayout, Util.Point desiredScreenPos) {
        FrameLayout.LayoutParams    mainLayoutParams = (FrameLayout.LayoutParams)mainLayout.getLayoutParams();
        // Centres the panel horizontally on the point and places it above the point by its own
        // height plus 10dp.
        float   x = desiredScreenPos.x - mainLayoutParams.width/2;
        float   y = desiredScreenPos.y - mainLayoutParams.height - Util.dip2px(context, 10);
        // When isLandscape holds and isPad does not, x is pushed to the right edge; the clamp
        // below then pins the panel 2dp inside it.
        if (Util.isLandscape(context) && !Util.isPad(context))
            x = fragmentLayout.getMeasuredWidth();
        // Clamp into the parent with a 2dp gap. Parent width 1000, panel width 400 and point x 900
        // give x = 700. Because 700 + 400 > 1000, x becomes 1000 - 402 = 598, at a density where
        // 2dp is 2 px.
        if (x + mainLayoutParams.width > fragmentLayout.getMeasuredWidth())
            x = fragmentLayout.getMeasuredWidth() - (mainLayoutParams.width + Util.dip2px(context, 2));
        if (x < 0)
            x = Util.dip2px(context, 2);
        // Same clamp vertically; a point near the top that makes y negative puts the panel 2dp
        // below the top edge.
        if (y + mainLayoutParams.height > fragmentLayout.getMeasuredHeight())
            y = fragmentLayout.getMeasuredHeight() - (mainLayoutParams.height + Util.dip2px(context, 2));
        if (y < 0)
            y = Util.dip2px(context, 2);

        mainLayoutParams.leftMargin = (int)x;
        mainLayoutParams.topMargin = (int)y;
        // leftMargin keeps the left-to-right position. On API 17 and up the start margin is set
        // too, mirrored for RTL parents: in the example, x 598 becomes 1000 - (598 + 400) = 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (fragmentLayout.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                x = fragmentLayout.getMeasuredWidth() - (x + mainLayoutParams.width);
            }
            mainLayoutParams.setMarginStart((int)x);
        }

        mainLayout.setLayoutParams(mainLayoutParams);
    }

    public void setListener(PopupEasingFunctionsViewListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the columns from onFinishInflate and the easingFunction set by the factory before it
     * is called.
     */
    void showInLayout(ViewGroup parent) {
        //Add the popup view to layout
        parent.addView(this);

        int     tag;

        int     numColumns = 3;
        for (int i = 0; i < numColumns; i++) {
            int childCount = columns[i].getChildCount();
            for (int j = 0; j < childCount; j++) {
                View     child = columns[i].getChildAt(j);
                // Only TooltipButton children with a tag are wired; other children are skipped.
                if (child instanceof TooltipButton) {
                    TooltipButton   tooltipButton = (TooltipButton)child;
                    if (child.getTag() != null) {
                        child.setOnClickListener(buttonOnClickListener);

                        // The button tag holds the easing function number
                        tag = Integer.parseInt((String)child.getTag());

                        // Each known easing number gets a normal and a highlighted image; a tag
                        // that matches no case keeps whatever images the layout gave it.
                        switch (tag) {
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_LINEAR:
                                tooltipButton.setNormalImageResource(R.drawable.easing_linear);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_linear2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_DEFAULT:
                                tooltipButton.setNormalImageResource(R.drawable.easing_in_default);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_in_default2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_DEFAULT:
                                tooltipButton.setNormalImageResource(R.drawable.easing_out_default);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_out_default2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_DEFAULT:
                                tooltipButton.setNormalImageResource(R.drawable.easing_inout_default);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_inout_default2);
                                break;

                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_CIRCULAR:
                                tooltipButton.setNormalImageResource(R.drawable.easing_in_circular);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_in_circular2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_CIRCULAR:
                                tooltipButton.setNormalImageResource(R.drawable.easing_out_circular);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_out_circular2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_CIRCULAR:
                                tooltipButton.setNormalImageResource(R.drawable.easing_inout_circular);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_inout_circular2);
                                break;

                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BACK:
                                tooltipButton.setNormalImageResource(R.drawable.easing_in_back);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_in_back2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BACK:
                                tooltipButton.setNormalImageResource(R.drawable.easing_out_back);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_out_back2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BACK:
                                tooltipButton.setNormalImageResource(R.drawable.easing_inout_back);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_inout_back2);
                                break;

                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_ELASTIC:
                                tooltipButton.setNormalImageResource(R.drawable.easing_in_elastic);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_in_elastic2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_ELASTIC:
                                tooltipButton.setNormalImageResource(R.drawable.easing_out_elastic);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_out_elastic2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_ELASTIC:
                                tooltipButton.setNormalImageResource(R.drawable.easing_inout_elastic);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_inout_elastic2);
                                break;

                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_IN_BOUNCE:
                                tooltipButton.setNormalImageResource(R.drawable.easing_in_bounce);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_in_bounce2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_OUT_BOUNCE:
                                tooltipButton.setNormalImageResource(R.drawable.easing_out_bounce);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_out_bounce2);
                                break;
                            case Segment.SEGMENT_TRANSITION_EASING_FUNCTION_INOUT_BOUNCE:
                                tooltipButton.setNormalImageResource(R.drawable.easing_inout_bounce);
                                tooltipButton.setHighlightedImageResource(R.drawable.easing_inout_bounce2);
                                break;
                        }

                        // If no tag equals the current function, no button is highlighted.
                        if (tag == easingFunction) {
                            tooltipButton.setHighlightToggled(true);
                        }
                    }
                }
            }
        }

        //Show fade-in animation
        {
            // Starts fully transparent so the 100 ms fade runs from nothing; the property animator
            // starts on its own without a start call.
            mainLayout.setAlpha(0);
            mainLayout.animate().alpha(1).setDuration(100);
        }
    }

    /**
     * DidDismissed fires from dismiss; DidEasingFunctionSelected fires on each button tap with the
     * tag's number.
     */
    interface PopupEasingFunctionsViewListener {
        void popupEasingFunctionsViewDidDismissed(PopupEasingFunctionsView popupEasingFunctionsView);
        void popupEasingFunctionsViewDidEasingFunctionSelected(PopupEasingFunctionsView popupEasingFunctionsView, int easingFunction);
    }
}
