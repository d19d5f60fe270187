/*
 * Lists channels and profile search results in one RecyclerView. onCreate wires the search bar and
 * adapter, asks the view model for the current user id and the channel list, and then subscribes
 * to three LiveData streams. Blank search text reloads channels, and other text runs a profile
 * search. Each result goes to the same adapter with a ChatDataType, which also picks the
 * empty-state image and text. Tapping a channel opens it if it is joined and otherwise joins it.
 * Tapping the create-group row opens a naming dialog.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.model.ChatDataType
import com.briverix.theglorioussons.data.model.ChatDataType.CONVERSATION_TYPE
import com.briverix.theglorioussons.data.model.ChatDataType.SEARCH_TYPE
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.observeNonNull
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.activity_new_chat.*
import org.koin.android.ext.android.inject

class NewChatActivity : BaseViewModelActivity<NewChatViewModel>(NewChatViewModel::class) {

    /**
     * This is nullable because initRecyclerViewAdapter builds it, and both observers reach it
     * through ?. and skip the update while it is unset.
     */
    private var newChatListAdapter: NewChatListAdapter? = null
    /**
     * It is cached from currentUserIdLiveData and sent only with channel-list data. It stays null
     * until the first non-null id arrives, so a channel list delivered before that reaches the
     * adapter with a null id.
     */
    private var currentUserId: String? = null
    private val gsonUtils by inject<GsonUtils>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_chat)
        initSearchBarView()
        initRecyclerViewAdapter()
        // These requests start before their observers attach. LiveData hands its latest value to
        // an observer once the activity is active, so an early result still arrives.
        viewModel.getCurrentUserId()
        viewModel.getChannelsList()
        newChatToolbar.setTitle(R.string.new_channel)
        newChatToolbar.setIcon(R.drawable.ic_back_with_ripple) {
            onBackPressed()
        }
        newChatSearchBarLayout.setClearSearchIconClickListener()
        observeCurrentUserIdLiveData()
        observeChannelsListLiveData()
        observeSearchLiveData()
    }

    private fun initSearchBarView() {
        newChatSearchBarLayout.addSearchTextChangedListener {text ->
            if (text.isBlank() || text.isEmpty()) {
                newChatSearchBarLayout.setClearSearchIconVisibility(ViewVisibility.INVISIBLE)
                viewModel.getChannelsList()
            } else {
                newChatSearchBarLayout.setClearSearchIconVisibility(ViewVisibility.VISIBLE)
                viewModel.searchProfile(text)
            }
        }
    }

    private fun initRecyclerViewAdapter() {
        // One adapter serves both channel lists and search results. The two lambdas send
        // create-group taps and channel taps back to this activity's handlers.
        newChatListAdapter = NewChatListAdapter(
            gsonUtils,
            ChannelItemListener(this),
            { handleOnCreateGroupChatClicked() },
            { channelModel -> handleOnChannelClicked(channelModel) }
        )
        newChatChannelsRecyclerView.run {
            layoutManager = LinearLayoutManager(this@NewChatActivity)
            adapter = newChatListAdapter
        }
    }

    private fun handleOnCreateGroupChatClicked() {
        // Inside run, this is the Dialog, so setContentView and findViewById act on the dialog's
        // layout. The activity is passed explicitly as this@NewChatActivity.
        val dialog = Dialog(this)
        dialog.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.layout_group_name_dialog)
            // The dialog is not cancelable, so back presses and outside taps leave it open, and
            // the Cancel and Done buttons get their own listeners.
            setCancelable(false)
            val groupNameTextInputLayout = findViewById<TextInputLayout>(R.id.groupNameTextInputLayout)
            val groupNameEditText = findViewById<TextInputEditText>(R.id.groupNameEditText)
            groupNameEditText.addTextChangedListener(GroupNameTextWatcher(groupNameTextInputLayout))
            findViewById<TextView>(R.id.dialogCancelButton).setOnClickListener(DialogCancelClickListener(this))
            findViewById<TextView>(R.id.dialogDoneButton).setOnClickListener(DialogDoneClickListener(
                this,
                groupNameEditText,
                groupNameTextInputLayout,
                this@NewChatActivity
            ))
            show()
        }
    }

    private fun handleOnChannelClicked(channelModel: ChannelModel) {
        // A JOINED channel is fetched and opened, and this screen then finishes. Any other status
        // only starts a join with a ChatStatusListener, and nothing navigates from here.
        val channelStatus = channelModel.channelStatus
        when {
            channelStatus == Channel.ChannelStatus.JOINED -> {
                channelModel.getChannel(
                    ChatCallbackListener { channel: Channel ->
                        ChatActivity.newInstance(this@NewChatActivity, channel)
                        finish()
                    }
                )
            }
            else -> channelModel.join(ChatStatusListener())
        }
    }

    private fun showEmptyLayout(chatDataType: ChatDataType) {
        // CONVERSATION_TYPE shows the channels placeholder and the empty-channel text. Every other
        // type, such as SEARCH_TYPE, shows the lens icon and the empty-search text.
        when (chatDataType) {
            CONVERSATION_TYPE -> {
                newChatChannelsEmptyLayout.findViewById<ImageView>(R.id.emptyLayoutImage).visibility = View.VISIBLE
                newChatChannelsEmptyLayout.findViewById<ImageView>(R.id.emptyLayoutImage).setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_channels_placeholder,
                        null
                    )
                )
                newChatChannelsEmptyLayout.findViewById<TextView>(R.id.emptyLayoutText).text =
                    getString(R.string.message_empty_new_channel)
            }
            else -> {
                newChatChannelsEmptyLayout.findViewById<ImageView>(R.id.emptyLayoutImage).apply {
                    setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_lensicon,
                            null
                        )
                    )
                    visibility = View.VISIBLE
                }
                newChatChannelsEmptyLayout.findViewById<TextView>(R.id.emptyLayoutText).text =
                    getString(R.string.message_empty_search)
            }
        }
        // The container becomes visible only after its image and text are set, and hideEmptyLayout
        // hides it again when a non-empty list arrives.
        newChatChannelsEmptyLayout.visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
       newChatChannelsEmptyLayout.visibility = View.GONE
    }

    private fun observeCurrentUserIdLiveData() {
        viewModel.currentUserIdLiveData.observe(this, Observer { userId ->
            userId?.let {
                currentUserId = it
            }
        })
    }

    private fun observeChannelsListLiveData() {
        // Only Success changes the screen. Progress, and any other outcome, leaves the list and
        // the empty layout as they were.
        viewModel.channelsListLiveData.observeNonNull(this) { outcome ->
            when (outcome) {
                is Outcome.Progress -> {

                }
                is Outcome.Success -> {
                    outcome.data.also {
                        // The adapter gets the list whether or not it is empty. For example, an
                        // empty list shows the conversation empty state and is still passed to
                        // setData.
                        if (it.isEmpty()) showEmptyLayout(CONVERSATION_TYPE) else hideEmptyLayout()
                        newChatListAdapter?.setData(data = it, dataType = CONVERSATION_TYPE, currentUserId = currentUserId)
                    }
                }
            }
        }
    }

    private fun observeSearchLiveData() {
        viewModel.searchLiveData.observeNonNull(this) { searchResults ->
            searchResults.also {
                if (it.isEmpty()) showEmptyLayout(SEARCH_TYPE) else hideEmptyLayout()
                // No currentUserId is passed here, unlike for the channel list, so the adapter
                // uses its default for that parameter.
                newChatListAdapter?.setData(data = it, dataType = SEARCH_TYPE)
            }
        }
    }

}
