/*
 * First checks that the splash finishes and hands its launch extras to the login screen, where
 * deep-link values become DeepLinkKeys. Then it signs in to the main screen and opens a list of
 * activities with the intents their callers build. Each listed screen must stay open and contain
 * the view id paired with its intent, which shows its layout was inflated. A default chat channel
 * is created beforehand so the chat screens get a real channel sid.
 */
package com.briverix.theglorioussons

import android.app.Activity
import android.content.Intent
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.Screens.open
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatActivity
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatActivity
import com.briverix.theglorioussons.ui.chat.newchat.NewChatActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.livechat.LiveChatActivity
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.ui.premium.PremiumActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity.ProfileInformation
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.search.SearchActivity
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionActivity
import com.briverix.theglorioussons.ui.selection.concert.ConcertSelectionActivity
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler.DeepLinkKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The start: the splash routes to login, and every screen of the manifest opens with its callers' extras. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() {
        // Signing in starts Koin and the live-video server, and stopping both gives the next test
        // a clean start.
        stopKoin()
        LiveVideoServer.stop()
    }

    /**
     * Opens the splash with one extra and returns the intent it started for login; next fails the
     * test if the splash started anything else.
     */
    private fun splashToLogin(extra: String, value: String): Intent {
        val splash = open(SplashActivity::class.java, Intent(app, SplashActivity::class.java).putExtra(extra, value))
        // The splash must have finished itself by the time the looper has idled.
        assertTrue(splash.isFinishing)
        return next(splash, LoginActivity::class.java).intent
    }

    @Test
    fun splashOpensLoginWithItsExtrasAndEveryScreenShowsItsLayout() {
        // A chat channel sid is passed on unchanged.
        assertEquals("CH42", splashToLogin("C_SID", "CH42").getStringExtra("C_SID"))
        // The screen key and the EXTRA_DEEP_LINK_DATA key both map to a DeepLinkKeys value under
        // one extra, so "news" arrives as NEWS.
        assertEquals(DeepLinkKeys.NEWS, splashToLogin("screen", "news").getSerializableExtra("DEEP_LINK_EXTRA"))
        assertEquals(DeepLinkKeys.PASSPORT, splashToLogin("EXTRA_DEEP_LINK_DATA", "passport").getSerializableExtra("DEEP_LINK_EXTRA"))

        val main = Screens.signInToMain()
        assertNotNull(main.findViewById(R.id.toolbarMain))
        var channelSid: String? = null
        // createDefaultChannel answers through a callback, which runs during the idle; channelSid
        // stays null if no channel is reported.
        GlobalContext.get().koin.get<BlackBoxChatClient>().createDefaultChannel { channelSid = it?.sid }
        idle()

        // Each pair is an intent and a view id from the layout that screen should show.
        val screens: List<Pair<Intent, Int>> = listOf(
            Intent(main, PremiumActivity::class.java) to R.id.premiumSectionsContainer,
            ProfileActivity.getStartIntent(main, ProfileInformation.PROFILE_EDIT) to R.id.profileToolbar,
            ProfileActivity.getStartIntent(main, ProfileInformation.PROFILE_PASSPORT) to R.id.profileToolbar,
            PublicProfileActivity.getStartIntent(main, "fan-ben", true) to R.id.publicProfileToolbar,
            QRScannerActivity.getStartIntent(main, true) to R.id.qrScannerToolbar,
            Intent(main, SearchActivity::class.java) to R.id.searchBarView,
            AlbumSelectionActivity.getStartIntent(main, true) to R.id.activitySelectionToolbar,
            ConcertSelectionActivity.getStartIntent(main, true) to R.id.activitySelectionToolbar,
            WebViewActivity.getStartIntent(main, "https://shop.test/", "Shop") to R.id.webView,
            ContentDetailsActivity.getStartIntent(main, Category.ALBUMS) to R.id.toolbarContentDetails,
            ImageZoomActivity.getStartIntent(main, "https://media.test/poster.jpg", null) to R.id.zoomImageView,
            Intent(main, ChatActivity::class.java).putExtra("C_SID", channelSid) to R.id.chatToolbar,
            Intent(main, NewChatActivity::class.java) to R.id.newChatToolbar,
            Intent(main, CreateGroupChatActivity::class.java)
                .putExtra(CreateGroupChatActivity.CREATE_GROUP_CHAT_NAME_EXTRA, "Road crew") to R.id.createGroupChatToolbar,
            Intent(main, EditGroupChatActivity::class.java).putExtra("CHANNEL_EXTRA", channelSid) to R.id.editGroupChatToolbar,
            Intent(main, LiveChatActivity::class.java).putExtra("EXTRA_LIVE_CHAT_NAME", "Hometown show") to R.id.liveChatFragmentContainer
        )
        for ((intent, layoutViewId) in screens) {
            @Suppress("UNCHECKED_CAST")
            val screen = open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            // The class name is the failure message, naming the screen that finished early or
            // lacked its view.
            assertFalse(intent.component!!.className, screen.isFinishing)
            assertNotNull(intent.component!!.className, screen.findViewById(layoutViewId))
        }
    }
}
