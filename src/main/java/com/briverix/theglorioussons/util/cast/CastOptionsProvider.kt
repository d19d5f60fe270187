/*
 * Configures the Cast framework: the receiver application id comes from a string resource, launch
 * options accept Android receivers, and media options are built with notification options set to
 * null.
 */
package com.briverix.theglorioussons.util.cast

import android.content.Context

import com.briverix.theglorioussons.R
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

class CastOptionsProvider : OptionsProvider {

    /**
     * Returning null registers no session providers beyond the one built from these CastOptions.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? { return null }

    override fun getCastOptions(context: Context): CastOptions {

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(null)
            .build()

        val launchOptions = LaunchOptions.Builder()
            .setAndroidReceiverCompatible(true)
            .build()

        return CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setReceiverApplicationId(context.getString(R.string.app_cast_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }
}
