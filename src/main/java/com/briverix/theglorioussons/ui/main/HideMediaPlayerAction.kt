/*
 * Tears down the media player UI in one call. It closes live chat if its fragment is attached,
 * clears player state in the view model, removes the live chat fragment, resets the container
 * padding, hides the controls, and restores the navigation bar and live button. It is the
 * counterpart of ShowMediaPlayerAction, undoing the padding and visibility that class sets.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.FrameLayout
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView

internal class HideMediaPlayerAction(
    private val mediaPlayerView: MediaPlayerView,
    private val activity: MainActivity
) :
    () -> Unit {
    override fun invoke() {
        activity.liveChatController?.apply {
            // The comparison with false also skips the close when there is no live chat fragment.
            if (activity.liveChatFragment?.isDetached == false) {
                onCloseLiveChat()
            }
        }
        activity.mediaPlayerViewModel.onDestroy()
        activity.supportFragmentManager
            .findFragmentById(R.id.liveEventChatFragment)
            ?.run {
                this@HideMediaPlayerAction.activity.supportFragmentManager.beginTransaction().remove(this).commit()
            }

        activity.findViewById<View>(R.id.mediaPlayerControlsLayout)?.run {
            activity.findViewById<View>(R.id.mediaPlayerControlsLayout)
                ?.post {
                    activity.findViewById<FrameLayout>(R.id.fragmentContainer).setPadding(0, 0, 0, 0)
                }
        }
        mediaPlayerView.invalidate()
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.GONE
        activity.showNavigationBar()
        activity.showLiveButton(true)
    }
}
