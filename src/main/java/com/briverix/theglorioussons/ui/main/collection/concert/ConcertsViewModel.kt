/*
 * Loads the concerts that belong to one profile and publishes them as one-shot events for the UI.
 * onInit must run first: it stores the profile, posts a loading outcome, then refreshes. The
 * refresh asks the repository for every concert using the instance from getRealm(), keeps those
 * whose id is in the profile's concertIds, marks them active and sorts them newest first. Every
 * path through the refresh ends in onProvideConcerts, which posts the cached list as a success.
 * The instance from getRealm() is closed when the ViewModel is cleared.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class ConcertsViewModel(
    private val concertsRepository: ConcertsRepository
) : BaseViewModel(), ConcertsContract.Event, ConcertsContract.Observable {

    private var profile: ProfileModel? = null
    private var concerts: List<ConcertModel> = emptyList()

    private val mutableConcertsLiveData =
        MutableLiveData<SingleEvent<Outcome<List<ConcertModel>>>>()

    override fun onInit(profileModel: ProfileModel) {
        profile = profileModel
        mutableConcertsLiveData.postValue(SingleEvent(Outcome.loading(true)))
        onRefreshConcertsCache()
    }

    /**
     * Re-posts the cached list without going back to the repository, so it can be called again to
     * resend the last result.
     */
    override fun onProvideConcerts() {
        mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(concerts)))
    }

    fun onRefreshConcertsCache() {
        // Without a profile there are no ids to match against, so a refresh before onInit does
        // nothing.
        if (profile == null) {
            return
        }

        concertsRepository.getConcerts(getRealm()) {

            // A null or empty repository result is posted as an empty success, not as an error.
            if (it.isNullOrEmpty()) {
                concerts = listOf()
                onProvideConcerts()

            } else {
                val profileConcertIds = profile?.concertIds
                if (profileConcertIds.isNullOrEmpty()) {
                    concerts = listOf()
                    onProvideConcerts()

                } else {
                    val collectionConcertModels: MutableList<ConcertModel> = mutableListOf()
                    // Each profile id is checked against every concert, so a duplicate id adds the
                    // same concert twice. For example, ids [3, 1] against concerts 1, 2, 3 collect
                    // concert 3 and then concert 1, and the sort then reorders them by date.
                    profile?.concertIds?.forEach { concertId ->
                        it.forEach { concertModel ->
                            if (concertId == concertModel.id) {
                                // This sets the flag on the repository's model object itself, not
                                // on a copy.
                                concertModel.active = true
                                collectionConcertModels.add(concertModel)
                            }
                        }
                    }

                    // Sort concerts (desc. date order)
                    concerts = collectionConcertModels.sortedByDescending {
                        it.date
                    }
                    onProvideConcerts()
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        getRealm().close()
    }

    override val areConcertsSynchronizedLiveData: LiveData<Boolean>
        get() = concertsRepository.areConcertsSynchronizedLiveData()

    override val concertsLiveData: LiveData<SingleEvent<Outcome<List<ConcertModel>>>>
        get() = mutableConcertsLiveData
}
