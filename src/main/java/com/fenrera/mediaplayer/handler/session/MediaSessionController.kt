/*
 * Callbacks the session handler calls, one per transport command; onPlayFromUri carries the
 * playlist position along with the uri.
 */
package com.fenrera.mediaplayer.handler.session

import android.net.Uri

/**
 * Receives the transport controls that [MediaSessionHandler] dispatches.
 */
internal interface MediaSessionController {
    fun onPlay()
    fun onPlayFromUri(uri: Uri, playlistPosition: Int)
    fun onPause()
    fun onStop()
    fun onSeekTo(position: Int, fromSeekBar: Boolean)
    fun onSkipToPrevious()
    fun onSkipToNext()
}
