package com.briverix.theglorioussons.ui.chat.conversation

import com.briverix.theglorioussons.data.model.Message

/**
 * The loaded messages of a conversation, oldest first; areLastMessages when the newest are among
 * them (the screen then scrolls to the end).
 */
data class MessagesModel(val messages: List<Message>, val areLastMessages: Boolean)
