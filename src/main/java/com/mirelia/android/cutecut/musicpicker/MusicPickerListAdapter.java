/*
 * Binds a list of MusicItem objects to music_picker_list_item rows, each showing "name - artist",
 * a formatted duration and a play/pause button. Rows are recycled through a ViewHolder kept in the
 * view's tag. Each button's tag holds its row position, so one shared click listener can look up
 * the item and pass it to the OnOperationListener. For an item whose duration is 0 and whose path
 * is relative, getView reads the length from the app assets with MediaMetadataRetriever on the UI
 * thread. A successful read is stored on the item; a failed one leaves 0, so the read is tried
 * again the next time the row is bound.
 */
package com.mirelia.android.cutecut.musicpicker;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mirelia.android.cutecut.R;

import java.util.List;

public class MusicPickerListAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The constructor stores the caller's list reference, so getCount and the click listener see
     * later changes made to that list.
     */
    private List<MusicItem> musicList;

    public MusicPickerListAdapter(Context context, List<MusicItem> musicList)
    {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.musicList = musicList;
    }

    @Override
    public int getCount()
    {
        return musicList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for every position; the click listener reaches items through musicList by
        // position instead.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.music_picker_list_item, null);

            holder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview_id);
            holder.durationTextView = (TextView) convertView.findViewById(R.id.duration_textview_id);
            holder.playPauseButton = (ImageButton) convertView.findViewById(R.id.playpause_button_id);
            // Each view lookup is null-checked, so the row layout may leave out any of the three
            // views.
            if (holder.playPauseButton != null)
                holder.playPauseButton.setOnClickListener(playPauseButtonOnClickListener);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        MusicItem musicItem = musicList.get(position);

        if (holder.titleTextView != null)
        {
            String title = musicItem.getName();
            // getArtist() must not return null here; "Song" with the artist "Band" shows as "Song
            // - Band", and an empty artist shows the name alone.
            if (musicItem.getArtist().length() > 0)
                title = title + " - " + musicItem.getArtist();
            holder.titleTextView.setText(title);
        }

        if (holder.durationTextView != null)
        {
            // Only a non-empty path that does not start with '/' is treated as an asset path;
            // absolute paths and items that already have a duration skip the lookup.
            if (musicItem.getDuration() == 0 && musicItem.getPath() != null && musicItem.getPath().length() > 0 &&
                    musicItem.getPath().charAt(0) != '/')
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                AssetFileDescriptor afd = null;
                try
                {
                    afd = context.getAssets().openFd(musicItem.getPath());
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The duration metadata is a string of milliseconds, so "185000" becomes 185.0
                    // seconds; a missing value makes parseFloat throw, the catch swallows it, and
                    // the duration stays 0.
                    float dur = Float.parseFloat( retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ) / 1000.0f;
                    musicItem.setDuration(dur);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed and released whether or not the duration was read.
                    try {
                        if (afd != null) afd.close();
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The cast truncates, so 185.7 seconds becomes 185 and is shown as "03:05".
            holder.durationTextView.setText( _stringOfDuration((int)musicItem.getDuration()));
        }

        if (holder.playPauseButton != null)
        {
            // The tag is set again on every bind because a recycled row can now stand for a
            // different position.
            holder.playPauseButton.setTag(position);
        }

        return convertView;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private String _stringOfDuration(int duration)
    {
        String strDuration;

        int h, m, s;
        // Hours appear only above 3600 seconds: 3725 gives "1:02:05", while exactly 3600 gives
        // "60:00".
        if (duration > 3600)
        {
            h = duration / 3600;
            int remaining = duration % 3600;
            m = remaining / 60;
            s = remaining % 60;
            strDuration = String.format("%d:%02d:%02d", h, m, s);
        }
        else
        {
            m = duration / 60;
            s = duration % 60;
            strDuration = String.format("%02d:%02d", m, s);
        }

        return strDuration;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public interface OnOperationListener
    {
        void onPlayPause(MusicItem musicItem, ImageButton button, int pos);
    }

    private OnOperationListener operationListener;

    public void setOnOperationListener(OnOperationListener listener)
    {
        operationListener = listener;
    }

    private View.OnClickListener playPauseButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The position comes from the tag set in getView and indexes musicList directly.
            int pos = (Integer)v.getTag();

            if (operationListener != null)
            {
                operationListener.onPlayPause(musicList.get(pos), (ImageButton)v, pos);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private class ViewHolder
    {
        TextView titleTextView;
        TextView durationTextView;
        ImageButton playPauseButton;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////


}
