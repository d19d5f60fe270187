/*
 * Declares the contract between the stamps screen and its view model: Observable lists the
 * LiveData streams the view watches, each event wrapped in SingleEvent, and Event lists the calls
 * the view makes, starting with onInit.
 */
package com.briverix.theglorioussons.ui.main.collection.stamp

import androidx.lifecycle.LiveData

import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface StampsContract {

    interface Observable {

        val stampsLiveData: LiveData<SingleEvent<Outcome<List<StampModel>>>>
        val onStampClickedLiveData: LiveData<SingleEvent<StampsViewModel.StampClickedModel>>
        val areStampsSynchronizedLiveData: LiveData<Boolean>
    }

    interface Event {

        fun onInit(profileModel: ProfileModel)

        fun onProvideStamps()

        fun onStampClicked(stampId: String)
    }
}
