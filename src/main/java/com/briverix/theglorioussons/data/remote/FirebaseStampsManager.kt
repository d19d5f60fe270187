/*
 * Reads every document of the stamps collection once and builds a StampModel for each one that has
 * the four required string fields. The result goes to one callback: the collected list when the
 * query succeeds, or null when the snapshot is missing or the query fails.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.StampModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseStampsManager {

    fun fetchStamps(onResult: (List<StampModel>?) -> Unit) {
        FirebaseFirestore.getInstance().collection(STAMPS_COLLECTION)
            .get()
            .addOnSuccessListener { snapshot ->
                snapshot
                    ?.let { snapshot ->
                        val stamps = mutableListOf<StampModel>()
                        // Null entries and documents that fail the check add nothing, so the list
                        // may be shorter than the snapshot or empty.
                        snapshot.forEach {
                            if (it != null) {

                                // All four fields must be present as strings; other documents are skipped.
                                if (
                                    it.data.checkIfFieldsExist(
                                        fields = mapOf(
                                            NAME to String::class,
                                            DATE to String::class,
                                            PHOTO to String::class,
                                            STAMP to String::class,
                                        ),
                                    )
                                ) {
                                    // The as? casts give null rather than throwing on a wrong
                                    // type, even though the check above already required each
                                    // field.
                                    StampModel(
                                        id = it.id,
                                        name = it.get(NAME) as? String,
                                        photo = it.get(PHOTO) as? String,
                                        stamp = it.get(STAMP) as? String,
                                        date = it.get(DATE) as? String,
                                    )
                                        .also {
                                            stamps.add(it)
                                        }
                                } else {
                                    // Returns from this lambda only, moving on to the next
                                    // document rather than leaving fetchStamps.
                                    return@forEach
                                }
                            }
                        }

                        // The list passed on is the same mutable list built above, not a copy.
                        onResult(stamps)
                    }
                    ?: onResult(null)
            }
            .addOnFailureListener {
                // Failure and a missing snapshot both report null, unlike an empty result.
                onResult(null)
            }
    }

    companion object {
        const val STAMPS_COLLECTION = "stamps"
        private const val NAME = "name"
        private const val PHOTO = "photo"
        const val STAMP = "stamp"
        const val DATE = "date"
    }
}
