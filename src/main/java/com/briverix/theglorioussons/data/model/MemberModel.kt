package com.briverix.theglorioussons.data.model

/**
 * A chat member as shown in a group chat: the profile's username, photo storage path and id.
 */
data class MemberModel(
    val name: String?,
    val photoPath: String?,
    val id: String?
)
