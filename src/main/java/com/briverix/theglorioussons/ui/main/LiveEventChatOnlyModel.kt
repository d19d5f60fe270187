package com.briverix.theglorioussons.ui.main

/**
 * A live event chat without the stream: eventName names the chat that LiveChatActivity opens.
 */
data class LiveEventChatOnlyModel(
    val eventName: String?,
    val isBetaUser: Boolean
)
