/*
 * Wraps a MediaPlayerController: playback, seek, skip, cast and notification calls are forwarded
 * to it, and its event callbacks are turned into LiveData streams. For the is-playing, skipped and
 * clear-surface events, the controller lambda reads isResumed when each event fires. While it is
 * true the event is posted to LiveData; otherwise it goes to the callback the caller passed in.
 * setMediaPlayerData flattens a MediaModel into a list of URLs and a list of CurrentMedia before
 * handing both to the controller. onDestroy tears the controller down and marks the service
 * unbound.
 */
package com.briverix.theglorioussons.ui.main.mediaplayer

import android.app.Activity
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.mediarouter.app.MediaRouteButton
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.fenrera.mediaplayer.MediaPlayerController
import com.fenrera.mediaplayer.data.CurrentMedia

class MediaPlayerViewModel(private val mediaPlayerController: MediaPlayerController) : BaseViewModel() {
    /**
     * Written only by the connection lambda built in initCastHandler, together with
     * castConnectedLiveData.
     */
    private var isCastConnected: Boolean = false
    /**
     * Every backing stream here is written with postValue, so controller callbacks may fire on any
     * thread. If several posts land before the main thread runs, observers see only the last
     * value.
     */
    private val _mediaPlayerDurationLiveData = MutableLiveData<Int>()
    private val _mediaPlayerIsPlayingLiveData = MutableLiveData<Boolean>()
    private val _mediaPlayerOnMediaSkippedLiveData = MutableLiveData<Int>()
    private val _mediaPlayerOnBufferingUpdateLiveData = MutableLiveData<Int>()
    private val _mediaPlayerOnClearSurfaceViewLiveData = MutableLiveData<Boolean>()
    private val _castProgressLiveData = MutableLiveData<Pair<Int, Int>>()
    private val _castConnectedLiveData = MutableLiveData<Boolean>()

    /**
     * Used to differentiate if we need to post and listen to live data or set a callback listener
     * depending if the fragment is visible or not.
     */
    private var isResumed = true
    /**
     * When false, clear-surface events from the controller are dropped: they are neither posted
     * nor passed to the caller's callback.
     */
    private var isVideo = true

    fun bindMediaPlayerService(onServiceConnected: () -> Unit) {
        this.mediaPlayerController.bindMediaPlayerService(onServiceConnected)
    }

    fun setupVideoView(surfaceView: SurfaceView) {
        this.mediaPlayerController.setupVideoView(surfaceView)
    }

    /**
     * A null title becomes "". The URL list and the CurrentMedia list are both derived from the
     * same model, using the rules in getPlaylist and getCurrentMedia.
     */
    fun setMediaPlayerData(mediaModel: MediaModel, icon: Int, activityToOpenRequestCode: Int, artist: String) {
        this.mediaPlayerController.setMediaFileData(
            mediaModel.title ?: "",
            getPlaylist(mediaModel),
            icon,
            activityToOpenRequestCode,
            getCurrentMedia(mediaModel, artist)
        )
    }

    fun updateNotification(remoteView: MediaPlayerNotificationRemoteView, activity: Activity, shouldStartForeground: Boolean = false) {
        this.mediaPlayerController.updateNotification(remoteView, activity, shouldStartForeground)
    }

    fun onPlay() {
        this.mediaPlayerController.play()
    }

    fun onSeekToPosition(position: Int) {
        this.mediaPlayerController.onSeekToPosition(position)
    }

    fun onSkipToNext() {
        this.mediaPlayerController.skipToNext()
    }

    fun onSkipToPrevious() {
        this.mediaPlayerController.skipToPrevious()
    }

    fun setMediaServiceBound(value: Boolean) {
        this.mediaPlayerController.setServiceBound(value)
    }

    /**
     * The duration is always posted to LiveData, whatever the value of isResumed.
     */
    fun setMediaPlayerDurationCallback() {
        this.mediaPlayerController.setMediaPlayerDurationCallback { duration ->
            this._mediaPlayerDurationLiveData.postValue(duration)
        }
    }

    /**
     * Both lambdas post to LiveData unconditionally. The connection lambda also caches the flag in
     * isCastConnected.
     */
    fun initCastHandler( activity: AppCompatActivity,button: MediaRouteButton) {
        val onProgressChanged = { progress: Int, duration: Int ->
            this._castProgressLiveData.postValue(Pair(progress, duration))
        }
        val onCastConnectionChanged = { isConnected: Boolean ->
            this.isCastConnected = isConnected
            this._castConnectedLiveData.postValue(isConnected)
        }
        this.mediaPlayerController.initCastHandler(activity, button, onProgressChanged, onCastConnectionChanged)
    }

    /**
     * isResumed is read when each event arrives, not at registration. Flipping it later with
     * setIsResumed reroutes events without registering again.
     */
    fun setMediaPlayerIsPlayingCallback(isPlayingCallback: (Boolean) -> Unit) {
        this.mediaPlayerController.setMediaPlayerIsPlayingCallback { isPlaying ->
            if (this.isResumed) {
                this._mediaPlayerIsPlayingLiveData.postValue(isPlaying)
            } else {
                isPlayingCallback(isPlaying)
            }
        }
    }

    fun setMediaPlayerOnMediaSkippedCallback(mediaPlayerOnMediaSkippedCallback: (Int) -> Unit) {
        this.mediaPlayerController.setMediaPlayerOnMediaSkippedCallback { position ->
            if (this.isResumed) {
                this._mediaPlayerOnMediaSkippedLiveData.postValue(position)
            } else {
                mediaPlayerOnMediaSkippedCallback(position)
            }
        }
    }

    /**
     * Buffering updates always go to LiveData only, so no events reach the caller while the
     * fragment is paused.
     */
    fun setOnBufferingUpdateCallback() {
        this.mediaPlayerController.setOnBufferingUpdateCallback { visibility ->
            this._mediaPlayerOnBufferingUpdateLiveData.postValue(visibility)
        }
    }

    /**
     * isVideo is checked first, so for audio nothing is delivered by either route, even when the
     * fragment is paused.
     */
    fun setOnClearSurfaceViewCallback(onClearSurfaceViewCallback: (Boolean) -> Unit) {
        this.mediaPlayerController.setOnClearSurfaceViewCallback { shouldClear ->
            if (this.isVideo) {
                if (this.isResumed) {
                    this._mediaPlayerOnClearSurfaceViewLiveData.postValue(shouldClear)
                } else {
                    onClearSurfaceViewCallback(shouldClear)
                }
            }
        }
    }

    /**
     * Dimensions bypass LiveData and always reach the callback directly, in the height-then-width
     * order the controller supplies.
     */
    fun setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback: (Int, Int) -> Unit) {
        this.mediaPlayerController.setMediaPlayerVideoDimensionsCallback { height, width ->
            mediaPlayerVideoDimensionsCallback(height, width)
        }
    }

    /**
     * Selects between LiveData delivery (true) and direct callbacks (false) for the routed events
     * above.
     */
    fun setIsResumed(value: Boolean) {
        this.isResumed = value
    }

    fun setIsVideo(isVideo: Boolean) {
        this.isVideo = isVideo
    }

    fun onSeekBarProgressChanged(progress: Int, fromUser: Boolean) {
        this.mediaPlayerController.onSeekBarProgressChanged(progress, fromUser)
    }

    fun playSpecific(url: String, position: Int) {
        this.mediaPlayerController.playSpecific(url, position)
    }

    val isServiceBound: Boolean
        get() = this.mediaPlayerController.isServiceBound()

    val mediaPlayerCurrentPosition: Int?
        get() = this.mediaPlayerController.getCurrentPosition()

    val serviceClassName: Class<*>?
        get() = this.mediaPlayerController.getServiceClassName()

    val mediaPlayerDurationLiveData: LiveData<Int>
        get() = this._mediaPlayerDurationLiveData

    val mediaPlayerIsPlayingLiveData: LiveData<Boolean>
        get() = this._mediaPlayerIsPlayingLiveData

    val mediaPlayerOnMediaSkippedLiveData: LiveData<Int>
        get() = this._mediaPlayerOnMediaSkippedLiveData

    val mediaPlayerOnBufferingUpdateLiveData: LiveData<Int>
        get() = this._mediaPlayerOnBufferingUpdateLiveData

    val mediaPlayerOnClearSurfaceViewLiveData: LiveData<Boolean>
        get() = this._mediaPlayerOnClearSurfaceViewLiveData

    val castProgressLiveData: LiveData<Pair<Int, Int>>
        get() = this._castProgressLiveData

    val castConnectedLiveData: LiveData<Boolean>
        get() = this._castConnectedLiveData

    /**
     * The controller is torn down first and then marked unbound, so isServiceBound reads false
     * afterward.
     */
    fun onDestroy() {
        this.mediaPlayerController.onDestroy()
        this.mediaPlayerController.setServiceBound(false)
    }

    /**
     * Returns the URL of each playlist item whose url is non-null, skipping the rest. With no
     * playlist it falls back to a single videoUrl. Example: an empty playlist and a null videoUrl
     * give an empty list.
     */
    private fun getPlaylist(mediaModel: MediaModel): MutableList<String> {
        val playlist = mutableListOf<String>()
        if (mediaModel.playlist == null || mediaModel.playlist.isNullOrEmpty()) {
            mediaModel.videoUrl?.let {
                playlist.add(it)
            }
        } else {
            mediaModel.playlist?.forEach {
                it.url?.let { url ->
                    playlist.add(url)
                }
            }
        }
        return playlist
    }

    /**
     * Adds one entry per playlist item, even when that item's url is null. Every entry shares the
     * artist and the model's photoUrl. With no playlist, a single entry uses the model's own title
     * and text; nulls become "".
     */
    private fun getCurrentMedia(mediaModel: MediaModel, artist: String): MutableList<CurrentMedia> {
        val currentMediaList = mutableListOf<CurrentMedia>()
        if (mediaModel.playlist.isNullOrEmpty()) {
            currentMediaList.add(
                CurrentMedia(
                    artist,
                    mediaModel.photoUrl ?: "",
                    mediaModel.title ?: "",
                    mediaModel.text ?: ""
                )
            )
        } else {
            mediaModel.playlist?.forEach {
                currentMediaList.add(
                    CurrentMedia(
                        artist,
                        mediaModel.photoUrl ?: "",
                        it.title ?: "",
                        it.subtitle ?: ""
                    )
                )
            }
        }
        return currentMediaList
    }
}
