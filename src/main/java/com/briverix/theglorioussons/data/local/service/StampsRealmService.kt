/*
 * Reads, upserts and clears BadgeRealm rows in a Realm the caller supplies. Upserts run as an
 * asynchronous transaction on a background Realm, and deletion runs synchronously on the caller's
 * instance.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.BadgeRealm
import io.realm.Realm

class StampsRealmService {

    fun getStamps(realm: Realm) : List<BadgeRealm> {
        // Returns all badges unsorted, as live results.
        return realm.where(BadgeRealm::class.java).findAll()
    }

    fun addOrUpdateStamps(realm: Realm, badges: List<BadgeRealm>, onResult: (Boolean) -> Unit) : Boolean {
        return try {
            // Returns true once the write is queued; onResult(true) is called only after the
            // background commit succeeds.
            realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
                bgRealm.insertOrUpdate(badges)
            }, Realm.Transaction.OnSuccess {
                onResult(true)
            })
            true
        } catch (ex: Exception) {
            false
        }
    }

    fun deleteStamps(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(BadgeRealm::class.java).findAll()?.deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }
}
