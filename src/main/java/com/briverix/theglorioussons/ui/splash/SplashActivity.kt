/*
 * Shows the splash layout, asks the view model to start its data sync, then opens LoginActivity
 * after a fixed delay and finishes itself. If the launch intent carries deep link data, that data
 * goes to a DeepLinkHandler built with this activity as its navigation target. Each navigation
 * callback sends LoginActivity a DeepLinkKeys value after the same delay. Otherwise the plain
 * delayed start to LoginActivity is scheduled in onCreate.
 */
package com.briverix.theglorioussons.ui.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

class SplashActivity : BaseViewModelActivity<SplashViewModel>(SplashViewModel::class), DeepLinkHandler.DeepLinkNavigation {

    companion object {
        /**
         * Delay in milliseconds: 2000 gives two seconds on the splash screen before either
         * navigation path starts LoginActivity.
         */
        private const val SPLASH_SCREEN_DELAY: Long = 2000
        const val FCM_TOKEN_PREF = "FCM_TOKEN_PREF"
    }
    private lateinit var deepLinkHandler: DeepLinkHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        viewModel.onInit()
        // Must be assigned before checkDeepLinkData runs on the next line, because that method
        // reads this lateinit field and would throw UninitializedPropertyAccessException
        // otherwise.
        deepLinkHandler = DeepLinkHandler(this)

        // Only the non-deep-link path schedules navigation here; on the deep link path, navigation
        // happens only if the handler calls one of the navigateTo callbacks below.
        if (!checkDeepLinkData()) {
            Handler().postDelayed({
                startActivity(Intent(this, LoginActivity::class.java).apply {
                    // Copies the incoming C_SID extra through unchanged; when it is absent, a null
                    // string extra is stored under that key.
                    putExtra("C_SID", intent?.getStringExtra("C_SID"))
                })
                finish()
            }, SPLASH_SCREEN_DELAY)
        }
    }

    /**
     * Each callback maps to exactly one DeepLinkKeys constant, so adding a destination means
     * adding a constant and a matching override.
     */
    override fun navigateToProfile() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.PROFILE)
    }

    override fun navigateToNews() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.NEWS)
    }

    override fun navigateToMedia() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.MEDIA)
    }

    override fun navigateToShop() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.SHOP)
    }

    override fun navigateToRewards() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.REWARDS)
    }

    override fun navigateToPassport() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.PASSPORT)
    }

    override fun navigateToLiveChat() {
        navigateToLoginActivityWithNotificationExtra(DeepLinkHandler.DeepLinkKeys.LIVE)
    }

    // Returns true when the launch intent carried deep link data that was handed to the handler
    private fun checkDeepLinkData(): Boolean {
        var isDeepLinked = false
        // Precedence matters: EXTRA_DEEP_LINK_DATA is checked only for null, so even an empty
        // value wins over "screen". The "screen" extra must be non-empty, so screen="" with no
        // other extra returns false and leads to the plain login start.
        val bundleScreen = intent.extras?.getString("screen")
        val deepLinkData = intent.getStringExtra("EXTRA_DEEP_LINK_DATA")

        when {
            deepLinkData != null -> {
                deepLinkHandler.checkIntentData(deepLinkData)
                isDeepLinked = true
            }
            bundleScreen.isNotNullNorEmpty() -> {
                deepLinkHandler.checkIntentData(bundleScreen)
                isDeepLinked = true
            }
        }

        return isDeepLinked
    }

    private fun saveFCMToken() {
        val instanceID = FirebaseInstanceId.getInstance()
        instanceID.instanceId
            .addOnCompleteListener { task: Task<InstanceIdResult?> ->
                if (!task.isSuccessful) {
                    Log.d("FCM", "getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }
                val token: String? = task.result?.token

                token?.apply {
                    val preferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
                    preferences.edit()
                        .putString(FCM_TOKEN_PREF, token)
                        .apply()
                    Log.d("FCM", token)
                }
            }
    }

    /**
     * The enum goes in as a Serializable extra. Unlike the plain path in onCreate, no C_SID extra
     * is forwarded here.
     */
    private fun navigateToLoginActivityWithNotificationExtra(value: DeepLinkHandler.DeepLinkKeys) {
        Handler().postDelayed({
            startActivity(Intent(this, LoginActivity::class.java).apply {
                putExtra("DEEP_LINK_EXTRA", value)
            })
            finish()
        }, SPLASH_SCREEN_DELAY)
    }
}
