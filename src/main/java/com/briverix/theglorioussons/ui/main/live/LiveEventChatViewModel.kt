package com.briverix.theglorioussons.ui.main.live

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.analytics.Analytics
import com.briverix.theglorioussons.data.LiveChatMessagesRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.ReportsRepository
import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.firebase.auth.FirebaseAuth

/**
 * One live event chat: its messages as they come, sending as the signed-in user (named, pictured
 * and marked verified from the user's profile) and reporting a message.
 */
class LiveEventChatViewModel(
    private val profileRepository: ProfileRepository,
    private val reportsRepository: ReportsRepository,
    private val liveChatMessagesRepository: LiveChatMessagesRepository,
    private val analytics: Analytics
) : BaseViewModel() {

    private var chatName: String? = null
    private var profile: ProfileModel? = null
    private var isListening = false

    private val _messagesLiveData = MutableLiveData<List<FirebaseMessageModel>>()
    private val _messageSentLiveData = MutableLiveData<SingleEvent<Boolean>>()
    private val _messageReportedLiveData = MutableLiveData<SingleEvent<Boolean>>()

    /**
     * The chat's messages, oldest first.
     */
    val messagesLiveData: LiveData<List<FirebaseMessageModel>> get() = _messagesLiveData
    /**
     * true once the user's message is stored, false when sending failed.
     */
    val messageSentLiveData: LiveData<SingleEvent<Boolean>> get() = _messageSentLiveData
    val messageReportedLiveData: LiveData<SingleEvent<Boolean>> get() = _messageReportedLiveData

    /**
     * Opens the chat of that name: its messages start coming. Only the first call counts.
     */
    fun onInit(chatName: String) {
        if (this.chatName != null) return
        this.chatName = chatName
        profileRepository.getProfile(getRealm(), false) { profile = it }
        onStartListening()
    }

    fun onStartListening() {
        val chatName = chatName ?: return
        if (isListening) return
        isListening = true
        liveChatMessagesRepository.listenToMessages(chatName) { messages ->
            // A failed listener keeps the messages shown so far.
            messages?.let { _messagesLiveData.value = it }
        }
    }

    fun onStopListening() {
        if (!isListening) return
        isListening = false
        liveChatMessagesRepository.stopListening()
    }

    /**
     * A blank message is not sent.
     */
    fun sendMessage(body: String) {
        val chatName = chatName ?: return
        if (body.isBlank()) return
        val message = FirebaseMessageModel(
            author = FirebaseAuth.getInstance().uid,
            username = profile?.username ?: profile?.name,
            photo = profile?.photoPath,
            isVerified = profile?.verified ?: false,
            body = body.trim()
        )
        liveChatMessagesRepository.sendMessage(
            chatName,
            message,
            onSuccess = { _messageSentLiveData.value = SingleEvent(true) },
            onFailure = {
                Log.e(LiveEventChatViewModel::class.java.simpleName, "Sending failed: $it")
                _messageSentLiveData.value = SingleEvent(false)
            }
        )
    }

    fun reportMessage(message: FirebaseMessageModel) {
        reportsRepository.reportMessage(
            message,
            onSuccess = { _messageReportedLiveData.value = SingleEvent(true) },
            onFailure = { Log.e(LiveEventChatViewModel::class.java.simpleName, "Report failed: $it") }
        )
    }

    override fun onCleared() {
        onStopListening()
        super.onCleared()
    }
}
