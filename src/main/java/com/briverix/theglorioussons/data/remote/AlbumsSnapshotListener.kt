/*
 * Turns a Firestore query result into album models and hands them to the onResult callback. Each
 * document is checked for required fields and their types, and a document that fails a check is
 * skipped rather than failing the whole result.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.AlbumModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

internal class AlbumsSnapshotListener(private val onResult: (List<AlbumModel>?) -> Unit) :
    OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        // A null snapshot yields onResult(null), while a snapshot with no valid documents yields
        // an empty list.
        querySnapshot?.let {

            val list = mutableListOf<AlbumModel>()

            it.forEach { snapshot ->
                snapshot?.let {
                    // Title and photo must exist as Strings and order as a Long, or the document
                    // is dropped.
                    if (!checkIfFieldsExist(
                            snapshot.data,
                            mapOf(
                                PHOTO to String::class,
                                TITLE to String::class
                            )
                        )
                    )
                        return@forEach

                    if (!checkIfFieldsExist(
                            snapshot.data,
                            mapOf(ORDER to Long::class)
                        )
                    )
                        return@forEach

                    // Subtitle is checked with a true third argument, unlike the other checks.
                    if (!checkIfFieldsExist(
                            snapshot.data,
                            mapOf(SUBTITLE to String::class),
                            true
                        )
                    )
                        return@forEach

                    // Values are read with safe casts, so a value of another type becomes null
                    // instead of throwing.
                    val album = AlbumModel(
                        id = snapshot.id,
                        title = snapshot.get(TITLE) as? String,
                        subtitle = snapshot.get(SUBTITLE) as? String,
                        order = snapshot.get(ORDER) as? Long,
                        image = snapshot.get(PHOTO) as? String
                    )

                    list.add(album)
                }
            }

            onResult(list)

        } ?: onResult(null)
    }

    companion object {
        private const val TITLE = "title"
        private const val SUBTITLE = "subtitle"
        private const val ORDER = "order"
        private const val PHOTO = "photo"
    }

}
