/*
 * Shows a group chat's name, members and admin, all read from the activity-scoped
 * EditGroupChatViewModel. onViewCreated sets up the list and the add-members button, registers
 * three observers, and only then asks the view model to load the name, the members and the admin
 * status. Each answer comes back only through its observer: the name goes to the toolbar through
 * the View controller, the members go to the count and the adapter, and the admin pair sets both
 * the add-members button and the adapter's admin marker. Taps on a member or on add-members are
 * passed to the Navigation controller, which is the host activity.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivityController
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.extensions.LayoutContainer
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The group's info: its name in the toolbar, its members (the user first, the admin marked), each
 * opening their public profile, and, for the admin only, the way to add members.
 */
class GroupChatInfoFragment : Fragment() {

    /**
     * Both controllers are the host activity seen through its two interfaces. They stay null until
     * onViewCreated sets them.
     */
    private var viewController: EditGroupChatActivityController.View? = null
    private var navigationController: EditGroupChatActivityController.Navigation? = null

    /**
     * Scoped to the activity, which gave it the channel before this fragment was shown.
     */
    private val activityViewModel: EditGroupChatViewModel by sharedViewModel()

    /**
     * A tap opens a public profile only when the member has an id; a member with a null id does
     * nothing.
     */
    private val membersAdapter = MembersAdapter { member ->
        member.id?.let { navigationController?.navigateToPublicProfile(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_group_chat_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Safe casts leave these null under another host, making their calls no-ops.
        viewController = activity as? EditGroupChatActivityController.View
        navigationController = activity as? EditGroupChatActivityController.Navigation

        // The toolbar's text button belongs to the add-members screen.
        activity?.findViewById<View>(R.id.editGroupChatToolbar)
            ?.findViewById<TextView>(R.id.toolbarTextButton)?.visibility = View.INVISIBLE

        // The adapter is a field, so it outlives the view. Each new view attaches the same adapter
        // again, and the observers refill it.
        view.findViewById<RecyclerView>(R.id.groupChatInfoMembersRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = membersAdapter
        }
        view.findViewById<TextView>(R.id.groupChatInfoAddMembersTextView).setOnClickListener {
            navigationController?.navigateToAddNewMembers()
        }

        // Observers go first, then the three loads; nothing reaches the screen except through
        // these observers.
        observeViewModel()
        with(activityViewModel) {
            getGroupChatName()
            getGroupChatMembers()
            checkIfIsGroupAdmin()
        }
    }

    private fun observeViewModel() {
        activityViewModel.getGroupChatNameLiveData().observeNonNull(viewLifecycleOwner) { name ->
            viewController?.setToolbarTitle(name)
        }
        // The plural form and the number both come from the list size; three members, for example,
        // picks the form for 3 and shows 3.
        activityViewModel.getGroupChatMembersLiveData().observeNonNull(viewLifecycleOwner) { members ->
            requireView().findViewById<TextView>(R.id.groupChatInfoMembersCountTextView).text =
                resources.getQuantityString(R.plurals.members, members.size, members.size)
            // setData replaces the whole list rather than merging into it.
            membersAdapter.setData(members)
        }
        // The value splits into the admin's id and whether this user is the admin; only the admin
        // sees add-members.
        activityViewModel.getGroupAdminLiveData().observeNonNull(viewLifecycleOwner) { (adminId, isAdmin) ->
            requireView().findViewById<TextView>(R.id.groupChatInfoAddMembersTextView).visibility =
                if (isAdmin) View.VISIBLE else View.GONE
            // The admin id and the member list arrive separately, and either can come first. Until
            // the id arrives, no row is marked.
            membersAdapter.setAdminId(adminId)
        }
    }

    /**
     * The members as search result rows: the name, "Admin" under the group's creator.
     */
    private class MembersAdapter(private val onMemberClicked: (MemberModel) -> Unit) :
        RecyclerView.Adapter<MembersAdapter.MemberViewHolder>() {

        /**
         * The adapter keeps its own list, which setData clears and refills.
         */
        private val data = mutableListOf<MemberModel>()
        private var adminId: String? = null

        fun setData(data: List<MemberModel>) {
            this.data.clear()
            this.data.addAll(data)
            notifyDataSetChanged()
        }

        fun setAdminId(adminId: String?) {
            this.adminId = adminId
            // Every row is redrawn, because the admin marker can move to any row.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder =
            MemberViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
            )

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) = holder.bind(data[position])

        inner class MemberViewHolder(override val containerView: View) :
            RecyclerView.ViewHolder(containerView), LayoutContainer {

            fun bind(member: MemberModel) {
                val context = containerView.context
                // Rows reuse the search result layout; its selection and verified icons are always
                // hidden here.
                containerView.findViewById<ImageView>(R.id.searchItemSelectedImageView).visibility = View.GONE
                containerView.findViewById<ImageView>(R.id.searchVerifiedImageView).visibility = View.GONE
                containerView.findViewById<TextView>(R.id.searchChannelTitleTextView).text = member.name
                containerView.findViewById<TextView>(R.id.searchChannelUsernameTextView).run {
                    // The username line is reused as the admin label. It shows only when the ids
                    // match and are non-null, so a member with no id is never marked even when
                    // adminId is also null.
                    visibility = if (member.id != null && member.id == adminId) View.VISIBLE else View.GONE
                    text = context.getString(R.string.chat_group_admin)
                }

                val pictureImageView = containerView.findViewById<ImageView>(R.id.searchProfilePictureImageView)
                val placeholder = ContextCompat.getDrawable(context, R.drawable.ic_profile_placeholder)
                // The placeholder is set first, so a recycled row never keeps the previous
                // member's photo while loading or when this member has none.
                pictureImageView.setImageDrawable(placeholder)
                if (member.photoPath.isNotNullNorEmpty()) {
                    pictureImageView.loadImage(context, member.photoPath!!, placeholder, isCircleCrop = true)
                }

                // The listener is set again on every bind, so a tap reports the member now bound
                // to the row.
                containerView.setOnClickListener { onMemberClicked(member) }
            }
        }
    }
}
