/*
 * The body of a channel request; Gson reads the details from "channel".
 */
package com.briverix.theglorioussons.data.remote.response

import com.google.gson.annotations.SerializedName

data class VideoStreamingChannelResponse(
    @SerializedName("channel") val videoStreamingChannelDetails: VideoStreamingChannelDetails?
)
