// Part of the Play Billing stand-in: what the Play account of the running Application has paid
// for. Nothing in the app or in stubs/ changes it, so both Play Billing and RevenueCat answer
// unpaid; only test code (PaidForTests in src/test) may set it. Each new Application (each
// Robolectric test) starts unpaid.
package com.android.billingclient.api

import android.app.ActivityThread
import android.app.Application

object PlayAccount {
    var paidApp: Application? = null
    var entitlementIds = emptySet<String>()

    internal val isPaid: Boolean
        get() = paidApp != null && paidApp === ActivityThread.currentApplication()

    internal val activeEntitlements: Set<String>
        get() = if (isPaid) entitlementIds else emptySet()
}
