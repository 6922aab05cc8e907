/*
 * Feeds ProjectItem rows into the import ListView. Each row shows the project name and a time
 * string, and recycled row views keep their TextViews in a ViewHolder tag. refresh swaps in a list
 * and redraws.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ImportListAdapter extends BaseAdapter
{
    private List<ProjectItem> projects;
    private Context context;
    private LayoutInflater layoutInflater;

    private class ViewHolder {
        TextView titleTextView;
        TextView detailTextView;
    }

    public ImportListAdapter(Context context, List<ProjectItem> projects) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.projects = projects;
    }

    @Override
    public int getCount() {
        return this.projects.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a row only when there is no view to recycle; otherwise it reuses the cached holder.
     * Each TextView is null-checked because the lookups may find nothing in the row layout.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();

            view = layoutInflater.inflate(R.layout.import_list_item, null);

            viewHolder.titleTextView = (TextView) view.findViewById(R.id.title_textview_id);
            viewHolder.detailTextView = (TextView) view.findViewById(R.id.detail_textview_id);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        ProjectItem projectItem = projects.get(i);

        if (viewHolder.titleTextView != null)
            viewHolder.titleTextView.setText(projectItem.getName());

        if (viewHolder.detailTextView != null) {
            String timeStr = projectItem.getTimeStr();
            // "TODAY" returned by getTimeStr is replaced with the localized string resource; other
            // time strings are shown as they are.
            if(timeStr.equals("TODAY")) {
                timeStr = context.getString(R.string.project_today_text);
            }
            viewHolder.detailTextView.setText(timeStr);
        }

        return view;
    }

    /**
     * Stores the given list reference and notifies the ListView to re-query the count and rows.
     */
    void refresh(List<ProjectItem> projects) {
        this.projects = projects;
        notifyDataSetChanged();
    }
}
