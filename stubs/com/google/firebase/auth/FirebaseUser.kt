// Stand-in for Firebase Authentication's user (firebase-auth): the signed-in account of the
// FirebaseAuth stand-in. No e-mail leaves this machine: sendEmailVerification succeeds for a user
// with an e-mail address and fails for one without.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.onMain

class FirebaseUser internal constructor(val uid: String, val displayName: String?, val email: String?) {

    fun sendEmailVerification(): Task<Void> = onMain {
        email ?: throw FirebaseAuthException("ERROR_MISSING_EMAIL", "This user has no email address.")
        null
    }
}
