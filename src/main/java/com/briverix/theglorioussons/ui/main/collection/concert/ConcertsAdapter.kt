/*
 * Feeds a RecyclerView with one header row followed by one row per concert. Position 0 is a
 * selection prompt for private profiles and an empty placeholder otherwise, and every later
 * position maps to data[position - 1]. getItemViewType and onBindViewHolder apply the same
 * profile-type rule, so the holder created for position 0 always matches what is bound to it.
 * setProfileType does not refresh the list, so a new type only shows after setData or a rebind.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.ui.base.BaseViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.EmptyViewHolder
import com.briverix.theglorioussons.ui.main.collection.viewholder.SelectionViewHolder
import com.briverix.theglorioussons.util.ProfileType

class ConcertsAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        private const val VIEW_TYPE_CONCERT = 0
        private const val VIEW_TYPE_SELECTION = 1
        /**
         * Also the fallback in onCreateViewHolder for any unknown view type.
         */
        private const val VIEW_TYPE_EMPTY = 2
    }

    /**
     * PRIVATE until setProfileType is called, so the prompt header shows by default.
     */
    private var profileType = ProfileType.PRIVATE

    private var data: List<ConcertModel> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_TYPE_CONCERT -> ConcertViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_concert, parent, false))
            VIEW_TYPE_SELECTION -> SelectionViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_selection_prompt, parent, false))
            else -> EmptyViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dummy_view, parent, false))
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the header, so an empty list still has one row, and 3 concerts give 4
        // rows.
        return data.size + 1
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position == 0) {
            if (profileType == ProfileType.PRIVATE) {
                // The selection holder receives a string resource id, while the placeholder
                // receives an empty string.
                holder.bind(R.string.description_concerts)
            } else {
                holder.bind("")
            }
        } else {
            // The offset skips the header: position 1 binds data[0].
            holder.bind(data[position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            if (profileType == ProfileType.PRIVATE) {
                VIEW_TYPE_SELECTION
            } else {
                VIEW_TYPE_EMPTY
            }
        } else {
            VIEW_TYPE_CONCERT
        }
    }

    fun setProfileType(profileType: ProfileType) {
        this.profileType = profileType
    }

    fun setData(data: List<ConcertModel>) {
        this.data = data
        // Redraws every row, including the header.
        notifyDataSetChanged()
    }

    class ConcertViewHolder(override val containerView: View)
        : BaseViewHolder(containerView) {

        override fun <T : Any> bind(item: T) {
            val concert = item as? ConcertModel
            concert?.let {
                containerView.findViewById<TextView>(R.id.itemConcertTitleTextView)
                    .text = concert.venue

                containerView.findViewById<TextView>(R.id.itemConcertDateLocTextView).text = containerView.context
                    .getString(R.string.format_date_city_country_concert, concert.date, concert.city, concert.country)

            }
        }
    }

}
