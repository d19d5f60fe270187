/*
 * Hosts the chat screens, swapping the channel list and a single conversation in one container
 * under a shared toolbar and loading overlay. The launching intent picks the screen. A Parcelable
 * channel opens directly, a channel SID is resolved by the view model and comes back through a
 * LiveData, and anything else shows the list. Fragments drive the toolbar and navigation through
 * the controller's View and Navigation methods. The view model sets its unconsumed channels on
 * create and saves them on pause.
 */
package com.briverix.theglorioussons.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListFragment
import com.briverix.theglorioussons.ui.chat.conversation.ConversationFragment
import com.briverix.theglorioussons.util.chat.service.CloudMessagingService.Companion.EXTRA_CHANNEL_SID
import com.briverix.theglorioussons.util.observeNonNull
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity :
        BaseViewModelActivity<ChatViewModel>(clazz = ChatViewModel::class),
        ChatActivityController.View,
        ChatActivityController.Navigation {

    companion object {
        private const val EXTRA_CONVERSATION_CHANNEL = "com.briverix.EXTRA_CONVERSATION_CHANNEL"

        /**
         * NEW_TASK lets the start happen outside an existing task. REORDER_TO_FRONT brings an
         * existing instance forward, so the channel then arrives through onNewIntent instead of
         * onCreate.
         */
        fun newInstance(activity: Activity, channel: Channel) {
            Intent(activity, ChatActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra(EXTRA_CONVERSATION_CHANNEL, channel)
                activity.startActivity(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // Routing comes after setContentView because every navigation path touches the toolbar
        // views.
        handleIncomingIntent(intent)
        viewModel.setUnconsumedChannelsList()
        setClickListeners()
        observeChannelLiveData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        viewModel.saveUnconsumedChannelsList()
    }

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.chatFragmentContainer)

        // Back is handled here without calling super: a conversation returns to the list, and any
        // other screen finishes the activity.
        when (currentFragment) {
            is ConversationFragment -> {
                goToChannels()
            }
            is ChannelsListFragment -> {
                finish()
            }
            else -> {
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Removed before super.onDestroy so the view model's chat client listener does not outlive
        // this activity.
        viewModel.removeChatClientListener()
        super.onDestroy()
    }

    override fun setToolbarTitle(title: String) {
        chatToolbarTitle.text = title
    }

    override fun goToChannels() {
        // The member count is hidden on every screen change, before the new fragment is in place.
        chatToolbarMembersCount.visibility = View.GONE
        switchFragment(ChannelsListFragment::class.java.name, ChannelsListFragment::class.java)
    }

    override fun goToMessages(channel: Channel, openedFromProfile: Boolean) {
        chatToolbarMembersCount.visibility = View.GONE
        switchFragment(ConversationFragment::class.java.name, ConversationFragment::class.java, channel, openedFromProfile)
    }

    override fun goBack() {
        onBackPressed()
    }

    override fun handleToolbarVerifiedIconVisibility(isVisible: Boolean) {
        chatToolbarVerifiedImageView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun handleToolbarRightButton(drawable: Drawable?) {
        chatToolbarRightImageView.setImageDrawable(drawable)
    }

    override fun showLoading(isLoading: Boolean) {
        // Toolbar and overlay visibility are always opposite: the overlay covers the screen while
        // loading, and the toolbar returns when loading ends.
        if (isLoading) {
            chatToolbar.visibility = View.GONE
        } else {
            chatToolbar.visibility = View.VISIBLE
        }

        chatLoadingLayout.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // A full channel wins over a SID when both extras are present, and it is opened with
        // openedFromProfile set to true.
        if (intent != null && intent.hasExtra(EXTRA_CONVERSATION_CHANNEL)) {
            intent.getParcelableExtra<Channel>(EXTRA_CONVERSATION_CHANNEL).also {
                goToMessages(it, true)
            }
        } else if (intent != null && intent.hasExtra(EXTRA_CHANNEL_SID)) {
            // Asynchronous: the resolved channel arrives later through getChannelBySidLiveData,
            // where observeChannelLiveData opens it.
            viewModel.getChannelBySid(intent.getStringExtra(EXTRA_CHANNEL_SID))
        } else {
            goToChannels()
        }
    }

    private fun setClickListeners() {
        chatBackIcon.setOnClickListener { this.goBack() }
        // Swallows clicks so they don't reach the views behind the loading overlay
        chatLoadingLayout.setOnClickListener {  }
    }

    private fun <T> switchFragment(
        fragmentId: String,
        clazz: Class<T>,
        channel: Channel? = null,
        isScreenOpenedFromProfile: Boolean = false
    ) {
        // Stays null for an unknown class or for a conversation requested without a channel, and
        // then nothing is replaced.
        var fragment: BaseFragment<*>? = null

        when (clazz) {
            ChannelsListFragment::class.java -> {
                fragment = ChannelsListFragment()
            }
            ConversationFragment::class.java -> {
                channel?.apply {
                    fragment = ConversationFragment.newInstance(this, isScreenOpenedFromProfile)
                }
            }
        }

        fragment?.let {
            // Replaces without a back stack, so the system back key is handled only by
            // onBackPressed above.
            switchFragment(
                fragment = it,
                container = R.id.chatFragmentContainer,
                addToBackStack = false,
                fragmentId = fragmentId
            )
        }
    }

    private fun observeChannelLiveData() {
        // Each channel resolved from a SID opens its conversation.
        viewModel.getChannelBySidLiveData().observeNonNull(this) {
            goToMessages(it)
        }
    }
}
