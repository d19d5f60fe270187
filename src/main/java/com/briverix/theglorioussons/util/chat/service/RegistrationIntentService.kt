/*
 * Fetches the device's Firebase Cloud Messaging token on a background intent and registers it with
 * the chat server as a Twilio binding. The Firebase success listener passes the token to the chat
 * client, saves the signed-in user's uid as the identity and calls sendRegistrationToServer. That
 * method reads any endpoint saved earlier for the identity, builds a TwilioBinding and sends it
 * through the chat repository in a coroutine. It then stores the endpoint the server returns. The
 * companion constants name the preference files and keys.
 */
package com.briverix.theglorioussons.util.chat.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ChatRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import java.io.IOException

class RegistrationIntentService : IntentService(SERVICE_NAME) {

    /**
     * Koin resolves both dependencies lazily, on first use, which happens inside the Firebase
     * success listener.
     */
    private val blackBoxChatClient: BlackBoxChatClient by inject()
    private val chatRepository : ChatRepository by inject()

    override fun onHandleIntent(intent: Intent?) {
        Log.i(RegistrationIntentService::class.java.simpleName, "onHandleIntent")
        val sharedPreferences = applicationContext.getSharedPreferences(FCM_TOKEN_PREFERENCE, Context.MODE_PRIVATE)
        val identitySharedPreferences = applicationContext.getSharedPreferences(IDENTITY, Context.MODE_PRIVATE)
        // The catch only sees exceptions thrown while requesting the instance ID and attaching the
        // listener, because the token arrives later in the callback.
        try {
            FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener { instanceIdResult ->
                        Log.i(RegistrationIntentService::class.java.simpleName, "FCM Registration Token: " + instanceIdResult.token)
                        blackBoxChatClient.setFcmToken(instanceIdResult.token)
                        // A string template is used, so a signed-out user with a null uid gets the
                        // literal identity "null".
                        val identity = "${FirebaseAuth.getInstance().uid}"
                        identitySharedPreferences.edit().putString(IDENTITY, identity).apply()
                        sendRegistrationToServer(identity, instanceIdResult.token)
                    }
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply()
        } catch (e: Exception) {
            Log.e(RegistrationIntentService::class.java.simpleName, "Failed to complete token refresh: " + e)
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply()
        }

    }

    @Throws(IOException::class)
    private fun sendRegistrationToServer(identity: String, token: String) {
        val sharedPreferences = applicationContext.getSharedPreferences(ENDPOINT, Context.MODE_PRIVATE)
        // The endpoint key is ENDPOINT plus the identity, so each user keeps a separate value, and
        // an empty string is used when none is saved yet.
        val existingEndpoint = sharedPreferences.getString(ENDPOINT + identity, null)?: ""
        val twilioBinding = TwilioBinding(identity, existingEndpoint, token, "fcm",
                "devuser-android",
                "devuser")

        // Update binding on server
        val scope = CoroutineScope(Dispatchers.Default)
        // This scope is not tied to the service, so the coroutine can still run after
        // onHandleIntent returns.
        scope.launch {
            withContext(Dispatchers.Main) {
                val response = chatRepository.createTwilioBinding(twilioBinding)
                // If the response is null, null is written, which SharedPreferences treats as
                // removing the saved endpoint.
                sharedPreferences.edit().putString(ENDPOINT + twilioBinding.identity, response?.endpoint).apply()
            }
        }
    }

    companion object {
        private const val SERVICE_NAME = "RegistrationIntentService"
        private const val FCM_TOKEN_PREFERENCE = "FCM_TOKEN_PREFERENCE"
        private const val IDENTITY = "IDENTITY"
        private const val ENDPOINT = "ENDPOINT"
        private const val SENT_TOKEN_TO_SERVER = "sentTokenToServer"
    }

    init {
        Log.i(RegistrationIntentService::class.java.simpleName, "Started")
    }
}
