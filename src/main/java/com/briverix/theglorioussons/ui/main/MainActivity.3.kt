package com.briverix.theglorioussons.ui.main

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.model.PlaylistItemModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.util.player.getVideoOnDemand
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(),
    MainActivityController.View,
    MainActivityController.Navigation,
    ContentNavigator,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    //region private fields
    private var isPlaylist: Boolean = false
    private var isLiveEventOngoing: Boolean = false
    // Index into mediaModel.playlist. The top skip listeners keep it within 0..lastIndex.
    private var currentPlaylistPosition = 0
    private var currentMediaTitle: String? = null
    // Must be assigned before handlePlaylist, setMediaPlayerData or a skip listener runs; reading
    // it earlier throws UninitializedPropertyAccessException.
    private lateinit var mediaModel: MediaModel
    private val onMediaPlayerServiceConnected: () -> Unit
    //endregion

    //region private methods
    private fun handleOpenLiveEvent(shouldOpenLiveEvent: Boolean) {
        isLiveEventOngoing = shouldOpenLiveEvent
        // The chat fragment is removed only when the live event ends and one is attached;
        // otherwise nothing happens.
        if (!shouldOpenLiveEvent) supportFragmentManager.findFragmentById(R.id.liveEventChatFragment)?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        // Always called, so the player also leaves live mode when the event stops.
        mediaPlayerView.setIsLiveEvent(isLiveEventOngoing)
    }

    // Reads playlist[0], so the list must not be empty. An item with no isVideo counts as video.
    private fun handlePlaylist(playlist: List<PlaylistItemModel>) {
        isPlaylist = true

        //evaluates to true if item is video
        val isPlaylistItemVideo = playlist[0].isVideo ?: true
        mediaPlayerViewModel.setIsVideo(isPlaylistItemVideo)
        mediaPlayerView.setMediaPlayerSurfaceVisibility(isPlaylistItemVideo)
        // Audio items show mediaModel.photoUrl as a cover in place of the video surface.
        mediaPlayerView.setMediaPlayerCoverPhoto(
            if (isPlaylistItemVideo) null
            else mediaModel.photoUrl
        )

        //will show skip previous and next buttons
        handleControls(
            R.drawable.ic_previous_with_ripple,
            R.drawable.ic_next_with_ripple,
            R.dimen.padding_14
        )
    }

    // Plain media is always treated as video, with no cover photo. currentPlaylistPosition is left
    // as it was.
    private fun handleMedia() {
        isPlaylist = false

        mediaPlayerViewModel.setIsVideo(true)
        mediaPlayerView.setMediaPlayerSurfaceVisibility(true)
        mediaPlayerView.setMediaPlayerCoverPhoto(null)

        //will show 15s skip buttons
        handleControls(
            R.drawable.ic_skip_bw_with_ripple,
            R.drawable.ic_skip_fw_with_ripple,
            R.dimen.padding_6
        )
    }

    // The same pair of icons goes to the activity's skip images, the bottom buttons and the top
    // controls, so all three always match.
    private fun handleControls(
        leftSideControl: Int,
        rightSideControl: Int,
        padding: Int
    ) {
        mediaPlayerSkipBwImage.setImageDrawable(ResourcesCompat.getDrawable(resources, leftSideControl, null))
        mediaPlayerSkipFwImage.setImageDrawable(ResourcesCompat.getDrawable(resources, rightSideControl, null))

        // bottom controls
        mediaPlayerView.findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).let {
            it.setImageDrawable(ResourcesCompat.getDrawable(it.resources, leftSideControl, null))
            // The dimension is converted to whole pixels and applied to all four sides.
            val paddingSize = it.resources.getDimensionPixelSize(padding)
            it.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        }
        mediaPlayerView.findViewById<ImageView>(R.id.mediaPlayerSkipFifteenForwardButton).let {
            it.setImageDrawable(ResourcesCompat.getDrawable(it.resources, rightSideControl, null))
            val paddingSize = it.resources.getDimensionPixelSize(padding)
            it.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
        }

        //top controls
        mediaPlayerTopControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipBwImage).setImageDrawable(ResourcesCompat.getDrawable(resources, leftSideControl, null))
        mediaPlayerTopControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipFwImage).setImageDrawable(ResourcesCompat.getDrawable(resources, rightSideControl, null))
    }

    private fun setMediaPlayerData() {
        try {
            // A null videoUrl makes "".toInt() throw, so both a missing and a non-numeric url fall
            // into the catch and stay unchanged. Only NumberFormatException is caught, so a stored
            // user without an id still fails here.
            mediaModel.videoUrl = getVideoOnDemand(
                mediaModel.videoUrl?.toInt() ?: "".toInt(),
                getTikiUserPref().getTikiUser()?.id!!
            )
        } catch (e: NumberFormatException) {
            // video url is not a numeric id, keep it as it is
        }
        mediaPlayerViewModel.setMediaPlayerData(
            mediaModel,
            R.drawable.ic_notification_logo,
            100,
            getString(R.string.app_name)
        )
        // Binding comes after setMediaPlayerData so the view model already holds this media when
        // onMediaPlayerServiceConnected runs.
        mediaPlayerViewModel.bindMediaPlayerService(onMediaPlayerServiceConnected)
    }
    //endregion

    //region public methods
    // RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener

    override fun onSoftKeyboardShown(isVisible: Boolean) {
        mediaPlayerView.setIsSoftKeyboardVisible(isVisible)
    }

    private fun setupClickListeners() {
        setupToolbarClickListeners()

        setupNavigationBarClickListeners()

        setupMediaPlayerViewClickListeners()

        setupLiveButtonClickListener()
    }

    private fun setupToolbarClickListeners() {
        setupEditProfileClickListener()

        setupPassbookClickListener()

        setupChatButtonClickListener()

        setupSearchButtonClickListener()

        setupBackButtonClickListener()
    }

    private fun setupEditProfileClickListener() =
        toolbarMain.findViewById<ImageView>(R.id.settingsButton).setOnClickListener { navigateToEditProfile() }

    private fun setupPassbookClickListener() =
        toolbarMain.findViewById<ImageView>(R.id.passbookButton).setOnClickListener { navigateToPassbook() }

    private fun setupNavigationBarClickListeners() {
        setupProfileClickListener()

        setupNewsClickListener()

        setupMediaClickListener()

        setupShopClickListener()

        setupEventsClickListener()
    }

    private fun setupMediaPlayerViewClickListeners() {
        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage)
            .setOnClickListener { mediaPlayerViewModel.onPlay() }

        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipFwImage)
            .setOnClickListener {
                // Outside playlist mode this button seeks by 15_000 instead of changing item; the
                // backward one uses -15_000.
                if (isPlaylist) {
                    mediaModel.playlist?.let {
                        if (it.isNotEmpty()) {
                            // Wraps past the end: with 3 items, position 2 moves to 0.
                            currentPlaylistPosition = if (currentPlaylistPosition == it.lastIndex) 0
                                                        else currentPlaylistPosition + 1

                            val playlistItemModel = it[currentPlaylistPosition]

                            // A title-less item leaves the displayed name, notification and
                            // currentMediaTitle on the previous title.
                            playlistItemModel.title?.let {
                                mediaPlayerView.setMediaPlayerPlaylistName(it)
                                mediaPlayerControlsLayout.findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
                                updateNotification(it, true)
                                currentMediaTitle = it
                            }

                            playlistItemModel.url?.let {
                                // Timers are cleared before the new url starts so none from the
                                // previous item carry over.
                                clearTimers()
                                mediaPlayerViewModel.playSpecific(it, currentPlaylistPosition)
                            }

                            // When isVideo is null the surface and cover photo keep the previous
                            // item's state.
                            playlistItemModel.isVideo?.let { isVideo ->
                                mediaPlayerViewModel.setIsVideo(isVideo)
                                mediaPlayerView.setMediaPlayerSurfaceVisibility(isVideo)
                                mediaPlayerView.setMediaPlayerCoverPhoto(
                                    if (isVideo) null
                                    else mediaModel.photoUrl
                                )
                            }
                        }
                    }
                } else mediaPlayerViewModel.onSeekToPosition(15_000)
            }

        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipBwImage)
            .setOnClickListener {
                if (isPlaylist) {
                    mediaModel.playlist?.let {
                        if (it.isNotEmpty()) {
                            // Wraps past the start: with 3 items, position 0 moves to 2.
                            currentPlaylistPosition = if (currentPlaylistPosition == 0) it.lastIndex
                                                        else currentPlaylistPosition - 1

                            val playlistItemModel = it[currentPlaylistPosition]

                            playlistItemModel.title?.let {
                                mediaPlayerView.setMediaPlayerPlaylistName(it)
                                mediaPlayerControlsLayout.findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
                                updateNotification(it, true)
                                currentMediaTitle = it
                            }

                            playlistItemModel.url?.let {
                                clearTimers()
                                mediaPlayerViewModel.playSpecific(it, currentPlaylistPosition)
                            }

                            playlistItemModel.isVideo?.let { isVideo ->
                                mediaPlayerViewModel.setIsVideo(isVideo)
                                mediaPlayerView.setMediaPlayerSurfaceVisibility(isVideo)
                                mediaPlayerView.setMediaPlayerCoverPhoto(
                                    if (isVideo) null
                                    else mediaModel.photoUrl
                                )
                            }
                        }
                    }
                } else mediaPlayerViewModel.onSeekToPosition(-15_000)
            }

        //initialize click listeners for other controls
        mediaPlayerView.apply {
            setMediaPlayerPlayButtonClickListener { mediaPlayerViewModel.onPlay() }

            setMediaPlayerSkipFifteenForwardButtonClickListener {
                // These bottom buttons leave track changes to the view model and do not touch
                // currentPlaylistPosition.
                if (isPlaylist) {
                    mediaPlayerViewModel.onSkipToNext()
                } else mediaPlayerViewModel.onSeekToPosition(15_000)
            }

            setMediaPlayerSkipFifteenBackwardButtonClickListener {
                if (isPlaylist) {
                    mediaPlayerViewModel.onSkipToPrevious()
                } else mediaPlayerViewModel.onSeekToPosition(-15_000)
            }
        }
    }

    private fun setupLiveButtonClickListener() =
        liveFloatingButton.setOnClickListener {
            // authKey is passed as is and may be null when no user is stored.
            mainViewModel.onLiveButtonClicked(
                true,
                getTikiUserPref().getTikiUser()?.authKey
            )
        }

    //endregion
}
