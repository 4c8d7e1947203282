/*
 * Binds each AudioItem of a Playlist into a row showing title, duration plus description, a play
 * marker, a relative date and a cache status line. setPlaylist and setCache swap the data sources
 * and rebind every row. Each row's holder forwards clicks and context-menu creation to the
 * listeners with its adapter position. The Playlist's current position and playback state decide
 * the marker icon, and the CacheSource, looked up by item uri, decides the status text.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * One row layout serves every item; onCreateViewHolder ignores viewType.
     */
    private final int layoutRes;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    private ContextMenuListener contextMenuListener;
    Playlist playlist;
    private CacheSource cache;

    /**
     * Defaults to false, so the raw description is shown; when true the description is rendered
     * through Html.fromHtml and shown as plain text.
     */
    private boolean showHtml;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cache) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.cache = cache;
        this.layoutRes = R.layout.podcast_list_row_podcast5269;

        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows; a null playlist is allowed and yields zero rows.
        notifyDataSetChanged();
    }

    public final void setCache(CacheSource cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public final int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        // The id equals the position, so it changes whenever an item moves.
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder h = (PlaylistViewHolder) holder;
        if (playlist == null || h == null) {
            return;
        }
        AudioItem item = playlist.get(position);
        // A null entry shows an error title with its position and clears the description, so a
        // recycled row does not keep the previous item's text.
        if (item == null) {
            if (h.titleView != null) {
                h.titleView.setText("Error: item " + position + " is null");
            }
            if (h.descriptionView != null) {
                h.descriptionView.setText("");
            }
        } else {
            if (h.titleView != null) {
                h.titleView.setText(item.title);
            }
            if (h.descriptionView != null) {
                String duration = "";
                String description = "";
                // A duration of zero or less adds no duration text.
                if (item.duration > 0) {
                    duration = TimeFormatter.format(item.duration);
                }
                if (item.description != null) {
                    if (showHtml) {
                        description = Html.fromHtml(item.description).toString();
                    } else {
                        description = item.description;
                    }
                }
                // The extra 3 chars of capacity fit the " - " separator.
                StringBuilder sb = new StringBuilder(duration.length() + description.length() + 3);
                sb.append(duration);
                // Duration text D and description "Intro" give "D - Intro"; description alone
                // gives "Intro"; duration alone gives "D"; neither gives an empty line.
                if (description.length() > 0) {
                    if (duration.length() > 0) {
                        sb.append(" - ");
                    }
                    sb.append(description);
                }
                h.descriptionView.setText(sb);
            }
            if (h.playMarkerView != null) {
                // Only the current item shows the marker: Stopped shows the stop icon, Paused the
                // pause icon, and any other state the play icon. INVISIBLE keeps the marker's
                // space so rows stay aligned.
                if (playlist.isCurrent(position)) {
                    if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                        h.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                    } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                        h.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    } else {
                        h.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    }
                    h.playMarkerView.setVisibility(View.VISIBLE);
                } else {
                    h.playMarkerView.setVisibility(View.INVISIBLE);
                }
            }
            if (h.dateView != null) {
                h.dateView.setText(item.date);
            }
            // The raw date set above is replaced by an abbreviated relative time with minute
            // resolution when it parses; when parsing returns null the raw date stays.
            if (item.date != null && item.date.length() > 0) {
                Date d = DateParser.parse(item.date);
                Date now = new Date();
                if (d != null) {
                    h.dateView.setText(DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils
                            .FORMAT_ABBREV_RELATIVE).toString());
                } else {
                    h.dateView.setText(item.date);
                }
            }
            if (h.statusView != null && cache != null) {
                CacheItem.CacheStatus status = cache.getType(item.uri);
                if (status == CacheItem.CacheStatus.PAUSED) {
                    Context ctx = h.statusView.getContext();
                    // pos is formatted as milliseconds and divided by 1000, with integer division,
                    // before the percent is computed against item.duration; for example pos 90500
                    // becomes 90.
                    int pos = cache.getInt(item.uri);
                    if (pos > 0 && item.duration > 0) {
                        String timeText = TimeFormatter.formatMillis(pos);
                        String percentCompleted = TimeFormatter.formatPercent(pos / 1000, item.duration);
                        h.statusView.setText(ctx.getString(R.string.paused_at_x_with_percent, timeText, percentCompleted));
                    } else if (pos > 0) {
                        String timeText = TimeFormatter.formatMillis(pos);
                        h.statusView.setText(ctx.getString(R.string.paused_at_x, timeText));
                    } else {
                        // Without a stored position the status's own label is shown.
                        h.statusView.setText(status.getLabel(ctx));
                    }
                } else if (status == CacheItem.CacheStatus.STOPPED) {
                    Context ctx = h.statusView.getContext();
                    int pos = cache.getInt(item.uri);
                    if (pos > 0 && item.duration > 0) {
                        String timeText = TimeFormatter.formatMillis(pos);
                        String percentCompleted = TimeFormatter.formatPercent(pos / 1000, item.duration);
                        h.statusView.setText(ctx.getString(R.string.paused_at_x_with_percent, timeText, percentCompleted));
                    } else if (pos > 0) {
                        String timeText = TimeFormatter.formatMillis(pos);
                        h.statusView.setText(ctx.getString(R.string.paused_at_x, timeText));
                    } else {
                        h.statusView.setText("");
                    }
                } else if (status == CacheItem.CacheStatus.READY || status == CacheItem.CacheStatus.ERROR || status == CacheItem.CacheStatus.CANCELLED) {
                    h.statusView.setText("");
                } else {
                    // Any other status shows its label.
                    h.statusView.setText(status.getLabel(h.statusView.getContext()));
                }
            } else if (h.statusView != null) {
                // Without a cache the status line is cleared so recycled rows lose stale text.
                h.statusView.setText("");
            }
        }
    }

    /**
     * Caches the row's views once per holder; any view missing from the layout stays null, which
     * onBindViewHolder checks before use.
     */
    public final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        TextView subtitleView = null;
        TextView statusView = null;
        TextView dateView = null;
        ImageView playMarkerView = null;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            statusView = itemView.findViewById(R.id.status);
            dateView = itemView.findViewById(R.id.date);
            playMarkerView = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // laid out; it is passed on unchanged.
            int position = getAdapterPosition();
            itemClickListener.onItemClick(position);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onItemContextMenu(menu, position);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }
}
