package com.briverix.theglorioussons.data.model

/**
 * A live event as LiveEventRepository reads it from the paid events. eventUrl is the event's
 * channel id on the live-video platform, as a string; eventDate is the event's start as stored
 * (ISO 8601, UTC) and streamingStartTimeUnix the same instant in Unix seconds. chatId names the
 * event's chat.
 */
data class LiveEventModel(
    val eventName: String?,
    val eventDate: String?,
    val eventUrl: String?,
    val streamingStartTimeUnix: Long,
    val chatId: String?
)
