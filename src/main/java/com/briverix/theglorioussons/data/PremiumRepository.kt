package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.data.model.SectionModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot

/**
 * What the premium screen shows a subscription gives: the rewards of the collection, in their
 * order, and the paid live events, each section with its items.
 */
class PremiumRepository {

    /**
     * onResult gets each section with its items, rewards first, or null when either read fails.
     * A document without a title (a reward) or a name (an event) is left out.
     */
    fun getSections(onResult: (Map<SectionModel, List<PurchaseRewardModel>>?) -> Unit) {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection(COLLECTION_REWARDS).orderBy(ORDER).get()
            .addOnSuccessListener { rewards ->
                firestore.collection(COLLECTION_PAID_EVENTS).get()
                    .addOnSuccessListener { events ->
                        onResult(
                            linkedMapOf(
                                REWARDS_SECTION to rewards.mapNotNull { itemOf(it, TITLE, IMAGE) },
                                EVENTS_SECTION to events.mapNotNull { itemOf(it, NAME, PHOTO) }
                            )
                        )
                    }
                    .addOnFailureListener { onResult(null) }
            }
            .addOnFailureListener { onResult(null) }
    }

    private fun itemOf(document: QueryDocumentSnapshot, titleField: String, imageField: String) =
        (document.get(titleField) as? String)?.let { title ->
            PurchaseRewardModel(
                id = document.id,
                title = title,
                description = document.get(DESCRIPTION) as? String,
                image = document.get(imageField) as? String
            )
        }

    companion object {
        private const val COLLECTION_REWARDS = "rewards"
        private const val COLLECTION_PAID_EVENTS = "paid_events"
        private const val ORDER = "order"
        private const val TITLE = "title"
        private const val IMAGE = "image"
        private const val NAME = "name"
        private const val PHOTO = "photo"
        private const val DESCRIPTION = "description"

        val REWARDS_SECTION = SectionModel("rewards", "Rewards")
        val EVENTS_SECTION = SectionModel("events", "Live events")
    }
}
