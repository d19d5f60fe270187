/*
 * Shows a chat conversation in a RecyclerView, drawing each entry either as a live-event message
 * backed by FirebaseMessageModel or as a regular chat message backed by TwilioMessageModel,
 * depending on the isLiveEvent flag. The list is either replaced all at once with setData or grown
 * one entry at a time with updateMessages, which also asks the ConversationUpdatedListener to
 * scroll to the new last row. When a row is bound, messages from other people get a long-press
 * report menu, and choosing it passes the message to onReportMessageClicked.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.showPopupMenu
import com.briverix.theglorioussons.util.view.LiveMessageView
import com.briverix.theglorioussons.util.view.MessageView
import com.google.firebase.auth.FirebaseAuth

import kotlinx.android.extensions.LayoutContainer

/**
 * isGroupChat decides whether author names appear on incoming regular messages.
 */
class ConversationAdapter(
    private val conversationUpdatedListener: ConversationUpdatedListener,
    private val isGroupChat: Boolean,
    val onReportMessageClicked: (message: Message) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.MessagesViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; only setData and updateMessages
     * change it, and each follows with the matching notify call so RecyclerView stays in step.
     */
    private val messagesList = mutableListOf<Message>()

    /**
     * Read both when inflating and when binding, with no separate view type, so it must be set
     * before rows are created and must match the kind of Message held in the list.
     */
    private var isLiveEvent = false

    fun setIsLiveEvent(isLiveEvent: Boolean) {
        this.isLiveEvent = isLiveEvent
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show here; a full refresh is signalled because any row may have changed.
     */
    fun setData(messagesList: List<Message>) {
        this.messagesList.clear()
        this.messagesList.addAll(messagesList)
        notifyDataSetChanged()
    }

    /**
     * Appends at the end: with 4 messages shown, the new one lands at index 4, which is both the
     * inserted position and the scroll target, using the listener's default smooth scroll.
     */
    fun updateMessages(message: Message) {
        messagesList.add(message)
        notifyItemInserted(messagesList.size - 1)
        conversationUpdatedListener.scrollToPosition(messagesList.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagesViewHolder {
        // Every row uses the same layout, chosen by the mode flag rather than by viewType.
        if (isLiveEvent) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_live_message, parent, false)
            return MessagesViewHolder(v)
        } else {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_message, parent, false)
            return MessagesViewHolder(v)
        }
    }

    override fun getItemCount() = messagesList.size

    override fun onBindViewHolder(holder: MessagesViewHolder, position: Int) =
        holder.bind(messagesList[position])

    inner class MessagesViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(item: Message) {

            // The casts throw ClassCastException if the list holds the other model type for the
            // current mode.
            if (isLiveEvent) {
                val messageItem = item as FirebaseMessageModel
                val messageView = containerView.findViewById<LiveMessageView>(R.id.liveMessageView)
                with(messageView) {
                    setAuthor(messageItem.username)
                    setMessage(messageItem.body)
                    setIsVerifiedAccount(messageItem.isVerified)
                    if (messageItem.photo.isNotNullNorEmpty()) loadImage(messageItem.photo!!)
                    else setDefaultImage()
                    createMessage()

                    //Report Functionality
                    val firebaseAuth = FirebaseAuth.getInstance()
                    // FirebaseAuth uid is null when nobody is signed in, which also differs from
                    // the author, so the report menu is offered in that case too.
                    if (firebaseAuth.uid != messageItem.author) {
                        setOnLongClickListener(object : View.OnLongClickListener {
                            override fun onLongClick(v: View?): Boolean {

                                val wrapper =
                                    ContextThemeWrapper(messageView.context, R.style.MoreMenuStyle)

                                v?.showPopupMenu(
                                    wrapper,
                                    R.menu.menu_report_message,
                                    PopupMenu.OnMenuItemClickListener { menuItem ->

                                        menuItem ?: return@OnMenuItemClickListener false

                                        if (menuItem.itemId == R.id.reportMessage) {
                                            onReportMessageClicked.invoke(item)
                                        }
                                        true
                                    })
                                // Returning true consumes the long press so no further click
                                // handling runs.
                                return true
                            }

                        })
                    }else {
                        // Clearing is needed because rows are recycled: a view that last showed
                        // someone else's message would otherwise keep its report listener.
                        setOnLongClickListener(null)
                    }
                }
            } else {
                val messageItem = item as TwilioMessageModel
                if (messageItem.isMyMessage) handleMyMessageItem(messageItem)
                else handleOtherMessageItem(messageItem)
            }
        }

        private fun handleMyMessageItem(item: TwilioMessageModel) {
            containerView.findViewById<MessageView>(R.id.messageView).run {
                initLayout()
                setMessage(item.message)
                setDate(item.date)
                // Own messages never offer the report menu; the listener is cleared in case this
                // recycled view held one.
                setOnLongClickListener(null)
            }
        }

        private fun handleOtherMessageItem(item: TwilioMessageModel) {
            val messageView = containerView.findViewById<MessageView>(R.id.messageView)

            with(messageView) {
                initLayout(false)
                setMessage(item.message)

                setDate(item.date)
                if (item.image.isNotNullNorEmpty()) loadImage(item.image!!)
                // The author is shown only in group chats when a username exists; otherwise the
                // author TextView is hidden, which a recycled row needs if it showed an author
                // before.
                if (isGroupChat && item.username.isNotNullNorEmpty()) setAuthor(item.username!!)
                else findViewById<TextView>(R.id.messageAuthor).visibility = View.GONE

                setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {

                        val wrapper =
                            ContextThemeWrapper(messageView.context, R.style.MoreMenuStyle)

                        v?.showPopupMenu(
                            wrapper,
                            R.menu.menu_report_message,
                            PopupMenu.OnMenuItemClickListener { menuItem ->

                                menuItem ?: return@OnMenuItemClickListener false

                                if (menuItem.itemId == R.id.reportMessage) {
                                    onReportMessageClicked.invoke(item)
                                }
                                true
                            })
                        return true
                    }

                })

            }
        }
    }

    /**
     * Implemented by the hosting screen; updateMessages calls it to keep the newest message in
     * view.
     */
    interface ConversationUpdatedListener {
        fun scrollToPosition(position: Int, smooth: Boolean = true)
    }
}
