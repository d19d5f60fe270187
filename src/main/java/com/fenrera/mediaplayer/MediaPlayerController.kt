/*
 * Drives MediaPlayerService from client code. Transport calls such as play, pause, seek and skip
 * are sent as action intents through startService, while casting, notifications, callbacks and
 * position queries go straight to the service instance obtained by binding. bindMediaPlayerService
 * both binds and starts the service, and once the connection arrives the stored media list and
 * playlist are pushed to it. setMediaFileData has to run before the connection arrives and before
 * skipping, because those paths read lateinit fields. The class also acts as a SurfaceHolder
 * callback so that a newly created surface is handed to the service, and onDestroy unbinds and
 * stops the service.
 */
package com.fenrera.mediaplayer

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.RemoteViews
import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaLoadRequestData
import com.fenrera.mediaplayer.data.CurrentMedia
import com.fenrera.mediaplayer.service.MediaPlayerService

class MediaPlayerController(private val context: Context) : IMediaPlayerController, SurfaceHolder.Callback {

    /**
     * Set only in onServiceConnected, so every method that uses it directly throws
     * UninitializedPropertyAccessException until the first connection.
     */
    private lateinit var mediaPlayerService: MediaPlayerService
    private lateinit var mediaFileName: String
    private lateinit var currentMedia: List<CurrentMedia>
    private lateinit var playlist: List<String>
    /**
     * Sent with the bind intent as NOTIFICATION_ICON_ID_EXTRA, and stays -1 unless
     * setMediaFileData receives a non-null icon.
     */
    private var mediaFileIcon: Int = -1
    private var activityToOpenRequestCode: Int = -1
    /**
     * Becomes true in onServiceConnected and false in onServiceDisconnected or onDestroy, and
     * setServiceBound lets callers overwrite it.
     */
    private var isServiceBound = false
    private var surfaceView: SurfaceView? = null
    private var holder: SurfaceHolder? = null
    /**
     * Holds the latest callback from bindMediaPlayerService, which is invoked on each connection.
     */
    private var onServiceConnected: (() -> Unit)? = null

    /**
     * Each transport command builds a fresh explicit intent and goes through startService, so it
     * reaches the service without waiting for the binding.
     */
    override fun play() {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_PLAY"
        }
        context.startService(intent)
    }

    override fun playSpecific(url: String, playlistPosition: Int) {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_PLAY_SPECIFIC"
            putExtra("MEDIA_FILE_URL", url)
            putExtra("PLAYLIST_POSITION_EXTRA", playlistPosition)
        }
        context.startService(intent)
    }

    override fun pause() {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_PAUSE"
        }
        context.startService(intent)
    }

    override fun stop() {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_STOP"
        }
        context.startService(intent)
    }

    override fun skipToPrevious() {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_PREVIOUS"
            // Reads lateinit mediaFileName, so setMediaFileData must have run first or this
            // throws; skipToNext has the same precondition.
            putExtra("MEDIA_FILE_NAME", mediaFileName)
        }
        context.startService(intent)
    }

    override fun skipToNext() {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_NEXT"
            putExtra("MEDIA_FILE_NAME", mediaFileName)
        }
        context.startService(intent)
    }

    override fun seekToPosition(progress: Int, fromSeekBar: Boolean) {
        val intent = Intent(context, MediaPlayerService::class.java).apply {
            action = "com.fenrera.mediaplayer.ACTION_SEEK"
            putExtra("SEEK_PROGRESS", progress)
            // The flag is added only when true, so seeks from onSeekToPosition carry the progress
            // alone.
            if (fromSeekBar) putExtra("IS_FROM_SEEK_BAR_EXTRA", fromSeekBar)
        }
        context.startService(intent)
    }

    override fun initCastHandler(
        activity: AppCompatActivity,
        button: MediaRouteButton,
        onCastProgressChanged: (Int, Int) -> Unit,
        onCastConnected: (Boolean) -> Unit
    ) {
        // Needs a completed binding, because the lateinit service is accessed directly.
        mediaPlayerService.initCastHandler(activity, button, onCastProgressChanged, onCastConnected)
    }

    override fun onResumeCastListeners() {
        mediaPlayerService.resumeCastListeners()
    }

    override fun onPauseCastListeners() {
        mediaPlayerService.pauseCastListeners()
    }

    override fun onLoadCastMedia(request: MediaLoadRequestData) {
        mediaPlayerService.loadCastMedia(request)
    }

    /**
     * Bind [MediaPlayerService].
     * See [initCastHandler] for listening to casting connected state.
     */
    fun bindMediaPlayerService(onServiceConnected: () -> Unit) {
        this.onServiceConnected = onServiceConnected
        // When already bound, only the stored callback is replaced, and it fires only on a later
        // connection.
        if (!isServiceBound) {
            val mediaPlayerServiceIntent = Intent(context, MediaPlayerService::class.java).apply {
                putExtra("NOTIFICATION_ICON_ID_EXTRA", mediaFileIcon)
                putExtra("ACTIVITY_TO_START_EXTRA", activityToOpenRequestCode)
            }
            context.bindService(mediaPlayerServiceIntent, mediaPlayerServiceConnection, AppCompatActivity.BIND_AUTO_CREATE)
            // Starting as well as binding keeps the service running after an unbind, as Android
            // does for started services, which is why onDestroy also calls stopSelf.
            context.startService(mediaPlayerServiceIntent)
        }
    }

    fun setMediaFileData(mediaFileName: String, playlist: List<String>,
                         mediaFileIcon: Int? = null, activityToOpenRequestCode: Int = -1,
                         currentMedia: List<CurrentMedia>) {
        this.mediaFileName = mediaFileName
        this.playlist = playlist
        // A null icon keeps the previous value, while activityToOpenRequestCode is always
        // overwritten and falls back to -1 when omitted.
        mediaFileIcon?.let { this.mediaFileIcon = it }
        this.activityToOpenRequestCode = activityToOpenRequestCode
        this.currentMedia = currentMedia

        // If the service is not yet bound, onServiceConnected delivers the new lists instead.
        if (::mediaPlayerService.isInitialized && isServiceBound) {
            mediaPlayerService.setCurrentMedia(currentMedia)
            mediaPlayerService.setPlaylistDataSource(playlist)
        }
    }

    fun isServiceBound(): Boolean = isServiceBound

    fun setServiceBound(value: Boolean) {
        isServiceBound = value
    }

    fun setupVideoView(surfaceView: SurfaceView) {
        this.surfaceView = surfaceView
        holder = surfaceView.holder
        // Registering here lets surfaceCreated pass the surface to the service, but only if the
        // service has connected by the time the surface is created.
        holder?.addCallback(this)
    }

    fun onSeekBarProgressChanged(progress: Int, fromUser: Boolean) {
        // Only user drags trigger a seek, and the value is multiplied by 1000, so a seek bar value
        // of 42 is sent as SEEK_PROGRESS 42000 with the seek bar flag set.
        if (fromUser) seekToPosition(progress * 1000, true)
    }

    fun onSeekToPosition(position: Int) {
        seekToPosition(position)
    }

    fun getCurrentPosition(): Int? {
        return mediaPlayerService.getCurrentPosition()
    }

    fun updateNotification(notificationView: RemoteViews, activity: Activity, shouldStartForeground: Boolean = false) {
        mediaPlayerService.updateNotification(notificationView, activity, shouldStartForeground)
    }

    fun setMediaPlayerDurationCallback(mediaPlayerDurationCallback: ((Int) -> Unit)) {
        mediaPlayerService.setMediaPlayerDurationCallback(mediaPlayerDurationCallback)
    }

    fun setMediaPlayerIsPlayingCallback(isPlayingCallback: ((Boolean) -> Unit)) {
        mediaPlayerService.setMediaPlayerIsPlayingCallback(isPlayingCallback)
    }

    fun setMediaPlayerOnMediaSkippedCallback(onMediaSkippedCallback: ((Int) -> Unit)) {
        mediaPlayerService.setMediaPlayerOnMediaSkippedCallback(onMediaSkippedCallback)
    }

    fun setOnBufferingUpdateCallback(onBufferingUpdateCallback: ((Int) -> Unit)) {
        mediaPlayerService.setOnBufferingUpdateCallback(onBufferingUpdateCallback)
    }

    fun setOnClearSurfaceViewCallback(onClearSurfaceViewCallback: ((Boolean) -> Unit)) {
        mediaPlayerService.setOnClearSurfaceViewCallback(onClearSurfaceViewCallback)
    }

    fun setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback: ((Int, Int) -> Unit)) {
        mediaPlayerService.setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback)
    }

    /**
     * Returns null until the first connection has set the service.
     */
    fun getServiceClassName(): Class<*>? = if (::mediaPlayerService.isInitialized) mediaPlayerService::class.java else null

    /**
     * Unbinds and stops [MediaPlayerService] if it is bound.
     */
    fun onDestroy() {
        if (isServiceBound) {
            // The flag is cleared before unbinding, so a second onDestroy call does nothing.
            isServiceBound = false
            context.unbindService(mediaPlayerServiceConnection)
            mediaPlayerService.stopSelf()
        }
    }

    private val mediaPlayerServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            // Only the flag changes, and the last service reference is kept, so the delegating
            // methods still reach that instance.
            isServiceBound = false
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Any other binder is ignored, which leaves the service unset and the flag false.
            if (service is MediaPlayerService.MediaPlayerBinder) {
                mediaPlayerService = service.getMediaPlayerService()
                // The callback runs before isServiceBound becomes true and before the lists are
                // pushed, so inside it isServiceBound() still returns false.
                onServiceConnected?.invoke()
                isServiceBound = true
                setupVideoView()
                // Reads lateinit currentMedia and playlist, so setMediaFileData must be called
                // before the connection arrives.
                mediaPlayerService.setCurrentMedia(currentMedia)
                mediaPlayerService.setPlaylistDataSource(playlist)
            }
        }

        private fun setupVideoView() {
            if (::mediaPlayerService.isInitialized) {
                holder
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (::mediaPlayerService.isInitialized) {
            // The service gets the display only if it connected before the surface was created.
            mediaPlayerService.setDisplay(holder)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Nothing to do
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Nothing to do
    }
}
