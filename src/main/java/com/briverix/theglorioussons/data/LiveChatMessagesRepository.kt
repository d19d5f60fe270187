package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QueryDocumentSnapshot

/**
 * Keeps the messages of the live event chats in Firestore: one document per message in the
 * "live_chat" collection (the channel id that reports of live messages name), each holding the
 * name of its chat.
 */
class LiveChatMessagesRepository {

    private var messagesRegistration: ListenerRegistration? = null

    /**
     * Gives the chat's messages, oldest first, now and after every change, until [stopListening]
     * or the next call of this method. onResult gets null when the listener fails.
     */
    fun listenToMessages(chatName: String, onResult: (List<FirebaseMessageModel>?) -> Unit) {
        stopListening()
        messagesRegistration = FirebaseFirestore.getInstance().collection(LIVE_CHAT_COLLECTION)
            .whereEqualTo(CHAT, chatName)
            .orderBy(DATE)
            .addSnapshotListener { snapshot, exception ->
                if (exception != null || snapshot == null) {
                    onResult(null)
                } else {
                    onResult(snapshot.map { messageOf(it) })
                }
            }
    }

    fun stopListening() {
        messagesRegistration?.remove()
        messagesRegistration = null
    }

    /**
     * Stores the message in the chat under a new id. A message without a date is dated now.
     */
    fun sendMessage(
        chatName: String,
        message: FirebaseMessageModel,
        onSuccess: () -> Unit = {},
        onFailure: (Exception) -> Unit = {}
    ) {
        FirebaseFirestore.getInstance().collection(LIVE_CHAT_COLLECTION)
            .document()
            .set(
                hashMapOf(
                    CHAT to chatName,
                    AUTHOR to message.author,
                    USERNAME to message.username,
                    PHOTO to message.photo,
                    VERIFIED to message.isVerified,
                    BODY to message.body,
                    DATE to (message.date ?: System.currentTimeMillis())
                )
            )
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onFailure(it) }
    }

    private fun messageOf(document: QueryDocumentSnapshot) = FirebaseMessageModel(
        id = document.id,
        author = document.get(AUTHOR) as? String,
        username = document.get(USERNAME) as? String,
        photo = document.get(PHOTO) as? String,
        isVerified = document.get(VERIFIED) as? Boolean ?: false,
        body = document.get(BODY) as? String ?: "",
        date = document.get(DATE) as? Long
    )

    companion object {
        private const val LIVE_CHAT_COLLECTION = "live_chat"
        private const val CHAT = "chat"
        private const val AUTHOR = "author"
        private const val USERNAME = "username"
        private const val PHOTO = "photo"
        private const val VERIFIED = "verified"
        private const val BODY = "body"
        private const val DATE = "date"
    }
}
