/*
 * Log wrappers that use the reified type's simple class name as the tag and return Log's result.
 */
package com.briverix.theglorioussons.util

import android.util.Log

/**
 * Exception text is appended with no separator: message, else localizedMessage, else toString; a
 * null exception adds nothing.
 */
inline fun <reified T> logError(message: String = "", exception: Exception?): Int =
    Log.e(T::class.java.simpleName, message + (exception?.message ?: exception?.localizedMessage ?: exception?.toString() ?: ""))

inline fun <reified T> logError(message: String): Int =
    Log.e(T::class.java.simpleName, message)

inline fun <reified T> logDebug(message: String): Int =
    Log.d(T::class.java.simpleName, message)

inline fun <reified T> logInfo(message: String): Int =
    Log.i(T::class.java.simpleName, message)
