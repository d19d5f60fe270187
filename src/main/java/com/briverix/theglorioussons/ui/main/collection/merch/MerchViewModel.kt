/*
 * Holds the merch list for one profile and publishes it through a single-event LiveData. onInit
 * stores the profile, posts a loading outcome and then refreshes. The refresh asks the repository
 * for merch items using this view model's Realm, copies the owned counts from the profile onto
 * them, sorts them by order and posts a success outcome. The synchronization flag is read from the
 * repository on every access to the property, and the Realm is closed when the view model is
 * cleared.
 */
package com.briverix.theglorioussons.ui.main.collection.merch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.MerchandiseRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class MerchViewModel(private val merchandiseRepository: MerchandiseRepository)
    : BaseViewModel(), MerchContract.Event, MerchContract.Observable {

    override val merchLiveData = MutableLiveData<SingleEvent<Outcome<List<MerchModel>>>>()
    override val areMerchSynchronizedLiveData: LiveData<Boolean>
        get() = merchandiseRepository.isMerchSynchronizedLiveData()

    /**
     * Set only by onInit; until then a refresh returns early and posts nothing.
     */
    lateinit var profile: ProfileModel
    private var merch: List<MerchModel> = listOf()

    override fun onInit(profileModel: ProfileModel) {
        profile = profileModel
        merchLiveData.postValue(SingleEvent(Outcome.loading(true)))
        onRefreshMerchCache()
    }

    override fun onProvideMerch() {
        merchLiveData.postValue(SingleEvent(Outcome.success(merch)))
    }

    fun onRefreshMerchCache() {
        if (!::profile.isInitialized) return
        merchandiseRepository.getMerch(getRealm()) { merches ->
            if (merches.isNullOrEmpty()) {
                // A null or empty result clears the cached list and posts it empty.
                merch = listOf()
                onProvideMerch()
            } else {
                val merchIds = profile.merchIds

                // When the profile lists no merch ids, the cached list is emptied even though the
                // repository returned items, so an empty success is posted.
                if (null == merchIds || merchIds.isEmpty()) {
                    merch = listOf()
                }

                else {
                    // Copy the owned counts from the profile onto the matching merch items
                    merchIds.forEach { profileMerch ->
                        merches.forEach { theMerch ->
                            if (profileMerch["id"] == theMerch.id) {
                                // The repository's items are changed in place, and each profile
                                // entry must hold its count as a Long.
                                theMerch.count = profileMerch["count"] as Long
                            }
                        }
                    }
                    // Sorting happens only here, since the other branches post an empty list.
                    merch = merches.sortedBy { it.order }
                }
                onProvideMerch()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        getRealm().close()
    }
}
