/*
 * Drives the signed-in main screen through its bottom-bar tabs, deep-link intents and the return
 * from the album selection screen. After each step it checks the fragment held by the fragment
 * container, the toolbar title, the label colours or the loaded web pages. Each test begins with
 * Screens.signInToMain. The helpers read the live views of that activity, so they only show the
 * state after the step that came before them.
 */
package com.briverix.theglorioussons.ui.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.click
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.event.EventsFragment
import com.briverix.theglorioussons.ui.main.media.MediaFragment
import com.briverix.theglorioussons.ui.main.news.NewsFragment
import com.briverix.theglorioussons.ui.main.shop.ShopFragment
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionActivity
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler.DeepLinkKeys
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen's shell: the bottom bar's tabs, deep links and the refresh after a selection screen. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {

    /**
     * Koin's context is global and outlives each test object, so it is stopped after every test,
     * together with LiveVideoServer.
     */
    @After
    fun tearDown() {
        stopKoin()
        LiveVideoServer.stop()
    }

    /**
     * Gives the fragment now in R.id.fragmentContainer, or null when there is none; the tab loop
     * unwraps it with !!, so an empty container fails there.
     */
    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.toolbarTitle).text.toString()

    /**
     * Takes the item's second child as its label. Every bottom-bar item must keep its TextView at
     * index 1, or the cast fails.
     */
    private fun labelColour(main: MainActivity, item: Int) =
        (main.findViewById<ViewGroup>(item).getChildAt(1) as TextView).currentTextColor

    @Test
    fun bottomBarTabsSwitchFragmentsHighlightTheirItemAndNewsAndShopLoadTheirPages() {
        val main = Screens.signInToMain()
        assertTrue(shown(main) is ContentFragment<*>)
        assertEquals("Home", title(main))

        // Resolved once from the colour resource; every label is then compared with this one
        // value.
        val selected = ContextCompat.getColor(main, R.color.color_navigation_selected_item)
        // Each triple holds a bottom-bar item, the fragment class it must show and its title
        // resource. The profile item expects ContentFragment with the Home title, the same as the
        // start screen.
        val tabs = listOf(
            Triple(R.id.navigationItemEvents, EventsFragment::class.java, R.string.events),
            Triple(R.id.navigationItemShop, ShopFragment::class.java, R.string.shop),
            Triple(R.id.navigationItemMedia, MediaFragment::class.java, R.string.media),
            Triple(R.id.navigationItemNews, NewsFragment::class.java, R.string.news),
            Triple(R.id.navigationItemProfile, ContentFragment::class.java, R.string.home)
        )
        for ((item, fragment, titleRes) in tabs) {
            click(main, item)
            assertEquals(fragment, shown(main)!!.javaClass)
            assertEquals(main.getString(titleRes), title(main))
            // After each click, only the clicked item may carry the selected colour. For example,
            // after Shop the Shop check expects true and the other four expect false.
            for ((other, _, _) in tabs) assertEquals(other == item, labelColour(main, other) == selected)
        }

        // News and Shop each load their page into their own WebView; lastLoadedUrl is the last URL
        // that WebView was asked to load.
        click(main, R.id.navigationItemNews)
        assertEquals("http://localhost/news", shadowOf(main.findViewById<WebView>(R.id.newsWebView)).lastLoadedUrl)
        click(main, R.id.navigationItemShop)
        assertEquals("http://localhost/shop", shadowOf(main.findViewById<WebView>(R.id.shopWebView)).lastLoadedUrl)
    }

    @Test
    fun deepLinkExtrasOpenTheirTab() {
        val main = Screens.signInToMain()
        // A tapped deep-link notification reaches the running (singleTop) main screen as a new intent.
        fun deepLink(key: DeepLinkKeys) {
            // Delivers the intent to the same activity instance; the key travels as a serializable
            // extra under DEEP_LINK_EXTRA.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                main, Intent(app, MainActivity::class.java).putExtra("DEEP_LINK_EXTRA", key)
            )
            idle()
        }

        // Each key replaces whatever tab the one before left showing, so every switch starts from
        // a different tab.
        deepLink(DeepLinkKeys.NEWS)
        assertTrue(shown(main) is NewsFragment)
        deepLink(DeepLinkKeys.SHOP)
        assertTrue(shown(main) is ShopFragment)
        deepLink(DeepLinkKeys.MEDIA)
        assertTrue(shown(main) is MediaFragment)
        deepLink(DeepLinkKeys.PROFILE)
        assertTrue(shown(main) is ContentFragment<*>)
        // REWARDS changes no tab; it starts a new activity, and its Category extra is read under
        // ContentDetailsActivity's key.
        deepLink(DeepLinkKeys.REWARDS)
        assertEquals(Category.REWARDS, shadowOf(main).nextStartedActivity
            .getSerializableExtra("com.briverix.theglorioussons.ui.detail.ContentDetailsActivity.EXTRA_DETAILS_CATEGORY"))
    }

    @Test
    fun doneInACategorySelectionRefreshesTheHomeCards() {
        // Emptying the profile's albums before sign-in makes the albums card start in its empty
        // state.
        FirebaseFirestore.getInstance().collection("profiles").document("fan-ava").update("albums", emptyList<String>())
        val main = Screens.signInToMain()
        // The albums card is adapter position 1. The list is measured and laid out by hand so its
        // view holders exist, and !! fails the test if position 1 is not bound.
        fun albumsCard() = main.findViewById<RecyclerView>(R.id.contentRecyclerView)
            .apply { measure(0, 0); layout(0, 0, 1080, 3000) }.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, albumsCard().findViewById<View>(R.id.categoryEmptyLayout).visibility)

        albumsCard().findViewById<View>(R.id.emptyCardAddLabel).performClick()
        idle()
        val selection = next(main, AlbumSelectionActivity::class.java)
        // Finds the row by its title, so album order does not matter; first throws if no bound row
        // shows "First Light".
        selection.findViewById<RecyclerView>(R.id.itemsRecyclerView).children
            .first { it.findViewById<TextView>(R.id.itemAlbumTitleTextView)?.text == "First Light" }.performClick()
        idle()
        // Done saves the profile: the main screen, still open behind, refreshes its cards from it.
        click(selection, R.id.toolbarTextButton)
        assertTrue(selection.isFinishing)

        // One chosen album gives the card's inner list exactly one item.
        assertEquals(1, albumsCard().findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter!!.itemCount)
    }
}
