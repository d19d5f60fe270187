// Stand-in for RevenueCat (purchases-android 3.x/4.x API), whose entitlements come from
// RevenueCat's servers and the user's Play purchases. It answers unpaid: an identified user holds
// no active entitlement. Only test code can grant entitlements, through
// com.android.billingclient.api.PaidForTests.setPaid("app_acccess"). configure must be called
// (the app's start does it) before sharedInstance, as in RevenueCat. Callbacks run on the main
// looper.
package com.revenuecat.purchases

import android.app.ActivityThread
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.PlayAccount
import java.util.UUID

class Purchases private constructor(private val app: Application?, appUserID: String?) {

    var appUserID: String = appUserID ?: "\$RCAnonymousID:${UUID.randomUUID().toString().replace("-", "")}"
        private set

    internal fun identify(appUserID: String, onSuccess: (PurchaserInfo) -> Unit) {
        this.appUserID = appUserID
        Handler(Looper.getMainLooper()).post {
            val entitlements = PlayAccount.activeEntitlements.associateWith { EntitlementInfo(it, true) }
            onSuccess(PurchaserInfo(EntitlementInfos(entitlements)))
        }
    }

    companion object {
        private var shared: Purchases? = null

        @JvmStatic
        @JvmOverloads
        fun configure(context: Context, apiKey: String, appUserID: String? = null): Purchases {
            require(apiKey.isNotBlank()) { "API key must be set" }
            return Purchases(ActivityThread.currentApplication(), appUserID).also { shared = it }
        }

        @JvmStatic
        val sharedInstance: Purchases
            get() = shared?.takeIf { it.app === ActivityThread.currentApplication() }
                ?: throw UninitializedPropertyAccessException(
                    "There is no singleton instance. Make sure you configure Purchases before trying to get the default instance."
                )
    }
}

/** Identifies the user with the app's own id and gives that user's entitlements. */
fun Purchases.identifyWith(appUserID: String, onSuccess: (PurchaserInfo) -> Unit) = identify(appUserID, onSuccess)

class PurchaserInfo internal constructor(val entitlements: EntitlementInfos)

class EntitlementInfos internal constructor(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo internal constructor(val identifier: String, val isActive: Boolean)
