// Stand-in for Twilio Chat's Channel (the Programmable Chat Android SDK, not served here): one
// channel of the in-process ChatService as one client's user sees it (its status is that user's).
// Parcels as its sid and the user's identity, and unparcels to the same channel (the same object
// while that user's client runs).
package com.twilio.chat;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class Channel implements Parcelable {
    public enum ChannelStatus { JOINED, INVITED, NOT_PARTICIPATING }

    public enum ChannelType { PUBLIC, PRIVATE }

    /** What changed in onChannelUpdated: the attributes, the user's status, or a new last message. */
    public enum UpdateReason { ATTRIBUTES, STATUS, LAST_MESSAGE }

    /** Null when unparcelled while no client of the user runs: every call then fails. */
    final ChatClient client;
    final String identity;
    final ChatService.Record record;
    final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Members members = new Members(this);
    private final Messages messages = new Messages(this);

    Channel(ChatClient client, String identity, ChatService.Record record) {
        this.client = client;
        this.identity = identity;
        this.record = record;
    }

    public String getSid() { return record.sid; }

    public String getUniqueName() { return record.uniqueName; }

    public String getFriendlyName() { return record.friendlyName; }

    public ChannelType getType() { return record.type; }

    public String getCreatedBy() { return record.createdBy; }

    public ChannelStatus getStatus() { return ChatService.INSTANCE.status(record, identity); }

    /** Changes with the attributes. */
    public Date getDateUpdatedAsDate() { return copy(record.dateUpdated); }

    /** Null while the channel has no message. */
    public Date getLastMessageDate() { return copy(record.lastMessageDate); }

    /** A copy: changes reach the channel through setAttributes. */
    public JSONObject getAttributes() { return ChatService.INSTANCE.attributes(record); }

    /** Members only. */
    public void setAttributes(JSONObject attributes, StatusListener listener) {
        ChatService.INSTANCE.setAttributes(this, attributes, listener);
    }

    /** Public channels, or private ones the user made or is invited to. */
    public void join(StatusListener listener) { ChatService.INSTANCE.join(this, listener); }

    /** Only its creator may destroy a channel. */
    public void destroy(StatusListener listener) { ChatService.INSTANCE.destroy(this, listener); }

    /** The other members hear onTypingStarted, and onTypingEnded 5 s after the last call or at the user's next message. */
    public void typing() { ChatService.INSTANCE.typing(this); }

    public Members getMembers() { return members; }

    public Messages getMessages() { return messages; }

    public void addListener(ChannelListener listener) { listeners.add(listener); }

    public void removeListener(ChannelListener listener) { listeners.remove(listener); }

    @Override
    public boolean equals(Object other) {
        return other instanceof Channel && ((Channel) other).record.sid.equals(record.sid);
    }

    @Override
    public int hashCode() { return record.sid.hashCode(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(record.sid);
        dest.writeString(identity);
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return ChatService.INSTANCE.unparcel(source.readString(), source.readString());
        }

        @Override
        public Channel[] newArray(int size) { return new Channel[size]; }
    };

    private static Date copy(Date date) { return date == null ? null : new Date(date.getTime()); }
}
