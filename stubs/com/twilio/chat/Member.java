// Stand-in for Twilio Chat's Member (the Programmable Chat Android SDK, not served here): one user
// (by identity) who has joined or been added to a channel of the in-process ChatService.
package com.twilio.chat;

public class Member {
    /** Only for ChannelListener.onMemberUpdated's signature: members never change here. */
    public enum UpdateReason { ATTRIBUTES }

    private final String sid;
    private final String identity;

    Member(String sid, String identity) {
        this.sid = sid;
        this.identity = identity;
    }

    public String getSid() { return sid; }

    public String getIdentity() { return identity; }
}
