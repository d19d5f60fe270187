package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.MerchQrScannerResult
import com.briverix.theglorioussons.data.model.collection.MerchModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Reads the merch catalogue and redeems the merch QR codes.
 */
class FirebaseMerchManager {

    /**
     * onResult gets null when the query fails. Documents without a String title are skipped. The
     * count is left at 0: what a profile owns comes from the profile.
     */
    fun fetchMerch(onResult: (List<MerchModel>?) -> Unit) {
        FirebaseFirestore.getInstance().collection(MERCH_COLLECTION)
            .get()
            .addOnSuccessListener { snapshot ->
                val merch = mutableListOf<MerchModel>()
                snapshot.forEach {
                    if (it.data.checkIfFieldsExist(mapOf(TITLE to String::class))) {
                        merch.add(
                            MerchModel(
                                id = it.id,
                                image = it.get(IMAGE) as? String,
                                order = it.get(ORDER) as? Long,
                                title = it.get(TITLE) as? String
                            )
                        )
                    }
                }
                onResult(merch)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    /**
     * Redeems the code merchQrId for the merch merchId: a code that does not exist or belongs to
     * other merch gives FAILURE, a code already validated gives ALREADY_VALIDATED; otherwise the
     * code is marked validated by the signed-in user and the answer is SUCCESS once that is
     * written. A failed read or write gives FAILURE.
     */
    fun fetchMerchQrData(
        merchId: String,
        merchQrId: String,
        onResult: (MerchQrScannerResult) -> Unit
    ) {
        // Such a code cannot name a document, so it is unknown.
        if (merchQrId.isEmpty() || '/' in merchQrId) {
            onResult(MerchQrScannerResult.FAILURE)
            return
        }

        val codeReference = FirebaseFirestore.getInstance()
            .collection(MERCH_QR_CODES_COLLECTION)
            .document(merchQrId)

        codeReference.get()
            .addOnSuccessListener { document ->
                when {
                    !document.exists() || document.get(MERCH_ID) != merchId ->
                        onResult(MerchQrScannerResult.FAILURE)
                    document.get(VALIDATED) == true ->
                        onResult(MerchQrScannerResult.ALREADY_VALIDATED)
                    else ->
                        codeReference.update(
                            mapOf(
                                VALIDATED to true,
                                VALIDATED_BY to FirebaseAuth.getInstance().currentUser?.uid
                            )
                        )
                            .addOnSuccessListener { onResult(MerchQrScannerResult.SUCCESS) }
                            .addOnFailureListener { onResult(MerchQrScannerResult.FAILURE) }
                }
            }
            .addOnFailureListener {
                onResult(MerchQrScannerResult.FAILURE)
            }
    }

    companion object {
        const val MERCH_COLLECTION = "merch"
        const val MERCH_QR_CODES_COLLECTION = "merch_qr_codes"
        private const val TITLE = "title"
        private const val IMAGE = "image"
        private const val ORDER = "order"
        private const val MERCH_ID = "merchId"
        private const val VALIDATED = "validated"
        private const val VALIDATED_BY = "validatedBy"
    }
}
