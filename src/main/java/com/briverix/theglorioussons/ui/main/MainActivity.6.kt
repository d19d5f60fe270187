package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerNotificationRemoteView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import com.fenrera.mediaplayer.data.CurrentMedia

// This file shows part of the class MainActivity: the seek bar, skip button and
// notification code. Members it uses that other parts declare:
//   private val mediaPlayerViewModel: MediaPlayerViewModel
//   private fun Context.createNotificationPendingIntent(action: String, requestCode: Int, currentMedia: CurrentMedia? = null): PendingIntent
class MainActivity : MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(), MainActivityController.View,
    MainActivityController.Navigation, ContentNavigator, RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    private var currentPlaylistPosition = 0
    private var isPlaylist = false
    private var isLiveEventOngoing = false
    private lateinit var mediaModel: MediaModel
    private var mediaPlayerNotificationRemoteView: MediaPlayerNotificationRemoteView? = null

    /**
     * Live events cannot be seeked, so both seek bars are hidden and get no listener. Otherwise
     * both forward to the same view-model handler.
     */
    private fun setupMediaPlayerSeekBars() {
        if (!isLiveEventOngoing) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).showSeekBars()
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).apply {
                visibility = View.VISIBLE
            }
            // The player view's seek bar and the controls-layout seek bar are separate views. Each
            // needs its own listener.
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setSeekBarChangeListener { progress, fromUser ->
                mediaPlayerViewModel.onSeekBarProgressChanged(progress, fromUser)
            }
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        mediaPlayerViewModel.onSeekBarProgressChanged(progress, fromUser)
                    }

                    // Only progress changes matter; the touch start and stop are ignored.
                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }
                })
        } else {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).hideSeekBars()
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Skip buttons are hidden during a live event and shown otherwise, both in the player view and
     * in the controls layout.
     */
    private fun hideSkipButtonsIfNeeded() {
        if (isLiveEventOngoing) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).hideSkipButtons()
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = View.GONE
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = View.GONE
        } else {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).showSkipButtons()
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).visibility = View.VISIBLE
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).visibility = View.VISIBLE
        }
    }

    private fun setupNotification() {
        // A playlist starts at its first item, so its title is used for the opening notification.
        val trackTitle = if (isPlaylist) {
            mediaModel.playlist?.get(0)?.title
        } else {
            mediaModel.title
        }
        // With no title, no notification is posted and the foreground service is not started.
        if (trackTitle != null) {
            updateNotification(trackTitle, true, shouldStartForegroundService = true)
        }
    }

    private fun updateNotification(
        currentMediaFileTitle: String,
        isPlaying: Boolean,
        shouldStartForegroundService: Boolean = false
    ) {
        // A new remote view is built on every update, with the layout picked by the live-event
        // flag. Nothing from the previous notification state carries over.
        mediaPlayerNotificationRemoteView =
            if (!isLiveEventOngoing) {
                MediaPlayerNotificationRemoteView(
                    packageName,
                    R.layout.layout_media_player_notification
                )
            } else {
                MediaPlayerNotificationRemoteView(
                    packageName,
                    R.layout.layout_media_player_live_event_notification
                )
            }
        mediaPlayerNotificationRemoteView?.apply {
            // An empty title leaves the layout's own title text in place.
            if (currentMediaFileTitle != "") {
                setMediaFileTitle(currentMediaFileTitle)
            }
            if (isPlaying) {
                setStatus(resources.getString(R.string.now_playing))
            } else {
                setStatus(resources.getString(R.string.paused))
            }
            // Click handlers are attached before the view model gets the view, so the posted
            // notification already carries them.
            setNotificationClickListeners(this, isPlaying)
            mediaPlayerViewModel.updateNotification(
                this as MediaPlayerNotificationRemoteView,
                this@MainActivity as Activity,
                shouldStartForegroundService
            )
        }
    }

    private fun setNotificationClickListeners(
        notificationRemoteView: MediaPlayerNotificationRemoteView,
        isPlaying: Boolean
    ) {
        // Both branches send the same ACTION_PLAY with request code 201, so one button toggles
        // play and pause. Only the icon differs, and it shows pause while playing.
        if (isPlaying) {
            notificationRemoteView.setPlayButtonResource(R.drawable.ic_pause_with_ripple)
            // Request codes 201, 202 and 203 stay distinct per action, so Android keeps the play,
            // previous and next PendingIntents apart.
            notificationRemoteView.setPlayButtonPendingIntent(
                createNotificationPendingIntent(
                    "com.fenrera.mediaplayer.ACTION_PLAY",
                    requestCode = 201
                )
            )
        } else {
            notificationRemoteView.setPlayButtonResource(R.drawable.ic_play_with_ripple)
            notificationRemoteView.setPlayButtonPendingIntent(
                createNotificationPendingIntent(
                    "com.fenrera.mediaplayer.ACTION_PLAY",
                    requestCode = 201
                )
            )
        }
        // The live-event layout gets no skip icons or skip intents.
        if (!isLiveEventOngoing) {
            notificationRemoteView.setSkipBwResource(R.drawable.ic_previous_with_ripple)
            notificationRemoteView.setSkipFwResource(R.drawable.ic_next_with_ripple)
            var currentMedia: CurrentMedia
            if (isPlaylist) {
                // A null playlist counts as lastIndex 0. Every lookup below is null-safe, so title
                // and subtitle then fall back to "".
                val playlistModelLastIndex = mediaModel.playlist?.lastIndex ?: 0
                // Next wraps to the first item after the last. With lastIndex 3: position 2 gives
                // index 3, position 3 gives index 0.
                currentMedia = if (currentPlaylistPosition + 1 <= playlistModelLastIndex) {
                    CurrentMedia(
                        getString(R.string.app_name),
                        mediaModel.photoUrl ?: "",
                        mediaModel.playlist?.get(currentPlaylistPosition + 1)?.title ?: "",
                        mediaModel.playlist?.get(currentPlaylistPosition + 1)?.subtitle ?: ""
                    )
                } else {
                    CurrentMedia(
                        getString(R.string.app_name),
                        mediaModel.photoUrl ?: "",
                        mediaModel.playlist?.get(0)?.title ?: "",
                        mediaModel.playlist?.get(0)?.subtitle ?: ""
                    )
                }
                notificationRemoteView.setSkipFwPendingIntent(
                    createNotificationPendingIntent(
                        "com.fenrera.mediaplayer.ACTION_NEXT",
                        requestCode = 203,
                        currentMedia = currentMedia
                    )
                )
                // Previous wraps to the last item when the current one is first. With lastIndex 3:
                // position 0 gives index 3, position 2 gives index 1.
                val notificationItemPosition = currentPlaylistPosition - 1
                currentMedia = if (notificationItemPosition < 0 || playlistModelLastIndex < notificationItemPosition) {
                    CurrentMedia(
                        getString(R.string.app_name),
                        mediaModel.photoUrl ?: "",
                        mediaModel.playlist?.get(playlistModelLastIndex)?.title ?: "",
                        mediaModel.playlist?.get(playlistModelLastIndex)?.subtitle ?: ""
                    )
                } else {
                    CurrentMedia(
                        getString(R.string.app_name),
                        mediaModel.photoUrl ?: "",
                        mediaModel.playlist?.get(currentPlaylistPosition - 1)?.title ?: "",
                        mediaModel.playlist?.get(currentPlaylistPosition - 1)?.subtitle ?: ""
                    )
                }
                notificationRemoteView.setSkipBwPendingIntent(
                    createNotificationPendingIntent(
                        "com.fenrera.mediaplayer.ACTION_PREVIOUS",
                        requestCode = 202,
                        currentMedia = currentMedia
                    )
                )
            } else {
                // A single item has no neighbours, so previous and next both carry the same media.
                currentMedia = CurrentMedia(
                    getString(R.string.app_name),
                    mediaModel.photoUrl ?: "",
                    mediaModel.title ?: "",
                    mediaModel.text ?: ""
                )
                notificationRemoteView.setSkipBwPendingIntent(
                    createNotificationPendingIntent(
                        "com.fenrera.mediaplayer.ACTION_PREVIOUS",
                        requestCode = 202,
                        currentMedia = currentMedia
                    )
                )
                notificationRemoteView.setSkipFwPendingIntent(
                    createNotificationPendingIntent(
                        "com.fenrera.mediaplayer.ACTION_NEXT",
                        requestCode = 203,
                        currentMedia = currentMedia
                    )
                )
            }
        }
    }

}
