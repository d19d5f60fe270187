// Stand-in for Google Sign-In (play-services-auth), which needs Play services and a Google account
// on the device. The device here holds one Google account, Cara Lind <cara@fans.test>. The sign-in
// intent stands for the account picker: whoever answers it (a test or the start runner) returns
// RESULT_OK with that same intent as data to pick the account, or RESULT_CANCELED.
// getSignedInAccountFromIntent then gives the account, with an ID token (when requestIdToken was
// called) that names the account and that the FirebaseAuth stand-in accepts through
// GoogleAuthProvider.getCredential(idToken, null).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GoogleSignInOptions private constructor(internal val serverClientId: String?, internal val emailRequested: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var emailRequested = options.emailRequested

        fun requestIdToken(serverClientId: String): Builder {
            this.serverClientId = serverClientId
            return this
        }

        fun requestEmail(): Builder {
            emailRequested = true
            return this
        }

        fun build() = GoogleSignInOptions(serverClientId, emailRequested)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInAccount internal constructor(val idToken: String?)

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {

    /** The account picker's request: it lists the device's account and the options asked for. */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, GoogleSignIn.DEVICE_ACCOUNT_EMAIL)
            .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, GoogleSignIn.DEVICE_ACCOUNT_NAME)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
            .putExtra(GoogleSignIn.EXTRA_EMAIL_REQUESTED, options.emailRequested)

    /** The stand-in keeps no signed-in account between picks, so there is nothing to clear. */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal const val EXTRA_ACCOUNT_EMAIL = "accountEmail"
    internal const val EXTRA_ACCOUNT_NAME = "accountName"
    internal const val EXTRA_SERVER_CLIENT_ID = "serverClientId"
    internal const val EXTRA_EMAIL_REQUESTED = "emailRequested"
    internal const val DEVICE_ACCOUNT_EMAIL = "cara@fans.test"
    internal const val DEVICE_ACCOUNT_NAME = "Cara Lind"
    private const val SIGN_IN_FAILED = 12500

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** Already complete, as in Play services: the picker's answer holds everything needed. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_ACCOUNT_EMAIL)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_FAILED, "No account was picked.")))
        val idToken = data.getStringExtra(EXTRA_SERVER_CLIENT_ID)?.let { audience ->
            val claims = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", audience)
                .put("sub", subjectOf(email))
                .put("name", data.getStringExtra(EXTRA_ACCOUNT_NAME))
            if (data.getBooleanExtra(EXTRA_EMAIL_REQUESTED, false)) claims.put("email", email)
            "${encode(JSONObject().put("alg", "none").put("typ", "JWT"))}.${encode(claims)}."
        }
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }

    /** Google's numeric account id, made here from the address so it is the same on every sign-in. */
    private fun subjectOf(email: String) = (email.hashCode().toLong() and 0xffffffffL).toString()

    private fun encode(json: JSONObject) =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
