/*
 * Handles a joined Channel: when its status is JOINED, it opens the chat screen for it from the
 * given NewChatActivity, hides that activity's loading layout and finishes it, and it ignores any
 * other status.
 */
package com.briverix.theglorioussons.ui.chat.newchat

import android.view.View
import com.briverix.theglorioussons.ui.chat.ChatActivity
import com.twilio.chat.Channel
import kotlinx.android.synthetic.main.activity_new_chat.*

class ChannelJoinedListener(private val activity: NewChatActivity) : (Channel) -> Unit {
    override fun invoke(channelJoined: Channel) {
        when {
            channelJoined.status == Channel.ChannelStatus.JOINED -> {
                ChatActivity.newInstance(activity, channelJoined)
                activity.newChatLoadingLayout.visibility = View.GONE
                activity.finish()
            }
        }
    }
}
