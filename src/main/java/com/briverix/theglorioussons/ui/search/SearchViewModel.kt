/*
 * Links the search screen to the search presenter and the profile repository. onInit loads the
 * profile and hands its username, or null, to the presenter. Each text change starts a presenter
 * search, and its callback posts the results as a SingleEvent to the observed LiveData. postValue
 * lets these callbacks run on any thread.
 */
package com.briverix.theglorioussons.ui.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.chat.search.SearchPresenter
import com.briverix.theglorioussons.util.livedata.SingleEvent

class SearchViewModel(
    private val searchPresenter: SearchPresenter,
    private val profileRepository: ProfileRepository
) : BaseViewModel(), SearchContract.Event, SearchContract.Observable {

    private val mutableOnSearchTextChangedLiveData = MutableLiveData<SingleEvent<List<UserSearchResponse>>>()

    override val onSearchTextChangedLiveData: LiveData<SingleEvent<List<UserSearchResponse>>>
        get() = mutableOnSearchTextChangedLiveData

    override fun onInit() {
        // If the profile callback gives null, the presenter receives a null username.
        profileRepository.getProfile {
            searchPresenter.setCurrentUsername(it?.username)
        }
    }

    override fun onSearchTextChanged(queryText: String) {
        searchPresenter.search(queryText) {
            // An empty result still posts an event, so the screen gets an empty list to show
            // instead of keeping the old results.
            if (it.isEmpty()) {
                mutableOnSearchTextChangedLiveData.postValue(SingleEvent(emptyList()))
            } else {
                mutableOnSearchTextChangedLiveData.postValue(SingleEvent(it))
            }
        }
    }

}
