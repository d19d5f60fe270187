/*
 * Passes message and photo reports straight to FirebaseReportsManager and adds no logic of its
 * own; onSuccess defaults to a no-op, while onFailure must always be supplied.
 */
package com.briverix.theglorioussons.data

import com.briverix.theglorioussons.data.model.Message
import com.briverix.theglorioussons.data.remote.FirebaseReportsManager

class ReportsRepository(
    private val firebaseReportsManager: FirebaseReportsManager
) {

    fun reportMessage(message: Message, onSuccess: () -> Unit = {}, onFailure: (Exception) -> Unit) {
        firebaseReportsManager.reportMessage(message, onSuccess, onFailure)
    }

    fun reportPhoto(path: String, profileId: String, onSuccess: () -> Unit = {}, onFailure: (Exception) -> Unit) {
        firebaseReportsManager.reportPhoto(path, profileId, onSuccess, onFailure)
    }
}
