package com.briverix.theglorioussons.data.model

/**
 * Outcome of redeeming a scanned merch QR code. Enums are Serializable, so the scanner hands it
 * back as an intent extra.
 */
enum class MerchQrScannerResult {
    SUCCESS,
    ALREADY_VALIDATED,
    FAILURE
}
