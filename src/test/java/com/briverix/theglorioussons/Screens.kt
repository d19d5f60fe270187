package com.briverix.theglorioussons

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import com.android.billingclient.api.PaidForTests
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.util.chat.ChatCallbackListener
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.google.firebase.firestore.FirebaseFirestore
import com.twilio.chat.Channel
import com.twilio.chat.ChatClient
import com.twilio.chat.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/** Test support: the app's screens driven as a user drives them, over the stand-ins. */
object Screens {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(seconds: Long = 5) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /** Idles the main looper until [done] holds, for work on other threads (HTTP, Glide, services); at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(100)
            idle(1)
        }
        assertTrue("timed out", done())
    }

    /** The player service as the host creates and binds it (Robolectric runs no service by itself). */
    fun playerService(): Service {
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName("com.fenrera.mediaplayer.service.MediaPlayerService") as Class<Service>
        val service = Robolectric.buildService(serviceClass).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, serviceClass), service.onBind(Intent(app, serviceClass)))
        return service
    }

    fun <T : Activity> open(activityClass: Class<T>, intent: Intent = Intent(app, activityClass)): T =
        Robolectric.buildActivity(activityClass, intent).setup().get().also { idle() }

    /** Opens the activity that [from] started last, which must be of [activityClass]. */
    fun <T : Activity> next(from: Activity, activityClass: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(activityClass.name, intent?.component?.className)
        return open(activityClass, intent)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Hands the player service the intents started for it, as the system does (Robolectric runs none). */
    fun deliver(service: Service) {
        while (true) {
            idle(0)
            service.onStartCommand(shadowOf(app).nextStartedService ?: break, 0, 1)
        }
    }

    /** A small picture, as the gallery, a camera or Storage hands it. */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The documents of the reports collection, as the server holds them. */
    fun reports(): List<Map<String, Any?>> {
        var reports: List<Map<String, Any?>> = listOf()
        FirebaseFirestore.getInstance().collection("reports").get()
            .addOnSuccessListener { snapshot -> reports = snapshot.documents.map { it.data!! } }
        idle()
        return reports
    }

    /** Another fan's phone: a chat client of their own on the same chat stand-in. */
    fun phoneOf(identity: String): ChatClient {
        var client: ChatClient? = null
        ChatClient.create(app, identity, ChatClient.Properties.Builder().createProperties(), ChatCallbackListener { client = it })
        idle()
        return client!!
    }

    /** Signs in on the login screen's e-mail form and returns the login screen. */
    fun signIn(email: String, password: String): LoginActivity {
        val login = open(LoginActivity::class.java)
        click(login, R.id.emailLoginButton)
        type(login, R.id.emailEditText, email)
        type(login, R.id.passwordEditText, password)
        click(login, R.id.actionButton)
        return login
    }

    /**
     * Starts the live-video stand-in and signs in; billing is set paid first, so the paywall lets
     * the fan through to the main screen. The live-video login runs over HTTP beside the path to
     * the main screen, which checks for a live event with its key, so it is awaited first.
     */
    fun signInToMain(email: String = "ava@fans.test", password: String = "ava-pass-1"): MainActivity {
        LiveVideoServer.start()
        PaidForTests.setPaid("app_acccess")
        val login = signIn(email, password)
        waitFor { GlobalContext.get().koin.get<TikiUserPref>().getTikiUser() != null }
        return next(login, MainActivity::class.java)
    }
}

/** A one-to-one channel as the new chat screen makes it, with the other fan already in it. */
fun ChatClient.oneToOneWith(
    otherId: String,
    otherName: String,
    benPhoto: String = "",
    avaVerified: Boolean = false
): Channel {
    val names = mapOf("fan-ava" to "Ava Stone", "fan-ben" to "Ben Reyes")
    val attributes = JSONObject()
    listOf(myIdentity, otherId).forEach { id ->
        attributes.put("$id-name", names[id] ?: otherName)
        attributes.put("$id-photo", if (id == "fan-ben") benPhoto else "")
        if (id == "fan-ava" && avaVerified) attributes.put("$id-verified", "verified")
    }
    val channel = build(listOf(myIdentity, otherId).sorted().joinToString("-"), "one-to-one", attributes)
    channel.members.addByIdentity(otherId, ChatStatusListener())
    Screens.idle()
    return channel
}

fun ChatClient.build(uniqueName: String, friendlyName: String, attributes: JSONObject): Channel {
    var channel: Channel? = null
    channels.channelBuilder().withUniqueName(uniqueName).withFriendlyName(friendlyName)
        .withType(Channel.ChannelType.PRIVATE).withAttributes(attributes)
        .build(ChatCallbackListener { it.join(ChatStatusListener({ channel = it })) })
    Screens.idle()
    return channel!!
}

fun Channel.say(text: String) = messages.sendMessage(Message.options().withBody(text), ChatCallbackListener {})
