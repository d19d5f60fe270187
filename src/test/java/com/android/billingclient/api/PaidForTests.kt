package com.android.billingclient.api

import android.app.ActivityThread

/**
 * Test-only: the Play account of the running Application has paid, so a Play purchase flow buys
 * its product and RevenueCat holds these entitlements active (e.g. "app_acccess").
 */
object PaidForTests {
    fun setPaid(vararg entitlementIds: String) {
        PlayAccount.paidApp = ActivityThread.currentApplication()
        PlayAccount.entitlementIds = entitlementIds.toSet()
    }
}
