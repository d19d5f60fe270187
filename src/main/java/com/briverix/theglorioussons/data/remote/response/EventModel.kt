package com.briverix.theglorioussons.data.remote.response

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A paid event of the "paid_events" collection (see FirebasePaidEventsManager). date is already
 * formatted for display; priceTier picks the product to buy and tikiChannelId is the event's
 * channel on the live-video platform.
 */
@Parcelize
data class EventModel(
    val id: String,
    val name: String,
    val photo: String,
    val description: String,
    val date: String?,
    val priceTier: Long,
    val tikiChannelId: Long
) : Parcelable
