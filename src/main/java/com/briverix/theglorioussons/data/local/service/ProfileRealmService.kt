/*
 * Stores at most one looked-up ProfileRealm for each value of the isPublicProfile flag. Reads and
 * deletes pick the first row with that flag value, and writes upsert synchronously, rolling back
 * on failure.
 */
package com.briverix.theglorioussons.data.local.service

import com.briverix.theglorioussons.data.local.model.ProfileRealm
import io.realm.Realm

class ProfileRealmService {

    fun getProfile(realm: Realm, isPublicProfile: Boolean) : ProfileRealm? {
        // Null when no profile has this flag value. If several rows share it, only the first is
        // returned.
        return realm.where(ProfileRealm::class.java).equalTo("isPublicProfile", isPublicProfile).findFirst()
    }

    fun addOrUpdateProfile(realm: Realm, profile: ProfileRealm) : Boolean {
        return try {
            realm.beginTransaction()
            // Upserts by primary key, not by the isPublicProfile flag.
            realm.copyToRealmOrUpdate(profile)
            realm.commitTransaction()
            true
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            false
        }
    }

    fun deleteProfile(realm: Realm, isPublicProfile: Boolean) : Boolean {
        return try {
            realm.beginTransaction()
            // Deletes only the first row with this flag value; finding none still commits and
            // returns true.
            realm.where(ProfileRealm::class.java).equalTo("isPublicProfile", isPublicProfile).findFirst()?.deleteFromRealm()
            realm.commitTransaction()
            true
        } catch (ex: Exception) {
            false
        }
    }

}
