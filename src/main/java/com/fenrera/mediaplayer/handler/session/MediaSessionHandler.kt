/*
 * Turns player action intents into calls on the session's own transport controls, and forwards the
 * session callbacks those calls trigger to the MediaSessionController. Each command therefore
 * passes from handleIncomingActions through transportControls and the session callback to the
 * controller. The session is activated and its callback set during construction, and release ends
 * it. The fromSeekBar flag is the only state handed from the intent side to the callback side.
 */
package com.fenrera.mediaplayer.handler.session

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_NEXT
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_PAUSE
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_PLAY
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_PLAY_SPECIFIC
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_PREVIOUS
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_SEEK
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerActions.ACTION_STOP
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerExtras.IS_FROM_SEEK_BAR_EXTRA
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerExtras.MEDIA_FILE_URL_EXTRA
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerExtras.PLAYLIST_POSITION_EXTRA
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerExtras.SEEK_PROGRESS_EXTRA

/**
 * Handler that controls the media session
 */
internal class MediaSessionHandler(context: Context, private val mediaSessionController: MediaSessionController) {

    /** If the action is from SeekBar or not */
    private var fromSeekBar = false

    /** MediaSessionCompat for handling Media Playback Controls */
    private val mediaSessionCompat: MediaSessionCompat = MediaSessionCompat(context, MEDIA_PLAYER)

    /** MediaNotification Controls receiver */
    private val transportControls: MediaControllerCompat.TransportControls = mediaSessionCompat.controller.transportControls

    /** Set active for the media session */
    init {
        // Activating the session and registering the callback here lets later transport control
        // calls from handleIncomingActions reach the controller without further setup.
        mediaSessionCompat.isActive = true
        setMediaSessionCallback()
    }

    /**
     * Release mediaSessionCompat object
     */
    internal fun release() {
        // Ends the session created in construction; nothing in this class creates a new one
        // afterwards.
        mediaSessionCompat.release()
    }

    /**
     * Control the media session with respective action of the given intent
     *
     * @param playbackAction the desired action that we should perform with media player
     *
     * @return null if a specific media was requested without a media file URL
     */
    internal fun handleIncomingActions(playbackAction: Intent): Unit? {
        // An intent with no action, or with an action not listed below, does nothing and returns
        // Unit.
        playbackAction.action?.let {
            when (it) {
                ACTION_PLAY -> transportControls.play()
                ACTION_PAUSE -> transportControls.pause()
                ACTION_SEEK -> {
                    // The flag is stored before seekTo because onSeekTo reads it. It keeps its
                    // value until the next seek intent. A missing progress extra seeks to 0. For
                    // example, progress 90000 becomes seekTo(90000L) and then onSeekTo(90000,
                    // flag).
                    fromSeekBar = playbackAction.getBooleanExtra(IS_FROM_SEEK_BAR_EXTRA, false)
                    transportControls.seekTo(playbackAction.getIntExtra(SEEK_PROGRESS_EXTRA, 0).toLong())
                }
                ACTION_NEXT -> transportControls.skipToNext()
                ACTION_PREVIOUS -> transportControls.skipToPrevious()
                ACTION_STOP -> transportControls.stop()
                ACTION_PLAY_SPECIFIC -> {
                    // Without a URL extra the let is skipped and null is returned, the only null
                    // result; otherwise the Unit from playFromUri is returned.
                    return playbackAction.getStringExtra(MEDIA_FILE_URL_EXTRA)?.let { mediaFileUrl ->
                        val position = playbackAction.getIntExtra(PLAYLIST_POSITION_EXTRA, 0)
                        // The playlist position, 0 when missing, travels in the Bundle and is read
                        // back under the same key in onPlayFromUri.
                        transportControls.playFromUri(Uri.parse(mediaFileUrl),
                                Bundle().apply { putInt(PLAYLIST_POSITION_EXTRA, position) })
                    }
                }
            }
        }
        return Unit
    }

    /**
     * Sets callbacks for media session MediaSessionCompat.Callback
     */
    private fun setMediaSessionCallback() {

        // Each override calls the superclass first and then forwards the event to
        // mediaSessionController, which does the playback work.
        mediaSessionCompat.setCallback(object : MediaSessionCompat.Callback() {

            override fun onPlay() {
                super.onPlay()
                mediaSessionController.onPlay()
            }

            override fun onPlayFromUri(uri: Uri, extras: Bundle) {
                super.onPlayFromUri(uri, extras)
                mediaSessionController.onPlayFromUri(uri, extras.getInt(PLAYLIST_POSITION_EXTRA))
            }

            override fun onPause() {
                super.onPause()
                mediaSessionController.onPause()
            }

            override fun onStop() {
                super.onStop()
                mediaSessionController.onStop()
            }

            override fun onSeekTo(pos: Long) {
                super.onSeekTo(pos)
                // The Long position is narrowed to Int. fromSeekBar holds whatever the last seek
                // intent stored, or false if none has come yet.
                mediaSessionController.onSeekTo(pos.toInt(), fromSeekBar)
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                mediaSessionController.onSkipToPrevious()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                mediaSessionController.onSkipToNext()
            }
        })
    }

    companion object {
        /**
         * Tag passed to the MediaSessionCompat constructor.
         */
        private const val MEDIA_PLAYER: String = "MEDIA_PLAYER"
    }
}
