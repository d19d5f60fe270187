/*
 * Reads, upserts and clears AlbumRealm rows in a Realm the caller passes in. The class holds no
 * state, so the thread and lifetime of that Realm stay with the caller. List writes run as an
 * asynchronous transaction, and deletion runs as a synchronous one.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.AlbumRealm
import io.realm.Realm

class AlbumRealmService {

    fun getAlbums(realm: Realm) : List<AlbumRealm> {
        // Sorted ascending by the order field; the results stay live and tied to the given realm.
        return realm.where(AlbumRealm::class.java).findAll().sort("order")
    }

    fun getAlbumById(realm: Realm, id: String) : AlbumRealm? {
        return realm.where(AlbumRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun addOrUpdateAlbums(realm: Realm, albums: List<AlbumRealm>, onResult: (Boolean) -> Unit) : Boolean {
        return try {
            // Returns true as soon as the write is queued; onResult(true) comes later, after the
            // background commit.
            realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
                bgRealm.insertOrUpdate(albums)
            }, Realm.Transaction.OnSuccess {
                onResult(true)
            })
            true
        } catch (ex: Exception) {
            false
        }
    }

    fun deleteAlbums(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(AlbumRealm::class.java).findAll()?.deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }

    companion object {
        private const val ID = "id"
    }
}
