/*
 * Loads events for the events screen and exposes them as single-use wrapped outcomes: each request
 * posts a loading outcome, then the manager's callback posts the fetched list as a success.
 */
package com.briverix.theglorioussons.ui.main.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.remote.FirebasePaidEventsManager
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class EventsViewModel(
    private val paidEventsManager: FirebasePaidEventsManager
) : BaseViewModel() {

    val eventsLiveData: LiveData<SingleEvent<Outcome<List<EventModel>>>>
        get() = mutableEventsLiveData

    private var events = emptyList<EventModel>()
    private val mutableEventsLiveData = MutableLiveData<SingleEvent<Outcome<List<EventModel>>>>()

    fun onProvideEvents() {
        mutableEventsLiveData.postValue(SingleEvent(Outcome.loading(true)))
        provideEvents()
    }

    private fun provideEvents() {
        paidEventsManager.fetchEvents {
            // A null or empty result becomes an empty list, so the success outcome never carries
            // null.
            events = if (it.isNullOrEmpty()) {
                emptyList()
            } else {
                it
            }
            // postValue can be called from whatever thread runs the callback, and observers
            // receive the value on the main thread.
            mutableEventsLiveData.postValue(SingleEvent(Outcome.success(events)))
        }
    }
}
