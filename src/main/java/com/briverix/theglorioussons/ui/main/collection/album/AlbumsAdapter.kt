/*
 * Feeds a RecyclerView one header row followed by every album in data. Position 0 is a selection
 * prompt bound to a string resource for PRIVATE profiles, or an empty dummy row otherwise. Each
 * later position shows data[position - 1]. Album rows load their artwork through loadImage and
 * keep the bitmap it returns. On a tap they pass that bitmap, the artwork string and the image
 * view to onItemClicked. Setting data redraws the whole list, but changing profileType alone does
 * not rebind anything.
 */
package com.briverix.theglorioussons.ui.main.collection.album

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.EmptyViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.SelectionViewHolder
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.ProfileType

import kotlinx.android.synthetic.main.item_album.view.*

class AlbumsAdapter(
    private val onItemClicked: (Bitmap, String, ImageView) -> Unit
) : RecyclerView.Adapter<BaseViewHolder>() {

    // These are the view type codes that getItemViewType returns and onCreateViewHolder matches
    // on.
    companion object {
        private const val VIEW_TYPE_ALBUM = 0
        private const val VIEW_TYPE_SELECTION = 1
        private const val VIEW_TYPE_EMPTY = 2
    }

    // Binds an AlbumModel into the item_album layout; an item of any other type is ignored.
    inner class AlbumViewHolder(override val containerView: View) : BaseViewHolder(containerView) {
        override fun <T : Any> bind(item: T) {
            (item as? AlbumModel)?.let { albumModel ->

                containerView.itemAlbumTitleTextView.text = albumModel.title
                containerView.itemAlbumSubtitleTextView.text = albumModel.subtitle
                containerView.itemAlbumImageView.clipToOutline = true

                // The loadImage callback sets this; a tap while it is still null does nothing.
                var loadedImage: Bitmap? = null
                albumModel.image?.let { image ->
                    val imageView = containerView.itemAlbumImageView
                    val placeHolder = ResourcesCompat.getDrawable(
                        containerView.resources,
                        R.drawable.ic_album_placeholder,
                        null
                    )

                    // If loadImage returns null, or the model has no image at all, the placeholder
                    // drawable is set directly.
                    imageView.loadImage(containerView.context, image, placeHolder) { bitmap ->
                        loadedImage = bitmap
                    } ?: containerView.itemAlbumImageView.setImageResource(R.drawable.ic_album_placeholder)
                } ?: containerView.itemAlbumImageView.setImageResource(R.drawable.ic_album_placeholder)

                // Placeholder rows get the placeholder background and hide the subtitle. They also
                // clear any click listener left over from a recycled view.
                if (albumModel.isPlaceholder) {
                    containerView.itemAlbumImageView.setBackgroundResource(R.drawable.bg_item_album_placeholder)
                    containerView.itemAlbumSubtitleTextView.visibility = View.GONE
                    containerView.setOnClickListener(null)
                } else {
                    containerView.itemAlbumImageView.setBackgroundResource(R.drawable.bg_item_album)
                    containerView.itemAlbumSubtitleTextView.visibility = View.VISIBLE
                    // Padding is zeroed only for real albums, so placeholder rows keep whatever
                    // padding they already had.
                    containerView.itemAlbumImageView.setPadding(0, 0, 0, 0)
                    containerView.setOnClickListener {
                        loadedImage?.let { bimap ->
                            albumModel.image?.let { artwork ->
                                onItemClicked(bimap, artwork, containerView.itemAlbumImageView)
                            }
                        }
                    }
                }

            }
        }
    }


    // Replacing the list calls notifyDataSetChanged, so every visible row rebinds.
    var data: List<AlbumModel> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // Decides which header row is shown. It is read on each getItemViewType and onBindViewHolder
    // call and triggers no refresh of its own.
    var profileType: ProfileType = ProfileType.PRIVATE

    // For example, with PRIVATE, position 0 is VIEW_TYPE_SELECTION and position 3 is
    // VIEW_TYPE_ALBUM.
    override fun getItemViewType(position: Int): Int =
        when {
            position != 0 -> VIEW_TYPE_ALBUM
            profileType == ProfileType.PRIVATE -> VIEW_TYPE_SELECTION
            else -> VIEW_TYPE_EMPTY
        }

    // One extra slot is added for the header row, so an empty data list still shows one item.
    override fun getItemCount() = data.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        when (viewType) {
            VIEW_TYPE_ALBUM -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_album, parent, false)
                AlbumViewHolder(view)
            }
            VIEW_TYPE_SELECTION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_selection_prompt, parent, false)
                SelectionViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dummy_view, parent, false)
                EmptyViewHolder(view)
            }
        }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when {
            // The index shifts by one to skip the header, so position 3 binds data[2]. The header
            // gets either an Int resource id or an empty String.
            position != 0 -> holder.bind(data[position.minus(1)])
            profileType == ProfileType.PRIVATE -> holder.bind(R.string.description_albums)
            else -> holder.bind("")
        }
    }
}
