// Stand-in for the Facebook SDK's access token (facebook-core). The token string names the Facebook
// user (its middle part holds iss, sub, name and, with the email permission, email), so the
// FirebaseAuth stand-in can sign that user in through FacebookAuthProvider.getCredential(token).
// The current token belongs to the running Application, as the SDK keeps it in the app's storage.
package com.facebook

import android.app.ActivityThread
import android.app.Application

class AccessToken internal constructor(val token: String, val userId: String) {

    companion object {
        private var current: AccessToken? = null
        private var currentApp: Application? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current?.takeIf { currentApp === ActivityThread.currentApplication() }

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
            currentApp = ActivityThread.currentApplication()
        }
    }
}
