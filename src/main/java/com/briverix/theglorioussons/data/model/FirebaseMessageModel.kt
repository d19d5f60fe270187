package com.briverix.theglorioussons.data.model

/**
 * A message of a live event chat, kept in Firestore by LiveChatMessagesRepository. author is the
 * sender's Firebase uid; username, photo and isVerified come from the sender's profile. date is
 * the time sent in milliseconds, which orders the chat.
 */
data class FirebaseMessageModel(
    val id: String? = null,
    val author: String? = null,
    val username: String? = null,
    val photo: String? = null,
    val isVerified: Boolean = false,
    val body: String = "",
    val date: Long? = null
) : Message
