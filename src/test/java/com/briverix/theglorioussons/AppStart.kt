/*
 * Walks the app's start screen by screen. Each pass builds the activity named by the current
 * intent, idles the main looper for a fixed time so delayed work fires, records the screen, and
 * then takes the next intent that activity started. The loop ends when an activity starts nothing
 * or after MAX_SCREENS screens. tearDown stops Koin and the live-video server, so the next test
 * starts fresh.
 */
package com.briverix.theglorioussons

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briverix.stubs.livevideo.LiveVideoServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start in its host, Robolectric (README: `mvn -B test -Dtest=AppStart`): starts the
 * stand-in servers, launches the manifest's launcher activity, lets time pass (the splash delay),
 * follows each activity that starts until one waits for input, and prints each screen's activity
 * and visible texts with a PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @After
    fun tearDown() {
        // Koin's global context would otherwise survive into the next test, and starting it again
        // there would fail.
        stopKoin()
        LiveVideoServer.stop()
    }

    @Test
    fun start() {
        LiveVideoServer.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 0
        while (intent != null && screen < MAX_SCREENS) {
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            // Moves the looper clock forward WAIT_SECONDS, so work posted with a delay up to that
            // long runs before the screen is read.
            ShadowLooper.idleMainLooper(WAIT_SECONDS, TimeUnit.SECONDS)
            show(++screen, activity)
            // This is null when the activity started nothing, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(screen: Int, activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // isShown is false when the view or any ancestor is hidden, so hidden subtrees add no
            // text.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        // Both sizes are kept at least 1 because createBitmap rejects zero, as for a view that was
        // never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$screen-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN $screen: ${activity.javaClass.name}")
        texts.forEach { println("  text: $it") }
        println("  picture: $file")
    }

    private companion object {
        const val MAX_SCREENS = 8
        const val WAIT_SECONDS = 5L
    }
}
