// Stand-in for Twilio Chat's ChatClient (the Programmable Chat Android SDK, not served here): one
// user's connection to the in-process ChatService that every client of the process shares.
// The access token is the user's identity (e.g. the Firebase uid "fan-ava"), bare or as
// "identity:fan-ava"; a blank token fails. The first client made under a new Application
// instance (each Robolectric test has its own) starts from an empty service.
package com.twilio.chat;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class ChatClient {
    public static class Properties {
        public static class Builder {
            public Properties createProperties() { return new Properties(); }
        }
    }

    public enum SynchronizationStatus { STARTED, CHANNELS_LIST_FETCHED, COMPLETED }

    public enum ConnectionState { CONNECTING, CONNECTED }

    final String identity;
    final Channels channels = new Channels(this);
    final Map<String, Channel> views = new HashMap<>();
    volatile ChatClientListener listener;
    volatile boolean shutDown;

    ChatClient(String identity) {
        this.identity = identity;
    }

    /**
     * After onSuccess the listener set by then hears CONNECTING, CONNECTED, STARTED,
     * CHANNELS_LIST_FETCHED, the synchronization of each joined channel, then COMPLETED.
     */
    public static void create(Context context, String accessToken, Properties properties,
                              CallbackListener<ChatClient> listener) {
        Context app = context.getApplicationContext();
        ChatService.INSTANCE.connect(app != null ? app : context, accessToken, listener);
    }

    public String getMyIdentity() { return identity; }

    public Channels getChannels() { return channels; }

    public void setListener(ChatClientListener listener) { this.listener = listener; }

    public void removeListener() { this.listener = null; }

    public void registerFCMToken(String token, StatusListener listener) {
        ChatService.INSTANCE.registerFcmToken(this, token, true, listener);
    }

    public void unregisterFCMToken(String token, StatusListener listener) {
        ChatService.INSTANCE.registerFcmToken(this, token, false, listener);
    }

    /** A NEW_MESSAGE payload reaches the listener's onNewMessageNotification; others are dropped. */
    public void handleNotification(NotificationPayload payload) {
        if (payload.getType() == NotificationPayload.Type.NEW_MESSAGE) {
            ChatService.INSTANCE.toClient(this, l -> l.onNewMessageNotification(
                payload.getChannelSid(), payload.getMessageSid(), payload.getMessageIndex()));
        }
    }

    /** The client hears nothing more, and calls through it or its channels fail. */
    public void shutdown() { ChatService.INSTANCE.disconnect(this); }
}
