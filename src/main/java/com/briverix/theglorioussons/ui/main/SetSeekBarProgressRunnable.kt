/*
 * Refreshes the player's progress UI once from the view model's current position. It updates the
 * player view's seek bar and elapsed text, the remaining-time text, and the seek bar in the
 * controls layout. It does nothing while casting or when the position is null.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.util.player.milliSecondsToTimer

internal class SetSeekBarProgressRunnable(
    private val activity: MainActivity,
    private val duration: Int
) : Runnable {
    override fun run() {
        // While a cast session is connected, local progress is not shown.
        if (activity.isCastConnected) {
            return
        }

        // The player position is in milliseconds, the seek bars work in seconds
        activity.mediaPlayerViewModel.mediaPlayerCurrentPosition?.let { position ->
            activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                .setMediaPlayerSeekBarProgress(position / 1000)
            activity.findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                .setMediaPlayerProgress(milliSecondsToTimer(position))
            // The remaining time is duration minus position. For example, duration 180000 and
            // position 60000 give a 120000 ms timer, and both seek bars are set to 60. Integer
            // division truncates, so 59999 gives 59.
            activity.findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerTimerTextView).text = activity.getString(
                R.string.media_player_bw_duration,
                milliSecondsToTimer(duration - position)
            )
            activity.findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress =
                position / 1000
        }
    }
}
