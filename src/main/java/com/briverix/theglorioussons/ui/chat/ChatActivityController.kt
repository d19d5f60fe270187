package com.briverix.theglorioussons.ui.chat

import android.graphics.drawable.Drawable
import com.twilio.chat.Channel

/**
 * Splits what the chat screen's host displays (its toolbar and loading overlay) from where it
 * navigates. ChatActivity implements both; its fragments hold it as either.
 */
interface ChatActivityController {
    interface View {
        fun setToolbarTitle(title: String)
        fun handleToolbarVerifiedIconVisibility(isVisible: Boolean)
        /** A null drawable clears the button's icon. */
        fun handleToolbarRightButton(drawable: Drawable?)
        fun showLoading(isLoading: Boolean)
    }

    interface Navigation {
        fun goToChannels()
        /** openedFromProfile: the other participant may not be a member yet (see sendMessage). */
        fun goToMessages(channel: Channel, openedFromProfile: Boolean = false)
        fun goBack()
    }
}
