/*
 * Shows a web page in a WebView, with the page URL read from Firebase Remote Config under the key
 * "news_url". onViewCreated does its setup in order: it registers a network callback, applies the
 * bottom margin passed in arguments, and starts the config fetch. When the fetch succeeds it
 * stores the URL and loads it. Each onResume reloads the stored URL, but only when both the
 * callback flag and the active network check report a connection. Otherwise it shows a toast.
 */
package com.briverix.theglorioussons.ui.main.news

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
 * News Fragment
 */
class NewsFragment : Fragment() {

    /**
     * Assigned only when the Remote Config fetch succeeds, so readers must check isInitialized
     * first.
     */
    private lateinit var newsUrl: String

    // private
    private var navigationBarHeight: Int? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Starts true, so until the callback reports a loss, onResume depends on isNetworkAvailable
     * alone.
     */
    private var isNetworkOn: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // Bundle.getInt returns 0 for a missing key, so the height is null only when there is
            // no arguments bundle at all.
            navigationBarHeight = it.getInt(ARGUMENT_LIST_PADDING_BOTTOM)
        }

        initNetworkListener()
        initLayout()
        getRemoteConfigNewsUrl()
    }

    override fun onResume() {
        super.onResume()
        // Both checks must pass; for example, if the flag is true but there is no active network,
        // the toast is shown instead.
        if (isNetworkOn && isNetworkAvailable()) {
            requireView().findViewById<WebView>(R.id.newsWebView).settings.apply {
                javaScriptEnabled = true
            }
            // If the fetch has not finished yet, nothing loads here and the fetch listener loads
            // the page instead.
            if (this::newsUrl.isInitialized) {
                requireView().findViewById<WebView>(R.id.newsWebView).loadUrl(newsUrl)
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
        // Tracks the system default network and writes its state into isNetworkOn.
        connectivityManager?.registerDefaultNetworkCallback(networkListener)
    }

    /**
     * Initialize Fragment
     */
    private fun initLayout() {
        // Add bottom margin to the web view to take space for bottom navigation bar
        val params = requireView().findViewById<WebView>(R.id.newsWebView).layoutParams
        // The WebView's parent must supply margin layout params, or this cast throws.
        val marginLayout = params as ViewGroup.MarginLayoutParams
        navigationBarHeight?.let {
            marginLayout.bottomMargin = it
        }
        // Assigning the params again makes the view request a layout, so the new margin takes
        // effect.
        requireView().findViewById<WebView>(R.id.newsWebView).layoutParams = marginLayout

        requireView().findViewById<WebView>(R.id.newsWebView).webViewClient = webViewClient
    }

    /**
     * Check if network is available
     * @return true if network is available, false otherwise
     */
    private fun isNetworkAvailable(): Boolean {
        val activeNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
        // Returns false when the manager is null or there is no active network.
        return activeNetwork?.isConnected == true
    }

    /**
     * Get news site Url string from remote config
     */
    private fun getRemoteConfigNewsUrl() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0L).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Supplies the value that getString returns when the fetched config has no "news_url".
        remoteConfig.setDefaultsAsync(R.xml.remote_config_default_values)
        // Passing the activity scopes the listener, so it is removed when that activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(requireActivity(), OnCompleteListener<Boolean> { task ->
            if (task.isSuccessful) {
                // On failure newsUrl stays unset, and no page loads until a later successful
                // fetch.
                newsUrl = remoteConfig.getString(REMOTE_CONFIG_NEWS_URI_KEY)
                // The view may already be destroyed by the time the task completes, hence the safe
                // calls.
                view?.findViewById<WebView>(R.id.newsWebView)?.loadUrl(newsUrl)
            }
        })
    }

    /**
     * Show/hide loading view
     * @param isLoading true for show, false for hide
     */
    private fun showLoading(isLoading: Boolean) {
        requireView().findViewById<View>(R.id.newsLoadingLayout)?.visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Web view client
     */
    private val webViewClient = object : WebViewClient() {
        // Shows the loading overlay for every navigation, including redirects and reloads.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            showLoading(true)
        }

        // Hides the overlay once the page finishes.
        override fun onPageFinished(view: WebView?, url: String?) {
            showLoading(false)
        }
    }

    /**
     * Network listener
     */
    private val networkListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Lets the next onResume load the page again.
            isNetworkOn = true
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Makes onResume show the toast instead of loading.
            isNetworkOn = false
        }

        // Treated the same as a lost network.
        override fun onUnavailable() {
            super.onUnavailable()
            isNetworkOn = false
        }
    }

    companion object {
        /**
         * Bundle key for the bottom margin, read back in onViewCreated.
         */
        private const val ARGUMENT_LIST_PADDING_BOTTOM =
            "com.briverix.NewsFragment.ARGUMENT_LIST_PADDING_BOTTOM"
        private const val REMOTE_CONFIG_NEWS_URI_KEY = "news_url"

        /**
         * Factory method to create a new instance of
         * this fragment using the provided parameters.
         * @param paddingBottom padding bottom for list
         * @return A new instance of fragment NewsFragment.
         */
        fun newInstance(paddingBottom: Int) = NewsFragment().apply {
            // Puts the height into the arguments, so it survives fragment re-creation and is read
            // in onViewCreated.
            arguments = Bundle().apply {
                putInt(ARGUMENT_LIST_PADDING_BOTTOM, paddingBottom)
            }
        }
    }
}
