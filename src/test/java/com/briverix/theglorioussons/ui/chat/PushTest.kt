/*
 * Feeds pushes straight into CloudMessagingService.onMessageReceived, building each RemoteMessage
 * from a Bundle, and checks the notification shown, the stored unread channels, the main screen's
 * badge and where a tap on the notification leads. A chat push carries a message type, a channel
 * sid, an index and a body of sender, colon and text. A deep-link push carries a screen key along
 * with a notification title and body. The last test runs the RegistrationIntentService that login
 * starts and checks the preferences it writes and the token the chat service holds.
 */
package com.briverix.theglorioussons.ui.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.Screens.open
import com.briverix.theglorioussons.Screens.signInToMain
import com.briverix.theglorioussons.Screens.waitFor
import com.briverix.theglorioussons.Screens.phoneOf
import com.briverix.theglorioussons.oneToOneWith
import com.briverix.theglorioussons.say
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.profile.passbook.PassbookFragment
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.chat.service.CloudMessagingService
import com.briverix.theglorioussons.util.chat.service.RegistrationIntentService
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.twilio.chat.Channel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes as the system hands them to the app's messaging service, and the push registration at login. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @After
    fun tearDown() {
        stopKoin()
        LiveVideoServer.stop()
    }

    @Test
    fun chatPushNotifiesMarksTheChannelUnreadAndOpensItsConversationThroughLogin() {
        val main = signInToMain()
        // Ben writes first, so the channel and its message exist on the chat service before the
        // push names them.
        val channel = benWritesToAva("Made it to the show?")
        push(
            "twi_message_type" to "twilio.channel.new_message", "channel_sid" to channel.sid,
            "twi_body" to "Ben Reyes: Made it to the show?", "message_index" to "0"
        )
        val notification = shownNotification()
        // The notification uses a custom content view, so it is inflated into a FrameLayout to
        // read its texts.
        val content = notification.contentView.apply(app, FrameLayout(app))
        assertEquals(listOf("New message from Ben Reyes", "Made it to the show?"), content.texts())
        // The push alone stores the channel's sid as unconsumed, and the main screen shows the
        // new-message image.
        assertEquals(listOf(channel.sid), ChatUnconsumedMessagesPref(app).getUnconsumedChannelSids())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.newMessageImageView).visibility)
        // Other tabs hide the badge; Home shows it again while the channel stays unread.
        Screens.click(main, R.id.navigationItemEvents)
        assertEquals(View.GONE, main.findViewById<View>(R.id.newMessageImageView).visibility)
        Screens.click(main, R.id.navigationItemProfile)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.newMessageImageView).visibility)
        // With no text after the sender's colon, the heading shows alone.
        push(
            "twi_message_type" to "twilio.channel.new_message", "channel_sid" to channel.sid,
            "twi_body" to "Ben Reyes:", "message_index" to "1"
        )
        // A body ending at the colon leaves no message text, so only the heading shows.
        assertEquals(listOf("New message from Ben Reyes"), shownNotification().contentView.apply(app, FrameLayout(app)).texts())

        // A second fan's push replaces it; only its first colon ends the sender, and its tap leads to its own chat.
        val cara = phoneOf("fan-ava").oneToOneWith("fan-cara", "Cara Lindqvist")
        push(
            "twi_message_type" to "twilio.channel.new_message", "channel_sid" to cara.sid,
            "twi_body" to "Cara Lindqvist: Doors open at 7:30, bring ID", "message_index" to "0"
        )
        // single shows that the new notification replaced the earlier one instead of showing
        // beside it.
        val latest = shownNotification()
        assertEquals(listOf("New message from Cara Lindqvist", "Doors open at 7:30, bring ID"),
            latest.contentView.apply(app, FrameLayout(app)).texts())

        // The tap's intent goes through the splash screen and login, then Main, then ChatActivity
        // on Cara's channel.
        val splash = open(SplashActivity::class.java, shadowOf(latest.contentIntent).savedIntent)
        val login = next(splash, LoginActivity::class.java)
        val chat = next(next(login, MainActivity::class.java), ChatActivity::class.java)
        assertEquals("Cara Lindqvist", chat.findViewById<TextView>(R.id.chatToolbarTitle).text.toString())
    }

    @Test
    fun deepLinkPushOpensItsScreen() {
        signInToMain()
        push("screen" to "rewards", notification = "A new reward" to "Your rewards have grown")
        push("screen" to "passport", notification = "A new stamp" to "Your passport has a new stamp")
        // Two pushes leave one notification carrying the second push's title.
        val notification = shownNotification()
        assertEquals("A new stamp", notification.extras.getString(Notification.EXTRA_TITLE))

        // Main, opened with the passport intent, starts ProfileActivity, which shows the
        // PassbookFragment alone.
        val main = open(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val passport = next(main, ProfileActivity::class.java)
        assertTrue(passport.supportFragmentManager.fragments.single() is PassbookFragment)
    }

    @Test
    fun registrationAtLoginStoresTheTokenAndTheChatBinding() {
        signInToMain()
        // Signing in starts the registration service, and its recorded intent is used to run it by
        // hand.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RegistrationIntentService::class.java.name, intent.component?.className)
        Robolectric.buildService(RegistrationIntentService::class.java, intent).create().startCommand(0, 1)
        val endpoints = app.getSharedPreferences("ENDPOINT", Context.MODE_PRIVATE)
        // The endpoint is stored under ENDPOINT followed by the fan's identity, and the identity
        // is stored under IDENTITY.
        waitFor { endpoints.getString("ENDPOINTfan-ava", null) != null }
        assertEquals("fan-ava", app.getSharedPreferences("IDENTITY", Context.MODE_PRIVATE).getString("IDENTITY", null))

        // The chat service holds the device's token for Ava: it takes back only a token it holds.
        var token: String? = null
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }
        idle()
        var unregistered: Boolean? = null
        // The listener reports true only on success, so true means the chat service held this
        // token for Ava and let it go.
        phoneOf("fan-ava").unregisterFCMToken(token!!, ChatStatusListener({ unregistered = true }, { unregistered = false }))
        idle()
        assertEquals(true, unregistered)
    }

    /** Hands the app's messaging service a message with this data (and notification part) as the system does. */
    private fun push(vararg data: Pair<String, String>, notification: Pair<String, String>? = null) {
        // Each data pair becomes a string extra; a notification pair is put under the gcm.n keys
        // beside them.
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key, value) }
        notification?.let { (title, body) ->
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.n.title", title)
            bundle.putString("gcm.n.body", body)
        }
        // Each push gets a freshly created service instance, and the idle lets it post its
        // notification.
        Robolectric.buildService(CloudMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        idle()
    }

    private fun shownNotification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /** Ben, on his own phone, starts a one-to-one chat with Ava and writes in it. */
    private fun benWritesToAva(text: String): Channel =
        phoneOf("fan-ben").oneToOneWith("fan-ava", "Ava Stone", avaVerified = true).apply { say(text); idle() }

    /**
     * Only a TextView's own visibility is checked, and ViewGroups are entered whatever their
     * visibility.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE && text.isNotEmpty()) listOf(text.toString()) else listOf()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> listOf()
    }
}
