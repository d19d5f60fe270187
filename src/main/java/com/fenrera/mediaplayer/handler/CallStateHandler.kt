/*
 * Watches the telephony call state through one PhoneStateListener and calls back only when the
 * in-call flag flips. No callback arrives until startListeningToCallState runs, and
 * stopListeningToCallState unregisters that same listener instance.
 */
package com.fenrera.mediaplayer.handler

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Tells whether a phone call is ringing or going on, so playback can pause for it.
 */
internal class CallStateHandler(context: Context, private val onCallStateChanged: (Boolean) -> Unit) {

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * Last reported state. It starts false, so an idle report right after registering is swallowed
     * and only real changes reach the callback.
     */
    private var inCall = false

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // Ringing and off-hook both count as being in a call.
            val nowInCall = state != TelephonyManager.CALL_STATE_IDLE
            if (nowInCall != inCall) {
                inCall = nowInCall
                onCallStateChanged(nowInCall)
            }
        }
    }

    @Suppress("DEPRECATION")
    internal fun startListeningToCallState() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    @Suppress("DEPRECATION")
    internal fun stopListeningToCallState() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }
}
