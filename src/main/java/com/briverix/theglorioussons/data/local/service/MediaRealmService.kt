/*
 * Reads, upserts and clears MediaRealm rows in a caller-supplied Realm. Single items and lists are
 * written the same way, in a synchronous transaction on the caller's thread. A failed write is
 * rolled back before the method returns false.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.MediaRealm
import io.realm.Realm

class MediaRealmService {

    fun getAllMedia(realm: Realm) : List<MediaRealm> {
        return realm.where(MediaRealm::class.java).findAll()
    }

    fun addOrUpdateMedia(realm: Realm, mediaItem: MediaRealm) : Boolean {
        return try {
            realm.beginTransaction()
            // Upserts by primary key: an existing row with the same key is overwritten, and
            // otherwise a new row is added.
            realm.copyToRealmOrUpdate(mediaItem)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            // Rolls back so the realm is not left inside an open transaction for the next caller.
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    /**
     * This list overload runs in one transaction, so either all items commit or none do.
     */
    fun addOrUpdateMedia(realm: Realm, mediaFeeds: List<MediaRealm>) : Boolean {
        return try {
            realm.beginTransaction()
            realm.copyToRealmOrUpdate(mediaFeeds)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    fun deleteMedia(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(MediaRealm::class.java).findAll()?.deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }

}
