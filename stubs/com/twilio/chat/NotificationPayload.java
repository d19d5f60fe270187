// Stand-in for Twilio Chat's NotificationPayload (the Programmable Chat Android SDK, not served
// here): reads the data map of a chat push message. Keys read: "twi_message_type" (type;
// "twilio.channel.new_message" is NEW_MESSAGE, anything else UNKNOWN), "channel_sid", "twi_body"
// (the text shown, "<author>: <text>"), "message_sid" and "message_index"; a missing key reads as
// null (message index: -1).
package com.twilio.chat;

import java.util.HashMap;
import java.util.Map;

public class NotificationPayload {
    public enum Type { UNKNOWN, NEW_MESSAGE }

    private final Map<String, String> data;

    public NotificationPayload(Map<String, String> data) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public Type getType() {
        return "twilio.channel.new_message".equals(data.get("twi_message_type")) ? Type.NEW_MESSAGE : Type.UNKNOWN;
    }

    public String getChannelSid() { return data.get("channel_sid"); }

    public String getBody() { return data.get("twi_body"); }

    public String getMessageSid() { return data.get("message_sid"); }

    public long getMessageIndex() {
        try {
            return Long.parseLong(data.get("message_index"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
