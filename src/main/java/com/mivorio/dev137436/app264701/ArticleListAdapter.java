/*
 * Binds a channel's item cursor to list rows and reports row touches and share taps back through
 * two listener interfaces. The adapter keeps only a reference to the cursor and repositions it for
 * every bind and every click. So the same cursor object is both the row source and what the
 * listeners receive. swapCursor and setColor redraw every row, because the adapter cannot tell
 * which rows changed.
 */
package com.mivorio.dev137436.app264701;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a channel's item cursor: title, relative date, summary and a share button.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.ViewHolder> {
    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    /**
     * Null until the first swapCursor. getItemCount then reports 0 rows, so onBindViewHolder is
     * not reached without a cursor.
     */
    private Cursor cursor;
    /**
     * Zero means no tint has been set, and the layout's own button color is kept.
     */
    private int color;

    public ArticleListAdapter(OnItemClickListener clickListener, OnItemShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /**
     * The previous cursor is only dropped here, not closed. Passing null empties the list.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    /**
     * Tints the share buttons with the toolbar's color.
     */
    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is shared with the click handlers, which also move it, so it must be
        // positioned on this row before any column is read.
        cursor.moveToPosition(position);
        holder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.summaryView.setText(cursor.getString(cursor.getColumnIndexOrThrow("summary")));

        String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // A null pubdate, or one that parseDate cannot turn into a date, leaves the date line
        // blank rather than failing the bind.
        Date date = pubDate != null ? DateUtils.parseDate(pubDate) : null;
        // The relative text is worked out against the time of binding, so it only refreshes when
        // the row is bound again.
        holder.dateView.setText(date != null ? DateUtils.formatRelative(date, new Date()) : "");

        // The filter is applied only for a nonzero color, so the default stays until setColor is
        // called.
        if (color != 0) {
            holder.shareButton.setColorFilter(color);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    /**
     * The listeners get the cursor moved to the row that was touched.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView dateView;
        final TextView summaryView;
        final ImageButton shareButton;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.rss_item_title);
            dateView = (TextView) itemView.findViewById(R.id.rss_item_date);
            summaryView = (TextView) itemView.findViewById(R.id.rss_item_summary);
            shareButton = (ImageButton) itemView.findViewById(R.id.rss_item_share);
            // The row and its share button share one handler, which tells them apart by the view
            // that was touched.
            itemView.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION (-1) is passed on: the listeners ignore negative positions.
            int position = getAdapterPosition();
            // Moved first, so the listener can read the touched row's columns straight from the
            // cursor it is given.
            cursor.moveToPosition(position);
            if (view == shareButton) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClicked(cursor, position);
            }
        }
    }
}
