// Stand-in for Firebase Instance ID (firebase-iid), whose tokens come from Google's servers. The
// token is made once per install and kept in the application's SharedPreferences, so it stays the
// same until the app's data is cleared. The task completes on the main looper.
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.onMain
import java.security.SecureRandom

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult>
        get() = onMain {
            val token = storedOrNewToken()
            object : InstanceIdResult {
                override val token = token
            }
        }

    private fun storedOrNewToken(): String {
        val preferences = ActivityThread.currentApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.getString(KEY_TOKEN, null)?.let { return it }
        val token = "${randomPart(ID_BYTES)}:${randomPart(TOKEN_BYTES)}"
        preferences.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    private fun randomPart(bytes: Int): String {
        val data = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        private const val PREFERENCES = "com.google.firebase.iid.stand-in"
        private const val KEY_TOKEN = "token"
        private const val ID_BYTES = 8
        private const val TOKEN_BYTES = 105
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
