package com.briverix.theglorioussons.chat

import com.briverix.theglorioussons.data.model.ChatModel
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.StatusListener

import org.json.JSONObject

/**
 * One channel as the channel lists show it. isUpdated marks a channel that got a new message while
 * the list was loaded.
 */
class ChannelModel(val channel: Channel) : ChatModel() {

    var isUpdated: Boolean = false

    val channelStatus: Channel.ChannelStatus
        get() = channel.status

    val friendlyName: String?
        get() = channel.friendlyName

    /** Participants' "<id>-name", "<id>-photo", "<id>-verified", and "isGroupChat" for groups. */
    val channelAttributes: JSONObject?
        get() = channel.attributes

    fun getChannel(chatCallbackListener: CallbackListener<Channel>) = chatCallbackListener.onSuccess(channel)

    fun join(statusListener: StatusListener) = channel.join(statusListener)
}
