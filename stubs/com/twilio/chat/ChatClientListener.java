// Stand-in for Twilio Chat's ChatClientListener (the Programmable Chat Android SDK, not served
// here): the changes the in-process ChatService reports to one ChatClient, on the main looper.
// See ChatService for when each is called.
package com.twilio.chat;

public interface ChatClientListener {
    void onChannelJoined(Channel channel);

    void onChannelInvited(Channel channel);

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason reason);

    void onChannelDeleted(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onClientSynchronization(ChatClient.SynchronizationStatus status);

    void onConnectionStateChange(ChatClient.ConnectionState state);

    void onNewMessageNotification(String channelSid, String messageSid, long messageIndex);
}
