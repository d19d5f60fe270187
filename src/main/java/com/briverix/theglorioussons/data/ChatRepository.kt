package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.remote.response.TwilioBindingResponse
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.chat.service.TwilioBinding

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Push bindings with the chat service: a binding sends the chat's new-message pushes for the
 * identity to the device's FCM token (the binding's address).
 */
class ChatRepository(private val blackBoxChatClient: BlackBoxChatClient) {

    /**
     * Registers the binding's address through the signed-in user's chat client; must be called on
     * the main thread. Keeps the binding's endpoint, or names a new one for a first binding. Null
     * when the identity is not the connected user's or the registration fails.
     */
    suspend fun createTwilioBinding(twilioBinding: TwilioBinding): TwilioBindingResponse? = suspendCoroutine { continuation ->
        blackBoxChatClient.createChatClient { chatClient ->
            if (chatClient == null || chatClient.myIdentity != twilioBinding.identity) {
                continuation.resume(null)
            } else {
                chatClient.registerFCMToken(twilioBinding.address, ChatStatusListener(
                    { continuation.resume(TwilioBindingResponse(twilioBinding.endpoint.ifEmpty { UUID.randomUUID().toString() })) },
                    { continuation.resume(null) }
                ))
            }
        }
    }
}
