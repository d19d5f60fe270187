// Stand-in for Firebase Authentication's exceptions (firebase-auth): the errors the FirebaseAuth
// stand-in fails its tasks with, each with Firebase's error code and message.
package com.google.firebase.auth

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

/** A wrong password, a badly formatted e-mail, a weak password or an unreadable credential. */
class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** No account has this e-mail address. */
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

/** The e-mail address already belongs to another account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
