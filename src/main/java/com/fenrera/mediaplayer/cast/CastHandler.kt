/*
 * Manages a Google Cast session and its remote player for one activity, and passes remote events
 * back through the lambdas given to the constructor. The constructor gets the shared CastContext,
 * sets up the MediaRouteButton and builds the session and cast-state listeners. It then calls
 * onResume to register them. load takes the RemoteMediaClient from the current session. From then
 * on, the progress listener and status callback report position, playing state and completion.
 * onPause and onResume detach and reattach the listeners, onStop ends the session and drops the
 * client, and onDestroy also forgets the session. On disconnect, the stream position is saved
 * while disconnecting and then reported once disconnected.
 */
package com.fenrera.mediaplayer.cast

import android.os.Handler
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastHandler() {
    private lateinit var castContext: CastContext
    private lateinit var sessionManager: SessionManager
    internal var introductoryOverlay: IntroductoryOverlay? = null
    private lateinit var onCastConnected: (CastSession) -> Unit
    private lateinit var onCastDisconnected: (Int) -> Unit
    private lateinit var onProgressChanged: (Long, Long) -> Unit
    private lateinit var onPlaying: (Boolean) -> Unit
    private lateinit var onCompletion: () -> Unit
    private var castSession: CastSession? = null
    private var remoteMediaClient: RemoteMediaClient? = null
    private lateinit var button: MediaRouteButton
    private lateinit var castSessionListener: CastSessionListener
    private lateinit var activity: AppCompatActivity
    private lateinit var castStateListener: CastStateListener
    /**
     * Forwards ticks only while the receiver reports isPlaying, so paused or buffering ticks reach
     * no one; it is registered with a 1000 ms interval.
     */
    private val remoteProgressListener = object : RemoteMediaClient.ProgressListener {
        override fun onProgressUpdated(progress: Long, duration: Long) {
            if (remoteMediaClient?.isPlaying == true) {
                Log.i(
                    CastHandler::class.java.simpleName,
                    "progress: progress = $progress " +
                            "(to seconds = ${(progress / 1000)}" +
                            "; duration = ${(duration / 1000)} (in seconds)"
                )

                // Both values are in milliseconds; for example, progress 65000 is logged as 65
                // seconds.
                onProgressChanged(progress, duration)
            }


        }
    }

    private val remoteMediaCallback = object : RemoteMediaClient.Callback() {
        // Runs on every remote status change, reports the playing flag first, then checks for
        // completion.
        override fun onStatusUpdated() {
            val mediaStatus: MediaStatus? = remoteMediaClient?.mediaStatus
            onPlaying(remoteMediaClient?.isPlaying ?: false)

            // onCompletion only fires once the media has been seen playing or buffering
            if (mediaStatus != null &&
                mediaStatus.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                mediaStatus.idleReason == MediaStatus.IDLE_REASON_FINISHED
                && idleReason == MediaStatus.IDLE_REASON_FINISHED
            ) {
                Log.i(CastHandler::class.java.simpleName, "calling onCompletion()")
                this@CastHandler.onCompletion()
                // Disarms the flag so that a repeated IDLE/FINISHED status does not call
                // onCompletion a second time.
                idleReason = 0
            } else if ((mediaStatus != null && mediaStatus.playerState == MediaStatus.PLAYER_STATE_PLAYING)
                || (mediaStatus != null && mediaStatus.playerState == MediaStatus.PLAYER_STATE_BUFFERING)
            ) {
                // Arms completion, with idleReason used as a flag. Statuses other than playing or
                // buffering leave it unchanged.
                idleReason = MediaStatus.IDLE_REASON_FINISHED
            }
        }
    }

    /**
     * Stream position in milliseconds, saved in onApplicationDisconnecting and reported by
     * onApplicationDisconnected; 0 when no status was available.
     */
    private var castEndingPosition: Int = 0
    /**
     * Either 0 or IDLE_REASON_FINISHED, set by the status callback and cleared by load and after
     * completion.
     */
    private var idleReason: Int = 0

    /**
     * The lateinit fields are set only here, so any instance must be built through this
     * constructor before its methods are used.
     */
    constructor(
        activity: AppCompatActivity,
        button: MediaRouteButton,
        onCastConnected: (CastSession) -> Unit,
        onCastDisconnected: (Int) -> Unit,
        onProgressChanged: (Long, Long) -> Unit,
        onPlaying: (Boolean) -> Unit,
        onCompletion: () -> Unit
    ) : this() {
        this.activity = activity
        castContext = CastContext.getSharedInstance(activity)
        sessionManager = castContext.sessionManager
        this.onCastConnected = onCastConnected
        this.onCastDisconnected = onCastDisconnected
        this.onProgressChanged = onProgressChanged
        this.onPlaying = onPlaying
        this.onCompletion = onCompletion
        CastButtonFactory.setUpMediaRouteButton(activity.applicationContext, button)

        this.button = button
        // Picks up a session that is already open, so load works without waiting for a new
        // connection event.
        castSession = castContext.sessionManager.currentCastSession
        castSessionListener =
            CastSessionListener(
                {
                    onApplicationConnected(it)
                }, {
                    onApplicationDisconnected()
                }, {
                    onApplicationDisconnecting()
                }
            )
        Log.d(this::class.java.simpleName, "cast: CastStateListener")
        castStateListener = object : CastStateListener {
            override fun onCastStateChanged(newState: Int) {
                Log.d(CastHandler::class.java.simpleName, "cast: CastStateListener newState = $newState")
                // The button is hidden only when there are no devices or no connection, and a
                // remembered session is neither connecting nor connected; with castSession still
                // null it stays visible even when no devices are found.
                if (newState == CastState.NO_DEVICES_AVAILABLE || newState == CastState.NOT_CONNECTED) {
                    if (castSession != null && castSession?.isConnecting != true && castSession?.isConnected != true
                    ) {
                        this@CastHandler.button.visibility = View.GONE
                        return
                    }
                }
                this@CastHandler.button.visibility = View.VISIBLE
            }
        }
        // Registers the listeners right away, so the caller's later onPause and onResume calls
        // pair with this registration.
        onResume()
    }

    internal fun onResume() {
        castContext.addCastStateListener(castStateListener)
        sessionManager.addSessionManagerListener(
            castSessionListener,
            CastSession::class.java
        )
        // remoteMediaClient is null until load runs, so on the first call these two lines do
        // nothing.
        remoteMediaClient?.addProgressListener(remoteProgressListener, 1000L)
        remoteMediaClient?.registerCallback(remoteMediaCallback)
    }

    internal fun onPause() {
        castContext.removeCastStateListener(castStateListener)
        sessionManager.removeSessionManagerListener(
            castSessionListener,
            CastSession::class.java
        )
        remoteMediaClient?.removeProgressListener(remoteProgressListener)
        remoteMediaClient?.unregisterCallback(remoteMediaCallback)
    }


    /**
     * Returns silently without a session. It resets idleReason so that an earlier item's playing
     * state cannot trigger completion for the new one.
     */
    internal fun load(request: MediaLoadRequestData) {
        val castSession = this.castSession ?: return
        idleReason = 0
        remoteMediaClient = castSession.remoteMediaClient
        remoteMediaClient?.load(request)
        remoteMediaClient?.addProgressListener(remoteProgressListener, 1000L)
        remoteMediaClient?.registerCallback(remoteMediaCallback)
    }


    /**
     * Reports the new state to the callback at once, without waiting for the receiver; with no
     * client it calls isPlaying(true).
     */
    internal fun playOrPause(isPlaying: (Boolean) -> Unit) {
        if (remoteMediaClient?.isPlaying == true) {
            remoteMediaClient?.pause()
            isPlaying(false)
        } else {
            remoteMediaClient?.play()
            isPlaying(true)
        }
    }

    internal fun play() {
        if (remoteMediaClient?.isPlaying == true) {
            return
        }
        remoteMediaClient?.play()
    }

    internal fun isPlaying(): Boolean {
        if (remoteMediaClient?.isPlaying == true) {
            return true
        }
        return false
    }

    internal fun pause() {
        if (remoteMediaClient?.isPaused == true) {
            return
        }
        remoteMediaClient?.pause()
    }


    /**
     * Position is in milliseconds; with no client the seek is skipped.
     */
    internal fun seekTo(position: Int) {
        val client = remoteMediaClient ?: return
        val seekRequest = MediaSeekOptions.Builder()
            .setPosition(position.toLong())
            .build()
        client.seek(seekRequest)
    }

    /**
     * Remote stream position in milliseconds, truncated to Int; 0 when there is no client or no
     * status.
     */
    internal fun getCurrentPosition(): Int {
        return remoteMediaClient?.let {
            it.getMediaStatus()?.getStreamPosition()?.toInt() ?: 0
        } ?: 0
    }

    /**
     * Removes the listeners, stops remote playback and ends the session with stopCasting true,
     * then drops the client so that later playback calls are no-ops until the next load.
     */
    internal fun onStop() {
        onPause()
        remoteMediaClient?.stop()
        remoteMediaClient?.removeProgressListener(remoteProgressListener)
        remoteMediaClient?.unregisterCallback(remoteMediaCallback)
        sessionManager.endCurrentSession(true)
        remoteMediaClient = null
    }

    internal fun onDestroy() {
        onStop()
        // Clearing the session makes load return early until onApplicationConnected sets a new
        // one.
        castSession = null
    }

    /**
     * Keeps the session so that load can take its RemoteMediaClient.
     */
    private fun onApplicationConnected(castSession: CastSession) {
        this.castSession = castSession
        this.onCastConnected(castSession)
    }

    private fun onApplicationDisconnected() {
        this.onCastDisconnected.invoke(castEndingPosition)
    }

    /**
     * Reads the position while the client is still available, for onApplicationDisconnected to
     * pass on.
     */
    private fun onApplicationDisconnecting() {
        val mediaStatus: MediaStatus? = remoteMediaClient?.mediaStatus
        castEndingPosition = mediaStatus?.streamPosition?.toInt() ?: 0
    }

    /**
     * Removes any overlay already shown. It builds a new one only if the button exists and is
     * visible, posting the build to the current thread's queue; setSingleTime limits it to one
     * showing, and dismissal clears the field.
     */
    private fun showIntroductionOverlay() {
        introductoryOverlay?.remove()
        if (this::button.isInitialized && button.visibility == View.VISIBLE) {
            Handler().post(Runnable {
                introductoryOverlay = IntroductoryOverlay.Builder(activity, button)
                    .setTitleText("test title")
                    .setSingleTime()
                    .setOnOverlayDismissedListener(
                        IntroductoryOverlay.OnOverlayDismissedListener { introductoryOverlay = null }).build()
                introductoryOverlay!!.show()
            })
        }
    }
}
