package com.briverix.theglorioussons.ui.main

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.event.EventsFragment
import com.briverix.theglorioussons.ui.main.event.detail.EventDetailsFragment
import com.briverix.theglorioussons.ui.main.media.MediaFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.main.news.NewsFragment
import com.briverix.theglorioussons.ui.main.shop.ShopFragment
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class MainActivity : MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(),
    MainActivityController.View,
    MainActivityController.Navigation, ContentNavigator,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    /**
     * Starts at 0, which matches no navigation item id, so no item is highlighted until a navigate
     * call sets it.
     */
    private var highlightedNavigationBarItemId: Int = 0

    private var isPlaylist: Boolean = false

    private var mediaModel: MediaModel? = null

    private lateinit var navigationBarViews: ArrayList<ViewGroup>

    override fun hideNavigationBar(onAnimationEnd: () -> Unit) {
        findViewById<ViewGroup>(R.id.navigationBarLayout).apply {
            animateTranslationY(endAction = onAnimationEnd)
        }
    }

    override fun showMediaPlayer() {
        // Only acts while the player service is bound, so the controls never show without a
        // service behind them.
        if (getMediaPlayerViewModel().isServiceBound()) {
            findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.VISIBLE
            // The bottom padding equals the controls' height so the fragment content is not drawn
            // underneath them.
            findViewById<FrameLayout>(R.id.fragmentContainer).setPadding(
                0,
                0,
                0,
                findViewById<View>(R.id.mediaPlayerControlsLayout).height
            )
            findViewById<FrameLayout>(R.id.fragmentContainer).invalidate()
        }
    }

    override fun hideMediaPlayer() {
        if (getMediaPlayerViewModel().isServiceBound()) {
            findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.GONE
            // Removes the padding added in showMediaPlayer() now that the controls are gone.
            findViewById<FrameLayout>(R.id.fragmentContainer).setPadding(0, 0, 0, 0)
            findViewById<FrameLayout>(R.id.fragmentContainer).invalidate()
        }
    }

    override fun refreshNavigationBar() {
        // Every item's icon and label are recoloured on each call, so the item whose id equals
        // highlightedNavigationBarItemId gets the selected colour and all others are reset.
        navigationBarViews.forEach { navigationItem ->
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

    override fun showLiveButton(shouldCheckIfLiveIsOngoing: Boolean) {
        if (!shouldCheckIfLiveIsOngoing)
            findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton).visibility =
                View.VISIBLE
        else {
            // Without a non-empty auth key, no live check is made and the button keeps its current
            // visibility.
            getTikiUserPref().getTikiUser()?.authKey.let { authKey ->
                if (isNotNullNorEmpty(authKey))
                    getMainViewModel().checkIfLiveEventIsOngoing(authKey = authKey!!)
            }
        }
    }

    override fun hideLiveButton() {
        // INVISIBLE keeps the button's layout space, unlike GONE.
        findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton).visibility =
            View.INVISIBLE
    }

    override fun navigateToEditProfile(view: View?) {
        // With no source view there is nothing to share, so the screen opens without a scene
        // transition.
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

    override fun navigateToChat(channelSid: String) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("C_SID", channelSid)
        )
    }

    override fun navigateToProfile() {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemProfile).id

        // Posting defers the fragment switch to a later main-thread pass instead of running it
        // inside this call.
        findViewById<View>(R.id.navigationBarLayout).post {
            switchFragment(ContentFragment::class.java.name, ContentFragment::class.java)
        }
    }

    override fun navigateToNews(isFromNotificationDeepLink: Boolean) {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemNews).id

        // A deep link may arrive before the fragment container holds anything, so the switch is
        // posted and made unconditionally instead of depending on the current fragment.
        if (isFromNotificationDeepLink) {
            findViewById<View>(R.id.navigationBarLayout).post {
                switchFragment(NewsFragment::class.java.name, NewsFragment::class.java)
            }

            return
        }

        // If the container holds no fragment yet, nothing is switched. If News is already shown,
        // it is refreshed through onResume() rather than replaced.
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

    override fun navigateToShop(isFromNotificationDeepLink: Boolean) {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemShop).id

        if (isFromNotificationDeepLink) {
            findViewById<View>(R.id.navigationBarLayout).post {
                switchFragment(ShopFragment::class.java.name, ShopFragment::class.java)
            }

            return
        }

        // If the container holds no fragment yet, nothing is switched. If Shop is already shown,
        // it is refreshed through onResume() rather than replaced.
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            ?.let { fragment: Fragment ->
                if (fragment is ShopFragment) fragment.onResume() else {
                    switchFragment(ShopFragment::class.java.name, ShopFragment::class.java)
                }
            }
    }

    override fun navigateToEvents() {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemEvents).id

        // The toolbar and fragment change only after the navigation bar has been shown.
        showNavigationBar {
            showDefaultToolbar()

            switchFragment(EventsFragment::class.java.name, EventsFragment::class.java)
        }
    }

    override fun navigateToEventsWithMediaPlayer(mediaModel: MediaModel) {
        highlightedNavigationBarItemId =
            findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemEvents).id

        showNavigationBar {
            showDefaultToolbar()

            switchFragment(EventsFragment::class.java.name, EventsFragment::class.java)

            // The player opens after the Events fragment switch and is told this is not a live
            // event.
            openMediaPlayer(mediaModel, false)
        }
    }

    override fun navigateToEventDetails(eventModel: EventModel) {
        // The details fragment is shown only once the navigation bar has finished hiding.
        hideNavigationBar {
            showEventDetailsToolbar()

            switchFragment(
                EventDetailsFragment::class.java.name,
                EventDetailsFragment::class.java,
                eventModel
            )
        }
    }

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

    private fun getTransitionOptions(view: View): Bundle {
        // The passed view must contain a categoryRoot child. Its transitionName is the
        // shared-element name the started activity has to match.
        val container: View = view.findViewById(R.id.categoryRoot)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            container,
            container.transitionName
        )
        return options.toBundle()
    }

    override fun openMediaPlayer(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean) {
        handleOpenLiveEvent(shouldOpenLiveEvent)

        // Stored before setup so the later steps bind against this model.
        this.mediaModel = mediaModel

        // return@let only leaves this lambda, so a playlist skips handleMedia() but the title,
        // timer reset and player setup below still run for both cases.
        mediaModel.playlist.let {
            if (!it.isNullOrEmpty()) {
                handlePlaylist(it)

                return@let
            }

            handleMedia()
        }

        findViewById<TextView>(R.id.mediaPlayerDetailsTitleTextView).text = mediaModel.title

        // Timers and old playlist rows are cleared first so nothing from the previous media is
        // still running or listed when the new data is bound.
        clearTimers()

        // prepare for player new data binding
        clearPlaylistAdapterData()
        // isPlaylist is read here, after handlePlaylist()/handleMedia() have run.
        setPlaylistTitle(isPlaylist)
        setPlaylistDate()
        setupPlayerButton()
        setupPlaylistAdapter()
        setupMediaPlayerSeekBars()
        hideSkipButtonsIfNeeded()
        setMediaPlayerData()
        findViewById<MediaPlayerView>(R.id.mediaPlayerView).showView(false)
    }
}
