/*
 * Connects media controls to sessions under Robolectric. setCallback stores each session's
 * callback and handler in a shared map keyed by session token. Each transport control then finds
 * its controller's token there and posts the matching callback call to that handler. Tests must
 * list both shadows in @Config, and the map is cleared at reset.
 */
package com.fenrera.mediaplayer

import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowTransportControls

/**
 * Host glue: Android hands each transport control to the callback of the media session it
 * controls; Robolectric only records it. These two shadows deliver it as Android does.
 */
@Implements(MediaSession::class)
class DeliveringMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        // A null callback unregisters the session; without a handler, callbacks run on the main
        // looper.
        if (callback == null) callbacks.remove(session.sessionToken)
        else callbacks[session.sessionToken] = callback to (handler ?: Handler(Looper.getMainLooper()))
    }

    companion object {
        /**
         * Static, so it outlives each session; keyed by token, so any controller made from that
         * token reaches the callback.
         */
        val callbacks = HashMap<MediaSession.Token, Pair<MediaSession.Callback, Handler>>()

        @Resetter
        @JvmStatic
        fun resetCallbacks() {
            ShadowMediaSession.reset()
            callbacks.clear()
        }
    }
}

@Implements(MediaController.TransportControls::class)
class DeliveringTransportControls : ShadowTransportControls() {

    private fun deliver(action: MediaSession.Callback.() -> Unit) {
        // TransportControls is an inner class of MediaController; its this$0 field holds the
        // controller it belongs to.
        val controller = realTransportControls.javaClass.getDeclaredField("this$0")
            .apply { isAccessible = true }.get(realTransportControls) as MediaController
        // The call is posted rather than made directly, so the callback runs only when that looper
        // is idled. With no callback registered, the call is dropped.
        DeliveringMediaSession.callbacks[controller.sessionToken]?.let { (callback, handler) ->
            handler.post { callback.action() }
        }
    }

    @Implementation override fun play() = deliver { onPlay() }
    @Implementation override fun pause() = deliver { onPause() }
    @Implementation override fun stop() = deliver { onStop() }
    @Implementation override fun seekTo(pos: Long) = deliver { onSeekTo(pos) }
    @Implementation override fun skipToNext() = deliver { onSkipToNext() }
    @Implementation override fun skipToPrevious() = deliver { onSkipToPrevious() }
    @Implementation override fun playFromUri(uri: Uri, extras: Bundle) = deliver { onPlayFromUri(uri, extras) }
}
