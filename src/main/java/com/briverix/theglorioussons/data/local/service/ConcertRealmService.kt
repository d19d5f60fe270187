/*
 * Reads, upserts and clears ConcertRealm rows in a Realm the caller supplies, keeping no state of
 * its own. Upserts run on a background Realm through an asynchronous transaction, while deletion
 * runs synchronously on the caller's instance.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.ConcertRealm
import io.realm.Realm

class ConcertRealmService {

    fun getConcerts(realm: Realm) : List<ConcertRealm> {
        // The rows come back unsorted, and the live results are bound to the given realm.
        return realm.where(ConcertRealm::class.java).findAll()
    }

    fun getConcertById(realm: Realm, id: String) : ConcertRealm? {
        // Matches the id field exactly; returns null when no row has this id.
        return realm.where(ConcertRealm::class.java).equalTo(ID, id).findFirst()
    }

    fun addOrUpdateConcerts(realm: Realm, concerts: List<ConcertRealm>, onResult: (Boolean) -> Unit) : Boolean {
        return try {
            realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
                bgRealm.insertOrUpdate(concerts)
            }, Realm.Transaction.OnSuccess {
                onResult(true)
            })
            true
        } catch (ex: Exception) {
            false
        }
    }

    fun deleteConcerts(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(ConcertRealm::class.java).findAll()?.deleteAllFromRealm()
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
