/*
 * Supplies the user-font list, with one extra trailing row that triggers a reload of the user
 * fonts. Each font row shows the name in its own typeface, loaded from the path
 * FontManager.findUserFont returns, the file name beneath it, and a checkmark on activeFont. The
 * two layouts are mixed without view types, so getView tells rows apart by their tag: font rows
 * carry a ViewHolder and the reload row carries none. The two refresh methods replace either the
 * active font or the list, then redraw.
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

public class PopupUserFontListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    private List<String> fontNames;
    private String activeFont;
    public PopupUserFontListAdapter(Context context, List<String> fontNames, String activeFont) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.fontNames = fontNames;
        this.activeFont = activeFont;
    }

    @Override
    public int getCount() {
        // Adds one row for the reload item, so a null list still yields that single row.
        return fontNames == null ? 1 : fontNames.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parentView) {

        // Any position at or beyond the list size is the reload row; with a null list that is
        // position 0.
        boolean reloadFontItem = false;
        if (fontNames == null || position >= fontNames.size())
            reloadFontItem = true;

        ViewHolder viewHolder = null;
        if (view == null) {
            if (reloadFontItem) {
                view = layoutInflater.inflate(R.layout.popup_font_list_reload_user_fonts_item, null);
            } else {
                viewHolder = new ViewHolder();

                view = layoutInflater.inflate(R.layout.popup_font_list_user_font_item, null);

                viewHolder.textView = (TextView) view.findViewById(R.id.textview_id);
                viewHolder.detailTextView = (TextView) view.findViewById(R.id.detail_textview_id);
                viewHolder.checkmarkImageView = (ImageView) view.findViewById(R.id.checkmark_imageview_id);

                view.setTag(viewHolder);
            }
        } else {
            // The reload row carries no tag. When it is recycled into a font position, the holder
            // is null, so a fresh font row is inflated instead; a recycled font row (tagged) at the
            // reload position is replaced by a fresh reload row.
            if (reloadFontItem && view.getTag() != null)
                view = layoutInflater.inflate(R.layout.popup_font_list_reload_user_fonts_item, null);
            if (!reloadFontItem) {
                viewHolder = (ViewHolder) view.getTag();
                if (null == viewHolder) {
                    viewHolder = new ViewHolder();

                    view = layoutInflater.inflate(R.layout.popup_font_list_user_font_item, null);

                    viewHolder.textView = (TextView) view.findViewById(R.id.textview_id);
                    viewHolder.detailTextView = (TextView) view.findViewById(R.id.detail_textview_id);
                    viewHolder.checkmarkImageView = (ImageView) view.findViewById(R.id.checkmark_imageview_id);

                    view.setTag(viewHolder);
                }
            }
        }

        // viewHolder is non-null only for font rows, so the reload row is returned unbound.
        if (viewHolder != null) {
            String fontName = fontNames.get(position);
            viewHolder.textView.setText(fontName);
            // With no file found, the name falls back to sans-serif and the detail is blank; with
            // a path such as "dir/A.ttf", the text after the last slash, "A.ttf", becomes the
            // detail.
            String fontPath = FontManager.findUserFont(fontName);
            if (fontPath != null) {
                // A Typeface is created from the file on every bind, recycled rows included.
                viewHolder.textView.setTypeface(Typeface.createFromFile(fontPath));
                int p = fontPath.lastIndexOf('/');
                if (p >= 0) {
                    viewHolder.detailTextView.setText(fontPath.substring(p + 1));
                } else {
                    viewHolder.detailTextView.setText("");
                }
            } else {
                viewHolder.textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                viewHolder.detailTextView.setText("");
            }

            // Exact, case-sensitive comparison, so a null activeFont leaves every checkmark
            // hidden.
            if (fontName.equals(activeFont))
                viewHolder.checkmarkImageView.setVisibility(View.VISIBLE);
            else
                viewHolder.checkmarkImageView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    void refresh(String activeFont) {
        this.activeFont = activeFont;
        this.notifyDataSetChanged();
    }

    void refresh(List<String> fontNames) {
        this.fontNames = fontNames;
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView textView;
        TextView detailTextView;
        ImageView checkmarkImageView;
    }
}
