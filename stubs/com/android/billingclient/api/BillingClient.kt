// Stand-in for Google Play Billing (billing 3.x API), which needs the Play Store app and a Google
// account. It answers unpaid: the connection succeeds, querySkuDetailsAsync lists the requested
// products found in the Play Console catalog play_products.json (beside this file) with their
// prices, nothing is owned, and a purchase flow ends with USER_CANCELED. Only test code can make it
// answer paid, through PaidForTests: then a flow buys the product (PURCHASED, owned until consumed,
// ITEM_ALREADY_OWNED while owned). Calls before startConnection or after endConnection answer
// SERVICE_DISCONNECTED. Listeners are called on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import java.text.NumberFormat
import java.util.Currency
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesEnabled = false

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder {
            pendingPurchasesEnabled = true
            return this
        }

        fun build(): BillingClient {
            require(pendingPurchasesEnabled) { "Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder." }
            return BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val connected = connected
        main.post {
            if (!connected) {
                listener.onSkuDetailsResponse(disconnected(), null)
            } else {
                val details = PlayStore.catalog().filter { it.type == params.skuType && it.sku in params.skus }
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details.toMutableList())
            }
        }
    }

    /** Opens the purchase screen; its outcome goes to the PurchasesUpdatedListener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return disconnected()
        val sku = params.skuDetails.sku
        main.post {
            val owned = PlayStore.owned()
            when {
                owned.any { it.sku == sku } -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                PlayAccount.isPaid -> {
                    val purchase = Purchase(sku, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED)
                    owned.add(purchase)
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
                }
                else -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null)
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val connected = connected
        main.post {
            val owned = PlayStore.owned()
            when {
                !connected -> listener.onConsumeResponse(disconnected(), params.purchaseToken)
                owned.removeAll { it.purchaseToken == params.purchaseToken } ->
                    listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
                else -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.purchaseToken)
            }
        }
    }

    /** The purchases owned (bought and not consumed) of that type, from the Play Store's cache. */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!connected) return Purchase.PurchasesResult(disconnected(), null)
        val catalog = PlayStore.catalog()
        val owned = PlayStore.owned().filter { purchase -> catalog.any { it.sku == purchase.sku && it.type == skuType } }
        return Purchase.PurchasesResult(result(BillingResponseCode.OK), owned.toMutableList())
    }

    private fun result(code: Int, message: String = "") = BillingResult(code, message)

    private fun disconnected() = result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.")

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

/** The Play Store's side: the app's product catalog and the purchases owned, per running Application. */
internal object PlayStore {
    private var app: Application? = null
    private var owned = mutableListOf<Purchase>()

    fun owned(): MutableList<Purchase> {
        val current = ActivityThread.currentApplication()
        if (app !== current) {
            app = current
            owned = mutableListOf()
        }
        return owned
    }

    fun catalog(): List<SkuDetails> {
        val text = PlayStore::class.java.getResourceAsStream("play_products.json")!!.bufferedReader().use { it.readText() }
        val products = JSONArray(text)
        return (0 until products.length()).map { products.getJSONObject(it) }.map {
            val micros = it.getLong("priceAmountMicros")
            val currency = it.getString("priceCurrencyCode")
            val format = NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }
            SkuDetails(it.getString("sku"), it.getString("type"), it.getString("title"), format.format(micros / 1_000_000.0), micros, currency)
        }
    }
}
