/*
 * Shows a capped preview of one category's items inside a nested list. The category of the single
 * CategoryModel passed in decides which layout and holder onCreateViewHolder builds and how many
 * rows getItemCount reports. Inside PictureViewHolder it also decides which model type an item is
 * cast to and which placeholder and tint it gets. Rows are bound straight from categoryModel.data
 * by position, so because of the count cap only the first few elements are ever shown.
 */
package com.briverix.theglorioussons.ui.main.collection

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.CategoryModel
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.concert.ConcertViewHolder
import com.briverix.theglorioussons.ui.main.collection.reward.RewardViewHolder
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.synthetic.main.item_picture.view.*

class CategoryAdapter(private val categoryModel: CategoryModel) : RecyclerView.Adapter<BaseViewHolder>() {

    // Horizontal strips show at most six items; the vertical concert list shows at most three.
    companion object {
        private const val PREVIEW_HORIZONTAL_ELEMENTS_COUNT = 6
        private const val PREVIEW_VERTICAL_ELEMENTS_COUNT = 3
    }

    // viewType is ignored. One adapter holds a single category, so every row it creates uses the
    // same kind of holder. Concerts and rewards get their own holders, and every other category
    // shares the picture holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (categoryModel.category) {
            Category.CONCERTS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_concert_preview, parent, false)
                ConcertViewHolder(view)
            }
            Category.REWARDS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reward_preview, parent, false)
                RewardViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate( R.layout.item_picture, parent, false)
                PictureViewHolder(view)
            }
        }
    }

    // Position indexes data directly, and getItemCount never exceeds data.size, so the index stays
    // in range.
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = holder.bind(categoryModel.data[position])

    override fun getItemCount(): Int {
        val elements = categoryModel.data
        return when (categoryModel.category) {
            // This takes the smaller of size and cap: 2 concerts give 2 rows and 5 give 3. For
            // other categories, 10 elements give 6 rows.
            Category.CONCERTS -> if (elements.size <= PREVIEW_VERTICAL_ELEMENTS_COUNT) elements.size else PREVIEW_VERTICAL_ELEMENTS_COUNT
            else -> if (elements.size <= PREVIEW_HORIZONTAL_ELEMENTS_COUNT) elements.size else PREVIEW_HORIZONTAL_ELEMENTS_COUNT
        }
    }

    // It is inner so that bind can read the enclosing adapter's category to choose the cast.
    inner class PictureViewHolder(override val containerView: View) : BaseViewHolder(containerView) {

        /**
         * An item that fails the cast for its category binds nothing, and so does a category not
         * listed here.
         */
        override fun <T : Any> bind(item: T) {
            when (categoryModel.category) {
                Category.ALBUMS -> (item as? AlbumModel)?.let { albumModel -> handleAlbum(albumModel) }
                Category.MEMORABILIA -> (item as? MemorabiliaModel)?.let { memorabiliaModel -> handleMemorabilia(memorabiliaModel) }
                Category.STAMPS -> (item as? StampModel)?.let { stampModel -> handleStamp(stampModel) }
                Category.MERCH -> (item as? MerchModel)?.let { merchModel -> handleMerch(merchModel) }
                else -> {}
            }
        }

        /**
         * Albums use their own placeholder and are not tinted, so this path clears any filter.
         */
        private fun handleAlbum(albumModel: AlbumModel) = setPicture(albumModel.image, R.drawable.ic_album_placeholder)

        /**
         * Memorabilia, stamps and merch share the stamp placeholder and ask for the dark tint when
         * there is no picture.
         */
        private fun handleMemorabilia(memorabiliaModel: MemorabiliaModel) = setPicture(memorabiliaModel.path, R.drawable.ic_stamp_placeholder, true)

        private fun handleStamp(stampModel: StampModel) = setPicture(stampModel.stamp, R.drawable.ic_stamp_placeholder, true)

        private fun handleMerch(merchModel: MerchModel) = setPicture(merchModel.image, R.drawable.ic_stamp_placeholder, true)

        /**
         * With no picture URL the placeholder is set directly, and tinted categories dim it. A
         * picture, or the placeholder of another category, clears the filter so a recycled view
         * drops an earlier tint.
         */
        private fun setPicture(picture: String?, defaultPicture: Int, shouldApplyTint: Boolean = false) {
            picture?.let {
                containerView.picture.clearColorFilter()
                // The placeholder drawable is resolved here and handed to loadImage along with the
                // URL.
                containerView.picture.loadImage(containerView.context, it, ResourcesCompat.getDrawable(containerView.resources, defaultPicture, null))
            } ?: run {
                containerView.picture.setImageResource(defaultPicture)
                // SRC_IN keeps the placeholder's shape and paints it in the dark colour.
                if (shouldApplyTint) containerView.picture.setColorFilter(ContextCompat.getColor(containerView.context, R.color.color_dark_60), PorterDuff.Mode.SRC_IN)
                else containerView.picture.clearColorFilter()
            }
        }
    }
}
