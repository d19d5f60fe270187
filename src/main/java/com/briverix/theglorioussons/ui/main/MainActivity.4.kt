package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.remote.response.EventModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.ui.main.event.EventsFragment
import com.briverix.theglorioussons.ui.main.event.detail.EventDetailsFragment
import com.briverix.theglorioussons.ui.main.media.MediaFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.main.news.NewsFragment
import com.briverix.theglorioussons.ui.main.shop.ShopFragment
import com.briverix.theglorioussons.ui.search.SearchActivity
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard

class MainActivity : MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(), MainActivityController.View,
    MainActivityController.Navigation, ContentNavigator, RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    companion object {
        /**
         * Keys are prefixed with the class name so they do not clash with extras from other
         * screens.
         */
        private val EXTRA_MEDIA_MODEL by lazy { "${MainActivity::class.java.name}.EXTRA_MEDIA_MODEL" }
        private val EXTRA_SHOULD_OPEN_LIVE_EVENT by lazy { "${MainActivity::class.java.name}.EXTRA_SHOULD_OPEN_LIVE_EVENT" }

        fun getStartIntent(activity: Activity, mediaModel: MediaModel, shouldOpenLiveEvent: Boolean): Intent {
            val intent = Intent(activity, MainActivity::class.java)
            intent.putExtra(EXTRA_MEDIA_MODEL, mediaModel)
            intent.putExtra(EXTRA_SHOULD_OPEN_LIVE_EVENT, shouldOpenLiveEvent)
            return intent
        }
    }

    private val fragmentsMap = hashMapOf<String, Fragment>()
    private var navigationBarViews = null as ArrayList<ViewGroup>?

    private var shouldSwitchFragment = false

    private fun setupChatButtonClickListener() {
        // This is declared as a local extension so it is only visible inside this setup method.
        fun Activity.launchChatActivity() {
            startActivity(Intent(this, ChatActivity::class.java))
        }

        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.chatButton).setOnClickListener {
            launchChatActivity()
        }
    }

    private fun setupSearchButtonClickListener() {
        fun Activity.launchSearch() {
            val searchTransitionView = findViewById<View>(R.id.toolbarMain).findViewById<View>(R.id.searchTransitionView)
            // If the view has no transition name, search is not launched at all.
            ViewCompat.getTransitionName(findViewById<View>(R.id.toolbarMain).findViewById<View>(R.id.searchTransitionView))?.let {
                val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, searchTransitionView, it)
                SearchActivity.startActivityForResult(this, compat)
            }
        }

        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.searchButton).setOnClickListener {
            launchSearch()
        }
    }

    private fun setupBackButtonClickListener() {
        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupProfileClickListener() {
        findViewById<View>(R.id.navigationBarLayout).findViewById<LinearLayout>(R.id.navigationItemProfile).setOnClickListener {
            // Profile is the only tab that shows the main toolbar; the others show the default
            // one. The bar is refreshed last so it reflects the new selection.
            showMainToolbar()
            navigateToProfile()
            refreshNavigationBar()
        }
    }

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

    private fun setupFirebaseDataListeners() {
        fun showError() {
            val errorMessage = getString(R.string.api_error_unknown)
            Log.d(MainActivity::class.java.simpleName, errorMessage)
        }

        with(mainViewModel) {
            // Every listener failure is only written to the debug log and shows nothing to the
            // user.
            setStampsListener     { showError() }
            setRewardsListener    { showError() }
            setConcertsListener   { showError() }
            setAlbumsListener     { showError() }
            setMerchListener      { showError() }
            setMediaListener      { showError() }
            setProfileListener    { showError() }
        }

        // A missing or empty auth key skips the live event listener and hides the live button
        // instead.
        val liveEventApiKey = tikiUserPref.getTikiUser()?.authKey

        if (liveEventApiKey.isNotNullNorEmpty()) {
            // The !! cannot fail, because the check above has already ruled out null.
            mainViewModel.setLiveEventListener(liveEventApiKey!!)
        } else {
            hideLiveButton()
        }
    }

    private fun setupNavigationBarViews() {
        // The list keeps this fixed order of the five navigation items.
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

    private fun<T> switchFragment(fragmentId: String, clazz: Class<T>, eventModel: EventModel? = null) {
        fun getFragmentOrCreateNew(): Fragment? {
            // A fragment already cached under fragmentId is reused as is, so clazz and eventModel
            // only matter the first time that id is seen.
            return fragmentsMap[fragmentId] ?: run {
                val navigationBarLayout = findViewById<View>(R.id.navigationBarLayout)
                // The bar's measured height is passed so content can leave room for it; before the
                // first layout pass this height is still 0.
                navigationBarLayout.height.let { bottomActionBarSize ->
                    when(clazz) {
                        ContentFragment::class.java -> {
                            ContentFragment.newInstance(bottomActionBarSize, cls = MainViewModel::class)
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
                            // eventModel may be null here, because it defaults to null for every
                            // caller that does not pass one.
                            EventDetailsFragment.newInstance(eventModel)
                        }

                        else -> {
                            // An unsupported class yields no fragment, so nothing is switched, but
                            // setToolbarTitle has already run by then.
                            null
                        }
                    }
                }
            }
        }

        // The title is set before the fragment lookup, so it changes even when the fragment comes
        // from the cache.
        setToolbarTitle(clazz)
        getFragmentOrCreateNew()?.let { fragment ->
            switchFragment(fragment, com.briverix.justinnozuka.R.id.fragmentContainer, true, fragmentId, shouldSwitchFragment)
        }
    }

    /**
     * Returns null for a class it does not know, and the title is then left as it was.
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

            // Event details reuses the events title rather than having its own.
            EventDetailsFragment::class.java -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.events)
            }

            else -> {
                null
            }
        }
    }
}
