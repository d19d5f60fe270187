package com.briverix.theglorioussons.data.remote.service

import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The live-video platform's API, relative to the base URL in R.string.video_streaming_base_url.
 * Channel requests carry the user's auth key in the [AUTH_KEY_HEADER] header; the login does not.
 */
interface VideoStreamingService {

    /** Signs in the platform user for a Firebase uid, creating it on first use, with a new auth key. */
    @FormUrlEncoded
    @POST("users/login")
    fun loginUser(@Field("uid") uid: String): Call<TikiUserResponse>

    /** The channel as seen by the user whose auth key the request carries. */
    @GET("channels/{channelId}")
    suspend fun getVideoStreamingChannelDetails(
        @Path("channelId") channelId: Int
    ): Response<VideoStreamingChannelResponse>

    companion object {
        const val AUTH_KEY_HEADER = "X-Auth-Key"

        /** Playback URL of a video on demand, after the base URL: video id, then the platform user id. */
        const val VIDEO_ON_DEMAND_PATH = "vod/%d.m3u8?user_id=%s"
    }
}
