package com.briverix.theglorioussons.ui.main

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.livechat.LiveChatActivity
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.player.milliSecondsToTimer
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import com.briverix.theglorioussons.util.ui.SeekBarScheduler
import com.briverix.theglorioussons.util.view.LoadingLayoutView
import java.util.concurrent.TimeUnit

class MainActivity : MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(),
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener,
    MainActivityController.View, MainActivityController.Navigation, ContentNavigator {

    private lateinit var mediaModel: MediaModel

    private var isPlaying = false
    private var isBetaUser = false
    private var isCastConnected = false
    private var isLiveEventOngoing = false
    private var isPlaylist = false

    private var liveChatFragment: LiveEventChatFragment? = null
    private fun observeLiveEventChatOnlyLiveData() {
        mainViewModel.liveEventChatOnlyLiveData.observeNonNull(this) { model ->
            if (model.eventName.isNotNullNorEmpty()) {
                val intent = Intent(this, LiveChatActivity::class.java)
                intent.putExtra("EXTRA_LIVE_CHAT_NAME", model.eventName)
                intent.putExtra("EXTRA_IS_BETA_USER", model.isBetaUser)
                startActivity(intent)
            }
        }
    }

    private fun observeMediaPlayerDurationLiveData() {
        mediaPlayerViewModel.mediaPlayerDurationLiveData.observeNonNull(this) { duration ->
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerTotalDuration(
                if (!isLiveEventOngoing)
                    duration.milliSecondsToTimer()
                else
                    getString(R.string.live)
            )

            // The seek bar counts whole seconds, so the millisecond duration is cut down, e.g.
            // 125500 ms gives a max of 125.
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerSeekBarDuration(duration / 1000)

            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = duration / 1000

            setSeekBarProgress(duration)
        }
    }

    private fun setSeekBarProgress(duration: Int) {
        // Stop the previous ticker first so that each duration update leaves only one refresh loop
        // running.
        SeekBarScheduler.cancelScheduler()
        SeekBarScheduler.runSeek(
            {
                // Refreshes the played time and the remaining time of the current media
                val currentPosition = mediaPlayerViewModel.getMediaPlayerCurrentPosition()
                findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                    .setMediaPlayerSeekBarProgress(currentPosition / 1000)
                findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                    .setMediaPlayerProgress(currentPosition.milliSecondsToTimer())
                findViewById<View>(R.id.mediaPlayerControlsLayout)
                    .findViewById<TextView>(R.id.mediaPlayerTimerTextView).text =
                    getString(
                        R.string.media_player_bw_duration,
                        (duration - currentPosition).milliSecondsToTimer()
                    )
            },
            1000,
            TimeUnit.MILLISECONDS
        )
    }

    private fun observeMediaPlayerIsPlayingLiveData() {
        mediaPlayerViewModel.mediaPlayerIsPlayingLiveData.observeNonNull(this) { isPlaying ->
            handleIsPlaying(isPlaying)
        }
    }

    private fun handleIsPlaying(isPlaying: Boolean) {
        // Stored so that later title updates send the notification the current play state.
        this.isPlaying = isPlaying
        findViewById<MediaPlayerView>(R.id.mediaPlayerView).setPlayOrPauseButton(isPlaying)
        findViewById<View>(R.id.mediaPlayerControlsLayout)
            .findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage).setImageDrawable(
            if (isPlaying)
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_pause_with_ripple,
                    null
                )
            else
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_play_with_ripple,
                    null
                )
        )
        // Only the play state changes here. The title is sent to the notification when the media
        // is skipped.
        updateNotification("", isPlaying)
    }

    private var currentPlaylistPosition = 0
    private var currentMediaTitle: String? = null
    private fun observeMediaPlayerOnMediaSkippedLiveData() {
        mediaPlayerViewModel.mediaPlayerOnMediaSkippedLiveData.observeNonNull(this) { position ->
            handleMediaSkipped(position)
        }
    }

    private fun handleMediaSkipped(position: Int) {
        if (isPlaylist) {
            mediaModel.playlist?.let {
                currentPlaylistPosition = position

                // The position must be a valid index into the playlist, or this throws. When the
                // playlist is null, the previous position and title are kept and shown again.
                currentMediaTitle = it[position].title
            }
        } else {
            // A single item is always at position 0 and uses the model's own title.
            currentPlaylistPosition = 0

            currentMediaTitle = mediaModel.title
        }

        // With no known title, the views and notification are left unchanged.
        currentMediaTitle?.let {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistName(it)
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
            updateNotification(it, isPlaying)
        }
    }

    private fun observeMediaPlayerOnBufferingUpdateLiveData() {
        mediaPlayerViewModel.mediaPlayerOnBufferingUpdateLiveData.observeNonNull(this) {
            // The value is applied directly as a View visibility constant.
            findViewById<ProgressBar>(R.id.mediaPlayerBufferingProgressBar).visibility = it
        }
    }

    private fun observeMediaPlayerOnClearSurfaceViewLiveData() {
        mediaPlayerViewModel.mediaPlayerOnClearSurfaceViewLiveData.observeNonNull(this) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).clearSurfaceView(it)
        }
    }

    private fun observeCastProgressLiveData() {
        mediaPlayerViewModel.castProgressLiveData.observeNonNull(this) { progress ->
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerTotalDuration(
                if (!isLiveEventOngoing)
                    progress.second.milliSecondsToTimer()
                else
                    getString(R.string.live)
            )
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerSeekBarDuration(progress.second / 1000)

            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = progress.second / 1000

            // For cast progress, first is the position and second is the duration, both in
            // milliseconds.
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerSeekBarProgress(progress.first / 1000)

            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerProgress(progress.first.milliSecondsToTimer())

            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerTimerTextView).text =
                getString(
                    R.string.media_player_bw_duration,
                    (progress.second - progress.first).milliSecondsToTimer()
                )

            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<SeekBar>(R.id.mediaPlayerSeekBar).progress = progress.first / 1000
        }
    }

    private fun observeCastConnectedLiveData() {
        mediaPlayerViewModel.castConnectedLiveData.observeNonNull(this) { isCastConnected ->
            this.isCastConnected = isCastConnected

            findViewById<MediaPlayerView>(R.id.mediaPlayerView).handleCastConnected(isCastConnected)
        }
    }

    private fun observeProfileLiveData() {
        mainViewModel.profileLiveData.observeNonNull(this) {
            if (it.getContentIfNotHandled() != null) {
                val currentFragment =
                    supportFragmentManager.findFragmentById(com.briverix.justinnozuka.R.id.fragmentContainer)
                // Go to the profile only when the container is empty or shows ContentFragment, so
                // other open screens are not replaced.
                if (currentFragment == null || currentFragment is ContentFragment) {
                    navigateToProfile()
                    findViewById<LoadingLayoutView?>(R.id.mainLoadingLayout)?.visibility = ViewVisibility.GONE
                    refreshNavigationBar()
                }
            }
        }
    }

    private fun observeOngoingLiveEventLiveData() {
        mainViewModel.ongoingLiveEventLiveData.observeNonNull(this) {
            // A true value only shows the button; isLiveEventOngoing is set by
            // hasAccessLiveVideoLiveData, and only a false value clears it here.
            if (it) {
                showLiveButton(false)
            } else {
                isLiveEventOngoing = false
                hideLiveButton()
            }
        }
    }

    private fun observeLiveEventInfoLiveData() {
        mainViewModel.liveEventInfoLiveData.observeNonNull(this) {
            // Add the chat fragment only once, because adding an already added fragment throws
            // IllegalStateException.
            if (liveChatFragment != null && liveChatFragment?.isAdded != true) {
                supportFragmentManager.beginTransaction()
                    .add(com.briverix.justinnozuka.R.id.liveEventChatFragment, liveChatFragment!!)
                    .commit()
            }
            openMediaPlayer(it, true)
            hideLiveButton()
        }
    }

    private fun observeHasAccessLiveVideoLiveData() {
        mainViewModel.hasAccessLiveVideoLiveData.observeNonNull(this) { hasAccess ->
            isLiveEventOngoing = hasAccess
        }
    }
}
