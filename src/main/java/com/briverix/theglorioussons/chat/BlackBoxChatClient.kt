package com.briverix.theglorioussons.chat

import android.content.Context
import android.util.Log

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.google.firebase.auth.FirebaseAuth
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener
import com.twilio.chat.Channels
import com.twilio.chat.ErrorInfo

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

/**
 * The app's one connection to the chat service, made for the signed-in user: the Firebase Auth uid
 * is the chat identity. It keeps the channels the user has joined or is invited to, by SID, from
 * the client's events, and passes every event on to the listeners added here. Calls and events run
 * on the main thread.
 */
class BlackBoxChatClient(private val context: Context) {

    private var chatClient: ChatClient? = null
    private var connectingIdentity: String? = null
    private val onClientReadyCallbacks = mutableListOf<(ChatClient?) -> Unit>()
    private val channelsBySid = linkedMapOf<String, Channel>()
    private val chatClientListeners = CopyOnWriteArrayList<ChatClientListener>()
    private var fcmToken: String? = null

    /** Null until the client has connected. */
    val channels: Channels?
        get() = chatClient?.channels

    fun getChatClient(): ChatClient? = chatClient

    /**
     * Hands back the client of the signed-in user, connecting it first when there is none or it
     * belongs to another user. Null when nobody is signed in or the connection fails.
     */
    fun createChatClient(onClientReady: (ChatClient?) -> Unit = {}) {
        val identity = FirebaseAuth.getInstance().uid ?: return onClientReady(null)
        chatClient?.let { client ->
            if (client.myIdentity == identity) return onClientReady(client)
            unregisterFcmTokenAndShutdown()
        }
        onClientReadyCallbacks.add(onClientReady)
        if (connectingIdentity == identity) return
        connectingIdentity = identity
        ChatClient.create(context, identity, ChatClient.Properties.Builder().createProperties(),
            object : CallbackListener<ChatClient>() {
                override fun onSuccess(client: ChatClient) {
                    // A sign-out or another user's sign-in while connecting makes this client stale.
                    if (connectingIdentity != identity) return client.shutdown()
                    connectingIdentity = null
                    chatClient = client
                    client.setListener(clientListener)
                    client.channels.subscribedChannels.forEach { keepChannel(it) }
                    fcmToken?.let { client.registerFCMToken(it, ChatStatusListener()) }
                    notifyClientReady(client)
                }

                override fun onError(errorInfo: ErrorInfo) {
                    Log.e(BlackBoxChatClient::class.java.simpleName, "Chat client error: $errorInfo")
                    if (connectingIdentity == identity) connectingIdentity = null
                    notifyClientReady(null)
                }
            })
    }

    fun addChatClientListener(listener: ChatClientListener) {
        chatClientListeners.add(listener)
    }

    fun removeChatClientListener(listener: ChatClientListener) {
        chatClientListeners.remove(listener)
    }

    /** A channel the user has joined or is invited to; null for any other SID. */
    fun getChannelBySid(sid: String): Channel? =
        channelsBySid[sid] ?: chatClient?.channels?.subscribedChannels?.firstOrNull { it.sid == sid }?.also { keepChannel(it) }

    /** The device's push token: registered with the chat service now and at each new connection. */
    fun setFcmToken(token: String) {
        fcmToken = token
        chatClient?.registerFCMToken(token, ChatStatusListener())
    }

    /**
     * Writes the user's name, photo and verified mark into the attributes of the joined channels
     * that show them (one-to-one channels keep each participant's under "<id>-name", "<id>-photo"
     * and "<id>-verified").
     */
    fun updateChannelsDataForUser(profile: ProfileModel) {
        val id = profile.id ?: return
        chatClient?.channels?.subscribedChannels
            ?.filter { it.status == Channel.ChannelStatus.JOINED && it.attributes.has("$id-name") }
            ?.forEach { channel ->
                val attributes = channel.attributes
                attributes.put("$id-name", profile.name)
                attributes.put("$id-photo", profile.photoPath)
                if (profile.verified) attributes.put("$id-verified", "verified") else attributes.remove("$id-verified")
                channel.setAttributes(attributes, ChatStatusListener())
            }
    }

    /**
     * Stops pushes to this device for the user, then ends the connection. The next
     * createChatClient connects again, for whoever is signed in then.
     */
    fun unregisterFcmTokenAndShutdown() {
        connectingIdentity = null
        val client = chatClient ?: return
        chatClient = null
        channelsBySid.clear()
        client.removeListener()
        val token = fcmToken
        if (token == null) {
            client.shutdown()
        } else {
            client.unregisterFCMToken(token, ChatStatusListener({ client.shutdown() }, { client.shutdown() }))
        }
    }

    /**
     * The public channel every fan joins at sign-in, made by the first one to arrive. Hands it back
     * joined, or null when it cannot be reached.
     */
    fun createDefaultChannel(onDefaultChannel: (Channel?) -> Unit) = createChatClient { client ->
        val channels = client?.channels ?: return@createChatClient onDefaultChannel(null)
        channels.getChannel(DEFAULT_CHANNEL_UNIQUE_NAME, object : CallbackListener<Channel>() {
            override fun onSuccess(channel: Channel) = joinDefaultChannel(channel, onDefaultChannel)

            override fun onError(errorInfo: ErrorInfo) {
                if (errorInfo.code != CHANNEL_NOT_FOUND) return onDefaultChannel(null)
                buildDefaultChannel(channels, onDefaultChannel)
            }
        })
    }

    private fun buildDefaultChannel(channels: Channels, onDefaultChannel: (Channel?) -> Unit) =
        channels.channelBuilder()
            .withFriendlyName(context.getString(R.string.app_name))
            .withUniqueName(DEFAULT_CHANNEL_UNIQUE_NAME)
            .withType(Channel.ChannelType.PUBLIC)
            .withAttributes(JSONObject().put(IS_GROUP_CHAT, IS_GROUP_CHAT))
            .build(object : CallbackListener<Channel>() {
                override fun onSuccess(channel: Channel) = joinDefaultChannel(channel, onDefaultChannel)

                // Another fan made it meanwhile: the unique name is taken, so join theirs.
                override fun onError(errorInfo: ErrorInfo) =
                    channels.getChannel(DEFAULT_CHANNEL_UNIQUE_NAME, object : CallbackListener<Channel>() {
                        override fun onSuccess(channel: Channel) = joinDefaultChannel(channel, onDefaultChannel)

                        override fun onError(errorInfo: ErrorInfo) = onDefaultChannel(null)
                    })
            })

    private fun joinDefaultChannel(channel: Channel, onDefaultChannel: (Channel?) -> Unit) {
        if (channel.status == Channel.ChannelStatus.JOINED) return onDefaultChannel(channel)
        channel.join(ChatStatusListener({ onDefaultChannel(channel) }, { onDefaultChannel(null) }))
    }

    private fun notifyClientReady(client: ChatClient?) {
        val callbacks = onClientReadyCallbacks.toList()
        onClientReadyCallbacks.clear()
        callbacks.forEach { it(client) }
    }

    private fun keepChannel(channel: Channel) {
        if (channel.status == Channel.ChannelStatus.NOT_PARTICIPATING) channelsBySid.remove(channel.sid)
        else channelsBySid[channel.sid] = channel
    }

    private val clientListener = object : ChatClientListener {
        override fun onChannelJoined(channel: Channel) {
            keepChannel(channel)
            chatClientListeners.forEach { it.onChannelJoined(channel) }
        }

        override fun onChannelInvited(channel: Channel) {
            keepChannel(channel)
            chatClientListeners.forEach { it.onChannelInvited(channel) }
        }

        override fun onChannelAdded(channel: Channel) {
            keepChannel(channel)
            chatClientListeners.forEach { it.onChannelAdded(channel) }
        }

        override fun onChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
            keepChannel(channel)
            chatClientListeners.forEach { it.onChannelUpdated(channel, reason) }
        }

        override fun onChannelDeleted(channel: Channel) {
            channelsBySid.remove(channel.sid)
            chatClientListeners.forEach { it.onChannelDeleted(channel) }
        }

        override fun onChannelSynchronizationChange(channel: Channel) {
            keepChannel(channel)
            chatClientListeners.forEach { it.onChannelSynchronizationChange(channel) }
        }

        override fun onClientSynchronization(status: ChatClient.SynchronizationStatus) =
            chatClientListeners.forEach { it.onClientSynchronization(status) }

        override fun onConnectionStateChange(state: ChatClient.ConnectionState) =
            chatClientListeners.forEach { it.onConnectionStateChange(state) }

        override fun onNewMessageNotification(channelSid: String?, messageSid: String?, messageIndex: Long) =
            chatClientListeners.forEach { it.onNewMessageNotification(channelSid, messageSid, messageIndex) }
    }

    companion object {
        private const val DEFAULT_CHANNEL_UNIQUE_NAME = "fans"
        private const val IS_GROUP_CHAT = "isGroupChat"
        private const val CHANNEL_NOT_FOUND = 50300
    }
}
