/*
 * Holds the state for a concert-picking screen. getConcerts loads concerts and the profile through
 * the repositories, marks each concert active from an in-memory set of selected ids, sorts the
 * list newest first and posts it as a one-shot event. getFilteredConcerts searches the cached list
 * without reloading, toggleConcertSelection flips one id in the set and posts the changed concert,
 * and updateProfile writes the set back to the profile. The set and the cached list are shared by
 * all of these, so filtering finds nothing until a load with a profile has finished.
 */
package com.briverix.theglorioussons.ui.selection.concert

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import java.util.Locale

class ConcertSelectionViewModel(
    private val concertsRepository: ConcertsRepository,
    private val profileRepository: ProfileRepository
) :
    BaseViewModel() {

    private val concertsMutableLiveData =
        MutableLiveData<SingleEvent<Outcome<List<ConcertModel>>>>()

    private val concertMutableLiveData =
        MutableLiveData<ConcertModel>()

    private val updateProfileMutableLiveData = MutableLiveData<Boolean>()

    /**
     * Cached, date-sorted result of the last load. It stays empty until a load with a profile
     * finishes, which is what the first-load check in getConcerts relies on.
     */
    private var localList: List<ConcertModel> = emptyList()

    /**
     * Ids of the concerts selected now. The set outlives reloads and is the only source for both
     * the active flags and the ids that updateProfile saves.
     */
    private val activeConcerts = mutableSetOf<String>()

    /**
     * The realm from getRealm, used by every repository call below, is closed only here, when the
     * view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        getRealm().close()
    }

    fun getConcerts() {
        // Loading is posted before either repository call, so observers see it before any result
        // from the callbacks.
        concertsMutableLiveData.postValue(SingleEvent(Outcome.loading(true)))

        concertsRepository.getConcerts(getRealm()) { concerts ->
            if (!concerts.isNullOrEmpty()) {
                profileRepository.getProfile(getRealm(), false) { profile ->
                    run {
                        if (profile == null) {
                            // Without a profile there are no stored selections, so an empty list
                            // is posted and localList is left unchanged.
                            concertsMutableLiveData.postValue(
                                SingleEvent(
                                    Outcome.success(
                                        emptyList()
                                    )
                                )
                            )
                        } else {
                            // The first load seeds activeConcerts from the ids stored in the
                            // profile that match a concert; every load marks the concerts in
                            // activeConcerts active, so a reload keeps the toggles made here.
                            val isFirstLoad = localList.isEmpty()
                            profile.concertIds.forEach { concertId ->
                                concerts.forEach {
                                    if (isFirstLoad && it.id == concertId) {
                                        activeConcerts.add(it.id!!)
                                    }
                                }
                            }
                            concerts.forEach { it.active = activeConcerts.contains(it.id) }

                            // Dates compare as text, and a concert with a null date sorts last.
                            localList = concerts.sortedByDescending { it.date }
                            concertsMutableLiveData.postValue(
                                SingleEvent(
                                    Outcome.success(localList)
                                )
                            )
                        }
                    }

                }
            } else {
                concertsMutableLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
            }
        }

    }

    /**
     * Matches are case-insensitive substrings of venue, country, city or date. The linked set
     * keeps the first-match order and holds a concert once even if several fields match. An empty
     * query matches every concert with at least one of these fields set.
     */
    fun getFilteredConcerts(searchInput: String) {
        val holder: MutableSet<ConcertModel> = mutableSetOf()

        val locale = Locale.getDefault()
        val query = searchInput.lowercase(locale)
        //Get Concerts by venue
        val venueMatches = localList.filter { it.venue?.lowercase(locale)?.contains(query) == true }
        holder.addAll(venueMatches)

        //Get Concerts by country
        val countryMatches = localList.filter { it.country?.lowercase(locale)?.contains(query) == true }
        holder.addAll(countryMatches)

        //Get Concerts by city
        val cityMatches = localList.filter { it.city?.lowercase(locale)?.contains(query) == true }
        holder.addAll(cityMatches)

        //Get Concerts by date
        val dateMatches = localList.filter { it.date?.lowercase(locale)?.contains(query) == true }
        holder.addAll(dateMatches)
        // The cached concerts are marked again, as toggles made since the load changed only the
        // set.
        holder.forEach { it.active = activeConcerts.contains(it.id) }

        concertsMutableLiveData.postValue(
            SingleEvent(
                Outcome.success(
                    holder.toList()
                )
            )
        )

    }

    fun updateProfile() {
        // True marks the save as running. False comes only from the updateUserAccount callback, so
        // it is never posted when there is no profile.
        updateProfileMutableLiveData.postValue(true)

        profileRepository.getProfile(getRealm(), false) { profile ->
            profile?.let {
                // The stored list is replaced as a whole, so ids removed by toggles are dropped
                // from the profile as well.
                it.concertIds = activeConcerts.toList()
                profileRepository.updateUserAccount(getRealm(), it) {
                    updateProfileMutableLiveData.postValue(false)
                }
            }
        }
    }

    fun getConcertsLiveData(): LiveData<SingleEvent<Outcome<List<ConcertModel>>>> =
        concertsMutableLiveData

    /**
     * Passed straight through from the repository; nothing here writes to it.
     */
    fun getAreConcertsSynchronizedLiveData(): LiveData<Boolean> =
        concertsRepository.areConcertsSynchronizedLiveData()

    fun getConcertLiveData(): LiveData<ConcertModel> = concertMutableLiveData

    fun getUpdateProfileLiveData(): LiveData<Boolean> = updateProfileMutableLiveData

    fun toggleConcertSelection(id: String?) {
        // Only this one concert is flagged and posted. The entries in localList get their flags
        // back from the set on the next filter or load.
        concertsRepository.getConcertById(getRealm(), id) { concert ->
            if (activeConcerts.contains(id)) {
                activeConcerts.remove(id)
                concert.active = false
            } else {
                activeConcerts.add(id!!)
                concert.active = true
            }
            concertMutableLiveData.postValue(concert)
        }
    }
}
