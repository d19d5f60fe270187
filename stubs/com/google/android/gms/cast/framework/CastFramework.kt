// Stand-in for the Google Cast framework (play-services-cast-framework): Cast needs a device and
// Play services. Discovery finds no devices here, so no session ever starts, the cast button
// stays hidden and playback stays local.
package com.google.android.gms.cast.framework

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * A Cast framework with no devices: CastContext is built once from the manifest's OptionsProvider
 * and holds a SessionManager whose session is never set. So castState always reads
 * NO_DEVICES_AVAILABLE, endCurrentSession returns at once, and registered listeners are kept but
 * never called.
 */
object CastState {
    const val NO_DEVICES_AVAILABLE = 1
    const val NOT_CONNECTED = 2
    const val CONNECTING = 3
    const val CONNECTED = 4
}

interface CastStateListener {
    fun onCastStateChanged(newState: Int)
}

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class SessionProvider(val context: Context, val category: String)

class CastOptions private constructor(
    val receiverApplicationId: String,
    val launchOptions: LaunchOptions?,
    val castMediaOptions: CastMediaOptions?
) {
    class Builder {
        private var receiverApplicationId = ""
        private var launchOptions: LaunchOptions? = null
        private var castMediaOptions: CastMediaOptions? = null
        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun setLaunchOptions(options: LaunchOptions) = apply { launchOptions = options }
        fun setCastMediaOptions(options: CastMediaOptions) = apply { castMediaOptions = options }
        fun build() = CastOptions(receiverApplicationId, launchOptions, castMediaOptions)
    }
}

class CastSession(val remoteMediaClient: RemoteMediaClient) {
    var isConnected = false
    var isConnecting = false
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor() {
    private val listeners = mutableSetOf<SessionManagerListener<CastSession>>()

    /** Null: no device was ever found to start a session with. */
    var currentCastSession: CastSession? = null
        private set

    /**
     * The type argument is ignored in this stub.
     */
    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, type: Class<CastSession>) {
        listeners.add(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, type: Class<CastSession>) {
        listeners.remove(listener)
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(session) }
        currentCastSession = null
        listeners.toList().forEach { it.onSessionEnded(session, 0) }
    }
}

/**
 * Made once per process from the OptionsProvider that the manifest names, as the real framework does.
 */
class CastContext private constructor(val castOptions: CastOptions) {
    val sessionManager = SessionManager()
    private val castStateListeners = mutableSetOf<CastStateListener>()

    val castState: Int
        get() = if (sessionManager.currentCastSession == null) CastState.NO_DEVICES_AVAILABLE else CastState.CONNECTED

    fun addCastStateListener(listener: CastStateListener) {
        castStateListeners.add(listener)
    }

    fun removeCastStateListener(listener: CastStateListener) {
        castStateListeners.remove(listener)
    }

    companion object {
        private const val OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var instance: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext = instance ?: run {
            val appContext = context.applicationContext
            val metaData = appContext.packageManager
                .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData
            val providerName = metaData?.getString(OPTIONS_PROVIDER)
                ?: throw IllegalStateException("The manifest names no $OPTIONS_PROVIDER")
            val provider = Class.forName(providerName).newInstance() as OptionsProvider
            CastContext(provider.getCastOptions(appContext)).also { instance = it }
        }
    }
}

object CastButtonFactory {
    private const val CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST"

    /** The button shows only while the media router sees a Cast route, and none is ever seen here. */
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        val receiverId = CastContext.getSharedInstance(context).castOptions.receiverApplicationId
        button.routeSelector = MediaRouteSelector.Builder()
            .addControlCategory("$CAST_CATEGORY/$receiverId")
            .build()
    }
}

class IntroductoryOverlay private constructor(private val activity: Activity, private val view: View,
                                              private val onDismissed: OnOverlayDismissedListener?) {
    fun interface OnOverlayDismissedListener {
        fun onOverlayDismissed()
    }

    /**
     * This is an empty body in this stub, unlike the real overlay, which draws over the activity
     * to point at the view; here nothing appears.
     */
    fun show() = Unit

    fun remove() {
        onDismissed?.onOverlayDismissed()
    }

    class Builder(private val activity: Activity, private val view: View) {
        private var title: String? = null
        private var onDismissed: OnOverlayDismissedListener? = null
        fun setTitleText(title: String) = apply { this.title = title }
        /**
         * This records nothing in this stub, unlike the real builder, which makes the overlay
         * appear only once.
         */
        fun setSingleTime() = this
        fun setOnOverlayDismissedListener(listener: OnOverlayDismissedListener) = apply { onDismissed = listener }
        fun build() = IntroductoryOverlay(activity, view, onDismissed)
    }
}
