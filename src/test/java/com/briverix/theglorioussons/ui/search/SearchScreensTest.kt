/*
 * Drives the fan search and public profile screens under Robolectric, starting from a signed-in
 * main screen. search() opens the search screen from the result request the main screen recorded,
 * then types a query. rows() forces the results list to lay out so its row views exist, and
 * texts() reads each row's non-empty TextView strings. openFirstResult() taps the first row and
 * returns the intent it started. The second test reuses that intent to open a profile, then checks
 * its list, live updates, category navigation and chat.
 */
package com.briverix.theglorioussons.ui.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.click
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.open
import com.briverix.theglorioussons.Screens.type
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.twilio.chat.Channel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Finding other fans from the main screen's search, and their public profile. */
@RunWith(RobolectricTestRunner::class)
class SearchScreensTest {

    @After
    fun tearDown() {
        // Koin's context is process-wide; stopping it lets the next test's sign-in start it again.
        stopKoin()
        LiveVideoServer.stop()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * RecyclerView makes row views only during layout, so the list is measured and laid out at a
     * fixed 1080 by 4000 pixels first; layout also applies pending adapter changes. Only rows that
     * fit in that height are returned.
     */
    private fun rows(activity: Activity, listId: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Signs in, opens search from the main toolbar and types [query]. */
    private fun search(query: String): SearchActivity {
        val main = Screens.signInToMain()
        click(main, R.id.searchButton)
        // Takes the intent the main screen started for a result; the request code check ties it to
        // the search launch.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SearchActivity.REQUEST_CODE_SEARCH_ACTIVITY, request.requestCode)
        val search = open(SearchActivity::class.java, request.intent)
        type(search, R.id.searchEditText, query)
        // Search answers arrive asynchronously, so pending work runs before the rows are read.
        idle()
        return search
    }

    private fun openFirstResult(search: SearchActivity): Intent {
        rows(search, R.id.searchRecyclerView).first().performClick()
        idle()
        // The intent is consumed from the shadow; it is null when the tap started nothing.
        return shadowOf(search).nextStartedActivity
    }

    @Test
    fun searchListsOtherFansOpensTheTappedOneAndBackReturnsToMain() {
        val search = search("fans")
        // Both seeded fans match; the signed-in Ava is left out.
        assertEquals(listOf(listOf("Ben Reyes", "@benreyes")), rows(search, R.id.searchRecyclerView).map { texts(it) })

        val profile = openFirstResult(search)
        assertEquals(PublicProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("fan-ben", profile.getStringExtra("com.briverix.EXTRA_PUBLIC_PROFILE_ID"))

        // A row tapped as new results arrive, before the list is laid out again, opens nothing (and does not crash).
        val row = rows(search, R.id.searchRecyclerView).first()
        val list = search.findViewById<RecyclerView>(R.id.searchRecyclerView)
        type(search, R.id.searchEditText, "ben")
        // Runs main-looper tasks one at a time until the adapter knows of the new results but has
        // not laid them out; later iterations do nothing. The 50 caps the loop if no update
        // arrives. The row clicked next is a view from the old layout, so its position is stale.
        repeat(50) { if (!list.hasPendingAdapterUpdates()) shadowOf(Looper.getMainLooper()).runOneTask() }
        row.performClick()
        idle()
        // The profile intent from the earlier tap was already consumed, so only a new start can
        // fail this; null passes.
        assertTrue(shadowOf(search).nextStartedActivity?.component?.className != PublicProfileActivity::class.java.name)

        type(search, R.id.searchEditText, "nobody")
        idle()
        // No profile contains "nobody", so the empty state shows and the list is hidden or gone.
        assertEquals("No results found.", search.findViewById<TextView>(R.id.emptyLayoutText).text.toString())
        assertTrue(search.findViewById<View>(R.id.searchRecyclerView).visibility != View.VISIBLE)

        // The keyboard is not shown, so back closes search with RESULT_OK for the main screen.
        click(search, R.id.searchBackIcon)
        assertTrue(search.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
    }

    @Test
    fun publicProfileShowsTheFansCollectionOpensACategoryAndStartsOrReopensAChat() {
        val search = search("ben")
        val intent = openFirstResult(search)
        val profile = open(PublicProfileActivity::class.java, intent)
        assertEquals("benreyes", profile.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // Row 0 is the header with name and location; each later row is one category, in the order
        // Albums, Concerts, Merch, Stamps.
        val content = rows(profile, R.id.contentRecyclerView)
        assertEquals(listOf("Ben Reyes", "Toronto, Canada"), texts(content[0]))
        assertEquals(listOf("Albums", "Concerts", "Merch", "Stamps"), content.drop(1).map { texts(it).first() })
        assertTrue(texts(content[2]).contains("Union Theatre"))

        // Live from Firestore: a change to Ben's profile reaches the open screen.
        FirebaseFirestore.getInstance().collection("profiles").document("fan-ben").update(mapOf("username" to "benr", "city" to "Ottawa"))
        // Lets the Firestore listener deliver the update to the open screen.
        idle()
        assertEquals("benr", profile.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        // Rows are read again because the old views were rebound; the city changes and the country
        // stays.
        assertEquals(listOf("Ben Reyes", "Ottawa, Canada"), texts(rows(profile, R.id.contentRecyclerView)[0]))

        content[1].findViewById<View>(R.id.categoryDetailsLabel).performClick()
        idle()
        val details = shadowOf(profile).nextStartedActivity
        assertEquals(ContentDetailsActivity::class.java.name, details.component!!.className)
        // These extra keys start with the details activity's full class name, unlike the
        // com.briverix.EXTRA_ keys used by profile and chat.
        val extras = "com.briverix.theglorioussons.ui.detail.ContentDetailsActivity"
        assertEquals(Category.ALBUMS, details.getSerializableExtra("$extras.EXTRA_DETAILS_CATEGORY"))
        assertEquals("fan-ben", details.getStringExtra("$extras.EXTRA_PUBLIC_PROFILE_ID"))

        click(profile, R.id.toolbarButton)
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertTrue(profile.isFinishing)
        val channel = chat.getParcelableExtra<Channel>("com.briverix.EXTRA_CONVERSATION_CHANNEL")!!

        // Opened again from search, the same chat reopens.
        val again = open(PublicProfileActivity::class.java, intent)
        // A second profile screen from the same intent must find the existing channel rather than
        // make another.
        click(again, R.id.toolbarButton)
        val reopened = shadowOf(again).nextStartedActivity.getParcelableExtra<Channel>("com.briverix.EXTRA_CONVERSATION_CHANNEL")!!
        assertEquals(channel.sid, reopened.sid)
        // The unique name joins the two profile ids, fan-ava and fan-ben.
        assertEquals("fan-ava-fan-ben", reopened.uniqueName)
    }
}
