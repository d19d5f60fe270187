package com.fenrera.mediaplayer.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * What the notification and the cast receiver show for one playlist item.
 */
@Parcelize
data class CurrentMedia(
    val artist: String,
    val photo: String,
    val title: String,
    val subtitle: String
) : Parcelable
