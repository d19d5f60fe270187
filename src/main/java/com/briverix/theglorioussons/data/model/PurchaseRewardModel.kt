package com.briverix.theglorioussons.data.model

/**
 * One perk listed under a section of the premium screen.
 */
data class PurchaseRewardModel(
    val name: String?
)
