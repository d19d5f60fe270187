package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.LiveEventDataModel
import com.briverix.theglorioussons.data.model.LiveEventModel
import com.briverix.theglorioussons.ui.main.LiveEventChatOnlyModel
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The live events: the paid events of Firestore, each streamed on its channel of the live-video
 * platform, and the chats that go with them.
 */
class LiveEventRepository {

    /**
     * Set by each fetch and handed on with the chat of an event.
     */
    private var isBetaUser = false

    /**
     * onResult gets null when the query fails. Otherwise it gets every event that has a name, a
     * start date and a channel id; an event missing any of them is left out.
     */
    fun fetchLiveEvents(isBetaUser: Boolean, onResult: (LiveEventDataModel?) -> Unit) {
        this.isBetaUser = isBetaUser
        FirebaseFirestore.getInstance().collection(COLLECTION_PAID_EVENTS)
            .get()
            .addOnSuccessListener { snapshot ->
                onResult(LiveEventDataModel(snapshot.mapNotNull { liveEventOf(it) }))
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    /**
     * The event that is on now or next: the earliest one starting today or later. An event that
     * started earlier today still counts, since its stream may still run. Null when every event is
     * from an earlier day.
     */
    fun getCurrentLiveEvent(liveEventData: LiveEventDataModel): LiveEventModel? {
        val startOfToday = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis / 1000
        return liveEventData.liveEventList
            ?.filter { it.streamingStartTimeUnix >= startOfToday }
            ?.minByOrNull { it.streamingStartTimeUnix }
    }

    /**
     * The chat of a VIP ticket before the stream starts.
     */
    fun getVipPrivateChat(authKey: String, chatId: String?, onSuccess: (LiveEventChatOnlyModel) -> Unit) {
        getEventChat(chatId, onSuccess)
    }

    /**
     * The chat of a premium ticket before the stream starts.
     */
    fun getPaidPrivateChat(authKey: String, chatId: String?, onSuccess: (LiveEventChatOnlyModel) -> Unit) {
        getEventChat(chatId, onSuccess)
    }

    /**
     * The chat of a VIP ticket once access to the stream is granted.
     */
    fun getVipFreeChat(authKey: String, chatId: String?, onSuccess: (LiveEventChatOnlyModel) -> Unit) {
        getEventChat(chatId, onSuccess)
    }

    /**
     * The chat is named after its event, found by the chat id. authKey, the user's key on the
     * live-video platform, is not needed for that: the event chats are kept in Firestore. Nothing
     * is answered when the event is not found or the read fails.
     */
    private fun getEventChat(chatId: String?, onSuccess: (LiveEventChatOnlyModel) -> Unit) {
        if (chatId.isNullOrEmpty()) return
        FirebaseFirestore.getInstance().collection(COLLECTION_PAID_EVENTS)
            .document(chatId)
            .get()
            .addOnSuccessListener { event ->
                (event.get(NAME) as? String)?.let { name ->
                    onSuccess(LiveEventChatOnlyModel(name, isBetaUser))
                }
            }
    }

    private fun liveEventOf(event: DocumentSnapshot): LiveEventModel? {
        val name = event.get(NAME) as? String ?: return null
        val date = event.get(DATE) as? String ?: return null
        val channelId = event.get(TIKI_CHANNEL_ID) as? Long ?: return null
        val startTime = try {
            dateFormat().parse(date)
        } catch (e: ParseException) {
            null
        } ?: return null
        return LiveEventModel(
            eventName = name,
            eventDate = date,
            eventUrl = channelId.toString(),
            streamingStartTimeUnix = startTime.time / 1000,
            chatId = event.id
        )
    }

    /**
     * The stored dates are UTC, as their trailing Z says.
     */
    private fun dateFormat() = SimpleDateFormat(DATE_PATTERN, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    companion object {
        private const val COLLECTION_PAID_EVENTS = "paid_events"
        private const val NAME = "name"
        private const val DATE = "date"
        private const val TIKI_CHANNEL_ID = "tikiChannelId"
        private const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    }
}
