package com.briverix.theglorioussons.ui.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The Events tab: the paid events and their details, over the Firestore and live-video stand-ins. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {

    @After
    fun tearDown() {
        stopKoin()
        LiveVideoServer.stop()
    }

    private fun eventsTab(main: MainActivity): RecyclerView {
        Screens.click(main, R.id.navigationItemEvents)
        return main.findViewById<RecyclerView>(R.id.recyclerViewEvents).apply { measure(0, 0); layout(0, 0, 1080, 3000) }
    }

    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.titleEvent).text.toString() }

    /** Opens an event; its channel is looked up over HTTP off the main thread. */
    private fun RecyclerView.openEvent(main: MainActivity, position: Int) {
        getChildAt(position).performClick()
        idle()
        Screens.waitFor { main.findViewById<View>(R.id.buttonEventDetails)?.visibility == View.VISIBLE }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eventDetailsOfferWatchNowOrBuyTicketAndShare() {
        val hls = "https://media.test/live/tgs-live-2001/index.m3u8"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hls), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        val service = Screens.playerService()
        val main = Screens.signInToMain()

        var list = eventsTab(main)
        assertEquals(listOf("Acoustic Night", "Summer Livestream"), list.titles())

        // Ava may not watch Acoustic Night: Buy ticket opens the events page.
        list.openEvent(main, 0)
        assertEquals("Acoustic Night", main.text(R.id.titleEventDetails))
        assertEquals(main.getString(R.string.buy_ticket), main.text(R.id.buttonEventDetails))
        Screens.click(main, R.id.buttonEventDetails)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertEquals("http://localhost/live/events", web.getStringExtra("WEB_VIEW_DATA_URL_EXTRA"))

        // Share sends the event's name with the share link.
        Screens.click(main, R.id.shareButton)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Acoustic Night: http://localhost/events/share", share.getStringExtra(Intent.EXTRA_TEXT))

        // Back to the list; Summer Livestream is live and Ava has access: Watch now plays its stream.
        main.onBackPressed()
        idle()
        list = eventsTab(main)
        list.openEvent(main, 1)
        assertEquals(main.getString(R.string.watch_now), main.text(R.id.buttonEventDetails))
        Screens.click(main, R.id.buttonEventDetails)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mediaPlayerView).visibility)
        assertEquals("Summer Livestream", main.text(R.id.mediaPlayerDetailsTitleTextView))
        // Only the stream's address is known to the host's media player: its hour shows as played.
        Screens.deliver(service)
        idle()
        assertEquals("1:00:00", main.findViewById<View>(R.id.mediaPlayerView).findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text.toString())
    }

    @Test
    fun aTicketForAnEventNotLiveShowsAsPurchased() {
        val main = Screens.signInToMain("ben@fans.test", "ben-pass-1")
        val list = eventsTab(main)
        list.openEvent(main, list.titles().indexOf("Acoustic Night"))
        val button = main.findViewById<View>(R.id.buttonEventDetails)
        assertEquals(main.getString(R.string.ticket_purchased), main.text(R.id.buttonEventDetails))
        assertEquals(false, button.isClickable)

        // Back on the list, a refresh that finds no events shows the empty layout alone.
        listOf("summer-livestream", "acoustic-night").forEach { FirebaseFirestore.getInstance().collection("paid_events").document(it).delete() }
        main.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.viewEmptyLayoutEvents).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.recyclerViewEvents).visibility)
    }
}
