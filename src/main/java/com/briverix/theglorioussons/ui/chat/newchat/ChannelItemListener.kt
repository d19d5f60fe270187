package com.briverix.theglorioussons.ui.chat.newchat

import android.view.View
import com.briverix.theglorioussons.data.remote.response.UserSearchResponse
import kotlinx.android.synthetic.main.activity_new_chat.*

/**
 * A tapped search result: opens the one-to-one chat with that user, the existing channel if there
 * is one, otherwise a new one. The loading layout covers the screen meanwhile; a channel that could
 * not be made hides it again.
 */
class ChannelItemListener(private val activity: NewChatActivity) : (UserSearchResponse) -> Unit {
    override fun invoke(user: UserSearchResponse) {
        activity.newChatLoadingLayout.visibility = View.VISIBLE
        activity.viewModel.createAndJoinChannel(
            to = user.name ?: "",
            toId = user.objectId,
            toPhoto = user.photo,
            toVerified = user.verified
        ) { channel ->
            if (channel != null) ChannelJoinedListener(activity).invoke(channel)
            else activity.newChatLoadingLayout.visibility = View.GONE
        }
    }
}
