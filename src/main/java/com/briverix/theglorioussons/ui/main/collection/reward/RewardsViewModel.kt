/*
 * Holds the reward list for one profile and turns user actions into one-shot LiveData events.
 * onInit stores the profile, posts a loading outcome and starts a refresh from the repository. The
 * repository callback marks the rewards the profile owns as available, then posts a success
 * outcome. A click looks up the reward in that cached list and routes it by content type to the
 * photo, media or URL stream.
 */
package com.briverix.theglorioussons.ui.main.collection.reward

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.RewardsRepository
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.model.collection.RewardStatus
import com.briverix.theglorioussons.data.model.collection.UrlModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.ContentType
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class RewardsViewModel(
    private val rewardsRepository: RewardsRepository
) : BaseViewModel(),
    RewardsContract.Event,
    RewardsContract.Observable {

    override val rewardsLiveData: MutableLiveData<SingleEvent<Outcome<List<RewardModel>>>> =
        MutableLiveData()
    override val mediaContentLiveData: MutableLiveData<SingleEvent<RewardModel>> =
        MutableLiveData()
    override val photoContentLiveData: MutableLiveData<SingleEvent<String>> = MutableLiveData()
    override val urlContentLiveData: MutableLiveData<SingleEvent<UrlModel>> = MutableLiveData()

    override val areRewardsSynchronizedLiveData: LiveData<Boolean>
        get() = rewardsRepository.areRewardsSynchronizedLiveData()

    /**
     * Last list produced by the repository callback; clicks are resolved against it, so they find
     * nothing until the first refresh completes.
     */
    private var rewards: List<RewardModel> = listOf()
    private lateinit var profile: ProfileModel


    override fun onInit(profileModel: ProfileModel) {
        profile = profileModel
        rewardsLiveData.postValue(SingleEvent(Outcome.loading(true)))
        onRefreshRewardsCache()
    }

    override fun onProvideRewards() {
        rewardsLiveData.postValue(SingleEvent(Outcome.success(rewards)))
    }

    override fun onRewardClicked(rewardId: String) {
        rewards.find { rewardModel ->
            rewardModel.id == rewardId
        }?.let { rewardModel ->

            val contentType: String? = rewardModel.type
            val contentData: String? = rewardModel.content
            val title: String? = rewardModel.title

            // Rewards with no type or title, or with null or empty content, are ignored without
            // posting any event; a type matching none of the three ContentType values below is
            // ignored as well.
            if (contentType == null ||
                contentData.isNullOrEmpty() ||
                title == null
            ) {
                return@let
            }

            when {
                contentType == ContentType.PHOTO.value() -> handlePhotoType(contentData)
                contentType == ContentType.VIDEO.value() -> handleMediaType(rewardModel)
                contentType == ContentType.URL.value() -> handleUrlType(contentData, title)
            }
        }
    }

    fun onRefreshRewardsCache() {
        // Guards against a refresh before onInit has set the profile; such a call does nothing and
        // posts nothing.
        if (!::profile.isInitialized) return

        rewardsRepository.getRewards(getRealm()) { rewardCache: List<RewardModel> ->

            if (rewardCache.isNullOrEmpty()) {
                rewards = listOf()
            } else {
                // A non-empty cache still yields an empty list when the profile owns no reward
                // ids.
                if (profile.rewardIds.isNullOrEmpty()) {
                    rewards = listOf()
                } else {
                    // Mark the cached rewards whose id is among
                    // the profile's reward ids as available
                    for (rewardId in profile.rewardIds!!) {
                        // Example: rewardIds [a] with cache [a, b] marks a as AVAILABLE and leaves
                        // b's status as it was, and both stay in the list; the cached objects
                        // themselves are changed.
                        for (rewardModel in rewardCache) {
                            if (rewardId == rewardModel.id) {
                                rewardModel.status = RewardStatus.AVAILABLE
                            }
                        }
                    }

                    rewards = rewardCache
                }
            }

            // Every path through the callback reaches this call, so each refresh posts one success
            // outcome, possibly with an empty list.
            onProvideRewards()
        }
    }

    override fun onCleared() {
        super.onCleared()
        getRealm().close()
    }

    // region HANDLE CONTENT TYPE

    private fun handleMediaType(rewardModel: RewardModel) {
        mediaContentLiveData.postValue(SingleEvent(rewardModel))
    }

    private fun handlePhotoType(data: String) {
        photoContentLiveData.postValue(SingleEvent(data))
    }

    private fun handleUrlType(data: String, title: String) {
        urlContentLiveData.postValue(SingleEvent(UrlModel(data, title)))
    }

    // endregion
}
