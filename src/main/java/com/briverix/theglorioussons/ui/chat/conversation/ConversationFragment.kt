/*
 * Shows the messages of one Twilio chat channel in a list, with a text input, inside a
 * ChatActivity that provides the toolbar and back navigation through its controller interfaces. On
 * view creation the fragment reads the channel from its arguments and asks the
 * ConversationViewModel whether it is a group chat. The answer, delivered through LiveData, builds
 * the adapter and chooses the toolbar menu. Message lists then fill that adapter, and channel
 * update and deletion events from the activity-scoped ChatViewModel are forwarded to this
 * fragment's view model. Scrolling near the top requests older messages, and close or deletion
 * events pop the screen through the navigation controller.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.chat.ChatActivityController
import com.briverix.theglorioussons.ui.chat.ChatViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.showPopupMenu
import com.briverix.theglorioussons.util.toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.twilio.chat.Channel

import kotlinx.android.synthetic.main.fragment_messages.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ConversationFragment :
    BaseFragment<ConversationViewModel>(ConversationViewModel::class),
    ConversationAdapter.ConversationUpdatedListener {
    /**
     * Set only when the host is a ChatActivity, so the close and deletion observers check
     * isInitialized before calling goBack.
     */
    lateinit var chatActivityNavigationController: ChatActivityController.Navigation

    /**
     * Set together with the navigation controller but used without an isInitialized check, so the
     * fragment must be hosted by ChatActivity or the toolbar calls throw.
     */
    private lateinit var chatActivityViewController: ChatActivityController.View

    /**
     * Stays null until isGroupChatLiveData first emits. Until then, the null-safe calls in the
     * message observers and the focus listener do nothing.
     */
    private var conversationAdapter: ConversationAdapter? = null

    /**
     * Shared with the host activity through Koin's sharedViewModel, so client-sync, channel-update
     * and channel-deletion events come from the activity's instance.
     */
    private val activityViewModel: ChatViewModel by sharedViewModel()

    /**
     * Menu inflated by the toolbar's right button. It starts as the one-to-one menu and is
     * replaced by the isGroupChat and isAdmin observers.
     */
    var conversationMenuResId: Int = R.menu.menu_one_to_one_chat

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_messages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the toolbar button call below, which uses chatActivityViewController.
        initChatController()
        initLayout()
        chatActivityViewController.handleToolbarRightButton(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_more_with_ripple
            )
        )
        setClickListeners()
        viewModel.onViewCreated()
        observeChatLiveData()
        observeMessageEventsLiveData()
        observeOnChannelUpdatedLiveData()
        observeOnCloseScreenLiveData()
        observeActivityOnChannelDeletedLiveData()
        observeOnChannelDeletedLiveData()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onDestroy() {
        viewModel.onDestroy()
        super.onDestroy()
    }

    /**
     * Callers pass a count such as itemCount or messages.size, so the instant path aims at
     * position - 1, the last index: 20 messages scroll to index 19 with a top offset of 0. If the
     * layout manager is not a LinearLayoutManager, the instant path does nothing.
     */
    override fun scrollToPosition(position: Int, smooth: Boolean) {
        if (smooth) {
            messagesRecyclerView.smoothScrollToPosition(position)
        } else {
            val layoutManager = messagesRecyclerView.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(position - 1, 0)
        }
    }

    /**
     * When the host is not a ChatActivity, neither controller is assigned.
     */
    private fun initChatController() = (activity as? ChatActivity)?.let {
        chatActivityNavigationController = it
        chatActivityViewController = it
    }

    private fun initLayout() {
        handleChannelExtra()
        viewModel.verifyIfIsGroupChat()
        initMessageInput()
    }

    /**
     * Reads the channel stored under CHANNEL_EXTRA by newInstance, hands it to the view model, and
     * tells the activity view model to drop it from its consumed list. Without that argument
     * nothing happens.
     */
    private fun handleChannelExtra() {
        arguments?.getParcelable<Channel>("CHANNEL_EXTRA")?.let {
            viewModel.setChannelInfo(it)
            activityViewModel.removeConsumedChannel(it)
        }
    }

    /**
     * Runs on every isGroupChatLiveData emission and replaces any previous adapter. Each message's
     * report action goes straight to viewModel.reportMessage.
     */
    private fun initAdapter(isGroupChat: Boolean) {
        conversationAdapter =
            ConversationAdapter(this, isGroupChat) { message ->
                viewModel.reportMessage(message)
            }

        messagesRecyclerView.run {
            layoutManager = LinearLayoutManager(activity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            adapter = conversationAdapter
            addOnScrollListener(messagesOnScrollListener)
        }
    }

    private fun initMessageInput() {
        messageInput.run {
            // The Done action plus a plain text raw input type makes the keyboard offer Done,
            // which the editor listener below turns into a focus loss.
            imeOptions = EditorInfo.IME_ACTION_DONE
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            // Gaining and losing focus both jump instantly to the end of the list, so the newest
            // messages stay visible when the keyboard opens or closes.
            onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    conversationAdapter?.let { adapter ->
                        scrollToPosition(adapter.itemCount, false)
                    }
                }
            }
            setOnEditorActionListener { textView, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.clearFocus()
                }
                // Returning false leaves the action unconsumed, so default editor handling still
                // runs after focus is cleared.
                false
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Only signals that the text changed; the view model is not given the text
                    // itself.
                    viewModel.afterTextChanged()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }

    private fun setClickListeners() {
        sendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Trimming means input made only of whitespace is never sent. The
                // OPENED_FROM_PROFILE flag defaults to false when there are no arguments.
                val message: String = messageInput.text.toString().trim()

                if (message.isNotNullNorEmpty()) {
                    viewModel.sendMessage(message, arguments?.getBoolean(OPENED_FROM_PROFILE) ?: false)
                }
            }
        })

        // The toolbar belongs to the activity layout, so the lookup goes through the activity. If
        // either view is missing, no listener is set.
        activity?.findViewById<View>(R.id.chatToolbar)
            ?.findViewById<ImageView>(R.id.chatToolbarRightImageView)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The themed wrapper applies MoreMenuStyle to the popup. conversationMenuResId
                    // is read at click time, so it reflects the latest group or admin state.
                    val contextWrapper = ContextThemeWrapper(context, R.style.MoreMenuStyle)

                    v.showPopupMenu(
                        contextWrapper,
                        conversationMenuResId,
                        PopupMenu.OnMenuItemClickListener { menuItem ->
                            when (menuItem.itemId) {
                                // Creating a group is handled here with a dialog, and every other
                                // item id goes to the view model. Returning true marks the click
                                // as consumed.
                                R.id.createGroupChat -> handleOnCreateGroupChatClicked()
                                else -> viewModel.onMenuItemClicked(menuItem.itemId)
                            }
                            true
                        }
                    )
                }
            })
    }

    private fun setToolbarTitle(title: String) {
        chatActivityViewController.setToolbarTitle(title)
    }

    private fun observeChatLiveData() {
        observeOnClientSynchronizationLiveData()
    }

    private fun observeMessageEventsLiveData() {
        observeChannelNameLiveData()
        observeMessageSentLiveData()
        observeMessagesLiveData()
        observeVerifiedProfileLiveData()
        observeMembersCountLiveData()
        observeShouldNavigateToPublicProfileLiveData()
        observeShouldNavigateToGroupChatInfoLiveData()
        observeIsGroupChatLiveData()
        observeIsAdminLiveData()
    }

    fun handleOnCreateGroupChatClicked() {
        // The dialog is not cancelable, so only Cancel or a non-empty name on Done closes it.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_group_name_dialog)
        dialog.setCancelable(false)
        val textInputLayout = dialog.findViewById<TextInputLayout>(R.id.groupNameTextInputLayout)
        val editText = dialog.findViewById<TextInputEditText>(R.id.groupNameEditText)
        // Clears the error as soon as the user edits the name after an empty submission.
        editText.addTextChangedListener(afterTextChanged = {
            textInputLayout.error = null
        })
        val cancelButton = dialog.findViewById<TextView>(R.id.dialogCancelButton)
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        val doneButton = dialog.findViewById<TextView>(R.id.dialogDoneButton)
        doneButton.setOnClickListener {
            val groupName = editText.text.toString().trim()
            // A name that is empty after trimming keeps the dialog open and shows an error instead
            // of creating the group.
            if (groupName.isEmpty()) {
                textInputLayout.error = getString(R.string.group_name_empty_error)
            } else {
                viewModel.createGroupChat(groupName)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun observeOnClientSynchronizationLiveData() {
        activityViewModel.onClientSynchronizationChangedLiveData
            .observeNonNull(viewLifecycleOwner) {
                // Only a true value triggers handling; a false value is ignored.
                if (it) {
                    viewModel.handleOnClientSynchronization()
                }
            }
    }

    private fun observeChannelNameLiveData() {
        viewModel.channelNameLiveData
            .observeNonNull(viewLifecycleOwner) {
                setToolbarTitle(it)
            }
    }

    private fun observeMessageSentLiveData() {
        viewModel.messageSentLiveData
            .observeNonNull(viewLifecycleOwner) {
                // Clears the input before handing the sent-message payload to the adapter.
                messageInput.text.clear()
                conversationAdapter?.updateMessages(it)
            }
    }

    private fun observeMessagesLiveData() {
        viewModel.messagesLiveData
            .observeNonNull(viewLifecycleOwner) {
                val messages = it.messages
                conversationAdapter?.setData(messages)

                // Jumps to the end only for the latest page. Pages of older messages loaded by
                // scrolling keep the current position.
                if (it.areLastMessages) {
                    scrollToPosition(messages.size, false)
                }
            }
    }

    private fun observeVerifiedProfileLiveData() {
        viewModel.verifiedProfileLiveData
            .observeNonNull(viewLifecycleOwner) {
                chatActivityViewController.handleToolbarVerifiedIconVisibility(it)
            }
    }

    private fun observeMembersCountLiveData() {
        viewModel.membersCountLiveData
            .observeNonNull(viewLifecycleOwner) {
                // The count is shown only for more than one member, and this observer never hides
                // it again. For 3, the plural form for 3 is chosen and 3 is inserted into it.
                if (it > 1) {
                    activity?.findViewById<View>(R.id.chatToolbar)
                        ?.findViewById<TextView>(R.id.chatToolbarMembersCount)
                        ?.run {
                            visibility = View.VISIBLE
                            text = resources.getQuantityString(R.plurals.members, it, it)
                        }
                }
            }
    }

    private fun observeShouldNavigateToPublicProfileLiveData() {
        viewModel.shouldNavigateToPublicProfileLiveData
            .observeNonNull(viewLifecycleOwner) { uuid ->
                uuid?.let {
                    requireActivity().let { activity ->
                        startActivity(PublicProfileActivity.getStartIntent(activity, it))
                    }
                }
            }
    }

    private fun observeShouldNavigateToGroupChatInfoLiveData() {
        // Uses plain observe because the value may be null, and null is skipped. The channel is
        // passed on under the same CHANNEL_EXTRA key.
        viewModel.shouldNavigateToGroupChatInfoLiveData.observe(
            viewLifecycleOwner,
            Observer {
                it?.let {
                    val intent = Intent(activity, EditGroupChatActivity::class.java)
                    intent.putExtra("CHANNEL_EXTRA", it)
                    startActivity(intent)
                }
            }
        )
    }

    private fun observeIsGroupChatLiveData() {
        viewModel.isGroupChatLiveData
            .observeNonNull(viewLifecycleOwner) {
                // A group chat triggers the admin check, whose answer sets the menu through
                // observeIsAdminLiveData. A one-to-one chat sets its menu right away.
                initAdapter(it)
                if (it) {
                    viewModel.checkIfIsGroupAdmin()
                } else {
                    conversationMenuResId = R.menu.menu_one_to_one_chat
                }
            }
    }

    private fun observeIsAdminLiveData() {
        viewModel.isAdminLiveData
            .observeNonNull(viewLifecycleOwner) {
                // Admins get the admin group menu, and all other members get the user menu.
                conversationMenuResId = if (it) R.menu.menu_group_chat_admin else R.menu.menu_group_chat_user
            }
    }

    private fun observeOnChannelUpdatedLiveData() {
        activityViewModel.onChannelUpdatedLiveData
            .observeNonNull(viewLifecycleOwner) { channelUpdatedModel ->
                channelUpdatedModel.contentIfNotHandled?.let {
                    viewModel.handleOnChannelUpdated(it.channel, it.reason)
                }
            }
    }

    private fun observeOnCloseScreenLiveData() {
        viewModel.onCloseScreenLiveData
            .observeNonNull(viewLifecycleOwner) { shouldClose ->
                if (shouldClose && ::chatActivityNavigationController.isInitialized) {
                    chatActivityNavigationController.goBack()
                }
            }
    }

    private fun observeActivityOnChannelDeletedLiveData() {
        activityViewModel.onChannelDeletedLiveData
            .observeNonNull(viewLifecycleOwner) {
                it.contentIfNotHandled?.let { channel ->
                    viewModel.onChannelDeleted(channel)
                }
            }
    }

    private fun observeOnChannelDeletedLiveData() {
        viewModel.onChannelDeletedLiveData.observe(
            viewLifecycleOwner,
            Observer {
                // The toast appears only for a non-null value, but goBack below runs for every
                // emission, including null.
                it?.let {
                    context?.let { context ->
                        context.toast(getString(R.string.not_available_channel))
                    }
                }

                if (::chatActivityNavigationController.isInitialized) {
                    chatActivityNavigationController.goBack()
                }
            }
        )
    }

    private val messagesOnScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The unchecked cast relies on initAdapter always installing a
                // LinearLayoutManager.
                val linearLayoutManager =
                    messagesRecyclerView.layoutManager as LinearLayoutManager
                // This returns -1 when no item is fully visible, which falls outside the 0..5
                // range, so no load is requested.
                val firstVisibleItemPosition =
                    linearLayoutManager.findFirstCompletelyVisibleItemPosition()

                // Load older messages when the first visible item is close to the top of the list
                if (firstVisibleItemPosition in 0..5) {
                    // Called on every scroll event while the position stays in range, so it can
                    // run many times during one gesture.
                    viewModel.getMessagesBeforeIndex()
                }
            }
        }

    companion object {
        private const val OPENED_FROM_PROFILE = "OPENED_FROM_PROFILE"

        /**
         * Create a new instance of ConversationFragment
         */
        fun newInstance(
            channel: Channel,
            openedFromProfile: Boolean
        ): ConversationFragment =
            ConversationFragment()
                .apply {
                    // These keys are read back by handleChannelExtra and the send button handler.
                    arguments = bundleOf(
                        "CHANNEL_EXTRA" to channel,
                        OPENED_FROM_PROFILE to openedFromProfile
                    )
                }
    }
}
