/*
 * Shows user search results as selectable rows and reports taps back to the caller. The adapter
 * keeps its own list, which setData replaces wholesale and updateItem patches one entry at a time.
 * onBindViewHolder hands each entry to the holder's bind, which draws the selection icon, name,
 * optional username, verified badge and profile picture, then sets the row click to call the
 * constructor callback. Selection state lives on each SearchUserModel, so a caller that changes
 * selection after a click can push it back through updateItem.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_search_result.view.*

class GroupChatAdapter(private val onSearchResultItemClicked: (SearchUserModel) -> Unit) :
    RecyclerView.Adapter<GroupChatAdapter.SearchResultViewHolder>() {

    // Private copy of the rows; setData copies entries into it, so later changes to the caller's
    // list are not seen here.
    private val data: MutableList<SearchUserModel> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder =
        SearchResultViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_search_result,
                parent,
                false
            )
        )

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) =
        holder.bind(data[position])

    // Clears and refills rather than keeping the passed list, then rebinds every row because no
    // finer change is reported.
    fun setData(data: List<SearchUserModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun updateItem(searchUserModel: SearchUserModel) {
        // Matches on objectId and copies only isUserSelected onto the stored entry; an id that is
        // not in the list changes nothing.
        data.firstOrNull { item -> item.objectId == searchUserModel.objectId }?.apply {
            isUserSelected = searchUserModel.isUserSelected
            // Redraws just the updated row instead of the whole list.
            notifyItemChanged(data.indexOf(this))
        }
    }

    inner class SearchResultViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: SearchUserModel) {
            containerView.run {

                // Rows are recycled, so every view is set on each bind; the selection icon is
                // always shown and only its drawable changes.
                searchItemSelectedImageView.isVisible = true
                searchItemSelectedImageView?.setImageDrawable(
                    if (item.isUserSelected)
                        ContextCompat.getDrawable(context, R.drawable.ic_selected)
                    else
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_unselected
                        )
                )

                searchChannelTitleTextView?.text = item.name

                // Reset to the placeholder first so a recycled row does not keep the previous
                // user's picture.
                searchProfilePictureImageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_profile_placeholder
                    )
                )

                val username = item.username
                // With a username, the row shows it through the username_prefix string; otherwise
                // the view is hidden so a recycled row shows no stale name.
                if (isNotNullNorEmpty(username)) {
                    searchChannelUsernameTextView?.isVisible = true
                    searchChannelUsernameTextView.text =
                        context.getString(R.string.username_prefix, username)
                } else {
                    searchChannelUsernameTextView?.isVisible = false
                }
                searchVerifiedImageView.isVisible = item.verified

                // A null photo and an empty photo string both end in the placeholder; any other
                // value goes to loadImage together with the placeholder drawable.
                item.photo?.let { photo ->
                    if (photo.isEmpty() && photo.isBlank()) {
                        searchProfilePictureImageView.setImageDrawable(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_profile_placeholder
                            )
                        )
                    } else {
                        searchProfilePictureImageView.loadImage(
                            context,
                            photo,
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_profile_placeholder
                            ),
                            true,
                            true
                        )
                    }
                } ?: searchProfilePictureImageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_profile_placeholder
                    )
                )

                // The listener is set again on each bind so it captures this row's current item.
                setOnClickListener { onSearchResultItemClicked(item) }
            }
        }
    }
}
