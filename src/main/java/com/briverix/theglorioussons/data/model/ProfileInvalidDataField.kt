package com.briverix.theglorioussons.data.model

import com.briverix.theglorioussons.data.GenericError

/**
 * Result of checking sign-up and profile fields: the INVALID_ entries name the field a screen marks
 * with an error, the VALID_ entries are the username lookup's passing results.
 */
enum class ProfileInvalidDataField : GenericError {
    INVALID_NAME,
    INVALID_EMAIL,
    INVALID_USERNAME,
    INVALID_EMPTY_USERNAME,
    INVALID_PASSWORD,
    INVALID_NON_EXIST_USERNAME_OR_DB_ERROR,
    VALID_USERNAME,
    // The username is taken, which is allowed when editing: it may be the user's own
    VALID_USERNAME_FOR_EDIT
}
