// Stand-in for Google Play Billing's value classes (billing 3.x API): results, products, purchases
// and the request parameters, as the BillingClient stand-in makes and reads them.
package com.android.billingclient.api

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

/**
 * The constructor is internal here, unlike the library's SkuDetails, which is built from its JSON
 * string; type is likewise not public, while the library offers getType().
 */
class SkuDetails internal constructor(
    val sku: String,
    internal val type: String,
    val title: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String
)

class Purchase internal constructor(internal val sku: String, val purchaseToken: String, val purchaseState: Int) {

    /**
     * UNSPECIFIED_STATE is missing here; the library also defines it, as 0.
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult internal constructor(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?) {
        val responseCode: Int
            get() = billingResult.responseCode
    }
}

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val skuType: String) {

    class Builder internal constructor() {
        private var skus = emptyList<String>()
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>): Builder {
            skus = skusList.toList()
            return this
        }

        fun setType(type: String): Builder {
            skuType = type
            return this
        }

        fun build() = SkuDetailsParams(skus, requireNotNull(skuType) { "SKU type must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build() = BillingFlowParams(requireNotNull(skuDetails) { "SkuDetails must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build() = ConsumeParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
