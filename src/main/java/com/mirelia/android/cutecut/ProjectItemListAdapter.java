/*
 * Shows projects as a grid inside a sticky-header list, with one list position per row of up to
 * `column` projects. buildRows groups consecutive projects that share a date label into sections
 * and splits each section into rows, filling the shared rows, sectionHeaders and sectionNumbers
 * state that every other adapter method reads. getView fills a row's slots, and getHeaderView
 * shows the section's title and item count. The first row view that gets laid out records the
 * thumbnail size used for later decoding. Taps on a slot's image or edit buttons read the project
 * index from the view tag and are passed to the OnOperationListener.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ProjectItemListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
    /**
     * Each callback receives the tapped project and its index in the source list. Nothing is
     * called until setOnOperationListener supplies a listener.
     */
    static public interface OnOperationListener {
        void onDelete(ProjectItem item, int index);
        void onDuplicate(ProjectItem item, int index);
        void onSend(ProjectItem item, int index);
        void onClicked(ProjectItem item, int index);
    }

    /**
     * A nonzero column is used as given, and rows are built at once. Because of that, source and
     * each item's timeStr must be non-null here.
     */
    public ProjectItemListAdapter(Context context, List<ProjectItem> source, int column, boolean editing) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.projects = source;
        // no column count given: count the item layouts in the row layout
        if (column == 0) {
            View view = this.layoutInflater.inflate(R.layout.project_row_body, null);
            if (view != null) {
                View layout1 = view.findViewById(R.id.body_layout_1_id);
                View layout2 = view.findViewById(R.id.body_layout_2_id);
                View layout3 = view.findViewById(R.id.body_layout_3_id);
                View layout4 = view.findViewById(R.id.body_layout_4_id);
                if (layout1 != null) column++;
                if (layout2 != null) column++;
                if (layout3 != null) column++;
                if (layout4 != null) column++;
            }
        }
        this.column = column;
        // Falls back to two columns when neither the argument nor the layout gave a count.
        if (this.column == 0) this.column = 2;
        // The sizes stay zero until the first row view has been laid out. Until then, getView
        // decodes thumbnails at 640x480.
        this.blockWidth = 0;
        this.blockHeight = 0;
        this.rowHeight = 0;
        this.editing = editing;

        buildRows();
    }

    /**
     * Example with column 2 and labels A,A,A,B. Index 0 starts row (0,1,head 0), and index 1 grows
     * it to 2 items. Index 2 finds it full and starts row (2,1,head 0). Index 3 changes label and
     * starts row (3,1,head 1). A label change always starts a new row and a new head, so no row
     * spans two sections. A label that reappears after a different one opens another section.
     */
    private void buildRows() {
        List<Integer> headers = new ArrayList<Integer>();
        int currentHead = 0;
        rows = new ArrayList<ProjectItemRow>();
        // An empty list leaves rows and both section arrays empty.
        if (projects.size() > 0) {
            String time = projects.get(0).getTimeStr();
            headers.add(0);
            ProjectItemRow row = new ProjectItemRow(0, 1, currentHead++);
            rows.add(row);
            for (int i = 1; i < projects.size(); i++) {
                String time2 = projects.get(i).getTimeStr();
                if (!time2.equals(time)) {
                    time = time2;
                    headers.add(i);
                    row = new ProjectItemRow(i, 1, currentHead++);
                    rows.add(row);
                } else {
                    if (row.number >= this.column) {
                        row = new ProjectItemRow(row.index + row.number, 1, row.headId);
                        rows.add(row);
                    } else {
                        row.number++;
                    }
                }
            }
        }

        // headers holds the start index of each section. The same labels can be found again from
        // the first project of each section.
        sectionHeaders = new String[headers.size()];
        sectionNumbers = new int[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            sectionHeaders[i] = projects.get(headers.get(i)).getTimeStr();
            if (sectionHeaders[i].equals("")) {
                sectionHeaders[i] = context.getString(R.string.project_examples_text);
            } else if (sectionHeaders[i].equals("TODAY")) {
                sectionHeaders[i] = context.getString(R.string.project_today_text);
            }
            // Section size is the gap to the next section's start, or to the list end for the last
            // one. With starts [0,3] in four projects this gives [3,1].
            if (i + 1 < headers.size()) {
                sectionNumbers[i] = headers.get(i + 1) - headers.get(i);
            } else {
                sectionNumbers[i] = projects.size() - headers.get(i);
            }
        }
    }

    /**
     * position is a row index. The header shows the title and item count of that row's section,
     * found through its headId.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = layoutInflater.inflate(R.layout.project_row_header, null);
            holder.timeTextView = (TextView)convertView.findViewById(R.id.header_time_textview_id);
            holder.numberTextView = (TextView)convertView.findViewById(R.id.header_number_textview_id);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        ProjectItemRow row = rows.get(position);
        if (holder.timeTextView != null) holder.timeTextView.setText(sectionHeaders[row.headId]);
        if (holder.numberTextView != null) holder.numberTextView.setText("" + sectionNumbers[row.headId]);

        return convertView;
    }

    /**
     * All rows of one section return the same id, which is how the sticky-header list knows they
     * share a header.
     */
    public long getHeaderId(int position) {
        return rows.get(position).headId;
    }



    /**
     * Masks the bitmap with a rounded rectangle the size of the input, so the output has the
     * input's dimensions. The rectangle from Util.fitSizeInRect is passed as the source region and
     * the full bounds as the destination, so that part of the input is scaled to fill the whole
     * output.
     */
    private Bitmap toRoundCornerImage(Bitmap bitmap, int cornerRadius, int maxWidth, int maxHeight) {
        Util.Rect block = new Util.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Util.Rect newBlock = Util.fitSizeInRect(maxWidth, maxHeight, block);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect((int)newBlock.left, (int)newBlock.top, (int)(newBlock.left + newBlock.width), (int)(newBlock.top + newBlock.height));
        RectF rectF = new RectF(src);
        float roundPx = cornerRadius;
        paint.setAntiAlias(true);
        // Clears the canvas to transparent, so pixels outside the rounded shape stay transparent
        // after masking.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap's pixels only where the opaque rounded rectangle was drawn,
        // which cuts the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, dst, src, paint);

        return result;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * A row holds several projects, so there is no single item to return. Click handlers look
     * projects up by the index stored in view tags.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sections are numbered in row order, so the first row with a matching headId is where the
     * section starts.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).headId == section) return i;
        }
        return rows.get(rows.size() - 1).headId;
    }

    /**
     * Clamps out-of-range positions to the first or last row, so -3 maps to row 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0) position = 0;
        else if (position >= rows.size()) position = rows.size() - 1;
        return rows.get(position).headId;
    }

    @Override
    public Object[] getSections() {
        return sectionHeaders;
    }

    /**
     * Slot 1's views are used without null checks, so the row layout must contain them. Slots 2 to
     * 4 are optional, and their listeners are attached only if their views are found.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.project_row_body, null);
            holder.layout = (ViewGroup)convertView.findViewById(R.id.body_layout_id);
            holder.backImageView = (ImageView)convertView.findViewById(R.id.body_back_imageview_id);
            holder.layout1 = (ViewGroup)convertView.findViewById(R.id.body_layout_1_id);
            holder.layout2 = (ViewGroup)convertView.findViewById(R.id.body_layout_2_id);
            holder.layout3 = (ViewGroup)convertView.findViewById(R.id.body_layout_3_id);
            holder.layout4 = (ViewGroup)convertView.findViewById(R.id.body_layout_4_id);
            holder.textView1 = (TextView)convertView.findViewById(R.id.body_textview_1_id);
            holder.textView2 = (TextView)convertView.findViewById(R.id.body_textview_2_id);
            holder.textView3 = (TextView)convertView.findViewById(R.id.body_textview_3_id);
            holder.textView4 = (TextView)convertView.findViewById(R.id.body_textview_4_id);
            holder.imageView1 = (ImageView)convertView.findViewById(R.id.body_imageview_1_id);
            holder.imageView2 = (ImageView)convertView.findViewById(R.id.body_imageview_2_id);
            holder.imageView3 = (ImageView)convertView.findViewById(R.id.body_imageview_3_id);
            holder.imageView4 = (ImageView)convertView.findViewById(R.id.body_imageview_4_id);
            holder.deleteButton1 = (ImageButton)convertView.findViewById(R.id.body_delete_button_1_id);
            holder.deleteButton2 = (ImageButton)convertView.findViewById(R.id.body_delete_button_2_id);
            holder.deleteButton3 = (ImageButton)convertView.findViewById(R.id.body_delete_button_3_id);
            holder.deleteButton4 = (ImageButton)convertView.findViewById(R.id.body_delete_button_4_id);
            holder.duplicateButton1 = (ImageButton)convertView.findViewById(R.id.body_duplicate_button_1_id);
            holder.duplicateButton2 = (ImageButton)convertView.findViewById(R.id.body_duplicate_button_2_id);
            holder.duplicateButton3 = (ImageButton)convertView.findViewById(R.id.body_duplicate_button_3_id);
            holder.duplicateButton4 = (ImageButton)convertView.findViewById(R.id.body_duplicate_button_4_id);
            holder.sendButton1 = (ImageButton)convertView.findViewById(R.id.body_send_button_1_id);
            holder.sendButton2 = (ImageButton)convertView.findViewById(R.id.body_send_button_2_id);
            holder.sendButton3 = (ImageButton)convertView.findViewById(R.id.body_send_button_3_id);
            holder.sendButton4 = (ImageButton)convertView.findViewById(R.id.body_send_button_4_id);
            convertView.setTag(holder);

            // One listener per action serves every slot and every row. The project index they need
            // is stored in the view's tag when the row is bound below.
            holder.imageView1.setOnClickListener(imageViewOnClickListener);
            if (holder.imageView2 != null) holder.imageView2.setOnClickListener(imageViewOnClickListener);
            if (holder.imageView3 != null) holder.imageView3.setOnClickListener(imageViewOnClickListener);
            if (holder.imageView4 != null) holder.imageView4.setOnClickListener(imageViewOnClickListener);
            holder.deleteButton1.setOnClickListener(deleteButtonOnClickListener);
            if (holder.deleteButton2 != null) holder.deleteButton2.setOnClickListener(deleteButtonOnClickListener);
            if (holder.deleteButton3 != null) holder.deleteButton3.setOnClickListener(deleteButtonOnClickListener);
            if (holder.deleteButton4 != null) holder.deleteButton4.setOnClickListener(deleteButtonOnClickListener);
            holder.duplicateButton1.setOnClickListener(duplicateButtonOnClickListener);
            if (holder.duplicateButton2 != null) holder.duplicateButton2.setOnClickListener(duplicateButtonOnClickListener);
            if (holder.duplicateButton3 != null) holder.duplicateButton3.setOnClickListener(duplicateButtonOnClickListener);
            if (holder.duplicateButton4 != null) holder.duplicateButton4.setOnClickListener(duplicateButtonOnClickListener);
            holder.sendButton1.setOnClickListener(sendButtonOnClickListener);
            if (holder.sendButton2 != null) holder.sendButton2.setOnClickListener(sendButtonOnClickListener);
            if (holder.sendButton3 != null) holder.sendButton3.setOnClickListener(sendButtonOnClickListener);
            if (holder.sendButton4 != null) holder.sendButton4.setOnClickListener(sendButtonOnClickListener);

            final ViewHolder vh = holder;
            // once laid out, give the row a 4:3 image area and remember the block and row sizes
            holder.imageView1.post(new Runnable() {
                @Override
                public void run() {
                    // h1 is the part of the row layout that is not image, such as the title. With
                    // w 400, image height 300 and layout height 380, h1 is 80 and the new height
                    // is 300 + 80 = 380.
                    int w = vh.imageView1.getWidth();
                    int h = vh.imageView1.getHeight();
                    int h1 = vh.layout.getHeight() - h;
                    int h2 = w * 3 / 4 + h1;
                    vh.layout.setLayoutParams(new FrameLayout.LayoutParams(vh.layout.getWidth(), h2));
                    // Only the first measured row sets these shared sizes. Every later getView
                    // decodes thumbnails at blockWidth by the 4:3 height blockHeight.
                    if (blockWidth == 0 || blockHeight == 0) {
                        blockWidth = w;
                        blockHeight = w * 3 / 4;
                    }
                    if (rowHeight == 0) {
                        rowHeight = h2;
                    }
                }
            });
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // A row shorter than `column` gets row_back only when it is the very last row, and
        // row_last_back otherwise. A full row gets row_back when it is last or the next row is in
        // the same section. It gets row_last_back when the next row starts a new section.
        ProjectItemRow row = rows.get(position);
        if (row.number < column) {
            if (position == rows.size() - 1) {
                // back image for last row
                holder.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_back));
            } else {
                holder.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_last_back));
            }
        } else if (position == rows.size() - 1) {
            holder.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_back));
        } else if (row.headId == rows.get(position + 1).headId) {
            holder.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_back));
        } else {
            holder.backImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.row_last_back));
        }
        // Walks all `column` slots of the row. Slots below row.number are filled with projects
        // starting at row.index, and the rest are hidden.
        for (int i = row.index; i < row.index + column; i++) {
            if (i < row.index + row.number) {
                String titleText = projects.get(i).getName();
                String splashFile = projects.get(i).getSplashFile();
                int width = 640, height = 480;
                if (blockWidth != 0 && blockHeight != 0) {
                    width = blockWidth;
                    height = blockHeight;
                }
                // A null result leaves dst null, and setImageBitmap(null) then clears any
                // thumbnail left in a recycled view.
                Bitmap src = Util.loadBitmap(splashFile, width, height, null);
                Bitmap dst = null;
                if (src != null) {
                    // The corner radius is 4dp converted to pixels for this device.
                    dst = toRoundCornerImage(src, Util.dip2px(context, 4.0F), width, height);
                }

                // The slot number picks the views. Tags store the project index i rather than the
                // row position, so click handlers can call projects.get(index) directly. Edit
                // buttons are INVISIBLE rather than GONE outside editing, which keeps each slot's
                // layout size fixed.
                switch (i - row.index) {
                    case 0:
                        holder.layout1.setVisibility(View.VISIBLE);
                        holder.textView1.setText(titleText);
                        holder.imageView1.setImageBitmap(dst);
                        holder.deleteButton1.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.duplicateButton1.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.sendButton1.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.imageView1.setTag(Integer.valueOf(i));
                        holder.deleteButton1.setTag(Integer.valueOf(i));
                        holder.duplicateButton1.setTag(Integer.valueOf(i));
                        holder.sendButton1.setTag(Integer.valueOf(i));
                        break;
                    case 1:
                        holder.layout2.setVisibility(View.VISIBLE);
                        holder.textView2.setText(titleText);
                        holder.imageView2.setImageBitmap(dst);
                        holder.deleteButton2.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.duplicateButton2.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.sendButton2.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.imageView2.setTag(Integer.valueOf(i));
                        holder.deleteButton2.setTag(Integer.valueOf(i));
                        holder.duplicateButton2.setTag(Integer.valueOf(i));
                        holder.sendButton2.setTag(Integer.valueOf(i));
                        break;
                    case 2:
                        holder.layout3.setVisibility(View.VISIBLE);
                        holder.textView3.setText(titleText);
                        holder.imageView3.setImageBitmap(dst);
                        holder.deleteButton3.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.duplicateButton3.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.sendButton3.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.imageView3.setTag(Integer.valueOf(i));
                        holder.deleteButton3.setTag(Integer.valueOf(i));
                        holder.duplicateButton3.setTag(Integer.valueOf(i));
                        holder.sendButton3.setTag(Integer.valueOf(i));
                        break;
                    case 3:
                        holder.layout4.setVisibility(View.VISIBLE);
                        holder.textView4.setText(titleText);
                        holder.imageView4.setImageBitmap(dst);
                        holder.deleteButton4.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.duplicateButton4.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.sendButton4.setVisibility(isEditing() ? View.VISIBLE : View.INVISIBLE);
                        holder.imageView4.setTag(Integer.valueOf(i));
                        holder.deleteButton4.setTag(Integer.valueOf(i));
                        holder.duplicateButton4.setTag(Integer.valueOf(i));
                        holder.sendButton4.setTag(Integer.valueOf(i));
                        break;
                    default:
                        break;
                }
            } else {
                // Empty slots are made INVISIBLE, so filled slots keep their grid positions. Slot
                // 0 is never empty because every row holds at least one project.
                switch (i - row.index) {
                    case 1:
                        if (holder.layout2 != null) holder.layout2.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        if (holder.layout3 != null) holder.layout3.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        if (holder.layout4 != null) holder.layout4.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }

        return convertView;
    }

    public boolean isEditing() {
        return editing;
    }
    /**
     * A column of zero or less keeps the current count. Rows and sections are rebuilt from the new
     * list, while the measured thumbnail and row sizes are kept.
     */
    public void refresh(List<ProjectItem> source, int column) {
        projects = source;
        if (column > 0) this.column = column;
        buildRows();
        notifyDataSetChanged();
    }
    public void setOnOperationListener(OnOperationListener listener) {
        operationListener = listener;
    }
    /**
     * notifyDataSetChanged rebinds the visible rows, which shows or hides every slot's edit
     * buttons.
     */
    public void toggleEditing() {
        editing = !editing;
        notifyDataSetChanged();
    }

    /**
     * index is the project's position in the list that was current when the row was bound.
     */
    private View.OnClickListener imageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer)view.getTag();
            if (operationListener != null) operationListener.onClicked(projects.get(index), index);
        }
    };
    private View.OnClickListener deleteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer)view.getTag();
            if (operationListener != null) operationListener.onDelete(projects.get(index), index);
        }
    };
    private View.OnClickListener duplicateButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer)view.getTag();
            if (operationListener != null) operationListener.onDuplicate(projects.get(index), index);
        }
    };
    private View.OnClickListener sendButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer)view.getTag();
            if (operationListener != null) operationListener.onSend(projects.get(index), index);
        }
    };
    private Context context;
    private LayoutInflater layoutInflater;
    private OnOperationListener operationListener;

    private List<ProjectItem> projects;
    private int column, blockWidth, blockHeight, rowHeight;
    private boolean editing;

    /**
     * index is the first project's position in projects, and number is how many projects the row
     * holds, from 1 to column. headId is the section's index into sectionHeaders and
     * sectionNumbers.
     */
    class ProjectItemRow {
        ProjectItemRow(int index, int number, int headId) {
            this.index = index;
            this.number = number;
            this.headId = headId;
        }
        public int index;
        public int number;
        public int headId;
    }
    /**
     * The row list is rebuilt by buildRows on construction and on refresh, and it is read by every
     * adapter method.
     */
    private ArrayList<ProjectItemRow> rows;
    /**
     * Both arrays are indexed by headId. They hold each section's display title and how many
     * projects it contains.
     */
    private String[] sectionHeaders;
    private int[] sectionNumbers;

    class HeaderViewHolder {
        TextView timeTextView;
        TextView numberTextView;
    }

    class ViewHolder {
        ViewGroup layout;
        ImageView backImageView;
        ViewGroup layout1;
        ViewGroup layout2;
        ViewGroup layout3;
        ViewGroup layout4;
        TextView textView1;
        TextView textView2;
        TextView textView3;
        TextView textView4;
        ImageView imageView1;
        ImageView imageView2;
        ImageView imageView3;
        ImageView imageView4;
        ImageButton deleteButton1;
        ImageButton deleteButton2;
        ImageButton deleteButton3;
        ImageButton deleteButton4;
        ImageButton duplicateButton1;
        ImageButton duplicateButton2;
        ImageButton duplicateButton3;
        ImageButton duplicateButton4;
        ImageButton sendButton1;
        ImageButton sendButton2;
        ImageButton sendButton3;
        ImageButton sendButton4;
    }
}
