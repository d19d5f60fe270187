// Stand-in for Google Cast's media framework (play-services-cast-framework): no Cast device can be
// reached here, so no notification is ever built from these options.
package com.google.android.gms.cast.framework.media

class NotificationOptions

class CastMediaOptions private constructor(val notificationOptions: NotificationOptions?) {
    class Builder {
        private var notificationOptions: NotificationOptions? = null
        fun setNotificationOptions(options: NotificationOptions?) = apply { notificationOptions = options }
        fun build() = CastMediaOptions(notificationOptions)
    }
}
