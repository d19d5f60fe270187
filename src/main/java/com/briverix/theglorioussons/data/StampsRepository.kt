/*
 * Keeps a local Realm copy of stamps, stored as BadgeRealm, in step with the remote list and
 * exposes them as StampModel. syncStampsData fetches the remote stamps, compares them with the
 * converted local ones, and writes back only those with no equal local match. The synced flag is
 * set from the completion callback handed to addOrUpdateStamps, not right after the call.
 */
package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.BadgeRealm
import com.briverix.theglorioussons.data.local.service.StampsRealmService
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.data.remote.FirebaseStampsManager

import io.realm.Realm

class StampsRepository(
    private val firebaseManager: FirebaseStampsManager,
    private val stampsRealmService: StampsRealmService
) {

    private val areStampsSynchronizedLiveData = MutableLiveData<Boolean>()

    /**
     * Gives null and skips onResult when the service returns null.
     */
    fun getStamps(realm: Realm, onResult: (List<StampModel>) -> Unit): Unit? {
        return stampsRealmService.getStamps(realm)?.let { stamps ->
            onResult(stamps.map { badgeRealmToUiModel(it) })
        }
    }

    fun syncStampsData(realm: Realm) {
        firebaseManager.fetchStamps { onlineStamps ->
            if (onlineStamps != null) {
                // A null local read ends the sync with no write and no flag.
                stampsRealmService.getStamps(realm)?.let { existingStamps ->
                    val existingStampsUI = existingStamps.map { badgeRealmToUiModel(it) }
                    // The comparison uses equals on StampModel, so a remote stamp with any changed
                    // field counts as new.
                    val newStamps = onlineStamps.filter { !existingStampsUI.contains(it) }
                    if (newStamps.isNotEmpty()) {
                        stampsRealmService.addOrUpdateStamps(
                            realm,
                            newStamps.map { badgeModelToRealmModel(it) }
                        ) {
                            areStampsSynchronizedLiveData.postValue(true)
                        }
                    }
                }
            }
        }
    }

    fun deleteStamps(realm: Realm): Boolean {
        return stampsRealmService.deleteStamps(realm)
    }

    fun areStampsSynchronizedLiveData(): LiveData<Boolean> {
        return areStampsSynchronizedLiveData
    }

    /**
     * Maps photo to photoUrl and stamp to stampUrl; badgeRealmToUiModel reverses this, and the two
     * must stay in step for the equality check in syncStampsData.
     */
    private fun badgeModelToRealmModel(stamp: StampModel): BadgeRealm {
        return BadgeRealm(
            id = stamp.id,
            date = stamp.date,
            name = stamp.name,
            photoUrl = stamp.photo,
            stampUrl = stamp.stamp,
            isActive = stamp.isActive
        )
    }

    private fun badgeRealmToUiModel(badge: BadgeRealm): StampModel {
        return StampModel(
            id = badge.id,
            name = badge.name,
            date = badge.date,
            photo = badge.photoUrl,
            stamp = badge.stampUrl,
            isActive = badge.isActive
        )
    }
}
