// Stand-in for Twilio Chat's Messages (the Programmable Chat Android SDK, not served here): the
// messages of one channel of the in-process ChatService. Only members may send or read them.
package com.twilio.chat;

import java.util.List;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** The body is required; the new message gets the next index (0 for the first). */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        ChatService.INSTANCE.send(channel, options.body, listener);
    }

    /** The last count messages, in index order. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        ChatService.INSTANCE.read(channel, Long.MAX_VALUE, count, listener);
    }

    /** The last count messages with an index up to and including index, in index order. */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        ChatService.INSTANCE.read(channel, index, count, listener);
    }
}
