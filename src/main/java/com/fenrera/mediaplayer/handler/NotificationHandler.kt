/*
 * Builds the playback notification and posts it under one fixed id, either through the
 * startForeground lambda or as a plain notification. initNotificationInfo sets the icon and
 * request code, and on Android O and later creates the channel that every build posts to. The last
 * built notification is kept, so the status overload can flip its ongoing flag and repost it
 * without a new RemoteViews. removeNotification drops it and cancels the posted one.
 */
package com.fenrera.mediaplayer.handler

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.fenrera.mediaplayer.data.PlaybackStatus
import com.fenrera.mediaplayer.util.MediaPlayerConstants.MediaPlayerExtras.OPENED_FROM_NOTIFICATION_EXTRA

/**
 * Posts the playback notification built from the app's remote view. Its tap opens the activity
 * that updated it last, with [OPENED_FROM_NOTIFICATION_EXTRA] set.
 */
internal class NotificationHandler(
    private val context: Context,
    private val startForeground: (Notification) -> Unit
) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var iconId: Int = android.R.drawable.ic_media_play
    private var activityRequestCode: Int = -1
    private var notification: Notification? = null

    internal fun initNotificationInfo(iconId: Int, activityRequestCode: Int, importance: Int) {
        // -1 means keep the current icon, which defaults to the platform play icon.
        if (iconId != -1) this.iconId = iconId
        this.activityRequestCode = activityRequestCode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            )
        }
    }

    internal fun updateNotification(notificationView: RemoteViews, activity: Activity, shouldStartForeground: Boolean) {
        // Targets the caller's own activity class. SINGLE_TOP delivers the tap to an instance
        // already on top instead of stacking a new one.
        val intent = Intent(activity, activity::class.java)
            .putExtra(OPENED_FROM_NOTIFICATION_EXTRA, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // With the same request code, FLAG_UPDATE_CURRENT replaces the earlier pending intent's
        // extras instead of making another pending intent.
        val built = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconId)
            .setCustomContentView(notificationView)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(activity, activityRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            )
            .build()
        notification = built
        if (shouldStartForeground) startForeground(built) else notificationManager.notify(NOTIFICATION_ID, built)
    }

    /**
     * Reposts the last notification; it can be swiped away only while paused.
     */
    internal fun updateNotification(status: PlaybackStatus) {
        notification?.let {
            // The flags change on the stored object itself, so later reposts keep the last state.
            // With no stored notification, nothing is posted.
            if (status == PlaybackStatus.PAUSED) it.flags = it.flags and Notification.FLAG_ONGOING_EVENT.inv()
            else it.flags = it.flags or Notification.FLAG_ONGOING_EVENT
            notificationManager.notify(NOTIFICATION_ID, it)
        }
    }

    internal fun removeNotification() {
        notification = null
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private companion object {
        const val CHANNEL_ID = "media_player"
        const val CHANNEL_NAME = "Media player"
        const val NOTIFICATION_ID = 101
    }
}
