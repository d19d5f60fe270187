package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

class MainActivity : MediaPlayerBaseActivity<MainViewModel,
        MediaPlayerViewModel>(),
        MainActivityController.View,
        MainActivityController.Navigation,
        ContentNavigator,
        RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    private val unconsumedMessagesPref: ChatUnconsumedMessagesPref by inject()
    private val tikiUserPref: TikiUserPref by inject()

    private var mediaModel: MediaModel? = null

    lateinit var billingClientOneTimePurchase: BillingClient

    // Consumes the purchase so it can be bought again, then reports the payment for the stored user.
    fun handlePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        val listener = ConsumeResponseListener { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                val tikiUser = tikiUserPref.getTikiUser()
                tikiUser?.let {
                    val userId = it.id.toString()
                    val authKey = it.authKey
                    mainViewModel.onPaymentDone(userId, authKey)
                }
            }
        }
        billingClientOneTimePurchase.consumeAsync(consumeParams, listener)
    }

    // Looks up the in-app product for the given price tier on the IO dispatcher.
    suspend fun queryOneTimeProducts(priceTier: String) {
        val skuList = ArrayList<String>()
        skuList.add(priceTier)
        var params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        withContext(Dispatchers.IO) {
            billingClientOneTimePurchase.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                val clientResponseCode = billingResult.responseCode
                if (clientResponseCode == BillingClient.BillingResponseCode.OK) {
                    skuDetailsList?.let {
                        mainViewModel.onExchangeTokenReceived(it)
                    }
                }
            }
        }
    }

    private fun observeIsProfileSynchronizedLiveData() {
        mainViewModel.isProfileSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshProfileCache()
            }
        }
    }

    private fun observeAreAlbumsSynchronizedLiveData() {
        mainViewModel.areAlbumsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshAlbumsCache()
            }
        }
    }

    private fun observeAreConcertsSynchronizedLiveData() {
        mainViewModel.areConcertsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshConcertsCache()
            }
        }
    }

    private fun observeAreStampsSynchronizedLiveData() {
        mainViewModel.areStampsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshStampsCache()
            }
        }
    }

    private fun observeAreRewardsSynchronizedLiveData() {
        mainViewModel.areRewardsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshRewardsCache()
            }
        }
    }

    private fun observeIsMerchSynchronizedLiveData() {
        mainViewModel.isMerchSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshMerchCache()
            }
        }
    }

    enum class ToolbarType {
        DEFAULT,
        MAIN,
        EVENT
    }

    companion object {
        private const val EXTRA_MEDIA_MODEL = "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_MEDIA_MODEL"
        private const val EXTRA_SHOULD_OPEN_LIVE_EVENT = "com.briverix.theglorioussons.ui.main" +
                ".MainActivity.EXTRA_SHOULD_OPEN_LIVE_EVENT"

        fun getStartIntent(activity: Activity, mediaModel: MediaModel,
                           shouldOpenLiveEvent: Boolean): Intent {
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra(EXTRA_MEDIA_MODEL, mediaModel)
            intent.putExtra(EXTRA_SHOULD_OPEN_LIVE_EVENT, shouldOpenLiveEvent)
            return intent
        }
    }
}
