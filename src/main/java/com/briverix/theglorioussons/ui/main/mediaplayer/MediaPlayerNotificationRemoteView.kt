/*
 * Gives the player notification typed setters over RemoteViews, each bound to one fixed view id,
 * so callers set the title, status, play and skip buttons without knowing the ids. Each setter
 * only records an action, which takes effect when the notification is posted or updated with these
 * views.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.app.PendingIntent
import android.widget.RemoteViews
import com.briverix.theglorioussons.R

/**
 * The player notification's view over layout_media_player_notification, or over
 * layout_media_player_live_event_notification for a live event, which has no skip buttons: the
 * skip setters are for the first layout only.
 */
class MediaPlayerNotificationRemoteView(packageName: String, layoutId: Int) :
    RemoteViews(packageName, layoutId) {

    fun setMediaFileTitle(title: String) =
        setTextViewText(R.id.notificationTitleTextView, title)

    fun setStatus(status: String) =
        setTextViewText(R.id.notificationStatusTextView, status)

    fun setPlayButtonResource(drawableRes: Int) =
        setImageViewResource(R.id.notificationPlayButton, drawableRes)

    /**
     * The intent is sent when the play button is tapped, and the button's icon is set apart by
     * setPlayButtonResource.
     */
    fun setPlayButtonPendingIntent(pendingIntent: PendingIntent) =
        setOnClickPendingIntent(R.id.notificationPlayButton, pendingIntent)

    fun setSkipBwResource(drawableRes: Int) =
        setImageViewResource(R.id.notificationSkipBwButton, drawableRes)

    fun setSkipFwResource(drawableRes: Int) =
        setImageViewResource(R.id.notificationSkipFwButton, drawableRes)

    fun setSkipBwPendingIntent(pendingIntent: PendingIntent) =
        setOnClickPendingIntent(R.id.notificationSkipBwButton, pendingIntent)

    fun setSkipFwPendingIntent(pendingIntent: PendingIntent) =
        setOnClickPendingIntent(R.id.notificationSkipFwButton, pendingIntent)
}
