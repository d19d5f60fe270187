/*
 * Shows a playlist as title rows, each with an optional subtitle, and reports taps by position.
 * setData replaces the whole list and redraws every row. Each holder binds from data by position,
 * and its click listener reads the holder's place when the row is tapped.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.PlaylistItemModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import kotlinx.android.synthetic.main.item_media_player_playlist.view.*

/**
 * The items of the playing playlist; a click gives the item's position in the playlist.
 */
class MediaPlayerPlaylistAdapter(
    private val onPlaylistItemClicked: (position: Int) -> Unit
) : RecyclerView.Adapter<MediaPlayerPlaylistAdapter.PlaylistItemViewHolder>() {

    // Empty until setData is called, so the list shows no rows at first.
    private var data: List<PlaylistItemModel> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PlaylistItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_media_player_playlist,
            parent,
            false
        )
    )

    override fun onBindViewHolder(holder: PlaylistItemViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int = data.size

    fun setData(playlist: List<PlaylistItemModel>) {
        data = playlist
        // Redraws every row, since no diff with the earlier list is made.
        notifyDataSetChanged()
    }

    inner class PlaylistItemViewHolder(override val containerView: View) :
        BaseViewHolder(containerView) {

        override fun <T : Any> bind(item: T) {
            // Any other item type leaves the row as it was bound before.
            if (item is PlaylistItemModel) {
                containerView.playlistItemTitleTextView.text = item.title
                // An item without a subtitle shows its title alone.
                containerView.playlistItemSubtitleTextView.text = item.subtitle
                containerView.playlistItemSubtitleTextView.visibility =
                    if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
                containerView.setOnClickListener {
                    // adapterPosition is read when the row is tapped, not when it is bound, so a
                    // row reused for another item reports its new place.
                    onPlaylistItemClicked(adapterPosition)
                }
            }
        }
    }
}
