package com.fenrera.mediaplayer.util

/**
 * Utility helper class for media_player library holding the constants used in either internal or
 * exposed functionalities
 */
object MediaPlayerConstants {
    /**
     * Intent action strings carry the package prefix, so they do not collide with actions from
     * other apps.
     */
    object MediaPlayerActions {
        /**
         * Action to play a specific media file - should pass specific information like
         * `media_file_url`, `playlist_position_extra`, etc.,
         */
        const val ACTION_PLAY_SPECIFIC = "com.fenrera.mediaplayer.ACTION_PLAY_SPECIFIC"
        /** Represents action as `PLAY` for Media Player operations */
        const val ACTION_PLAY = "com.fenrera.mediaplayer.ACTION_PLAY"
        /** Represents action as `PAUSE` for Media Player operations */
        const val ACTION_PAUSE = "com.fenrera.mediaplayer.ACTION_PAUSE"
        /**
         * Represents action as `Seek Bar Change` for Media Player operations
         *
         * Should contain [MediaPlayerExtras.SEEK_PROGRESS_EXTRA] for the progress in ms and
         * [MediaPlayerExtras.IS_FROM_SEEK_BAR_EXTRA] for knowing if the action is from seek
         * bar or not
         */
        const val ACTION_SEEK = "com.fenrera.mediaplayer.ACTION_SEEK"

        /** Represents action as `Next Track` for Media Player operations */
        const val ACTION_NEXT = "com.fenrera.mediaplayer.ACTION_NEXT"

        /** Represents action as `Previous Track` for Media Player operations */
        const val ACTION_PREVIOUS = "com.fenrera.mediaplayer.ACTION_PREVIOUS"

        /** Represents action as `Stop Player` for Media Player operations */
        const val ACTION_STOP = "com.fenrera.mediaplayer.ACTION_STOP"
    }

    /**
     * Intent extra keys. PLAYLIST_POSITION_EXTRA is also the Bundle key passed to playFromUri and
     * read in onPlayFromUri.
     */
    object MediaPlayerExtras {
        /** Variable key holding URL for the current media file */
        const val MEDIA_FILE_URL_EXTRA = "MEDIA_FILE_URL"

        /** Variable key holding the media file name */
        const val MEDIA_FILE_NAME_EXTRA = "MEDIA_FILE_NAME"

        /** Variable key holding Current media file details */
        const val EXTRA_CURRENT_MEDIA = "EXTRA_CURRENT_MEDIA"

        /** Variable key holding the seek progress in ms */
        const val SEEK_PROGRESS_EXTRA = "SEEK_PROGRESS"

        /** Boolean variable that represents whether the action to be performed was from seek bar or not */
        const val IS_FROM_SEEK_BAR_EXTRA = "IS_FROM_SEEK_BAR_EXTRA"

        /** To capture if Activity is being opened from some notification or not */
        const val OPENED_FROM_NOTIFICATION_EXTRA = "OPENED_FROM_NOTIFICATION_EXTRA"

        /** Variable key holding playlist position [Int] to play from specific track from list */
        const val PLAYLIST_POSITION_EXTRA = "PLAYLIST_POSITION_EXTRA"

        /** Notification icon ID extra */
        const val NOTIFICATION_ICON_ID_EXTRA = "NOTIFICATION_ICON_ID_EXTRA"

        /** String extra to which Activity should be opened for the needy app when notification clicked */
        const val ACTIVITY_TO_START_EXTRA = "ACTIVITY_TO_START_EXTRA"
    }

    /**
     * 1000 ms gives one progress update per second.
     */
    object MediaPlayerControls {
        /** Delay to notify playback progress in milliseconds */
        const val SEEK_BAR_ONE_SECOND_DELAY_MS: Int = 1000
    }

    internal object Common {
        /** Empty String value for validations */
        const val EMPTY_STRING = ""
    }
}
