/*
 * Shows memorabilia pictures in a RecyclerView, with one header row at position 0 ahead of the
 * items. With a PRIVATE profile type the header is a selection prompt bound to a description
 * string resource. Otherwise it is an empty view bound to an empty string. Because of the header,
 * every item position is one more than its index in data. Tapping a picture hands the caller a
 * copy of the item with the first character of its path removed, together with the tapped
 * ImageView.
 */
package com.briverix.theglorioussons.ui.main.collection.memorabilia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.MemorabiliaModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.EmptyViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.SelectionViewHolder
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.loadImage

class MemorabiliaAdapter(
    private val onItemClicked: (item: MemorabiliaModel, artworkView: ImageView) -> Unit
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * This defaults to PRIVATE, so the prompt header shows until the caller sets another type.
     */
    private var profileType: ProfileType = ProfileType.PRIVATE

    private var data: List<MemorabiliaModel> = listOf()

    /**
     * This does not notify the adapter, so a new type only shows once rows are rebound, for
     * example by a later setData.
     */
    fun setProfileType(profileType: ProfileType) {
        this.profileType = profileType
    }

    fun setData(data: List<MemorabiliaModel>) {
        this.data = data
        // The whole list is redrawn on every call; there is no diffing.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        return when (viewType) {

            VIEW_TYPE_MEMORABILIA ->
                MemorabiliaViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_memorabilia, parent, false))

            VIEW_TYPE_SELECTION -> SelectionViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_selection_prompt, parent, false)
            )

            else -> {
                EmptyViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_dummy_view, parent, false)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The bind here must match the type from getItemViewType. SelectionViewHolder gets a
        // string resource id, and EmptyViewHolder gets an empty string.
        if (position == 0) {
            if (profileType == ProfileType.PRIVATE) {
                holder.bind(R.string.description_memorabilia)

            } else {
                holder.bind("")
            }

        } else {
            // The position shifts back by one for the header. With 3 items, getItemCount is 4 and
            // position 3 binds data[2].
            holder.bind(data[position - 1])
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still yields one row.
        return data.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            if (profileType == ProfileType.PRIVATE) {
                VIEW_TYPE_SELECTION

            } else {
                VIEW_TYPE_EMPTY
            }

        } else {
            VIEW_TYPE_MEMORABILIA
        }
    }

    inner class MemorabiliaViewHolder(
        override val containerView: View
    ) : BaseViewHolder(containerView) {

        override fun <T : Any> bind(item: T) {
            // Items that are not MemorabiliaModel are skipped, leaving whatever the recycled view
            // last showed.
            val dataModel = (item as? MemorabiliaModel) ?: return
            dataModel.path?.let { path ->
                containerView.findViewById<ImageView>(R.id.picture).post {

                    // This drops the first character of the stored path, for example "/a/b.png"
                    // becomes "a/b.png".
                    val resourceUrl = path.removeRange(0, 1).toString()

                    containerView.findViewById<ImageView>(R.id.picture).loadImage(
                        context = containerView.context,
                        reference = resourceUrl,
                        placeholder = ResourcesCompat.getDrawable(
                            containerView.resources, R.drawable.ic_stamp_placeholder, null))
                }
            }

            // The listener is reset on every bind so a recycled holder opens its current item. The
            // click trims the path again in the same way, so the caller gets the same reference
            // used to load the image. Because copy is used, the bound model keeps its untrimmed
            // path.
            containerView.findViewById<ImageView>(R.id.picture).setOnClickListener {
                val trimmedPath = dataModel.path?.removeRange(0, 1)?.toString()
                val updatedMemorabilia = dataModel.copy(path = trimmedPath)
                onItemClicked(updatedMemorabilia, containerView.findViewById(R.id.picture))
            }
        }
    }

    companion object {
        /**
         * Any viewType other than these constants falls through to EmptyViewHolder in
         * onCreateViewHolder.
         */
        private const val VIEW_TYPE_MEMORABILIA = 0
        private const val VIEW_TYPE_SELECTION = 1
        private const val VIEW_TYPE_EMPTY = 2
    }
}
