package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.data.model.SectionModel
import com.briverix.theglorioussons.data.remote.FirebasePaidEventsManager
import com.briverix.theglorioussons.data.remote.FirebaseRewardsManager

/**
 * What the premium screen shows a subscription gives: the rewards of the collection, in their
 * order, and the paid live events, each section with its items.
 */
class PremiumRepository(
    private val rewardsManager: FirebaseRewardsManager,
    private val paidEventsManager: FirebasePaidEventsManager
) {

    /**
     * onResult gets each section with its items, rewards first, or null when either read fails.
     */
    fun getSections(onResult: (Map<SectionModel, List<PurchaseRewardModel>>?) -> Unit) {
        rewardsManager.fetchRewards { rewards ->
            if (rewards == null) return@fetchRewards onResult(null)
            paidEventsManager.fetchEvents { events ->
                if (events == null) return@fetchEvents onResult(null)
                onResult(
                    linkedMapOf(
                        REWARDS_SECTION to rewards.sortedBy { it.order }
                            .map { PurchaseRewardModel(it.id.orEmpty(), it.title.orEmpty(), it.description, it.image) },
                        EVENTS_SECTION to events.map { PurchaseRewardModel(it.id, it.name, it.description, it.photo) }
                    )
                )
            }
        }
    }

    companion object {
        val REWARDS_SECTION = SectionModel("rewards", "Rewards")
        val EVENTS_SECTION = SectionModel("events", "Live events")
    }
}
