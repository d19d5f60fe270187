/*
 * Handles incoming push messages along two paths. If the data carries a non-blank screen value,
 * the message is a deep link: a notification is posted that opens the main or splash screen,
 * chosen by whether the app process is running and a user is signed in. Any other data message is
 * read as a chat payload. Its channel is recorded as unconsumed in preferences and a local
 * broadcast announces it. If the body has a "sender: text" form, the chat client gets the payload
 * and a custom chat notification that opens the splash screen is posted. Both paths use the same
 * notification id, so a newer notification replaces whichever one is showing.
 */
package com.briverix.theglorioussons.util.chat.service

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.chat.NotificationPayload

import java.util.Locale

import org.koin.android.ext.android.inject

class CloudMessagingService : FirebaseMessagingService() {

    /**
     * Koin resolves these dependencies on first access, not when the service is constructed.
     */
    private val blackBoxChatClient: BlackBoxChatClient by inject()
    private val unconsumedMessagesPref: ChatUnconsumedMessagesPref by inject()
    private val context: Context by inject()

    /**
     * The refreshed token is only logged here and is not forwarded anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(CloudMessagingService::class.java.simpleName, "onNewToken: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        Log.d(CloudMessagingService::class.java.simpleName, "onMessageReceived for FCM from: ${remoteMessage.from}")

        // A deep-link message posts its own notification inside checkDeepLinkData and then skips
        // the whole chat path below.
        val isDeepLink = checkDeepLinkData(remoteMessage)

        Log.d(CloudMessagingService::class.java.simpleName, "onMessageReceived isDeepLink: $isDeepLink")

        if (isDeepLink.not() && remoteMessage.data.isNotEmpty()) {

            Log.d(CloudMessagingService::class.java.simpleName, "Data Message Body: ${remoteMessage.data}")

            checkDeepLinkData(remoteMessage)

            val notificationPayload = NotificationPayload(remoteMessage.data)

            // The saved sids act as a set. A channel is added only once, and the broadcast fires
            // only when a channel first becomes unconsumed. A payload with no channel sid changes
            // nothing and sends no broadcast.
            val unconsumedMessages = unconsumedMessagesPref.getUnconsumedChannelSids().toMutableList()
            if (notificationPayload.channelSid != null && unconsumedMessages.contains(notificationPayload.channelSid).not()) {
                unconsumedMessages.add(notificationPayload.channelSid!!)
                unconsumedMessagesPref.saveUnconsumedChannelSids(unconsumedMessages.toList())
                val unreadIntent = Intent("Blackbox.ACTION_NEW_MESSAGE")
                unreadIntent.putExtra("EXTRA_CHANNEL_UPDATED", true)
                LocalBroadcastManager.getInstance(context).sendBroadcast(unreadIntent)
            }

            // The body is expected as "sender: text". For example, "Ann: hello" splits into "Ann"
            // and " hello", giving the title "New message from Ann" and the text "hello" once
            // removePrefix drops the leading space; "Ann:" gives an empty text.
            if (notificationPayload.body.isNotNullNorEmpty() && notificationPayload.body!!.split(":").size >= 2) {

                // The limit of 2 keeps later colons inside the text. For example, "Ann: at 10:30"
                // splits into "Ann" and " at 10:30".
                val splitBody = notificationPayload.body!!.split(":", limit = 2)

                // The payload reaches the chat client only if one is available. The local
                // notification below is posted either way.
                blackBoxChatClient.getChatClient()?.handleNotification(notificationPayload)

                // Only NEW_MESSAGE payloads get a title. For any other type, the title view is set
                // to null text.
                val title = when (notificationPayload.type) {
                    NotificationPayload.Type.NEW_MESSAGE -> {
                        String.format(NEW_MESSAGE_FROM, splitBody[0])
                    }
                    else -> {
                        null
                    }
                }

                // Tapping a chat notification goes through the splash screen, which receives the
                // channel sid under EXTRA_CHANNEL_SID.
                val intent = Intent(this, SplashActivity::class.java)

                intent.putExtra(EXTRA_CHANNEL_SID, notificationPayload.channelSid)
                // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, every chat
                // notification shares one pending intent whose extras are replaced by the latest
                // channel sid. FLAG_ONE_SHOT lets that intent fire only once.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    OPEN_CHAT_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                )

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val notificationBuilder = NotificationCompat.Builder(this, CHAT_NOTIFICATION_CHANNEL_ID)

                notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo)

                // A custom layout is used instead of the standard title and text, so both values
                // are written into its two text views.
                val notificationLayout = RemoteViews(packageName, R.layout.layout_chat_notification)

                notificationLayout.setTextViewText(R.id.newMessageTextView, title)
                notificationLayout.setTextViewText(R.id.messageTextView, splitBody[1].removePrefix(" "))

                notificationBuilder.setContent(notificationLayout)
                notificationBuilder.setAutoCancel(true)
                notificationBuilder.setContentIntent(pendingIntent)
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                //since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        CHAT_NOTIFICATION_CHANNEL_ID,
                        CHAT_NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    // Creating a channel whose id already exists does not add a duplicate, so this
                    // step can run on every message.
                    notificationManager.createNotificationChannel(channel)
                    notificationBuilder.setChannelId(CHAT_NOTIFICATION_CHANNEL_ID)
                }

                val notification = notificationBuilder.build()

                // This id is shared with deep-link notifications, so each notify replaces any
                // notification of either kind that is still showing.
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    /**
     * Returns true, after posting the deep-link notification, only when the screen entry exists
     * and is not blank. A missing, empty or whitespace-only value returns false and posts nothing.
     */
    private fun checkDeepLinkData(remoteMessage: RemoteMessage): Boolean {
        Log.d(CloudMessagingService::class.java.simpleName, "checkDeepLinkData isDeepLink")
        val isDeepLink = remoteMessage.data[SCREEN_DEEP_LINK]?.isNotEmpty()

        if (isDeepLink == true && remoteMessage.data[SCREEN_DEEP_LINK]?.isBlank() == false) {

            val isAppRunning = isAppInForeground(context)
            // When the app process is running, a signed-in user is sent straight to MainActivity.
            // In every other case SplashActivity is opened.
            val targetActivity = if (isAppRunning) {

                val isLoggedIn = FirebaseAuth.getInstance().currentUser != null

                if (isLoggedIn) MainActivity::class.java else SplashActivity::class.java
            } else {
                SplashActivity::class.java
            }

            val intent = Intent(this, targetActivity).apply {

                // A running app receives the parsed DeepLinkKeys value under DEEP_LINK_EXTRA,
                // while a cold start receives the raw string under EXTRA_DEEP_LINK_DATA. The
                // opened screen must therefore read the key that matches how it was launched.
                if (isAppRunning) {

                    putExtra(
                        "DEEP_LINK_EXTRA",
                        when (remoteMessage.data[SCREEN_DEEP_LINK]) {
                            DeepLinkHandler.DeepLinkKeys.PROFILE.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.PROFILE
                            }
                            DeepLinkHandler.DeepLinkKeys.NEWS.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.NEWS
                            }
                            DeepLinkHandler.DeepLinkKeys.MEDIA.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.MEDIA
                            }
                            DeepLinkHandler.DeepLinkKeys.SHOP.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.SHOP
                            }
                            DeepLinkHandler.DeepLinkKeys.REWARDS.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.REWARDS
                            }
                            DeepLinkHandler.DeepLinkKeys.PASSPORT.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.PASSPORT
                            }
                            DeepLinkHandler.DeepLinkKeys.LIVE.name.toLowerCase(Locale.getDefault()) -> {
                                DeepLinkHandler.DeepLinkKeys.LIVE
                            }
                            else -> {
                                null
                            }
                        }
                    )

                } else {
                    putExtra(EXTRA_DEEP_LINK_DATA, remoteMessage.data[SCREEN_DEEP_LINK])
                }
            }

            // A separate request code keeps this pending intent apart from the chat one, so one
            // cannot overwrite the other's extras.
            val pendingIntent = PendingIntent.getActivity(this, OPEN_SPLASH_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

            createDeepLinkNotification(remoteMessage, pendingIntent)

            return true
        }

        return false
    }

    /**
     * The title and body come from the message's notification part and may be null when the
     * message carries only data. The manager used to post the notification is returned.
     */
    private fun createDeepLinkNotification(remoteMessage: RemoteMessage, pendingIntent: PendingIntent)
            : NotificationManager? {

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
        notificationBuilder.setContentTitle(remoteMessage.notification?.title)
        notificationBuilder.setContentText(remoteMessage.notification?.body)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        //since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)

        }

        // This is set on every API level; below Oreo, NotificationCompat ignores the channel id.
        notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)

        val notification = notificationBuilder.build()

        notificationManager.notify(NOTIFICATION_ID, notification)

        return notificationManager
    }

    /**
     * Returns true when any running process is named after the package. Process importance is not
     * checked, so a process running in the background also counts.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = activityManager.runningAppProcesses
        if (runningProcesses != null) {
            for (processInfo in runningProcesses) {
                // the app's main process carries the application's package name
                if (processInfo.processName == context.packageName) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        private const val OPEN_CHAT_REQUEST_CODE = 100
        private const val OPEN_SPLASH_REQUEST_CODE = 101
        private const val NEW_MESSAGE_FROM = "New message from %s"
        private const val NOTIFICATION_ID = 0
        private const val CHAT_NOTIFICATION_CHANNEL_ID = "BlackBoxChat"
        private const val CHAT_NOTIFICATION_CHANNEL_NAME = "BlackBoxChat"
        private const val NOTIFICATION_CHANNEL_ID = "BlackBox"
        private const val NOTIFICATION_CHANNEL_NAME = "BlackBox"
        const val EXTRA_CHANNEL_SID = "C_SID"

        /**
         * SCREEN_DEEP_LINK is the data key read from incoming messages. The two extras keys are
         * public so that the launched activities can read the same names.
         */
        const val SCREEN_DEEP_LINK = "screen"
        const val EXTRA_DEEP_LINK_DATA = "EXTRA_DEEP_LINK_DATA"

    }
}
