/*
 * Renders one RecyclerView list in two modes chosen by setData. In conversation mode, two fixed
 * rows come before the channel rows: a create-group-chat entry at position 0 and a label at
 * position 1. In any other mode, every row is a user search result. getItemViewType picks the row
 * kind from the mode and position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands each holder's generic bind either the list item or, for the fixed rows,
 * null. Clicks go to the constructor callbacks, and channel rows fill their title, picture and
 * last message from data resolved through GsonUtils and asynchronous channel calls.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.model.ChatDataType
import com.briverix.theglorioussons.data.model.ChatModel
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage
import kotlinx.android.extensions.LayoutContainer

class NewChatListAdapter(
    private val gsonUtils: GsonUtils,
    private val onSearchResultItemClicked: (UserSearchResponse) -> Unit,
    private val onCreateGroupChatItemClicked: () -> Unit,
    private val onChannelItemClicked: (ChannelModel) -> Unit
) : RecyclerView.Adapter<NewChatListAdapter.NewChatListViewHolder>() {

    /**
     * Stays null until setData runs, and null counts as the non-conversation mode, so an adapter
     * with no data reports zero rows.
     */
    private var dataType: ChatDataType? = null
    /**
     * Channel rows use this to resolve participant attributes; while it is null,
     * handleChannelAttributes does nothing.
     */
    private var currentUserId: String? = null
    /**
     * The adapter's own list, which setData clears and refills instead of keeping the caller's
     * list.
     */
    private val data: MutableList<ChatModel> = mutableListOf()

    /**
     * Conversation mode uses view types 0, 2 and 3; search mode only ever uses 1.
     */
    companion object {
        private const val SEARCH_ITEM_VIEW_TYPE = 1
        private const val CONVERSATION_VIEW_TYPE = 0
        private const val CREATE_GROUP_CHAT_VIEW_TYPE = 2
        private const val LABEL_VIEW_TYPE = 3
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NewChatListViewHolder {
        // The else branch covers SEARCH_ITEM_VIEW_TYPE and any unexpected type, so every type gets
        // a holder.
        return when (viewType) {
            CONVERSATION_VIEW_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_channel, parent, false)

                return ChannelViewHolder(view)
            }
            CREATE_GROUP_CHAT_VIEW_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_create_group_chat, parent, false)

                return CreateGroupChatViewHolder(view)
            }
            LABEL_VIEW_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_label, parent, false)

                return LabelViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_search_result, parent, false)

                return SearchViewHolder(view)
            }
        }
    }

    /**
     * In conversation mode the two fixed rows are always counted, so 5 channels give 7 rows and an
     * empty list still gives 2.
     */
    override fun getItemCount(): Int {
        return if (dataType == ChatDataType.CONVERSATION_TYPE) {
            data.size + 2
        } else {
            data.size
        }
    }

    override fun onBindViewHolder(
        holder: NewChatListViewHolder,
        position: Int
    ) {
        // Positions 0 and 1 are the fixed rows and bind null; position 4 binds data[2].
        if (dataType == ChatDataType.CONVERSATION_TYPE) {
            when {
                position > 1 -> {
                    holder.bind(data[position - 2])
                }
                else -> {
                    holder.bind(null)
                }
            }
        } else {
            // In search mode the adapter position is the list index, with no offset.
            holder.bind(data[position])
        }
    }

    /**
     * For example, in conversation mode position 0 is the create-group row, 1 is the label and 3
     * is a channel; in search mode every position is a search row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (dataType == ChatDataType.CONVERSATION_TYPE) {
            when (position) {
                1 -> LABEL_VIEW_TYPE
                0 -> CREATE_GROUP_CHAT_VIEW_TYPE
                else -> CONVERSATION_VIEW_TYPE
            }
        } else {
            SEARCH_ITEM_VIEW_TYPE
        }
    }

    /**
     * Null data becomes an empty list. The whole list is redrawn because the mode change can shift
     * every position by two. Leaving currentUserId at its default stops channel rows from showing
     * attribute data.
     */
    fun setData(data: List<ChatModel>?, dataType: ChatDataType, currentUserId: String? = null) {
        this.data.clear()
        this.data.addAll(data ?: emptyList())
        this.dataType = dataType
        this.currentUserId = currentUserId
        notifyDataSetChanged()
    }

    /**
     * Each subclass casts the generic item to the model it expects.
     */
    abstract class NewChatListViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        abstract fun <T> bind(item: T?)
    }

    inner class CreateGroupChatViewHolder(containerView: View) :
        NewChatListViewHolder(containerView) {

        /**
         * The item is ignored; this row only wires its click to the create-group callback.
         */
        override fun <T> bind(item: T?) =
            containerView.setOnClickListener { onCreateGroupChatItemClicked() }
    }

    inner class SearchViewHolder(containerView: View) : NewChatListViewHolder(containerView) {

        override fun <T> bind(item: T?) {
            if (item == null)
                return

            // Throws ClassCastException if the row holds anything but a UserSearchResponse; after
            // this line the item is smart-cast.
            item as UserSearchResponse

            // Rows are recycled, so every view below is set in each case to avoid showing
            // leftovers from an earlier binding.
            containerView.findViewById<ImageView>(R.id.searchItemSelectedImageView).visibility = View.GONE
            containerView.findViewById<TextView>(R.id.searchChannelTitleTextView).text = item.name
            containerView.findViewById<ImageView>(R.id.searchVerifiedImageView).visibility =
                if (item.verified) View.VISIBLE else View.GONE

            // The placeholder is set first, so a recycled row doesn't show the previous person's
            // picture while the new one loads.
            containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).setImageDrawable(
                ContextCompat.getDrawable(containerView.context, R.drawable.ic_profile_placeholder)
            )

            if (item.username.isNotNullNorEmpty()) {
                containerView.findViewById<TextView>(R.id.searchChannelUsernameTextView).visibility =
                    View.VISIBLE
                containerView.findViewById<TextView>(R.id.searchChannelUsernameTextView).text =
                    containerView.context.getString(R.string.username_prefix, item.username)
            } else {
                containerView.findViewById<TextView>(R.id.searchChannelUsernameTextView).visibility =
                    View.GONE
            }

            // There are three cases: a non-empty URL is loaded with a circle crop, while an empty
            // URL and a null photo both show the placeholder. Because the condition uses ||, a
            // whitespace-only URL also counts as non-empty and is loaded.
            item.photo?.let { url ->
                when {
                    url.isNotEmpty() || url.isNotBlank() -> {
                        containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView).loadImage(
                            context = containerView.context,
                            reference = url,
                            placeholder = ContextCompat.getDrawable(
                                containerView.context,
                                R.drawable.ic_profile_placeholder
                            ),
                            isCircleCrop = true
                        )
                    }
                    else -> {
                        containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    containerView.context,
                                    R.drawable.ic_profile_placeholder
                                )
                            )
                    }
                }
            } ?: run {
                containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            containerView.context,
                            R.drawable.ic_profile_placeholder
                        )
                    )
            }

            containerView.setOnClickListener {
                // The item is read from the list at click time by adapterPosition, not captured
                // from bind, so the click reflects the row's current position.
                val newItem = data[adapterPosition] as UserSearchResponse

                onSearchResultItemClicked(newItem)
            }
        }
    }

    inner class ChannelViewHolder(containerView: View) : NewChatListViewHolder(containerView) {

        override fun <T> bind(item: T?) {
            if (item == null)
                return

            item as ChannelModel

            // Cleared before the asynchronous load so the previous channel's message doesn't stay
            // on a recycled row.
            containerView.findViewById<TextView>(R.id.lastMessageTextView).text = ""
            // handleChannelMessages compares this tag by identity to tell whether the row still
            // shows this channel.
            containerView.tag = item
            // Hidden by default; only a key containing "verified" shows it again. INVISIBLE keeps
            // its layout space.
            containerView.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility =
                View.INVISIBLE

            handleChannelAttributes(channelModel = item)
            handleChannelMessages(view = containerView, channelModel = item)

            containerView.setOnClickListener {
                // Subtracting 2 skips the create-group and label rows that come before the
                // channels.
                val newItem = data[adapterPosition - 2]
                onChannelItemClicked(newItem as ChannelModel)
            }
        }

        /**
         * gets the channel attributes and sets it in the respective UI elements
         */
        private fun handleChannelAttributes(channelModel: ChannelModel) {
            // Runs only when the channel has attributes and a current user id was given to
            // setData.
            channelModel.channelAttributes?.let {
                currentUserId?.run {
                    var participantMap: HashMap<String, String>? = null
                    // The call returns the attribute keys, which apply passes on as keys, and
                    // hands the participant map to the listener. handleKey sees the map only if
                    // the listener ran before this call returned; otherwise the map is null and
                    // nothing is shown.
                    gsonUtils.getChannelAttributes(channelAttributesJsonObject = it,
                        currentUserId = this,
                        attributeCallbackListener = { participantMap = it })
                        .apply {
                            handleKey(
                                participantMap,
                                this,
                                channelModel
                            )
                        }
                }
            }
        }

        private fun handleKey(
            participantMap: HashMap<String, String>?,
            keys: List<String>,
            channelModel: ChannelModel
        ) {
            // Keys are matched by substring in list order, and only the first matching branch runs
            // for each key. Because a later isGroupChat key replaces the picture and title, the
            // result depends on the order of the keys.
            participantMap?.let { map ->
                if (keys.isNotEmpty() && map.isNotEmpty()) {
                    keys.forEach {
                        when {
                            it.contains("name") -> {
                                containerView.findViewById<TextView>(R.id.channelTitleTextView).text =
                                    map[it]
                            }
                            it.contains("photo") -> {
                                // A null photo value falls back to the placeholder, and a
                                // non-empty URL is loaded.
                                map[it]?.let { photoUrl ->
                                    if (photoUrl.isNotEmpty()) {
                                        containerView.findViewById<ImageView>(R.id.profilePictureImageView).loadImage(
                                            context = containerView.context,
                                            reference = photoUrl,
                                            placeholder = ContextCompat.getDrawable(
                                                containerView.context,
                                                R.drawable.ic_profile_placeholder
                                            ),
                                            isCircleCrop = true
                                        )
                                    }
                                } ?: run {
                                    containerView.findViewById<ImageView>(R.id.profilePictureImageView)
                                        .setImageDrawable(
                                            ContextCompat.getDrawable(
                                                containerView.context,
                                                R.drawable.ic_profile_placeholder
                                            )
                                        )
                                }
                            }
                            // Only the presence of the key is checked; its value in the map is not
                            // read.
                            it.contains("verified") -> {
                                containerView.findViewById<ImageView>(R.id.channelVerifiedImageView).visibility =
                                    View.VISIBLE
                            }
                            // Group chats show the group icon and the channel's friendlyName
                            // instead of participant details.
                            it.contains("isGroupChat") -> {
                                containerView.findViewById<ImageView>(R.id.profilePictureImageView)
                                    .setImageDrawable(
                                        ContextCompat.getDrawable(
                                            containerView.context,
                                            R.drawable.ic_create_group_chat
                                        )
                                    )

                                containerView.findViewById<TextView>(R.id.channelTitleTextView).text =
                                    channelModel.friendlyName
                            }
                        }
                    }
                }
            }
        }

        /**
         * shows the channel's last message, read as a single message
         */
        private fun handleChannelMessages(view: View, channelModel: ChannelModel) {
            // Two nested asynchronous calls: first the channel is fetched, then its single most
            // recent message. An empty result shows the no_messages string.
            channelModel.getChannel(ChatCallbackListener({ channel ->
                channel.messages?.getLastMessages(
                    1, ChatCallbackListener({ messages ->
                        // The row may show another channel by the time the message arrives.
                        if (view.tag === channelModel) view.findViewById<TextView>(R.id.lastMessageTextView).text =
                            if (messages.isNotEmpty()) messages[0].messageBody else view.context.getString(
                                R.string.no_messages
                            )
                    }))
            }))
        }
    }

    /**
     * Shows only what its layout holds; bind sets nothing.
     */
    inner class LabelViewHolder(containerView: View) : NewChatListViewHolder(containerView) {

        override fun <T> bind(item: T?) = Unit
    }
}
