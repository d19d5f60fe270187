/*
 * Feeds a RecyclerView whose first row is a header and whose remaining rows are stamps.
 * getItemViewType and onBindViewHolder both shift positions by one, so position n shows data[n -
 * 1]. The header is an info row for a private profile and an empty row otherwise. Stamp rows are
 * dimmed and unclickable when inactive, and active ones report the stamp id through the click
 * callback passed to the constructor.
 */
package com.briverix.theglorioussons.ui.main.collection.stamp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.EmptyViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.InfoViewHolder
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.ProfileType

class StampsAdapter(private val onItemClicked: (String) -> Unit) :
    RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        private const val VIEW_TYPE_STAMP = 0
        private const val VIEW_TYPE_INFO = 1
        private const val VIEW_TYPE_EMPTY = 2
    }

    /**
     * Decides the header type; setting it does not notify the list, so set it before setData for
     * the header to reflect it.
     */
    private var profileType: ProfileType = ProfileType.PRIVATE

    private var data: List<StampModel> = listOf()

    fun setProfileType(profileType: ProfileType) {
        this.profileType = profileType
    }

    fun setData(data: List<StampModel>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_TYPE_STAMP -> StampViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_stamp,
                    parent,
                    false
                )
            )

            VIEW_TYPE_INFO -> InfoViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_info,
                    parent,
                    false
                )
            )

            else -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_dummy_view,
                    parent,
                    false
                )
            )
        }
    }

    override fun getItemCount(): Int {
        // The extra item is the header, so an empty list still shows one row, and three stamps
        // give four rows.
        return data.size + 1
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position == 0) {
            if (profileType == ProfileType.PRIVATE) {
                // The info header is bound with a string resource id, while the empty header gets
                // an empty string.
                holder.bind(R.string.description_stamps)
            } else {
                holder.bind("")
            }
        } else {
            // Example: position 2 binds data[1].
            holder.bind(data[position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            // This must match the header branch in onBindViewHolder so each holder receives the
            // kind of item it expects.
            return if (profileType == ProfileType.PRIVATE) VIEW_TYPE_INFO else VIEW_TYPE_EMPTY
        }

        return VIEW_TYPE_STAMP
    }

    inner class StampViewHolder(override val containerView: View) :
        BaseViewHolder(containerView) {
        override fun <T : Any> bind(item: T) {
            // Items of any other type leave the row unchanged.
            val model = item as? StampModel ?: return

            containerView.findViewById<TextView>(R.id.stampTitleTextView).text = model.name

            model.stamp?.let {
                containerView.findViewById<ImageView>(R.id.stampImageView).loadImage(
                    containerView.context,
                    it,
                    ResourcesCompat.getDrawable(
                        containerView.resources,
                        R.drawable.ic_stamp_placeholder,
                        null
                    )
                )
            }

            if (model.isActive) {
                containerView.findViewById<TextView>(R.id.stampTitleTextView).alpha = 1f
                containerView.findViewById<ImageView>(R.id.stampImageView).alpha = 1f
                containerView.findViewById<ImageView>(R.id.stampCircleImageView).alpha = 1f

                // Holders are recycled, so the listener is set or cleared on every bind; otherwise
                // an inactive stamp could keep the click handler from an earlier active one. No
                // callback fires when the id is null.
                containerView.setOnClickListener {
                    model.id?.let { onItemClicked(it) }
                }
            } else {
                containerView.findViewById<TextView>(R.id.stampTitleTextView).alpha = .3f
                containerView.findViewById<ImageView>(R.id.stampImageView).alpha = .3f
                containerView.findViewById<ImageView>(R.id.stampCircleImageView).alpha = .3f

                containerView.setOnClickListener(null)
            }
        }
    }
}
