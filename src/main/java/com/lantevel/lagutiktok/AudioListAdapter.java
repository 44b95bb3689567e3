package com.lantevel.lagutiktok;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and, on the current track, a
 * marker for playing or paused. Row clicks and context menus go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

  /** Told the adapter position of a clicked row (may be RecyclerView.NO_POSITION). */
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  /** Fills a row's context menu; position is the row's adapter position. */
  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /** The views of one row. */
  public static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final ImageView status;

    ViewHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.list_item_title);
      description = (TextView) row.findViewById(R.id.list_item_description);
      status = (ImageView) row.findViewById(R.id.list_item_status);
    }
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayoutResId;
  private Playlist playlist;

  public AudioListAdapter(Context context, ItemClickListener clickListener,
      ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutResId = rowLayoutResId;
  }

  /** Shows another playlist (or the same one changed) and redraws the rows. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The track at a position, or null when there is no playlist or no such position. */
  public AudioItem getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
          ContextMenu.ContextMenuInfo menuInfo) {
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    boolean noDescription = item.description == null || item.description.isEmpty();
    holder.description.setText(item.description);
    holder.description.setVisibility(noDescription ? View.GONE : View.VISIBLE);
    // The current row shows the player's state: a play marker while starting or playing, a pause
    // marker while paused, none when stopped.
    AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState
        : AudioService.PlayerState.Stopped;
    holder.status.setVisibility(state == AudioService.PlayerState.Stopped
        ? View.INVISIBLE : View.VISIBLE);
    holder.status.setImageResource(state == AudioService.PlayerState.Paused
        ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
  }
}
