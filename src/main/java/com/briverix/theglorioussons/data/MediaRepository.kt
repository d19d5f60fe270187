/*
 * Keeps a local Realm store of media items in step with a remote list and hands plain copies of it
 * to callers. getMedia and syncMediaData both read every stored item and copy it into MediaModel
 * objects. syncMediaData then fetches the remote list, carries parsed URLs held on the phone into
 * the matching remote items, writes them all back and posts a true event. updateMedia reuses the
 * same write path by first rebuilding a MediaResponse, so playlist items always pass through the
 * same string-keyed maps. Every method takes its Realm from the caller, and the class keeps no
 * state except the sync LiveData.
 */
package com.briverix.theglorioussons.data

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.PlaylistItemRealm
import com.briverix.theglorioussons.data.local.service.MediaRealmService
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.model.PlaylistItemModel
import com.briverix.theglorioussons.data.remote.FirebaseMediaManager
import com.briverix.theglorioussons.data.remote.response.MediaResponse
import com.briverix.theglorioussons.util.livedata.SingleEvent
import io.realm.Realm
import io.realm.RealmList

class MediaRepository(
    private val firebaseManager: FirebaseMediaManager,
    private val mediaRealmService: MediaRealmService
) {

    // LiveData to expose the result of the synchronization
    private val _isMediaSynchronizedLiveData = MutableLiveData<SingleEvent<Boolean>>()
    /**
     * Exposed read-only. syncMediaData posts a new SingleEvent(true) after each completed write
     * and never posts false, so a sync that stops early leaves this value unchanged.
     */
    val isMediaSynchronizedLiveData: LiveData<SingleEvent<Boolean>> = _isMediaSynchronizedLiveData

    /**
     * Calls onResult only when the service returns a list; if getAllMedia gives null, the callback
     * never runs. The result is sorted newest first: dates that compare as A < B < C come out in
     * the order C, B, A.
     */
    fun getMedia(realm: Realm, onResult: (List<MediaModel>) -> Unit) {
        // Fetch saved data from Realm
        val locallySavedMedia: List<MediaRealm>? =
            mediaRealmService.getAllMedia(realm)

        locallySavedMedia?.let { locallySavedMediaRealms ->
            // Turn Realm data to UI Data class (memory only)
            val locallySavedMediaArrayList: ArrayList<MediaModel> =
                arrayListOf<MediaModel>().apply {
                    locallySavedMediaRealms.forEach() { realmObj: MediaRealm ->

                        realmObj.playlist?.let { playlistRealmObj ->
                            if(playlistRealmObj.isNotEmpty()){
                                // Logs the two titles only for playlists of exactly two items; it
                                // has no effect on the copied data.
                                if(playlistRealmObj.size == 2){
                                    Log.d("PLAYLIST-Get Media", playlistRealmObj[0]?.title.toString())
                                    Log.d("PLAYLIST-Get Media", playlistRealmObj[1]?.title.toString())
                                }
                            }
                        }

                        add(mediaRealmToUiModel(realmObj))
                    }
                }

            // Sort data based on "date" in descending order
            val sortedMediaList = locallySavedMediaArrayList.sortedByDescending { it.date }

            // Return sorted locally saved Media data
            onResult(sortedMediaList)
        }
    }

    fun syncMediaData(realm: Realm) {
        // All work runs inside the fetch callback, so nothing is read or written until the remote
        // list arrives.
        firebaseManager.fetchMedia { mediaList ->
            // Fetch saved data from Realm
            val locallySavedMedia: List<MediaRealm>? =
                mediaRealmService.getAllMedia(realm)

            // A null local list skips the whole merge, so nothing is saved and no event is posted.
            locallySavedMedia?.let { locallySavedMediaRealms ->

                // Turn Realm data to UI Data class (memory only)
                val locallySavedMediaArrayList: ArrayList<MediaModel> =
                    arrayListOf<MediaModel>().apply {
                        locallySavedMediaRealms.forEach() { realmObj: MediaRealm ->

                            realmObj.playlist?.let { playlistRealmObj ->
                                if(playlistRealmObj.isNotEmpty()){
                                    if(playlistRealmObj.size == 2){
                                        Log.d("PLAYLIST-Get Media sync", playlistRealmObj[0]?.title.toString())
                                        Log.d("PLAYLIST-Get Media sync", playlistRealmObj[1]?.title.toString())
                                    }
                                }
                            }

                            add(mediaRealmToUiModel(realmObj))
                        }
                    }

                // Turn memory Data Model to Realm-ready data: realmObj and save in Realm

                // Handle null list of Media data
                val mediaResponseArrayList = parseDate(mediaList) ?: return@fetchMedia

                // Turn UI DataModel into Realm data model
                val realmMediaList = arrayListOf<MediaRealm>().apply {

                    // Looks up each remote item's local copy by id, and both branches add the
                    // remote item, so only the hasParsedUrl case changes what is stored. Example:
                    // remote id 7 with a new photoUrl, and local id 7 with hasParsedUrl true,
                    // keeps the local photoUrl and videoUrl. If the local copy has hasParsedUrl
                    // false, the remote URLs are stored instead.
                    mediaResponseArrayList.forEach mediaIterator@{ media: MediaResponse ->
                        val locallySavedMediaData: MediaModel? =
                            locallySavedMediaArrayList.find { it.id == media.id }

                        // Do not allow to overwrite data obtained by software on phone
                        // Overwrite data coming from Firebase (data manually changed at Firebase)
                        locallySavedMediaData?.let { locallySavedData ->

                            // Keep the urls already parsed on the phone
                            if (locallySavedData.hasParsedUrl) {
                                // Always overwrite data coming from firebase
                                media.apply {
                                    // Mutates the fetched response object in place before it is
                                    // converted.
                                    photoUrl = locallySavedData.photoUrl
                                    videoUrl = locallySavedData.videoUrl
                                    hasParsedUrl = true
                                }
                            }

                            // Object found = it is being STORED
                            add(mediaModelToRealmModel(media))

                        } ?: run {

                            // Object not found = it is being ADDED
                            add(mediaModelToRealmModel(media))
                        }
                    }
                }

                // Writes the merged list first and only then posts the event; postValue can be
                // called from any thread, unlike setValue.
                mediaRealmService.addOrUpdateMedia(realm, realmMediaList)
                // Post the result to LiveData to notify the ViewModel
                _isMediaSynchronizedLiveData.postValue(SingleEvent(true))
            }
        }
    }

    fun updateMedia(realm: Realm, mediaModel: MediaModel) {
        // Builds a MediaResponse so the model goes through mediaModelToRealmModel, the same
        // conversion the sync uses.
        mediaRealmService.addOrUpdateMedia(realm, mediaModelToRealmModel(MediaResponse(
            id = mediaModel.id,
            date = mediaModel.date,
            photoUrl = mediaModel.photoUrl,
            // Only the non-null values of each item are put in its map
            playlist = arrayListOf<HashMap<String, Any>>().apply {
                // A null playlist gives an empty list. The keys here must match those read in
                // playlistHashMapToRealmMap. An item with title "A", no subtitle, url "u" and
                // isVideo true becomes {title=A, url=u, video=true} and comes back with a null
                // subtitle. An item lacking title, url or isVideo makes the later cast throw.
                mediaModel.playlist?.forEach { item ->
                    add(linkedMapOf<String, Any>().apply {
                        item.title?.let { put("title", it) }
                        item.subtitle?.let { put("subtitle", it) }
                        item.url?.let { put("url", it) }
                        item.isVideo?.let { put("video", it) }
                    })
                }
            },
            text = mediaModel.text,
            title = mediaModel.title,
            type = mediaModel.type,
            width = mediaModel.width,
            height = mediaModel.height,
            videoUrl = mediaModel.videoUrl,
            hasParsedUrl = mediaModel.hasParsedUrl
        )))
    }

    fun deleteMedia(realm: Realm): Boolean {
        // Returns the service's Boolean result unchanged.
        return mediaRealmService.deleteMedia(realm)
    }

    // Copy Realm data into a plain UI model
    private fun mediaRealmToUiModel(media: MediaRealm): MediaModel {
        // A null Realm playlist yields an empty list, so models built here never carry a null
        // playlist.
        val playlistCopy = arrayListOf<PlaylistItemModel>().apply {
            media.playlist?.forEach {
                add(playlistMapRealmToHashMap(it))
            }
        }

        // Copies every field into a plain MediaModel, so callers hold ordinary objects rather than
        // the Realm objects themselves.
        return MediaModel(
            id = media.id,
            date = media.date,
            photoUrl = media.photoUrl,
            playlist = playlistCopy,
            text = media.text,
            title = media.title,
            type = media.type,
            width = media.width,
            height = media.height,
            videoUrl = media.videoUrl,
            hasParsedUrl = media.hasParsedUrl
        )
    }

    // Turn memory Data Model to Realm-ready data: realm Object
    private fun mediaModelToRealmModel(media: MediaResponse): MediaRealm {
        // Item keys combine the media title and the item's position, not the media id. A title
        // "Live" with two items gives ids id_Live_0 and id_Live_1 once playlistHashMapToRealmMap
        // adds its prefix, and a null title gives id_null_0.
        val playlistCopy = RealmList<PlaylistItemRealm>().apply {
            media.playlist?.forEachIndexed { index, playlistItem: HashMap<String, Any> ->
                add(playlistHashMapToRealmMap(playlistItem, "${media.title}_${index}"))
            }
        }

        if (playlistCopy.isNotEmpty()) {
            if (playlistCopy.size == 2) {
                Log.d(
                    "PLAYLIST mediaModelToRealmModel",
                    "${playlistCopy[0].title}, ${playlistCopy[1].title}"
                )
            }
        }

        // hasParsedUrl is copied through, which is what lets a later sync keep the parsed URLs.
        return MediaRealm(
            id = media.id,
            date = media.date,
            photoUrl = media.photoUrl,
            playlist = playlistCopy,
            text = media.text,
            title = media.title,
            type = media.type,
            width = media.width,
            height = media.height,
            videoUrl = media.videoUrl,
            hasParsedUrl = media.hasParsedUrl
        )
    }

    /**
     * The stored item id is copied to the model, but updateMedia does not pass it back; a rewrite
     * regenerates ids from the media title and position.
     */
    private fun playlistMapRealmToHashMap(playlist: PlaylistItemRealm): PlaylistItemModel {
        Log.d("PLAYLIST playlistMapRealmToHashMap", playlist.title)
        return PlaylistItemModel(
            playlist.id,
            playlist.title,
            playlist.subtitle,
            playlist.url,
            playlist.isVideo
        )
    }

    private fun playlistHashMapToRealmMap(
        playlist: HashMap<String, Any>,
        key: String
    ): PlaylistItemRealm {
        // title, url and video use hard casts, so a missing or wrongly typed value throws,
        // starting with this log line. Only subtitle uses a safe cast and may become null.
        Log.d("PLAYLIST-FETCH", playlist["title"] as String)
        return PlaylistItemRealm(
            "id_$key",
            playlist["title"] as String,
            playlist["subtitle"] as? String,
            playlist["url"] as String,
            playlist["video"] as Boolean
        )
    }

    /**
     * Returns the list as given, so a null fetch result ends the sync at its call site without
     * saving anything.
     */
    private fun parseDate(mediaList: List<MediaResponse>?): List<MediaResponse>? {
        return mediaList
    }
}
