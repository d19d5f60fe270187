/*
 * Builds and holds the stamp list shown for one profile. onInit stores the profile, posts a
 * loading state and rebuilds the list from the repository. In that list, stamps whose ids appear
 * in the profile are marked active and placed ahead of the rest. onRefreshStampsCache returns
 * early until onInit has stored the profile. Results reach the view wrapped in SingleEvent, and
 * clicks are resolved against the cached list.
 */
package com.briverix.theglorioussons.ui.main.collection.stamp

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.StampsRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class StampsViewModel(
        private val stampsRepository: StampsRepository
) : BaseViewModel(),
        StampsContract.Event,
        StampsContract.Observable {

    private lateinit var profile: ProfileModel

    /**
     * Cached ordered list; it stays empty until a refresh finds both stored stamps and profile
     * stamp ids.
     */
    private var stamps: List<StampModel> = emptyList()

    override val stampsLiveData: MutableLiveData<SingleEvent<Outcome<List<StampModel>>>> = MutableLiveData()

    override val onStampClickedLiveData: MutableLiveData<SingleEvent<StampClickedModel>> = MutableLiveData()

    /**
     * Each access calls the repository again; the LiveData is not kept here.
     */
    override val areStampsSynchronizedLiveData: LiveData<Boolean>
        get() = stampsRepository.areStampsSynchronizedLiveData()

    override fun onInit(profileModel: ProfileModel) {
        profile = profileModel
        stampsLiveData.postValue(SingleEvent(Outcome.loading(true)))
        onRefreshStampsCache()
    }

    override fun onProvideStamps() {
        stampsLiveData.postValue(SingleEvent(Outcome.success(stamps)))
    }

    /**
     * An unknown id or a stamp with a null stamp value posts nothing; a null isPublicProfile
     * counts as not public.
     */
    override fun onStampClicked(stampId: String) {
        stamps
                .firstOrNull { stamp -> stamp.id == stampId }
                ?.let {
                    it.stamp?.let { stampUrl ->
                        val isPublic = profile.isPublicProfile ?: false
                        onStampClickedLiveData.postValue(SingleEvent(StampClickedModel(stampUrl, isPublic)))
                    }
                }
    }

    fun onRefreshStampsCache() {
        // Nothing to refresh until the profile has been set
        if(!::profile.isInitialized) return

        stampsRepository.getStamps(getRealm()) { storedStamps ->
            if (storedStamps.isNullOrEmpty()) {
                stamps = emptyList()
            } else {
                // Sanity check of the profile stamp ids
                val profileStampIds = profile.stampIds
                if(profileStampIds.isNullOrEmpty()) {
                    stamps = emptyList()
                } else {
                    // We need to get the profile stamps from the stored stamps
                    val profileStamps = ArrayList<StampModel>()
                    // The nested loop follows profile id order, so a duplicated id in the profile
                    // adds the same stamp twice.
                    profileStampIds.forEach { stampId ->
                        storedStamps.forEach { stamp ->
                            if (stampId == stamp.id) {
                                stamp.isActive = true
                                profileStamps.add(stamp)
                            }
                        }
                    }

                    // Get stamps not present on the profile
                    val noProfileStamps = ArrayList<StampModel>().apply {
                        storedStamps.forEach { stamp ->
                            if (!profileStamps.contains(stamp)) {
                                // Active flags are set on the stored objects themselves, so every
                                // stamp is reset on each refresh.
                                stamp.isActive = false
                                add(stamp)
                            }
                        }
                    }

                    // Profile stamps first, then the inactive ones, each sorted by date descending
                    val allStamps = ArrayList<StampModel>()
                    // Example: active stamps dated 3 and 1 plus an inactive one dated 5 give the
                    // order 3, 1, 5.
                    allStamps.addAll(profileStamps.sortedByDescending { it.date })
                    allStamps.addAll(noProfileStamps.sortedByDescending { it.date })
                    stamps = allStamps
                }
            }

            // Posts even an empty list, so the loading state set in onInit is always replaced.
            onProvideStamps()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the handle from getRealm, which the getStamps call above also used.
        getRealm().close()
    }

    data class StampClickedModel(
            val stamp: String,
            val isPublicProfile: Boolean
    )
}
