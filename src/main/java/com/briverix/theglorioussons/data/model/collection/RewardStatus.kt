package com.briverix.theglorioussons.data.model.collection

/**
 * AVAILABLE rewards are unlocked for the profile; every other reward is LOCKED.
 */
enum class RewardStatus {
    LOCKED,
    AVAILABLE
}
