package com.briverix.theglorioussons.data.model

/**
 * The editable profile fields. ProfileViewModel keeps one change flag per entry, indexed by
 * ordinal, so its PROFILE_FIELDS_COUNT must equal the number of entries.
 */
enum class ProfileDataField {
    PHOTO,
    NAME,
    USERNAME,
    EMAIL,
    STREET,
    CITY,
    POSTAL_CODE,
    COUNTRY,
    DATE_OF_BIRTH,
    QR_CODE
}
