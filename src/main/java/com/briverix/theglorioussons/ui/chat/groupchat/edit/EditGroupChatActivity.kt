/*
 * Hosts the group chat editing screen as one container that swaps between a group info page and an
 * add-members page. On creation it passes the channel from the intent to the view model and then
 * shows the info page. The fragments drive navigation through the Navigation methods. The back
 * button steps from add-members to info, and from info it closes the screen with a slide-down
 * animation.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.groupchat.edit.addmembers.AddNewMembersFragment
import com.briverix.theglorioussons.ui.chat.groupchat.edit.info.GroupChatInfoFragment
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity

class EditGroupChatActivity :
    BaseViewModelActivity<EditGroupChatViewModel>(EditGroupChatViewModel::class),
    EditGroupChatActivityController.View,
    EditGroupChatActivityController.Navigation {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_group_chat)
        // Slide-up entry that pairs with the slide-out-down exit used when the info page closes.
        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_stay)
        // Runs before the first fragment is shown so the view model already has its channel and
        // profile id.
        handleIncomingIntent(intent)
        navigateToGroupInfo()
        findViewById<View>(R.id.editGroupChatToolbar).findViewById<ImageView>(R.id.toolbarIcon)
            .setOnClickListener { onBackPressed() }
    }

    /**
     * Back from add-members returns to the info page and back from info closes the screen; with
     * any other fragment or none, back does nothing.
     */
    override fun onBackPressed() {
        when (supportFragmentManager.findFragmentById(R.id.editGroupChatFragmentContainer)) {
            is AddNewMembersFragment -> {
                navigateToGroupInfo()
            }
            is GroupChatInfoFragment -> {
                finish()
                overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_out_down)
            }
        }
    }

    override fun setToolbarTitle(title: String) {
        findViewById<View>(R.id.editGroupChatToolbar).findViewById<TextView>(R.id.toolbarTitle).text = title
    }

    override fun navigateToGroupInfo() =
        GroupChatInfoFragment::class.java.name.let { fragmentId ->
            switchFragment(GroupChatInfoFragment::class.java, fragmentId)
        }

    override fun navigateToAddNewMembers() =
        AddNewMembersFragment::class.java.name.let { fragmentId ->
            switchFragment(AddNewMembersFragment::class.java, fragmentId)
        }

    override fun navigateToPublicProfile(publicProfileId: String) =
        startActivity(PublicProfileActivity.getStartIntent(this, publicProfileId))

    /**
     * Maps a fragment class to a fresh instance; an unlisted class yields null and nothing is
     * switched. The class name serves as fragmentId.
     */
    private fun <T> switchFragment(clazz: Class<T>, fragmentId: String) {
        when (clazz) {
            GroupChatInfoFragment::class.java -> GroupChatInfoFragment()
            AddNewMembersFragment::class.java -> AddNewMembersFragment()
            else -> null
        }?.let { fragment ->
            switchFragment(fragment, R.id.editGroupChatFragmentContainer, false, fragmentId)
        }
    }

    private fun handleIncomingIntent(intent: Intent) {
        // Without CHANNEL_EXTRA, neither the profile id nor the channel is set.
        if (intent.hasExtra("CHANNEL_EXTRA")) {
            intent.getStringExtra("CHANNEL_EXTRA").let { channelSid ->
                with(viewModel) {
                    // Called before setChannel because building the member list compares member
                    // ids against the current user id that this stores.
                    setCurrentProfileIdAndName()
                    setChannel(channelSid)
                }
            }
        }
    }
}
