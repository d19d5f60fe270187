/*
 * Exercises the signed-in home screen and each category screen reached from its cards under
 * Robolectric, with a tall screen qualifier so more list rows lay out at once. Before sign-in,
 * profile edits Firestore documents, and storedPicture writes picture files under the app's
 * firebase-storage directory. Screens started for a result are run through returnFrom, which waits
 * for them to finish and hands their result back to the starting screen. Most checks walk the
 * whole view tree with views and then filter by id, visibility or text; tap climbs from a shown
 * label to the nearest ancestor with a click listener. Koin and the live video server are stopped
 * after each test.
 */
package com.briverix.theglorioussons.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.app
import com.briverix.theglorioussons.Screens.click
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.Screens.open
import com.briverix.theglorioussons.Screens.type
import com.briverix.theglorioussons.Screens.waitFor
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.profile.edit.ProfileFragment
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileActivity
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionActivity
import com.briverix.theglorioussons.ui.selection.concert.ConcertSelectionActivity
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The collection: the home cards, and each category's screen as a fan reaches it from there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CollectionTest {

    @After
    fun tearDown() {
        // Clears the global Koin context so each test starts from a fresh one.
        stopKoin()
        LiveVideoServer.stop()
    }

    /** Changes a fan's stored profile before the fan signs in. */
    private fun profile(id: String, field: String, value: Any) {
        // Firestore's update only changes an existing document. idle lets the write settle before
        // any screen reads it.
        FirebaseFirestore.getInstance().collection("profiles").document(id).update(field, value)
        idle()
    }

    /** A picture on the Storage stand-in at [path], as the server would hold it. */
    private fun storedPicture(path: String) = File(app.filesDir, "firebase-storage/$path").apply {
        // Creates the missing parent folders first so the write has somewhere to go.
        parentFile!!.mkdirs()
        writeBytes(Screens.png())
    }

    /**
     * Lists the root and every descendant in pre-order, hidden views included; callers filter by
     * isShown themselves.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Only shown TextViews are collected, which includes buttons because they extend TextView.
     */
    private fun texts(activity: Activity) =
        views(activity.window.decorView).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** Taps the shown text [text], as the view (or the row around it) that takes the tap. */
    private fun tap(activity: Activity, text: String) {
        // first throws when no shown TextView has exactly this text.
        var view: View? = views(activity.window.decorView).first { it.isShown && it is TextView && it.text.toString() == text }
        // Climbs from the label to the first ancestor with a click listener, since a row container
        // may own the tap rather than the label.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        // Throws if nothing up to the root has a listener.
        view!!.performClick()
        idle()
    }

    /** The home (or public profile) card of [category]. */
    private fun card(activity: Activity, category: Category): View =
        views(activity.findViewById(R.id.contentRecyclerView)).first {
            // Matches a category root by comparing its title label with the category's title
            // string. views includes hidden views, and first throws when no card matches.
            it.id == R.id.categoryRoot && it.findViewById<TextView>(R.id.categoryTitleLabel)?.text == activity.getString(category.title())
        }

    private fun previews(card: View) = card.findViewById<RecyclerView>(R.id.categoryRecyclerView).let {
        // A hidden preview strip counts as zero even if its adapter holds items, which is how an
        // empty card reads here.
        if (it.visibility == View.VISIBLE) it.adapter!!.itemCount else 0
    }

    /** Opens the category's screen from its home card's details label. */
    private fun openCategory(main: MainActivity, category: Category): ContentDetailsActivity {
        // The card's details label, not the card itself, is what opens the category.
        card(main, category).findViewById<View>(R.id.categoryDetailsLabel).performClick()
        idle()
        return next(main, ContentDetailsActivity::class.java)
    }

    /**
     * Reads the category extra by its full key string and returns it as Serializable.
     */
    private fun categoryOf(intent: Intent) =
        intent.getSerializableExtra("com.briverix.theglorioussons.ui.detail.ContentDetailsActivity.EXTRA_DETAILS_CATEGORY")

    /** Finishes the activity that [from] started for a result, handing its result back to [from]. */
    private fun <T : Activity> returnFrom(from: Activity, activityClass: Class<T>, run: (T) -> Unit) {
        // Takes the next activity started for a result and checks its class before running it.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(activityClass.name, started.intent.component!!.className)
        // Opens the screen with the exact intent that was started, extras included.
        val screen = open(activityClass, started.intent)
        run(screen)
        // Waits until the screen is finishing, which is when its result code and data are final.
        waitFor { screen.isFinishing }
        // Delivers the finished screen's result code and data to the starting screen for the
        // original intent.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /**
     * Collects shown views with that id inside the list; hidden ones drop out, but shown empty
     * texts stay.
     */
    private fun listTexts(details: ContentDetailsActivity, id: Int) =
        views(details.findViewById(R.id.listRecyclerView)).filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    @Test
    fun homeShowsTheProfileHeaderAndSixCardsWhoseDetailsLabelOpensTheCategory() {
        val main = Screens.signInToMain()
        val shown = texts(main)
        assertTrue(shown.containsAll(listOf("Ava Stone", "Kingston, Canada")))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.verifiedImageView).visibility)

        // ADD_MEMORABILIA has no home card, so it is left out before each remaining category is
        // mapped to its preview count.
        val counts = Category.values().filter { it != Category.ADD_MEMORABILIA }.associateWith { previews(card(main, it)) }
        // MEMORABILIA maps to 0 because its strip is hidden while it has no items.
        assertEquals(mapOf(Category.ALBUMS to 2, Category.CONCERTS to 2, Category.MEMORABILIA to 0,
            Category.STAMPS to 2, Category.REWARDS to 2, Category.MERCH to 1), counts)

        // The started intent carries the category whose card was opened.
        assertEquals(Category.CONCERTS, categoryOf(openCategory(main, Category.CONCERTS).intent))
        // The header opens the edit profile screen, as the toolbar's settings button does.
        tap(main, "Ava Stone")
        assertTrue(next(main, ProfileActivity::class.java).supportFragmentManager.fragments.any { it is ProfileFragment })
    }

    @Test
    fun emptyCardsAddLabelsOpenTheSelectionScreensAddMemorabiliaAndTheMerchScan() {
        // Empties the album, concert and merch lists, and then deletes the merch catalogue
        // documents, so those cards show their add labels.
        profile("fan-ava", "albums", emptyList<String>())
        profile("fan-ava", "concerts", emptyList<String>())
        profile("fan-ava", "merch", emptyList<Any>())
        listOf("tshirt", "poster", "hoodie").forEach { FirebaseFirestore.getInstance().collection("merch").document(it).delete() }
        val main = Screens.signInToMain()
        // Taps a card's empty add label and returns the plain intent that it started.
        fun add(category: Category): Intent {
            card(main, category).findViewById<View>(R.id.emptyCardAddLabel).performClick()
            idle()
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(AlbumSelectionActivity::class.java.name, add(Category.ALBUMS).component!!.className)
        assertEquals(ConcertSelectionActivity::class.java.name, add(Category.CONCERTS).component!!.className)
        // The empty memorabilia card starts a screen whose category extra is ADD_MEMORABILIA.
        assertEquals(Category.ADD_MEMORABILIA, categoryOf(add(Category.MEMORABILIA)))
        assertEquals(QRScannerActivity::class.java.name, add(Category.MERCH).component!!.className)
        // With no merch in the catalogue yet, the merch screen leaves its loader for the empty message.
        val merch = open(ContentDetailsActivity::class.java, ContentDetailsActivity.getStartIntent(main, Category.MERCH))
        assertFalse(merch.findViewById<View>(R.id.listLoadingLayoutView).isShown)
        assertTrue(texts(merch).contains(merch.getString(R.string.message_empty_merch)))
    }

    @Test
    fun albumsGridAddsThroughTheSelectionAndOpensTheZoom() {
        // Only the first album has a stored picture file.
        storedPicture("albums/first-light.jpg")
        val details = openCategory(Screens.signInToMain(), Category.ALBUMS)
        // Blank titles are filtered out, so only the named albums are compared.
        assertEquals(listOf("First Light", "Night Roads"), listTexts(details, R.id.itemAlbumTitleTextView).filter { it.isNotEmpty() })

        click(details, R.id.buttonAddContent)
        returnFrom(details, AlbumSelectionActivity::class.java) { selection ->
            // Night Roads is let go; a sync of the catalogue meanwhile leaves it so.
            tap(selection, "Night Roads")
            FirebaseFirestore.getInstance().collection("albums").document("long-way-home").update("subtitle", "Live album, 2024")
            idle()
            tap(selection, "Long Way Home")
            // The toolbar text button confirms the selection and finishes the screen with its
            // result.
            click(selection, R.id.toolbarTextButton)
        }
        // Polled because the list reloads after the result arrives.
        waitFor { listTexts(details, R.id.itemAlbumTitleTextView).filter { it.isNotEmpty() } == listOf("First Light", "Long Way Home") }

        // The started screens queue also holds the selection started for a result before.
        while (shadowOf(details).nextStartedActivity != null) Unit
        var zoom: Intent? = null
        // Retried until a tap actually starts a screen.
        waitFor {
            tap(details, "First Light")
            zoom = shadowOf(details).nextStartedActivity
            zoom != null
        }
        assertEquals(ImageZoomActivity::class.java.name, zoom!!.component!!.className)
        // The zoom screen receives the picture's storage path exactly as stored.
        assertEquals("albums/first-light.jpg", zoom!!.getStringExtra("ZoomImageActivity.IMAGE_URL_EXTRA"))
        // That row, recycled to show the last placeholder, takes no tap.
        val list = details.findViewById<RecyclerView>(R.id.listRecyclerView)
        // Position 1's holder is rebound to the last adapter position before it is tapped.
        val row = list.findViewHolderForAdapterPosition(1)!!
        list.adapter!!.bindViewHolder(row, list.adapter!!.itemCount - 1)
        row.itemView.performClick()
        idle()
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun concertsListNewestFirstAndAddThroughTheFilteredSelection() {
        val details = openCategory(Screens.signInToMain(), Category.CONCERTS)
        assertEquals(listOf("Union Theatre", "Harbour Hall"), listTexts(details, R.id.itemConcertTitleTextView))

        click(details, R.id.buttonAddContent)
        returnFrom(details, ConcertSelectionActivity::class.java) { selection ->
            fun marks() = views(selection.findViewById(R.id.itemsRecyclerView))
                .filter { it.id == R.id.itemConcertSelectedImageView && it.isShown }.map { shadowOf((it as ImageView).drawable).createdFromResId }
            // Harbour Hall is let go; searched for, and after the search is cleared, it stays so.
            tap(selection, "Harbour Hall")
            // The search narrows the list to one hall, whose mark is unselected because it was
            // deselected before.
            type(selection, R.id.searchEditText, "hall")
            idle()
            assertEquals(listOf(R.drawable.ic_unselected), marks())
            type(selection, R.id.searchEditText, "chicago")
            idle()
            // Only one concert title is shown for the second search.
            assertEquals(listOf("Lakeside Ballroom"), views(selection.findViewById(R.id.itemsRecyclerView))
                .filter { it.id == R.id.itemConcertTitleTextView && it.isShown }.map { (it as TextView).text.toString() })
            tap(selection, "Lakeside Ballroom")
            click(selection, R.id.searchClearIcon)
            // Once the search is cleared, all three concerts show: two selected and the deselected
            // one last, in list order.
            assertEquals(listOf(R.drawable.ic_selected, R.drawable.ic_selected, R.drawable.ic_unselected), marks())
            click(selection, R.id.toolbarTextButton)
        }
        // The added concert joins the list and the deselected one is gone.
        waitFor { listTexts(details, R.id.itemConcertTitleTextView) == listOf("Lakeside Ballroom", "Union Theatre") }
    }

    @Test
    fun memorabiliaAddedFromTheGalleryShowsItsDetailsAndIsDeletedFromTheZoom() {
        val main = Screens.signInToMain()
        // The empty card's add label leads straight to the details screen.
        card(main, Category.MEMORABILIA).findViewById<View>(R.id.emptyCardAddLabel).performClick()
        idle()
        val details = next(main, ContentDetailsActivity::class.java)
        val add = details.findViewById<View>(R.id.buttonAddMemorabilia)
        // Add stays disabled while there is no picture.
        assertFalse(add.isEnabled)

        val picture = Uri.parse("content://media.test/images/gig.png")
        // Serves this uri from an in-memory PNG so that the gallery result can be read.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { Screens.png().inputStream() }
        click(details, R.id.cardMemorabilia)
        // Picks the gallery entry from the picture source dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textCameraRoll).performClick()
        idle()
        val gallery = shadowOf(details).nextStartedActivityForResult
        // The gallery result carries only the picture uri as its data.
        shadowOf(details).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picture))
        waitFor { details.findViewById<View>(R.id.imageMemorabilia).let { it is ImageView && it.drawable != null } }
        // Still disabled after the picture arrives, because no description has been typed yet.
        assertFalse(add.isEnabled)
        // A camera opened and then cancelled keeps the picture and leaves no empty media entry behind.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers an activity for image capture so that the camera intent resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.test"; name = "camera.test.Camera" } })
        click(details, R.id.cardMemorabilia)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textPhotoRoll).performClick()
        idle()
        val camera = shadowOf(details).nextStartedActivityForResult
        // A cancelled capture returns with no data.
        shadowOf(details).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        // The output uri handed to the camera is the one and only deleted uri.
        assertEquals(listOf(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), shadowOf(app.contentResolver).deletedUris)
        type(details, R.id.editTextDescription, "Front row at Harbour Hall")
        // A picture plus a description enables add.
        assertTrue(add.isEnabled)

        // A failed upload takes the loader away again.
        val full = File(app.filesDir, "firebase-storage/memorabilia/fan-ava").apply { parentFile!!.mkdirs(); writeText("") }
        click(details, R.id.buttonAddMemorabilia)
        assertFalse(details.findViewById<View>(R.id.viewMemorabiliaLoading).isShown)
        // Removing the file lets the next upload succeed.
        full.delete()
        // Left as the upload ends, the screen goes back to the list, which shows the picture.
        add.performClick()
        val stored = File(app.filesDir, "firebase-storage/memorabilia/fan-ava")
        // Runs main-looper tasks one at a time only until a file appears in the folder, so back is
        // pressed before the remaining upload work has run.
        while (stored.list().isNullOrEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        details.onBackPressed()
        // Polls until a picture is shown in the list.
        waitFor { views(details.window.decorView).any { it.id == R.id.picture && it.isShown } }
        views(details.window.decorView).first { it.id == R.id.picture }.performClick()
        idle()
        assertTrue(texts(details).contains("Front row at Harbour Hall"))

        click(details, R.id.imageMemorabiliaDetails)
        // The fan's own picture offers delete; confirming it finishes the zoom with a result for
        // the details screen.
        returnFrom(details, ImageZoomActivity::class.java) { zoom ->
            click(zoom, R.id.zoomImageMore)
            val option = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textOption)
            assertEquals(zoom.getString(R.string.delete_picture), option.text.toString())
            option.performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.simpleDialogDoneButton).performClick()
            idle()
        }
        // Once that result is handled, no picture is shown in the memorabilia list.
        waitFor { views(details.window.decorView).none { it.id == R.id.picture && it.isShown } }
        assertTrue(texts(details).contains(details.getString(R.string.message_empty_memorabilia)))
    }

    @Test
    fun imageZoomReportsAnotherFansMemorabilia() {
        // Gives the other fan two memorabilia entries: one with a path and one without.
        profile("fan-ben", "memorabilia", listOf(mapOf("id" to "ben-setlist", "path" to "/memorabilia/fan-ben/setlist.jpg",
            "message" to "Signed setlist", "ownerId" to "fan-ben"), mapOf("id" to "ben-note", "message" to "Ticket stub", "ownerId" to "fan-ben")))
        val main = Screens.signInToMain()
        // Turned, as a rotation does, the profile is made again from its saved state.
        val ben = Robolectric.buildActivity(PublicProfileActivity::class.java, PublicProfileActivity.getStartIntent(main, "fan-ben", true))
            .setup().recreate().get().also { idle() }
        // The memorabilia without a picture shows a dimmed placeholder; its row, recycled for one with a picture, is not dimmed.
        val strip = card(ben, Category.MEMORABILIA).findViewById<RecyclerView>(R.id.categoryRecyclerView)
        // Position 1 is the entry without a path, drawn with a colour filter.
        val row = strip.findViewHolderForAdapterPosition(1)!!
        assertNotNull(row.itemView.findViewById<ImageView>(R.id.picture).colorFilter)
        // Rebinding that holder to position 0 must clear the filter.
        strip.adapter!!.bindViewHolder(row, 0)
        assertNull(row.itemView.findViewById<ImageView>(R.id.picture).colorFilter)
        card(ben, Category.MEMORABILIA).findViewById<View>(R.id.categoryDetailsLabel).performClick()
        idle()
        val details = next(ben, ContentDetailsActivity::class.java)
        views(details.window.decorView).first { it.id == R.id.picture }.performClick()
        idle()
        assertTrue(texts(details).contains("Signed setlist"))

        click(details, R.id.imageMemorabiliaDetails)
        // Opened straight from the started intent, so no result is handed back to the details
        // screen.
        val zoom = open(ImageZoomActivity::class.java, shadowOf(details).nextStartedActivityForResult.intent)
        click(zoom, R.id.zoomImageMore)
        val option = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textOption)
        assertEquals(zoom.getString(R.string.report_picture), option.text.toString())
        option.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.simpleDialogDoneButton).performClick()
        idle()

        // Exactly one report, holding the path without its leading slash and the owner's id.
        val reports = Screens.reports()
        assertEquals(1, reports.size)
        assertTrue(reports[0].values.containsAll(listOf("memorabilia/fan-ben/setlist.jpg", "fan-ben")))
    }

    @Test
    fun stampsShowOwnedFirstAndTheRestDimmed() {
        val details = openCategory(Screens.signInToMain(), Category.STAMPS)
        // Includes hidden views, and pairs each stamp title with its alpha.
        val stamps = views(details.findViewById(R.id.listRecyclerView)).filter { it.id == R.id.stampTitleTextView }
            .map { (it as TextView).text.toString() to it.alpha }
        // Owned stamps come first at full alpha, and the unowned one is dimmed to 0.3.
        assertEquals(listOf("Road Warrior" to 1f, "Early Bird" to 1f, "Front Row" to .3f), stamps)
    }

    @Test
    fun merchOpensTheZoomOfOwnedItemsOnly() {
        storedPicture("merch/tshirt.jpg")
        val details = openCategory(Screens.signInToMain(), Category.MERCH)
        var zoom: Intent? = null
        // Retried until the tap starts a screen.
        waitFor {
            tap(details, "Tour T-Shirt")
            zoom = shadowOf(details).nextStartedActivity
            zoom != null
        }
        assertEquals("merch/tshirt.jpg", zoom!!.getStringExtra("ZoomImageActivity.IMAGE_URL_EXTRA"))
        // The owned row, recycled to show a dimmed item the fan lacks, takes no tap.
        val list = details.findViewById<RecyclerView>(R.id.listRecyclerView)
        val row = list.findViewHolderForAdapterPosition(1)!!
        // Position 2 is an item the fan lacks, so the rebound row is dimmed to 0.3.
        list.adapter!!.bindViewHolder(row, 2)
        assertEquals(.3f, row.itemView.alpha)
        row.itemView.performClick()
        idle()
        assertNull(shadowOf(details).nextStartedActivity)
    }

    @Test
    fun rewardsOpenTheirPhotoVideoOrPage() {
        // The rewards list is set before sign-in so the category loads it.
        profile("fan-ava", "rewards", listOf("backstage-photo", "acoustic-session", "presale-access"))
        val details = openCategory(Screens.signInToMain(), Category.REWARDS)

        tap(details, "Backstage Photo")
        // A photo reward opens a details view inside this screen rather than a new activity.
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.detailsView).visibility)
        details.onBackPressed()
        idle()

        tap(details, "Presale Access")
        // A page reward opens a web view that shows the reward title and loads its link.
        val page = next(details, WebViewActivity::class.java)
        assertTrue(texts(page).contains("Presale Access"))
        assertEquals("https://fans.test/presale", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        tap(details, "Acoustic Session")
        // A video reward starts the main screen and finishes the details screen.
        val player = shadowOf(details).nextStartedActivity
        assertEquals(MainActivity::class.java.name, player.component!!.className)
        assertTrue(details.isFinishing)
    }
}
