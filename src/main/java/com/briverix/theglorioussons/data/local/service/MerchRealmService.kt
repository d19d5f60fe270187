/*
 * Reads, upserts and clears MerchRealm rows in a Realm the caller passes in. Upserts run
 * asynchronously on a background Realm, and deletion runs synchronously.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.MerchRealm
import io.realm.Realm

class MerchRealmService {

    fun getMerch(realm: Realm) : List<MerchRealm> {
        // Ordered ascending by the order field, as live results.
        return realm.where(MerchRealm::class.java).findAll().sort("order")
    }

    fun addOrUpdateMerch(realm: Realm, merch: List<MerchRealm>, onResult: (Boolean) -> Unit) : Boolean {
       return try {
           // True only means the write was queued; onResult(true) follows the background commit.
           realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
               bgRealm.insertOrUpdate(merch)
           }, Realm.Transaction.OnSuccess {
               onResult(true)
           })
           true
        } catch (ex: Exception) {
           false
       }
    }

    fun deleteMerch(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(MerchRealm::class.java).findAll()?.deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }

}
