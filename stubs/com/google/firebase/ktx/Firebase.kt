// Stand-in for Firebase's Kotlin entry point (firebase-common-ktx): the Firebase packages are not
// served here. The object that the stand-ins' extension properties (Firebase.functions, ...) hang on.
package com.google.firebase.ktx

object Firebase
