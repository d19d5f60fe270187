/*
 * Shows another user's public profile, identified by the profile id passed in the start intent. In
 * onCreate the activity shows a loading layout and hands the id to the view model. It then embeds
 * a ContentFragment and registers Firebase sync listeners, which onDestroy removes. Each category
 * tap opens ContentDetailsActivity for that category and profile with a shared-element transition.
 * Whenever the view model flags a category as synchronized, the activity asks it to refresh that
 * category's cache. When opened from search, a toolbar button starts a conversation: a joined
 * channel opens ChatActivity and closes this screen, while a failure only hides the loading
 * layout.
 */
package com.briverix.theglorioussons.ui.publicprofile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.Category
import com.briverix.theglorioussons.ui.base.BaseViewModelActivity
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.briverix.theglorioussons.ui.detail.ContentDetailsActivity
import com.briverix.theglorioussons.ui.main.ContentNavigator
import com.briverix.theglorioussons.ui.main.collection.ContentFragment
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.observeNonNull
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.activity_public_profile.*

class PublicProfileActivity : BaseViewModelActivity<PublicProfileViewModel>(
    PublicProfileViewModel::class), PublicProfileActivityController.View, ContentNavigator {

    // Set only when the intent carries the id; otherwise it stays null and is passed as null to
    // every details intent.
    private var profileId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_profile)

        // Shown before anything loads; the code here hides it only on the chat paths.
        setLoadingLayoutVisibility(ViewVisibility.VISIBLE)
        init()
        setFirebaseDataListeners()
        setOnBackIconClickListener()
        observeProfileUsernameLiveData()
        observeAreAlbumsSynchronizedLiveData()
        observeAreConcertsSynchronizedLiveData()
        observeAreStampsSynchronizedLiveData()
        observeIsMerchSynchronizedLiveData()

        //Channel
        observeOnChannelJoinedLiveData()
        observeOnChannelJoiningFailureLiveData()
    }

    // Finishes directly instead of running the default back handling.
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the listeners registered in onCreate, so they do not outlive the activity.
        viewModel.onRemoveFirebaseSyncListeners()
    }

    override fun setToolbarTitle(name: String) {
        publicProfileToolbar.apply {
            findViewById<TextView>(R.id.toolbarTitle).text = name
        }
    }

    override fun setOnBackIconClickListener() {
        publicProfileToolbar.findViewById<ImageView>(R.id.toolbarIcon).setOnClickListener { finish() }
    }

    override fun navigateToAlbums(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.ALBUMS, profileId),
            getTransitionOptions(view))
    }

    override fun navigateToConcerts(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.CONCERTS, profileId),
            getTransitionOptions(view))
    }

    override fun navigateToMemorabilia(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.MEMORABILIA, profileId),
            getTransitionOptions(view))
    }

    override fun navigateToStamps(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.STAMPS, profileId),
            getTransitionOptions(view))
    }

    // The view is nullable here; with no view there is nothing to animate from, so nothing starts.
    override fun navigateToRewards(view: View?) {
        view ?: return
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.REWARDS, profileId),
            getTransitionOptions(view))
    }

    // A public profile cannot be edited, so this does nothing.
    override fun navigateToEditProfile(view: View?) {
        // N/A
    }

    override fun navigateToMerch(view: View) {
        startActivity(
            ContentDetailsActivity.getStartIntent(this, Category.MERCH, profileId),
            getTransitionOptions(view))
    }

    private fun getTransitionOptions(view: View): Bundle? {
        // The tapped view must contain a categoryRoot child, whose transitionName links it to the
        // matching shared element in the started activity.
        val categoryRoot: View = view.findViewById(R.id.categoryRoot)
        return ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            categoryRoot,
            categoryRoot.transitionName
        ).toBundle()
    }

    private fun init() {
        // Without the id extra, the view model is not initialized and no content fragment is
        // added.
        intent.getStringExtra(EXTRA_PUBLIC_PROFILE_ID)?.let {
            profileId = it
            viewModel.onInit(it)
            initLayout()
        }

        if (intent.getBooleanExtra(EXTRA_NAVIGATED_FROM_SEARCH, false)) {
            publicProfileToolbar.apply {
                val toolbarButton = findViewById<ImageView>(R.id.toolbarButton)
                toolbarButton.setImageResource(R.drawable.ic_new_chat_with_ripple)
                toolbarButton.visibility = View.VISIBLE
                toolbarButton.setOnClickListener {
                    // The loading layout stays up until the joined or failure observer below
                    // reacts.
                    setLoadingLayoutVisibility(ViewVisibility.VISIBLE)
                    viewModel.onStartConversation()
                }
            }
        } else {
            publicProfileToolbar.apply {
                // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout does
                // not shift.
                findViewById<ImageView>(R.id.toolbarButton).visibility = View.INVISIBLE
            }
        }
    }

    private fun setFirebaseDataListeners() {
        viewModel.onSetFirebaseSyncListeners()
    }

    private fun initLayout() {
        // Not added to the back stack, so it stays as the container's base content.
        switchFragment(
            ContentFragment.newInstance(0, PublicProfileViewModel::class),
            R.id.publicProfileFragmentContainer,
            addToBackStack = false)
    }

    fun setLoadingLayoutVisibility(visibility: ViewVisibility) {
        publicProfileLoadingLayout.visibility = visibility.value()
    }

    private fun observeProfileUsernameLiveData() {
        observeNonNull(viewModel.profileUsernameLiveData, this, {
            // The toolbar title changes only when contentIfNotHandled yields a name.
            it.contentIfNotHandled?.let { name ->
                publicProfileToolbar.apply {
                    findViewById<TextView>(R.id.toolbarTitle).text = name
                }
            }
        })
    }

    private fun observeAreAlbumsSynchronizedLiveData() {
        // Only a true flag triggers a refresh; false leaves the cache untouched.
        observeNonNull(viewModel.areAlbumsSynchronizedLiveData(), this, {
            if (it) {
                viewModel.onRefreshAlbumsCache()
            }
        })
    }

    private fun observeAreConcertsSynchronizedLiveData() {
        observeNonNull(viewModel.areConcertsSynchronizedLiveData(), this, {
            if (it) {
                viewModel.onRefreshConcertsCache()
            }
        })
    }

    private fun observeAreStampsSynchronizedLiveData() {
        observeNonNull(viewModel.areStampsSynchronizedLiveData(), this, {
            if (it) {
                viewModel.onRefreshStampsCache()
            }
        })
    }

    private fun observeIsMerchSynchronizedLiveData() {
        observeNonNull(viewModel.isMerchSynchronizedLiveData(), this, {
            if (it) {
                viewModel.onRefreshMerchCache()
            }
        })
    }

    private fun observeOnChannelJoinedLiveData() {
        observeNonNull(viewModel.onChannelJoinedLiveData, this, {
            it.contentIfNotHandled?.let { channel ->
                if (channel.status == Channel.ChannelStatus.JOINED) {
                    ChatActivity.newInstance(this, channel)
                    setLoadingLayoutVisibility(ViewVisibility.GONE)
                    // Finishing means Back from the chat does not return to this profile.
                    finish()
                }
            }
        })
    }

    private fun observeOnChannelJoiningFailureLiveData() {
        observeNonNull(viewModel.onChannelJoiningFailureLiveData, this, {
            // Any emitted value counts as a failure and removes the loading layout so the screen
            // can be used again.
            setLoadingLayoutVisibility(ViewVisibility.GONE)
        })
    }

    companion object {
        private const val EXTRA_PUBLIC_PROFILE_ID = "com.briverix.EXTRA_PUBLIC_PROFILE_ID"
        private const val EXTRA_NAVIGATED_FROM_SEARCH = "com.briverix.EXTRA_NAVIGATED_FROM_SEARCH"

        /**
         * isFromSearch defaults to false, and then the toolbar chat button is hidden.
         */
        fun getStartIntent(activity: Activity, userId: String, isFromSearch: Boolean = false): Intent {
            val intent = Intent(activity, PublicProfileActivity::class.java)
            intent.run {
                putExtra(EXTRA_PUBLIC_PROFILE_ID, userId)
                putExtra(EXTRA_NAVIGATED_FROM_SEARCH, isFromSearch)
            }
            return intent
        }
    }
}
