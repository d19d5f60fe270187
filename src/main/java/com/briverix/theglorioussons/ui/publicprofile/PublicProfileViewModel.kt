/*
 * Drives a public profile screen: it loads another user's profile and the collection items that
 * profile owns, posts them to the UI as one ordered list, and opens or reuses a private chat
 * channel with that user. Loading starts with onInit, whose profile fetch then refreshes
 * memorabilia and the album, concert, merch and stamp categories into the shared contentMap, each
 * keeping only items whose ids the profile lists. The category callbacks post nothing to
 * contentLiveData until memorabilia has arrived once, after which every category update rebuilds
 * the whole list. Firestore snapshot listeners, added and removed by the paired
 * onSetFirebaseSyncListeners and onRemoveFirebaseSyncListeners, refetch the profile or ask the
 * repositories to sync their collections.
 */
package com.briverix.theglorioussons.ui.publicprofile

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.AlbumsRepository
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.MemorabiliaRepository
import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.CategoryModel
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.ProfileModelLite
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.data.model.collection.ContentModel
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.ChatStatusListener
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Channels
import com.twilio.chat.ErrorInfo

import kotlin.properties.Delegates

import org.json.JSONObject

class PublicProfileViewModel(private val blackBoxChatClient: BlackBoxChatClient,
                             private val profileRepository: ProfileRepository,
                             private val albumsRepository: AlbumsRepository,
                             private val concertsRepository: ConcertsRepository,
                             private val memorabiliaRepository: MemorabiliaRepository,
                             private val stampsRepository: StampsRepository,
                             private val merchandiseRepository: MerchandiseRepository) : BaseViewModel() {


    /**
     * Each field keeps only the latest handle from its set method, so the matching remove detaches
     * just that one; setting listeners twice without removing replaces the earlier handle.
     */
    private var albumsRegistration: ListenerRegistration? = null
    private var concertsRegistration: ListenerRegistration? = null
    private var merchRegistration: ListenerRegistration? = null
    private var profileRegistration: ListenerRegistration? = null
    private var stampsRegistration: ListenerRegistration? = null
    /**
     * Written by the refresh callbacks and read in a fixed order by refreshContentOnUi; an entry
     * stays until overwritten or cleared, so a later empty fetch leaves the previous category in
     * place.
     */
    private val contentMap = mutableMapOf<Category, CategoryModel>()
    /**
     * Re-renders each time memorabilia arrives, so a refetched profile reaches the UI; a category
     * stored after the first arrival re-renders by itself.
     */
    private var isMemorabiliaAvailable by Delegates.observable(false) { _, _, newValue ->
        if (newValue) {
            refreshContentOnUi()
        }
    }
    /**
     * Methods that need the id test isInitialized and return quietly when called before onInit.
     */
    private lateinit var profileId: String
    /**
     * Null until the first fetch returns; the four category refreshes do nothing while it is null,
     * and clearCache resets it.
     */
    private var profileModel: ProfileModel? = null
    private val _profileUsernameLiveData = MutableLiveData<SingleEvent<String>>()
    val profileUsernameLiveData: LiveData<SingleEvent<String>>
        get() = _profileUsernameLiveData
    private val _contentLiveData = MutableLiveData<List<ContentModel>>()
    val contentLiveData: LiveData<List<ContentModel>>
        get() = _contentLiveData
    private val _onChannelJoinedLiveData = MutableLiveData<SingleEvent<Channel>>()
    val onChannelJoinedLiveData: LiveData<SingleEvent<Channel>>
        get() = _onChannelJoinedLiveData
    private val _onChannelJoiningFailureLiveData = MutableLiveData<SingleEvent<String>>()
    val onChannelJoiningFailureLiveData: LiveData<SingleEvent<String>>
        get() = _onChannelJoiningFailureLiveData
    private val onCollectionSyncListenerFailureLiveData = MutableLiveData<FirebaseFirestoreException>()

    /**
     * Clears cached data and then closes the instance from getRealm(), so no repository call using
     * it should run after the ViewModel is cleared; the Firestore listeners are detached
     * separately through onRemoveFirebaseSyncListeners.
     */
    override fun onCleared() {
        super.onCleared()
        clearCache()
        getRealm().close()
    }

    /**
     * Storing the id first is required, because onRefreshProfileCache returns without fetching
     * while profileId is uninitialized.
     */
    fun onInit(profileId: String) {
        this.profileId = profileId

        onRefreshProfileCache()
    }

    /**
     * The profile listener silently skips attaching if onInit has not run, while the four
     * collection listeners attach regardless of the id.
     */
    fun onSetFirebaseSyncListeners() {
        setPublicProfileSyncListener()
        setAlbumsSyncListener()
        setConcertsSyncListener()
        setStampsSyncListener()
        setMerchSyncListener()
    }

    /**
     * Needs the viewed profile already fetched with an id and a name; otherwise it returns without
     * posting any event.
     */
    fun onStartConversation() {
        val toProfile = this.profileModel ?: return
        val toId = toProfile.id ?: return
        val toName = toProfile.name ?: return

        // The profile returned here is the sending side of the conversation, and its id and name
        // must be non-null before a new channel is built.
        profileRepository.getProfile(getRealm(), false) {
            it ?: return@getProfile

            val channels = blackBoxChatClient.channels ?: return@getProfile
            // An already subscribed channel whose unique name matches the pair is reused and
            // posted as joined, so no duplicate channel is created.
            val existingChannel = doesChannelExist(channels.subscribedChannels, it.id, toId)

            existingChannel?.run {
                _onChannelJoinedLiveData.postValue(SingleEvent(this))
                return@getProfile
            }

            val fromName = it.name ?: return@getProfile
            val fromId = it.id ?: return@getProfile

            // Photo URL and verified flag for the recipient come from the viewed profile, while
            // the sender uses its photoPath.
            buildChannel(channels,
                    fromName, fromId, it.photoPath, it.verified,
                    toName, toId, this.profileModel!!.photoUrl, this.profileModel!!.verified)
        }
    }

    fun onRemoveFirebaseSyncListeners() {
        removeProfileListener()
        removeAlbumsListener()
        removeConcertsListener()
        removeStampsListener()
        removeMerchListener()
    }

    /**
     * Each successful fetch replaces profileModel, posts the username or, failing that, the name
     * or an empty string, and then refetches every content category.
     */
    fun onRefreshProfileCache() {
        if (!this::profileId.isInitialized) return

        profileRepository.fetchProfileById(profileId) {
            this.profileModel = it
            _profileUsernameLiveData.postValue(SingleEvent(it.username ?: it.name ?: ""))

            // Must follow the assignment above, since the category refreshes read profileModel and
            // return early while it is null.
            onRefreshContentCache()
        }
    }

    /**
     * Keeps the albums whose id appears in the profile's albumIds; an empty repository result or
     * an empty id list returns without touching contentMap.
     */
    fun onRefreshAlbumsCache() {
        profileModel ?: return

        albumsRepository.getAlbums(getRealm()) { albums ->
            if (albums.isNullOrEmpty()) {
                return@getAlbums
            }

            if (this.profileModel!!.albumIds.isNullOrEmpty()) {
                return@getAlbums
            }

            val albumModels = mutableListOf<AlbumModel>()

            // Matched items follow the profile's id order and a repeated id adds the album twice;
            // e.g. albumIds [a1, a2] with orders 2 and 1 yields [a1, a2] before sorting.
            profileModel!!.albumIds?.onEach { userPossessedId ->
                albums.onEach { album ->
                    if (userPossessedId == album.id) {
                        albumModels.add(album)
                    }
                }
            }

            // Sorting ascending by order turns the example above into [a2, a1].
            contentMap[Category.ALBUMS] = CategoryModel(Category.ALBUMS, albumModels.sortedBy { it.order })
            // Before memorabilia has arrived the entry is only stored; the observable flag renders
            // it later.
            if (isMemorabiliaAvailable) refreshContentOnUi()
        }
    }

    /**
     * Same matching as albums, against concertIds.
     */
    fun onRefreshConcertsCache() {
        profileModel ?: return

        concertsRepository.getConcerts(getRealm()) { concerts ->
            if (concerts.isNullOrEmpty()) {
                return@getConcerts
            }

            if (this.profileModel!!.concertIds.isNullOrEmpty()) {
                return@getConcerts
            }

            val concertModels = mutableListOf<ConcertModel>()

            profileModel!!.concertIds?.onEach { userPossessedId ->
                concerts.onEach { concert ->
                    if (userPossessedId == concert.id) {
                        concertModels.add(concert)
                    }
                }
            }

            // Newest first: dates sorted descending, so a later concert comes before an earlier
            // one.
            contentMap[Category.CONCERTS] = CategoryModel(Category.CONCERTS, concertModels.sortedByDescending { it.date })
            if (isMemorabiliaAvailable) refreshContentOnUi()
        }
    }

    /**
     * Same matching as albums, against stampIds, ordered newest date first.
     */
    fun onRefreshStampsCache() {
        profileModel ?: return

        stampsRepository.getStamps(getRealm()) { stamps ->
            if (stamps.isNullOrEmpty()) {
                return@getStamps
            }

            if (this.profileModel!!.stampIds.isNullOrEmpty()) {
                return@getStamps
            }

            val stampModels = mutableListOf<StampModel>()

            profileModel!!.stampIds?.onEach { userPossessedId ->
                stamps.onEach { stamp ->
                    if (userPossessedId == stamp.id) {
                        stampModels.add(stamp)
                    }
                }
            }

            contentMap[Category.STAMPS] = CategoryModel(Category.STAMPS, stampModels.sortedByDescending { it.date })
            if (isMemorabiliaAvailable) refreshContentOnUi()
        }
    }

    fun onRefreshMerchCache() {
        profileModel ?: return

        merchandiseRepository.getMerch(getRealm()) { merch ->
            if (merch.isNullOrEmpty()) {
                return@getMerch
            }

            if (this.profileModel!!.merchIds.isNullOrEmpty()) {
                return@getMerch
            }

            val merchModels = mutableListOf<MerchModel>()

            // Merch ids are keyed entries rather than plain strings; only the value under "id" is
            // compared with each item's id.
            profileModel!!.merchIds?.onEach { userPossessedId ->
                merch.onEach { merchModel ->
                    if (userPossessedId["id"] == merchModel.id) {
                        merchModels.add(merchModel)
                    }
                }
            }

            contentMap[Category.MERCH] = CategoryModel(Category.MERCH, merchModels.sortedBy { it.order })
            if (isMemorabiliaAvailable) refreshContentOnUi()
        }
    }

    /**
     * An empty result stores no memorabilia category but still sets the flag, so the other
     * categories begin to render.
     */
    private fun onRefreshMemorabiliaCache() {
        if (!this::profileId.isInitialized) return

        profileRepository.fetchMemorabilia(profileId) { memorabilia ->
            if (memorabilia.isNotEmpty()) {
                contentMap[Category.MEMORABILIA] = CategoryModel(Category.MEMORABILIA, memorabilia)
            }

            isMemorabiliaAvailable = true
        }
    }

    /**
     * These calls only start the fetches; each callback writes contentMap on its own, in whatever
     * order the results return.
     */
    private fun onRefreshContentCache() {
        onRefreshMemorabiliaCache()
        onRefreshAlbumsCache()
        onRefreshConcertsCache()
        onRefreshMerchCache()
        onRefreshStampsCache()
    }

    /**
     * Rebuilds the entire list from scratch on each call: the profile summary first, if loaded,
     * then any stored categories.
     */
    internal fun refreshContentOnUi() {
        val profileUiList = mutableListOf<ContentModel>()

        profileModel?.let {
            // With city Lisbon and country Portugal this gives "Lisbon, Portugal"; if either is
            // null the value falls back to "Unknown location".
            val location =
                    if (it.city != null && it.country != null) {
                        "${it.city}, ${it.country}"
                    } else {
                        null
                    } ?: "Unknown location"

            // Prefers photoUrl; when only photoPath is set, the storage path itself is passed on
            // as the picture.
            val photo = when {
                it.photoUrl != null -> it.photoUrl

                it.photoPath != null -> {
                    FirebaseStorage.getInstance()
                            .getReference(it.photoPath!!)

                    it.photoPath
                }

                else -> null
            }

            val profileModelLite = ProfileModelLite(
                    name = it.name,
                    isVerified = it.verified,
                    location = location,
                    picture = photo)

            profileUiList.add(profileModelLite)
        }

        // Display order is fixed here: albums, concerts, memorabilia, merch, stamps, regardless of
        // which result arrived first, and missing categories are skipped.
        contentMap[Category.ALBUMS]?.run { profileUiList.add(this) }
        contentMap[Category.CONCERTS]?.run { profileUiList.add(this) }
        contentMap[Category.MEMORABILIA]?.run { profileUiList.add(this) }
        contentMap[Category.MERCH]?.run { profileUiList.add(this) }
        contentMap[Category.STAMPS]?.run { profileUiList.add(this) }

        // postValue can be called from any thread; several posts before the main thread runs
        // deliver only the last list.
        _contentLiveData.postValue(profileUiList)
    }

    /**
     * Shared by all five snapshot listeners; the error is both posted and logged.
     */
    private fun handleCollectionSyncListenerException(exception: FirebaseFirestoreException) {
        onCollectionSyncListenerFailureLiveData.postValue(exception)

        Log.e(PublicProfileViewModel::class.java.simpleName, "$exception")
    }

    /**
     * Returns the first subscribed channel whose unique name equals the one computed for this
     * pair, or null when the sender id or channel list is missing; channels without a unique name
     * are ignored.
     */
    private fun doesChannelExist(channels: List<Channel>?, fromId: String?, toId: String): Channel? {
        if (fromId == null || channels == null) {
            return null
        }

        for (channel in channels) {
            if (channel.uniqueName == null) {
                continue
            }

            val uniqueChannelName = computeChannelUniqueName(fromId, toId)

            if (channel.uniqueName == uniqueChannelName) {
                return channel
            }
        }

        return null
    }

    /**
     * Creates a private channel named for the pair, stores both participants' display data as
     * channel attributes, then joins it and invites the recipient.
     */
    private fun buildChannel(channels: Channels, fromName: String, fromId: String, fromPhotoUrl: String?, fromIsVerified: Boolean, toName: String, toId: String, toPhotoUrl: String?, toIsVerified: Boolean) {
        channels.channelBuilder()?.run {
            // Names are joined with no separator, so Ann and Bob give the friendly name "AnnBob".
            this.withFriendlyName(fromName + toName)
            this.withUniqueName(computeChannelUniqueName(fromId, toId))
            this.withType(Channel.ChannelType.PRIVATE)
            // For ids u1 and u2 the attributes hold u1-photo, u1-name, u2-photo and u2-name, plus
            // u1-verified or u2-verified set to "verified" only for verified users.
            JSONObject().run {
                accumulate("$fromId-photo", fromPhotoUrl)
                accumulate("$fromId-name", fromName)

                if (fromIsVerified) {
                    accumulate("$fromId-verified", "verified")
                }

                accumulate("$toId-photo", toPhotoUrl)
                accumulate("$toId-name", toName)

                if (toIsVerified) {
                    accumulate("$toId-verified", "verified")
                }

                this@run
            }.let { withAttributes(it) }

            // Outcome reaches the UI only through the two SingleEvent LiveData fields: a joined
            // channel on success, an error message on build, join or invite failure.
            this.build(object : CallbackListener<Channel>() {
                override fun onSuccess(channel: Channel) {
                    channel.join(ChatStatusListener(
                            {
                                _onChannelJoinedLiveData.postValue(SingleEvent(channel))
                            },
                            { error ->
                                _onChannelJoiningFailureLiveData.postValue(SingleEvent(error.message))
                            }))

                    // The invite is sent straight after the join request without waiting for the
                    // join to finish, and a failed invite is reported through the same failure
                    // event as a failed join.
                    channel.members?.run {
                        this.inviteByIdentity(toId,
                                ChatStatusListener { error ->
                                    _onChannelJoiningFailureLiveData.postValue(SingleEvent(error.message))
                                })
                    }
                }

                override fun onError(errorInfo: ErrorInfo) {
                    val errorThrown = errorInfo.message
                    _onChannelJoiningFailureLiveData.postValue(SingleEvent(errorThrown))

                    Log.e(PublicProfileViewModel::class.java.simpleName,
                            errorThrown)
                }
            })
        }
    }

    // Orders both ids so that either participant computes the same channel name.
    private fun computeChannelUniqueName(fromId: String, toId: String): String {
        // For ids b7 and a3 both participants get "a3-b7"; identical ids give just the id.
        return when {
            fromId < toId -> "$fromId-$toId"
            fromId > toId -> "$toId-$fromId"
            else -> fromId
        }
    }

    /**
     * A Firestore snapshot listener also fires once on attach, so attaching triggers an immediate
     * profile refetch and every later change to the document refetches again.
     */
    private fun setPublicProfileSyncListener() {
        if (!this::profileId.isInitialized) return
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val firestoreCollectionProfile = firebaseFirestore.collection("profiles")
        val firestoreDocument = firestoreCollectionProfile.document(profileId)

        profileRegistration = firestoreDocument.addSnapshotListener { _, exception ->
            when (exception) {
                null -> {
                    onRefreshProfileCache()
                }

                else -> {
                    handleCollectionSyncListenerException(exception)
                }
            }
        }
    }

    /**
     * Each collection listener reacts to any change in the whole collection by asking its
     * repository to sync into the local store; none of them writes contentMap directly.
     */
    private fun setAlbumsSyncListener() {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val firestoreCollectionAlbums = firebaseFirestore.collection("albums")

        albumsRegistration = firestoreCollectionAlbums.addSnapshotListener { _, exception ->
            when (exception) {
                null -> {
                    albumsRepository.syncAlbumData(getRealm())
                }

                else -> {
                    handleCollectionSyncListenerException(exception)
                }
            }
        }
    }

    private fun setConcertsSyncListener() {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val firestoreCollectionConcerts = firebaseFirestore.collection("concerts")

        concertsRegistration = firestoreCollectionConcerts.addSnapshotListener { _, exception ->
            when (exception) {
                null -> {
                    concertsRepository.syncConcertData(getRealm())
                }

                else -> {
                    handleCollectionSyncListenerException(exception)
                }
            }
        }
    }

    private fun setStampsSyncListener() {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val firestoreCollectionStamps = firebaseFirestore.collection("stamps")

        stampsRegistration = firestoreCollectionStamps.addSnapshotListener { _, exception ->
            when (exception) {
                null -> {
                    stampsRepository.syncStampsData(getRealm())
                }

                else -> {
                    handleCollectionSyncListenerException(exception)
                }
            }
        }
    }

    private fun setMerchSyncListener() {
        val firebaseFirestore = FirebaseFirestore.getInstance()
        val firestoreCollectionMerch = firebaseFirestore.collection("merch")

        merchRegistration = firestoreCollectionMerch.addSnapshotListener { _, exception ->
            when (exception) {
                null -> {
                    merchandiseRepository.syncMerchData(getRealm())
                }

                else -> {
                    handleCollectionSyncListenerException(exception)
                }
            }
        }
    }

    /**
     * Null-safe, so removal before any set, or twice, does nothing; the field keeps its handle
     * after removal.
     */
    private fun removeProfileListener() {
        profileRegistration?.remove()
    }

    private fun removeAlbumsListener() {
        albumsRegistration?.remove()
    }

    private fun removeConcertsListener() {
        concertsRegistration?.remove()
    }

    private fun removeStampsListener() {
        stampsRegistration?.remove()
    }

    private fun removeMerchListener() {
        merchRegistration?.remove()
    }

    /**
     * Leaves isMemorabiliaAvailable unchanged.
     */
    private fun clearCache() {
        profileModel = null
        contentMap.clear()
    }

    /**
     * These expose the repositories' own sync-state LiveData unchanged.
     */
    fun areAlbumsSynchronizedLiveData() = albumsRepository.areAlbumsSynchronizedLiveData()

    fun areConcertsSynchronizedLiveData() = concertsRepository.areConcertsSynchronizedLiveData()

    fun areStampsSynchronizedLiveData() = stampsRepository.areStampsSynchronizedLiveData()

    fun isMerchSynchronizedLiveData() = merchandiseRepository.isMerchSynchronizedLiveData()
}
