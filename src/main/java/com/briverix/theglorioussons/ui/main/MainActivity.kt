package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.mediarouter.app.MediaRouteButton

import com.android.billingclient.api.BillingClient
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.event.detail.EventDetailsFragment
import com.briverix.theglorioussons.ui.main.live.LiveEventChatController
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerNotificationRemoteView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerPlaylistAdapter
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.main.mediaplayer.VideoSurfaceView
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.util.ArrayList
import java.util.HashMap

import org.koin.android.ext.android.inject

class MainActivity :
    MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(MainViewModel::class, MediaPlayerViewModel::class),
    MainActivityController.View,
    MainActivityController.Navigation,
    ContentNavigator,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    companion object {
        private const val EXTRA_SHOULD_OPEN_LIVE_EVENT =
            "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_SHOULD_OPEN_LIVE_EVENT"
        private const val EXTRA_MEDIA_MODEL =
            "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_MEDIA_MODEL"
        private const val LIVE_VIDEO_1 = "live_video"
        private const val LIVE_VIDEO_2 = "live_video_2"
        private const val LIVE_VIDEO_3 = "live_video_3"
        const val ACTION_UPDATE_TABS = "ACTION_UPDATE_TABS"
        const val EXTRA_UPDATE_TABS = "EXTRA_UPDATE_TABS"

        private const val SEEK_TO_VALUE = 15000
        private const val SERVICE_STATUS = "SERVICE_STATUS"
        private const val ACTIVITY_TO_OPEN_REQUEST_CODE = 100
        const val ACTION_NEW_MESSAGE = "Blackbox.ACTION_NEW_MESSAGE"
        const val EXTRA_CHANNEL_UPDATED = "EXTRA_CHANNEL_UPDATED"

        /**
         * MediaModel is put into the extras, so it must stay Parcelable or Serializable for
         * putExtra to accept it.
         */
        fun getStartIntent(activity: Activity, mediaModel: MediaModel, shouldOpenLiveEvent: Boolean): Intent {
            return Intent(activity, MainActivity::class.java).apply {
                putExtra(EXTRA_MEDIA_MODEL, mediaModel)
                putExtra(EXTRA_SHOULD_OPEN_LIVE_EVENT, shouldOpenLiveEvent)
            }
        }
    }


    enum class ToolbarType {
        DEFAULT,
        MAIN,
        EVENT
    }

    internal lateinit var billingClientOneTimePurchase: BillingClient
    internal var isCastConnected = false
    private var isBetaUser = false
    private var isPlaylist = false
    private var mediaPlayerNotificationRemoteView: MediaPlayerNotificationRemoteView? = null
    private lateinit var mediaModel: MediaModel
    private var currentPlaylistPosition: Int = 0
    private var navigationBarViews: ArrayList<ViewGroup>? = null
    private var highlightedNavigationBarItemId: Int = 0
    private var isLiveEventOngoing = false
    private var currentMediaTitle: String? = null
    private var playlistAdapter: MediaPlayerPlaylistAdapter? = null
    internal lateinit var liveChatFragment: LiveEventChatFragment
    internal lateinit var liveChatController: LiveEventChatController

    private val unconsumedMessagesPref: UnconsumedMessagesPref by inject()
    private val tikiUserPref: TikiUserPref by inject()

    private var isPlaying = true
    private var shouldSwitchFragment = true
    private val fragmentsMap = HashMap<String, Fragment>()
    private var showLoadingLayout = true

    private val isPlayingCallback: (Boolean) -> Unit = { isPlaying -> handleIsPlaying(isPlaying) }
    private val onClearSurfaceViewCallback: (isFinished: Boolean) -> Unit = {
        findViewById<MediaPlayerView>(R.id.mediaPlayerView)?.clearSurfaceView(it)
    }
    private val mediaPlayerOnMediaSkippedCallback: (Int) -> Unit = { skippedPosition ->
        handleMediaSkipped(skippedPosition)
    }

    private val mediaPlayerVideoDimensionsCallback: (width: Int, height: Int) -> Unit = { width, height ->
        findViewById<MediaPlayerView>(R.id.mediaPlayerView)?.setVideoDimensions(width, height)
    }

    /**
     * The player callbacks are attached only once the media player service is bound, because the
     * view model has nothing to attach them to before then.
     */
    private val onMediaPlayerServiceConnected: () -> Unit = {
        setupNotification()
        with(mediaPlayerViewModel) {
            setMediaPlayerIsPlayingCallback(isPlayingCallback)
            setMediaPlayerOnMediaSkippedCallback(mediaPlayerOnMediaSkippedCallback)
            setMediaPlayerDurationCallback()
            setOnBufferingUpdateCallback()
            setOnClearSurfaceViewCallback(onClearSurfaceViewCallback)
            setMediaPlayerVideoDimensionsCallback(mediaPlayerVideoDimensionsCallback)
            // The cast button sits inside the media player view, not the activity layout, so it is
            // looked up through that view.
            val castButton = findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                .findViewById<MediaRouteButton>(R.id.buttonCast)
            initCastHandler(this@MainActivity, castButton)
        }
    }

    private fun registerBroadcastReceivers() {
        // Only broadcasts sent through LocalBroadcastManager in this process with
        // ACTION_NEW_MESSAGE reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            newMessageBroadcastReceiver,
            IntentFilter(ACTION_NEW_MESSAGE)
        )
    }

    private fun unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageBroadcastReceiver)
    }

    /**
     * This only ever shows the new-message icon, and only when the flag extra is true. Nothing
     * here hides it again.
     */
    private val newMessageBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra(EXTRA_CHANNEL_UPDATED) && intent.getBooleanExtra(
                    EXTRA_CHANNEL_UPDATED,
                    false
                )
            ) {
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.newMessageImageView)
                    .visibility = View.VISIBLE
            }
        }
    }


    /**
     * setContentView must run before any findViewById below, or those lookups fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window?.setFormat(PixelFormat.UNKNOWN);
        Log.d(MainActivity::class.java.simpleName, "clb create")
        findViewById<RelativeLayoutThatDetectsSoftKeyboard>(R.id.mainRootLayout).setSoftKeyboardListener(
            this
        )
        val liveFloatingButton = findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton)
        liveFloatingButton.isSelected = true
        mainViewModel.onInit()
        with(mediaPlayerViewModel) {
            setupVideoView(findViewById<MediaPlayerView>(R.id.mediaPlayerView).findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView))
        }
        // Views, listeners and observers are set up before handleIntent, so the intent is handled
        // against a ready screen. The receiver stays registered until onDestroy, including while
        // the activity is in the background.
        setupNavigationBarViews()
        setupClickListeners()
        setupLiveDataObservers()
        handleIntent(intent)
        setupFirebaseDataListeners()
        registerBroadcastReceivers()
        handleShareFcmToken()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(MainActivity::class.java.simpleName, "clb result")
        // Only request code 101 returning RESULT_OK turns the loading layout off. Every other
        // result, including a cancel, turns it back on.
        showLoadingLayout = !(requestCode == 101 && resultCode == RESULT_OK)
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        Log.d(MainActivity::class.java.simpleName, "clb reenter")
    }

    override fun onResume() {
        Log.d(MainActivity::class.java.simpleName, "clb resume")
        Log.i(MainActivity::class.java.simpleName, "VideoStreamingRepository onResume()")
        super.onResume()


        // Fragment switching is allowed again once the activity is resumed after
        // onSaveInstanceState blocked it.
        shouldSwitchFragment = true
        val authKey: String? = tikiUserPref.getTikiUser()?.authKey
        // The live-event check runs only for a signed-in user with a non-empty auth key, while the
        // player is closed and no live event is already known to be on.
        if (authKey.isNotNullNorEmpty() && !findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened && !isLiveEventOngoing) {
            // The !! relies on the isNotNullNorEmpty check above having ruled out null.
            mainViewModel.checkIfLiveEventIsOngoing(authKey!!)
        }

        initMediaPlayer()
        supportFragmentManager.findFragmentById(com.briverix.justinnozuka.R.id.fragmentContainer)?.run {
            if (this is ContentFragment) {
                this@MainActivity.handleNewMessageIconVisibility()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mediaPlayerViewModel.setIsResumed(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Fragment transactions after state is saved throw IllegalStateException, so switching is
        // blocked until restore or resume.
        shouldSwitchFragment = false
        // The bound flag is saved so a recreated activity knows whether the service was already
        // bound.
        outState.putBoolean(SERVICE_STATUS, mediaPlayerViewModel.isServiceBound)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        shouldSwitchFragment = true
        mediaPlayerViewModel.setMediaServiceBound(savedInstanceState.getBoolean(SERVICE_STATUS))
    }

    override fun onBackPressed() {
        when {
            // An open media player takes the back press, presumably to close itself, and nothing
            // else happens.
            handleMediaPlayerOpened() == true -> return
            supportFragmentManager.findFragmentById(com.briverix.justinnozuka.R.id.fragmentContainer) is EventDetailsFragment -> {
                navigateToEvents()
            }
            else -> {
                // The activity is not finished. The task only moves to the background, so this
                // activity is kept rather than destroyed.
                moveTaskToBack(true)
            }
        }
    }

    override fun onDestroy() {
        // Listeners and the receiver are released before super.onDestroy, mirroring their
        // registration in onCreate.
        removeFirebaseDataListeners()
        unregisterBroadcastReceivers()
        mediaPlayerViewModel.onDestroy()
        super.onDestroy()
    }

    override fun showDefaultToolbar() {
        toggleToolbarButtons(ToolbarType.DEFAULT)
    }

    override fun showMainToolbar() {
        toggleToolbarButtons(ToolbarType.MAIN)
    }

    override fun showEventDetailsToolbar() {
        toggleToolbarButtons(ToolbarType.EVENT)
    }

    /**
     * A translation of 0 puts the bar back at its laid-out position.
     */
    override fun showNavigationBar(onAnimationStart: () -> Unit) {
        (findViewById<View>(R.id.navigationBarLayout) as ViewGroup).animateTranslationY(
            false,
            0F,
            onAnimationStart
        )
    }

}
