/*
 * Keeps the local MemorabiliaRealm rows: reading them all, upserting one item asynchronously, and
 * deleting either every row or the one matching a path. Errors in the asynchronous write are
 * logged and reported to onResult(false). The synchronous deletes report success or failure
 * through their Boolean return value.
 */
package com.briverix.theglorioussons.data.local.service

import android.util.Log
import com.briverix.theglorioussons.data.local.model.MemorabiliaRealm
import io.realm.Realm

class MemorabiliaRealmService {

    fun getMemorabilia(realm: Realm) : List<MemorabiliaRealm> {
        return realm.where(MemorabiliaRealm::class.java).findAll()
    }

    /**
     * The default onResult ignores the outcome, so callers may leave it out.
     */
    fun addOrUpdateMemorabilia(realm: Realm, memorabilia: MemorabiliaRealm, onResult: (Boolean) -> Unit = {}) {
        try {
            realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
                bgRealm.insertOrUpdate(memorabilia)
            }, Realm.Transaction.OnSuccess {
                onResult(true)
            }, Realm.Transaction.OnError { throwable ->
                val message = throwable.localizedMessage ?: throwable.message ?: ""
                Log.e(MemorabiliaRealmService::class.java.simpleName, message)
                onResult(false)
            })
        } catch (e: Exception) {
            val message = e.localizedMessage ?: e.message ?: ""
            Log.e(MemorabiliaRealmService::class.java.simpleName, message)
        }
    }

    fun deleteMemorabilia(realm: Realm) : Boolean {
        return try {
            realm.beginTransaction()
            realm.where(MemorabiliaRealm::class.java).findAll()?.deleteAllFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }

    fun deleteMemorabiliaByPath(realm: Realm, path: String) : Boolean {
        return try {
            realm.beginTransaction()
            // A leading slash is added before matching, so the path "abc" deletes the stored row
            // "/abc". Only the first match is removed, and a miss still commits.
            realm.where(MemorabiliaRealm::class.java).equalTo(PATH, "/$path").findFirst()?.deleteFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }

    companion object {
        private const val PATH = "path"
    }
}
