package com.briverix.theglorioussons.util.chat

import android.util.Log

import com.twilio.chat.CallbackListener
import com.twilio.chat.ErrorInfo

/**
 * A Twilio CallbackListener from a lambda: the result goes to onSuccess, and an error is only
 * logged.
 */
class ChatCallbackListener<T>(private val onResult: (T) -> Unit) : CallbackListener<T>() {

    override fun onSuccess(result: T) = onResult(result)

    override fun onError(errorInfo: ErrorInfo?) {
        Log.e(ChatCallbackListener::class.java.simpleName, "${errorInfo?.status} ${errorInfo?.code} ${errorInfo?.message}")
    }
}
