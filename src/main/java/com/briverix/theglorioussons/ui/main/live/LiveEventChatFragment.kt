/*
 * Shows a live event's chat, found by name: either the name from the arguments or the title of
 * MainActivity's current live event. onViewCreated sets up the list, the input and the stream
 * status, registers the observers, and then starts the view model with that name. The player's
 * controller calls start and stop listening and hide the keyboard. Sent and reported messages
 * return as one-shot events that clear the field or show a toast. The streamStatus field survives
 * view recreation and decides whether the input is visible.
 */
package com.briverix.theglorioussons.ui.main.live

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.chat.conversation.ConversationAdapter
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.StreamStatus
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import kotlinx.android.synthetic.main.fragment_live_event_chat.view.*

/**
 * The chat of a live event: its messages as they come and, while the chat is enabled and the
 * stream is on, a field to write in it. Shown inside MainActivity's player, which drives it as a
 * [LiveEventChatController], or on its own in LiveChatActivity.
 */
class LiveEventChatFragment : BaseFragment<LiveEventChatViewModel>(LiveEventChatViewModel::class),
    LiveEventChatController, ConversationAdapter.ConversationUpdatedListener {

    companion object {
        private const val ARGUMENT_IS_CHAT_ENABLED =
            "com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment.ARGUMENT_IS_CHAT_ENABLED"
        private const val ARGUMENT_CHAT_NAME =
            "com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment.ARGUMENT_CHAT_NAME"

        /**
         * isChatEnabled false shows the messages without the field to write. Without a chatName
         * the chat is the one of the live event that MainActivity's player shows: chats are named
         * after their event.
         */
        fun newInstance(isChatEnabled: Boolean, chatName: String? = null) = LiveEventChatFragment().apply {
            // The values live in the arguments bundle so that a fragment recreated by the
            // framework still has them.
            arguments = bundleOf(
                ARGUMENT_IS_CHAT_ENABLED to isChatEnabled,
                ARGUMENT_CHAT_NAME to chatName
            )
        }
    }

    // Reported messages go to the view model. Because the adapter is a field, it keeps its rows
    // when the view is recreated.
    private val messagesAdapter = ConversationAdapter(this, false) { viewModel.reportMessage(it as FirebaseMessageModel) }
        .apply { setIsLiveEvent(true) }
    // The status starts as Live. A status set before the view exists is stored here and applied in
    // onViewCreated.
    private var streamStatus: StreamStatus = StreamStatus.Live()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_live_event_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMessagesList(view)
        initInput(view)
        showStreamStatus(view)
        observeMessagesLiveData()
        observeMessageSentLiveData()
        observeMessageReportedLiveData()

        // With no argument and no MainActivity live event title, onInit is never called and the
        // list stays empty.
        getChatName()?.let { viewModel.onInit(it) }
    }

    /**
     * An ended stream closes the chat for writing; the messages stay.
     */
    fun setStreamStatus(streamStatus: StreamStatus) {
        this.streamStatus = streamStatus
        // Without a view, the new status waits for onViewCreated to show it.
        view?.let { showStreamStatus(it) }
    }

    // LiveEventChatController: the player's calls may come before the fragment is added.

    override fun onMediaCollapsed() {
        hideKeyboard()
    }

    override fun onMediaClosed() {
        if (!isAdded) return
        hideKeyboard()
        viewModel.onStopListening()
    }

    override fun onEnterFullScreen() {
        hideKeyboard()
    }

    override fun onExitFullScreen() {
        scrollToLastMessage()
    }

    override fun onLiveChatExpanded() {
        if (!isAdded) return
        // Listening starts on each expand and stops on onMediaClosed or onCloseLiveChat.
        viewModel.onStartListening()
        scrollToLastMessage()
    }

    override fun onLiveChatCollapsed() {
        hideKeyboard()
    }

    override fun onCloseLiveChat() {
        if (!isAdded) return
        hideKeyboard()
        viewModel.onStopListening()
    }

    // The argument wins when present; LiveChatActivity passes the event's name. Without it, the
    // title of MainActivity's live event info is used.
    private fun getChatName(): String? =
        arguments?.getString(ARGUMENT_CHAT_NAME)
            ?: (activity as? MainActivity)?.mainViewModel?.liveEventInfoLiveData?.value?.title

    // Missing arguments count as a disabled chat.
    private fun isChatEnabled() = arguments?.getBoolean(ARGUMENT_IS_CHAT_ENABLED) ?: false

    private fun initMessagesList(view: View) {
        view.liveChatRecyclerView.layoutManager = LinearLayoutManager(view.context).apply {
            // stackFromEnd keeps a short list of messages at the bottom, next to the input.
            stackFromEnd = true
        }
        view.liveChatRecyclerView.adapter = messagesAdapter
    }

    private fun initInput(view: View) {
        view.liveChatSendButton.setOnClickListener { sendMessage() }
        // Only the IME send action sends. Other actions return false and are left to the system.
        view.liveChatMessageEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else {
                false
            }
        }
    }

    private fun sendMessage() {
        val view = view ?: return
        // The field is not cleared here; it is cleared only once the view model reports success
        // through messageSentLiveData.
        viewModel.sendMessage(view.liveChatMessageEditText.text.toString())
    }

    private fun showStreamStatus(view: View) {
        when (streamStatus) {
            is StreamStatus.Live -> {
                view.liveChatStatusTextView.visibility = View.GONE
                // While Live, the input follows the enabled argument; EventEnded hides it whatever
                // the argument says.
                view.liveChatInputLayout.visibility = if (isChatEnabled()) View.VISIBLE else View.GONE
            }
            is StreamStatus.EventEnded -> {
                view.liveChatStatusTextView.visibility = View.VISIBLE
                view.liveChatInputLayout.visibility = View.GONE
                hideKeyboard()
            }
        }
    }

    private fun observeMessagesLiveData() {
        viewModel.messagesLiveData.observeNonNull(viewLifecycleOwner) {
            // Every update replaces the whole list and jumps to the newest message.
            messagesAdapter.setData(it)
            scrollToLastMessage()
        }
    }

    private fun observeMessageSentLiveData() {
        viewModel.messageSentLiveData.observeNonNull(viewLifecycleOwner) { event ->
            when (event.contentIfNotHandled) {
                true -> view?.liveChatMessageEditText?.text?.clear()
                false -> context?.toast(getString(R.string.api_error_unknown))
                null -> Unit
            }
        }
    }

    private fun observeMessageReportedLiveData() {
        viewModel.messageReportedLiveData.observeNonNull(viewLifecycleOwner) { event ->
            if (event.contentIfNotHandled == true) {
                context?.toast(getString(R.string.main_live_chat_message_reported))
            }
        }
    }

    // The smooth flag is ignored; the list always jumps straight to the position.
    override fun scrollToPosition(position: Int, smooth: Boolean) {
        view?.liveChatRecyclerView?.scrollToPosition(position)
    }

    private fun scrollToLastMessage() {
        val itemCount = messagesAdapter.itemCount
        // An empty list is skipped so the position is never -1. With 5 messages, for example, it
        // scrolls to position 4.
        if (itemCount > 0) {
            view?.liveChatRecyclerView?.scrollToPosition(itemCount - 1)
        }
    }

    private fun hideKeyboard() {
        // Without a view there is nothing to unfocus, so the method returns. Otherwise the
        // keyboard is hidden through the view's window token.
        val view = view ?: return
        view.liveChatMessageEditText.clearFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
