/*
 * Backs a RecyclerView list for picking concerts or albums, with a fixed description header at
 * adapter position 0 and model rows after it. The constructor's SelectionType decides which row
 * layout and holder every non-header row uses. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all treat position 0 apart from the rest, and rows read items at position minus
 * one. Taps go out through the two constructor callbacks, while setData, setEmpty and updateItem
 * change the list and notify the view.
 */
package com.briverix.theglorioussons.ui.selection

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.data.model.collection.base.BaseModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_album_selection.view.*
import kotlinx.android.synthetic.main.item_concert_selection.view.*
import kotlinx.android.synthetic.main.item_selection_info.view.*

class SelectionAdapter(
    private val type: SelectionType,
    private val onItemClicked: (itemId: String) -> Unit = {},
    private val onAlbumImageClicked: (image: Bitmap, imageUrl: String, transitionView: ImageView) -> Unit = { _, _, _ -> }
) :
    RecyclerView.Adapter<SelectionAdapter.BaseViewHolder>() {
    // Holds only the model rows, not the header, so list index i shows at adapter position i + 1.
    private var items: MutableList<BaseModel> = mutableListOf()

    // Clears the rows but keeps the header, so getItemCount returns 1 afterwards.
    fun setEmpty() {
        items = mutableListOf()
        notifyDataSetChanged()
    }

    fun setData(items: List<BaseModel>) {
        // Copies the given list, so later updateItem replacements don't write into the caller's
        // list.
        this.items = items.toMutableList()
        notifyDataSetChanged()
    }

    fun updateItem(item: ConcertModel) {
        // Casts every stored item to ConcertModel, so this overload is meant only for an adapter
        // holding concerts, and an item with the same id must already be present.
        val oldItem = items.firstOrNull { (it as ConcertModel).id == item.id }
        items[items.indexOf(oldItem)] = item
        // Adds one for the header row, so an item at list index 2 is refreshed at adapter position
        // 3.
        notifyItemChanged(items.indexOf(item) + 1)
    }

    fun updateItem(item: AlbumModel) {
        // Works like the concert overload, but casts every stored item to AlbumModel before
        // matching by id.
        val oldItem = items.firstOrNull { (it as AlbumModel).id == item.id }
        items[items.indexOf(oldItem)] = item
        notifyItemChanged(items.indexOf(item) + 1)
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 gets the info type, and every other row shares one type chosen by the
        // constructor's SelectionType.
        return if (position == 0) INFO_VIEW_TYPE else when (type) {
            SelectionType.CONCERTS -> CONCERTS_VIEW_TYPE
            SelectionType.ALBUMS -> ALBUMS_VIEW_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            CONCERTS_VIEW_TYPE -> {
                ConcertsViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_concert_selection, parent, false)
                )
            }
            ALBUMS_VIEW_TYPE -> {
                AlbumsViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_album_selection, parent, false)
                )
            }
            else -> {
                CollectionItemInfoViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_selection_info, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position == 0) {
            when (type) {
                // The header is bound with a string resource id rather than a model, and
                // CollectionItemInfoViewHolder casts it back to Int.
                SelectionType.CONCERTS -> holder.bind(R.string.description_manage_concerts)
                SelectionType.ALBUMS -> holder.bind(R.string.description_manage_albums)
            }
        } else {
            // Subtracts the header offset, so position 1 reads items[0].
            holder.bind(items[position - 1])
        }
    }

    // The first row is the info header, so items are shifted by one
    override fun getItemCount() = items.size + 1

    companion object {
        private const val CONCERTS_VIEW_TYPE = 0
        private const val ALBUMS_VIEW_TYPE = 1
        private const val INFO_VIEW_TYPE = 2
    }

    abstract class BaseViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Generic so that one signature serves both models and the header's resource id; each
         * subclass casts item to the type it expects, so a mismatch fails at runtime.
         */
        abstract fun <T> bind(item: T)
    }

    inner class ConcertsViewHolder(override val containerView: View) : BaseViewHolder(containerView) {

        override fun <T> bind(item: T) = handleConcert(item as ConcertModel)

        private fun handleConcert(item: ConcertModel) {
            containerView.itemConcertTitleTextView.text = item.venue
            containerView.itemConcertDateLocTextView.text = containerView.context.getString(
                R.string.format_date_city_country_concert,
                item.date, item.city, item.country
            )
            // Sets either the selected or the unselected icon on every bind, so a recycled row
            // never keeps the previous concert's state.
            if (item.active) containerView.itemConcertSelectedImageView.setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_selected)
            ) else containerView.itemConcertSelectedImageView.setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_unselected)
            )
            // The listener captures this item's id, and rebinding replaces it with the new item's
            // id.
            containerView.setOnClickListener {
                onItemClicked(item.id)
            }
        }
    }

    inner class AlbumsViewHolder(override val containerView: View) : BaseViewHolder(containerView) {

        override fun <T> bind(item: T) = handleAlbum(item as AlbumModel)

        private fun handleAlbum(item: AlbumModel) {
            // A recycled row drops the previous album's image tap until this album's image loads.
            containerView.itemAlbumImageView.setOnClickListener(null)
            containerView.itemAlbumImageView.isClickable = false
            item.image?.let { imageUrl ->
                containerView.context?.let { context ->
                    containerView.itemAlbumImageView.clipToOutline = true
                    // The trailing lambda receives the loaded Bitmap, and only then does the image
                    // become tappable, passing the bitmap, its URL and the view itself as
                    // transitionView.
                    containerView.itemAlbumImageView.loadImage(
                        context,
                        imageUrl,
                        ContextCompat.getDrawable(context, R.drawable.ic_album_placeholder)
                    ) { image ->
                        containerView.itemAlbumImageView.setOnClickListener {
                            onAlbumImageClicked(image, imageUrl, containerView.itemAlbumImageView)
                        }
                    }
                }
            }
            containerView.itemAlbumTitleTextView.text = item.title
            // A null or empty subtitle hides the view with GONE so it takes no space; a present
            // one must set VISIBLE again, because a recycled row may have been hidden for an
            // earlier album.
            if (item.subtitle.isNotNullNorEmpty()) {
                containerView.itemAlbumSubtitleTextView.text = item.subtitle
                containerView.itemAlbumSubtitleTextView.visibility = View.VISIBLE
            } else containerView.itemAlbumSubtitleTextView.visibility = View.GONE
            if (item.isActive) containerView.itemAlbumSelectedImageView.setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_selected)
            ) else containerView.itemAlbumSelectedImageView.setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_unselected)
            )
            containerView.setOnClickListener {
                onItemClicked(item.id)
            }
        }
    }

    // Not an inner class, since it uses neither the callbacks nor any adapter state.
    class CollectionItemInfoViewHolder(override val containerView: View) : BaseViewHolder(containerView) {

        override fun <T> bind(item: T) {
            containerView.infoTextView.text = containerView.resources.getString(item as Int)
        }
    }
}
