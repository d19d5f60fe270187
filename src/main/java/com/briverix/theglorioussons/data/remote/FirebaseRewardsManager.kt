package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Reads the rewards collection and turns each document into a RewardModel.
 */
class FirebaseRewardsManager {

    /**
     * onResult gets null when the query fails. Documents without a String title are skipped; the
     * other fields are read with safe casts, so a value of another type comes back null.
     */
    fun fetchRewards(onResult: (List<RewardModel>?) -> Unit) {
        FirebaseFirestore.getInstance().collection(REWARDS_COLLECTION)
            .get()
            .addOnSuccessListener { snapshot ->
                val rewards = mutableListOf<RewardModel>()
                snapshot.forEach {
                    if (it.data.checkIfFieldsExist(mapOf(TITLE to String::class))) {
                        rewards.add(
                            RewardModel(
                                id = it.id,
                                description = it.get(DESCRIPTION) as? String,
                                image = it.get(IMAGE) as? String,
                                order = it.get(ORDER) as? Long,
                                requiredStamps = it.get(REQUIRED_STAMPS) as? Long,
                                title = it.get(TITLE) as? String,
                                content = it.get(CONTENT) as? String,
                                type = it.get(TYPE) as? String,
                                unlocked = it.get(UNLOCKED) as? String
                            )
                        )
                    }
                }
                onResult(rewards)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    companion object {
        const val REWARDS_COLLECTION = "rewards"
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val IMAGE = "image"
        private const val ORDER = "order"
        private const val REQUIRED_STAMPS = "requiredStamps"
        private const val CONTENT = "content"
        private const val TYPE = "type"
        private const val UNLOCKED = "unlocked"
    }
}
