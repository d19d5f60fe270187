// Stand-in for Google Cast's media data classes (play-services-cast): a Cast receiver is a device
// with Play services, not available here. Plain value holders with the builders the app calls.
package com.google.android.gms.cast

import android.os.Bundle
import com.google.android.gms.common.images.WebImage

/**
 * Cast media values with no receiver behind them: MediaMetadata keeps its string fields in a
 * Bundle and its images in a list, and each Builder only stores what it is given until build()
 * copies it into the object, which nothing here sends or checks.
 */
class MediaMetadata(val mediaType: Int) {
    private val values = Bundle()
    val images = mutableListOf<WebImage>()

    fun putString(key: String, value: String) = values.putString(key, value)
    fun getString(key: String): String? = values.getString(key)
    fun addImage(image: WebImage) {
        images.add(image)
    }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
        const val KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST"
    }
}

class MediaInfo private constructor(val contentId: String, val streamType: Int, val contentType: String?, val metadata: MediaMetadata?) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_NONE
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null
        fun setStreamType(streamType: Int) = apply { this.streamType = streamType }
        fun setContentType(contentType: String) = apply { this.contentType = contentType }
        fun setMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean, val currentTime: Long) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        private var currentTime = 0L
        fun setMediaInfo(mediaInfo: MediaInfo) = apply { this.mediaInfo = mediaInfo }
        fun setAutoplay(autoplay: Boolean) = apply { this.autoplay = autoplay }
        fun setCurrentTime(currentTime: Long) = apply { this.currentTime = currentTime }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay, currentTime)
    }
}

class MediaSeekOptions private constructor(val position: Long) {
    class Builder {
        private var position = 0L
        fun setPosition(position: Long) = apply { this.position = position }
        fun build() = MediaSeekOptions(position)
    }
}

class LaunchOptions private constructor(val androidReceiverCompatible: Boolean) {
    class Builder {
        private var androidReceiverCompatible = false
        fun setAndroidReceiverCompatible(compatible: Boolean) = apply { androidReceiverCompatible = compatible }
        fun build() = LaunchOptions(androidReceiverCompatible)
    }
}
