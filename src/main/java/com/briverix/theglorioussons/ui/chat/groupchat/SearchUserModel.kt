package com.briverix.theglorioussons.ui.chat.groupchat

/**
 * A user search hit as the group chat screens list it; objectId is the user's profile id, which is
 * also their chat identity. isUserSelected is flipped by the screens as the user is tapped.
 */
data class SearchUserModel(
    val name: String?,
    val email: String?,
    val username: String?,
    val photo: String?,
    val objectId: String,
    val verified: Boolean,
    var isUserSelected: Boolean
)
