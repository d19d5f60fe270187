/*
 * Declares both sides of the rewards screen. Event holds the calls the screen makes into its view
 * model, beginning with onInit for a profile, and Observable holds the LiveData streams the screen
 * watches. The reward list and the photo, url and media content arrive wrapped in SingleEvent,
 * while the synchronization flag is a plain Boolean stream.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import androidx.lifecycle.LiveData

import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.UrlModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

interface RewardsContract {
    interface Event {
        fun onInit(profileModel: ProfileModel)
        fun onProvideRewards()
        fun onRewardClicked(rewardId: String)
    }
    interface Observable {
        val rewardsLiveData: LiveData<SingleEvent<Outcome<List<RewardModel>>>>
        val areRewardsSynchronizedLiveData: LiveData<Boolean>
        val photoContentLiveData: LiveData<SingleEvent<String>>
        val urlContentLiveData: LiveData<SingleEvent<UrlModel>>
        val mediaContentLiveData: LiveData<SingleEvent<RewardModel>>
    }
}
