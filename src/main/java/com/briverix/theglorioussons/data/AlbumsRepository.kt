package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.AlbumRealm
import com.briverix.theglorioussons.data.local.service.AlbumRealmService
import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.data.remote.AlbumsSnapshotListener
import com.google.firebase.firestore.FirebaseFirestore

import io.realm.Realm

/**
 * Keeps the Realm copy of the albums in step with Firestore's albums collection.
 */
class AlbumsRepository(
    private val albumRealmService: AlbumRealmService
) {

    private val areAlbumsSynchronized = MutableLiveData<Boolean>()

    /**
     * Calls onResult at once with the stored albums, ascending by order.
     */
    fun getAlbums(realm: Realm, onResult: (List<AlbumModel>) -> Unit) {
        onResult(albumRealmService.getAlbums(realm).map { albumRealmToUiModel(it) })
    }

    /**
     * onResult is skipped when id is null or no stored album has it.
     */
    fun getAlbumById(realm: Realm, id: String?, onResult: (AlbumModel) -> Unit) {
        id ?: return
        albumRealmService.getAlbumById(realm, id)?.let { onResult(albumRealmToUiModel(it)) }
    }

    /**
     * Writes every album read from Firestore over the stored one with the same id, then posts true.
     * A failed read writes nothing and posts nothing.
     */
    fun syncAlbumData(realm: Realm) {
        FirebaseFirestore.getInstance().collection(ALBUMS_COLLECTION)
            .get()
            .addOnSuccessListener(AlbumsSnapshotListener { onlineAlbums ->
                if (onlineAlbums != null) {
                    albumRealmService.addOrUpdateAlbums(
                        realm,
                        onlineAlbums.map { albumModelToRealmModel(it) }
                    ) {
                        areAlbumsSynchronized.postValue(true)
                    }
                }
            })
    }

    fun deleteAlbums(realm: Realm): Boolean {
        return albumRealmService.deleteAlbums(realm)
    }

    fun areAlbumsSynchronizedLiveData(): LiveData<Boolean> {
        return areAlbumsSynchronized
    }

    private fun albumRealmToUiModel(album: AlbumRealm): AlbumModel {
        return AlbumModel(
            id = album.id ?: "",
            title = album.title,
            subtitle = album.subtitle,
            order = album.order,
            image = album.image,
            isActive = album.isActive
        )
    }

    private fun albumModelToRealmModel(album: AlbumModel): AlbumRealm {
        return AlbumRealm(
            id = album.id,
            title = album.title,
            subtitle = album.subtitle,
            order = album.order,
            image = album.image,
            isActive = album.isActive
        )
    }

    companion object {
        private const val ALBUMS_COLLECTION = "albums"
    }
}
