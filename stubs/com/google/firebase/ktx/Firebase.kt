// Stand-in for Firebase's Kotlin entry point (firebase-common-ktx): the object that the Firebase
// extensions (such as Firebase.functions) attach to. It carries nothing itself.
package com.google.firebase.ktx

object Firebase
