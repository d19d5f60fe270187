/*
 * Shows the user's chat channels in a RecyclerView, taking each row's title, photo and verified
 * mark from the channel's attributes for the participants other than the current user. setData
 * replaces the channels and the user's id, and setUnconsumedChannelsList replaces the SIDs to mark
 * unread; both redraw every row. Each bind resets the row, fills it, then asks the channel for its
 * last message asynchronously, and the view's tag drops a reply meant for a channel the row no
 * longer shows.
 */
package com.briverix.theglorioussons.ui.chat.channel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.GlideApp
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.extensions.LayoutContainer

/**
 * The user's channels: the other participant's name, photo and verified mark (a group's name and
 * icon), the last message, and a mark on the channels with unread messages.
 */
class ChannelsListAdapter(
    private val gsonUtils: GsonUtils,
    private val onChannelClicked: (ChannelModel) -> Unit
) : RecyclerView.Adapter<ChannelsListAdapter.ChannelViewHolder>() {

    /**
     * Filled from the list setData receives, so later changes to the caller's list do not reach
     * the adapter.
     */
    private val data = mutableListOf<ChannelModel>()
    /**
     * Channel SIDs; a row shows the unread mark when its channel's SID is in here.
     */
    private val unconsumedChannels = mutableListOf<String>()
    /**
     * Null until setData gives an id; while null, one-to-one rows keep the channel's friendly name
     * and the placeholder photo.
     */
    private var currentUserId: String? = null

    /**
     * Replaces the whole list; null leaves it empty. Without the user's id the participants can't
     * be told apart, so the rows show the channels' own names.
     */
    fun setData(data: List<ChannelModel>?, currentUserId: String?) {
        this.data.clear()
        this.data.addAll(data ?: emptyList())
        this.currentUserId = currentUserId
        // The whole list may change, so every row is rebound.
        notifyDataSetChanged()
    }

    /** The SIDs of the channels with unread messages. */
    fun setUnconsumedChannelsList(unconsumedChannels: List<String>) {
        this.unconsumedChannels.clear()
        this.unconsumedChannels.addAll(unconsumedChannels)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder =
        ChannelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) = holder.bind(data[position])

    inner class ChannelViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /** Holders are recycled, so every view is set on each bind. */
        fun bind(channelModel: ChannelModel) {
            val sid = channelModel.channel.sid
            // Records which channel this row shows, checked when the last message arrives.
            containerView.tag = sid
            val titleTextView = containerView.findViewById<TextView>(R.id.channelTitleTextView)
            val pictureImageView = containerView.findViewById<ImageView>(R.id.profilePictureImageView)

            titleTextView.text = channelModel.friendlyName
            // A photo requested for the channel this row showed before must not land here.
            GlideApp.with(containerView.context).clear(pictureImageView)
            // Placeholder first, so a row without a photo attribute never keeps the previous
            // channel's picture.
            pictureImageView.setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder)
            )
            // Hidden unless the attributes carry a verified key; INVISIBLE keeps its space in the
            // layout.
            containerView.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility = View.INVISIBLE
            containerView.findViewById<View>(R.id.channelUnreadIndicator).visibility =
                if (sid in unconsumedChannels) View.VISIBLE else View.GONE

            val attributes = channelModel.channelAttributes
            val userId = currentUserId
            // Any value under the group key makes a group row: the group icon replaces the
            // placeholder and the friendly name stays as the title.
            if (attributes?.has(IS_GROUP_CHAT) == true) {
                pictureImageView.setImageDrawable(
                    ContextCompat.getDrawable(containerView.context, R.drawable.ic_create_group_chat)
                )
            } else if (attributes != null && userId != null) {
                // The callback receives the other participants' attributes as a map, e.g.
                // "<id>-name" to "Ben" turns the title into Ben.
                gsonUtils.getChannelAttributes(attributes, userId) { participant ->
                    participant.entries.forEach { (key, value) ->
                        when {
                            key.endsWith(NAME_SUFFIX) -> titleTextView.text = value
                            // An empty photo value keeps the placeholder.
                            key.endsWith(PHOTO_SUFFIX) && value.isNotEmpty() -> pictureImageView.loadImage(
                                containerView.context,
                                value,
                                ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder),
                                isCircleCrop = true
                            )
                            // The key alone shows the mark; its value is never read.
                            key.endsWith(VERIFIED_SUFFIX) ->
                                containerView.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility = View.VISIBLE
                        }
                    }
                }
            }

            val lastMessageTextView = containerView.findViewById<TextView>(R.id.lastMessageTextView)
            // Cleared so the last message of the channel this row showed before does not linger
            // while the request runs.
            lastMessageTextView.text = ""
            // Only one message is requested; with no messages object no request is made and the
            // text stays empty.
            channelModel.channel.messages?.getLastMessages(1, ChatCallbackListener { messages ->
                // The row may show another channel by the time the message arrives.
                if (containerView.tag == sid) {
                    // An empty reply shows the no-messages text.
                    lastMessageTextView.text = messages.firstOrNull()?.messageBody
                        ?: containerView.context.getString(R.string.no_messages)
                }
            })

            // Set on each bind so a click reports the channel the row shows now.
            containerView.setOnClickListener { onChannelClicked(channelModel) }
        }
    }

    companion object {
        /**
         * The same keys ConversationViewModel reads, so the list and the conversation header
         * agree.
         */
        private const val IS_GROUP_CHAT = "isGroupChat"
        private const val NAME_SUFFIX = "-name"
        private const val PHOTO_SUFFIX = "-photo"
        private const val VERIFIED_SUFFIX = "-verified"
    }
}
