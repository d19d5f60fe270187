/*
 * Reacts to each live-video access result, but only after a live button click. With access, it
 * opens the live event. Without access, and with no waiting message showing, it builds a
 * one-time-purchase billing client, connects it, and queries the live event product for the
 * current price tier. The purchase listener acknowledges bought items, sends pending ones to the
 * waiting screen, re-queries when an item is already owned, and shows a toast for other errors.
 * The click flag is cleared after every handled pass and every purchase update, so later emissions
 * do nothing until the next click.
 */
package com.briverix.theglorioussons.ui.main

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.LiveVideoType
import com.briverix.theglorioussons.util.getFormattedPriceTitle
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast

internal class ObserveHasAccessLiveVideoLiveDataLambda(private val activity: MainActivity) :
    (Boolean) -> Unit {
    override fun invoke(hasAccess: Boolean) {
        // Results that arrive while this flag is false are ignored completely.
        if (activity.mainViewModel.liveButtonClickedState) {
            if (hasAccess) {
                activity.mainViewModel.onOpenLiveEvent()
            } else {
                // Only an explicit false starts a purchase. True or null falls to the waiting
                // toast in the else branch.
                if (activity.mainViewModel.showWaitingMessageLiveData.value == false) {
                    val purchasesUpdateListener =
                        PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                            val responseCode = billingResult.responseCode
                            val billingResultDebugMessage = billingResult.debugMessage

                            when (responseCode) {
                                BillingResponseCode.OK -> {
                                    var userHasPurchased = false

                                    // If the purchases list is null, userHasPurchased stays false,
                                    // and the check below may show the unspecified-state error.
                                    purchases?.apply {
                                        for (purchase in this) {
                                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                                userHasPurchased = true
                                                activity.acknowledgePurchase(purchase)
                                            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                                activity.navigateToWaitingMessageScreen()
                                                activity.toast("Your purchase may take a while.Please wait.")
                                                activity.billingClientOneTimePurchase.endConnection()
                                                activity.mainViewModel.liveButtonClickedState =
                                                    false
                                            }
                                        }
                                    }

                                    // The error toast needs three things together: no waiting
                                    // message is showing, the click flag is cleared, and nothing
                                    // in this update was in the PURCHASED state.
                                    if (activity.mainViewModel.showWaitingMessageLiveData.value == false &&
                                        !activity.mainViewModel.liveButtonClickedState && !userHasPurchased
                                    ) {
                                        activity.toast(activity.getString(R.string.error_one_time_purchase_unspecified_state))
                                    }
                                }
                                // An already-owned item is not bought again. The activity queries
                                // existing purchases instead.
                                BillingResponseCode.ITEM_ALREADY_OWNED -> activity.queryPurchases()

                                // A cancel shows no message; the flag is still cleared below.
                                BillingResponseCode.USER_CANCELED -> {
                                }

                                else -> {
                                    activity.toast(billingResultDebugMessage)
                                }
                            }

                            // This runs after every purchase update, whatever the response code
                            // was.
                            activity.mainViewModel.liveButtonClickedState = false
                        }
                    activity.billingClientOneTimePurchase = BillingClient
                        .newBuilder(activity)
                        .setListener(purchasesUpdateListener)
                        .enablePendingPurchases()
                        .build()

                    // This holds the latest non-null tier the observer has delivered. If none has
                    // arrived when setup finishes, no product is queried.
                    var tier: LiveVideoType? = null
                    activity.mainViewModel.priceTierLiveData.observeNonNull(activity) {
                        tier = it
                    }

                    activity.billingClientOneTimePurchase.startConnection(
                        object : BillingClientStateListener {
                            override fun onBillingSetupFinished(billingResult: BillingResult) {

                                if (billingResult.responseCode == BillingResponseCode.OK) {
                                    tier?.getFormattedPriceTitle()
                                        ?.let { activity.queryLiveEventSkuDetails("live_event$it") }
                                } else {
                                    // A setup result other than OK is handled the same way as a
                                    // disconnect.
                                    onBillingServiceDisconnected()
                                }
                            }

                            override fun onBillingServiceDisconnected() {
                                // The error toast shows only once the click flag has been cleared.
                                if (!activity.mainViewModel.liveButtonClickedState) {
                                    activity.toast(activity.getString(R.string.error_purchase_occured))
                                }
                            }
                        }
                    )
                } else {
                    activity.toast("Your purchase may take a while.Please wait.")
                }
            }
            // This is cleared synchronously on every clicked pass, so the billing callbacks above
            // usually see it as false.
            activity.mainViewModel.liveButtonClickedState = false
        }
    }
}
