/*
 * Shows one event passed in through the fragment arguments and lets the user share it, open a
 * ticket page or watch it live, depending on access state from the view model. onViewCreated reads
 * the EventModel, builds a Play Billing client, hands the model to the view model and then
 * subscribes to four LiveData streams. A price-tier event opens a billing connection, queries that
 * product and launches the purchase flow. Purchases that complete are consumed and reported back
 * through onPaymentDone. The media player is hidden while this view exists and shown again when it
 * is destroyed.
 */
package com.briverix.theglorioussons.ui.main.event.detail

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.main.MainActivityController
import com.briverix.theglorioussons.ui.webview.WebViewActivity
import com.briverix.theglorioussons.util.loadImage
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.view.LoadingLayoutView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventDetailsFragment :
    BaseFragment<EventDetailsViewModel>(EventDetailsViewModel::class) {
    /**
     * Set from the event's name in init and read later when building the share text and the
     * chooser title.
     */
    private var eventTitle: String? = null

    /**
     * Assigned in init only when the event argument is present; initBillingClient checks it before
     * building the client.
     */
    private lateinit var purchaseListener: PurchasesUpdatedListener
    /**
     * Built once per init and reused for connecting, querying products, launching the flow and
     * consuming purchases.
     */
    private lateinit var billingClient: BillingClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
        ): View? {

        return inflater.inflate(R.layout.fragment_event_details, container, false)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivityController.View)?.hideMediaPlayer()

        // init runs before the observers are registered, so the billing client and the event text
        // are set up before any LiveData event is delivered.
        init()

        observeChannelDetailsLiveData()
        observePriceTierLiveData()
        observeMediaLiveData()
        observePaymentSuccessLiveData()
        setupShareButtonClickListener()

    }

    /**
     * Restores the media player hidden in onViewCreated before the view is torn down.
     */
    override fun onDestroyView() {

        (activity as? MainActivityController.View)?.showMediaPlayer()

        super.onDestroyView()
    }

    /**
     * When the arguments hold no EventModel, including the null model that newInstance accepts, no
     * billing setup happens and closeScreen navigates back to the events list.
     */
    private fun init() {
        arguments?.getParcelable<EventModel>(ARGUMENT_EVENT_MODEL)?.let {
            // The listener must exist before the client is built, because initBillingClient passes
            // it to the builder.
            initPurchaseUpdateListener()
            initBillingClient()
            viewModel.onInit(it)
            eventTitle = it.name
            requireView().findViewById<TextView>(R.id.titleEventDetails).text =
                eventTitle
            requireView().findViewById<TextView>(R.id.dateEventDetails).text =
                it.date
            requireView().findViewById<TextView>(R.id.descriptionEventDetails).text =
                it.description
            // The image is only loaded while the fragment is attached to a context.
            context?.let { context ->
                requireView().findViewById<ImageView>(R.id.imageEventDetails)
                    .loadImage(context, it.photo, null)
            }
        } ?: run {
            closeScreen()
        }
    }

    private fun initPurchaseUpdateListener() {

        // onPurchaseUpdate is reported for every billing result, including errors and
        // cancellations; only an OK result with at least one purchase goes on to handlePurchase.
        purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
            viewModel.onPurchaseUpdate()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && !purchases.isNullOrEmpty()
            ) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
        }
    }

    private fun initBillingClient() {
        // Without a listener the builder would have nothing to report purchases to, so the client
        // is not built at all.
        if (!::purchaseListener.isInitialized) return

        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(purchaseListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * The share button belongs to the activity's toolbar rather than this fragment's layout, so it
     * is looked up through the activity.
     */
    private fun setupShareButtonClickListener() {
        activity?.let { activity ->
            activity.findViewById<View>(R.id.toolbarMain)
                .findViewById<ImageView>(R.id.shareButton)
                .setOnClickListener {
                    val remoteConfig = FirebaseRemoteConfig.getInstance()
                    // A minimum fetch interval of 0 makes every click request fresh values instead
                    // of reusing a cached fetch.
                    remoteConfig.setConfigSettingsAsync(
                        FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(0)
                            .build()
                    )
                    remoteConfig.setDefaultsAsync(R.xml.remote_config_default_values)

                    // The share sheet opens only if the fetch and activate task succeeds; on
                    // failure the click does nothing.
                    remoteConfig.fetchAndActivate()
                        .addOnCompleteListener(activity, OnCompleteListener { task ->
                            if (task.isSuccessful) {

                                val shareUrl = remoteConfig.getString(REMOTE_CONFIG_SHARE_URL)

                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "text/plain"
                                // For example, a title "Concert" and a URL "u" produce the text
                                // "Concert: u".
                                intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    "$eventTitle: $shareUrl"
                                )

                                startActivity(
                                    Intent.createChooser(
                                        intent,
                                        getString(R.string.share, eventTitle)
                                    )
                                )
                            }
                        })
                }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Purchases in any other state, such as pending, are left untouched here.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Consuming the one-time product lets it be bought again, and the view model is told the
        // payment is done only after consumption returns OK.
        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                viewModel.onPaymentDone()
            }
        }
    }

    /**
     * Requests details for the single product id given as the price tier and launches the billing
     * flow for each detail returned.
     */
    private suspend fun queryOneTimeProducts(priceTier: String) {
        val productList = mutableListOf<String>()
        productList.add(priceTier)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(productList).setType(BillingClient.SkuType.INAPP)
        // Only the issuing of the async query runs inside the IO context; the result is handled in
        // the callback.
        withContext(Dispatchers.IO) {
            try {
                billingClient.querySkuDetailsAsync(params.build()) { _, skuDetailsList ->
                    if (!skuDetailsList.isNullOrEmpty()) {
                        for (skuDetails in skuDetailsList) {
                            val billingFlowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()

                            billingClient.launchBillingFlow(
                                requireActivity(),
                                billingFlowParams
                            )
                        }
                    }
                }
            } catch (e: IllegalArgumentException) {

                Log.e(EventDetailsFragment::class.java.simpleName, "queryOneTimeProducts: ${e.message}")
            }
        }
    }

    /**
     * Toggles the full-screen loading overlay; GONE rather than INVISIBLE removes it from layout.
     */
    private fun showLoading(isLoading: Boolean) {

        requireView().findViewById<LoadingLayoutView>(R.id.viewLoadingLayoutEventDetails)
            .visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing if the host activity does not implement the navigation interface.
     */
    private fun closeScreen() {
        (activity as? MainActivityController.Navigation)?.apply {
            navigateToEvents()
        }
    }

    private fun closeScreenAndOpenMediaPlayer(mediaModel: MediaModel) {
        (activity as? MainActivityController.Navigation)?.apply {
            navigateToEventsWithMediaPlayer(mediaModel)
        }
    }

    /**
     * Maps channel details to the action button: hasAccess false shows "buy ticket"; hasAccess
     * true with live true shows "watch now"; every other combination, e.g. hasAccess true and live
     * false, or hasAccess null, shows a dark, non-clickable "ticket purchased" label.
     */
    private fun observeChannelDetailsLiveData() {
        viewModel.channelDetailsLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                when {
                    it.hasAccess == false -> {
                        requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonEventDetails).let {
                            it.text = getString(R.string.buy_ticket)
                            it.setOnClickListener {
                                handleOnPaymentButtonClicked()
                            }
                            it.background.setTint(
                                ContextCompat.getColor(
                                    it.context,
                                    R.color.color_highlight
                                )
                            )
                            it.isClickable = true
                        }
                    }

                    it.hasAccess == true && it.live == true -> {
                        requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonEventDetails).let {
                            it.text = getString(R.string.watch_now)
                            it.setOnClickListener { viewModel.onOpenLiveEvent() }
                            it.background.setTint(
                                ContextCompat.getColor(
                                    it.context,
                                    R.color.color_highlight
                                )
                            )
                            it.isClickable = true
                        }
                    }

                    else -> {
                        requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonEventDetails).let {
                            it.text = getString(R.string.ticket_purchased)
                            it.background.setTint(
                                ContextCompat.getColor(
                                    it.context,
                                    R.color.color_dark
                                )
                            )
                            it.isClickable = false
                        }
                    }
                }
                // Whichever branch ran, the button is revealed and the loader hidden only once
                // details have arrived.
                requireView().findViewById<ExtendedFloatingActionButton>(R.id.buttonEventDetails).visibility =
                    View.VISIBLE
                showLoading(false)
            }
        }
    }

    /**
     * Opens WebViewActivity at the URL read from the tiki_events_url Remote Config key, with an
     * empty string as its third argument; nothing opens if the fetch fails.
     */
    fun handleOnPaymentButtonClicked() {
        val activity = requireActivity()

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
        )
        remoteConfig.setDefaultsAsync(R.xml.remote_config_default_values)

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(activity, OnCompleteListener { task ->
                if (task.isSuccessful) {

                    val uri = remoteConfig.getString(REMOTE_CONFIG_TIKI_EVENTS_URL)
                    activity.startActivity(WebViewActivity.getStartIntent(activity, uri, ""))
                }
            })
    }

    /**
     * Each price-tier event starts a new billing connection, and the product query runs only after
     * setup reports OK.
     */
    private fun observePriceTierLiveData() {
        viewModel.priceTierLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { productId ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // queryOneTimeProducts is a suspend function, so it is launched in a
                            // main-thread coroutine scope from the setup callback.
                            MainScope().launch {
                                queryOneTimeProducts(productId)
                            }
                        }
                    }

                    // A lost connection is not retried here; the next price-tier event starts a
                    // fresh connection.
                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        }
    }

    /**
     * Progress shows the loader; success with media closes the screen and opens the player,
     * success with null data only closes the screen; failure just hides the loader.
     */
    private fun observeMediaLiveData() {
        viewModel.mediaLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                when (it) {
                    is Outcome.Progress -> showLoading(true)

                    is Outcome.Success -> {
                        showLoading(false)
                        it.data?.run {
                            closeScreenAndOpenMediaPlayer(this)
                        } ?: closeScreen()
                    }

                    is Outcome.Failure -> {
                        showLoading(false)
                    }
                }
            }
        }
    }

    /**
     * On failure the generic error is cast to EventDetailsError and its message is shown as a
     * toast, or an empty toast when the message is null.
     */
    private fun observePaymentSuccessLiveData() {
        viewModel.paymentSuccessLiveData.observeNonNull(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let {
                when (it) {
                    is Outcome.Progress -> showLoading(true)
                    is Outcome.Success -> {
                        showLoading(false)
                    }
                    is Outcome.Failure -> {
                        showLoading(false)
                        requireActivity().toast(
                            (it.genericError as EventDetailsViewModel.EventDetailsError).message
                                ?: ""
                        )
                    }
                }
            }
        }
    }


    companion object {

        /**
         * The key is prefixed with the fully qualified class name so it cannot clash with other
         * keys in the same bundle.
         */
        private const val ARGUMENT_EVENT_MODEL =
            "com.briverix.theglorioussons.ui.main.event.detail.EventDetailsFragment.ARGUMENT_EVENT_MODEL"

        /**
         * Remote Config key holding the URL appended to the share text.
         */
        private const val REMOTE_CONFIG_SHARE_URL = "events_share_url"
        /**
         * Remote Config key holding the page opened by the buy-ticket button.
         */
        private const val REMOTE_CONFIG_TIKI_EVENTS_URL = "tiki_events_url"

        /**
         * The model is stored under ARGUMENT_EVENT_MODEL and read back in init.
         */
        fun newInstance(eventModel: EventModel?) = EventDetailsFragment().apply {
            arguments =
                bundleOf(
                    ARGUMENT_EVENT_MODEL to eventModel
                )
        }
    }
}
