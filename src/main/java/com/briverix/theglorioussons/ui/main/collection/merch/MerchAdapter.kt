/*
 * Feeds a RecyclerView with one header row followed by merch items. setData replaces the whole
 * list and triggers a full rebind, while setProfileType picks which header type position 0 uses.
 * Adapter positions are offset by one: position 0 is the header and position n maps to data[n -
 * 1]. Each merch row loads its image asynchronously. When tapped, a row hands the loaded bitmap,
 * the image string and the image view to the onItemClicked callback supplied by the caller.
 */
package com.briverix.theglorioussons.ui.main.collection.merch

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.EmptyViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.InfoViewHolder
import com.briverix.theglorioussons.util.ProfileType
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.synthetic.main.item_merch.view.*

class MerchAdapter(private val onItemClicked: (Bitmap, String, ImageView) -> Unit) :
    RecyclerView.Adapter<BaseViewHolder>() {

    // Replaced wholesale by setData; while empty, the adapter still shows the single header row.
    private var data: List<MerchModel> = emptyList()

    // Defaults to PRIVATE, so the info header is used until setProfileType changes it.
    private var profileType: ProfileType = ProfileType.PRIVATE

    // The first position is a header: info for private profiles, empty otherwise.
    override fun getItemViewType(position: Int): Int =
        if (position == 0) {
            if (profileType == ProfileType.PRIVATE) VIEW_TYPE_INFO else VIEW_TYPE_EMPTY
        } else {
            VIEW_TYPE_MERCH
        }

    // The extra one is the header row: an empty list gives a count of 1, and three items give 4.
    override fun getItemCount(): Int = data.size + 1

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position == 0) {
            if (profileType == ProfileType.PRIVATE) {
                // The header holder receives a string resource id here rather than a model.
                holder.bind(R.string.description_merch)
            } else {
                holder.bind("")
            }
        } else {
            // Shifts past the header: position 3 binds data[2].
            holder.bind(data[position - 1])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        when (viewType) {
            VIEW_TYPE_MERCH -> {
                MerchViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_merch, parent, false),
                )
            }
            VIEW_TYPE_INFO -> {
                InfoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_info, parent, false))
            }
            else -> {
                // Reached for VIEW_TYPE_EMPTY and for any other unmatched type.
                EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dummy_view, parent, false))
            }
        }

    // Only stores the value; the header changes on the next bind, such as the full refresh that
    // setData triggers.
    fun setProfileType(profileType: ProfileType) {
        this.profileType = profileType
    }

    fun setData(data: List<MerchModel>) {
        this.data = data
        notifyDataSetChanged()
    }

    inner class MerchViewHolder(override val containerView: View) : BaseViewHolder(containerView) {
        override fun <T : Any> bind(item: T) {
            with(containerView) {
                (item as? MerchModel)?.run {
                    merchTitleTextView.text = title
                    // Local to this bind and set only when the loadImage callback delivers a
                    // bitmap, so a tap before loading finishes does nothing.
                    var bitmap: Bitmap? = null

                    if (image == null) {
                        merchImageView.setImageResource(R.drawable.ic_stamp_placeholder)
                    } else {
                        merchImageView.loadImage(
                            context,
                            image,
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_stamp_placeholder, null),
                        ) { bitmap = it }
                    }

                    // Items with a count of zero or less are dimmed to 0.3 alpha, hide the count
                    // badge and take no click.
                    if (count > 0) {
                        containerView.alpha = 1f
                        merchTitleTextView.alpha = 1f
                        merchImageView.alpha = 1f
                        merchItemCount.text = count.toString()
                        merchItemCount.visibility = View.VISIBLE
                        // The listener reads bitmap at tap time, so it sees a bitmap delivered
                        // after this bind has returned.
                        containerView.setOnClickListener {
                            bitmap?.let { nonNullBitmap ->
                                image?.let { nonNullImage ->
                                    onItemClicked(nonNullBitmap, nonNullImage, merchImageView)
                                }
                            }
                        }
                    } else {
                        // Every property set in the other branch is reset here, because holders
                        // are recycled between items and would otherwise keep a stale badge or
                        // listener.
                        containerView.alpha = 0.3f
                        merchTitleTextView.alpha = 0.3f
                        merchImageView.alpha = 0.3f
                        merchItemCount.text = ""
                        merchItemCount.visibility = View.GONE
                        containerView.setOnClickListener(null)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Header types must differ from VIEW_TYPE_MERCH so that onCreateViewHolder inflates the
         * right layout for each row.
         */
        private const val VIEW_TYPE_EMPTY = 2
        private const val VIEW_TYPE_INFO = 1
        private const val VIEW_TYPE_MERCH = 0
    }
}
