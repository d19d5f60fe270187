package com.briverix.theglorioussons.data.remote.response

/**
 * message carries the error text of a CREATE_ACCOUNT_FAILURE; it is null otherwise.
 */
data class CreateAccountResponse(
    val createAccountState: CreateAccountState,
    val message: String?
)
