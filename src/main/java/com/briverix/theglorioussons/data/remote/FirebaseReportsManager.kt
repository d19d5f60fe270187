/*
 * Files user reports into the Firestore reports collection, writing one new auto-ID document per
 * call. Message reports map either a Twilio or a Firebase chat message onto shared field keys plus
 * the reporter's uid. Photo reports store the photo path, its owner and the reporter. Both methods
 * write with merge and pass the outcome to optional callbacks that do nothing by default.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.FirebaseMessageModel
import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.model.TwilioMessageModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class FirebaseReportsManager {

    /**
     * @param message Either [FirebaseMessageModel] or [TwilioMessageModel]
     */
    fun reportMessage(
        message: Message,
        onSuccess: () -> Unit = {},
        onFailure: (Exception) -> Unit = {},
    ) {
        // document() with no argument creates a fresh id, so reporting the same message twice
        // produces two separate documents.
        FirebaseFirestore.getInstance()
            .collection(REPORTS_COLLECTION)
            .document()

            /** Map Message to respective key value pairs*/
            .run {
                // Any other Message subtype yields null, so nothing is written and neither
                // callback runs.
                when (message) {
                    is TwilioMessageModel -> {
                        // Inside run, uid is read from the FirebaseAuth instance and stored as the
                        // reporter.
                        FirebaseAuth.getInstance().run {
                            hashMapOf(
                                CHANNEL_ID to message.channel,
                                MESSAGE_AUTHOR to message.author,
                                MESSAGE_ID to message.sid,
                                MESSAGE_TEXT to message.message,
                                REPORTED_BY to uid,
                            )
                        }
                    }

                    is FirebaseMessageModel -> {
                        // Firebase messages carry no channel, so the fixed live chat id is stored
                        // in its place.
                        FirebaseAuth.getInstance().run {
                            hashMapOf(
                                CHANNEL_ID to LIVE_CHANNEL_ID,
                                MESSAGE_AUTHOR to message.author,
                                MESSAGE_ID to message.id,
                                MESSAGE_TEXT to message.body,
                                REPORTED_BY to uid,
                            )
                        }
                    }

                    else -> null
                }
                    ?.let { report ->
                        set(report , SetOptions.merge())
                            .addOnSuccessListener { onSuccess() }
                            .addOnFailureListener { onFailure(it) }
                    }

            }

    }

    /**
     * path and profileId are stored as given; the reporter id is null when no user is signed in.
     */
    fun reportPhoto(
        path: String,
        profileId: String,
        onSuccess: () -> Unit = {},
        onFailure: (Exception) -> Unit = {},
    ) {
        FirebaseFirestore.getInstance()
            .collection(REPORTS_COLLECTION)
            .document()

            .apply {

                set(
                    hashMapOf(
                        REPORTED_PHOTO_OWNER_ID to profileId,
                        REPORTED_PHOTO_PATH to path,
                        REPORTED_PHOTO_BY_ID to FirebaseAuth.getInstance().currentUser?.uid,
                    ),
                    SetOptions.merge(),
                )
                    .addOnSuccessListener {
                        // Runs only after Firestore confirms the write; onFailure receives the
                        // Task's exception instead.
                        onSuccess()
                    }
                    .addOnFailureListener { onFailure(it) }
            }
    }

    companion object {
        /**
         * Public, so other code can address the same collection.
         */
        const val REPORTS_COLLECTION = "reports"
        private const val CHANNEL_ID = "channelId"
        private const val MESSAGE_AUTHOR = "messageAuthor"
        private const val MESSAGE_ID = "messageId"
        private const val MESSAGE_TEXT = "messageText"
        private const val REPORTED_BY = "reportedBy"
        /**
         * Channel value stored for every FirebaseMessageModel report.
         */
        private const val LIVE_CHANNEL_ID = "live_chat"

        private const val REPORTED_PHOTO_PATH = "photoPath"
        private const val REPORTED_PHOTO_OWNER_ID = "ownerId"
        /**
         * Same key as REPORTED_BY, so message and photo reports keep the reporter under one field
         * name.
         */
        private const val REPORTED_PHOTO_BY_ID = "reportedBy"
    }
}
