package com.fenrera.mediaplayer.data

/**
 * Playback state that the notification is updated with.
 */
enum class PlaybackStatus {
    PLAYING,
    PAUSED,
    SKIP_TO_PREVIOUS,
    SKIP_TO_NEXT
}
