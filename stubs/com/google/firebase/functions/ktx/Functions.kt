// Stand-in for Cloud Functions for Firebase's Kotlin extensions (firebase-functions-ktx): the
// Firebase packages are not served here. Gives the in-process FirebaseFunctions stand-in.
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.instance
