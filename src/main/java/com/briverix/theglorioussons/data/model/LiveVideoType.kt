package com.briverix.theglorioussons.data.model

/**
 * The ticket tier a user holds for the current live event. The tier decides which chat the user
 * gets and, through getFormattedPriceTitle, which product buys it.
 */
enum class LiveVideoType {
    PREMIUM_TIER_PAID,
    VIP_TIER_PAID
}
