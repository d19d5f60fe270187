/*
 * Shows user search results in a RecyclerView and reports taps through the constructor callback.
 * setData swaps in a whole new list and redraws every row. Each bind fills the name and an
 * optional username, and puts a placeholder photo before loading the remote one. It also sets a
 * click listener that looks up the tapped item in the same data field that getItemCount and
 * onBindViewHolder read.
 */
package com.briverix.theglorioussons.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_search_result.view.*

class SearchAdapter(
    private val onSearchItemClicked: (searchItem: UserSearchResponse) -> Unit
) : RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {

    // Starts empty, so the list shows no rows until the first setData. It is only replaced as a
    // whole and never changed in place.
    private var data = listOf<UserSearchResponse>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAdapter.SearchViewHolder {
        return SearchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false))
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: SearchAdapter.SearchViewHolder, position: Int) =
        holder.bind(data[position])

    fun setData(data: List<UserSearchResponse>) {
        this.data = data
        // There is no diff between the old and new lists, so every visible row is rebound and any
        // row animations are lost.
        notifyDataSetChanged()
    }

    // Inner, so the click listener can read the adapter's current data and callback.
    inner class SearchViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bind(item: UserSearchResponse) {
            containerView.setName(item.name)
            containerView.setUsername(item.username)
            // Holders are recycled, so the placeholder is reset on every bind. Without it, a row
            // with a blank photo would keep the previous item's picture.
            containerView.setDefaultPhoto()
            containerView.setPhotoIfNeeded(item.photo)
            containerView.setClickListener()
        }

        private fun View.setName(name: String?) {
            searchChannelTitleTextView.text = name
        }

        private fun View.setUsername(username: String?) {
            // A null or blank username hides the view with GONE, so the row takes no space for it.
            // A recycled row that had a username is hidden again.
            if (!username.isNullOrBlank()) {
                // The username is passed as a format argument to the username_prefix string.
                searchChannelUsernameTextView.text = context.getString(R.string.username_prefix, username)
                searchChannelUsernameTextView.visibility = View.VISIBLE
            } else {
                searchChannelUsernameTextView.visibility = View.GONE
            }
        }

        private fun View.setDefaultPhoto() {
            val drawable = ResourcesCompat.getDrawable(this.resources, R.drawable.ic_profile_placeholder, null)
            searchProfilePictureImageView.setImageDrawable(drawable)
        }

        private fun View.setPhotoIfNeeded(photo: String?) {
            if (!photo.isNullOrBlank()) {
                searchProfilePictureImageView.loadImage(
                    context,
                    photo,
                    ResourcesCompat.getDrawable(this.resources, R.drawable.ic_profile_placeholder, null),
                    true,
                    true
                )
            }
        }

        /**
         * Each bind replaces the row's previous listener, so a row never holds more than one.
         */
        private fun View.setClickListener() {
            setOnClickListener {
                // The position is read at click time rather than captured in bind, so the click
                // maps to the list as it is now. Between setData and the next layout it is
                // NO_POSITION, and the click is dropped.
                val position = this@SearchViewHolder.adapterPosition
                if (position != RecyclerView.NO_POSITION) onSearchItemClicked(data[position])
            }
        }
    }
}
