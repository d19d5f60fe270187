package com.briverix.theglorioussons.ui.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener

/**
 * The chat screen's view model, shared by its fragments: the chat client's events as LiveData, and
 * the channels with unread messages (by SID), kept in the pref across screens and launches.
 * Events arrive on the main thread, so each is set, not posted, and none is lost to a later one.
 */
class ChatViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val unconsumedMessagesPref: ChatUnconsumedMessagesPref
) : BaseViewModel() {

    private val unconsumedChannels = mutableListOf<String>()
    /** Channels with a new message since their last update event was handled. */
    private val channelsWithNewMessage = mutableSetOf<String>()

    private val _onClientSynchronizationChangedLiveData = MutableLiveData<Boolean>()
    private val _onConnectionStateChangedLiveData = MutableLiveData<Boolean>()
    private val _onChannelJoinedLiveData = MutableLiveData<SingleEvent<Channel>>()
    private val _onChannelAddedLiveData = MutableLiveData<SingleEvent<Channel>>()
    private val _onChannelInvitedLiveData = MutableLiveData<SingleEvent<Channel>>()
    private val _onChannelUpdatedLiveData = MutableLiveData<SingleEvent<ChannelUpdatedModel>>()
    private val _onChannelDeletedLiveData = MutableLiveData<SingleEvent<Channel>>()
    private val _onChannelSynchronizationChangedLiveData = MutableLiveData<Channel>()
    private val _unconsumedChannelsListLiveData = MutableLiveData<List<String>>()
    private val channelBySidLiveData = MutableLiveData<Channel>()

    /** True once the client has synchronized its channels. */
    val onClientSynchronizationChangedLiveData: LiveData<Boolean> get() = _onClientSynchronizationChangedLiveData
    /** True while connected. */
    val onConnectionStateChangedLiveData: LiveData<Boolean> get() = _onConnectionStateChangedLiveData
    val onChannelJoinedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelJoinedLiveData
    val onChannelAddedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelAddedLiveData
    val onChannelInvitedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelInvitedLiveData
    val onChannelUpdatedLiveData: LiveData<SingleEvent<ChannelUpdatedModel>> get() = _onChannelUpdatedLiveData
    val onChannelDeletedLiveData: LiveData<SingleEvent<Channel>> get() = _onChannelDeletedLiveData
    val onChannelSynchronizationChangedLiveData: LiveData<Channel> get() = _onChannelSynchronizationChangedLiveData
    val unconsumedChannelsListLiveData: LiveData<List<String>> get() = _unconsumedChannelsListLiveData

    private val chatClientListener = object : ChatClientListener {
        override fun onChannelJoined(channel: Channel) {
            _onChannelJoinedLiveData.value = SingleEvent(channel)
        }

        override fun onChannelInvited(channel: Channel) {
            _onChannelInvitedLiveData.value = SingleEvent(channel)
        }

        override fun onChannelAdded(channel: Channel) {
            _onChannelAddedLiveData.value = SingleEvent(channel)
        }

        override fun onChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
            if (reason == Channel.UpdateReason.LAST_MESSAGE) channelsWithNewMessage.add(channel.sid)
            _onChannelUpdatedLiveData.value = SingleEvent(ChannelUpdatedModel(channel, reason))
        }

        override fun onChannelDeleted(channel: Channel) {
            _onChannelDeletedLiveData.value = SingleEvent(channel)
        }

        override fun onChannelSynchronizationChange(channel: Channel) {
            _onChannelSynchronizationChangedLiveData.value = channel
        }

        override fun onClientSynchronization(status: ChatClient.SynchronizationStatus) {
            _onClientSynchronizationChangedLiveData.value = status == ChatClient.SynchronizationStatus.COMPLETED
        }

        override fun onConnectionStateChange(state: ChatClient.ConnectionState) {
            _onConnectionStateChangedLiveData.value = state == ChatClient.ConnectionState.CONNECTED
        }

        // A push for a channel while the chat is open: unread as well.
        override fun onNewMessageNotification(channelSid: String?, messageSid: String?, messageIndex: Long) {
            if (channelSid != null && channelSid !in unconsumedChannels) {
                unconsumedChannels.add(channelSid)
                getUnconsumedChannelsList()
            }
        }
    }

    init {
        blackBoxChatClient.addChatClientListener(chatClientListener)
        blackBoxChatClient.createChatClient()
    }

    /** Loads the unread channels from the pref. */
    fun setUnconsumedChannelsList() {
        unconsumedChannels.clear()
        unconsumedChannels.addAll(unconsumedMessagesPref.getUnconsumedChannelSids())
    }

    fun saveUnconsumedChannelsList() = unconsumedMessagesPref.saveUnconsumedChannelSids(unconsumedChannels.toList())

    fun getUnconsumedChannelsList() {
        _unconsumedChannelsListLiveData.value = unconsumedChannels.toList()
    }

    /**
     * Marks the channel unread when a new message made its update; other updates (attributes,
     * status) leave it as it is.
     */
    fun addUnconsumedChannel(channel: Channel) {
        if (channelsWithNewMessage.remove(channel.sid) && channel.sid !in unconsumedChannels) {
            unconsumedChannels.add(channel.sid)
        }
    }

    /** The channel's messages are being read. */
    fun removeConsumedChannel(channel: Channel) {
        channelsWithNewMessage.remove(channel.sid)
        if (unconsumedChannels.remove(channel.sid)) getUnconsumedChannelsList()
    }

    /** Looks the channel up once the client is ready; an unknown SID gives nothing. */
    fun getChannelBySid(sid: String?) {
        sid ?: return
        blackBoxChatClient.createChatClient {
            blackBoxChatClient.getChannelBySid(sid)?.let { channelBySidLiveData.value = it }
        }
    }

    fun getChannelBySidLiveData(): LiveData<Channel> = channelBySidLiveData

    fun removeChatClientListener() = blackBoxChatClient.removeChatClientListener(chatClientListener)

    override fun onCleared() {
        removeChatClientListener()
        super.onCleared()
    }
}
