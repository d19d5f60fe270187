// Stand-in for the Facebook SDK's login (facebook-login), which needs Facebook's app or web dialog.
// The Facebook user here is Dan Holt <dan@fans.test>. logInWithReadPermissions starts the login
// dialog's intent for result with Facebook's login request code; whoever answers it (a test or the
// start runner) returns RESULT_OK with that same intent as data to log in, or RESULT_CANCELED. The
// result comes back, as in the SDK, through the activity's onActivityResult and the
// CallbackManager to the registered FacebookCallback: onSuccess with an access token that names the
// user, onCancel, or onError (FacebookAuthorizationException when another user's token is still
// current). logOut clears the current token.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import org.json.JSONObject

class LoginManager private constructor() {

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).callbacks[LOGIN_REQUEST_CODE] = { resultCode, data ->
            onLoginResult(resultCode, data, callback)
        }
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        (callbackManager as CallbackManagerImpl).callbacks.remove(LOGIN_REQUEST_CODE)
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(ACTION_LOGIN)
            .putExtra(EXTRA_ACCOUNT_EMAIL, ACCOUNT_EMAIL)
            .putExtra(EXTRA_ACCOUNT_NAME, ACCOUNT_NAME)
            .putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    private fun onLoginResult(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel()
            return
        }
        val email = data?.getStringExtra(EXTRA_ACCOUNT_EMAIL)
        if (resultCode != Activity.RESULT_OK || email == null) {
            callback.onError(FacebookException("Unexpected call to LoginManager.onActivityResult"))
            return
        }
        // Facebook's numeric user id, made here from the address so it is the same on every login.
        val userId = (email.hashCode().toLong() and 0xffffffffL).toString()
        val current = AccessToken.getCurrentAccessToken()
        if (current != null && current.userId != userId) {
            callback.onError(FacebookAuthorizationException("User logged in as different Facebook user."))
            return
        }
        val claims = JSONObject()
            .put("iss", "https://www.facebook.com")
            .put("sub", userId)
            .put("name", data.getStringExtra(EXTRA_ACCOUNT_NAME))
        if (data.getStringArrayListExtra(EXTRA_PERMISSIONS)?.contains("email") == true) claims.put("email", email)
        val token = AccessToken("${encode(JSONObject().put("alg", "none"))}.${encode(claims)}.", userId)
        AccessToken.setCurrentAccessToken(token)
        callback.onSuccess(LoginResult(token))
    }

    private fun encode(json: JSONObject) =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /** Facebook's request code for the login (CallbackManagerImpl.RequestCodeOffset.Login). */
        const val LOGIN_REQUEST_CODE = 64206
        private const val ACTION_LOGIN = "com.facebook.login.LOGIN"
        private const val EXTRA_ACCOUNT_EMAIL = "accountEmail"
        private const val EXTRA_ACCOUNT_NAME = "accountName"
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val ACCOUNT_EMAIL = "dan@fans.test"
        private const val ACCOUNT_NAME = "Dan Holt"
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
