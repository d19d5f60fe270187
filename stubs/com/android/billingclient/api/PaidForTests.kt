// Test-only switch of the Play Billing and RevenueCat stand-ins (RevenueCat works on Play Billing).
// Both answer unpaid unless a test calls setPaid; the app's code and its start never touch this.
// It holds for the running Application only, so each new one (each Robolectric test) starts unpaid.
package com.android.billingclient.api

import android.app.ActivityThread
import android.app.Application
import androidx.annotation.VisibleForTesting

@VisibleForTesting
object PaidForTests {
    private var paidApp: Application? = null
    private var entitlementIds = emptySet<String>()

    /**
     * From now on a Play purchase flow buys its product instead of ending USER_CANCELED, and every
     * user that RevenueCat identifies holds these entitlements active (e.g. "app_acccess").
     */
    fun setPaid(vararg entitlementIds: String) {
        paidApp = ActivityThread.currentApplication()
        this.entitlementIds = entitlementIds.toSet()
    }

    fun setUnpaid() {
        paidApp = null
        entitlementIds = emptySet()
    }

    internal val isPaid: Boolean
        get() = paidApp != null && paidApp === ActivityThread.currentApplication()

    internal val activeEntitlements: Set<String>
        get() = if (isPaid) entitlementIds else emptySet()
}
