/*
 * Runs media playback as a bound service, owning one MediaPlayer and a playlist of URL strings.
 * Play, pause, seek and skip requests go to that local player, or to a CastHandler while a cast
 * session is connected. Bound clients register Kotlin callbacks through setters, and the service
 * reports duration, video size, buffering, playing state and playlist position back through them.
 * Control arrives from the binder, from media session intents handled in onStartCommand, from
 * player listeners, audio focus changes and call state changes. onCreate must build the three
 * handlers before onBind creates the player; local loading runs setMediaPlayerDataSource, then
 * prepareAsync, then onPrepared, then play.
 */
package com.fenrera.mediaplayer.service

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.widget.RemoteViews

import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.common.images.WebImage
import com.fenrera.mediaplayer.cast.CastHandler
import com.fenrera.mediaplayer.data.CurrentMedia
import com.fenrera.mediaplayer.data.PlaybackStatus
import com.fenrera.mediaplayer.handler.CallStateHandler
import com.fenrera.mediaplayer.handler.NotificationHandler
import com.fenrera.mediaplayer.handler.session.MediaSessionController
import com.fenrera.mediaplayer.handler.session.MediaSessionHandler

import java.io.FileNotFoundException
import java.io.IOException

/**
 * As MediaPlayerListeners it is registered on each of the player's listener setters in
 * initMediaPlayer. As MediaSessionController it is handed to MediaSessionHandler, whose incoming
 * actions land in the on* overrides below.
 */
internal class MediaPlayerService : Service(), MediaPlayerListeners, MediaSessionController {
    /**
     * Every onBind returns this same binder, which gives in-process clients the service instance
     * itself.
     */
    private val iBinder = MediaPlayerBinder()
    private lateinit var notificationHandler: NotificationHandler
    private lateinit var callStateHandler: CallStateHandler
    private lateinit var mediaSessionHandler: MediaSessionHandler

    /**
     * Null before the first onBind, after release() and after audio focus is denied. Every use is
     * null-safe, so control calls made then do nothing, including the cast branches of play,
     * pause, stop and playOrPause, which sit inside mediaPlayer?.let.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The UI callbacks below stay null until a client sets them and are invoked with ?., so unset
     * ones are skipped.
     */
    private var mediaPlayerDurationCallback: ((Int) -> Unit)? = null
    private var isPlayingCallback: ((Boolean) -> Unit)? = null
    private var onMediaSkippedCallback: ((Int) -> Unit)? = null
    private var onBufferingUpdateCallback: ((Int) -> Unit)? = null
    private var mediaPlayerVideoDimensionsCallback: ((Int, Int) -> Unit)? = null
    private var onCastProgressChanged: ((Int, Int) -> Unit)? = null
    private var onClearSurfaceViewCallback: ((Boolean) -> Unit)? = null
    private var onCastConnected: ((Boolean) -> Unit)? = null

    /**
     * Each setter only stores its lambda in a single slot, so a later call replaces the earlier
     * one.
     */
    internal fun setMediaPlayerDurationCallback(mediaPlayerDurationCallback: (Int) -> Unit) {
        this.mediaPlayerDurationCallback = mediaPlayerDurationCallback
    }

    internal fun setMediaPlayerIsPlayingCallback(isPlayingCallback: (Boolean) -> Unit) {
        this.isPlayingCallback = isPlayingCallback
    }

    internal fun setMediaPlayerOnMediaSkippedCallback(onMediaSkippedCallback: (Int) -> Unit) {
        this.onMediaSkippedCallback = onMediaSkippedCallback
    }

    internal fun setOnBufferingUpdateCallback(onBufferingUpdateCallback: (Int) -> Unit) {
        this.onBufferingUpdateCallback = onBufferingUpdateCallback
    }

    internal fun setOnClearSurfaceViewCallback(onClearSurfaceViewCallback: (Boolean) -> Unit) {
        this.onClearSurfaceViewCallback = onClearSurfaceViewCallback
    }

    internal fun setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback: (Int, Int) -> Unit) {
        this.mediaPlayerVideoDimensionsCallback = mediaPlayerVideoDimensionsCallback
    }

    /**
     * Set only by setDisplay; onPrepared checks isInitialized before touching it because no
     * display may have been given yet.
     */
    private lateinit var mediaPlayerSurfaceHolder: SurfaceHolder

    /**
     * Set when onCompletion wraps to the first item, so that the next onPrepared leaves that item
     * paused instead of starting it.
     */
    private var shouldPause = false
    /**
     * Recorded by pause() for local playback only; resume() seeks back to it when a call ends.
     */
    private var mediaPlayerPosition: Int = 0
    /** Whether the last call found playback going on, so that the call's end resumes it. */
    private var wasPlayingBeforeCall = false

    /**
     * isCastConnected chooses, in every control method, between the cast receiver and the local
     * player.
     */
    private var castHandler: CastHandler? = null
    private var isCastConnected = false

    /**
     * The holder is stored, and is applied to the player only if one exists at this moment.
     */
    internal fun setDisplay(surfaceHolder: SurfaceHolder) {
        mediaPlayerSurfaceHolder = surfaceHolder
        mediaPlayer?.setDisplay(mediaPlayerSurfaceHolder)
    }

    /**
     * Returns null when the chosen backend is absent, for example when a cast is connected but
     * castHandler is null.
     */
    internal fun getCurrentPosition(): Int? {
        return if (isCastConnected) {
            castHandler?.getCurrentPosition()
        } else {
            mediaPlayer?.currentPosition
        }
    }

    internal fun updateNotification(
        notificationView: RemoteViews,
        activity: Activity,
        shouldStartForeground: Boolean = false
    ) {
        notificationHandler.updateNotification(notificationView, activity, shouldStartForeground)
    }

    /**
     * On connect, pause() runs before isCastConnected is set, so it pauses the local player rather
     * than the receiver. The current item is then loaded on the receiver with autoplay, starting
     * from the local position, or 0 with no player. On disconnect, the position handed back is
     * applied to the local player, which starts again.
     */
    internal fun initCastHandler(
        activity: AppCompatActivity,
        button: MediaRouteButton,
        onCastProgressChanged: (currentPosition: Int, duration: Int) -> Unit,
        onCastConnected: ((isConnected: Boolean) -> Unit)
    ) {
        this.onCastConnected = onCastConnected
        this.onCastProgressChanged = onCastProgressChanged
        castHandler = CastHandler(
            activity = activity,
            button = button,
            onCastConnected = { session: CastSession ->
                pause()
                isCastConnected = true
                this.onCastConnected?.invoke(isCastConnected)
                castHandler?.load(
                    getCastRequest(
                        true,
                        mediaPlayer?.currentPosition?.toLong() ?: 0
                    )
                )
            },
            onCastDisconnected = {
                isCastConnected = false
                this.onCastConnected?.invoke(isCastConnected)
                mediaPlayer?.seekTo(it)
                mediaPlayer?.start()
            },
            onProgressChanged = { position, duration ->
                this.onCastProgressChanged?.invoke(position.toInt(), duration.toInt())
            },
            onPlaying = { isPlaying ->
                this.isPlayingCallback?.invoke(isPlaying)
            },
            onCompletion = {
                when {
                    // With one item the index only resets to 0 and nothing is reloaded. With 3
                    // items at index 0, the index becomes 1 and playlist[1] loads. At index 2 the
                    // index wraps to 0, but end is true, so nothing loads. An empty playlist
                    // matches no branch, but the callback still fires.
                    playlist.size == 1 -> {
                        currentPlaylistPosition = 0
                    }
                    playlist.isNotEmpty() -> {
                        val end: Boolean
                        if (currentPlaylistPosition + 1 <= playlist.lastIndex) {
                            currentPlaylistPosition += 1
                            end = false
                        } else {
                            currentPlaylistPosition = 0
                            end = true
                        }
                        if (!end) setMediaPlayerDataSource(playlist[currentPlaylistPosition])
                    }
                }
                this.onMediaSkippedCallback?.invoke(currentPlaylistPosition)
            }
        )
    }

    /**
     * buildMediaInfo reads the item at currentPlaylistPosition, so the index must be set before a
     * request is built.
     */
    private fun getCastRequest(autoplay: Boolean, currentTime: Long = 0): MediaLoadRequestData {
        return MediaLoadRequestData.Builder()
            .setMediaInfo(buildMediaInfo())
            .setAutoplay(autoplay)
            .setCurrentTime(currentTime)
            .build()
    }

    /**
     * Both lifecycle forwards do nothing until initCastHandler has created a handler.
     */
    internal fun resumeCastListeners() {
        castHandler?.onResume()
    }

    internal fun pauseCastListeners() {
        castHandler?.onPause()
    }

    internal fun loadCastMedia(request: MediaLoadRequestData) {
        castHandler?.load(request)
    }

    /**
     * A new player is created on each bind. Both notification extras default to -1 when absent.
     * This relies on onCreate having built the lateinit handlers.
     */
    override fun onBind(intent: Intent): IBinder {
        initMediaPlayer()
        notificationHandler.initNotificationInfo(
            intent.getIntExtra("NOTIFICATION_ICON_ID_EXTRA", -1),
            intent.getIntExtra("ACTIVITY_TO_START_EXTRA", -1),
            NotificationManager.IMPORTANCE_HIGH
        )
        callStateHandler.startListeningToCallState()
        return iBinder
    }

    inner class MediaPlayerBinder : Binder() {
        internal fun getMediaPlayerService(): MediaPlayerService = this@MediaPlayerService
    }

    /**
     * Intents reach the session handler even when focus was denied. The return value is the
     * superclass default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Audio focus is requested on every start command. If it is denied, playback is stopped,
        // the released player is dropped and the service stops itself.
        if (!AudioFocusManager.requestAudioFocus(this, this)) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            stopSelf()
        }
        intent?.let { mediaSessionHandler.handleIncomingActions(it) }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The three handlers are lateinit, and onBind, onStartCommand and the teardown methods use
     * them, so they must be built here first.
     */
    override fun onCreate() {
        super.onCreate()
        initNotificationHandler()
        initCallStateHandler()
        initMediaSessionHandler()
    }

    /**
     * The UI hears that casting ended before the callbacks are cleared, so that invoke still
     * reaches it. The player is released before audio focus is given up. All eight callback fields
     * are nulled at the end.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        isCastConnected = false
        onCastConnected?.invoke(isCastConnected)
        castHandler?.onDestroy()
        castHandler = null
        release()
        AudioFocusManager.removeAudioFocus(this)
        notificationHandler.removeNotification()
        callStateHandler.stopListeningToCallState()
        mediaSessionHandler.release()
        mediaPlayerDurationCallback = null
        isPlayingCallback = null
        onMediaSkippedCallback = null
        onBufferingUpdateCallback = null
        onClearSurfaceViewCallback = null
        onCastProgressChanged = null
        mediaPlayerVideoDimensionsCallback = null
        onCastConnected = null
        stopSelf()
    }

    /**
     * The same teardown as onTaskRemoved, in the same order, so either path leaves the service
     * with no player, cast handler or callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        isCastConnected = false
        onCastConnected?.invoke(isCastConnected)
        castHandler?.onDestroy()
        castHandler = null
        release()
        AudioFocusManager.removeAudioFocus(this)
        notificationHandler.removeNotification()
        callStateHandler.stopListeningToCallState()
        mediaSessionHandler.release()
        mediaPlayerDurationCallback = null
        isPlayingCallback = null
        onMediaSkippedCallback = null
        onBufferingUpdateCallback = null
        onClearSurfaceViewCallback = null
        onCastProgressChanged = null
        mediaPlayerVideoDimensionsCallback = null
        onCastConnected = null
        stopSelf()
    }

    /**
     * The surface is cleared first, then the next item loads. With 3 items at index 2, or an empty
     * list, the index becomes 0 and shouldPause is set. For 3 items playlist[0] is prepared but
     * held paused. For an empty list nothing loads, and the flag stays set until a later
     * onPrepared.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        onClearSurfaceViewCallback?.invoke(true)
        when {
            playlist.isNotEmpty() && currentPlaylistPosition + 1 <= playlist.lastIndex -> {
                currentPlaylistPosition += 1
                this.mediaPlayer = mediaPlayer
                setMediaPlayerDataSource(playlist[currentPlaylistPosition])
            }
            else -> {
                currentPlaylistPosition = 0
                shouldPause = true
                if (playlist.isNotEmpty()) {
                    setMediaPlayerDataSource(playlist[currentPlaylistPosition])
                }
            }
        }
        this.onMediaSkippedCallback?.invoke(currentPlaylistPosition)
        Log.d("notification", "onCompletion - onMediaSkippedCallback")
    }

    /**
     * The dimensions callback receives the height first, then the width.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayerDurationCallback?.invoke(mediaPlayer.duration)
        mediaPlayerVideoDimensionsCallback?.invoke(
            mediaPlayer.videoHeight,
            mediaPlayer.videoWidth
        )
        if (shouldPause) {
            shouldPause = false
            // Toggling the surface format clears the last rendered frame
            if (::mediaPlayerSurfaceHolder.isInitialized) {
                mediaPlayerSurfaceHolder.setFormat(PixelFormat.TRANSPARENT)
                mediaPlayerSurfaceHolder.setFormat(PixelFormat.OPAQUE)
            }
            // After the forced pause the UI is told that nothing is playing.
            pause()
            isPlayingCallback?.invoke(false)
        } else {
            // On the normal path the surface is un-cleared and playback starts as soon as
            // preparation finishes.
            onClearSurfaceViewCallback?.invoke(false)
            play()
        }
    }

    /**
     * The failed player is discarded, and the item at the current index is reloaded on a fresh
     * one. Returning false tells MediaPlayer the error was not handled.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        release()
        initMediaPlayer()
        if (playlist.isNotEmpty()) {
            setMediaPlayerDataSource(playlist[currentPlaylistPosition])
        }
        return false
    }

    /**
     * Buffering percentages and seek completion are ignored; buffering visibility comes from
     * onInfo instead.
     */
    override fun onBufferingUpdate(mediaPlayer: MediaPlayer, percent: Int) = Unit

    override fun onSeekComplete(mediaPlayer: MediaPlayer) = Unit

    /**
     * Buffering start and end map to View.VISIBLE and View.GONE for a progress indicator; other
     * info codes are ignored.
     */
    override fun onInfo(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                onBufferingUpdateCallback?.invoke(View.VISIBLE)
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                onBufferingUpdateCallback?.invoke(View.GONE)
            }
        }
        return false
    }

    /**
     * Every case is ignored while casting. On GAIN with no player, a new player is only created
     * and nothing is loaded. Otherwise playback resumes at full volume, the only place that undoes
     * ducking.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (isCastConnected) return
                if (mediaPlayer == null) initMediaPlayer()
                else {
                    play()
                    mediaPlayer?.setVolume(1.0f, 1.0f)
                    this.isPlayingCallback?.invoke(true)
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (isCastConnected) return
                stop()
                this.isPlayingCallback?.invoke(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (isCastConnected) return
                pause()
                this.isPlayingCallback?.invoke(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (isCastConnected) return
                // Ducking lowers both channels to 0.1 only while the player is actually playing.
                if (mediaPlayer != null && mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.setVolume(0.1f, 0.1f)
                }
            }
        }
    }

    /**
     * The toggle runs only if isPlayingCallback is set, yet the notification is marked PLAYING in
     * either case.
     */
    override fun onPlay() {
        this.isPlayingCallback?.let { playOrPause(it) }
        notificationHandler.updateNotification(PlaybackStatus.PLAYING)
    }

    /**
     * The given index is stored without any check against the playlist size, and buildMediaInfo
     * later indexes with it.
     */
    override fun onPlayFromUri(uri: Uri, playlistPosition: Int) {
        currentPlaylistPosition = playlistPosition
        onClearSurfaceViewCallback?.invoke(true)
        setMediaPlayerDataSource(uri.toString())
        notificationHandler.updateNotification(PlaybackStatus.PLAYING)
    }

    override fun onPause() {
        pause()
        notificationHandler.updateNotification(PlaybackStatus.PAUSED)
    }

    /**
     * The player stays released until a later onBind creates one again.
     */
    override fun onStop() {
        if (isCastConnected) {
            castHandler?.onStop()
        }
        notificationHandler.removeNotification()
        release()
        stopSelf()
    }

    /**
     * A seek-bar position is absolute, and any other value is an offset from the current position.
     * Take a 60000 duration: at 5000, +10000 seeks to 15000. At 55000, +10000 gives 65000, more
     * than 60000, so it skips to the next item. At 3000, -5000 gives -2000, so it skips to the
     * previous one. The duration is always read from the local player.
     */
    override fun onSeekTo(position: Int, fromSeekBar: Boolean) {
        mediaPlayer?.let {
            when {
                fromSeekBar -> seek(position)
                else -> {
                    val currentPlaybackPosition = getCurrentPosition() ?: 0
                    when {
                        position > 0 && (currentPlaybackPosition + position) > it.duration -> {
                            Log.d("notification", "onSeekTo 1 - onMediaSkippedCallback")
                            this.onMediaSkippedCallback?.let { callback ->
                                skipToNext(callback)
                            }
                        }
                        position < 0 && (currentPlaybackPosition + position) < 0 -> {
                            Log.d("notification", "onSeekTo  2- onMediaSkippedCallback")
                            this.onMediaSkippedCallback?.let { callback ->
                                skipToPrevious(callback)
                            }
                        }
                        else -> {
                            seek(currentPlaybackPosition + position)
                        }
                    }
                }
            }
        }
    }

    /**
     * The skip needs onMediaSkippedCallback to be set; the notification is updated either way.
     */
    override fun onSkipToPrevious() {
        this.onMediaSkippedCallback?.let { callback ->
            skipToPrevious(callback)
        }
        notificationHandler.updateNotification(PlaybackStatus.SKIP_TO_PREVIOUS)
    }

    override fun onSkipToNext() {
        this.onMediaSkippedCallback?.let { callback ->
            skipToNext(callback)
        }
        notificationHandler.updateNotification(PlaybackStatus.SKIP_TO_NEXT)
    }

    /*************************************************************************************  MEDIA INFO  */

    private var currentMedia: List<CurrentMedia> = mutableListOf()
    /**
     * This list is indexed with the same currentPlaylistPosition as playlist, so the two must line
     * up entry by entry.
     */
    fun setCurrentMedia(currentMedia: List<CurrentMedia>) {
        this.currentMedia = currentMedia
    }

    /**
     * Takes artist, title and subtitle from the current entry, and adds an image only when photo
     * is non-empty. The content id is the playlist URL at the same index. Either list being too
     * short for the index makes the lookup throw.
     */
    private fun buildMediaInfo(): MediaInfo {

        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        metadata.putString(
            MediaMetadata.KEY_ARTIST,
            currentMedia[currentPlaylistPosition].artist
        )
        metadata.putString(
            MediaMetadata.KEY_TITLE,
            currentMedia[currentPlaylistPosition].title
        )
        metadata.putString(
            MediaMetadata.KEY_SUBTITLE,
            currentMedia[currentPlaylistPosition].subtitle
        )
        if (currentMedia[currentPlaylistPosition].photo.isNotEmpty()) {
            metadata.addImage(WebImage(Uri.parse(currentMedia[currentPlaylistPosition].photo)))
        }

        return MediaInfo.Builder(playlist[currentPlaylistPosition])
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("videos/mp4")
            .setMetadata(metadata)
            .build()
    }

    /************************************************************************************* PLAYER */

    private fun initNotificationHandler() {
        // The foreground call always uses the same notification id, so each update replaces the
        // same foreground notification.
        notificationHandler = NotificationHandler(
            this,
            startForeground = {
                startForeground(
                    101,
                    it
                )
            }
        )
    }

    private fun initCallStateHandler() {
        // A call pauses playback and its end resumes it, if the call found it playing. The UI is
        // told the matching playing state.
        callStateHandler = CallStateHandler(this, onCallStateChanged = { inCall: Boolean ->
            when {
                inCall -> {
                    // Captured before pause(), because pausing changes isPlaying on both backends.
                    // The flag is not cleared after resuming; the next call overwrites it.
                    wasPlayingBeforeCall =
                        mediaPlayer?.isPlaying == true || castHandler?.isPlaying() == true
                    pause()
                }
                wasPlayingBeforeCall -> resume()
            }
            this.isPlayingCallback?.invoke(!inCall && wasPlayingBeforeCall)
        })
    }

    private fun initMediaSessionHandler() {
        mediaSessionHandler = MediaSessionHandler(this, this)
    }

    /**
     * The new player has no data source, so it plays nothing until setMediaPlayerDataSource loads
     * one.
     */
    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer().apply {
            setOnCompletionListener(this@MediaPlayerService)
            setOnErrorListener(this@MediaPlayerService)
            setOnPreparedListener(this@MediaPlayerService)
            setOnBufferingUpdateListener(this@MediaPlayerService)
            setOnSeekCompleteListener(this@MediaPlayerService)
            setOnInfoListener(this@MediaPlayerService)
        }
    }

    /**
     * Both the local and cast paths, and buildMediaInfo, read the current item through
     * currentPlaylistPosition.
     */
    private var playlist: List<String> = mutableListOf()
    private var currentPlaylistPosition: Int = 0

    /**
     * The index resets to 0 and the first entry loads at once, so an empty list throws on
     * playlist[0].
     */
    fun setPlaylistDataSource(playlist: List<String>) {
        this.playlist = playlist
        currentPlaylistPosition = 0
        this.onClearSurfaceViewCallback?.invoke(true)
        setMediaPlayerDataSource(this.playlist[currentPlaylistPosition])
    }

    /**
     * When casting, the URL argument is unused and the request is built from
     * currentPlaylistPosition, which each caller sets first. Locally, reset() returns the player
     * to idle, the source is set, and onPrepared continues once prepareAsync finishes.
     * FileNotFoundException is caught before IOException, its superclass, so it still reaches its
     * own handler. Only IllegalStateException tells the UI that playback stopped.
     */
    private fun setMediaPlayerDataSource(mediaFileUrl: String) {
        when {
            isCastConnected -> {
                castHandler?.load(getCastRequest(autoplay = true))
            }
            else -> {
                stop()
                mediaPlayer?.let {
                    it.reset()
                    try {
                        it.setAudioAttributes(AudioFocusManager.audioAttributes)
                        it.setDataSource(mediaFileUrl)
                        it.prepareAsync()
                    } catch (e: IllegalArgumentException) {
                        Log.d(
                            MediaPlayerService::class.java.simpleName,
                            e.message ?: ""
                        )
                    } catch (e: IllegalStateException) {
                        Log.d(
                            MediaPlayerService::class.java.simpleName,
                            e.message ?: ""
                        )
                        isPlayingCallback?.invoke(false)
                    } catch (e: SecurityException) {
                        Log.d(
                            MediaPlayerService::class.java.simpleName,
                            e.message ?: ""
                        )
                    } catch (e: FileNotFoundException) {
                        Log.e(
                            MediaPlayerService::class.java.simpleName,
                            e.message ?: ""
                        )
                    } catch (e: IOException) {
                        Log.e(
                            MediaPlayerService::class.java.simpleName,
                            e.message ?: ""
                        )
                    }
                }
            }
        }
    }

    /**
     * When casting, the receiver is stopped. The local player is stopped only if it is playing.
     */
    private fun stop() {
        mediaPlayer?.let {
            when {
                isCastConnected -> castHandler?.onStop()
                it.isPlaying -> it.stop()
                else -> Unit
            }
        }
    }

    /**
     * When casting, the receiver is started only if it is not already playing. The local player
     * starts only when it is idle.
     */
    private fun play() {
        mediaPlayer?.let {
            when {
                isCastConnected -> {
                    if (castHandler?.isPlaying() == true) return
                    castHandler?.play()
                }
                !it.isPlaying -> it.start()
                else -> Unit
            }
        }
    }

    /**
     * Recording the position lets resume() return to it after a call.
     */
    private fun pause() {
        mediaPlayer?.let {
            when {
                isCastConnected -> {
                    if (castHandler?.isPlaying() == true) {
                        castHandler?.pause()
                    }
                }
                it.isPlaying -> {
                    it.pause()
                    mediaPlayerPosition = it.currentPosition
                }
            }
        }
    }

    /**
     * The callback gets the state after the toggle, so a playing player reports false. This local
     * pause does not update mediaPlayerPosition.
     */
    private fun playOrPause(isPlaying: (Boolean) -> Unit) {
        mediaPlayer?.let {
            when {
                isCastConnected -> {
                    castHandler?.playOrPause(isPlaying)
                }
                else -> {
                    isPlaying(!it.isPlaying)
                    when {
                        it.isPlaying -> {
                            it.pause()
                        }
                        else -> play()
                    }
                }
            }
        }
    }


    /**
     * Used when a call ends. The local player first seeks back to the position saved by pause().
     */
    private fun resume() {
        mediaPlayer?.let {
            when {
                isCastConnected -> {
                    if (castHandler?.isPlaying() == true) return
                    castHandler?.play()
                }
                !it.isPlaying -> {
                    it.seekTo(mediaPlayerPosition)
                    it.start()
                }
                else -> Unit
            }
        }
    }

    private fun seek(position: Int) {
        if (isCastConnected) {
            castHandler?.seekTo(position)
        } else {
            mediaPlayer?.seekTo(position)
        }
    }

    /**
     * With 3 items, index 0 moves to 1, and index 2 wraps to 0. The callback always receives the
     * final index, which is 0 for an empty list, where nothing loads.
     */
    private fun skipToNext(onMediaSkipped: (Int) -> Unit) {
        when {
            playlist.isNotEmpty() && currentPlaylistPosition + 1 <= playlist.lastIndex -> {
                currentPlaylistPosition += 1
                setMediaPlayerDataSource(playlist[currentPlaylistPosition])
            }
            else -> {
                currentPlaylistPosition = 0
                if (playlist.isNotEmpty()) {
                    setMediaPlayerDataSource(playlist[currentPlaylistPosition])
                }
            }
        }
        Log.d("notification", "skipToNext - onMediaSkippedCallback")
        onMediaSkipped(currentPlaylistPosition)
    }

    /**
     * From index 0 the index wraps to lastIndex, 2 for 3 items. For an empty list lastIndex is -1,
     * so the index and the callback value both become -1.
     */
    private fun skipToPrevious(onMediaSkipped: (Int) -> Unit) {
        when {
            playlist.isNotEmpty() && (currentPlaylistPosition - 1 <= playlist.lastIndex) && (currentPlaylistPosition - 1 >= 0) -> {
                currentPlaylistPosition -= 1
                setMediaPlayerDataSource(playlist[currentPlaylistPosition])
            }
            else -> {
                currentPlaylistPosition = playlist.lastIndex
                if (playlist.isNotEmpty()) {
                    setMediaPlayerDataSource(playlist[currentPlaylistPosition])
                }
            }
        }
        Log.d("notification", "skipToPrevious - onMediaSkippedCallback")
        onMediaSkipped(currentPlaylistPosition)
    }

    /**
     * After this, every player call does nothing until initMediaPlayer runs again.
     */
    private fun release() {
        stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

}
