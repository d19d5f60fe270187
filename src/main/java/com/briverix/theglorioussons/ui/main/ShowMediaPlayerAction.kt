/*
 * Shows the media player UI. It collapses live chat if its fragment is attached, pads the bottom
 * of the fragment container by the controls' height, makes the controls visible and shows the
 * navigation bar.
 */
package com.briverix.theglorioussons.ui.main

import android.view.View
import android.widget.FrameLayout
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerView

internal class ShowMediaPlayerAction(
    private val mediaPlayerView: MediaPlayerView,
    private val activity: MainActivity
) :
    () -> Unit {
    override fun invoke() {
        activity.liveChatController?.apply {
            // The comparison with false also skips the collapse when there is no live chat
            // fragment.
            if (activity.liveChatFragment?.isDetached == false) {
                onLiveChatCollapsed()
            }
        }
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout)?.run {
            activity.findViewById<View>(R.id.mediaPlayerControlsLayout)
                ?.post {
                    activity.findViewById<FrameLayout>(R.id.fragmentContainer)
                        .setPadding(
                            0,
                            0,
                            0,
                            activity.findViewById<View>(R.id.mediaPlayerControlsLayout).height
                        )
                }
        }

        mediaPlayerView.invalidate()
        activity.findViewById<View>(R.id.mediaPlayerControlsLayout).visibility = View.VISIBLE
        activity.showNavigationBar()
    }
}
