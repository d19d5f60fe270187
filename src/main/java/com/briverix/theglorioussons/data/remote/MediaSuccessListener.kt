/*
 * Converts a Firestore query result of media feed documents into MediaResponse objects for the
 * onResult callback. A document missing any required String field, or the Long width and height,
 * is skipped on its own. The video identity is resolved from two optional fields before each
 * response is built, and a null snapshot is reported as null rather than as an empty list.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.remote.response.MediaResponse
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

internal class MediaSuccessListener(private val onResult: (List<MediaResponse>?) -> Unit) :
    OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        querySnapshot?.let {

            val list = mutableListOf<MediaResponse>()

            it.forEach { snapshot ->
                snapshot?.let {
                    // Date, photo, text, title and type must all be present as Strings; failing
                    // any one skips only this document.
                    if (!checkIfFieldsExist(
                            snapshot.data, mapOf(
                                DATE to String::class,
                                PHOTO to String::class,
                                TEXT to String::class,
                                TITLE to String::class,
                                TYPE to String::class
                            )
                        )
                    )
                        return@forEach

                    if (!checkIfFieldsExist(
                            snapshot.data,
                            mapOf(WIDTH to Long::class, HEIGHT to Long::class)
                        )
                    )
                        return@forEach

                    // Both reads use nullable casts, so a missing field gives null, but a field
                    // stored with another type makes the cast throw.
                    val tikiVideoId = snapshot.get(TIKI_VIDEO_ID) as Long?
                    val video = snapshot.get(VIDEO) as String?
                    // A tiki video id, when present, takes precedence over the video field
                    var videoId: String? = video
                    // For example, tikiVideoId 4711 with video "x" gives videoUrl "4711"; with no
                    // tikiVideoId the video string is used as is.
                    tikiVideoId?.let { number -> videoId = number.toString() }

                    val mediaResponse = MediaResponse(
                        id = snapshot.id,
                        date = snapshot.get(DATE) as String?,
                        photoUrl = snapshot.get(PHOTO) as String?,
                        playlist = snapshot.get(PLAYLIST) as List<HashMap<String, Any>>?,
                        text = snapshot.get(TEXT) as String?,
                        title = snapshot.get(TITLE) as String?,
                        type = snapshot.get(TYPE) as String?,
                        width = snapshot.get(WIDTH) as Long?,
                        height = snapshot.get(HEIGHT) as Long?,
                        videoUrl = videoId
                    )

                    list.add(mediaResponse)
                }
            }

            // The list is delivered even when empty.
            onResult(list)

        } ?: onResult(null)
    }

    companion object {
        private const val DATE = "date"
        private const val PHOTO = "photo"
        private const val TEXT = "text"
        private const val TITLE = "title"
        private const val TYPE = "type"
        private const val WIDTH = "width"
        private const val HEIGHT = "height"
        private const val TIKI_VIDEO_ID = "tikiVideoId"
        private const val VIDEO = "video"
        private const val PLAYLIST = "playlist"
    }

}
