/*
 * A channel as the platform reports it to the user whose auth key the request carries; every field
 * may be null when absent.
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class VideoStreamingChannelDetails(
    val live: Boolean?,
    @SerializedName("has_access") val hasAccess: Boolean?,
    @SerializedName("channel_serial") val channelSerial: String?,
    // Null while the channel is not live.
    @SerializedName("video_streaming_source") val videoStreamingSource: VideoStreamingSource?
)

/**
 * hls holds the channel's HLS stream source, if any.
 */
data class VideoStreamingSource(val hls: String?)
