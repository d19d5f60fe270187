package com.briverix.theglorioussons.ui.main.media.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.util.ContentType
import com.bumptech.glide.Glide
import com.google.firebase.storage.StorageReference
import kotlinx.android.synthetic.main.item_media.view.*

/**
 * The media grid of two columns. Each picture is sized to its media's proportions. A picture that
 * is still a path in Storage is parsed to its download URL once: the media gets that URL and
 * onMediaUpdated keeps it. Videos, audio and playlists open with onMediaClicked; photos and links
 * only show.
 */
class MediaAdapter(
    private val storageReference: StorageReference,
    private val onMediaClicked: (MediaModel) -> Unit,
    private val onMediaUpdated: (MediaModel) -> Unit
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

    companion object {
        private const val SPAN_COUNT = 2
    }

    private var media: List<MediaModel> = emptyList()
    private var itemWidth = 0

    /**
     * width is the grid's width in pixels, shared by its two columns.
     */
    fun updateMedia(media: List<MediaModel>, width: Int) {
        this.media = media
        itemWidth = width / SPAN_COUNT
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MediaViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
    )

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(media[position])
    }

    override fun getItemCount(): Int = media.size

    private fun isPlayable(mediaModel: MediaModel) =
        !mediaModel.playlist.isNullOrEmpty() ||
                mediaModel.type == ContentType.VIDEO.value() ||
                mediaModel.type == ContentType.AUDIO.value()

    inner class MediaViewHolder(override val containerView: View) : BaseViewHolder(containerView) {

        override fun <T : Any> bind(item: T) {
            if (item !is MediaModel) return

            // Without both dimensions the picture is square.
            val width = item.width ?: 0L
            val height = item.height ?: 0L
            containerView.mediaItemImageView.layoutParams.height =
                if (width > 0 && height > 0) (itemWidth * height / width).toInt() else itemWidth
            containerView.mediaItemImageView.requestLayout()

            containerView.mediaItemTitleTextView.text = item.title
            containerView.mediaItemPlayImageView.visibility =
                if (isPlayable(item)) View.VISIBLE else View.GONE
            containerView.setOnClickListener {
                if (isPlayable(item)) onMediaClicked(item)
            }

            containerView.tag = item
            loadPicture(item)
        }

        private fun loadPicture(item: MediaModel) {
            val photoUrl = item.photoUrl
            when {
                photoUrl.isNullOrEmpty() -> clearPicture()
                item.hasParsedUrl -> Glide.with(containerView).load(photoUrl).into(containerView.mediaItemImageView)
                else -> {
                    clearPicture()
                    storageReference.child(photoUrl).downloadUrl.addOnSuccessListener { uri ->
                        item.photoUrl = uri.toString()
                        item.hasParsedUrl = true
                        onMediaUpdated(item)
                        // The row may show another media by now.
                        if (containerView.tag === item) loadPicture(item)
                    }
                }
            }
        }

        private fun clearPicture() {
            Glide.with(containerView).clear(containerView.mediaItemImageView)
            containerView.mediaItemImageView.setImageDrawable(null)
        }
    }
}
