/*
 * Pairs the calls a merch screen sends (Event) with the LiveData it observes (Observable): the
 * merch list arrives wrapped in Outcome inside SingleEvent, alongside a Boolean synchronization
 * flag.
 */
package com.briverix.theglorioussons.ui.main.collection.merch

import androidx.lifecycle.LiveData
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface MerchContract {
    interface Event {
        fun onInit(profileModel: ProfileModel)
        fun onProvideMerch()
    }

    interface Observable {
        val merchLiveData: LiveData<SingleEvent<Outcome<List<MerchModel>>>>
        val areMerchSynchronizedLiveData: LiveData<Boolean>
    }
}
