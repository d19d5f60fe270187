package com.briverix.theglorioussons.util.player

import com.briverix.theglorioussons.data.remote.service.VideoStreamingService
import com.briverix.theglorioussons.data.remote.streaming.VideoStreamingModule
import java.util.Locale

/**
 * The playback URL of a video on demand of the live-video platform for its user userId; built
 * here, nothing is fetched.
 */
fun getVideoOnDemand(videoId: Int, userId: Int): String =
    VideoStreamingModule.getVideoStreamingBaseUrl() +
        String.format(Locale.US, VideoStreamingService.VIDEO_ON_DEMAND_PATH, videoId, userId.toString())

/**
 * Milliseconds as a player timer: "m:ss", or "h:mm:ss" from one hour on. For example, 125500
 * gives "2:05".
 */
fun Int.milliSecondsToTimer(): String {
    val totalSeconds = this / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

/**
 * The same as [Int.milliSecondsToTimer], for the callers that pass the milliseconds.
 */
@JvmName("milliSecondsToTimerOf")
fun milliSecondsToTimer(milliSeconds: Int): String = milliSeconds.milliSecondsToTimer()
