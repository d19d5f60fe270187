package com.briverix.theglorioussons.data.remote.response

/**
 * Outcome of a sign-up or of a profile's QR code change.
 */
enum class CreateAccountState {
    OK,
    // The QR code already belongs to a profile
    QR_USED,
    // No such QR code
    QR_NOT_FOUND,
    CREATE_ACCOUNT_FAILURE
}
