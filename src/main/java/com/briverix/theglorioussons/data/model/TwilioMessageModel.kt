package com.briverix.theglorioussons.data.model

/**
 * A message of a Twilio chat channel. sid and channel are the message's and its channel's Twilio
 * ids, author the sender's identity (the Firebase uid); username and image are the sender's profile
 * name and photo, and date is the text shown under the message.
 */
data class TwilioMessageModel(
    val sid: String?,
    val channel: String?,
    val author: String?,
    val username: String?,
    val image: String?,
    val message: String,
    val date: String,
    val isMyMessage: Boolean
) : Message
