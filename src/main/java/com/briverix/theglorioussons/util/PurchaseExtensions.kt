package com.briverix.theglorioussons.util

import com.briverix.theglorioussons.data.model.LiveVideoType
import java.util.Locale

/**
 * The tier's part of the live event product id, which is "live_event" followed by it:
 * PREMIUM_TIER_PAID gives "_premium" (product "live_event_premium"), VIP_TIER_PAID gives "_vip".
 */
fun LiveVideoType.getFormattedPriceTitle(): String =
    "_" + name.substringBefore("_TIER").toLowerCase(Locale.ROOT)
