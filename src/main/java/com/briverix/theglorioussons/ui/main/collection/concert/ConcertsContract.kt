/*
 * Splits the concerts screen's ViewModel API into Observable, the LiveData the view watches, and
 * Event, the calls the view makes.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import androidx.lifecycle.LiveData
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface ConcertsContract {

    interface Observable {

        val concertsLiveData : LiveData<SingleEvent<Outcome<List<ConcertModel>>>>
        /**
         * Synchronization status is a separate stream from the list outcome.
         */
        val areConcertsSynchronizedLiveData : LiveData<Boolean>

    }

    interface Event {

        fun onInit(profileModel : ProfileModel)
        fun onProvideConcerts()

    }


}
