package com.briverix.theglorioussons.util.chat

import android.util.Log

import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener

/**
 * A Twilio StatusListener from lambdas, both optional: a single trailing lambda is the error
 * handler. Errors are logged either way.
 */
class ChatStatusListener(
    private val onDone: () -> Unit = {},
    private val onFailure: (ErrorInfo) -> Unit = {}
) : StatusListener() {

    override fun onSuccess() = onDone()

    override fun onError(errorInfo: ErrorInfo) {
        Log.e(ChatStatusListener::class.java.simpleName, "${errorInfo.status} ${errorInfo.code} ${errorInfo.message}")
        onFailure(errorInfo)
    }
}
