/*
 * Keeps a local Realm copy of rewards in step with the remote list and serves it as RewardModel
 * objects. Reads go through RewardRealmService and are mapped field by field to RewardModel.
 * syncRewardData fetches the remote rewards, writes back as RewardRealm those that differ from the
 * local ones, and then flags success on a LiveData. Every method works on the Realm instance the
 * caller passes in.
 */
package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.RewardRealm
import com.briverix.theglorioussons.data.local.service.RewardRealmService
import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.data.remote.FirebaseRewardsManager

import io.realm.Realm

class RewardsRepository(
    private val firebaseManager: FirebaseRewardsManager,
    private val rewardRealmService: RewardRealmService
) {

    /**
     * Only ever posted true, and only when a sync wrote at least one reward; nothing here resets
     * it.
     */
    private val areRewardsSynchronized = MutableLiveData<Boolean>()

    /**
     * Returns null without calling onResult when the service yields no rewards list.
     */
    fun getRewards(realm: Realm, onResult: (List<RewardModel>) -> Unit): Unit? {
        return rewardRealmService.getRewards(realm)?.let { rewards ->
            onResult(rewards.map { rewardRealmToUiModel(it) })
        }
    }

    fun syncRewardData(realm: Realm) {
        firebaseManager.fetchRewards { onlineRewards ->
            if (onlineRewards != null) {
                // If the local read gives null, the sync stops and nothing is written or posted.
                rewardRealmService.getRewards(realm)?.let { existingRewards ->
                    val existingRewardsUI = existingRewards.map { rewardRealmToUiModel(it) }

                    // A remote reward counts as new unless an equal local one exists by equals, so
                    // a changed field also makes it new; for example, 5 remote rewards with 3
                    // equal local matches leaves 2 to write.
                    val newRewards = onlineRewards.filter { !existingRewardsUI.contains(it) }

                    if (newRewards.isNotEmpty()) {
                        rewardRealmService.addOrUpdateRewards(
                            realm,
                            newRewards.map { rewardModelToRealmModel(it) }
                        )
                        areRewardsSynchronized.postValue(true)
                    }
                }
            }
        }
    }

    fun deleteRewards(realm: Realm): Boolean {
        return rewardRealmService.deleteRewards(realm)
    }

    fun areRewardsSynchronizedLiveData(): LiveData<Boolean> {
        return areRewardsSynchronized
    }

    private fun rewardRealmToUiModel(rewardRealm: RewardRealm): RewardModel {
        return RewardModel(
            id = rewardRealm.id,
            description = rewardRealm.description,
            image = rewardRealm.image,
            order = rewardRealm.order,
            requiredStamps = rewardRealm.requiredStamps,
            title = rewardRealm.title,
            content = rewardRealm.content,
            type = rewardRealm.type,
            unlocked = rewardRealm.unlocked
        )
    }

    private fun rewardModelToRealmModel(rewardModel: RewardModel): RewardRealm {
        return RewardRealm(
            id = rewardModel.id,
            description = rewardModel.description,
            image = rewardModel.image,
            order = rewardModel.order,
            requiredStamps = rewardModel.requiredStamps,
            title = rewardModel.title,
            content = rewardModel.content,
            type = rewardModel.type,
            unlocked = rewardModel.unlocked
        )
    }
}
