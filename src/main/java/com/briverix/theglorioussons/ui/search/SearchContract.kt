/*
 * Splits the search screen's contract into the calls the screen makes (Event) and the LiveData of
 * results it observes (Observable).
 */
package com.briverix.theglorioussons.ui.search

import androidx.lifecycle.LiveData
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface SearchContract {

    interface Event {
        fun onSearchTextChanged(queryText: String)
        fun onInit()
    }

    interface Observable {
        val onSearchTextChangedLiveData: LiveData<SingleEvent<List<UserSearchResponse>>>
    }
}
