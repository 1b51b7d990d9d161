package com.mivorio.dev531164.app555919;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows its track's title and description; the
 * current track's row shows its indicator and a bold title. A tap and a long press are handed to
 * the screen with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Fills the context menu of the row at index. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int index);
	}

	/**
	 * Receives the index of a tapped row as getAdapterPosition gives it, which can be
	 * RecyclerView.NO_POSITION (-1).
	 */
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	private final LayoutInflater inflater;
	private final ContextMenuListener contextMenuListener;
	private final ItemClickListener itemClickListener;
	private final int rowLayoutId;
	/**
	 * Not final because setPlaylist swaps it. When it is null the list shows no rows and getItem
	 * gives null.
	 */
	private Playlist playlist;

	/** rowLayoutId: a layout with the TextViews row_title and row_description and a view row_current. */
	public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in size and order, so every row is rebound rather than only
		// changed ones.
		notifyDataSetChanged();
	}

	/** The track at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int index) {
		// RecyclerView binds only indexes below getItemCount, so playlist is not null here.
		AudioItem item = playlist.getItem(index);
		boolean current = playlist.isCurrentIndex(index);
		holder.title.setText(item.title);
		// Both branches set the typeface because holders are recycled. A row bound earlier as
		// current would otherwise stay bold.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE frees the line when there is no description. The indicator below uses INVISIBLE,
		// which keeps its space so titles do not shift when the current track changes.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Not static, so each holder reaches the adapter's two listeners.
	 */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View current;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, not at bind time, so it follows rows moved since
			// binding.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
