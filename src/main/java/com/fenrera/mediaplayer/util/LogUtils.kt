/*
 * Log helpers that tag messages with T's simple class name; logDebug and logError log null as an
 * empty string.
 */
package com.fenrera.mediaplayer.util

import android.util.Log

inline fun <reified T> logDebug(message: String?) = Log.d(T::class.java.simpleName, message ?: "")

inline fun <reified T> logError(message: String?) = Log.e(T::class.java.simpleName, message ?: "")

inline fun <reified T> logInfo(message: String) = Log.i(T::class.java.simpleName, message)
