/*
 * Backs the main screen by starting Realm syncs for the profile and each content source, building
 * a profile-filtered content list for the UI, and running the live-event access and chat flow. The
 * profile must be cached first, because every category refresh returns early without it. Each
 * category callback writes its entry in contentMap and calls refreshContentOnUi, which reposts the
 * whole list. Firestore snapshot listeners only trigger repository syncs, and their registrations
 * are kept for onRemoveFirebaseListeners. Live-event entry points fetch events, store the chosen
 * one in currentLiveEvent, then fetch channel details in a coroutine before posting state.
 */
package com.briverix.theglorioussons.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.android.billingclient.api.SkuDetails
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.LiveEventRepository
import com.briverix.theglorioussons.data.MediaRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.data.VideoStreamingRepository
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.Category.ALBUMS
import com.briverix.theglorioussons.data.model.Category.CONCERTS
import com.briverix.theglorioussons.data.model.Category.MEMORABILIA
import com.briverix.theglorioussons.data.model.Category.MERCH
import com.briverix.theglorioussons.data.model.Category.REWARDS
import com.briverix.theglorioussons.data.model.Category.STAMPS
import com.briverix.theglorioussons.data.model.CategoryModel
import com.briverix.theglorioussons.data.model.LiveEventDataModel
import com.briverix.theglorioussons.data.model.LiveEventModel
import com.briverix.theglorioussons.data.model.LiveVideoType
import com.briverix.theglorioussons.data.model.LiveVideoType.PREMIUM_TIER_PAID
import com.briverix.theglorioussons.data.model.LiveVideoType.VIP_TIER_PAID
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.ProfileModelLite
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.data.model.collection.ContentModel
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.RewardStatus
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.data.remote.response.VideoStreamingChannelDetails
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Every repository call receives getRealm() as an argument, and onCleared closes that Realm, so no
 * repository call should be made after the ViewModel is cleared.
 */
class MainViewModel(
    private val stampsRepository: StampsRepository,
    private val rewardsRepository: RewardsRepository,
    private val concertsRepository: ConcertsRepository,
    private val memorabiliaRepository: MemorabiliaRepository,
    private val albumsRepository: AlbumsRepository,
    private val merchandiseRepository: MerchandiseRepository,
    private val mediaRepository: MediaRepository,
    private val profileRepository: ProfileRepository,
    private val liveEventRepository: LiveEventRepository,
    private val videoStreamingRepository: VideoStreamingRepository
) : BaseViewModel() {

    companion object {
        /**
         * The name of the Firebase callable function that grantPermissionTikiUser invokes to give
         * a user access to a streaming channel.
         */
        private const val TIKI_GRANT_PERMISSION_FUNCTION_NAME = "tikiGrantPermission"
        /**
         * Passed as the type argument of the MediaModel that onOpenLiveEvent builds for the
         * current live event.
         */
        const val VIMEO_TYPE = "3"
    }

    /**
     * Read once, when the ViewModel is constructed. A user who signs in later is not seen here, so
     * onInit and setProfileListener do nothing while this is null.
     */
    private val profileId = FirebaseAuth.getInstance().currentUser?.uid
    /**
     * Holds one CategoryModel per category. refreshContentOnUi reads it to build the list, and the
     * category refresh callbacks overwrite its entries.
     */
    private val contentMap = mutableMapOf<Category, CategoryModel>()

    /**
     * Set only by onRefreshProfileCache. Every onRefresh*Cache method returns early while this is
     * null, and its id lists decide which items each category keeps.
     */
    private var profileModel: ProfileModel? = null


    /**
     * Passed to every fetchLiveEvents call. It stays false until onBetaUserFlowEnabled is called,
     * so that call must come before any live-event fetch that should use it.
     */
    private var isBetaUser: Boolean = false
    /**
     * Overwritten by each fetch callback with whatever getCurrentLiveEvent returns, which may be
     * null. onOpenLiveEvent and the payment flow read it later.
     */
    private var currentLiveEvent: LiveEventModel? = null
    /**
     * Set from the buttonClicked argument on each live-button or deep-link open, and reset to
     * false by onMediaPlayerClosed.
     */
    var liveButtonClickedState = false

    /**
     * Seeds all six categories with empty lists, so the first refreshContentOnUi already emits
     * every category section even before any repository has answered.
     */
    init {
        contentMap[ALBUMS] = CategoryModel(ALBUMS, emptyList())
        contentMap[CONCERTS] = CategoryModel(CONCERTS, emptyList())
        contentMap[MEMORABILIA] = CategoryModel(MEMORABILIA, emptyList())
        contentMap[MERCH] = CategoryModel(MERCH, emptyList())
        contentMap[STAMPS] = CategoryModel(STAMPS, emptyList())
        contentMap[REWARDS] = CategoryModel(REWARDS, emptyList())
    }

    /* LiveData definitions */

    val profileLiveData: LiveData<SingleEvent<ProfileModel>> get() = _profileLiveData
    val ongoingLiveEventLiveData: LiveData<Boolean> get() = _ongoingLiveEventLiveData
    val liveEventInfoLiveData: LiveData<MediaModel> get() = _liveEventInfoLiveData
    val hasAccessLiveVideoLiveData: LiveData<Boolean> get() = hasAccessToLiveVideoLiveData
    val initialAccessLiveVideoLiveData: LiveData<Boolean> get() = initialAccessToLiveVideoLiveData
    val priceTierLiveData: LiveData<LiveVideoType> get() = _priceTierLiveData
    val showWaitingMessageLiveData: LiveData<Boolean> get() = _showWaitingMessageLiveData
    val liveEventChatLiveData: LiveData<Boolean> get() = _liveEventChatLiveData
    val liveEventChatOnlyLiveData: LiveData<LiveEventChatOnlyModel> get() = _liveEventChatOnlyLiveData
    /**
     * The live event product whose purchase flow the screen starts, once per query.
     */
    val liveEventSkuDetailsLiveData: LiveData<SingleEvent<SkuDetails>> get() = _liveEventSkuDetailsLiveData

    private val _profileLiveData = MutableLiveData<SingleEvent<ProfileModel>>()
    private val _ongoingLiveEventLiveData = MutableLiveData<Boolean>()
    private val _liveEventInfoLiveData = MutableLiveData<MediaModel>()
    private val hasAccessToLiveVideoLiveData = MutableLiveData<Boolean>()
    private val initialAccessToLiveVideoLiveData = MutableLiveData<Boolean>()
    private val _priceTierLiveData = MutableLiveData<LiveVideoType>()
    /**
     * Starts at false, so observers see no waiting message until onPurchasePending posts true.
     */
    private val _showWaitingMessageLiveData = MutableLiveData(false)
    private val _liveEventChatLiveData = MutableLiveData<Boolean>()
    private val _liveEventChatOnlyLiveData = MutableLiveData<LiveEventChatOnlyModel>()
    private val _liveEventSkuDetailsLiveData = MutableLiveData<SingleEvent<SkuDetails>>()


    /**
     * Holds the profile header followed by the six category models, in the order
     * refreshContentOnUi adds them.
     */
    private val _contentLiveData = MutableLiveData<List<ContentModel>>()
    val contentLiveData: LiveData<List<ContentModel>> get() = _contentLiveData


    /**
     * These sync flags come straight from the repositories. The ViewModel neither stores nor
     * combines them.
     */
    fun isProfileSynchronizedLiveData(): LiveData<Boolean> =
        profileRepository.isProfileSynchronizedLiveData()

    fun areAlbumsSynchronizedLiveData(): LiveData<Boolean> =
        albumsRepository.areAlbumsSynchronizedLiveData()

    fun areConcertsSynchronizedLiveData(): LiveData<Boolean> =
        concertsRepository.areConcertsSynchronizedLiveData()

    fun areStampsSynchronizedLiveData(): LiveData<Boolean> =
        stampsRepository.areStampsSynchronizedLiveData()

    fun areRewardsSynchronizedLiveData(): LiveData<Boolean> =
        rewardsRepository.areRewardsSynchronizedLiveData()

    fun isMerchSynchronizedLiveData(): LiveData<Boolean> =
        merchandiseRepository.isMerchSynchronizedLiveData()

    /**
     * The cache is cleared before the Realm is closed. Any repository callback that arrives
     * afterwards finds profileModel null and returns early.
     */
    override fun onCleared() {
        super.onCleared()
        clearCache()
        getRealm().close()
    }

    fun onBetaUserFlowEnabled(isBetaUser: Boolean) {
        this.isBetaUser = isBetaUser
    }

    /**
     * After this, contentMap is empty rather than seeded, so a later refreshContentOnUi would post
     * only the profile entry, or nothing at all.
     */
    private fun clearCache() {
        profileModel = null
        contentMap.clear()
    }

    /* Bootstrapping & sync */

    fun onInit() {
        // The content sync starts only when a user id was captured at construction. Without one,
        // nothing is synced.
        profileId?.let {
            onSyncContent()
        }
    }

    private fun onSyncContent() {
        // The non-null assertion holds because onInit, the only caller, checks profileId first.
        // Memorabilia has no sync call here.
        profileRepository.syncProfileData(getRealm(), profileId!!)
        albumsRepository.syncAlbumData(getRealm())
        concertsRepository.syncConcertData(getRealm())
        stampsRepository.syncStampsData(getRealm())
        rewardsRepository.syncRewardData(getRealm())
        merchandiseRepository.syncMerchData(getRealm())
        mediaRepository.syncMediaData(getRealm())
    }

    fun onRefreshProfileCache() {
        // The profile has to land before the content refresh, because every category refresh needs
        // profileModel to filter its items.
        profileRepository.getProfile(getRealm(), false) { result ->
            profileModel = result
            _profileLiveData.postValue(SingleEvent(profileModel!!))
            // Called inside the callback, after profileModel is set. Calling it any earlier would
            // make every category return at its null guard.
            onRefreshContentCache()
        }
    }

    /**
     * Each refresh answers through its own callback and posts a full list, so the UI may receive
     * up to six lists in a row. Because LiveData.postValue keeps only the latest value before the
     * main thread runs, observers may see fewer.
     */
    private fun onRefreshContentCache() {
        onRefreshAlbumsCache()
        onRefreshConcertsCache()
        onRefreshMemorabiliaCache()
        onRefreshMerchCache()
        onRefreshStampsCache()
        onRefreshRewardsCache()
    }

    /**
     * Rebuilds the whole list from profileModel and contentMap each time, rather than patching one
     * category. The result is posted from whatever thread the repository callback ran on.
     */
    private fun refreshContentOnUi() {
        val refreshedContentList = mutableListOf<ContentModel>()
        profileModel?.let {
            with(it) {
                val city = city
                val country = country
                // For example, city "Lyon" and country "France" give "Lyon, France". If either one
                // is null, the location becomes null and then "Unknown location".
                val location = if (city != null && country != null) {
                    "$city, $country"
                } else {
                    null
                }
                // The header entry is added only when profileModel is set. Its photo is photoUrl
                // when that is present, otherwise the photoPath string.
                refreshedContentList += ProfileModelLite(
                    name,
                    verified,
                    location ?: "Unknown location",

                    photoUrl ?: photoPath?.let { path ->
                        FirebaseStorage.getInstance().getReference(path)
                        path
                    }
                )
            }
        }

        // The categories always go in this fixed order after the profile header, whatever order
        // their callbacks finish in.
        contentMap[ALBUMS]?.let {
            refreshedContentList += it
        }

        contentMap[CONCERTS]?.let {
            refreshedContentList += it
        }

        contentMap[MEMORABILIA]?.let {
            refreshedContentList += it
        }

        contentMap[MERCH]?.let {
            refreshedContentList += it
        }

        contentMap[STAMPS]?.let {
            refreshedContentList += it
        }

        contentMap[REWARDS]?.let {
            refreshedContentList += it
        }

        // postValue allows the callers to run on background callback threads.
        _contentLiveData.postValue(refreshedContentList)
    }




    /* Caching helpers */
    fun onRefreshAlbumsCache() {
        // Without a cached profile there are no ids to filter by, so nothing is fetched.
        profileModel ?: return

        albumsRepository.getAlbums(getRealm()) { result ->
            when {
                // A null or empty repository result clears the category. The UI is still refreshed
                // below.
                result.isNullOrEmpty() -> contentMap[ALBUMS] = CategoryModel(ALBUMS, emptyList())
                else -> {
                    val profileAlbumIds = profileModel!!.albumIds
                    // For example, profile ids [b, a] with albums a (order 2) and b (order 1):
                    // flatMap gives [b, a], and sorting by order gives [b, a]. An id with no
                    // matching album is dropped, and a repeated id repeats the album.
                    val profileAlbums = when {
                        profileAlbumIds.isNullOrEmpty() -> emptyList<AlbumModel>()
                        else -> {
                            // Collected in the order of the profile's ids, then sorted
                            profileAlbumIds.flatMap { albumId ->
                                result.filter { albumModel -> albumId == albumModel.id }
                            }.sortedBy {
                                it.order
                            }
                        }
                    }
                    contentMap[ALBUMS] = CategoryModel(ALBUMS, profileAlbums)
                }
            }
            // Runs on both the empty and the filled path, so the UI always reflects the new albums
            // entry.
            refreshContentOnUi()
        }
    }

    fun onRefreshConcertsCache() {
        profileModel ?: return

        concertsRepository.getConcerts(getRealm()) { result ->
            when {
                // On an empty result the lambda returns here, before refreshContentOnUi. The
                // emptied entry only reaches the UI when another category refreshes.
                result.isNullOrEmpty() -> {
                    contentMap[CONCERTS] =
                        CategoryModel(CONCERTS, emptyList())
                    return@getConcerts
                }
                else -> {
                    val profileConcertIds = profileModel!!.concertIds
                    val profileConcerts = when {
                        profileConcertIds.isNullOrEmpty() -> emptyList<ConcertModel>()
                        else -> {
                            // The concerts are matched by profile id the same way as albums, but
                            // sorted newest date first instead of by order.
                            profileConcertIds.flatMap { concertId ->
                                result.filter { concertModel -> concertId == concertModel.id }
                            }.sortedByDescending {
                                it.date
                            }
                        }
                    }
                    contentMap[CONCERTS] =
                        CategoryModel(CONCERTS, profileConcerts)
                }
            }
            refreshContentOnUi()
        }
    }

    /**
     * Memorabilia is not filtered by any profile id list: the whole repository result is shown.
     */
    private fun onRefreshMemorabiliaCache() {
        profileModel ?: return

        memorabiliaRepository.getMemorabilia(getRealm()) { result ->
            when {
                // Both branches call refreshContentOnUi, unlike the concert, stamp, reward and
                // merch refreshes.
                result.isNullOrEmpty() -> contentMap[MEMORABILIA] =
                    CategoryModel(MEMORABILIA, emptyList())
                else -> contentMap[MEMORABILIA] = CategoryModel(MEMORABILIA, result)
            }
            refreshContentOnUi()
        }
    }

    fun onRefreshStampsCache() {
        profileModel ?: return

        stampsRepository.getStamps(getRealm()) { result ->
            when {
                // As with concerts, an empty result returns before refreshContentOnUi.
                result.isNullOrEmpty() -> {
                    contentMap[STAMPS] =
                        CategoryModel(STAMPS, emptyList())
                    return@getStamps
                }
                else -> {
                    val profileStampIds = profileModel!!.stampIds
                    val profileStamps = when {
                        profileStampIds.isNullOrEmpty() -> emptyList<StampModel>()
                        else -> {
                            // Stamps the profile holds, newest date first. An id with no matching
                            // stamp is dropped.
                            profileStampIds.flatMap { stampId ->
                                result.filter { stampModel -> stampId == stampModel.id }
                            }.sortedByDescending {
                                it.date
                            }
                        }
                    }
                    contentMap[STAMPS] =
                        CategoryModel(STAMPS, profileStamps)
                }
            }
            refreshContentOnUi()
        }
    }

    fun onRefreshRewardsCache() {
        profileModel ?: return

        rewardsRepository.getRewards(getRealm()) { result ->
            when {
                // An empty result returns before refreshContentOnUi, as with concerts and stamps.
                result.isNullOrEmpty() -> {
                    contentMap[REWARDS] =
                        CategoryModel(REWARDS, emptyList())
                    return@getRewards
                }
                else -> {
                    val profileRewardIds = profileModel!!.rewardIds
                    val profileRewards = when {
                        profileRewardIds.isNullOrEmpty() -> emptyList<RewardModel>()
                        else -> {
                            // The rewards keep the order of the profile's ids, since no sort is
                            // applied.
                            profileRewardIds.flatMap { rewardId ->
                                result.filter { rewardModel -> rewardId == rewardModel.id }
                            }.map {
                                // apply changes the status on the model objects from the
                                // repository result itself, not on copies, and sets every matched
                                // reward to AVAILABLE.
                                it.apply {
                                    status = RewardStatus.AVAILABLE
                                }
                            }
                        }
                    }
                    contentMap[REWARDS] =
                        CategoryModel(REWARDS, profileRewards)
                }
            }
            refreshContentOnUi()
        }
    }

    fun onRefreshMerchCache() {
        profileModel ?: return

        merchandiseRepository.getMerch(getRealm()) { result ->
            when {
                // An empty result returns before refreshContentOnUi, as with concerts.
                result.isNullOrEmpty() -> {
                    contentMap[MERCH] =
                        CategoryModel(MERCH, emptyList())
                    return@getMerch
                }
                else -> {
                    val profileMerchIds = profileModel!!.merchIds
                    val profileMerch = when {
                        profileMerchIds.isNullOrEmpty() -> emptyList<MerchModel>()
                        else -> {
                            // Each merch entry in the profile is a map, and only its "id" value is
                            // compared. The matches are then sorted by order, as with albums.
                            profileMerchIds.flatMap { merchId ->
                                result.filter { merchModel -> merchId["id"] == merchModel.id }
                            }.sortedBy {
                                it.order
                            }
                        }
                    }
                    contentMap[MERCH] =
                        CategoryModel(MERCH, profileMerch)
                }
            }
            refreshContentOnUi()
        }
    }

    /* Remote listeners */
    fun setProfileListener(onFailure: (Unit?) -> Unit): Unit? =
        profileId?.let {
            // Returns null and registers nothing when no user id was captured. On each snapshot
            // without an error, the profile is re-synced from the repository and the snapshot
            // itself is ignored.
            profileRegistration = FirebaseFirestore.getInstance()
                .collection("profiles")
                .document(it)
                .addSnapshotListener { _, exception ->
                    when (exception) {
                        // The error branch calls onFailure with null as its only argument. The
                        // same holds in every listener below.
                        null -> profileRepository.syncProfileData(getRealm(), profileId)
                        else -> onFailure(null)
                    }
                }
        }

    fun setAlbumsListener(onFailure: (Unit?) -> Unit) {
        // Any change in the albums collection triggers a full album sync. The registration is kept
        // so that onRemoveFirebaseListeners can detach it.
        albumsRegistration = FirebaseFirestore.getInstance()
            .collection("albums")
            .addSnapshotListener { _, exception ->
                when (exception) {
                    null -> albumsRepository.syncAlbumData(getRealm())
                    else -> onFailure(null)
                }
            }
    }

    fun setConcertsListener(onFailure: (Unit?) -> Unit) {
        // Snapshots of the concerts collection trigger a concert sync.
        concertsRegistration = FirebaseFirestore.getInstance()
            .collection("concerts")
            .addSnapshotListener { _, exception ->
                when (exception) {
                    null -> concertsRepository.syncConcertData(getRealm())
                    else -> onFailure(null)
                }
            }
    }

    fun setStampsListener(onFailure: (Unit?) -> Unit) {
        // Snapshots of the stamps collection trigger a stamp sync.
        stampsRegistration = FirebaseFirestore.getInstance()
            .collection("stamps")
            .addSnapshotListener { _, exception ->
                when (exception) {
                    null -> stampsRepository.syncStampsData(getRealm())
                    else -> onFailure(null)
                }
            }
    }

    fun setRewardsListener(onFailure: (Unit?) -> Unit) {
        // Snapshots of the rewards collection trigger a reward sync.
        rewardsRegistration = FirebaseFirestore.getInstance()
            .collection("rewards")
            .addSnapshotListener { _, exception ->
                when (exception) {
                    null -> rewardsRepository.syncRewardData(getRealm())
                    else -> onFailure(null)
                }
            }
    }

    fun setMerchListener(onFailure: (Unit?) -> Unit) {
        // Snapshots of the merch collection trigger a merch sync.
        merchRegistration = FirebaseFirestore.getInstance()
            .collection("merch")
            .addSnapshotListener { _, exception ->
                when (exception) {
                    null -> merchandiseRepository.syncMerchData(getRealm())
                    else -> onFailure(null)
                }
            }
    }

    fun setMediaListener(onFailure: (Unit?) -> Unit) {
        // The media sync listens to the "feeds" collection.
        mediaRegistration = FirebaseFirestore.getInstance()
            .collection("feeds")
            .addSnapshotListener { _, exception ->
                when (exception) {
                    null -> mediaRepository.syncMediaData(getRealm())
                    else -> onFailure(null)
                }
            }
    }

    fun setLiveEventListener(authKey: String) {
        // Despite its name, this makes one fetch through the repository and stores no
        // registration.
        liveEventRepository.fetchLiveEvents(isBetaUser, setLiveEventListenerCallback(authKey))
    }

    /**
     * When the list is non-empty and a current event is found, ongoing becomes true only after
     * channel details arrive non-null. A failure is only logged, so the previous value stays. No
     * events, or no current event, posts false.
     */
    private fun setLiveEventListenerCallback(authKey: String): (LiveEventDataModel?) -> Unit =
        { response ->
            if (response?.liveEventList?.isNotEmpty() == true) {
                // also keeps the chosen event, or null, in currentLiveEvent for onOpenLiveEvent
                // and the payment flow.
                liveEventRepository.getCurrentLiveEvent(response).also {
                    currentLiveEvent = it
                }
                if (currentLiveEvent != null) {
                    // eventUrl is parsed as the numeric channel id. For example, "12345" gives
                    // 12345, while a null or non-numeric value gives 0.
                    getVideoStreamingChannelDetails(currentLiveEvent?.eventUrl?.toIntOrNull()?: 0, authKey,
                                                    onSuccess = {
                                                        if (it != null) {
                                                            _ongoingLiveEventLiveData.postValue(true)
                                                        }
                                                    },
                                                    onFailure = { _, errorMessage ->
                                                        Timber.e(errorMessage)
                                                    })
                } else {
                    _ongoingLiveEventLiveData.postValue(false)
                }
            } else {
                _ongoingLiveEventLiveData.postValue(false)
            }
        }

    /**
     * Posts a media item for the player when a current event is known; otherwise it posts false to
     * ongoing.
     */
    fun onOpenLiveEvent() {
        currentLiveEvent?.let {

            // Only the date, the name, the type and the event URL are filled in. Every other field
            // is null.
            val mediaModel = MediaModel(
                null,
                it.eventDate,
                null,
                null,
                null,
                it.eventName,
                VIMEO_TYPE,
                null,
                null,
                it.eventUrl
            )
            _liveEventInfoLiveData.postValue(mediaModel)
        } ?: run {
            _ongoingLiveEventLiveData.postValue(false)
        }

    }

    fun checkIfLiveEventIsOngoing(authKey: String) {
        // This runs the same flow as setLiveEventListener, with its own callback.
        liveEventRepository.fetchLiveEvents(isBetaUser, checkIfLiveEventIsOngoingCallback(authKey))
    }

    /**
     * The behaviour matches setLiveEventListenerCallback: it posts true only for non-null channel
     * details, false when no current event is found, and only logs failures.
     */
    private fun checkIfLiveEventIsOngoingCallback(authKey: String): (LiveEventDataModel?) -> Unit =
        { response ->
            if (response?.liveEventList?.isNotEmpty() == true) {
                liveEventRepository.getCurrentLiveEvent(response).also {
                    currentLiveEvent = it
                }
                if (currentLiveEvent != null) {
                    getVideoStreamingChannelDetails(currentLiveEvent?.eventUrl?.toIntOrNull()?: 0, authKey,
                                                    onSuccess = {
                                                        if (it != null) {
                                                            _ongoingLiveEventLiveData.postValue(true)
                                                        }
                                                    },
                                                    onFailure = { _, errorMessage ->
                                                        Timber.e(errorMessage)
                                                    })
                } else {
                    _ongoingLiveEventLiveData.postValue(false)
                }
            } else {
                _ongoingLiveEventLiveData.postValue(false)
            }
        }

    fun onOpenLiveEventFromDeepLink(buttonClicked: Boolean, authKey: String?) {
        // A deep link opens the event the same way as the live button does.
        onLiveButtonClicked(buttonClicked, authKey)
    }

    fun onLiveButtonClicked(buttonClicked: Boolean, authKey: String?) {
        // The click state is stored before the fetch, so it holds even when the response is empty.
        liveButtonClickedState = buttonClicked
        liveEventRepository.fetchLiveEvents(isBetaUser, onLiveButtonClickedCallback(authKey))
    }

    /**
     * An empty or null response posts nothing. Otherwise onOpenLiveEvent runs against the newly
     * stored event.
     */
    private fun onLiveButtonClickedCallback(authKey: String?): (LiveEventDataModel?) -> Unit =
        { response ->
            if (response?.liveEventList?.isNotEmpty() == true) {
                liveEventRepository.getCurrentLiveEvent(response).also {
                    currentLiveEvent = it
                }
                onOpenLiveEvent()
            }
        }

    fun onPaymentDone(userId: String, authKey: String) {
        // The user id and auth key are captured by the callback and used after the fetch
        // completes.
        liveEventRepository.fetchLiveEvents(isBetaUser, onPaymentDoneCallback(authKey, userId))
    }

    /**
     * Before the stream starts, only the tier's private chat is loaded. Once it has started, Tiki
     * permission is granted for the channel, and only a status of 200 unlocks chat and video
     * access.
     */
    private fun onPaymentDoneCallback(
        authKey: String,
        userId: String
    ): (LiveEventDataModel?) -> Unit =
        { response ->
            if (response?.liveEventList?.isNotEmpty() == true) {
                liveEventRepository.getCurrentLiveEvent(response).also {
                    currentLiveEvent = it
                }
                currentLiveEvent?.let { event ->
                    val streamingStartTimeUnix: Long = event.streamingStartTimeUnix
                    // Milliseconds are divided by 1000 so that the time can be compared with
                    // streamingStartTimeUnix in seconds.
                    val currentTimeUnix = System.currentTimeMillis() / 1000

                    // For example, a start of 1000 with a current time of 900 takes the chat-only
                    // branch, and a current time of 1000 or later takes the streaming branch.
                    if (currentTimeUnix < streamingStartTimeUnix) {
                        // The when has no else, so a null or any other tier value loads no chat at
                        // all.
                        when (_priceTierLiveData.value) {
                            VIP_TIER_PAID -> {
                                liveEventRepository.getVipPrivateChat(
                                    authKey, event.chatId, onSuccess = {
                                        _liveEventChatOnlyLiveData.postValue(it)
                                    })
                            }

                            PREMIUM_TIER_PAID -> {
                                liveEventRepository.getPaidPrivateChat(
                                    authKey, event.chatId, onSuccess = {
                                        _liveEventChatOnlyLiveData.postValue(it)
                                    })
                            }
                        }
                    } else {
                        // Grants access only when channel details resolve. A null channelSerial is
                        // sent as an empty string.
                        getVideoStreamingChannelDetails(event.eventUrl?.toIntOrNull() ?: 0, authKey,
                                                        onSuccess = {
                                                            val grantPermissionTask = grantPermissionTikiUser(userId, it?.channelSerial ?: "")
                                                            grantPermissionTask
                                                                .addOnSuccessListener { statusCode ->
                                                                    Timber.d("Tiki-log Status code from tiki is : $statusCode")
                                                                    // Any status other than 200 is only logged, and no
                                                                    // access is posted.
                                                                    if (statusCode == 200) {
                                                                        when (_priceTierLiveData.value) {
                                                                            VIP_TIER_PAID -> {
                                                                                liveEventRepository.getVipFreeChat(
                                                                                    authKey, event.chatId, onSuccess = {
                                                                                        _liveEventChatOnlyLiveData.postValue(
                                                                                            it
                                                                                        )
                                                                                    }
                                                                                )
                                                                            }

                                                                            PREMIUM_TIER_PAID -> {
                                                                                _liveEventChatLiveData.postValue(
                                                                                    true
                                                                                )
                                                                            }
                                                                        }
                                                                        // Video access is granted for every 200 response,
                                                                        // whatever the tier.
                                                                        hasAccessToLiveVideoLiveData.postValue(
                                                                            true
                                                                        )
                                                                        // Reposts the current tier with no change, so its
                                                                        // observers run again now that access has been
                                                                        // granted.
                                                                        _priceTierLiveData.postValue(
                                                                            _priceTierLiveData.value
                                                                        )
                                                                    } else {
                                                                        Timber.e("Tiki Task failed due to statusCode: $statusCode")
                                                                    }
                                                                }
                                                                .addOnFailureListener { exception ->
                                                                    Timber.e("Tiki Task failed due to : " + exception.message)
                                                                }
                                                        },
                                                        onFailure = { _, errorMessage ->
                                                            Timber.e(errorMessage)
                                                        })
                    }
                } ?:
                // If no ongoing live event show appropriate error message
                _ongoingLiveEventLiveData.postValue(false)
            } else {
                // An empty or missing event list marks the live event as not ongoing.
                _ongoingLiveEventLiveData.postValue(false)
            }
        }

    /**
     * The products found for the queried live event id: the first one is the ticket to buy. An
     * empty list starts no purchase.
     */
    fun onExchangeTokenReceived(skuDetailsList: List<SkuDetails>) {
        skuDetailsList.firstOrNull()?.let {
            _liveEventSkuDetailsLiveData.postValue(SingleEvent(it))
        }
    }

    /**
     * A purchase is pending: the screen shows the waiting message, and no new purchase starts
     * while it waits.
     */
    fun onPurchasePending() {
        _showWaitingMessageLiveData.postValue(true)
    }

    /**
     * The player was closed: the live button follows the last known state of the live event
     * again, and a pending click is dropped.
     */
    fun onMediaPlayerClosed() {
        // The click is cleared first, so observers of ongoing that check liveButtonClickedState do
        // not reopen the player.
        liveButtonClickedState = false
        // Re-posts the same value only when one exists, which makes observers react again without
        // changing the state.
        _ongoingLiveEventLiveData.value?.let {
            _ongoingLiveEventLiveData.postValue(it)
        }
    }

    /**
     * onSuccess is called with whatever the repository returns, including null, while onFailure is
     * handed to the repository itself, so callers check for null.
     */
    private fun getVideoStreamingChannelDetails(eventId: Int,
                                                authKey: String,
                                                onSuccess: (VideoStreamingChannelDetails?) -> Unit,
                                                onFailure: (Int, String?) -> Unit) {
        // viewModelScope cancels this coroutine when the ViewModel is cleared, so neither callback
        // runs after that.
        viewModelScope.launch {
            videoStreamingRepository.getVideoStreamingChannelDetails(eventId, authKey, onFailure).also {
                onSuccess(it)
            }
        }
    }

    private fun grantPermissionTikiUser(userId: String, channelId: String): Task<Int> {
        val tikiGrantPermission =
            Firebase.functions.getHttpsCallable(TIKI_GRANT_PERMISSION_FUNCTION_NAME)
        // The user id and channel id are sent as a map in the callable's request data.
        val data = hashMapOf(
            "user_id" to userId,
            "channel_id" to channelId
        )
        // Maps the callable's result data, {"status": code}, to an Int status code, which the caller
        // compares against 200.
        return tikiGrantPermission.call(data)
            .continueWith { task ->
                val result = (task.result?.data as Map<*, *>)["status"] as Int
                result
            }
    }

    /**
     * Detaches every registration that was set. A registration still null is skipped by the safe
     * call.
     */
    fun onRemoveFirebaseListeners() {
        removeAlbumsListener()
        removeConcertsListener()
        removeStampsListener()
        removeRewardsListener()
        removeMerchListener()
        removeMediaListener()
        removeProfileListener()
        removeLiveEventListener()
    }

    /**
     * Assigned by the set*Listener methods and read only by the matching remove*Listener methods.
     */
    private var profileRegistration: ListenerRegistration? = null
    private var albumsRegistration: ListenerRegistration? = null
    private var concertsRegistration: ListenerRegistration? = null
    private var stampsRegistration: ListenerRegistration? = null
    private var rewardsRegistration: ListenerRegistration? = null
    private var merchRegistration: ListenerRegistration? = null
    private var mediaRegistration: ListenerRegistration? = null
    private var liveEventRegistration: ListenerRegistration? = null

    /**
     * Each remover returns the result of remove(), or null when no registration was set.
     */
    private fun removeProfileListener() =
        profileRegistration?.let { it.remove() }

    private fun removeAlbumsListener() =
        albumsRegistration?.let { it.remove() }

    private fun removeConcertsListener() =
        concertsRegistration?.let { it.remove() }

    private fun removeStampsListener() =
        stampsRegistration?.let { it.remove() }

    private fun removeRewardsListener() =
        rewardsRegistration?.let { it.remove() }

    private fun removeMerchListener() =
        merchRegistration?.let { it.remove() }

    private fun removeMediaListener() =
        mediaRegistration?.let { it.remove() }

    private fun removeLiveEventListener() =
        liveEventRegistration?.let { it.remove() }
}
