/*
 * Starts a one-shot read of the whole feeds collection in Firestore and routes the outcome to
 * listeners that both report through the same onResult callback. The call returns at once and
 * results arrive asynchronously.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.remote.response.MediaResponse
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseMediaManager {

    fun fetchMedia(onResult: (List<MediaResponse>?) -> Unit) {

        val mediaReference = FirebaseFirestore.getInstance().collection(MEDIA_COLLECTION)

        // Success and failure listeners share onResult, so the caller is reached through one
        // callback whichever way the read ends.
        mediaReference.get()
            .addOnSuccessListener(MediaSuccessListener(onResult))
            .addOnFailureListener(MediaFailureListener(onResult))

    }

    companion object {
        const val MEDIA_COLLECTION = "feeds"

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
