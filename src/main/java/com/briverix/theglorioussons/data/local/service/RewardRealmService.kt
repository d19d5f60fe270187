/*
 * Reads, upserts and clears RewardRealm rows in a caller-supplied Realm. All writes run
 * synchronously, and a failed upsert is rolled back before the method returns false.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.RewardRealm
import io.realm.Realm

class RewardRealmService {

    fun getRewards(realm: Realm) : List<RewardRealm> {
        // Sorted ascending by the order field; the results stay live and bound to the given realm.
        return realm.where(RewardRealm::class.java).findAll().sort("order")
    }

    fun addOrUpdateRewards(realm: Realm, rewards: List<RewardRealm>) : Boolean {
        return try {
            realm.beginTransaction()
            // The whole list is upserted by primary key within one transaction.
            realm.copyToRealmOrUpdate(rewards)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    fun deleteRewards(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(RewardRealm::class.java).findAll()?.deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }
}
