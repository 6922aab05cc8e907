/*
 * Backs a font picker list in which each row shows a font name drawn in that font, with a
 * checkmark on the active font. Rows are recycled through a ViewHolder kept in the row's tag, and
 * refresh swaps the active font and redraws the rows.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirelia.android.cutecut.fontmanager.FontManager;

import java.util.List;

public class PopupFontListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater  layoutInflater;
    private List<String>    fontNames;
    /**
     * Compared with equals against each row's name to place the checkmark; a null value matches no
     * row.
     */
    private String          activeFont;

    public PopupFontListAdapter(Context context, List<String> fontNames, String activeFont) {
        super();

        this.context = context;
        layoutInflater = LayoutInflater.from(context);

        this.fontNames = fontNames;
        this.activeFont = activeFont;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return fontNames == null ? 0 : fontNames.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when none is offered for reuse; the holder saves the view lookups
        // on reused rows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.popup_font_list_item, null);
            holder.textView = (TextView)convertView.findViewById(R.id.textview_id);
            holder.checkmarkImageView = (ImageView)convertView.findViewById(R.id.checkmark_imageview_id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String  fontName = fontNames.get(position);

        holder.textView.setText(fontName);
        {
            // A font file found by FontManager supplies the typeface, otherwise plain sans-serif
            // is used. Both branches set a typeface, so a reused row never keeps its previous
            // font.
            String fontFilePath = FontManager.findFont(fontName);
            if (fontFilePath != null) {
                holder.textView.setTypeface(Typeface.createFromFile(fontFilePath));
            } else {
                holder.textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            }
        }
        // Set on every bind because a reused row may still show another font's checkmark;
        // INVISIBLE keeps the row layout the same either way.
        if (fontName.equals(activeFont)) {
            holder.checkmarkImageView.setVisibility(View.VISIBLE);
        } else {
            holder.checkmarkImageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    void refresh(String activeFont) {
        this.activeFont = activeFont;

        // The list rebinds its visible rows, which moves the checkmark to the new active font.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView    textView;
        ImageView   checkmarkImageView;
    }
}
