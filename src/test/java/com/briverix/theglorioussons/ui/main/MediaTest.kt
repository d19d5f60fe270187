/*
 * Exercises the Media tab's grid and the player it opens: elapsed time, the skip buttons, pause
 * and play through the notification's PendingIntents, seeking, the mini bar, full screen, playlist
 * wrap-around and an empty feed. Media lengths are registered with ShadowMediaPlayer by URL before
 * sign-in, so the player reports them when it loads that address. After each action, deliver hands
 * pending start intents to the service held in the service field, then idles for the given
 * seconds. The asserted times show that idle time advances playback: deliver(20) leads to 0:20.
 * The Config shadows replace the media session and its transport controls for the whole class.
 */
package com.briverix.theglorioussons.ui.main

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.idle
import com.fenrera.mediaplayer.DeliveringMediaSession
import com.fenrera.mediaplayer.DeliveringTransportControls
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The Media tab and the player it opens, over the stand-ins and the player service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeliveringMediaSession::class, DeliveringTransportControls::class])
class MediaTest {

    @After
    fun tearDown() {
        stopKoin()
        LiveVideoServer.stop()
    }

    /**
     * Set by signInWithPlayer; deliver and notificationIntent throw if a test uses them before
     * that.
     */
    private lateinit var service: Service

    /** The host creates the player service, binds it and hands it the start intents (Robolectric runs none). */
    private fun signInWithPlayer(vararg media: Pair<String, Int>): MainActivity {
        // Each pair is a URL and its length in seconds. MediaInfo takes milliseconds, so 180
        // becomes 180000 and shows as 3:00.
        media.forEach { (url, seconds) ->
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
        }
        service = Screens.playerService()
        return Screens.signInToMain()
    }

    private fun deliver(seconds: Long = 0) {
        Screens.deliver(service)
        idle(seconds)
    }

    /**
     * Clicks, then delivers, so a command the click sends to the player service is handled before
     * the test checks it.
     */
    private fun click(view: View, seconds: Long = 0) {
        view.performClick()
        deliver(seconds)
    }

    /** The player's timers tick on a background scheduler every real second: waits past a tick for [expected]. */
    private fun assertPlayed(player: View, expected: String) {
        // Sleeps past one real tick, then polls up to 40 times at 100 ms. A wrong time therefore
        // fails after about 5.2 seconds, at the final assertion.
        Thread.sleep(1_200)
        repeat(40) { if (player.text(R.id.mediaPlayerCurrentTimeTextView) != expected) { Thread.sleep(100); idle(0) } }
        assertEquals(expected, player.text(R.id.mediaPlayerCurrentTimeTextView))
    }

    private fun mediaTab(main: MainActivity): RecyclerView {
        Screens.click(main, R.id.navigationItemMedia)
        return mediaList(main)
    }

    /**
     * The 1080x4000 layout gives all five items child views; titles reads only children, so an
     * item left unbound would be missing.
     */
    private fun mediaList(main: MainActivity) = main.findViewById<RecyclerView>(R.id.mediaRecyclerView).apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.mediaItemTitleTextView).text.toString() }

    /**
     * Opens by title because the grid's order is never asserted; a missing title gives index -1
     * and the lookup fails.
     */
    private fun RecyclerView.open(title: String) = click(getChildAt(titles().indexOf(title)))

    private fun MainActivity.player() = findViewById<View>(R.id.mediaPlayerView)
    private fun MainActivity.miniBar() = findViewById<View>(R.id.mediaPlayerControlsLayout)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mediaTabOpensThePlayerWhichPlaysPausesSeeksCollapsesGoesFullScreenAndCloses() {
        val main = signInWithPlayer("https://media.test/live-kingston.mp4" to 180)
        val media = setOf("Soundcheck", "Live in Kingston", "Tour Film", "Night Roads (demo)", "Tour Diary")
        // Compared as sets, so only which items appear matters, not their order.
        assertEquals(media, mediaTab(main).titles().toSet())
        // The grid's view made again for the same fragment (as a fragment back-stack return does) lists them again.
        main.supportFragmentManager.run {
            val fragment = findFragmentById(R.id.fragmentContainer)!!
            beginTransaction().detach(fragment).commitNow()
            beginTransaction().attach(fragment).commitNow()
        }
        idle()
        val list = mediaList(main)
        assertEquals(media, list.titles().toSet())

        list.open("Live in Kingston")
        val player = main.player()
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals("Live in Kingston", player.text(R.id.mediaPlayerPlaylistNameTextView))
        assertEquals("3:00", player.text(R.id.mediaPlayerTotalTimeTextView))
        deliver(20)
        assertPlayed(player, "0:20")
        assertEquals(20, player.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress)

        // The mini bar counts down: 3:00 minus 0:20 played is -2:40. Only "-2:" is checked, since
        // a tick may have passed.
        assertTrue(main.miniBar().text(R.id.mediaPlayerTimerTextView).startsWith("-2:"))
        // 0:20 plus the 15-second skip plus the 1 second delivered gives 0:36; then 0:36 minus 15
        // plus 1 gives 0:22.
        click(player.findViewById(R.id.mediaPlayerSkipFifteenForwardButton), 1)
        assertPlayed(player, "0:36")
        click(player.findViewById(R.id.mediaPlayerSkipFifteenBackwardButton), 1)
        assertPlayed(player, "0:22")

        // Pause from the player, then play again from the notification's button.
        click(player.findViewById(R.id.mediaPlayerPlayButton), 5)
        // Paused: the five seconds that pass leave the time at 0:22.
        assertPlayed(player, "0:22")
        // The action and request code 201 must match the notification's intent, or FLAG_NO_CREATE
        // finds nothing. After playing resumes, 0:22 plus 3 seconds gives 0:25.
        notificationIntent("com.fenrera.mediaplayer.ACTION_PLAY", 201).send()
        deliver(3)
        assertPlayed(player, "0:25")

        // The seek bar, moved by the user, seeks.
        player.findViewById<SeekBar>(R.id.mediaPlayerSeekBar).let { shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, 100, true) }
        deliver(1)
        assertPlayed(player, "1:41")

        // Collapse to the mini bar and back.
        click(player.findViewById(R.id.mediaPlayerCollapseImage), 1)
        assertEquals(View.VISIBLE, main.miniBar().visibility)
        assertEquals(View.GONE, player.visibility)
        click(main.miniBar(), 1)
        assertEquals(View.GONE, main.miniBar().visibility)
        assertEquals(View.VISIBLE, player.visibility)
        // A translationY of 0 means the expanded player sits back in its resting position.
        assertEquals(0f, player.translationY)

        // Full screen turns the screen to landscape; back turns it to portrait.
        click(player.findViewById(R.id.mediaPlayerFullScreenIcon))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        main.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        // Back in portrait, the bottom controls are constrained below the playlist again.
        val controls = player.findViewById<View>(R.id.mediaPlayerBottomControlsLayout).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(R.id.mediaPlayerPlaylistRecyclerView, controls.topToBottom)

        click(player.findViewById(R.id.mediaPlayerCloseImage), 1)
        assertEquals(View.GONE, player.visibility)
    }

    @Test
    fun playlistSkipsWithWrapAroundFromItsListAndTheNotification() {
        // The three URLs with 60, 120 and 180 seconds are the lengths of the playlist's three
        // items.
        val main = signInWithPlayer(
            "https://media.test/opening-night.mp4" to 60,
            "https://media.test/backstage.mp4" to 120,
            "https://media.test/last-song.mp4" to 180
        )
        mediaTab(main).open("Tour Diary")
        val player = main.player()
        deliver(1)
        val playlist = player.findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).apply { measure(0, 0); layout(0, 0, 1080, 2000) }
        assertEquals(listOf("Opening Night", "Backstage", "Last Song"),
            (0 until playlist.childCount).map { playlist.getChildAt(it).findViewById<TextView>(R.id.playlistItemTitleTextView).text.toString() })
        // No Cast device is found: the cast button stays hidden and playback stays local.
        assertNotEquals(View.VISIBLE, player.findViewById<View>(R.id.buttonCast).visibility)

        val miniPrevious = main.miniBar().findViewById<View>(R.id.mediaPlayerSkipBwImage)
        // Previous on the first item wraps to the last, Last Song with 3:00; next on the last
        // wraps to Opening Night.
        click(miniPrevious, 1)
        assertEquals("Last Song", player.text(R.id.mediaPlayerPlaylistNameTextView))
        assertEquals("3:00", player.text(R.id.mediaPlayerTotalTimeTextView))
        click(main.miniBar().findViewById(R.id.mediaPlayerSkipFwImage), 1)
        assertEquals("Opening Night", player.text(R.id.mediaPlayerPlaylistNameTextView))

        // Laid out again so that child 1 is bound before it is clicked.
        playlist.layout(0, 0, 1080, 2000)
        click(playlist.getChildAt(1), 1)
        assertEquals("Backstage", player.text(R.id.mediaPlayerPlaylistNameTextView))
        assertEquals("2:00", player.text(R.id.mediaPlayerTotalTimeTextView))

        // Next from Backstage gives Last Song, and the posted notification's title follows;
        // previous (request code 202) returns to Backstage.
        notificationIntent("com.fenrera.mediaplayer.ACTION_NEXT", 203).send()
        deliver(1)
        assertEquals("Last Song", player.text(R.id.mediaPlayerPlaylistNameTextView))
        assertEquals("Last Song", notificationTitle())
        notificationIntent("com.fenrera.mediaplayer.ACTION_PREVIOUS", 202).send()
        deliver(1)
        assertEquals("Backstage", player.text(R.id.mediaPlayerPlaylistNameTextView))
    }

    @Test
    fun mediaTabWithNoMediaEndsItsLoading() {
        val feeds = FirebaseFirestore.getInstance().collection("feeds")
        // Deleting all five feed documents leaves the tab with no items. The loading layout must
        // still end up GONE.
        listOf("photo-soundcheck", "video-live-kingston", "video-tour-film", "audio-night-roads-demo", "playlist-tour-diary")
            .forEach { feeds.document(it).delete() }
        val main = signInWithPlayer()
        assertEquals(0, mediaTab(main).childCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingLayout).visibility)
    }

    private fun notificationTitle(): String {
        // single() fails unless exactly one notification is posted. contentView.apply inflates its
        // RemoteViews into a FrameLayout so the title can be read.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return notification.contentView.apply(app, FrameLayout(app)).text(R.id.notificationTitleTextView)
    }

    /** The notification's button intent, as the posted notification holds it. */
    private fun notificationIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(app, requestCode, Intent(app, service.javaClass).setAction(action), PendingIntent.FLAG_NO_CREATE)!!
}
