// Stand-in for Firebase Authentication's provider credentials (firebase-auth): a credential holds
// the provider id and the token that the Google sign-in or Facebook login stand-in gave; the
// FirebaseAuth stand-in reads from the token which user it names.
package com.google.firebase.auth

class AuthCredential internal constructor(val provider: String, internal val token: String)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    /** Only the ID token names the user here; an access token is used when no ID token is given. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(PROVIDER_ID, requireNotNull(idToken ?: accessToken) { "Must specify an idToken or an accessToken." })
}

object FacebookAuthProvider {
    const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(PROVIDER_ID, accessToken)
}
