// Stand-in for Firebase Authentication (firebase-auth), which signs users in against Google's
// servers. Here the accounts live in the process: the seed users of accounts.json (beside this
// file) and those that createUserWithEmailAndPassword or a first Google/Facebook sign-in add. A
// wrong password or an unknown e-mail fails the task; the signed-in user holds until signOut.
// State belongs to the running Application, so each new one (each Robolectric test) starts from the
// seed accounts. Tasks complete on the main looper.
package com.google.firebase.auth

import android.app.ActivityThread
import android.app.Application
import android.util.Base64
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.firebase.onMain
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.random.Random

interface AuthResult {
    val user: FirebaseUser?
}

class FirebaseAuth private constructor(private val app: Application?) {

    private class Account(val uid: String, val email: String?, val password: String?, val displayName: String?) {
        // provider id -> the provider's subject (user id) linked to this account
        val providers = mutableMapOf<String, String>()
    }

    private val accounts = loadSeedAccounts()

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = onMain {
        val account = accountWithEmail(email) ?: throw FirebaseAuthInvalidUserException(
            "ERROR_USER_NOT_FOUND",
            "There is no user record corresponding to this identifier. The user may have been deleted."
        )
        if (account.password == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."
            )
        }
        signIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = onMain {
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        if (password.length < MIN_PASSWORD_LENGTH) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least $MIN_PASSWORD_LENGTH characters ]"
            )
        }
        if (accountWithEmail(email) != null) {
            throw FirebaseAuthUserCollisionException(
                "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."
            )
        }
        val account = Account(newUid(), normalized(email), password, null)
        accounts.add(account)
        signIn(account)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = onMain {
        accountWithEmail(email) ?: throw FirebaseAuthInvalidUserException(
            "ERROR_USER_NOT_FOUND",
            "There is no user record corresponding to this identifier. The user may have been deleted."
        )
        null
    }

    /**
     * Signs in the user that the credential's token names (the Google and Facebook stand-ins give
     * tokens whose middle part holds iss, sub, email and name). The first sign-in creates the
     * account; Google, a trusted provider, also links an existing account with the same e-mail,
     * while Facebook collides with it, as Firebase does.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = onMain {
        val claims = claimsOf(credential) ?: throw FirebaseAuthInvalidCredentialsException(
            "ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."
        )
        val subject = claims.getString("sub")
        val email = claims.optString("email").ifEmpty { null }
        val account = accounts.firstOrNull { it.providers[credential.provider] == subject }
            ?: email?.let { accountWithEmail(it) }?.also {
                if (credential.provider != GoogleAuthProvider.PROVIDER_ID) {
                    throw FirebaseAuthUserCollisionException(
                        "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                        "An account already exists with the same email address but different sign-in credentials."
                    )
                }
            }
            ?: Account(newUid(), email?.let { normalized(it) }, null, claims.optString("name").ifEmpty { null })
                .also { accounts.add(it) }
        account.providers[credential.provider] = subject
        signIn(account)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(account.uid, account.displayName, account.email)
        currentUser = user
        return object : AuthResult {
            override val user = user
        }
    }

    private fun accountWithEmail(email: String) = accounts.firstOrNull { it.email == normalized(email) }

    private fun normalized(email: String) = email.trim().lowercase(Locale.ROOT)

    private fun newUid() = (1..UID_LENGTH).map { UID_CHARS[Random.nextInt(UID_CHARS.length)] }.joinToString("")

    private fun claimsOf(credential: AuthCredential): JSONObject? = try {
        val payload = credential.token.split('.')[1]
        val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        claims.takeIf { it.optString("iss") == ISSUERS[credential.provider] && it.optString("sub").isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    private fun loadSeedAccounts(): MutableList<Account> {
        val json = FirebaseAuth::class.java.getResourceAsStream("accounts.json")!!.bufferedReader().use { it.readText() }
        val list = JSONArray(json)
        return (0 until list.length()).map { list.getJSONObject(it) }.mapTo(mutableListOf()) {
            Account(it.getString("uid"), it.getString("email"), it.getString("password"), it.getString("displayName"))
        }
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6
        private const val UID_LENGTH = 28
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val ISSUERS = mapOf(
            GoogleAuthProvider.PROVIDER_ID to "https://accounts.google.com",
            FacebookAuthProvider.PROVIDER_ID to "https://www.facebook.com"
        )

        private var instance: FirebaseAuth? = null

        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = ActivityThread.currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instance = it }
        }
    }
}

