/*
 * A LinearLayout row holding Save, Load and Back buttons that are looked up by id once the layout
 * has been inflated. Each click is relayed, with this row as argument, to the single listener set
 * through setListener, and is dropped if none is set. Owners choose which buttons show through
 * showHideButtons and enable or disable Save through updateSaveButton.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;

//
// Layout:
//      [save load back]
//

public class PopupColorsViewCommandsItemView extends LinearLayout {
    private Button saveButton, loadButton, backButton;

    interface PopupColorsViewCommandsItemViewListener {
        void popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView itemView);
        void popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView itemView);
        void popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView itemView);
    }

    public PopupColorsViewCommandsItemView(Context context) {
        super(context);
        init(context);
    }

    public PopupColorsViewCommandsItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PopupColorsViewCommandsItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor and does no work; the buttons exist only after inflation.
     */
    void init(Context context) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The buttons are found only here, after the children are inflated, so showHideButtons and
        // updateSaveButton need a row built from the layout that holds these ids.
        saveButton = (Button) findViewById(R.id.save_button_id);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewCommandsItemViewSavePressed(PopupColorsViewCommandsItemView.this);
                }
            }
        });

        loadButton = (Button) findViewById(R.id.load_button_id);
        loadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewCommandsItemViewLoadPressed(PopupColorsViewCommandsItemView.this);
                }
            }
        });

        backButton = (Button) findViewById(R.id.back_button_id);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.popupColorsViewCommandsItemViewBackPressed(PopupColorsViewCommandsItemView.this);
                }
            }
        });

        // Inflated with no parent, the row gets no layout params from its XML, so the fixed
        // commands height is set here as list-item params.
        AbsListView.LayoutParams layoutParams =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.main_popup_colors_commands_height));
        setLayoutParams(layoutParams);
    }

    private PopupColorsViewCommandsItemViewListener listener;

    public void setListener(PopupColorsViewCommandsItemViewListener listener) {
        this.listener = listener;
    }

    /**
     * Passing true leaves only Back visible, and false shows Save and Load and hides Back; GONE
     * buttons take no space in the row.
     */
    void showHideButtons(boolean backOnly) {
        saveButton.setVisibility(backOnly ? GONE : VISIBLE);
        loadButton.setVisibility(backOnly ? GONE : VISIBLE);
        backButton.setVisibility(!backOnly ? GONE : VISIBLE);
    }

    /**
     * The text color follows the enabled state: white when Save is enabled, gray when it is
     * disabled.
     */
    void updateSaveButton(boolean enable) {
        saveButton.setEnabled(enable);
        if (enable) {
            saveButton.setTextColor(Color.WHITE);
        } else {
            saveButton.setTextColor(Color.GRAY);
        }
    }
}
