/*
 * Shows the user's chat channels in a list, and swaps in an empty-state placeholder when there are
 * none. onViewCreated links to the host activity, builds the adapter, sets up the toolbar and then
 * subscribes to LiveData. Chat client events come from the activity-scoped ChatViewModel and are
 * passed to this fragment's own view model. That view model emits Outcome events that drive the
 * loading indicator and the adapter's data. The current user id is cached from a profile stream
 * and handed to the adapter with every list update, while unconsumed channels reach the adapter on
 * a separate path.
 */
package com.briverix.theglorioussons.ui.chat.channel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.chat.ChatActivityController
import com.briverix.theglorioussons.ui.chat.ChatViewModel
import com.briverix.theglorioussons.ui.chat.newchat.NewChatActivity
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.twilio.chat.Channel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChannelsListFragment : BaseFragment<ChannelsListViewModel>(ChannelsListViewModel::class) {

    private val gsonUtils: GsonUtils by inject()
    /**
     * sharedViewModel scopes this ChatViewModel to the host activity, so every fragment of that
     * activity sees the same instance and the same chat event streams.
     */
    private val activityViewModel: ChatViewModel by sharedViewModel()

    /**
     * Both controllers are assigned only in initChatController, and only when the host is a
     * ChatActivity; on any other host the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatActivityNavigationController: ChatActivityController.Navigation
    private lateinit var chatActivityViewController: ChatActivityController.View

    private var channelsListAdapter: ChannelsListAdapter? = null
    /**
     * Both values stay null until their profile LiveData emits.
     */
    private var currentUserName: String? = null
    private var currentUserId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_channels, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because setToolbarTitle and the two toolbar calls just below go through
        // the lateinit controllers.
        initChatController()
        // Creates the adapter before the observers are registered, so observer callbacks normally
        // find a non-null adapter.
        initRecyclerViewAdapter()
        setToolbarTitle(getString(R.string.messages))
        chatActivityViewController.handleToolbarVerifiedIconVisibility(false)
        chatActivityViewController.handleToolbarRightButton(
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_new_chat_with_ripple)

        )

        // Runs before any observer is attached, but LiveData hands its current value to each new
        // observer, so a value set here is still delivered.
        viewModel.onViewCreated()

        // Set up the on click action for the toolbar right button
        this.activity?.findViewById<View>(R.id.chatToolbar)?.findViewById<ImageView>(R.id.chatToolbarRightImageView)
            ?.setOnClickListener {
                // go to new chat
                val newChatIntent = Intent(context, NewChatActivity::class.java)
                startActivity(newChatIntent)
            }

        observeChatLiveData()
        observeChannelsLiveData()
    }

    override fun onResume() {
        super.onResume()
        // Both lists are requested again on every resume, so the screen reflects changes made
        // while another screen was in front.
        activityViewModel.getUnconsumedChannelsList()
        viewModel.refreshChannelsList()
    }

    private fun initChatController() {
        // A failed check leaves both controllers unassigned instead of failing here.
        if (activity is ChatActivity) {
            this.chatActivityNavigationController = activity as ChatActivity
            this.chatActivityViewController = activity as ChatActivity
        }
    }

    private fun setToolbarTitle(title: String) {
        chatActivityViewController.setToolbarTitle(title)
    }

    private fun initRecyclerViewAdapter() {
        // Row clicks are routed to handleOnChannelClicked with the ChannelModel of the tapped row.
        channelsListAdapter = ChannelsListAdapter(gsonUtils = gsonUtils) { channelModel ->
            // channel clicked
            handleOnChannelClicked(channelModel)
        }

        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = channelsListAdapter
        }

    }

    private fun handleOnChannelClicked(channelModel: ChannelModel) {
        // Only a JOINED channel opens messages, and only after the Channel object arrives through
        // the callback. Any other status starts a join instead, and this click does not navigate.
        if (channelModel.channelStatus == Channel.ChannelStatus.JOINED) {
            channelModel.getChannel(chatCallbackListener = ChatCallbackListener({ channel ->
                // navigate to messages
                chatActivityNavigationController.goToMessages(channel)
            }))
        } else {
            // Join the channel
            channelModel.join(ChatStatusListener())
        }
    }

    /**
     * Fills the shared empty layout with the channels image and text, then hides the list and
     * shows that layout.
     */
    private fun showEmptyLayout() {
        requireView().findViewById<View>(R.id.channelsEmptyLayout).findViewById<ImageView>(R.id.emptyLayoutImage).visibility =
            VISIBLE
        requireView().findViewById<View>(R.id.channelsEmptyLayout).findViewById<ImageView>(R.id.emptyLayoutImage)
            .setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_channels_placeholder,
                    null
                )
            )
        requireView().findViewById<View>(R.id.channelsEmptyLayout).findViewById<TextView>(R.id.emptyLayoutText).text =
            getString(R.string.message_empty_channels)
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).visibility = GONE
        requireView().findViewById<View>(R.id.channelsEmptyLayout).visibility = VISIBLE
    }

    private fun hideEmptyLayout() {
        requireView().findViewById<View>(R.id.channelsEmptyLayout).visibility = GONE
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).visibility = VISIBLE
    }

    /**
     * Example: an empty result shows the placeholder and calls setData with null rather than the
     * empty list; a result with 3 models shows the list and passes all 3, each time with whatever
     * currentUserId is cached.
     */
    private fun handleSuccessOutcome(data: List<ChannelModel>) {
        if (data.isEmpty()) {
            showEmptyLayout()
            channelsListAdapter?.setData(data = null, currentUserId = currentUserId)
        } else {
            hideEmptyLayout()
            channelsListAdapter?.setData(data, currentUserId)
        }
    }

    private fun observeChatLiveData() {
        observeOnClientSynchronizationLiveData()
        observeOnChannelJoinedLiveData()
        observeOnChannelAddedLiveData()
        observeOnChannelUpdatedLiveData()
        observeOnChannelDeletedLiveData()
        observeOnChannelInvitedLiveData()
        observeOnChannelSynchronizationChangedLiveData()
        observeOnConnectionStateChangedLiveData()
    }

    private fun observeChannelsLiveData() {
        observeChannelsListLiveData()
        observeProfileNameLiveData()
        observeProfileIdLiveData()
        observeUnconsumedChannelsListLiveData()
    }

    private fun observeOnClientSynchronizationLiveData() {
        // Only a true status triggers a refresh; false values are ignored.
        activityViewModel.onClientSynchronizationChangedLiveData.observeNonNull(viewLifecycleOwner) { syncStatus ->
            if (syncStatus) {
                // client synchronized, refresh the channels list
                viewModel.refreshChannelsList()
            }
        }
    }

    private fun observeOnChannelJoinedLiveData() {
        // A null contentIfNotHandled skips the handler, so this event is not passed on.
        activityViewModel.onChannelJoinedLiveData.observeNonNull(viewLifecycleOwner) { channelJoinedEvent ->
            channelJoinedEvent.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelJoined(channel)
            }
        }
    }

    private fun observeOnChannelAddedLiveData() {
        activityViewModel.onChannelAddedLiveData.observeNonNull(viewLifecycleOwner) { channelAddedEvent ->
            channelAddedEvent.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelAdded(channel)
            }
        }
    }

    /**
     * The steps run in order: mark the channel as unconsumed in the shared model, let the fragment
     * model apply the update and its reason, then request the unconsumed list so the observer in
     * observeUnconsumedChannelsListLiveData pushes it to the adapter.
     */
    private fun observeOnChannelUpdatedLiveData() {
        activityViewModel.onChannelUpdatedLiveData.observeNonNull(
            viewLifecycleOwner
        ) { channelUpdatedEvent ->
            channelUpdatedEvent.contentIfNotHandled?.let { channelUpdate ->
                activityViewModel.addUnconsumedChannel(channelUpdate.channel)
                viewModel.handleOnChannelUpdated(channelUpdate.channel, channelUpdate.reason)
                activityViewModel.getUnconsumedChannelsList()
            }
        }
    }

    private fun observeOnChannelDeletedLiveData() {
        activityViewModel.onChannelDeletedLiveData.observeNonNull(viewLifecycleOwner) { channelDeletedEvent ->
            channelDeletedEvent.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelDeleted(channel)
            }
        }
    }

    private fun observeOnChannelInvitedLiveData() {
        activityViewModel.onChannelInvitedLiveData.observeNonNull(viewLifecycleOwner) { invitationEvent ->
            invitationEvent.contentIfNotHandled?.let { channel ->
                viewModel.handleOnChannelInvited(channel)
            }
        }
    }

    private fun observeOnChannelSynchronizationChangedLiveData() {
        // Every synchronization value is forwarded unfiltered, unlike the client and connection
        // observers, which act only on true.
        activityViewModel.onChannelSynchronizationChangedLiveData.observeNonNull(viewLifecycleOwner) {
            viewModel.handleOnChannelSynchronizationChange(it)
        }
    }

    private fun observeOnConnectionStateChangedLiveData() {
        // A false connection state is ignored; only a reconnect reaches the view model.
        activityViewModel.onConnectionStateChangedLiveData.observeNonNull(viewLifecycleOwner) { connectionState ->
            if (connectionState) {
                viewModel.handleOnConnectionStateChange()
            }
        }
    }

    private fun observeChannelsListLiveData() {
        // Progress toggles the activity's loading indicator. Success hides it before rendering.
        // Any other Outcome subtype falls into the empty else branch and changes nothing on
        // screen.
        viewModel.channelsListLiveData.observeNonNull(viewLifecycleOwner) { outcomeEvent ->
            outcomeEvent.contentIfNotHandled?.let { outcome ->
                when (outcome) {
                    is Outcome.Progress -> chatActivityViewController.showLoading(outcome.loading)
                    is Outcome.Success -> {
                        chatActivityViewController.showLoading(false)
                        handleSuccessOutcome(outcome.data)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun observeProfileNameLiveData() {
        // Stored for the lifetime of the view; the value arriving here replaces any earlier one.
        viewModel.profileNameLiveData.observeNonNull(viewLifecycleOwner) { profileName ->
            currentUserName = profileName
        }
    }

    private fun observeProfileIdLiveData() {
        // The adapter gets this id only on the next list update, so a change here alone does not
        // rebind rows already shown.
        viewModel.profileIdLiveData.observeNonNull(viewLifecycleOwner) { profileId ->
            currentUserId = profileId
        }
    }

    private fun observeUnconsumedChannelsListLiveData() {
        // Updates the adapter separately from setData; the safe call does nothing if no adapter
        // exists yet.
        activityViewModel.unconsumedChannelsListLiveData.observeNonNull(viewLifecycleOwner) {
            // send data to the adapter
            channelsListAdapter?.setUnconsumedChannelsList(it)
        }
    }

}
