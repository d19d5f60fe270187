package com.fenrera.mediaplayer.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Class that handles AudioFocus changes
 */
internal object AudioFocusManager {

    /** Audio Manager object to get the focus permission for the mediaPlayer to play audio */
    private var audioManager: AudioManager? = null

    /** Audio focus request that is used to ask for focus for the media player to operate */
    private var audioFocusRequest: AudioFocusRequest? = null

    /** Indicates the use case for playing audio depending on where the audio
     * is being played and by which app (Music, Game, etc.)
     * Helps the system to make audio routing and volume decisions. */
    val audioAttributes = AudioAttributes.Builder()
            // Since we are playing Music here.
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()

    /**
     * Returns the [AudioFocusRequest] for [Build.VERSION_CODES.O] and above versions.
     *
     * @param focusChangedListener the [AudioManager.OnAudioFocusChangeListener] for listener events
     *
     * @return the audio focus request
     */
    fun getAudioFocusRequest(focusChangedListener: AudioManager.OnAudioFocusChangeListener): AudioFocusRequest {
        // The request is cached until removeAudioFocus drops it. The listener passed when it is
        // built stays in it, and listeners passed until then are ignored.
        if (audioFocusRequest == null) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(focusChangedListener)
                    .setAudioAttributes(audioAttributes)
                    .build()
        }
        // Always non-null at this point, because the block above assigns it when it is missing.
        return audioFocusRequest!!
    }

    /**
     * Gets the [AudioManager.AUDIOFOCUS_GAIN] gain for media playback from
     * [AudioManager.OnAudioFocusChangeListener] through [AudioManager].
     *
     * @param focusChangedListener the object of [AudioManager.OnAudioFocusChangeListener] for
     * listening to the change events
     */
    internal fun requestAudioFocus(context: Context, focusChangedListener: AudioManager.OnAudioFocusChangeListener): Boolean {
        // Get the Audio Manager to obtain AudioFocus
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Initiate Audio Focus request
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above, the cached request is used so that removeAudioFocus can abandon the
            // same instance.
            audioManager?.requestAudioFocus(getAudioFocusRequest(focusChangedListener))
        } else {
            // Below O, focus is tied to the music stream and the listener instead of a request
            // object.
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(focusChangedListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN)
        } == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * <p>Abandon previous request that was given by [requestAudioFocus]</p>
     *
     * Granted/Failed have same value of 0 and 1 for respective keys in both __[Build.VERSION_CODES.O]_
     * _ and below versions__
     *
     * @param focusChangedListener the object from [AudioManager.OnAudioFocusChangeListener] that
     * should be abandoned from focus edits
     * @return true if request was granted or false if request failed
     */
    internal fun removeAudioFocus(focusChangedListener: AudioManager.OnAudioFocusChangeListener): Boolean {
        // If requestAudioFocus was never called, audioManager is null. The null result is not
        // equal to GRANTED, so this returns false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If no request was built yet, getAudioFocusRequest builds one here from the given
            // listener. The request is then dropped, so the next one is built with its caller's
            // listener.
            audioManager?.abandonAudioFocusRequest(getAudioFocusRequest(focusChangedListener))
                .also { audioFocusRequest = null }
        } else {
            // Below O, the same listener object given to requestAudioFocus must be passed for
            // focus to be abandoned.
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(focusChangedListener)
        } == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
}
