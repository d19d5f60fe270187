package com.briverix.theglorioussons.data.remote.service

import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelResponse
import com.briverix.theglorioussons.util.networking.ApiOutcome
import retrofit2.Response
import java.io.IOException

/**
 * Calls the live-video platform through the service last set, one built for the user's auth key.
 */
class VideoStreamingServiceHandler {

    private lateinit var videoStreamingService: VideoStreamingService

    fun setVideoStreamingService(videoStreamingService: VideoStreamingService) {
        this.videoStreamingService = videoStreamingService
    }

    /**
     * Any HTTP answer is a Success holding the response, whatever its status; a call that gets no
     * answer (an IOException) is a Failure with [NETWORK_ERROR_CODE].
     */
    suspend fun getVideoStreamingChannelDetails(channelId: Int): ApiOutcome<Response<VideoStreamingChannelResponse>> =
        try {
            ApiOutcome.Success(videoStreamingService.getVideoStreamingChannelDetails(channelId))
        } catch (e: IOException) {
            ApiOutcome.Failure(NETWORK_ERROR_CODE, e.message ?: e.javaClass.simpleName)
        }

    companion object {
        /** Not an HTTP status: the call got no answer. */
        const val NETWORK_ERROR_CODE = -1
    }
}
