package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.local.model.MerchRealm
import com.briverix.theglorioussons.data.local.service.MerchRealmService
import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.data.remote.FirebaseMerchManager
import io.realm.Realm

/**
 * Keeps the Realm copy of merchandise in step with Firebase and exposes whether a sync finished.
 */
class MerchandiseRepository(
    private val firebaseManager: FirebaseMerchManager,
    private val merchRealmService: MerchRealmService
) {

    // LiveData to expose the result of the synchronization
    private val areMerchSynchronized = MutableLiveData<Boolean>()

    /**
     * onResult is skipped when the service returns null; items keep the stored order, with no
     * sorting here.
     */
    fun getMerch(realm: Realm, /* Fetches Merch data */ onResult: (List<MerchModel>) -> Unit) =
        // Fetch saved data from Realm
        merchRealmService.getMerch(realm)?.let { result ->
            // Turn Realm data to UI Data class (memory only) - Deep Copy
            val locallySavedMerch = arrayListOf<MerchModel>().apply {
                result.forEachIndexed { _, newMerch ->
                    add(merchRealmToUiModel(newMerch))
                }
            }

            onResult(locallySavedMerch)
        }

    /**
     * Both branches below add the Firebase item unchanged, so remote values always replace the
     * local ones for matching ids. A null or empty remote list, or a null local read, writes
     * nothing and leaves the synchronized flag as it was.
     */
    fun syncMerchData(realm: Realm) {
        firebaseManager.fetchMerch { firebaseMerch ->
            // Fetch saved data from Realm
            merchRealmService.getMerch(realm)?.let { locallySavedMerch ->

                // Turn Realm data to UI Data class (memory only)  - Deep Copy
                val locallySavedMerchArrayList = arrayListOf<MerchModel>().apply {
                    locallySavedMerch.forEach { merch ->
                        add(merchRealmToUiModel(merch))
                    }
                }

                // Turn memory Data Model to Realm-ready data: realmObj and save in Realm - Deep copy

                // Handle null or empty list of Merchandise data
                if (firebaseMerch.isNullOrEmpty()) return@fetchMerch

                // Turn UI DataModel into Realm data model
                firebaseMerch.let { merchList ->
                    val realmMerchList =
                        arrayListOf<MerchRealm>().apply {
                            merchList.forEach merchIterator@{ newMerch ->
                                val locallySavedMerchData = locallySavedMerchArrayList
                                    .find { it.id == newMerch.id }

                                // Do not allow to overwrite data obtained by software on phone
                                // Overwrite data coming from Firebase (data manually changed at Firebase)
                                locallySavedMerchData?.let {
                                    // Object found = it is being STORED
                                    add(merchModelToRealmModel(newMerch))
                                } ?: run {

                                    // Object not found = it is being added
                                    add(merchModelToRealmModel(newMerch))
                                }
                            }
                        }
                    // Save to Realm, then notify that merch is synchronized
                    merchRealmService.addOrUpdateMerch(realm, realmMerchList) {
                        // Set only after the write callback runs. This is a plain Boolean, not a
                        // SingleEvent, so LiveData hands the last value again to every new
                        // observer.
                        areMerchSynchronized.postValue(true)
                    }
                }
            }
        }
    }

    /**
     * Goes straight to Firebase; nothing is read from or written to Realm.
     */
    fun fetchMerchQrData(
        merchId: String,
        merchQrId: String,
        /* Get Merch QR data */
        onResult: (MerchQrScannerResult) -> Unit
    ) =
        firebaseManager.fetchMerchQrData(
            merchId,
            merchQrId
        ) { result ->
            onResult(result)
        }

    fun deleteMerch(realm: Realm): Boolean = merchRealmService.deleteMerch(realm)

    fun isMerchSynchronizedLiveData(): LiveData<Boolean> {
        return areMerchSynchronized
    }

    // Copy Realm data into a plain UI model
    private fun merchRealmToUiModel(merch: MerchRealm): MerchModel =
        MerchModel(
            id = merch.id,
            image = merch.image,
            order = merch.order,
            title = merch.title,
            count = merch.count
        )

    // Turn memory Data Model to Realm-ready data: realm Object
    private fun merchModelToRealmModel(firebaseMerch: MerchModel): MerchRealm =
        MerchRealm(
            id = firebaseMerch.id,
            image = firebaseMerch.image,
            order = firebaseMerch.order,
            title = firebaseMerch.title,
            count = firebaseMerch.count
        )
}
