package com.briverix.theglorioussons.ui.main

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.ui.base.MediaPlayerBaseActivity
import com.briverix.theglorioussons.ui.main.live.LiveEventChatController
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.util.ViewVisibility
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.ui.RelativeLayoutThatDetectsSoftKeyboard
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.fenrera.mediaplayer.data.CurrentMedia

class MainActivity : MediaPlayerBaseActivity<MainViewModel, MediaPlayerViewModel>(),
    MainActivityController.View,
    MainActivityController.Navigation,
    ContentNavigator,
    RelativeLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    /**
     * Set together with liveChatController and refers to the same instance.
     */
    private var liveChatFragment: LiveEventChatFragment? = null
    private var liveChatController: LiveEventChatController? = null

    /**
     * Selects which toolbar buttons toggleToolbarButtons shows.
     */
    enum class ToolbarType {
        DEFAULT,
        MAIN,
        EVENT
    }

    companion object {
        /**
         * Keys carry the full class name so they cannot collide with extras from other components.
         */
        private const val EXTRA_MEDIA_MODEL: String =
            "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_MEDIA_MODEL"
        private const val EXTRA_SHOULD_OPEN_LIVE_EVENT: String =
            "com.briverix.theglorioussons.ui.main.MainActivity.EXTRA_SHOULD_OPEN_LIVE_EVENT"

        fun getStartIntent(
            activity: Activity,
            mediaModel: MediaModel,
            shouldOpenLiveEvent: Boolean
        ): Intent {
            val intent = Intent(activity, MainActivity::class.java)
            // This putExtra overload only compiles because MediaModel is Parcelable or
            // Serializable.
            intent.putExtra(EXTRA_MEDIA_MODEL, mediaModel)
            intent.putExtra(EXTRA_SHOULD_OPEN_LIVE_EVENT, shouldOpenLiveEvent)
            return intent
        }
    }

    private fun Context.createNotificationPendingIntent(
        action: String,
        requestCode: Int,
        currentMedia: CurrentMedia?
    ): PendingIntent {
        val serviceClassName = mediaPlayerViewModel.serviceClassName

        serviceClassName?.let {
            val intent = Intent(this, it)
            intent.action = action
            // Only the previous and next actions carry the current media, and only when it is
            // non-null. Other actions are sent with no extra.
            if ((action == "com.fenrera.mediaplayer.ACTION_PREVIOUS" ||
                    action == "com.fenrera.mediaplayer.ACTION_NEXT") && currentMedia != null
            ) {
                intent.putExtra("EXTRA_CURRENT_MEDIA", currentMedia)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent already held by
            // the system. Without it, an older notification action could keep stale
            // EXTRA_CURRENT_MEDIA. Callers must pass a distinct requestCode per action, because
            // intents differing only in extras are treated as the same PendingIntent.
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
        val mediaPlayerView = findViewById<MediaPlayerView>(R.id.mediaPlayerView)
        // Returns null if the view is not in the layout, true if a visible player was rotated back
        // to portrait or collapsed, and false if it is hidden.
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
     * Every branch sets all six toolbar buttons, so no button keeps its state from the previous
     * type. Hidden buttons use INVISIBLE, which keeps their layout space.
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
                // EVENT passes INVISIBLE here, so the badge is always hidden in this mode.
                handleNewMessageIconVisibility(hiddenViewVisibility)
            }
        }
    }

    /**
     * The badge is shown only when the requested state is VISIBLE and the unconsumed count is
     * above zero. For example, VISIBLE with a count of 0 gives GONE. Unlike the buttons, it
     * collapses with GONE.
     */
    private fun handleNewMessageIconVisibility(visibility: ViewVisibility = ViewVisibility.VISIBLE) {
        findViewById<View>(R.id.toolbarMain).findViewById<ImageView>(R.id.newMessageImageView).visibility =
            if (visibility == ViewVisibility.VISIBLE &&
                unconsumedMessagesPref.unconsumedMessages > 0
            ) View.VISIBLE else View.GONE
    }

    private fun handleShareFcmToken() {
        // Hides the token view on every call, whatever its previous state.
        findViewById<View>(R.id.toolbarMain).findViewById<TextView>(R.id.shareFcmTokenTextView).visibility = View.GONE
    }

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
                // Reassigning layoutParams makes the view request a new layout. Mutating the
                // object alone would not re-measure the button.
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
        this.mainViewModel.showWaitingMessageLiveData.observeNonNull(this) {
            if (it) {
                Toast.makeText(
                    this,
                    "Your purchase may take a while." + "Please wait.",
                    Toast.LENGTH_SHORT
                ).show()

                val liveFloatingButton =
                    findViewById<ExtendedFloatingActionButton>(R.id.liveFloatingButton)
                // While a purchase is pending, the button shows the live label before access is
                // confirmed.
                liveFloatingButton.text = getString(R.string.live_now)
            }
        }
    }

    private fun observeLiveEventChatLiveData() {
        this.mainViewModel.liveEventChatLiveData.observeNonNull(this) {
            // The fragment is created only once, from the first non-null emission. Later emissions
            // are ignored while both fields are set.
            if (this.liveChatFragment == null && this.liveChatController == null) {
                this.liveChatFragment = LiveEventChatFragment.newInstance(it)
                // The controller is the same object as the fragment. This cast throws
                // ClassCastException if the fragment does not implement LiveEventChatController.
                this.liveChatController = this.liveChatFragment as LiveEventChatController?
            }
        }
    }

}
