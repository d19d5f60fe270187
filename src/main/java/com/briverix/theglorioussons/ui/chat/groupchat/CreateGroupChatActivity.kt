/*
 * Lets the user pick people by searching profiles and then start a private group chat whose name
 * comes from the launching intent. Text typed in the search bar goes to the view model, whose
 * results come back through searchLiveData and are merged with the current selection before the
 * adapter shows them. When the search text is blank, the list shows only the selected users.
 * Tapping a row toggles that user in selectedUsers, the one list shared by the search view, the
 * adapter and the Start button. Start sends the selection and the name to the view model and shows
 * a loading overlay, then opens the chat and finishes once the channel reports JOINED.
 */
package com.briverix.theglorioussons.ui.chat.groupchat

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.view.SearchBarView
import com.twilio.chat.Channel

class CreateGroupChatActivity : BaseViewModelActivity<CreateGroupChatViewModel>(CreateGroupChatViewModel::class) {

    /**
     * Set in initRecyclerViewAdapter, which runs after initSearchBarView, so the search listener
     * reaches it through safe calls.
     */
    private var groupChatAdapter: GroupChatAdapter? = null
    /**
     * Holds at most one entry per objectId, because a tap removes an existing match instead of
     * adding a second one.
     */
    private val selectedUsers: ArrayList<SearchUserModel> = arrayListOf()
    /**
     * Stays null when the intent lacks the extra, and then tapping Start does nothing.
     */
    private var groupFriendlyName: String? = null

    companion object {
        const val CREATE_GROUP_CHAT_NAME_EXTRA = "CREATE_GROUP_CHAT_NAME_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group_chat)
        // Must run before the Start click handler can read groupFriendlyName.
        setToolbarTitle(intent)
        initSearchBarView()
        initRecyclerViewAdapter()

        // Loads the current profile so the view model has the user's id for the channel name and
        // member filtering.
        viewModel.setCurrentProfileIdAndName()
        findViewById<View>(R.id.createGroupChatToolbar)
            .findViewById<ImageView>(R.id.toolbarIcon)
            .setOnClickListener { finish() }
        findViewById<SearchBarView>(R.id.createGroupChatSearchBarLayout).setClearSearchIconClickListener()
        findViewById<View>(R.id.createGroupChatToolbar)
            .findViewById<TextView>(R.id.toolbarTextButton).text = getString(R.string.start)
        findViewById<View>(R.id.createGroupChatToolbar)
            .findViewById<TextView>(R.id.toolbarTextButton)
            .setOnClickListener {
                groupFriendlyName?.let { friendlyName ->
                    findViewById<View>(R.id.createGroupChatLoadingLayout).visibility = View.VISIBLE
                    viewModel.createGroupChat(selectedUsers, friendlyName) { channel ->
                        if (channel?.status == Channel.ChannelStatus.JOINED) {
                            ChatActivity.newInstance(this, channel)
                            findViewById<View>(R.id.createGroupChatLoadingLayout).visibility = View.GONE
                            finish()
                        } else findViewById<View>(R.id.createGroupChatLoadingLayout).visibility = View.GONE
                    }
                }
            }
        // To prevent onClick events being passed through to other UI elements
        findViewById<View>(R.id.createGroupChatLoadingLayout).setOnClickListener { }
        observeSearchLiveData()
    }

    override fun onResume() {
        super.onResume()
        // Activity slide in and stay animation
        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_stay)
    }

    override fun onPause() {
        super.onPause()
        // Activity stay and slide out animation
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_out_down)
    }

    private fun setToolbarTitle(intent: Intent) {
        groupFriendlyName = intent.getStringExtra(CREATE_GROUP_CHAT_NAME_EXTRA)
        findViewById<View>(R.id.createGroupChatToolbar)
            .findViewById<TextView>(R.id.toolbarTitle).text = groupFriendlyName
    }

    private fun initSearchBarView() {
        findViewById<SearchBarView>(R.id.createGroupChatSearchBarLayout).addSearchTextChangedListener { searchValue ->
            if (searchValue.isNotEmpty() && !searchValue.isBlank()) {
                findViewById<SearchBarView>(R.id.createGroupChatSearchBarLayout)
                    .setClearSearchIconVisibility(ViewVisibility.VISIBLE)
                viewModel.searchProfile(searchValue)
            } else {
                findViewById<SearchBarView>(R.id.createGroupChatSearchBarLayout)
                    .setClearSearchIconVisibility(ViewVisibility.INVISIBLE)
                // With no query the list falls back to the selected users, so the user can review
                // them and untick any.
                groupChatAdapter?.setData(selectedUsers)
            }
        }
    }

    private fun initRecyclerViewAdapter() {
        groupChatAdapter = GroupChatAdapter { searchUserModel ->
            val existingSearchUser = selectedUsers.firstOrNull { it.objectId == searchUserModel.objectId }

            if (existingSearchUser != null) {
                // The flag is changed on the tapped model, which the adapter redraws below.
                searchUserModel.isUserSelected = false
                selectedUsers.remove(existingSearchUser)
            } else {
                searchUserModel.isUserSelected = true
                selectedUsers.add(searchUserModel)
            }
            val searchText = findViewById<SearchBarView>(R.id.createGroupChatSearchBarLayout).getSearchText()
            // During a search, only the tapped row is refreshed so the results stay in place.
            // Without a search, the list is rebuilt from selectedUsers, so an unticked user drops
            // out of it.
            if (searchText.isNotEmpty() && !searchText.isBlank()) {
                groupChatAdapter?.updateItem(searchUserModel)
            } else {
                groupChatAdapter?.setData(selectedUsers)
            }
            // Start is shown only while at least one user is selected. INVISIBLE keeps its space
            // in the toolbar.
            handleStartGroupChatTextViewVisibility(selectedUsers.isNotEmpty())
        }
        val createGroupChatRecyclerView = findViewById<RecyclerView>(R.id.createGroupChatRecyclerView)
        createGroupChatRecyclerView.layoutManager = LinearLayoutManager(createGroupChatRecyclerView.context)
        createGroupChatRecyclerView.adapter = groupChatAdapter
    }

    private fun handleStartGroupChatTextViewVisibility(isVisible: Boolean) {
        findViewById<View>(R.id.createGroupChatToolbar)
            .findViewById<TextView>(R.id.toolbarTextButton).visibility =
            if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Shown when a search returns no users, with the lens image and empty-search message.
     */
    private fun showEmptyLayout() {
        val emptyLayoutImage = findViewById<View>(R.id.createGroupChatEmptyLayout)
            .findViewById<ImageView>(R.id.emptyLayoutImage)
        emptyLayoutImage.setImageDrawable(
            ResourcesCompat.getDrawable(emptyLayoutImage.resources, R.drawable.ic_lensicon, null)
        )
        emptyLayoutImage.visibility = View.VISIBLE
        findViewById<View>(R.id.createGroupChatEmptyLayout)
            .findViewById<TextView>(R.id.emptyLayoutText).text = getString(R.string.message_empty_search)
        findViewById<View>(R.id.createGroupChatEmptyLayout).visibility = View.VISIBLE
    }

    private fun hideEmptyLayout() {
        findViewById<View>(R.id.createGroupChatEmptyLayout).visibility = View.GONE
    }

    private fun observeSearchLiveData() {
        viewModel.searchLiveData.observeNonNull(this) { searchResponse ->
            val searchUserList = arrayListOf<SearchUserModel>()
            // A result whose objectId is already selected maps to the stored model, so its
            // isUserSelected stays true and a later tap removes that same entry. For example, if
            // user "a" is selected, a result for "a" reuses that model, while others get new
            // models with isUserSelected false.
            searchResponse.mapTo(searchUserList) { userResponse ->
                selectedUsers.firstOrNull { it.objectId == userResponse.objectId }
                    ?: SearchUserModel(
                        userResponse.name,
                        userResponse.email,
                        userResponse.username,
                        userResponse.photo,
                        userResponse.objectId,
                        userResponse.verified,
                        false
                    )
            }
            when (searchUserList.isEmpty()) {
                true -> showEmptyLayout()
                else -> hideEmptyLayout()
            }
            groupChatAdapter?.setData(searchUserList)
        }
    }
}
