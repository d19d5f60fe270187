// Stand-in for Twilio Chat's Channels (the Programmable Chat Android SDK, not served here): the
// channels of the in-process ChatService as one client's user sees them.
package com.twilio.chat;

import java.util.List;
import org.json.JSONObject;

public class Channels {
    public static class ChannelBuilder {
        private final ChatClient client;
        private String friendlyName;
        private String uniqueName;
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        private JSONObject attributes = new JSONObject();

        ChannelBuilder(ChatClient client) {
            this.client = client;
        }

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        public ChannelBuilder withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }

        /** Makes the channel with the client's user as its creator; the creator still has to join. */
        public void build(CallbackListener<Channel> listener) {
            ChatService.INSTANCE.create(client, friendlyName, uniqueName, type, attributes, listener);
        }
    }

    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** The channels the user has joined or is invited to, oldest first. */
    public List<Channel> getSubscribedChannels() { return ChatService.INSTANCE.subscribed(client); }

    /** Finds a channel the user can see (public, created by, joined or invited to) by sid or unique name. */
    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        ChatService.INSTANCE.find(client, sidOrUniqueName, listener);
    }

    public ChannelBuilder channelBuilder() { return new ChannelBuilder(client); }
}
