package com.briverix.theglorioussons.ui.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.main.live.LiveEventChatController
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerPlaylistAdapter
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.briverix.theglorioussons.util.getFormattedDate
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.player.milliSecondsToTimer
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard

class MainActivity :
    MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(),
    MainActivityController.View,
    MainActivityController.Navigation,
    ContentNavigator,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    private var isBetaUser: Boolean = false
    private var isLiveEventOngoing: Boolean = false
    private var currentMediaTitle: String? = null
    private var currentPlaylistPosition = 0

    private var playlistAdapter: MediaPlayerPlaylistAdapter? = null

    private lateinit var mediaModel: MediaModel

    private lateinit var liveChatController: LiveEventChatController

    private fun handleIntent(intent: Intent) {
        isBetaUser = intent.getBooleanExtra("EXTRA_IS_BETA_USER", false)
        mainViewModel.onBetaUserFlowEnabled(isBetaUser)

        // Only the first matching branch runs: a chat channel id wins over a deep link, which wins
        // over a media model.
        when {
            intent.hasExtra("C_SID") -> {
                val channelSid = intent.getStringExtra("C_SID")
                // A missing or empty channel id opens nothing.
                if (channelSid != null && channelSid.isNotNullNorEmpty()) {
                    navigateToChat(channelSid)
                }
            }

            intent.hasExtra("DEEP_LINK_EXTRA") -> {
                // The extra must hold a DeepLinkKeys value; the cast accepts no other type.
                val deepLinkKey =
                    intent.getSerializableExtra(
                        "DEEP_LINK_EXTRA"
                    ) as DeepLinkHandler.DeepLinkKeys
                when (deepLinkKey) {
                    DeepLinkHandler.DeepLinkKeys.PROFILE -> this.navigateToProfile()
                    DeepLinkHandler.DeepLinkKeys.NEWS -> navigateToNews(isFromNotificationDeepLink = true)
                    DeepLinkHandler.DeepLinkKeys.MEDIA -> navigateToMedia()
                    DeepLinkHandler.DeepLinkKeys.SHOP -> navigateToShop(isFromNotificationDeepLink = true)
                    DeepLinkHandler.DeepLinkKeys.REWARDS -> navigateToRewards(null)
                    DeepLinkHandler.DeepLinkKeys.PASSPORT -> navigateToPassbook()
                    DeepLinkHandler.DeepLinkKeys.LIVE -> {
                        val userId = getTikiUserPref().getTikiUser()?.authKey
                        mainViewModel.onOpenLiveEventFromDeepLink(
                            true,
                            userId
                        )
                    }

                    else -> { /* no operation required */
                    }
                }
                // Runs after every deep link key, including keys that trigger no navigation.
                refreshNavigationBar()
            }

            // Both extras must be present; if the parcelable is absent or null, nothing opens.
            intent.hasExtra("com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_MEDIA_MODEL")
                && intent.hasExtra("com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_SHOULD_OPEN_LIVE_EVENT") -> {
                intent.getParcelableExtra<MediaModel>("com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_MEDIA_MODEL")
                    ?.run {
                        openMediaPlayer(
                            this,
                            intent.getBooleanExtra(
                                "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_SHOULD_OPEN_LIVE_EVENT",
                                false
                            )
                        )
                    }
            }
        }
    }

    private fun initMediaPlayer() {
        mediaPlayerViewModel.setIsResumed(true)

        setupMediaPlayerBottomThreshold()
        setupMediaPlayerViewListeners()
    }

    private fun setupMediaPlayerBottomThreshold() {
        // MeasureSpec 0 is UNSPECIFIED, so measuredHeight is the natural height even before this
        // view has been laid out.
        findViewById<View>(R.id.mediaPlayerControlsLayout).measure(
            0,
            0
        )
        // The player collapses above the mini controls and the navigation bar, so wait for layout
        findViewById<View>(R.id.navigationBarLayout).post {
            val mediaPlayerView: MediaPlayerView = findViewById(R.id.mediaPlayerView)
            // The threshold is the sum of both bars, e.g. 56 px of controls plus 64 px of
            // navigation bar gives 120 px.
            mediaPlayerView.setCollapseBottomThreshold(
                findViewById<View>(R.id.mediaPlayerControlsLayout)?.measuredHeight!!
                        + findViewById<View>(R.id.navigationBarLayout)?.height!!
            )
        }
    }

    private fun setupMediaPlayerViewListeners() {
        val mediaPlayerView: MediaPlayerView = findViewById(R.id.mediaPlayerView)
        // Collapsing brings back the mini controls that the click handler hides on expand.
        val viewCollapsed: () -> Unit = {
            findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.VISIBLE
            if (::liveChatController.isInitialized && !::liveChatFragment.isInitialized.not() && !liveChatFragment.isDetached) {
                liveChatController.onMediaCollapsed()
            }
        }

        // Closing ends the chat's stream and resets the notification to a paused state.
        val viewClosed: () -> Unit = {
            mainViewModel.onMediaPlayerClosed()
            if (::liveChatController.isInitialized && !::liveChatFragment.isInitialized.not()) {
                liveChatFragment.setStreamStatus(StreamStatus.EventEnded())
                liveChatController.onMediaClosed()
            }
            updateNotification("TGS", false, false)
        }

        mediaPlayerView.setOnViewCollapsedListener(viewCollapsed)
        mediaPlayerView.setOnViewClosedListener(viewClosed)

        mediaPlayerView.setOnChangeOrientationListener { isLandscape ->
            if (isLandscape) {
                if (::liveChatController.isInitialized && !liveChatFragment.isDetached) {
                    liveChatController.onEnterFullScreen()
                }
                // Fullscreen locks landscape and hides the status bar; the portrait branch undoes
                // both.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            } else {
                if (::liveChatController.isInitialized && !liveChatFragment.isDetached) {
                    liveChatController.onExitFullScreen()
                }
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        mediaPlayerView.setOnCloseSoftKeyboardListener {
            hideKeyboard()
        }

        findViewById<View>(R.id.mediaPlayerControlsLayout).setOnClickListener {
            it.visibility = View.GONE
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).showView(true)
            if (::liveChatController.isInitialized && !liveChatFragment.isDetached) {
                liveChatController.onLiveChatExpanded()
            }
        }
    }

    private fun clearTimers() {
        // On-demand media resets progress to zero and shows the timer; a live event shows the live
        // label instead of a timer.
        if (isLiveEventOngoing.not()) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerProgress(
                milliSecondsToTimer(0),
                true
            )
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerLiveTextView).visibility = View.GONE
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerTimerTextView).visibility = View.VISIBLE
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerTimerTextView).text =
                getString(R.string.media_player_bw_duration, milliSecondsToTimer(0))
        } else {
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerTimerTextView).visibility = View.GONE
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<TextView>(R.id.mediaPlayerLiveTextView).visibility = View.VISIBLE
        }
    }

    /**
     * Empties the list but keeps the adapter bound to the RecyclerView.
     */
    private fun clearPlaylistAdapterData() = playlistAdapter?.setData(emptyList())

    private fun setPlaylistTitle(isPlaylist: Boolean) {
        // For a playlist the title comes from its first entry, not from currentPlaylistPosition.
        val playlistTitle =
            (if (isPlaylist) mediaModel.playlist?.get(0)?.title else mediaModel.title)
        currentMediaTitle = playlistTitle

        // A null title leaves the views unchanged, although currentMediaTitle is still cleared.
        if (playlistTitle != null) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistName(
                playlistTitle
            )
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = playlistTitle
            // The notification is only touched once the playback service is bound.
            if (mediaPlayerViewModel.isServiceBound) {
                updateNotification(playlistTitle, isPlaying = true, shouldStartForeground = false)
            }
        }
    }

    private fun setPlaylistDate() {
        mediaModel.date?.let {
            val formattedDate = getFormattedDate(it, "EEEE, dd.MM.yyyy - HH:mm")
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistDate(
                formattedDate
            )
        } ?: run {
            // A null date clears the previous media's date instead of leaving it shown.
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistDate("")
        }
    }

    private fun setupPlayerButton() {
        // Both the full player and the mini controls show the pause icon, i.e. the playing state.
        findViewById<MediaPlayerView>(R.id.mediaPlayerView).setPlayOrPauseButton(true)
        findViewById<View>(R.id.mediaPlayerControlsLayout)
            .findViewById<ImageView>(R.id.mediaPlayerPlayPauseImage).setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_pause,
                    null
                )
            )
    }

    private fun setupPlaylistAdapter() {
        // The RecyclerView is set up for any non-null playlist; an empty one does not overwrite
        // the adapter, so earlier items stay until cleared.
        mediaModel.playlist?.run {
            initPlaylistRecyclerViewIfNeeded()
            if (!this.isNullOrEmpty()) {
                playlistAdapter?.setData(this)
            }
        }
    }

    private fun initPlaylistRecyclerViewIfNeeded() {
        // The adapter is created once; its click handler reads mediaModel at click time, so it
        // follows whichever model is current.
        if (playlistAdapter != null) {
            return
        }

        playlistAdapter = MediaPlayerPlaylistAdapter { position: Int ->
            this.currentPlaylistPosition = position

            mediaModel.playlist?.run {
                if (isNotEmpty()) {
                    get(currentPlaylistPosition).let {
                        it.title?.let { title ->
                            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistName(
                                title
                            )
                            findViewById<View>(R.id.mediaPlayerControlsLayout)
                                .findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text =
                                title
                            updateNotification(
                                title,
                                isPlaying = true
                            )
                            currentMediaTitle = title
                        }
                        // Timers are reset before the new item starts so the previous item's
                        // progress is not shown.
                        it.url?.let { url ->
                            clearTimers()
                            mediaPlayerViewModel.playSpecific(url, currentPlaylistPosition)
                        }

                        // A null isVideo leaves the surface and cover photo as they were.
                        it.isVideo?.let { isMediaVideo ->
                            mediaPlayerViewModel.setIsVideo(isMediaVideo)

                            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerSurfaceVisibility(
                                isMediaVideo
                            )
                            // Audio items show the model's photoUrl, not a per-item image.
                            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerCoverPhoto(
                                if (isMediaVideo) null else mediaModel.photoUrl
                            )
                        }
                    }
                }
            }
        }
        playlistAdapter?.also {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                .findViewById<RecyclerView>(R.id.mediaPlayerPlaylistRecyclerView).run {
                    layoutManager = LinearLayoutManager(this@MainActivity)
                    adapter = it
                }
        }
    }

}
