package com.briverix.theglorioussons.data.model

/**
 * One item of a premium screen section: what a subscription gives access to. image is a Storage
 * path, as loadImage takes it.
 */
data class PurchaseRewardModel(
    val id: String,
    val title: String,
    val description: String?,
    val image: String?
)
