/*
 * Shows the duplicate and remove targets while a segment is being dragged, and reports which
 * target the drag point is over. newInstance inflates the layout, and onFinishInflate configures
 * both buttons. showInLayout slides the view up from the parent's bottom edge.
 * checkXYOnOperationButton is then called with the drag point, updating each button's highlight
 * and returning the target hit. getTrashPointFromParentView supplies the remove target's center
 * for positioning the dropped segment, and hide detaches the view.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*----------------------------------------------------------------------
"Duplicate" and "Remove" operation view is shown as the user drags a segment object.
Plays the following roles:
1. Visual indicator
2. Go through touch testing
3. Location calculation for segment object to be removed into
 ---------------------------------------------------------------------*/
public class SegmentDraggingOperationView extends FrameLayout {

    /**
     * Both buttons are assigned in onFinishInflate and are null before it runs.
     */
    private TooltipButton duplicateButton;
    private TooltipButton trashButton;
    /**
     * Extra margin in pixels, applied on all four sides when hit testing each button.
     */
    private int inset;

    public SegmentDraggingOperationView(Context context) {
        super(context);
        init();
    }

    public SegmentDraggingOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentDraggingOperationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflated without a parent; showInLayout adds the view and sets its height.
     */
    static SegmentDraggingOperationView newInstance(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (SegmentDraggingOperationView)inflater.inflate(R.layout.segment_dragging_operation_layout, null);
    }

    /**
     * Sets the button's highlight to match the hit test, so a button is lit only while the point
     * is over it or its inset margin.
     */
    boolean _checkXYOnButton(float x, float y, TooltipButton button) {
        boolean rc;
        if (Util.isTouchPointInView(button, x, y, inset, inset, inset, inset)) {
            button.setHighlighted(true);
            rc = true;
        } else {
            button.setHighlighted(false);
            rc = false;
        }
        return rc;
    }

    /**
     * Returns 0 for duplicate, 1 for trash and -1 for neither. When duplicate is hit, trash is
     * never tested, so its highlight is cleared here. When neither is hit, both tests have already
     * cleared their highlights.
     */
    int checkXYOnOperationButton(float x, float y) {
        int rc;
        if (_checkXYOnButton(x, y, duplicateButton)) {
            trashButton.setHighlighted(false);
            rc = 0;
        } else if (_checkXYOnButton(x, y, trashButton)) {
            duplicateButton.setHighlighted(false);
            rc = 1;
        } else {
            rc = -1;
        }

        return rc;
    }

    /**
     * Takes this view's center, so a 400 x 200 view gives (200, 100), and passes it to
     * Util.convertPoint with this view and its parent. A parent is required.
     */
    Util.Point getTrashPointFromParentView() {
        Util.Point trashPoint = new Util.Point(getMeasuredWidth()/2, getMeasuredHeight()/2);
        return Util.convertPoint(trashPoint, this, (View)(getParent()));
    }

    /**
     * Does nothing when the view is not attached.
     */
    void hide() {
        if (getParent() != null) {
            ((ViewGroup)(getParent())).removeView(this);
        }
    }

    void init() {
        Resources res = getContext().getResources();
        inset = res.getDimensionPixelOffset(R.dimen.main_segment_dragging_operation_inset);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both tooltips are always shown, not only while a button is highlighted.
        duplicateButton = (TooltipButton)(findViewById(R.id.dulplicate_id));
        duplicateButton.setNormalImageResource(R.drawable.duplicate_opr);
        duplicateButton.setHighlightedImageResource(R.drawable.duplicate_opr2);
        duplicateButton.setTooltip(getContext().getString(R.string.main_segment_dragging_operation_duplicate_tooltip_text));
        duplicateButton.setAlwaysShowTip(true);
        trashButton = (TooltipButton)(findViewById(R.id.remove_id));
        trashButton.setNormalImageResource(R.drawable.remove_opr);
        trashButton.setHighlightedImageResource(R.drawable.remove_opr2);
        trashButton.setTooltip(getContext().getString(R.string.main_segment_dragging_operation_remove_tooltip_text));
        trashButton.setAlwaysShowTip(true);
    }

    /**
     * Unlike the toolbar, this view always animates and does not check Util.isAnimationEnabled. It
     * starts transparent just below the parent and rises over 200 ms to parent height minus its
     * own height. A parent of 1000 px and a height of 150 px gives y = 850.
     */
    void showInLayout(ViewGroup parentLayout) {
        parentLayout.addView(this);

        Resources res = getContext().getResources();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)(this.getLayoutParams());
        lp.height = res.getDimensionPixelSize(R.dimen.main_segment_dragging_operation_area_height);
        this.setLayoutParams(lp);

        setY(parentLayout.getMeasuredHeight());
        setAlpha(0.0f);

        this.animate().y(parentLayout.getMeasuredHeight() - lp.height).alpha(1.0f).setDuration(200);
    }
}
