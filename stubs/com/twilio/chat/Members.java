// Stand-in for Twilio Chat's Members (the Programmable Chat Android SDK, not served here): the
// members of one channel of the in-process ChatService. Only members may add or invite.
package com.twilio.chat;

import java.util.List;

public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    /** In the order they joined. */
    public List<Member> getMembersList() { return ChatService.INSTANCE.members(channel); }

    public void addByIdentity(String identity, StatusListener listener) {
        ChatService.INSTANCE.add(channel, identity, false, listener);
    }

    /** The invited user may then join, even a private channel. */
    public void inviteByIdentity(String identity, StatusListener listener) {
        ChatService.INSTANCE.add(channel, identity, true, listener);
    }
}
