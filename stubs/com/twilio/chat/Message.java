// Stand-in for Twilio Chat's Message (the Programmable Chat Android SDK, not served here): one
// message of a channel of the in-process ChatService, with its index in the channel (0, 1, 2...).
package com.twilio.chat;

import java.util.Date;

public class Message {
    /** Only for ChannelListener.onMessageUpdated's signature: messages never change here. */
    public enum UpdateReason { BODY }

    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    public static Options options() { return new Options(); }

    private final String sid;
    private final String channelSid;
    private final long index;
    private final String author;
    private final String body;
    private final Date dateCreated;

    Message(String sid, String channelSid, long index, String author, String body, Date dateCreated) {
        this.sid = sid;
        this.channelSid = channelSid;
        this.index = index;
        this.author = author;
        this.body = body;
        this.dateCreated = dateCreated;
    }

    public String getSid() { return sid; }

    public String getChannelSid() { return channelSid; }

    public long getMessageIndex() { return index; }

    public String getAuthor() { return author; }

    public String getMessageBody() { return body; }

    public Date getDateCreatedAsDate() { return new Date(dateCreated.getTime()); }
}
