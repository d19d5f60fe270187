package com.briverix.theglorioussons.ui.chat.conversation

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.data.GsonUtils
import com.briverix.theglorioussons.util.getFormattedTimeAndDate
import com.google.firebase.auth.FirebaseAuth
import com.twilio.chat.Channel

import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * One conversation: its messages (the last page, older pages on demand, new ones as they come),
 * sending, the header (name, verified mark, members of a group) and the menu's actions. The signed-in
 * user is the Firebase Auth uid, which is also the chat identity.
 */
class ConversationViewModel(
    private val profileRepository: ProfileRepository,
    private val reportsRepository: ReportsRepository,
    private val gsonUtils: GsonUtils
) : BaseViewModel(), KoinComponent {

    // Only making a group from here needs the client; the rest goes through the channel.
    private val blackBoxChatClient: BlackBoxChatClient by inject()

    private var channel: Channel? = null
    private var currentUserId: String? = null
    private var membersById = mapOf<String, MemberModel>()
    private val messages = mutableListOf<Message>()
    private var firstLoadedIndex: Long? = null

    private val _channelNameLiveData = MutableLiveData<String>()
    private val _messageSentLiveData = MutableLiveData<Message>()
    private val _messagesLiveData = MutableLiveData<MessagesModel>()
    private val _verifiedProfileLiveData = MutableLiveData<Boolean>()
    private val _membersCountLiveData = MutableLiveData<Int>()
    private val _shouldNavigateToPublicProfileLiveData = MutableLiveData<String?>()
    private val _shouldNavigateToGroupChatInfoLiveData = MutableLiveData<String?>()
    private val _isGroupChatLiveData = MutableLiveData<Boolean>()
    private val _isAdminLiveData = MutableLiveData<Boolean>()
    private val _onCloseScreenLiveData = MutableLiveData<Boolean>()
    private val _onChannelDeletedLiveData = MutableLiveData<Channel?>()

    val channelNameLiveData: LiveData<String> get() = _channelNameLiveData
    /** The user's own message, once sent. */
    val messageSentLiveData: LiveData<Message> get() = _messageSentLiveData
    /** Every loaded message; areLastMessages when the newest are among them. */
    val messagesLiveData: LiveData<MessagesModel> get() = _messagesLiveData
    val verifiedProfileLiveData: LiveData<Boolean> get() = _verifiedProfileLiveData
    /** Group chats only. */
    val membersCountLiveData: LiveData<Int> get() = _membersCountLiveData
    /** The other participant's id, then null once handled. */
    val shouldNavigateToPublicProfileLiveData: LiveData<String?> get() = _shouldNavigateToPublicProfileLiveData
    /** The group channel's SID, then null once handled. */
    val shouldNavigateToGroupChatInfoLiveData: LiveData<String?> get() = _shouldNavigateToGroupChatInfoLiveData
    val isGroupChatLiveData: LiveData<Boolean> get() = _isGroupChatLiveData
    val isAdminLiveData: LiveData<Boolean> get() = _isAdminLiveData
    val onCloseScreenLiveData: LiveData<Boolean> get() = _onCloseScreenLiveData
    /** The conversation's channel was destroyed or the user was removed from it. */
    val onChannelDeletedLiveData: LiveData<Channel?> get() = _onChannelDeletedLiveData

    private val conversationListener = ConversationListener().apply {
        onMessageAddedListener = { message ->
            // The user's own messages come through sendMessage.
            if (message.author != currentUserId) {
                messages.add(toMessageModel(message))
                _messagesLiveData.value = MessagesModel(messages.toList(), true)
            }
        }
        onMemberAddedListener = { onMembersChanged() }
        onMemberDeletedListener = { onMembersChanged() }
    }

    fun setChannelInfo(channel: Channel) {
        this.channel?.removeListener(conversationListener)
        this.channel = channel
        currentUserId = FirebaseAuth.getInstance().uid
        channel.addListener(conversationListener)
    }

    fun verifyIfIsGroupChat() {
        _isGroupChatLiveData.value = isGroupChat()
    }

    fun checkIfIsGroupAdmin() {
        _isAdminLiveData.value = channel?.createdBy != null && channel?.createdBy == currentUserId
    }

    /** Shows the header, then loads the members' profiles and the last page of messages. */
    fun onViewCreated() {
        postHeader()
        loadMembersThen { loadLastMessages() }
    }

    fun onResume() = postHeader()

    fun onDestroy() {
        channel?.removeListener(conversationListener)
    }

    /** The other members see the user typing. */
    fun afterTextChanged() {
        channel?.typing()
    }

    /**
     * A conversation opened from a profile or a new chat may not have the other participant in it
     * yet: whoever its attributes name and is not a member is added before the message goes out.
     */
    fun sendMessage(message: String, openedFromProfile: Boolean) {
        val channel = channel ?: return
        if (openedFromProfile) addMissingParticipants(channel) { send(channel, message) } else send(channel, message)
    }

    fun onMenuItemClicked(itemId: Int) {
        val channel = channel ?: return
        when (itemId) {
            R.id.viewProfile -> otherParticipantId()?.let {
                _shouldNavigateToPublicProfileLiveData.value = it
                _shouldNavigateToPublicProfileLiveData.value = null
            }
            R.id.groupInfo -> {
                _shouldNavigateToGroupChatInfoLiveData.value = channel.sid
                _shouldNavigateToGroupChatInfoLiveData.value = null
            }
        }
    }

    /**
     * Makes a group of this conversation's members with the given name, then closes the
     * conversation: the group shows in the channels list.
     */
    fun createGroupChat(groupName: String) {
        val channel = channel ?: return
        val userId = currentUserId ?: return
        val otherMembers = channel.members.membersList.map { it.identity }.filter { it != userId }
        blackBoxChatClient.channels?.channelBuilder()
            ?.withFriendlyName(groupName)
            ?.withUniqueName("$userId-${groupName.replace("\\s+".toRegex(), "")}-${System.currentTimeMillis()}")
            ?.withType(Channel.ChannelType.PRIVATE)
            ?.withAttributes(JSONObject().put(IS_GROUP_CHAT, IS_GROUP_CHAT))
            ?.build(ChatCallbackListener { group ->
                group.join(ChatStatusListener({
                    otherMembers.forEach { group.members.addByIdentity(it, ChatStatusListener()) }
                    _onCloseScreenLiveData.value = true
                }))
            })
    }

    /** The client synchronized again: messages may have come meanwhile. */
    fun handleOnClientSynchronization() = loadLastMessages()

    fun handleOnChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
        if (channel.sid != this.channel?.sid) return
        when {
            channel.status == Channel.ChannelStatus.NOT_PARTICIPATING -> _onChannelDeletedLiveData.value = channel
            reason == Channel.UpdateReason.ATTRIBUTES -> postHeader()
        }
    }

    fun onChannelDeleted(channel: Channel) {
        if (channel.sid == this.channel?.sid) _onChannelDeletedLiveData.value = channel
    }

    /** Loads the page before the first loaded message, if there is one. */
    fun getMessagesBeforeIndex() {
        val index = firstLoadedIndex ?: return
        if (index <= 0) return
        channel?.messages?.getMessagesBefore(index - 1, PAGE_SIZE, ChatCallbackListener { page ->
            if (page.isEmpty() || firstLoadedIndex != index) return@ChatCallbackListener
            firstLoadedIndex = page.first().messageIndex
            messages.addAll(0, page.map { toMessageModel(it) })
            _messagesLiveData.value = MessagesModel(messages.toList(), false)
        })
    }

    fun reportMessage(message: Message) = reportsRepository.reportMessage(message) {
        Log.e(ConversationViewModel::class.java.simpleName, "Report failed: $it")
    }

    override fun onCleared() {
        onDestroy()
        super.onCleared()
    }

    private fun send(channel: Channel, message: String) =
        channel.messages.sendMessage(com.twilio.chat.Message.options().withBody(message), ChatCallbackListener { sent ->
            val model = toMessageModel(sent)
            messages.add(model)
            _messageSentLiveData.value = model
        })

    private fun addMissingParticipants(channel: Channel, onDone: () -> Unit) {
        val memberIds = channel.members.membersList.map { it.identity }
        val missing = participantIds(channel).filter { it != currentUserId && it !in memberIds }
        if (missing.isEmpty()) return onDone()
        var pending = missing.size
        // A participant who could not be added does not keep the message back.
        val onAdded = { if (--pending == 0) onDone() }
        missing.forEach { channel.members.addByIdentity(it, ChatStatusListener({ onAdded() }, { onAdded() })) }
    }

    private fun loadLastMessages() {
        channel?.messages?.getLastMessages(PAGE_SIZE, ChatCallbackListener { page ->
            firstLoadedIndex = page.firstOrNull()?.messageIndex
            messages.clear()
            messages.addAll(page.map { toMessageModel(it) })
            _messagesLiveData.value = MessagesModel(messages.toList(), true)
        })
    }

    private fun loadMembersThen(onLoaded: () -> Unit) {
        val identities = channel?.members?.membersList?.map { it.identity }.orEmpty()
        if (identities.isEmpty()) return onLoaded()
        profileRepository.getUsernameAndProfilePicture(identities) { members ->
            membersById = members.filter { it.id != null }.associateBy { it.id!! }
            onLoaded()
        }
    }

    private fun onMembersChanged() {
        postHeader()
        loadMembersThen {}
    }

    private fun postHeader() {
        val channel = channel ?: return
        if (isGroupChat()) {
            _channelNameLiveData.value = channel.friendlyName ?: ""
            _verifiedProfileLiveData.value = false
            _membersCountLiveData.value = channel.members.membersList.size
        } else {
            val other = otherParticipantAttributes()
            val name = other.entries.firstOrNull { it.key.endsWith(NAME_SUFFIX) }?.value
            _channelNameLiveData.value = name ?: channel.friendlyName ?: ""
            _verifiedProfileLiveData.value = other.keys.any { it.endsWith(VERIFIED_SUFFIX) }
        }
    }

    private fun isGroupChat() = channel?.attributes?.has(IS_GROUP_CHAT) == true

    /** The attributes of the participants other than the user, e.g. "<id>-name" to "Ben". */
    private fun otherParticipantAttributes(): Map<String, String> {
        val attributes = channel?.attributes ?: return mapOf()
        var other = mapOf<String, String>()
        gsonUtils.getChannelAttributes(attributes, currentUserId ?: "") { other = it }
        return other
    }

    private fun otherParticipantId(): String? =
        otherParticipantAttributes().keys.firstOrNull { it.endsWith(NAME_SUFFIX) }?.removeSuffix(NAME_SUFFIX)

    private fun participantIds(channel: Channel): List<String> =
        channel.attributes.keys().asSequence().filter { it.endsWith(NAME_SUFFIX) }.map { it.removeSuffix(NAME_SUFFIX) }.toList()

    private fun toMessageModel(message: com.twilio.chat.Message): TwilioMessageModel {
        val author = membersById[message.author]
        return TwilioMessageModel(
            sid = message.sid,
            channel = message.channelSid,
            author = message.author,
            username = author?.name,
            image = author?.photoPath,
            message = message.messageBody,
            date = message.dateCreatedAsDate.getFormattedTimeAndDate(),
            isMyMessage = message.author == currentUserId
        )
    }

    companion object {
        /** Messages read at a time; the screen asks for the page before when scrolled near its top. */
        private const val PAGE_SIZE = 100
        private const val IS_GROUP_CHAT = "isGroupChat"
        private const val NAME_SUFFIX = "-name"
        private const val VERIFIED_SUFFIX = "-verified"
    }
}
