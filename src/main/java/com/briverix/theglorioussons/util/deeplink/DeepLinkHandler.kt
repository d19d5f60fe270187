package com.briverix.theglorioussons.util.deeplink

import java.util.Locale

/**
 * Routes a deep link to the screen it names. A deep link names its screen by a [DeepLinkKeys]
 * name in lower case ("news", "live", ...), as push messages carry it.
 */
class DeepLinkHandler(private val navigation: DeepLinkNavigation) {

    interface DeepLinkNavigation {
        fun navigateToProfile()
        fun navigateToNews()
        fun navigateToMedia()
        fun navigateToShop()
        fun navigateToRewards()
        fun navigateToPassport()
        fun navigateToLiveChat()
    }

    /**
     * The screens a deep link can open; passed between screens as a Serializable extra.
     */
    enum class DeepLinkKeys {
        PROFILE,
        NEWS,
        MEDIA,
        SHOP,
        REWARDS,
        PASSPORT,
        LIVE
    }

    /**
     * Calls the navigation of the screen that data names; data that names no screen, or null, calls
     * none.
     */
    fun checkIntentData(data: String?) {
        when (DeepLinkKeys.values().firstOrNull { it.name.toLowerCase(Locale.getDefault()) == data }) {
            DeepLinkKeys.PROFILE -> navigation.navigateToProfile()
            DeepLinkKeys.NEWS -> navigation.navigateToNews()
            DeepLinkKeys.MEDIA -> navigation.navigateToMedia()
            DeepLinkKeys.SHOP -> navigation.navigateToShop()
            DeepLinkKeys.REWARDS -> navigation.navigateToRewards()
            DeepLinkKeys.PASSPORT -> navigation.navigateToPassport()
            DeepLinkKeys.LIVE -> navigation.navigateToLiveChat()
            null -> Unit
        }
    }
}
