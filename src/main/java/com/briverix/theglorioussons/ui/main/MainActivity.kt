/*
 * Runs the main screen: a bottom navigation bar that swaps fragments into one container, a toolbar
 * whose buttons change with the screen, and a collapsible media player backed by a bound player
 * service. Intents, deep links, bar taps and view-model LiveData all end either in the navigate
 * methods or in openMediaPlayer. The navigate methods set the highlighted bar item and call
 * switchFragment. openMediaPlayer resets both player control sets, stores the media and binds the
 * service. Once the service connects, player callbacks and LiveData keep the controls, seek bars
 * and notification in step, while the Play Billing client buys, consumes and reports live event
 * tickets. The fields isLiveEventOngoing, isPlaylist, mediaModel and currentPlaylistPosition are
 * shared by the player, notification and skip code, so openMediaPlayer must set them before those
 * parts run.
 */
package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.model.PlaylistItemModel
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.livechat.LiveChatActivity
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.event.EventsFragment
import com.briverix.theglorioussons.ui.main.event.detail.EventDetailsFragment
import com.briverix.theglorioussons.ui.main.live.LiveEventChatController
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment
import com.briverix.theglorioussons.ui.main.media.MediaFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerNotificationRemoteView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerPlaylistAdapter
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.main.mediaplayer.VideoSurfaceView
import com.briverix.theglorioussons.ui.main.news.NewsFragment
import com.briverix.theglorioussons.ui.main.shop.ShopFragment
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.search.SearchActivity
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.briverix.theglorioussons.util.getFormattedDate
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.player.getVideoOnDemand
import com.briverix.theglorioussons.util.player.milliSecondsToTimer
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import com.briverix.theglorioussons.util.ui.SeekBarScheduler
import com.briverix.theglorioussons.util.view.LoadingLayoutView
import com.fenrera.mediaplayer.data.CurrentMedia
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
// The player's top controls live in the player view's own layout.
import kotlinx.android.synthetic.main.layout_media_player.mediaPlayerTopControlsLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

/**
 * Fragments and the view model drive the screen through the overrides of
 * MainActivityController.View, MainActivityController.Navigation and ContentNavigator. The soft
 * keyboard listener forwards keyboard visibility to the player view. Both view models are created
 * by the base class from the two KClass arguments.
 */
class MainActivity :
    MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(MainViewModel::class, MediaPlayerViewModel::class),
    MainActivityController.View,
    MainActivityController.Navigation,
    ContentNavigator,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    companion object {
        /**
         * Intent extra keys written by getStartIntent. handleIntent reads the same keys as string
         * literals, so changing either value here without changing those literals stops the player
         * from opening from an intent.
         */
        private const val EXTRA_SHOULD_OPEN_LIVE_EVENT =
            "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_SHOULD_OPEN_LIVE_EVENT"
        private const val EXTRA_MEDIA_MODEL =
            "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_MEDIA_MODEL"
        private const val LIVE_VIDEO_1 = "live_video"
        private const val LIVE_VIDEO_2 = "live_video_2"
        private const val LIVE_VIDEO_3 = "live_video_3"
        const val ACTION_UPDATE_TABS = "ACTION_UPDATE_TABS"
        const val EXTRA_UPDATE_TABS = "EXTRA_UPDATE_TABS"

        /**
         * Seek step in milliseconds for non-playlist media: forward skip buttons pass 15000 and
         * backward ones pass -15000 to onSeekToPosition.
         */
        private const val SEEK_TO_VALUE = 15000
        /**
         * Bundle key under which onSaveInstanceState stores whether the player service is bound;
         * onRestoreInstanceState reads it back and hands it to the view model.
         */
        private const val SERVICE_STATUS = "SERVICE_STATUS"
        /**
         * Request code passed to the view model together with the player data in
         * setMediaPlayerData.
         */
        private const val ACTIVITY_TO_OPEN_REQUEST_CODE = 100
        /**
         * Local broadcast action heard by newMessageBroadcastReceiver; a broadcast changes the
         * screen only when it also carries EXTRA_CHANNEL_UPDATED set to true.
         */
        const val ACTION_NEW_MESSAGE = "Blackbox.ACTION_NEW_MESSAGE"
        const val EXTRA_CHANNEL_UPDATED = "EXTRA_CHANNEL_UPDATED"

        /**
         * Builds an intent that brings this activity up and plays mediaModel. handleIntent opens
         * the player only when both extras are present, and shouldOpenLiveEvent selects the live
         * notification layout and hides the seek bars, skip buttons and timer.
         */
        fun getStartIntent(activity: Activity, mediaModel: MediaModel, shouldOpenLiveEvent: Boolean): Intent {
            return Intent(activity, MainActivity::class.java).apply {
                putExtra(EXTRA_MEDIA_MODEL, mediaModel)
                putExtra(EXTRA_SHOULD_OPEN_LIVE_EVENT, shouldOpenLiveEvent)
            }
        }
    }


    /**
     * Toolbar modes applied by toggleToolbarButtons: MAIN shows the profile tools, DEFAULT hides
     * every toolbar button, EVENT shows only back and share.
     */
    enum class ToolbarType {
        DEFAULT,
        MAIN,
        EVENT
    }

    /**
     * Must be assigned before handlePurchase, queryPurchases, queryOneTimeProducts or the SKU
     * details observer runs; reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var billingClientOneTimePurchase: BillingClient
    internal var isCastConnected = false
    private var isBetaUser = false
    private var isPlaylist = false
    /**
     * A new remote view replaces this on every updateNotification call; it is never updated in
     * place.
     */
    private var mediaPlayerNotificationRemoteView: MediaPlayerNotificationRemoteView? = null
    /**
     * Assigned only by openMediaPlayer. The skip handlers, the playlist adapter callback and the
     * notification code read it, so if any of them runs before the first openMediaPlayer the
     * access throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaModel: MediaModel
    /**
     * Index into mediaModel.playlist. The mini skip buttons wrap it, so with four items forward
     * moves 3 to 0 and backward moves 0 to 3; handleMediaSkipped and adapter taps set it directly.
     */
    private var currentPlaylistPosition: Int = 0
    /**
     * Filled once in setupNavigationBarViews during onCreate; while it is null,
     * refreshNavigationBar does nothing.
     */
    private var navigationBarViews: ArrayList<ViewGroup>? = null
    /**
     * Layout id of the bar item drawn in the selected colour. The initial 0 matches no item id, so
     * every item is drawn unselected until a navigate method assigns it.
     */
    private var highlightedNavigationBarItemId: Int = 0
    /**
     * True while the player shows a live event. It picks the live notification layout, hides seek
     * bars, skip buttons and the timer, and stops onResume from asking for another live event
     * check.
     */
    private var isLiveEventOngoing = false
    private var currentMediaTitle: String? = null
    /**
     * Created once by initPlaylistRecyclerViewIfNeeded and kept for every later media item;
     * openMediaPlayer only clears and refills its data.
     */
    private var playlistAdapter: MediaPlayerPlaylistAdapter? = null
    /**
     * Created together by observeLiveEventChatLiveData and always pointing at the same object; the
     * player listeners notify the controller only while these references are set.
     */
    internal var liveChatFragment: LiveEventChatFragment? = null
    internal var liveChatController: LiveEventChatController? = null

    private val unconsumedMessagesPref: ChatUnconsumedMessagesPref by inject()
    private val tikiUserPref: TikiUserPref by inject()

    /**
     * Last known play state. It starts true because setupPlayerButton shows the pause icon for new
     * media, and handleMediaSkipped passes it on to the notification.
     */
    private var isPlaying = true
    /**
     * Last argument of the base switchFragment. onSaveInstanceState clears it and onResume and
     * onRestoreInstanceState set it again, so any switch requested after state is saved passes
     * false.
     */
    private var shouldSwitchFragment = true
    /**
     * Fragments looked up by class name in switchFragment before a new instance is built.
     */
    private val fragmentsMap = HashMap<String, Fragment>()
    /**
     * Written by onActivityResult.
     */
    private var showLoadingLayout = true

    /**
     * Player callbacks handed to the view model once the service connects; each routes to the same
     * handler as the matching LiveData observer below.
     */
    private val isPlayingCallback: (Boolean) -> Unit = { isPlaying -> handleIsPlaying(isPlaying) }
    /**
     * The safe call means a callback that arrives when the player view cannot be found does
     * nothing instead of throwing.
     */
    private val onClearSurfaceViewCallback: (isFinished: Boolean) -> Unit = {
        findViewById<MediaPlayerView>(R.id.mediaPlayerView)?.clearSurfaceView(it)
    }
    private val mediaPlayerOnMediaSkippedCallback: (Int) -> Unit = { skippedPosition ->
        handleMediaSkipped(skippedPosition)
    }

    private val mediaPlayerVideoDimensionsCallback: (height: Int, width: Int) -> Unit = { height, width ->
        findViewById<MediaPlayerView>(R.id.mediaPlayerView)?.setVideoDimensions(height, width)
    }

    /**
     * Runs after the player service is bound. setupNotification comes first because it is the only
     * call that passes shouldStartForegroundService as true; then every player callback is
     * registered, and the cast button found inside the player view is handed to the cast handler.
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
            val castButton = findViewById<MediaPlayerView>(R.id.mediaPlayerView)
                .findViewById<MediaRouteButton>(R.id.buttonCast)
            initCastHandler(this@MainActivity, castButton)
        }
    }

    /**
     * Paired with unregisterBroadcastReceivers in onDestroy. LocalBroadcastManager delivers only
     * broadcasts sent inside this process, through the same manager.
     */
    private fun registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
            newMessageBroadcastReceiver,
            IntentFilter(ACTION_NEW_MESSAGE)
        )
    }

    private fun unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageBroadcastReceiver)
    }

    /**
     * Only ever shows the toolbar's new-message dot; it never hides it. Hiding and the unread
     * count are left to handleNewMessageIconVisibility.
     */
    private val newMessageBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Requiring the extra and defaulting getBooleanExtra to false means a broadcast
            // without a true EXTRA_CHANNEL_UPDATED leaves the dot as it is.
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
     * The order of setup steps matters. The layout is set before any findViewById; the navigation
     * item list exists before handleIntent, because deep links end with refreshNavigationBar; and
     * observers are in place before handleIntent starts any navigation or player opening.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Passing PixelFormat.UNKNOWN lets the window pick its own surface format rather than
        // forcing one.
        window?.setFormat(PixelFormat.UNKNOWN);
        Log.d(MainActivity::class.java.simpleName, "clb create")
        findViewById<RelativeLayoutThatDetectsSoftKeyboard>(R.id.mainRootLayout).setSoftKeyboardListener(
            this
        )
        val liveFloatingButton = findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton)
        // Selected state is set once here; the button's icon and text come later from
        // observeInitialAccessLiveData.
        liveFloatingButton.isSelected = true
        mainViewModel.onInit()
        with(mediaPlayerViewModel) {
            // Gives the view model the player's video surface before any media is opened, so later
            // playback has a surface to draw on.
            setupVideoView(findViewById<MediaPlayerView>(R.id.mediaPlayerView).findViewById<VideoSurfaceView>(R.id.mediaPlayerSurfaceView))
        }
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
        // Becomes false only when a request with code 101 comes back with RESULT_OK; every other
        // result sets it to true again.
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


        // Re-enables fragment switching, which onSaveInstanceState turned off.
        shouldSwitchFragment = true
        val authKey: String? = tikiUserPref.getTikiUser()?.authKey
        // A live event check is requested only for a user with a non-empty auth key, while the
        // player is closed and no live event is flagged, so it is skipped while media or a live
        // event is already showing.
        if (authKey.isNotNullNorEmpty() && !findViewById<MediaPlayerView>(R.id.mediaPlayerView).isMediaPlayerOpened && !isLiveEventOngoing) {
            mainViewModel.checkIfLiveEventIsOngoing(authKey!!)
        }

        // Marks the player resumed and reinstalls its collapse threshold and listeners on every
        // resume; onPause clears the resumed flag again.
        initMediaPlayer()
        // The new-message dot is re-evaluated only when the container holds a ContentFragment, the
        // screen whose MAIN toolbar is the one that can show the dot.
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.run {
            if (this is ContentFragment<*>) {
                this@MainActivity.handleNewMessageIconVisibility()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mediaPlayerViewModel.setIsResumed(false)
    }

    /**
     * A running instance receives later intents here and handles them exactly like the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        shouldSwitchFragment = false
        // Saves the bound flag so that, after recreation, onRestoreInstanceState can tell the view
        // model whether its service is still bound.
        outState.putBoolean(SERVICE_STATUS, mediaPlayerViewModel.isServiceBound)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        shouldSwitchFragment = true
        mediaPlayerViewModel.setMediaServiceBound(savedInstanceState.getBoolean(SERVICE_STATUS))
    }

    /**
     * Back first collapses or un-rotates a visible player, then returns from event details to the
     * events list; otherwise it moves the task to the background rather than finishing, so the
     * back press alone does not destroy this activity.
     */
    override fun onBackPressed() {
        when {
            // handleMediaPlayerOpened returns null when the player view is not found; comparing
            // with true lets that null fall through to the other branches.
            handleMediaPlayerOpened() == true -> return
            supportFragmentManager.findFragmentById(R.id.fragmentContainer) is EventDetailsFragment -> {
                navigateToEvents()
            }
            else -> {
                moveTaskToBack(true)
            }
        }
    }

    /**
     * Data listeners and the receiver are removed, and the player view model is cleaned up, before
     * super.onDestroy runs.
     */
    override fun onDestroy() {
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
     * Slides the bar back to translation 0. Callers put their toolbar change and fragment switch
     * in onAnimationStart, so the screen changes while the bar is still moving in.
     */
    override fun showNavigationBar(onAnimationStart: () -> Unit) {
        findViewById<ViewGroup>(R.id.navigationBarLayout).animateTranslationY(
            false,
            0F,
            onAnimationStart
        )
    }


    /**
     * Uses the default slide of animateTranslationY; the callback is passed as onAnimationEnd, so
     * callers switch only after the bar's hiding animation ends.
     */
    override fun hideNavigationBar(onAnimationEnd: () -> Unit) {
        findViewById<ViewGroup>(R.id.navigationBarLayout).apply {
            animateTranslationY(onAnimationEnd = onAnimationEnd)
        }
    }

    /**
     * Does nothing until the player service is bound; hideMediaPlayer below uses the same guard.
     */
    override fun showMediaPlayer() {
        if (mediaPlayerViewModel.isServiceBound) {
            ShowMediaPlayerAction(findViewById(R.id.mediaPlayerView), this).invoke()
        }
    }

    override fun hideMediaPlayer() {
        if (mediaPlayerViewModel.isServiceBound) {
            HideMediaPlayerAction(findViewById(R.id.mediaPlayerView), this).invoke()
        }
    }

    /**
     * For each of the five items, an ImageView child is tinted with SRC_IN and a TextView child
     * gets a text colour: the selected colour when the item's id equals
     * highlightedNavigationBarItemId, the unselected one otherwise. Other child types keep their
     * colours.
     */
    override fun refreshNavigationBar() {
        navigationBarViews?.forEach { navigationItem ->
            navigationItem.children.forEach { navigationItemChild ->
                when (navigationItemChild) {
                    is ImageView -> navigationItemChild.setColorFilter(
                        ContextCompat.getColor(
                            this,
                            if (navigationItem.id == highlightedNavigationBarItemId)
                                R.color.color_navigation_selected_item
                            else
                                R.color.color_navigation_unselected_item
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                    is TextView -> navigationItemChild.setTextColor(
                        if (navigationItem.id == highlightedNavigationBarItemId)
                            resources.getColor(
                                R.color.color_navigation_selected_item,
                                null
                            )
                        else
                            resources.getColor(
                                R.color.color_navigation_unselected_item,
                                null
                            )
                    )
                }
            }
        }
    }

    /**
     * With false the button is shown at once. With true nothing is shown here; the view model is
     * asked to check only when the user has a non-empty auth key, and the ongoingLiveEventLiveData
     * observer later shows or hides the button.
     */
    override fun showLiveButton(shouldCheckIfLiveIsOngoing: Boolean) {
        if (!shouldCheckIfLiveIsOngoing)
            findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton).visibility =
                View.VISIBLE
        else {
            // A plain let is used, so a null auth key reaches isNotNullNorEmpty, which rejects it
            // before the non-null assertion runs.
            tikiUserPref.getTikiUser()?.authKey.let { authKey ->
                if (isNotNullNorEmpty(authKey))
                    mainViewModel.checkIfLiveEventIsOngoing(authKey = authKey!!)
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so surrounding views do
     * not move.
     */
    override fun hideLiveButton() {
        findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton).visibility =
            View.INVISIBLE
    }

    /**
     * A null view opens the profile editor without a shared element; with a view, the extra true
     * flag and the view's categoryRoot transition are passed as well.
     */
    override fun navigateToEditProfile(view: View?) {
        if (view == null) {
            startActivity(
                ProfileActivity.getStartIntent(
                    this,
                    ProfileActivity.ProfileInformation.PROFILE_EDIT
                )
            )
        } else {
            startActivity(
                ProfileActivity.getStartIntent(
                    this,
                    ProfileActivity.ProfileInformation.PROFILE_EDIT,
                    true
                ),
                getTransitionOptions(view)
            )
        }
    }

    override fun navigateToPassbook() {
        startActivity(
            ProfileActivity.getStartIntent(
                this,
                ProfileActivity.ProfileInformation.PROFILE_PASSPORT
            )
        )
    }

    /**
     * "C_SID" is the same key handleIntent reads, so a chat channel can be opened both from here
     * and from an incoming intent.
     */
    override fun navigateToChat(channelSid: String) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("C_SID", channelSid)
        )
    }

    /**
     * The highlight is set at once, but the switch is posted to the bar's queue and runs later on
     * the main thread, when the bar's height, which a newly built fragment receives, has had a
     * chance to be measured.
     */
    override fun navigateToProfile() {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemProfile).id

        findViewById<View>(R.id.navigationBarLayout).post {
            switchFragment(ContentFragment::class.java.name, ContentFragment::class.java)
        }
    }

    /**
     * From a deep link the switch is always posted. From the bar, an already shown NewsFragment is
     * refreshed through onResume instead of being replaced, and an empty container is left empty
     * because findFragmentById returns null.
     */
    override fun navigateToNews(isFromNotificationDeepLink: Boolean) {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemNews).id

        if (isFromNotificationDeepLink) {
            findViewById<View>(R.id.navigationBarLayout).post {
                switchFragment(NewsFragment::class.java.name, NewsFragment::class.java)
            }

            return
        }

        supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            ?.let { fragment: Fragment ->
                if (fragment is NewsFragment) fragment.onResume() else {
                    switchFragment(NewsFragment::class.java.name, NewsFragment::class.java)
                }
            }
    }

    override fun navigateToMedia() {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemMedia).id

        findViewById<View>(R.id.navigationBarLayout).post {
            switchFragment(MediaFragment::class.java.name, MediaFragment::class.java)
        }
    }

    /**
     * Same rules as navigateToNews, applied to ShopFragment: deep links always switch, an already
     * shown shop is refreshed through onResume, and an empty container stays empty.
     */
    override fun navigateToShop(isFromNotificationDeepLink: Boolean) {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemShop).id

        if (isFromNotificationDeepLink) {
            findViewById<View>(R.id.navigationBarLayout).post {
                switchFragment(ShopFragment::class.java.name, ShopFragment::class.java)
            }

            return
        }

        supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            ?.let { fragment: Fragment ->
                if (fragment is ShopFragment) fragment.onResume() else {
                    switchFragment(ShopFragment::class.java.name, ShopFragment::class.java)
                }
            }
    }

    /**
     * The toolbar change and the switch run in the show animation's onAnimationStart callback, so
     * they happen while the navigation bar slides back in.
     */
    override fun navigateToEvents() {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemEvents).id

        showNavigationBar {
            showDefaultToolbar()

            switchFragment(EventsFragment::class.java.name, EventsFragment::class.java)
        }
    }

    /**
     * Same as navigateToEvents, and then the given media opens as non-live media once the events
     * fragment has been requested.
     */
    override fun navigateToEventsWithMediaPlayer(mediaModel: MediaModel) {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemEvents).id

        showNavigationBar {
            showDefaultToolbar()

            switchFragment(EventsFragment::class.java.name, EventsFragment::class.java)

            openMediaPlayer(mediaModel, false)
        }
    }

    /**
     * The bar is hidden first; the details toolbar and fragment, built with eventModel, appear
     * when the hide animation ends. Back from details goes through navigateToEvents.
     */
    override fun navigateToEventDetails(eventModel: EventModel) {
        hideNavigationBar {
            showEventDetailsToolbar()

            switchFragment(
                EventDetailsFragment::class.java.name,
                EventDetailsFragment::class.java,
                eventModel
            )
        }
    }

    /**
     * Each category opener starts ContentDetailsActivity for one Category, with the clicked tile's
     * categoryRoot as the shared element of the transition.
     */
    override fun navigateToAlbums(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.ALBUMS),
            getTransitionOptions(view)
        )
    }

    override fun navigateToConcerts(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.CONCERTS),
            getTransitionOptions(view)
        )
    }

    override fun navigateToMemorabilia(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.MEMORABILIA),
            getTransitionOptions(view)
        )
    }

    override fun navigateToStamps(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.STAMPS),
            getTransitionOptions(view)
        )
    }

    /**
     * A null view, as sent by the REWARDS deep link, opens the rewards screen without a
     * transition.
     */
    override fun navigateToRewards(view: View?) {
        if (view == null) {
            startActivity(ContentDetailsActivity.getStartIntent(this, Category.REWARDS))
        } else {
            startActivity(
                ContentDetailsActivity.getStartIntent(this, Category.REWARDS),
                getTransitionOptions(view)
            )
        }
    }

    override fun navigateToMerch(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.MERCH),
            getTransitionOptions(view)
        )
    }

    /**
     * The clicked view must contain a child with id categoryRoot; that child and its
     * transitionName form the shared element of the scene transition.
     */
    private fun getTransitionOptions(view: View): Bundle? {
        val container: View = view.findViewById(R.id.categoryRoot)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            container,
            container.transitionName
        )
        return options.toBundle()
    }

    /**
     * handleOpenLiveEvent runs first because clearTimers, setupMediaPlayerSeekBars,
     * hideSkipButtonsIfNeeded and updateNotification all read isLiveEventOngoing. mediaModel is
     * stored before handlePlaylist, which reads its photoUrl.
     */
    override fun openMediaPlayer(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean) {
        handleOpenLiveEvent(shouldOpenLiveEvent)

        this.mediaModel = mediaModel

        // A non-empty playlist selects playlist mode; a null or empty one falls through to
        // handleMedia and single-media mode.
        mediaModel.playlist.let {
            if (!it.isNullOrEmpty()) {
                handlePlaylist(it)

                return@let
            }

            handleMedia()
        }

        findViewById<TextView>(R.id.mediaPlayerDetailsTitleTextView).text = mediaModel.title

        clearTimers()

        // prepare for player new data binding
        clearPlaylistAdapterData()
        // Receives the isPlaylist value just set by handlePlaylist or handleMedia.
        setPlaylistTitle(isPlaylist)
        setPlaylistDate()
        setupPlayerButton()
        setupPlaylistAdapter()
        setupMediaPlayerSeekBars()
        hideSkipButtonsIfNeeded()
        // Binding comes after every view has been reset for the new media; showView(false) then
        // shows the player.
        setMediaPlayerData()
        findViewById<MediaPlayerView>(R.id.mediaPlayerView).showView(false)
    }

    //region private methods
    private fun handleOpenLiveEvent(shouldOpenLiveEvent: Boolean) {
        // A non-live opening removes the live chat fragment from its container; a live opening
        // keeps it, and observeLiveEventInfoLiveData adds it when needed.
        isLiveEventOngoing = shouldOpenLiveEvent
        if (!shouldOpenLiveEvent) supportFragmentManager.findFragmentById(R.id.liveEventChatFragment)?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        mediaPlayerView.setIsLiveEvent(isLiveEventOngoing)
    }

    private fun handlePlaylist(playlist: List<PlaylistItemModel>) {
        isPlaylist = true

        //evaluates to true if item is video
        val isPlaylistItemVideo = playlist[0].isVideo ?: true
        mediaPlayerViewModel.setIsVideo(isPlaylistItemVideo)
        mediaPlayerView.setMediaPlayerSurfaceVisibility(isPlaylistItemVideo)
        // Audio shows the media's photo as cover; video clears the cover so the surface shows.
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

    private fun handleMedia() {
        isPlaylist = false

        // Single media is always treated as video, with the surface shown and no cover photo.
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

    /**
     * Puts the same pair of icons on all three control sets, the mini controls, the player's
     * bottom controls and its top controls, and applies the padding dimension to the bottom pair
     * only.
     */
    private fun handleControls(
        leftSideControl: Int,
        rightSideControl: Int,
        padding: Int
    ) {
        // These two are the mini controls, reached through the activity layout's synthetic
        // properties.
        mediaPlayerSkipBwImage.setImageDrawable(ResourcesCompat.getDrawable(resources, leftSideControl, null))
        mediaPlayerSkipFwImage.setImageDrawable(ResourcesCompat.getDrawable(resources, rightSideControl, null))

        // bottom controls
        mediaPlayerView.findViewById<ImageView>(R.id.mediaPlayerSkipFifteenBackwardButton).let {
            it.setImageDrawable(ResourcesCompat.getDrawable(it.resources, leftSideControl, null))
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

    /**
     * A numeric videoUrl is treated as an id and replaced by the URL getVideoOnDemand builds with
     * the user's id. A non-numeric URL throws NumberFormatException and is kept; a null URL takes
     * the same path, because "".toInt() throws as well.
     */
    private fun setMediaPlayerData() {
        try {
            mediaModel.videoUrl = getVideoOnDemand(
                mediaModel.videoUrl?.toInt() ?: "".toInt(),
                tikiUserPref.getTikiUser()?.id!!
            )
        } catch (e: NumberFormatException) {
            // video url is not a numeric id, keep it as it is
        }
        // Hands the media, notification icon, request code and app name to the view model, then
        // binds the service; onMediaPlayerServiceConnected runs once the binding is made.
        mediaPlayerViewModel.setMediaPlayerData(
            mediaModel,
            R.drawable.ic_notification_logo,
            ACTIVITY_TO_OPEN_REQUEST_CODE,
            getString(R.string.app_name)
        )
        mediaPlayerViewModel.bindMediaPlayerService(onMediaPlayerServiceConnected)
    }
    //endregion

    //region public methods
    // RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener

    override fun onSoftKeyboardShown(isVisible: Boolean) {
        mediaPlayerView.setIsSoftKeyboardVisible(isVisible)
    }

    /**
     * Called once from onCreate; every group finds its views by id, so the content view must
     * already be set.
     */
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

        // In playlist mode the mini forward button changes the item itself, wrapping from the last
        // index to 0, then updates the titles, notification, playback and surface mode; for single
        // media it seeks forward by SEEK_TO_VALUE.
        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipFwImage)
            .setOnClickListener {
                if (isPlaylist) {
                    mediaModel.playlist?.let {
                        if (it.isNotEmpty()) {
                            // With three items, position 2 equals lastIndex and becomes 0;
                            // position 0 becomes 1.
                            currentPlaylistPosition = if (currentPlaylistPosition == it.lastIndex) 0
                                                        else currentPlaylistPosition + 1

                            val playlistItemModel = it[currentPlaylistPosition]

                            // Each field is applied only when non-null: a missing title keeps the
                            // old titles, a missing url keeps the current playback, and a missing
                            // isVideo keeps the current surface mode.
                            playlistItemModel.title?.let {
                                mediaPlayerView.setMediaPlayerPlaylistName(it)
                                mediaPlayerControlsLayout.findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
                                updateNotification(it, true)
                                currentMediaTitle = it
                            }

                            playlistItemModel.url?.let {
                                // Timers are reset before playSpecific so the previous item's
                                // progress is not left on screen.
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
                } else mediaPlayerViewModel.onSeekToPosition(SEEK_TO_VALUE)
            }

        // Mirror of the forward button: position 0 wraps to the last index, so with three items 0
        // becomes 2; single media seeks back by SEEK_TO_VALUE.
        mediaPlayerControlsLayout.findViewById<ImageView>(R.id.mediaPlayerSkipBwImage)
            .setOnClickListener {
                if (isPlaylist) {
                    mediaModel.playlist?.let {
                        if (it.isNotEmpty()) {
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
                } else mediaPlayerViewModel.onSeekToPosition(-SEEK_TO_VALUE)
            }

        //initialize click listeners for other controls
        mediaPlayerView.apply {
            // The player's own skip buttons behave differently from the mini ones in playlist
            // mode: they ask the view model for the next or previous item instead of changing
            // currentPlaylistPosition here, and handleMediaSkipped stores a position reported back
            // by the player.
            setMediaPlayerPlayButtonClickListener { mediaPlayerViewModel.onPlay() }

            setMediaPlayerSkipFifteenForwardButtonClickListener {
                if (isPlaylist) {
                    mediaPlayerViewModel.onSkipToNext()
                } else mediaPlayerViewModel.onSeekToPosition(SEEK_TO_VALUE)
            }

            setMediaPlayerSkipFifteenBackwardButtonClickListener {
                if (isPlaylist) {
                    mediaPlayerViewModel.onSkipToPrevious()
                } else mediaPlayerViewModel.onSeekToPosition(-SEEK_TO_VALUE)
            }
        }
    }

    /**
     * Passes true with the user's auth key, which may be null; what follows is decided by the view
     * model.
     */
    private fun setupLiveButtonClickListener() =
        liveFloatingButton.setOnClickListener {
            mainViewModel.onLiveButtonClicked(
                true,
                tikiUserPref.getTikiUser()?.authKey
            )
        }

    //endregion

    private fun setupChatButtonClickListener() {
        // Opens ChatActivity without a C_SID extra, unlike navigateToChat.
        fun Activity.launchChatActivity() {
            startActivity(Intent(this, ChatActivity::class.java))
        }

        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.chatButton).setOnClickListener {
            launchChatActivity()
        }
    }

    private fun setupSearchButtonClickListener() {
        // Search opens only when searchTransitionView has a transition name; without one the click
        // does nothing. That view and its name form the shared element of the transition.
        fun Activity.launchSearch() {
            val searchTransitionView = findViewById<View>(R.id.toolbarMain).findViewById<View>(R.id.searchTransitionView)
            ViewCompat.getTransitionName(findViewById<View>(R.id.toolbarMain).findViewById<View>(R.id.searchTransitionView))?.let {
                val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, searchTransitionView, it)
                SearchActivity.startActivityForResult(this, compat)
            }
        }

        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.searchButton).setOnClickListener {
            launchSearch()
        }
    }

    /**
     * Routes through onBackPressed, so the toolbar back button follows exactly the same rules as
     * the system back.
     */
    private fun setupBackButtonClickListener() {
        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Profile is the only bar item that shows the MAIN toolbar. navigateToProfile sets the
     * highlighted id before refreshNavigationBar reads it; the fragment switch itself is posted
     * and happens later.
     */
    private fun setupProfileClickListener() {
        findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemProfile).setOnClickListener {
            showMainToolbar()
            navigateToProfile()
            refreshNavigationBar()
        }
    }

    /**
     * News, media, shop and events all use the DEFAULT toolbar and the same navigate-then-refresh
     * order.
     */
    private fun setupNewsClickListener() {
        findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemNews).setOnClickListener {
            showDefaultToolbar()
            navigateToNews()
            refreshNavigationBar()
        }
    }

    private fun setupMediaClickListener() {
        findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemMedia).setOnClickListener {
            showDefaultToolbar()
            navigateToMedia()
            refreshNavigationBar()
        }
    }

    private fun setupShopClickListener() {
        findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemShop).setOnClickListener {
            showDefaultToolbar()
            navigateToShop()
            refreshNavigationBar()
        }
    }

    private fun setupEventsClickListener() {
        findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemEvents).setOnClickListener {
            showDefaultToolbar()
            navigateToEvents()
            refreshNavigationBar()
        }
    }

    /**
     * Every content listener reacts to an error only by logging the unknown-error text at debug
     * level; the user sees nothing.
     */
    private fun setupFirebaseDataListeners() {
        fun showError() {
            val errorMessage = getString(R.string.api_error_unknown)
            Log.d(MainActivity::class.java.simpleName, errorMessage)
        }

        with(mainViewModel) {
            setStampsListener     { showError() }
            setRewardsListener    { showError() }
            setConcertsListener   { showError() }
            setAlbumsListener     { showError() }
            setMerchListener      { showError() }
            setMediaListener      { showError() }
            setProfileListener    { showError() }
        }

        // The live event listener needs the auth key; without one the live button is hidden here.
        val liveEventApiKey = tikiUserPref.getTikiUser()?.authKey

        if (liveEventApiKey.isNotNullNorEmpty()) {
            mainViewModel.setLiveEventListener(liveEventApiKey!!)
        } else {
            hideLiveButton()
        }
    }

    /**
     * Five bar items; refreshNavigationBar matches them by id, so their order in this list has no
     * effect.
     */
    private fun setupNavigationBarViews() {
        navigationBarViews = with(findViewById<View>(R.id.navigationBarLayout)) {
            arrayListOf<ViewGroup>(
                findViewById<LinearLayout>(R.id.navigationItemProfile),
                findViewById<LinearLayout>(R.id.navigationItemEvents),
                findViewById<LinearLayout>(R.id.navigationItemShop),
                findViewById<LinearLayout>(R.id.navigationItemMedia),
                findViewById<LinearLayout>(R.id.navigationItemNews)
            )
        }
    }

    /**
     * On a cache miss, builds the fragment for clazz. The five tab fragments receive the bar's
     * current height in pixels and EventDetailsFragment receives eventModel. A class outside these
     * six gives null and no switch, though setToolbarTitle has already run.
     */
    private fun<T> switchFragment(fragmentId: String, clazz: Class<T>, eventModel: EventModel? = null) {
        fun getFragmentOrCreateNew(): Fragment? {
            // A cached fragment is reused as it is, so eventModel is applied only when a details
            // fragment is built here.
            return fragmentsMap[fragmentId] ?: run {
                val navigationBarLayout = findViewById<View>(R.id.navigationBarLayout)
                // The height is 0 until the bar has been laid out, which is one reason several
                // callers post the switch to the bar.
                navigationBarLayout.height.let { bottomActionBarSize ->
                    when(clazz) {
                        ContentFragment::class.java -> {
                            ContentFragment.newInstance(bottomActionBarSize, clazz = MainViewModel::class)
                        }

                        ShopFragment::class.java -> {
                            ShopFragment.newInstance(bottomActionBarSize)
                        }

                        MediaFragment::class.java -> {
                            MediaFragment.newInstance(bottomActionBarSize)
                        }

                        NewsFragment::class.java -> {
                            NewsFragment.newInstance(bottomActionBarSize)
                        }

                        EventsFragment::class.java -> {
                            EventsFragment.newInstance(bottomActionBarSize)
                        }

                        EventDetailsFragment::class.java -> {
                            EventDetailsFragment.newInstance(eventModel)
                        }

                        else -> {
                            null
                        }
                    }
                }
            }
        }

        setToolbarTitle(clazz)
        getFragmentOrCreateNew()?.let { fragment ->
            switchFragment(fragment, R.id.fragmentContainer, true, fragmentId, shouldSwitchFragment)
        }
    }

    /**
     * Returns null for a class without a title, leaving the toolbar text unchanged; event details
     * share the events title.
     */
    private fun<T> setToolbarTitle(clazz: Class<T>): Unit? {
        // Sets the toolbar title based class type, a.k.a. the fragment that was switched in.
        return when(clazz) {
            ContentFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.home)
            }

            ShopFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.shop)
            }

            MediaFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.media)
            }

            NewsFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.news)
            }

            EventsFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.events)
            }

            EventDetailsFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.events)
            }

            else -> {
                null
            }
        }
    }

    /**
     * Every intent sets the beta flag, defaulting to false. Then only the first matching case
     * runs: a chat channel id, then a deep link key, then a media model with its live flag.
     */
    private fun handleIntent(intent: Intent) {
        isBetaUser = intent.getBooleanExtra("EXTRA_IS_BETA_USER", false)
        mainViewModel.onBetaUserFlowEnabled(isBetaUser)

        when {
            intent.hasExtra("C_SID") -> {
                val channelSid = intent.getStringExtra("C_SID")
                // An empty channel id is ignored, so no chat screen opens.
                if (channelSid != null && channelSid.isNotNullNorEmpty()) {
                    navigateToChat(channelSid)
                }
            }

            intent.hasExtra("DEEP_LINK_EXTRA") -> {
                val deepLinkKey =
                    intent.getSerializableExtra(
                        "DEEP_LINK_EXTRA"
                    ) as DeepLinkHandler.DeepLinkKeys
                // Keys not listed leave the screen as it is; the bar is refreshed after any deep
                // link because most branches change the highlighted item.
                when (deepLinkKey) {
                    DeepLinkHandler.DeepLinkKeys.PROFILE -> this.navigateToProfile()
                    DeepLinkHandler.DeepLinkKeys.NEWS -> navigateToNews(isFromNotificationDeepLink = true)
                    DeepLinkHandler.DeepLinkKeys.MEDIA -> navigateToMedia()
                    DeepLinkHandler.DeepLinkKeys.SHOP -> navigateToShop(isFromNotificationDeepLink = true)
                    DeepLinkHandler.DeepLinkKeys.REWARDS -> navigateToRewards(null)
                    DeepLinkHandler.DeepLinkKeys.PASSPORT -> navigateToPassbook()
                    // Asks the view model to open the live event for the user's auth key, which
                    // may be null.
                    DeepLinkHandler.DeepLinkKeys.LIVE -> {
                        val userId = tikiUserPref.getTikiUser()?.authKey
                        mainViewModel.onOpenLiveEventFromDeepLink(
                            true,
                            userId
                        )
                    }

                    else -> { /* no operation required */
                    }
                }
                refreshNavigationBar()
            }

            // These literals equal EXTRA_MEDIA_MODEL and EXTRA_SHOULD_OPEN_LIVE_EVENT; both must
            // be present, and a parcel that cannot be read leaves the player closed.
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
        // measure(0, 0) passes an UNSPECIFIED measure spec with size 0, so measuredHeight becomes
        // the controls' natural height even while they are hidden.
        findViewById<View>(R.id.mediaPlayerControlsLayout).measure(
            0,
            0
        )
        // The player collapses above the mini controls and the navigation bar, so wait for layout
        findViewById<View>(R.id.navigationBarLayout).post {
            // The threshold is the mini controls' measured height plus the bar's height; for
            // example 64 px controls over a 56 px bar give 120 px. The non-null assertions throw
            // if either view is not found.
            val mediaPlayerView: MediaPlayerView = findViewById(R.id.mediaPlayerView)
            mediaPlayerView.setCollapseBottomThreshold(
                findViewById<View>(R.id.mediaPlayerControlsLayout)?.measuredHeight!!
                        + findViewById<View>(R.id.navigationBarLayout)?.height!!
            )
        }
    }

    private fun setupMediaPlayerViewListeners() {
        val mediaPlayerView: MediaPlayerView = findViewById(R.id.mediaPlayerView)
        // After a collapse the mini controls become visible again, and the live chat hears about
        // it only while its fragment is not detached.
        val viewCollapsed: () -> Unit = {
            findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.VISIBLE
            if (liveChatController != null && liveChatFragment?.isDetached == false) {
                liveChatController?.onMediaCollapsed()
            }
        }

        // Closing tells the view model, marks the stream as ended in the live chat when one
        // exists, and rebuilds the notification as paused under a fixed title without starting the
        // foreground service.
        val viewClosed: () -> Unit = {
            mainViewModel.onMediaPlayerClosed()
            if (liveChatController != null && liveChatFragment != null) {
                liveChatFragment?.setStreamStatus(StreamStatus.EventEnded())
                liveChatController?.onMediaClosed()
            }
            updateNotification("TGS", false, false)
        }

        mediaPlayerView.setOnViewCollapsedListener(viewCollapsed)
        mediaPlayerView.setOnViewClosedListener(viewClosed)

        // Landscape locks the orientation and sets fullscreen; portrait locks back and clears the
        // flag. The chat controller is told before each change.
        mediaPlayerView.setOnChangeOrientationListener { isLandscape ->
            if (isLandscape) {
                if (liveChatController != null && liveChatFragment?.isDetached == false) {
                    liveChatController?.onEnterFullScreen()
                }
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            } else {
                if (liveChatController != null && liveChatFragment?.isDetached == false) {
                    liveChatController?.onExitFullScreen()
                }
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        mediaPlayerView.setOnCloseSoftKeyboardListener {
            hideKeyboard()
        }

        // Tapping the mini controls hides them and shows the full player again; the collapsed
        // listener above brings them back later.
        findViewById<View>(R.id.mediaPlayerControlsLayout).setOnClickListener {
            it.visibility = View.GONE
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).showView(false)
            if (liveChatController != null && liveChatFragment?.isDetached == false) {
                liveChatController?.onLiveChatExpanded()
            }
        }
    }

    /**
     * Non-live media restarts progress and the remaining-time label at zero and shows the timer; a
     * live event hides the timer and shows the live label instead.
     */
    private fun clearTimers() {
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
     * Run before setupPlaylistAdapter, so single media, which sets no new data, shows an empty
     * list rather than the previous playlist.
     */
    private fun clearPlaylistAdapterData() = playlistAdapter?.setData(emptyList())

    /**
     * The title is the first item's for a playlist and the media's own otherwise; a null title
     * leaves every view and the notification unchanged.
     */
    private fun setPlaylistTitle(isPlaylist: Boolean) {
        val playlistTitle =
            (if (isPlaylist) mediaModel.playlist?.get(0)?.title else mediaModel.title)
        currentMediaTitle = playlistTitle

        if (playlistTitle != null) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistName(
                playlistTitle
            )
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = playlistTitle
            // Before the service is bound, setupNotification sets the notification when it
            // connects, so only an already bound service is updated here.
            if (mediaPlayerViewModel.isServiceBound) {
                updateNotification(playlistTitle, isPlaying = true, shouldStartForegroundService = false)
            }
        }
    }

    private fun setPlaylistDate() {
        mediaModel.date?.let {
            // Shows weekday, day.month.year and 24-hour time; with no date the label is cleared to
            // an empty string.
            val formattedDate = getFormattedDate(it, "EEEE, dd.MM.yyyy - HH:mm")
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistDate(
                formattedDate
            )
        } ?: run {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistDate("")
        }
    }

    /**
     * New media is assumed to start playing, so both play buttons show pause until an isPlaying
     * update says otherwise.
     */
    private fun setupPlayerButton() {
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

    /**
     * A null playlist creates no adapter; a non-null one creates it once, and only a non-empty one
     * fills it.
     */
    private fun setupPlaylistAdapter() {
        mediaModel.playlist?.run {
            initPlaylistRecyclerViewIfNeeded()
            if (!this.isNullOrEmpty()) {
                playlistAdapter?.setData(this)
            }
        }
    }

    /**
     * The adapter's callback reads mediaModel and currentPlaylistPosition only when a row is
     * tapped, so one adapter keeps working for every later media item.
     */
    private fun initPlaylistRecyclerViewIfNeeded() {
        if (playlistAdapter != null) {
            return
        }

        // A tapped row becomes the current position and, like the mini skip buttons, updates
        // titles, notification, playback and surface, each only when its field is non-null.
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
                        it.url?.let { url ->
                            clearTimers()
                            mediaPlayerViewModel.playSpecific(url, currentPlaylistPosition)
                        }

                        it.isVideo?.let { isMediaVideo ->
                            mediaPlayerViewModel.setIsVideo(isMediaVideo)

                            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerSurfaceVisibility(
                                isMediaVideo
                            )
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

    /**
     * Non-live media shows both seek bars and sends their changes, with the fromUser flag, to the
     * view model. Live events hide them. Both bars count seconds; their maximum comes from the
     * duration and cast progress observers.
     */
    private fun setupMediaPlayerSeekBars() {
        if (!isLiveEventOngoing) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).showSeekBars()
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar).apply {
                visibility = View.VISIBLE
            }
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setSeekBarChangeListener { progress, fromUser ->
                mediaPlayerViewModel.onSeekBarProgressChanged(progress, fromUser)
            }
            findViewById<View>(R.id.mediaPlayerControlsLayout).findViewById<SeekBar>(R.id.mediaPlayerSeekBar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        mediaPlayerViewModel.onSeekBarProgressChanged(progress, fromUser)
                    }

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
     * A live event hides the skip buttons on both control sets; any other media shows them.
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

    /**
     * Called when the service connects, and the only caller that asks for the foreground service;
     * a null title skips the notification entirely.
     */
    private fun setupNotification() {
        val trackTitle = if (isPlaylist) {
            mediaModel.playlist?.get(0)?.title
        } else {
            mediaModel.title
        }
        if (trackTitle != null) {
            updateNotification(trackTitle, true, shouldStartForegroundService = true)
        }
    }

    /**
     * A new remote view is built on every call, using the live layout during a live event. An
     * empty title, which handleIsPlaying passes, leaves the new view's title field unset.
     */
    private fun updateNotification(
        currentMediaFileTitle: String,
        isPlaying: Boolean,
        shouldStartForegroundService: Boolean = false
    ) {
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
            if (currentMediaFileTitle != "") {
                setMediaFileTitle(currentMediaFileTitle)
            }
            if (isPlaying) {
                setStatus(resources.getString(R.string.now_playing))
            } else {
                setStatus(resources.getString(R.string.paused))
            }
            // Buttons are wired before the finished view is handed to the view model.
            setNotificationClickListeners(this, isPlaying)
            mediaPlayerViewModel.updateNotification(
                this,
                this@MainActivity,
                shouldStartForegroundService
            )
        }
    }

    private fun setNotificationClickListeners(
        notificationRemoteView: MediaPlayerNotificationRemoteView,
        isPlaying: Boolean
    ) {
        // Both states send the same play action with request code 201; only the icon differs,
        // pause while playing and play while paused.
        if (isPlaying) {
            notificationRemoteView.setPlayButtonResource(R.drawable.ic_pause_with_ripple)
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
        // Skip buttons get icons and intents only outside live events; the live layout receives
        // none.
        if (!isLiveEventOngoing) {
            notificationRemoteView.setSkipBwResource(R.drawable.ic_previous_with_ripple)
            notificationRemoteView.setSkipFwResource(R.drawable.ic_next_with_ripple)
            var currentMedia: CurrentMedia
            if (isPlaylist) {
                // For a playlist, next carries the following item and wraps to item 0 after the
                // last: with three items at position 2, 3 is above lastIndex 2, so item 0 is sent.
                val playlistModelLastIndex = mediaModel.playlist?.lastIndex ?: 0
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
                // Previous carries the item before and wraps to the last: at position 0 the index
                // -1 is out of range, so with three items item 2 is sent.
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
                // Single media: both skip intents carry the same CurrentMedia built from the
                // media's title and text.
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

    /**
     * Targets the player service class named by the view model; only previous and next intents
     * carry EXTRA_CURRENT_MEDIA. Each action has its own request code, and FLAG_UPDATE_CURRENT
     * replaces extras on a matching PendingIntent, so the latest CurrentMedia is the one sent.
     */
    private fun Context.createNotificationPendingIntent(
        action: String,
        requestCode: Int,
        currentMedia: CurrentMedia? = null
    ): PendingIntent {
        val serviceClassName = mediaPlayerViewModel.serviceClassName

        serviceClassName?.let {
            val intent = Intent(this, it)
            intent.action = action
            if ((action == "com.fenrera.mediaplayer.ACTION_PREVIOUS" ||
                    action == "com.fenrera.mediaplayer.ACTION_NEXT") && currentMedia != null
            ) {
                intent.putExtra("EXTRA_CURRENT_MEDIA", currentMedia)
            }
            return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Without a service class, fall back to an empty intent.
        return PendingIntent.getService(
            this,
            requestCode,
            Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Helpers
     */
    private fun handleMediaPlayerOpened(): Boolean? {
        // A visible player takes the back press: landscape resets to portrait first, otherwise the
        // player collapses. A hidden player gives false and a view that is not found gives null.
        val mediaPlayerView = findViewById<MediaPlayerView>(R.id.mediaPlayerView)
        return mediaPlayerView?.let {
            if (it.visibility == View.VISIBLE) {
                if (it.shouldResetToPortrait())
                    it.resetToPortrait()
                else
                    it.collapseView()
                true
            } else {
                false
            }
        }
    }

    private fun removeFirebaseDataListeners() {
        mainViewModel.onRemoveFirebaseListeners()
    }

    /**
     * Hidden buttons are made INVISIBLE rather than GONE, so the toolbar keeps its layout when
     * switching between modes.
     */
    private fun toggleToolbarButtons(toolbarType: ToolbarType) {
        when (toolbarType) {
            ToolbarType.MAIN -> {
                val viewVisibility = ViewVisibility.VISIBLE
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.settingsButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.chatButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.passbookButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.searchButton).visibility = viewVisibility.value()
                handleNewMessageIconVisibility(viewVisibility)

                val hiddenViewVisibility = ViewVisibility.INVISIBLE
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.shareButton).visibility = hiddenViewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.backButton).visibility = hiddenViewVisibility.value()
            }
            ToolbarType.DEFAULT -> {
                val viewVisibility = ViewVisibility.INVISIBLE
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.settingsButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.chatButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.passbookButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.searchButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.shareButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.backButton).visibility = viewVisibility.value()
                handleNewMessageIconVisibility(viewVisibility)
            }
            ToolbarType.EVENT -> {
                val viewVisibility = ViewVisibility.VISIBLE
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.backButton).visibility = viewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.shareButton).visibility = viewVisibility.value()

                val hiddenViewVisibility = ViewVisibility.INVISIBLE
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.searchButton).visibility = hiddenViewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.settingsButton).visibility = hiddenViewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.chatButton).visibility = hiddenViewVisibility.value()
                findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.passbookButton).visibility = hiddenViewVisibility.value()
                handleNewMessageIconVisibility(hiddenViewVisibility)
            }
        }
    }

    /**
     * The dot shows only when VISIBLE is requested and at least one unconsumed message is stored;
     * otherwise it becomes GONE.
     */
    private fun handleNewMessageIconVisibility(visibility: ViewVisibility = ViewVisibility.VISIBLE) {
        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.newMessageImageView).visibility =
            if (visibility == ViewVisibility.VISIBLE &&
                unconsumedMessagesPref.unconsumedMessages > 0
            ) View.VISIBLE else View.GONE
    }

    /**
     * Always hides the token text view.
     */
    private fun handleShareFcmToken() {
        findViewById<View>(R.id.toolbarMain).findViewById<TextView>(R.id.shareFcmTokenTextView).visibility = View.GONE
    }

    /**
     * Every observer uses this activity as lifecycle owner; they are grouped as player, cast,
     * access, profile, live event, chat, billing and cache observers.
     */
    private fun setupLiveDataObservers() {
        observeMediaPlayerDurationLiveData()
        observeMediaPlayerIsPlayingLiveData()
        observeMediaPlayerOnMediaSkippedLiveData()
        observeMediaPlayerOnBufferingUpdateLiveData()
        observeMediaPlayerOnClearSurfaceViewLiveData()

        observeCastProgressLiveData()
        observeCastConnectedLiveData()

        observeInitialAccessLiveData()

        observeProfileLiveData()

        observeOngoingLiveEventLiveData()
        observeLiveEventInfoLiveData()

        observeHasAccessLiveVideoLiveData()

        observeShowWaitingMessageLiveData()

        observeLiveEventChatLiveData()
        observeLiveEventChatOnlyLiveData()

        observeLiveEventSkuDetailsLiveData()

        observeIsProfileSynchronizedLiveData()
        observeAreAlbumsSynchronizedLiveData()
        observeAreConcertsSynchronizedLiveData()
        observeAreStampsSynchronizedLiveData()
        observeAreRewardsSynchronizedLiveData()
        observeIsMerchSynchronizedLiveData()
    }

    /*
    Live data observers
     */
    private fun observeInitialAccessLiveData() {
        // With access the button shows the live icon and text and takes a wrap-content width;
        // without access it shows the ticket icon and the buy-ticket text.
        this.mainViewModel.initialAccessLiveVideoLiveData.observeNonNull(this) { hasAccess ->
            val liveFloatingButton =
                findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton)
            if (hasAccess) {
                liveFloatingButton.setIcon(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_play_live
                    )
                )
                liveFloatingButton.text = getString(R.string.live_now)

                // Update the layout to have a dynamic width
                val layoutParams = liveFloatingButton.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT
                findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton).layoutParams =
                    layoutParams
            } else {
                liveFloatingButton.setIcon(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.icon_ticket
                    )
                )
                liveFloatingButton.text = getString(R.string.live_now_buy_ticket)
            }
        }
    }

    private fun observeShowWaitingMessageLiveData() {
        // True shows a short toast and sets the button text back to the live text; false does
        // nothing.
        this.mainViewModel.showWaitingMessageLiveData.observeNonNull(this) {
            if (it) {
                Toast.makeText(
                    this,
                    "Your purchase may take a while." + "Please wait.",
                    Toast.LENGTH_SHORT
                ).show()

                val liveFloatingButton =
                    findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton)
                liveFloatingButton.text = getString(R.string.live_now)
            }
        }
    }

    private fun observeLiveEventChatLiveData() {
        // Built only on the first value; later values are ignored while both references are set.
        this.mainViewModel.liveEventChatLiveData.observeNonNull(this) {
            if (this.liveChatFragment == null && this.liveChatController == null) {
                this.liveChatFragment = LiveEventChatFragment.newInstance(it)
                // The controller is the same object as the fragment.
                this.liveChatController = this.liveChatFragment
            }
        }
    }

    private fun observeLiveEventChatOnlyLiveData() {
        // Opens the live chat screen only for a non-empty event name, passing that name and the
        // beta flag.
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
        // Duration arrives in milliseconds and the seek bars count seconds, so 185000 ms gives a
        // maximum of 185. Live events show the live label instead of a total time.
        mediaPlayerViewModel.mediaPlayerDurationLiveData.observeNonNull(this) { duration ->
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerTotalDuration(
                if (!isLiveEventOngoing)
                    duration.milliSecondsToTimer()
                else
                    getString(R.string.live)
            )

            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerSeekBarDuration(duration / 1000)

            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<SeekBar>(R.id.mediaPlayerSeekBar).max = duration / 1000

            // Each new duration restarts the progress ticker.
            setSeekBarProgress(duration)
        }
    }

    private fun setSeekBarProgress(duration: Int) {
        // The earlier schedule is cancelled before the new one is started, so repeated duration
        // values restart the ticker rather than adding another.
        SeekBarScheduler.cancelScheduler()
        val setSeekBarProgressRunnable = SetSeekBarProgressRunnable(this, duration)
        SeekBarScheduler.runSeek(
            {
                // The ticker runs on a background thread; the played time and the remaining time
                // of the current media are refreshed on the main thread.
                runOnUiThread(setSeekBarProgressRunnable)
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

    /**
     * Shared by the service callback and the LiveData observer. Stores the state that
     * handleMediaSkipped later reads, swaps both play icons, and rebuilds the notification with an
     * empty title.
     */
    private fun handleIsPlaying(isPlaying: Boolean) {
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
        updateNotification("", isPlaying)
    }

    private fun observeMediaPlayerOnMediaSkippedLiveData() {
        mediaPlayerViewModel.mediaPlayerOnMediaSkippedLiveData.observeNonNull(this) { position ->
            handleMediaSkipped(position)
        }
    }

    /**
     * In playlist mode the reported position indexes the list directly and its title becomes
     * current; single media resets the position to 0 and uses its own title. A null title leaves
     * views and notification unchanged.
     */
    private fun handleMediaSkipped(position: Int) {
        if (isPlaylist) {
            mediaModel.playlist?.let {
                currentPlaylistPosition = position

                currentMediaTitle = it[position].title
            }
        } else {
            currentPlaylistPosition = 0

            currentMediaTitle = mediaModel.title
        }

        currentMediaTitle?.let {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).setMediaPlayerPlaylistName(it)
            findViewById<View>(R.id.mediaPlayerControlsLayout)
                .findViewById<AppCompatTextView>(R.id.mediaPlayerMediaTitleTextView).text = it
            updateNotification(it, isPlaying)
        }
    }

    private fun observeMediaPlayerOnBufferingUpdateLiveData() {
        mediaPlayerViewModel.mediaPlayerOnBufferingUpdateLiveData.observeNonNull(this) {
            // The emitted value is used directly as a View visibility constant.
            findViewById<ProgressBar>(R.id.mediaPlayerBufferingProgressBar).visibility = it
        }
    }

    private fun observeMediaPlayerOnClearSurfaceViewLiveData() {
        mediaPlayerViewModel.mediaPlayerOnClearSurfaceViewLiveData.observeNonNull(this) {
            findViewById<MediaPlayerView>(R.id.mediaPlayerView).clearSurfaceView(it)
        }
    }

    private fun observeCastProgressLiveData() {
        // first is the position and second the duration, both in milliseconds. For 30000 of
        // 120000, both bars get maximum 120 and progress 30, and the label shows the remaining
        // 90000 ms.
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
        // Stores the flag and lets the player view switch its controls for casting.
        mediaPlayerViewModel.castConnectedLiveData.observeNonNull(this) { isCastConnected ->
            this.isCastConnected = isCastConnected

            findViewById<MediaPlayerView>(R.id.mediaPlayerView).handleCastConnected(isCastConnected)
        }
    }

    private fun observeProfileLiveData() {
        // A non-null unhandled value opens the profile only when the container is empty or already
        // holds a ContentFragment, so any other screen is left alone; the loading layout is hidden
        // in the same step.
        mainViewModel.profileLiveData.observeNonNull(this) {
            if (it.contentIfNotHandled != null) {
                val currentFragment =
                    supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                if (currentFragment == null || currentFragment is ContentFragment<*>) {
                    navigateToProfile()
                    findViewById<LoadingLayoutView?>(R.id.mainLoadingLayout)?.setVisibility(ViewVisibility.GONE)
                    refreshNavigationBar()
                }
            }
        }
    }

    private fun observeOngoingLiveEventLiveData() {
        // True shows the button directly through showLiveButton(false); false clears the live flag
        // and hides the button.
        mainViewModel.ongoingLiveEventLiveData.observeNonNull(this) {
            if (it) {
                showLiveButton(false)
            } else {
                isLiveEventOngoing = false
                hideLiveButton()
            }
        }
    }

    private fun observeLiveEventInfoLiveData() {
        // The chat fragment is added only when observeLiveEventChatLiveData has already built it
        // and it is not yet added; then the player opens in live mode and the live button is
        // hidden.
        mainViewModel.liveEventInfoLiveData.observeNonNull(this) {
            if (liveChatFragment != null && liveChatFragment?.isAdded != true) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.liveEventChatFragment, liveChatFragment!!)
                    .commit()
            }
            openMediaPlayer(it, true)
            hideLiveButton()
        }
    }

    private fun observeHasAccessLiveVideoLiveData() {
        // isLiveEventOngoing is set before the lambda runs, so anything it triggers already sees
        // the new value.
        val onHasAccessLiveVideo = ObserveHasAccessLiveVideoLiveDataLambda(this)
        mainViewModel.hasAccessLiveVideoLiveData.observeNonNull(this) { hasAccess ->
            isLiveEventOngoing = hasAccess
            onHasAccessLiveVideo(hasAccess)
        }
    }

    // Consumes the purchase so it can be bought again, then reports the payment for the stored user.
    fun handlePurchase(purchase: Purchase) {
        // Consuming needs only the purchase token.
        val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // Only an OK result reports the payment; any other response code is dropped. The user id
        // is sent as text, and with no stored user nothing is reported.
        val listener = ConsumeResponseListener { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                val tikiUser = tikiUserPref.getTikiUser()
                tikiUser?.let {
                    val userId = it.id.toString()
                    val authKey = it.authKey
                    mainViewModel.onPaymentDone(userId, authKey)
                }
            }
        }
        // consumeAsync returns at once; the listener runs later with the result.
        billingClientOneTimePurchase.consumeAsync(consumeParams, listener)
    }

    // Looks up the in-app product for the given price tier on the IO dispatcher.
    suspend fun queryOneTimeProducts(priceTier: String) {
        // Queries a one-item list holding priceTier as an in-app product.
        val skuList = ArrayList<String>()
        skuList.add(priceTier)
        var params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // The async query returns at once; onExchangeTokenReceived receives the details only on an
        // OK result with a non-null list.
        withContext(Dispatchers.IO) {
            billingClientOneTimePurchase.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                val clientResponseCode = billingResult.responseCode
                if (clientResponseCode == BillingClient.BillingResponseCode.OK) {
                    skuDetailsList?.let {
                        mainViewModel.onExchangeTokenReceived(it)
                    }
                }
            }
        }
    }

    private fun observeIsProfileSynchronizedLiveData() {
        // Each sync observer below follows the same rule: true refreshes the matching cache in the
        // view model, false does nothing.
        mainViewModel.isProfileSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshProfileCache()
            }
        }
    }

    private fun observeAreAlbumsSynchronizedLiveData() {
        mainViewModel.areAlbumsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshAlbumsCache()
            }
        }
    }

    private fun observeAreConcertsSynchronizedLiveData() {
        mainViewModel.areConcertsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshConcertsCache()
            }
        }
    }

    private fun observeAreStampsSynchronizedLiveData() {
        mainViewModel.areStampsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshStampsCache()
            }
        }
    }

    private fun observeAreRewardsSynchronizedLiveData() {
        mainViewModel.areRewardsSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshRewardsCache()
            }
        }
    }

    private fun observeIsMerchSynchronizedLiveData() {
        mainViewModel.isMerchSynchronizedLiveData().observeNonNull(this) { isSynchronized ->
            if (isSynchronized) {
                mainViewModel.onRefreshMerchCache()
            }
        }
    }

    /**
     * A bought live event ticket is consumed, which acknowledges it, and the payment is reported.
     */
    internal fun acknowledgePurchase(purchase: Purchase) = handlePurchase(purchase)

    /**
     * A purchase is pending: the waiting message shows, and no new purchase starts meanwhile.
     */
    internal fun navigateToWaitingMessageScreen() = mainViewModel.onPurchasePending()

    /**
     * The live event ticket is already owned: each bought ticket still owned is handled as a new
     * purchase.
     */
    internal fun queryPurchases() {
        // Pending and other non-purchased states are skipped; each purchased item goes through
        // handlePurchase, which consumes it and reports the payment.
        billingClientOneTimePurchase.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            ?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            ?.forEach { acknowledgePurchase(it) }
    }

    /**
     * Looks up the live event product; its purchase flow starts once its details arrive.
     */
    internal fun queryLiveEventSkuDetails(sku: String) {
        // lifecycleScope ties the query to this activity and cancels it when the activity is
        // destroyed.
        lifecycleScope.launch {
            queryOneTimeProducts(sku)
        }
    }

    private fun observeLiveEventSkuDetailsLiveData() {
        // Each SkuDetails value that contentIfNotHandled gives starts the billing flow; a null
        // result starts nothing.
        mainViewModel.liveEventSkuDetailsLiveData.observeNonNull(this) { event ->
            event.contentIfNotHandled?.let { skuDetails ->
                billingClientOneTimePurchase.launchBillingFlow(
                    this,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                )
            }
        }
    }
}
