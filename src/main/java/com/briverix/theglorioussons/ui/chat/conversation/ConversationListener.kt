/*
 * Adapts the Twilio chat ChannelListener callbacks to settable Kotlin lambdas, so a screen can
 * hook only the channel events it needs: new messages, typing start and end, and members joining
 * or leaving. Each handled callback forwards only if its lambda has been assigned.
 */
package com.briverix.theglorioussons.ui.chat.conversation

import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.Member
import com.twilio.chat.Message

class ConversationListener: ChannelListener {

    /**
     * The lambdas are optional: each callback checks isInitialized first, so an unassigned one
     * drops that event instead of throwing UninitializedPropertyAccessException.
     */
    lateinit var onMessageAddedListener: ((message: Message) -> Unit)
    lateinit var onTypingStartedListener: ((channel: Channel, member: Member) -> Unit)
    lateinit var onTypingEndedListener: ((channel: Channel, member: Member) -> Unit)
    lateinit var onMemberAddedListener: ((member: Member) -> Unit)
    lateinit var onMemberDeletedListener: ((member: Member) -> Unit)

    override fun onTypingStarted(channel: Channel, member: Member) {
        if (this::onTypingStartedListener.isInitialized)
            onTypingStartedListener.invoke(channel,member)
    }

    override fun onTypingEnded(channel: Channel, member: Member) {
            if (this::onTypingEndedListener.isInitialized)
               onTypingEndedListener.invoke(channel,member)
    }

    override fun onMessageAdded(message: Message) {
            if (this::onMessageAddedListener.isInitialized)
             onMessageAddedListener.invoke(message)

    }

    override fun onMemberAdded(member: Member) {
        if (this::onMemberAddedListener.isInitialized)
            onMemberAddedListener.invoke(member)
    }

    override fun onMemberDeleted(member: Member) {
        if (this::onMemberDeletedListener.isInitialized)
            onMemberDeletedListener.invoke(member)
    }

    /**
     * Synchronization changes, and message or member deletions and updates, are received but have
     * no effect here.
     */
    override fun onSynchronizationChanged(channel: Channel?) {

    }


    override fun onMessageDeleted(message: Message?) {

    }

    override fun onMessageUpdated(message: Message?, reason: Message.UpdateReason?) {

    }

    override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason?) {

    }

}
