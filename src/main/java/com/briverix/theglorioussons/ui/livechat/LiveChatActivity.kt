package com.briverix.theglorioussons.ui.livechat

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment

/**
 * The chat of a live event without its stream, for a ticket whose stream has not started or gives
 * no stream. MainActivity opens it with the chat's name (the event's name) and whether the user is
 * in the beta flow, which MainActivity gets back when this screen was the task's first.
 */
class LiveChatActivity : BaseActivity() {

    companion object {
        private const val EXTRA_LIVE_CHAT_NAME = "EXTRA_LIVE_CHAT_NAME"
        private const val EXTRA_IS_BETA_USER = "EXTRA_IS_BETA_USER"
    }

    private var isBetaUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_chat)

        isBetaUser = intent.getBooleanExtra(EXTRA_IS_BETA_USER, false)
        val chatName = intent.getStringExtra(EXTRA_LIVE_CHAT_NAME)
        // Without a chat there is nothing to show.
        if (chatName.isNullOrEmpty()) {
            finish()
            return
        }

        findViewById<TextView>(R.id.liveChatTitleTextView).text = chatName
        findViewById<ImageView>(R.id.liveChatBackButton).setOnClickListener { onBackPressed() }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.liveChatFragmentContainer, LiveEventChatFragment.newInstance(true, chatName))
                .commit()
        }
    }

    override fun onBackPressed() {
        if (isTaskRoot) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra(EXTRA_IS_BETA_USER, isBetaUser)
            )
        }
        super.onBackPressed()
    }
}
