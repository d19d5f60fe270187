/*
 * Fetches the details of one streaming channel through VideoStreamingServiceHandler and reduces
 * the outcome to either the details or null plus an onFailure call. Each request first builds a
 * channel-specific VideoStreamingService from the channel id and auth key and installs it on the
 * handler. It then runs the handler call on the IO dispatcher and awaits the result.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelDetails
import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelResponse
import com.briverix.theglorioussons.data.remote.service.VideoStreamingService
import com.briverix.theglorioussons.data.remote.service.VideoStreamingServiceHandler
import com.briverix.theglorioussons.data.remote.streaming.VideoStreamingModule
import com.briverix.theglorioussons.util.networking.ApiOutcome

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

import retrofit2.Response

class VideoStreamingRepository(
    private val videoStreamingServiceHandler: VideoStreamingServiceHandler,
) {
    private lateinit var videoStreamingService: VideoStreamingService
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    suspend fun getVideoStreamingChannelDetails(
        channelId: Int,
        authKey: String,
        onFailure: (Int, String) -> Unit
    ): VideoStreamingChannelDetails? {
        // Must run before the request, since the handler uses whatever service was last set on it;
        // it rebuilds the service on every call.
        initVideoStreamingServiceIfNeeded(channelId, authKey)

        val response = getVideoStreamingChannelDetailsAsync(channelId).await()
        when (response) {
            is ApiOutcome.Success -> {
                val apiResponse = response.data
                val responseBody = apiResponse.body()
                // A successful HTTP response with an empty body is also reported through
                // onFailure, with the response's code and message.
                if (apiResponse.isSuccessful && responseBody != null) {
                    return responseBody.videoStreamingChannelDetails
                } else {
                    onFailure(apiResponse.code(), apiResponse.message())
                    return null
                }
            }
            is ApiOutcome.Failure -> {
                // Failures the handler wrapped as ApiOutcome.Failure carry their own code and
                // message.
                onFailure(response.errorCode, response.errorMessage)
                return null
            }
        }
        return null
    }

    private fun getVideoStreamingChannelDetailsAsync(
        channelId: Int,
    ): Deferred<ApiOutcome<Response<VideoStreamingChannelResponse>>> {
        // The request runs in this class's own scope on the IO dispatcher, so it belongs to that
        // scope's Job rather than to the caller's coroutine.
        return coroutineScope.async(Dispatchers.IO) {
            videoStreamingServiceHandler.getVideoStreamingChannelDetails(channelId)
        }
    }

    private fun initVideoStreamingServiceIfNeeded(channelId: Int, authKey: String) {
        videoStreamingService =
            VideoStreamingModule.provideVideoStreamingService(channelId.toString(), authKey)
        videoStreamingServiceHandler.setVideoStreamingService(videoStreamingService)
    }
}
