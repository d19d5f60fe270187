package com.briverix.theglorioussons.data.remote.streaming

import android.content.Context
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.remote.service.VideoStreamingService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Builds the live-video platform's API at the base URL of R.string.video_streaming_base_url. The
 * resource is read through the application Context that Koin holds (androidContext), so Koin must
 * be started before the first call.
 */
object VideoStreamingModule : KoinComponent {

    fun getVideoStreamingBaseUrl(): String = get<Context>().getString(R.string.video_streaming_base_url)

    /**
     * The API as seen by the user of authKey: every request carries the key in the
     * [VideoStreamingService.AUTH_KEY_HEADER] header. The channel is named per request, so
     * channelId does not change the service.
     */
    fun provideVideoStreamingService(channelId: String, authKey: String): VideoStreamingService =
        provideRetrofit(
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header(VideoStreamingService.AUTH_KEY_HEADER, authKey)
                            .build()
                    )
                }
                .build()
        ).create(VideoStreamingService::class.java)

    /**
     * The API for the login, which needs no auth key: the login gives one.
     */
    fun provideVideoStreamingLoginService(): VideoStreamingService =
        provideRetrofit(OkHttpClient()).create(VideoStreamingService::class.java)

    private fun provideRetrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(getVideoStreamingBaseUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
