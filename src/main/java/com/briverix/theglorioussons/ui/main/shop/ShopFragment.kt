/*
 * Loads a shop page into a WebView, taking its address from the Remote Config key "shop_url". The
 * work starts in onViewCreated, which registers a default-network callback, sets the WebView
 * bottom margin from arguments, and starts the fetch. When the fetch succeeds, the listener saves
 * shopUrl and loads it. onResume reloads that URL whenever the callback flag and the
 * active-network check both report a connection, and shows a toast otherwise. The loading overlay
 * follows the WebViewClient's page start and finish callbacks.
 */
package com.briverix.theglorioussons.ui.main.shop

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.util.toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/**
 * Shop Fragment
 * Use the [ShopFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ShopFragment : Fragment() {

    /**
     * Set only inside the successful fetch listener, so onResume checks isInitialized before using
     * it.
     */
    private lateinit var shopUrl: String

    //private
    private var navigationBarHeight: Int? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Defaults to true, so the first onResume is decided by isNetworkAvailable.
     */
    private var isNetworkOn: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // getInt yields 0 when the key is absent, so a bundle without the key still gives a
            // margin of 0 rather than null.
            navigationBarHeight = it.getInt(ARGUMENT_LIST_PADDING_BOTTOM)
        }

        initNetworkListener()
        initLayout()
        getRemoteConfigShopUrl()
    }

    override fun onResume() {
        super.onResume()
        // A stale true flag alone is not enough; with no active network the toast is shown.
        if (isNetworkOn && isNetworkAvailable()) {
            requireView().findViewById<WebView>(R.id.shopWebView).settings.apply {
                javaScriptEnabled = true
            }
            // When resume comes before the fetch completes, this is skipped and the fetch listener
            // does the loading.
            if (this::shopUrl.isInitialized) {
                requireView().findViewById<WebView>(R.id.shopWebView).loadUrl(shopUrl)
            }
        } else {
            context?.toast(getString(R.string.enable_network))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Registered again by onViewCreated when the view is created again.
        connectivityManager?.unregisterNetworkCallback(networkListener)
        connectivityManager = null
    }

    /**
     * Initialize network listener
     */
    private fun initNetworkListener() {
        connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callback keeps isNetworkOn in step with the system default network.
        connectivityManager?.registerDefaultNetworkCallback(networkListener)
    }

    /**
     * Initialize Fragment
     */
    private fun initLayout() {
        // Add bottom margin to the web view to take space for bottom navigation bar
        val params = requireView().findViewById<WebView>(R.id.shopWebView).layoutParams
        // This cast throws unless the WebView's parent uses margin layout params.
        val marginLayout = params as ViewGroup.MarginLayoutParams
        navigationBarHeight?.let {
            marginLayout.bottomMargin = it
        }
        // Reassigning the params triggers a layout request, which applies the margin.
        requireView().findViewById<WebView>(R.id.shopWebView).layoutParams = marginLayout

        // Installs the client that drives the loading overlay.
        requireView().findViewById<WebView>(R.id.shopWebView).webViewClient = webViewClient
    }

    /**
     * Check if network is available
     * @return true if network is available, false otherwise
     */
    private fun isNetworkAvailable(): Boolean {
        val activeNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
        // A null manager or missing active network both give false.
        return activeNetwork?.isConnected == true
    }

    /**
     * ショップ用のURLをリモートコンフィグから取得
     */
    private fun getRemoteConfigShopUrl() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0L).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Provides the fallback value that getString returns if "shop_url" is not fetched.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_default_values)
        // Binding the listener to the activity removes it when that activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(requireActivity(), OnCompleteListener<Boolean> { task ->
            if (task.isSuccessful) {
                // If the task fails, shopUrl stays uninitialized and no page is shown.
                shopUrl = remoteConfig.getString(REMOTE_CONFIG_SHOP_URI_KEY)
                // The safe calls handle a view that was destroyed before the fetch completed.
                view?.findViewById<WebView>(R.id.shopWebView)?.loadUrl(shopUrl)
            }
        })
    }

    /**
     * Show/hide loading view
     * @param isLoading true for show, false for hide
     */
    private fun showLoading(isLoading: Boolean) {
        requireView().findViewById<View>(R.id.shopLoadingLayout)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Web view client
     */
    private val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Runs on every page start, so redirects also show the overlay.
            showLoading(true)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Removes the overlay when loading ends.
            showLoading(false)
        }
    }

    /**
     * Network listener
     */
    private val networkListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Allows the next onResume to load the page.
            isNetworkOn = true
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Causes the next onResume to show the toast.
            isNetworkOn = false
        }

        override fun onUnavailable() {
            super.onUnavailable()
            // Handled like a lost network.
            isNetworkOn = false
        }
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the bottom margin.
         */
        private const val ARGUMENT_LIST_PADDING_BOTTOM =
            "com.briverix.ShopFragment.ARGUMENT_LIST_PADDING_BOTTOM"
        private const val REMOTE_CONFIG_SHOP_URI_KEY = "shop_url"

        /**
         * Factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param paddingBottom padding bottom for list
         * @return A new instance of fragment ShopFragment.
         */
        fun newInstance(paddingBottom: Int) = ShopFragment().apply {
            // Stores the margin in arguments so it is restored when the fragment is re-created.
            arguments = Bundle().apply {
                putInt(ARGUMENT_LIST_PADDING_BOTTOM, paddingBottom)
            }
        }
    }
}
