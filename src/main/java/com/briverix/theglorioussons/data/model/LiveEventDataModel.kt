package com.briverix.theglorioussons.data.model

/**
 * The live events of one fetch, in stored order.
 */
data class LiveEventDataModel(
    val liveEventList: List<LiveEventModel>?
)
