package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.TextView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The live event of the paid events, on the live-video stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveEventTest {

    @After
    fun tearDown() {
        stopKoin()
        LiveVideoServer.stop()
    }

    @Test
    fun liveButtonOpensTheOngoingEventsStream() {
        val service = Screens.playerService()
        val main = Screens.signInToMain()
        // The channel is looked up over HTTP off the main thread. Summer Livestream is the next paid
        // event; its channel 2001 is live.
        Screens.waitFor { main.findViewById<View>(R.id.liveFloatingButton).visibility == View.VISIBLE }

        // The player asks the platform for the event's channel stream for this user.
        val userId = GlobalContext.get().koin.get<TikiUserPref>().getTikiUser()!!.id
        val stream = LiveVideoServer.baseUrl + "vod/2001.m3u8?user_id=$userId"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        Screens.click(main, R.id.liveFloatingButton)
        Screens.waitFor { shadowOf(app).peekNextStartedService() != null }
        Screens.deliver(service)
        idle()

        val player = main.findViewById<View>(R.id.mediaPlayerView)
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals("Summer Livestream", player.findViewById<TextView>(R.id.mediaPlayerPlaylistNameTextView).text.toString())
        assertEquals(main.getString(R.string.live), player.findViewById<TextView>(R.id.mediaPlayerTotalTimeTextView).text.toString())
        assertEquals(View.GONE, player.findViewById<View>(R.id.mediaPlayerSkipFifteenForwardButton).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.liveFloatingButton).visibility)

        // Collapsed to the mini bar and opened again, the player shows its chat space again.
        player.findViewById<View>(R.id.mediaPlayerCollapseImage).performClick()
        idle(1)
        main.findViewById<View>(R.id.mediaPlayerControlsLayout).performClick()
        idle(1)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.liveEventChatFragment).visibility)
    }
}
