package com.briverix.theglorioussons.data

import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.data.local.BBMigration
import com.briverix.theglorioussons.data.local.BBRealmConfiguration
import com.briverix.theglorioussons.data.local.model.MemorabiliaRealm
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.MemberModel
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.briverix.theglorioussons.data.remote.streaming.VideoStreamingModule
import com.briverix.theglorioussons.util.LogoutUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The repositories as the app's start joins them (Koin, Realm) over the stand-ins' seeded data.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * Resolves from the global Koin context that the app's start set up; the reified T picks the
     * type to look up.
     */
    private inline fun <reified T : Any> inject(): T = GlobalContext.get().koin.get()
    /**
     * Lazy, so a test that replaces the default configuration before first use opens the store
     * with the new one; the migration test relies on this.
     */
    private val realm by lazy { Realm.getDefaultInstance() }

    @After
    fun tearDown() {
        realm.close()
        stopKoin()
    }

    private fun signIn(email: String, password: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        // Sign-in completes on the main looper, so idling makes the user current before the next
        // call.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun syncsTheCollectionAndTheFeedIntoRealm() {
        inject<AlbumsRepository>().syncAlbumData(realm)
        inject<ConcertsRepository>().syncConcertData(realm)
        inject<StampsRepository>().syncStampsData(realm)
        inject<RewardsRepository>().syncRewardData(realm)
        inject<MerchandiseRepository>().syncMerchData(realm)
        inject<MediaRepository>().syncMediaData(realm)
        ShadowLooper.idleMainLooper()

        val counts = mutableMapOf<String, Int>()
        // counts is checked with no idle in between, so these getters must read Realm and call
        // back before returning.
        inject<AlbumsRepository>().getAlbums(realm) { counts["albums"] = it.size }
        inject<ConcertsRepository>().getConcerts(realm) { counts["concerts"] = it.size }
        inject<StampsRepository>().getStamps(realm) { counts["stamps"] = it.size }
        inject<RewardsRepository>().getRewards(realm) { counts["rewards"] = it.size }
        inject<MerchandiseRepository>().getMerch(realm) { counts["merch"] = it.size }
        var playlistUrl: String? = null
        inject<MediaRepository>().getMedia(realm) { media ->
            counts["media"] = media.size
            // single fails the test unless exactly one media item has that title; the url of its
            // first playlist entry is kept.
            playlistUrl = media.single { it.title == "Tour Diary" }.playlist?.first()?.url
        }
        assertEquals(mapOf("albums" to 3, "concerts" to 3, "stamps" to 3, "rewards" to 3, "merch" to 3, "media" to 5), counts)
        assertEquals("https://media.test/opening-night.mp4", playlistUrl)
        assertEquals(true, inject<AlbumsRepository>().areAlbumsSynchronizedLiveData().value)
    }

    @Test
    fun signsUpWithAQrCodeThenSignsIn() {
        val repository = inject<ProfileRepository>()
        val results = mutableListOf<CreateAccountState>()
        fun signUp(email: String, qrCode: String) {
            val profile = ProfileModel("Eve Lake", "evelake", email, qrCode, false)
            repository.saveUserAccount(realm, profile, "eve-pass-1") { results.add(it.createAccountState) }
            ShadowLooper.idleMainLooper()
        }
        signUp("eve@fans.test", "TGSFAN0001")
        // Same code again under a new e-mail, so the result depends on the code alone.
        signUp("eve2@fans.test", "TGSFAN0001")
        signUp("eve3@fans.test", "NOSUCHCODE")
        assertEquals(listOf(CreateAccountState.OK, CreateAccountState.QR_USED, CreateAccountState.QR_NOT_FOUND), results)

        // Signing out first makes the later getProfile read the account that this sign-in makes
        // current.
        FirebaseAuth.getInstance().signOut()
        signIn("eve@fans.test", "eve-pass-1")
        var fetched: ProfileModel? = null
        repository.getProfile { fetched = it }
        ShadowLooper.idleMainLooper()
        assertEquals("evelake", fetched?.username)

        // A new profile has no merch list and no photo yet.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        repeat(2) {
            repository.updateMerchCount("tshirt")
            ShadowLooper.idleMainLooper()
        }
        var members: List<MemberModel>? = null
        repository.getUsernameAndProfilePicture(listOf(uid)) { members = it }
        // The asserts sit in the success listener, so they run, and can fail, only if the read
        // succeeds during the idle below.
        FirebaseFirestore.getInstance().collection("profiles").document(uid).get().addOnSuccessListener {
            assertEquals(listOf(mapOf("id" to "tshirt", "count" to 2L)), it["merch"])
            assertEquals(2L, it["noOfMerch"])
        }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(MemberModel("evelake", null, uid)), members)
    }

    @Test
    fun upgradesAVersion9StoreKeepingItsMemorabilia() {
        // Each call replaces the default configuration before opening, so the given version and
        // migration apply to that open.
        fun open(version: Long, migration: RealmMigration): Realm {
            Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(version).migration(migration).build())
            return Realm.getDefaultInstance()
        }
        // A store as version 9 left it: memorabilia keyed by path.
        open(8, BBMigration()).close()
        // Reopening at version 9 with a migration that only creates MemorabiliaRealm keyed by path
        // builds the older layout over the version-8 store.
        open(9, object : RealmMigration {
            override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
                realm.schema.create("MemorabiliaRealm").addField("path", String::class.java, FieldAttribute.PRIMARY_KEY)
            }
        }).run {
            beginTransaction()
            // Two rows whose paths are /memorabilia/a.jpg and /memorabilia/b.jpg.
            copyToRealmOrUpdate(listOf("a", "b").map { MemorabiliaRealm(it, "/memorabilia/$it.jpg", null, null) })
            commitTransaction()
            close()
        }
        // The app's configuration upgrades the store when the lazy realm is first opened below, so
        // the assertion reads the migrated rows.
        Realm.setDefaultConfiguration(BBRealmConfiguration.getConfiguration())
        // Each expected pair shows a migrated row with its id set to its old path.
        assertEquals(
            listOf("/memorabilia/a.jpg", "/memorabilia/b.jpg").map { it to it },
            realm.where(MemorabiliaRealm::class.java).findAll().map { it.id to it.path }
        )
    }

    @Test
    fun updatesTheProfileAndReadsItBack() {
        signIn("ava@fans.test", "ava-pass-1")
        val repository = inject<ProfileRepository>()
        var profile: ProfileModel? = null
        repository.getProfile(realm, false) { profile = it }
        ShadowLooper.idleMainLooper()
        // The city is changed on the fetched model and written back, then read both from the local
        // cache and from the server by id.
        profile!!.city = "Toronto"
        repository.updateUserAccount(realm, profile!!) {}
        ShadowLooper.idleMainLooper()

        var cached: ProfileModel? = null
        repository.getProfile(realm, false) { cached = it }
        var remote: ProfileModel? = null
        repository.fetchProfileById("fan-ava") { remote = it }
        ShadowLooper.idleMainLooper()
        // Both reads must show the new city, so the update reached both Realm and the server.
        assertEquals("Toronto", cached?.city)
        assertEquals("Toronto", remote?.city)
    }

    @Test
    fun redeemsMerchQrCodesOnce() {
        signIn("ben@fans.test", "ben-pass-1")
        val repository = inject<MerchandiseRepository>()
        val results = mutableListOf<MerchQrScannerResult>()
        // The tshirt code is scanned twice, so the second scan must report already validated. Per
        // the expected results, the poster code is already used and the unknown code fails.
        listOf("tshirt" to "K7Q2M9", "tshirt" to "K7Q2M9", "poster" to "P4X8D1", "hoodie" to "UNKNOWN").forEach { (merch, code) ->
            repository.fetchMerchQrData(merch, code) { results.add(it) }
            ShadowLooper.idleMainLooper()
        }
        assertEquals(
            listOf(
                MerchQrScannerResult.SUCCESS, MerchQrScannerResult.ALREADY_VALIDATED,
                MerchQrScannerResult.ALREADY_VALIDATED, MerchQrScannerResult.FAILURE
            ),
            results
        )
    }

    @Test
    fun liveVideoChannelDetailsFollowTheUsersAccess() {
        LiveVideoServer.start()
        val authKey = VideoStreamingModule.provideVideoStreamingLoginService().loginUser("fan-ava").execute().body()!!.authKey
        val repository = inject<VideoStreamingRepository>()
        val failures = mutableListOf<Int>()
        // runBlocking runs the suspending repository calls in order inside the test.
        runBlocking {
            val withAccess = repository.getVideoStreamingChannelDetails(2001, authKey) { code, _ -> failures.add(code) }
            assertEquals(true, withAccess?.hasAccess)
            assertTrue(withAccess?.videoStreamingSource?.hls!!.endsWith(".m3u8"))
            val withoutAccess = repository.getVideoStreamingChannelDetails(2003, authKey) { code, _ -> failures.add(code) }
            assertFalse(withoutAccess!!.hasAccess!!)
            // A wrong key yields null and one failure callback with 401; the channel without
            // access still returns details, with hasAccess false and no failure.
            assertNull(repository.getVideoStreamingChannelDetails(2001, "wrong-key") { code, _ -> failures.add(code) })
        }
        assertEquals(listOf(401), failures)
    }

    @Test
    fun logoutWipesTheCacheAndThePrefs() {
        signIn("ava@fans.test", "ava-pass-1")
        inject<ProfileRepository>().syncProfileData(realm, "fan-ava")
        inject<AlbumsRepository>().syncAlbumData(realm)
        ShadowLooper.idleMainLooper()
        inject<TikiUserPref>().setTikiUser(TikiUserResponse(501, "key"))
        inject<ChatUnconsumedMessagesPref>().saveUnconsumedChannelSids(listOf("CH1"))

        // Logout must sign out of Firebase, empty Realm and clear both prefs.
        inject<LogoutUtils>().logOut()
        ShadowLooper.idleMainLooper()

        assertNull(FirebaseAuth.getInstance().currentUser)
        var albums: Int? = null
        inject<AlbumsRepository>().getAlbums(realm) { albums = it.size }
        assertEquals(0, albums)
        // profile starts non-null, so the assertNull below proves the callback ran and passed
        // null.
        var profile: ProfileModel? = ProfileModel(null, null, null, null, null)
        inject<ProfileRepository>().getProfile(realm, false) { profile = it }
        assertNull(profile)
        assertNull(inject<TikiUserPref>().getTikiUser())
        assertEquals(emptyList<String>(), inject<ChatUnconsumedMessagesPref>().getUnconsumedChannelSids())
    }
}
