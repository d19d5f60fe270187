package com.briverix.theglorioussons.ui.livechat

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment

/**
 * The chat of a live event without its stream, for a ticket whose stream has not started or gives
 * no stream. MainActivity opens it with the chat's name (the event's name).
 */
class LiveChatActivity : BaseActivity() {

    companion object {
        private const val EXTRA_LIVE_CHAT_NAME = "EXTRA_LIVE_CHAT_NAME"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_chat)

        val chatName = intent.getStringExtra(EXTRA_LIVE_CHAT_NAME)

        findViewById<TextView>(R.id.liveChatTitleTextView).text = chatName
        findViewById<ImageView>(R.id.liveChatBackButton).setOnClickListener { onBackPressed() }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.liveChatFragmentContainer, LiveEventChatFragment.newInstance(true, chatName))
                .commit()
        }
    }
}
