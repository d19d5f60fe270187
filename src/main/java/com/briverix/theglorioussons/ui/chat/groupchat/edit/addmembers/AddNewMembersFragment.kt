/*
 * Lets the user search profiles and pick new members for a group chat, then passes the picks to
 * the activity-scoped view model and closes the activity when the toolbar's text button is tapped.
 * Typed queries go to the view model's search, and results come back through observed LiveData.
 * Those results are merged with the local selection, so users already picked keep their selected
 * state. An empty query shows only the current selection. onViewCreated binds the controllers
 * before setting the title and builds the adapter before observing results.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit.addmembers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.chat.groupchat.GroupChatAdapter
import com.briverix.theglorioussons.ui.chat.groupchat.SearchUserModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivityController
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.view.SearchBarView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AddNewMembersFragment : Fragment() {

    /**
     * Created in initRecyclerViewAdapter, so callbacks reach it through safe calls.
     */
    private var groupChatAdapter: GroupChatAdapter? = null

    /**
     * Null when the host activity does not implement the interface, in which case setToolbarTitle
     * does nothing.
     */
    private var viewController: EditGroupChatActivityController.View? = null
    private var navigationController: EditGroupChatActivityController.Navigation? = null

    /**
     * Shared with the host activity, so addNewMembers acts on the activity's state rather than on
     * a fragment-only copy.
     */
    private val activityViewModel: EditGroupChatViewModel by sharedViewModel()

    /**
     * Current picks, matched by objectId. Being a fragment field, the selection persists across
     * query changes and is what an empty search displays.
     */
    private val selectedUsers = mutableListOf<SearchUserModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_new_members, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActivityControllers()
        setToolbarTitle()
        // The button belongs to the activity's toolbar, so it is found through the activity, not
        // this fragment's view.
        activity?.findViewById<View>(R.id.editGroupChatToolbar)
            ?.findViewById<TextView>(R.id.toolbarTextButton)?.text = getString(R.string.done)
        initSearchBarView()
        initRecyclerViewAdapter()
        requireView().findViewById<SearchBarView>(R.id.addNewMembersSearchBarLayout)
            .setClearSearchIconClickListener()

        activity?.findViewById<View>(R.id.editGroupChatToolbar)
            ?.findViewById<TextView>(R.id.toolbarTextButton)?.setOnClickListener {
            // Hands over the live selection list and then closes the activity.
            activityViewModel.addNewMembers(selectedUsers)
            activity?.finish()
        }

        observeSearchLiveData()
    }

    private fun setToolbarTitle() {
        context?.let { viewController?.setToolbarTitle(it.getString(R.string.add_new_members)) }
    }

    private fun initSearchBarView() {
        requireView().findViewById<SearchBarView>(R.id.addNewMembersSearchBarLayout)
            .addSearchTextChangedListener { query ->
                if (query.isNotEmpty() && !query.isBlank()) {
                    requireView().findViewById<SearchBarView>(R.id.addNewMembersSearchBarLayout)
                        .setClearSearchIconVisibility(ViewVisibility.VISIBLE)
                    activityViewModel.searchProfile(query)
                } else {
                    requireView().findViewById<SearchBarView>(R.id.addNewMembersSearchBarLayout)
                        .setClearSearchIconVisibility(ViewVisibility.INVISIBLE)
                    groupChatAdapter?.setData(selectedUsers)
                }
            }
    }

    private fun initActivityControllers() {
        viewController = activity as? EditGroupChatActivityController.View
        navigationController = activity as? EditGroupChatActivityController.Navigation
    }

    private fun initRecyclerViewAdapter() {
        // A click toggles selection: if an entry with the same objectId is already picked, it is
        // removed and the item unmarked; otherwise the item is marked and added.
        groupChatAdapter = GroupChatAdapter {
            val selectedUser = selectedUsers.firstOrNull { user -> user.objectId == it.objectId }
            if (selectedUser != null) {
                it.isUserSelected = false
                selectedUsers.remove(selectedUser)
                if (selectedUser == null) {
                    it.isUserSelected = true
                    selectedUsers.add(it)
                }
            } else {
                it.isUserSelected = true
                selectedUsers.add(it)
            }

            val search: String =
                requireView().findViewById<SearchBarView>(R.id.addNewMembersSearchBarLayout)
                    .getSearchText().toString()
            // While searching, only the clicked row is refreshed so the results stay. With no
            // query, the list is rebuilt from the selection, so a deselected user disappears from
            // it.
            if (search.isNotEmpty() && !search.isBlank()) {
                groupChatAdapter?.updateItem(it)
            } else {
                groupChatAdapter?.setData(selectedUsers)
            }
            // Hides the toolbar button whenever nothing is selected.
            handleDoneTextViewVisibility(selectedUsers.isNotEmpty())
        }

        requireView().findViewById<RecyclerView>(R.id.addNewMembersRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = groupChatAdapter
        }
    }

    private fun handleDoneTextViewVisibility(isVisible: Boolean) {
        activity?.findViewById<View>(R.id.editGroupChatToolbar)
            ?.findViewById<TextView>(R.id.toolbarTextButton)
            ?.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    private fun observeSearchLiveData() {
        // Results are read through contentIfNotHandled; when it yields null, the list is left
        // unchanged.
        activityViewModel.getSearchLiveData().observeNonNull(viewLifecycleOwner) {
            it.contentIfNotHandled?.run {
                val list = mutableListOf<SearchUserModel>()

                // Each result is swapped for the matching picked instance when one exists, keeping
                // its flag. For example, with A picked and results A and B, the list becomes the
                // picked A plus a fresh, unselected B.
                forEach { user ->
                    var result = selectedUsers.firstOrNull { selectedUser ->
                        selectedUser.objectId == user.objectId
                    }

                    if (result == null) {
                        result = SearchUserModel(name = user.name,
                            email = user.email,
                            username = user.username,
                            photo = user.photo,
                            objectId = user.objectId,
                            verified = user.verified,
                            isUserSelected = false)
                    }

                    list.add(result)
                }

                // Replaces the whole adapter list with the merged results.
                groupChatAdapter?.setData(list)
            }
        }
    }
}
