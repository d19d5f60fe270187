/*
 * Splits the edit-group screen's contract into a title setter and navigation between info,
 * add-members and profile.
 */
package com.briverix.theglorioussons.ui.chat.groupchat.edit

interface EditGroupChatActivityController {
    interface View {
        fun setToolbarTitle(title: String)
    }

    interface Navigation {
        fun navigateToGroupInfo()
        fun navigateToAddNewMembers()
        fun navigateToPublicProfile(publicProfileId: String)
    }
}
