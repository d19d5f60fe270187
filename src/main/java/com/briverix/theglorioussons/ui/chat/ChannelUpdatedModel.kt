package com.briverix.theglorioussons.ui.chat

import com.twilio.chat.Channel

/**
 * A channel the chat client reported as updated, and what changed.
 */
data class ChannelUpdatedModel(val channel: Channel, val reason: Channel.UpdateReason)
