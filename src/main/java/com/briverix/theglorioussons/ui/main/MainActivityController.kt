/*
 * Sets out the main screen's contract in two nested interfaces. Navigation moves between sections,
 * event details, chat and the player. View controls the toolbars, the live button, the media
 * player and the navigation bar. Both deep-link flags default to false.
 */
package com.briverix.theglorioussons.ui.main

import com.briverix.theglorioussons.data.model.MediaModel
import com.briverix.theglorioussons.data.remote.response.EventModel

interface MainActivityController {

    interface Navigation {
        fun navigateToMedia()
        fun navigateToPassbook()
        fun navigateToNews(isFromNotificationDeepLink: Boolean = false)
        fun navigateToShop(isFromNotificationDeepLink: Boolean = false)
        fun navigateToProfile()
        fun navigateToEvents()
        fun navigateToEventDetails(eventModel: EventModel)
        fun navigateToEventsWithMediaPlayer(mediaModel: MediaModel)
        fun navigateToChat(channelSid: String)
        /**
         * This has the same signature as ContentController.openMediaPlayer, so a class that
         * implements both interfaces satisfies both with one method.
         */
        fun openMediaPlayer(mediaModel: MediaModel, shouldOpenLiveEvent: Boolean)
    }

    interface View {
        fun hideLiveButton()
        /**
         * By default the caller asks for the ongoing-live check. Callers pass false to skip it.
         */
        fun showLiveButton(shouldCheckIfLiveIsOngoing: Boolean = true)
        fun showEventDetailsToolbar()
        fun showDefaultToolbar()
        fun showMainToolbar()
        fun refreshNavigationBar()
        fun showMediaPlayer()
        fun hideMediaPlayer()
        /**
         * Show defaults to a no-op callback, while hide requires one to be passed.
         */
        fun showNavigationBar(onAnimationStart: () -> Unit = {})
        fun hideNavigationBar(onAnimationEnd: () -> Unit)
    }
}
