package com.briverix.theglorioussons.data.remote

import android.util.Log
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * The sign-up QR codes: one document per code in the qr_codes collection, keyed by the code, with
 * "used" and, once a profile took it, "usedBy" (the profile id).
 */
class FirebaseQRCodesManager {

    /**
     * onResult gets OK for an unused code, QR_USED for a code a profile took, QR_NOT_FOUND for an
     * unknown code (an empty one or one with "/" names no document) and CREATE_ACCOUNT_FAILURE with
     * the error's message when the read fails.
     */
    fun getQRCode(qrCode: String, onResult: (response: CreateAccountResponse) -> Unit) {
        if (qrCode.isEmpty() || qrCode.contains("/")) return onResult(CreateAccountResponse(CreateAccountState.QR_NOT_FOUND, null))
        FirebaseFirestore.getInstance().collection(QR_CODES_COLLECTION).document(qrCode).get()
            .addOnSuccessListener { document ->
                val state = when {
                    !document.exists() -> CreateAccountState.QR_NOT_FOUND
                    document.getBoolean(USED) == true -> CreateAccountState.QR_USED
                    else -> CreateAccountState.OK
                }
                onResult(CreateAccountResponse(state, null))
            }
            .addOnFailureListener { onResult(CreateAccountResponse(CreateAccountState.CREATE_ACCOUNT_FAILURE, it.message)) }
    }

    /**
     * Marks the code taken by the given profile; a failed write is only logged.
     */
    fun markQRCodeUsed(qrCode: String, userId: String?) {
        FirebaseFirestore.getInstance().collection(QR_CODES_COLLECTION).document(qrCode)
            .set(hashMapOf(USED to true, USED_BY to userId), SetOptions.merge())
            .addOnFailureListener { Log.e(FirebaseQRCodesManager::class.java.simpleName, "markQRCodeUsed(): ${it.message}") }
    }

    companion object {
        const val QR_CODES_COLLECTION = "qr_codes"
        private const val USED = "used"
        private const val USED_BY = "usedBy"
    }
}
