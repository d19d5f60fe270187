/*
 * Loads the paid events collection from Firestore once and turns each document that has every
 * required field into an EventModel. Two maps of field names and expected types drive a presence
 * check, and the casts run only after it passes. The result goes back through one callback: a
 * list, possibly empty, when the query succeeds, or null when the snapshot is missing or the query
 * fails.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.briverix.theglorioussons.util.getFormattedDate
import com.google.firebase.firestore.FirebaseFirestore

class FirebasePaidEventsManager {

    /**
     * Text fields checked for each document; the date string is passed through getFormattedDate
     * before it reaches the model.
     */
    private val stringFields = mapOf(
        NAME to String::class,
        PHOTO to String::class,
        DESCRIPTION to String::class,
        DATE to String::class,
    )

    /**
     * Numeric fields are checked as Long because Firestore returns whole numbers as Long, which
     * the casts below also expect.
     */
    private val numberFields = mapOf(
        PRICE_TIER to Long::class,
        TIKI_CHANNEL_ID to Long::class
    )

    /**
     * The call returns at once; onResult runs later from a Task listener, exactly once per call.
     */
    fun fetchEvents(onResult: (List<EventModel>?) -> Unit) {
        FirebaseFirestore.getInstance().collection(COLLECTION_PAID_EVENTS)
            .get()
            .addOnSuccessListener { eventsSnapshot ->

                eventsSnapshot?.let { snapshot ->
                    val events = mutableListOf<EventModel>()
                    snapshot.forEach { event ->
                        if (event != null) {

                            event.data.apply {
                                // Verify existence of fields; events missing any are skipped
                                if (
                                    checkIfFieldsExist(
                                        fields = stringFields,
                                    )
                                    && checkIfFieldsExist(
                                        fields = numberFields,
                                    )
                                ) {
                                    // The casts rely on the presence check above, and the id comes
                                    // from the document itself rather than from a stored field.
                                    EventModel(
                                        id = event.id,
                                        name = this[NAME] as String,
                                        photo = this[PHOTO] as String,
                                        description = this[DESCRIPTION] as String,
                                        date = (this[DATE] as String).getFormattedDate() ,
                                        priceTier = this[PRICE_TIER] as Long,
                                        tikiChannelId = this[TIKI_CHANNEL_ID] as Long,
                                    )
                                        .also {
                                            events.add(it)
                                        }
                                }
                            }

                        }
                    }

                    // A read-only copy is handed out, so the caller cannot change the list built
                    // here.
                    onResult(events.toList())

                } ?: onResult(null)

            }
            .addOnFailureListener {
                // A failure reports null, the same as a missing snapshot, so callers can tell both
                // apart from an empty list but not from each other.
                onResult(null)
            }
    }

    companion object {
        private const val COLLECTION_PAID_EVENTS = "paid_events"
        private const val NAME = "name"
        private const val PHOTO = "photo"
        private const val DESCRIPTION = "description"
        private const val DATE = "date"
        private const val PRICE_TIER = "priceTier"
        private const val TIKI_CHANNEL_ID = "tikiChannelId"
    }
}
