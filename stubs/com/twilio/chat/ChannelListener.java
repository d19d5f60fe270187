// Stand-in for Twilio Chat's ChannelListener (the Programmable Chat Android SDK, not served here):
// the changes of one channel, called on the main looper for clients whose user is a member.
// Messages and members never change once made here, so onMessageUpdated, onMessageDeleted and
// onMemberUpdated are never called.
package com.twilio.chat;

public interface ChannelListener {
    void onMessageAdded(Message message);

    void onMessageUpdated(Message message, Message.UpdateReason reason);

    void onMessageDeleted(Message message);

    void onMemberAdded(Member member);

    void onMemberUpdated(Member member, Member.UpdateReason reason);

    void onMemberDeleted(Member member);

    void onTypingStarted(Channel channel, Member member);

    void onTypingEnded(Channel channel, Member member);

    void onSynchronizationChanged(Channel channel);
}
