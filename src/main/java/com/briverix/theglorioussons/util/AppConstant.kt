/*
 * Internal constants shared across the app: an animation duration, delimiters, content type codes
 * that match ContentType.value(), one day in milliseconds, and date and time patterns.
 */
package com.briverix.theglorioussons.util

internal const val DEFAULT_TRANSLATE_ANIMATION_DURATION = 200L

internal const val NEW_LINE = "\n"
internal const val EMPTY_STRING = ""

internal const val DOTS_DELIMITER = ":"
internal const val DASH_DELIMITER = "-"

internal const val PHOTO_TYPE = "2"
internal const val AUDIO_TYPE = "4"
internal const val VIDEO_TYPE = "3"
internal const val URL_TYPE = "5"

/**
 * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an Int.
 */
internal const val ONE_DAY_MS = 86400000

internal const val DEFAULT_DATE_FORMAT_PATTERN = "dd.MM.yyyy"
internal const val PLAYLIST_DATE_FORMAT_PATTERN = "EEEE, dd.MM.yyyy - HH:mm"
/**
 * 'T' and 'Z' are quoted, so they match literal letters rather than a zone offset.
 */
internal const val FIREBASE_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
internal const val TIME_FORMAT_PATTERN = "HH:mm a"
internal const val TIME_AND_DATE_FORMAT_PATTERN = "dd MMMM yyyy, HH:mm a"
