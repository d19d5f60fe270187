package com.briverix.theglorioussons.ui.chat.channel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.chat.ChannelModel
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.twilio.chat.Channel

/**
 * The channels list: every channel the user has joined or is invited to, the newest message first,
 * kept up to date from the chat client's events (which the screen passes on from ChatViewModel).
 */
class ChannelsListViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val profileRepository: ProfileRepository
) : BaseViewModel() {

    private val channelsMap = linkedMapOf<String, ChannelModel>()

    private val _channelsListLiveData = MutableLiveData<SingleEvent<Outcome<List<ChannelModel>>>>()
    private val _profileNameLiveData = MutableLiveData<String>()
    private val _profileIdLiveData = MutableLiveData<String>()

    val channelsListLiveData: LiveData<SingleEvent<Outcome<List<ChannelModel>>>> get() = _channelsListLiveData
    val profileNameLiveData: LiveData<String> get() = _profileNameLiveData
    val profileIdLiveData: LiveData<String> get() = _profileIdLiveData

    fun onViewCreated() {
        profileRepository.getProfile(getRealm(), false) { profile ->
            profile?.name?.let { _profileNameLiveData.value = it }
            profile?.id?.let { _profileIdLiveData.value = it }
        }
        _channelsListLiveData.value = SingleEvent(Outcome.loading(true))
        blackBoxChatClient.createChatClient { refreshChannelsList() }
    }

    /** Reads the list again from the client; a channel keeps its isUpdated mark. */
    fun refreshChannelsList() {
        val subscribedChannels = blackBoxChatClient.channels?.subscribedChannels ?: return
        val updatedSids = channelsMap.values.filter { it.isUpdated }.map { it.channel.sid }.toSet()
        channelsMap.clear()
        subscribedChannels.forEach { channel ->
            channelsMap[channel.sid] = ChannelModel(channel).apply { isUpdated = channel.sid in updatedSids }
        }
        notifyChannelsListChanged()
    }

    fun handleOnChannelJoined(channel: Channel) = keepChannel(channel)

    fun handleOnChannelAdded(channel: Channel) = keepChannel(channel)

    fun handleOnChannelInvited(channel: Channel) = keepChannel(channel)

    fun handleOnChannelSynchronizationChange(channel: Channel) = keepChannel(channel)

    /** A new message marks the channel updated and brings it to the top. */
    fun handleOnChannelUpdated(channel: Channel, reason: Channel.UpdateReason) =
        keepChannel(channel, reason == Channel.UpdateReason.LAST_MESSAGE)

    fun handleOnChannelDeleted(channel: Channel) {
        if (channelsMap.remove(channel.sid) != null) notifyChannelsListChanged()
    }

    fun handleOnConnectionStateChange() = refreshChannelsList()

    /** A channel the user has left or was never part of leaves the list. */
    private fun keepChannel(channel: Channel, hasNewMessage: Boolean = false) {
        if (channel.status == Channel.ChannelStatus.NOT_PARTICIPATING) {
            channelsMap.remove(channel.sid)
        } else {
            val isUpdated = hasNewMessage || channelsMap[channel.sid]?.isUpdated == true
            channelsMap[channel.sid] = ChannelModel(channel).apply { this.isUpdated = isUpdated }
        }
        notifyChannelsListChanged()
    }

    private fun notifyChannelsListChanged() {
        // Channels without messages go by their last change.
        val sorted = channelsMap.values.sortedByDescending { it.channel.lastMessageDate ?: it.channel.dateUpdatedAsDate }
        _channelsListLiveData.value = SingleEvent(Outcome.success(sorted))
    }
}
