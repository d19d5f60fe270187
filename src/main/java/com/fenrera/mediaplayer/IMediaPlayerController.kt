/*
 * Declares the playback and cast operations a controller offers: transport commands, seeking, and
 * the setup and lifecycle hooks for a cast handler tied to an activity and a route button.
 */
package com.fenrera.mediaplayer

import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaLoadRequestData

interface IMediaPlayerController {
    fun play()
    fun playSpecific(url: String, playlistPosition: Int)
    fun pause()
    fun stop()
    fun skipToPrevious()
    fun skipToNext()
    /**
     * fromSeekBar defaults to false, so callers outside a seek bar can leave it out.
     */
    fun seekToPosition(progress: Int, fromSeekBar: Boolean = false)
    fun initCastHandler(
        activity: AppCompatActivity,
        button: MediaRouteButton,
        onCastProgressChanged: (Int, Int) -> Unit,
        onCastConnected: (Boolean) -> Unit
    )
    fun onResumeCastListeners()
    fun onPauseCastListeners()
    fun onLoadCastMedia(request: MediaLoadRequestData)
}
