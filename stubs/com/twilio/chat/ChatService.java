// Stand-in for Twilio's chat backend (no SDK class: the SDK talks to Twilio's servers): the
// in-process service that every ChatClient of the process shares. It keeps users by identity,
// channels (sid "CH...", unique and friendly name, type, attributes, creator, date updated), their
// members and invitations, and their messages (sid "IM...", index 0, 1, 2..., author, body, date).
// Calls change the state at once; their results, and the events below, are posted to the main
// looper. The first client made under a new Application instance empties the service.
//
// Events, to each running client whose user the change concerns:
// - onChannelAdded: the channel became visible to the user (made by them, public, or they were
//   added or invited to it); onChannelDeleted: it stopped being visible (destroyed, or a private
//   channel they left).
// - onChannelUpdated(STATUS) with onChannelJoined or onChannelInvited: the user's status changed;
//   onChannelUpdated(ATTRIBUTES): to every user who sees it; onChannelUpdated(LAST_MESSAGE) with
//   ChannelListener.onMessageAdded: a message, to the members.
// - onChannelSynchronizationChange and ChannelListener.onSynchronizationChanged: the user joined
//   or left, and for each joined channel when a client starts.
// - ChannelListener.onMemberAdded / onTypingStarted / onTypingEnded: to members.
// Errors (status, code, message):
// 401 20101 invalid access token (blank); 400 50001 client shut down; 400 50002 missing body,
// identity or token; 404 50300 channel not found (unknown, destroyed, or private and not seen);
// 409 50307 unique name taken; 403 50400 user not member of channel; 409 50404 member already
// exists; 403 50107 not allowed (join a private channel uninvited, destroy another's channel);
// 404 50003 token not registered.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered FCM tokens are only stored and nothing outlives the process's memory: no notification
 * is ever pushed to a token, unlike Twilio's service, which can push new-message notifications to
 * registered devices, and channels, members and messages vanish when the process ends.
 */
final class ChatService {
    static final ChatService INSTANCE = new ChatService();

    static final class Record {
        final String sid;
        final String uniqueName;
        final String friendlyName;
        final Channel.ChannelType type;
        final String createdBy;
        volatile Date dateUpdated = new Date();
        volatile Date lastMessageDate;
        volatile boolean destroyed;
        JSONObject attributes;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Set<String> invited = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();

        Record(String sid, String uniqueName, String friendlyName, Channel.ChannelType type,
               String createdBy, JSONObject attributes) {
            this.sid = sid;
            this.uniqueName = uniqueName;
            this.friendlyName = friendlyName;
            this.type = type;
            this.createdBy = createdBy;
            this.attributes = attributes;
        }
    }

    private static final class Seen {
        final boolean visible;
        final Channel.ChannelStatus status;

        Seen(boolean visible, Channel.ChannelStatus status) {
            this.visible = visible;
            this.status = status;
        }
    }

    private static final long TYPING_TIMEOUT_MS = 5000;

    private Object application;
    private final List<ChatClient> clients = new ArrayList<>();
    private final Map<String, Record> records = new LinkedHashMap<>();
    private final Map<String, Set<String>> fcmTokens = new HashMap<>();
    private final Map<String, Runnable> typingEnds = new HashMap<>();
    private long lastId; // never reset, so no sid is given twice in the process
    private Handler handler;

    // Clients

    synchronized void connect(Object app, String token, CallbackListener<ChatClient> listener) {
        if (app != application) reset(app);
        String identity = token == null ? "" : token.startsWith("identity:") ? token.substring(9) : token;
        if (identity.trim().isEmpty()) {
            fail(listener, new ErrorInfo(401, 20101, "Invalid access token"));
            return;
        }
        ChatClient client = new ChatClient(identity);
        clients.add(client);
        succeed(listener, client);
        toClient(client, l -> l.onConnectionStateChange(ChatClient.ConnectionState.CONNECTING));
        toClient(client, l -> l.onConnectionStateChange(ChatClient.ConnectionState.CONNECTED));
        toClient(client, l -> l.onClientSynchronization(ChatClient.SynchronizationStatus.STARTED));
        toClient(client, l -> l.onClientSynchronization(ChatClient.SynchronizationStatus.CHANNELS_LIST_FETCHED));
        for (Record record : records.values()) {
            if (status(record, identity) == Channel.ChannelStatus.JOINED) {
                Channel view = view(client, record);
                toClient(client, l -> l.onChannelSynchronizationChange(view));
            }
        }
        toClient(client, l -> l.onClientSynchronization(ChatClient.SynchronizationStatus.COMPLETED));
    }

    private void reset(Object app) {
        for (ChatClient client : clients) client.shutDown = true;
        for (Runnable end : typingEnds.values()) main().removeCallbacks(end);
        clients.clear();
        records.clear();
        fcmTokens.clear();
        typingEnds.clear();
        application = app;
    }

    synchronized void disconnect(ChatClient client) {
        client.shutDown = true;
        clients.remove(client);
    }

    synchronized void registerFcmToken(ChatClient client, String token, boolean register, StatusListener listener) {
        if (client.shutDown) {
            fail(listener, shutDown());
        } else if (token == null || token.isEmpty()) {
            fail(listener, new ErrorInfo(400, 50002, "Token is required"));
        } else {
            Set<String> tokens = fcmTokens.computeIfAbsent(client.identity, k -> new HashSet<>());
            if (register) tokens.add(token);
            if (register || tokens.remove(token)) succeed(listener);
            else fail(listener, new ErrorInfo(404, 50003, "Token not registered"));
        }
    }

    // Channels

    synchronized void create(ChatClient client, String friendlyName, String uniqueName, Channel.ChannelType type,
                             JSONObject attributes, CallbackListener<Channel> listener) {
        if (client.shutDown) {
            fail(listener, shutDown());
        } else if (uniqueName != null && byName(uniqueName) != null) {
            fail(listener, new ErrorInfo(409, 50307, "Channel with provided unique name already exists"));
        } else {
            Record record = new Record(newSid("CH"), uniqueName, friendlyName, type, client.identity,
                copy(attributes == null ? new JSONObject() : attributes));
            Map<ChatClient, Seen> before = seen(record);
            records.put(record.sid, record);
            announce(record, before);
            succeed(listener, view(client, record));
        }
    }

    synchronized List<Channel> subscribed(ChatClient client) {
        List<Channel> channels = new ArrayList<>();
        for (Record record : records.values()) {
            if (status(record, client.identity) != Channel.ChannelStatus.NOT_PARTICIPATING) {
                channels.add(view(client, record));
            }
        }
        return channels;
    }

    synchronized void find(ChatClient client, String sidOrUniqueName, CallbackListener<Channel> listener) {
        Record record = records.get(sidOrUniqueName);
        if (record == null) record = byName(sidOrUniqueName);
        if (client.shutDown) fail(listener, shutDown());
        else if (record == null || !visible(record, client.identity)) fail(listener, notFound());
        else succeed(listener, view(client, record));
    }

    synchronized Channel unparcel(String sid, String identity) {
        Record record = records.get(sid);
        if (record == null) {
            // Parcelled before the service was emptied: a channel that no longer exists.
            record = new Record(sid, null, null, null, null, new JSONObject());
            record.destroyed = true;
        }
        for (int i = clients.size() - 1; i >= 0; i--) {
            if (clients.get(i).identity.equals(identity)) return view(clients.get(i), record);
        }
        return new Channel(null, identity, record);
    }

    synchronized JSONObject attributes(Record record) { return copy(record.attributes); }

    synchronized void setAttributes(Channel channel, JSONObject attributes, StatusListener listener) {
        ErrorInfo error = check(channel, true);
        if (error != null) {
            fail(listener, error);
            return;
        }
        Record record = channel.record;
        record.attributes = copy(attributes == null ? new JSONObject() : attributes);
        record.dateUpdated = new Date();
        for (ChatClient client : clients) {
            if (visible(record, client.identity)) {
                Channel view = view(client, record);
                toClient(client, l -> l.onChannelUpdated(view, Channel.UpdateReason.ATTRIBUTES));
            }
        }
        succeed(listener);
    }

    synchronized void join(Channel channel, StatusListener listener) {
        ErrorInfo error = check(channel, false);
        Record record = channel.record;
        if (error == null && record.members.containsKey(channel.identity)) {
            error = new ErrorInfo(409, 50404, "Member already exists");
        } else if (error == null && record.type == Channel.ChannelType.PRIVATE
                && !channel.identity.equals(record.createdBy) && !record.invited.contains(channel.identity)) {
            error = new ErrorInfo(403, 50107, "Not allowed to join a private channel without an invitation");
        }
        if (error != null) fail(listener, error);
        else addMember(record, channel.identity, listener);
    }

    synchronized void destroy(Channel channel, StatusListener listener) {
        ErrorInfo error = check(channel, false);
        Record record = channel.record;
        if (error == null && !channel.identity.equals(record.createdBy)) {
            error = new ErrorInfo(403, 50107, "Only the channel's creator may destroy it");
        }
        if (error != null) {
            fail(listener, error);
            return;
        }
        for (String identity : new ArrayList<>(record.members.keySet())) stopTyping(record, identity);
        Map<ChatClient, Seen> before = seen(record);
        record.destroyed = true;
        announce(record, before);
        succeed(listener);
    }

    // Members

    synchronized List<Member> members(Channel channel) { return new ArrayList<>(channel.record.members.values()); }

    synchronized void add(Channel channel, String identity, boolean invite, StatusListener listener) {
        ErrorInfo error = check(channel, true);
        if (error == null && (identity == null || identity.trim().isEmpty())) {
            error = new ErrorInfo(400, 50002, "Identity is required");
        } else if (error == null && channel.record.members.containsKey(identity)) {
            error = new ErrorInfo(409, 50404, "Member already exists");
        }
        if (error != null) {
            fail(listener, error);
        } else if (invite) {
            Map<ChatClient, Seen> before = seen(channel.record);
            channel.record.invited.add(identity);
            announce(channel.record, before);
            succeed(listener);
        } else {
            addMember(channel.record, identity, listener);
        }
    }

    private void addMember(Record record, String identity, StatusListener listener) {
        Map<ChatClient, Seen> before = seen(record);
        record.invited.remove(identity);
        Member member = new Member(newSid("MB"), identity);
        record.members.put(identity, member);
        announce(record, before);
        for (ChatClient client : clients) {
            if (status(record, client.identity) == Channel.ChannelStatus.JOINED) {
                toChannel(view(client, record), l -> l.onMemberAdded(member));
            }
        }
        succeed(listener);
    }

    // Messages

    synchronized void send(Channel channel, String body, CallbackListener<Message> listener) {
        ErrorInfo error = check(channel, true);
        if (error == null && (body == null || body.isEmpty())) {
            error = new ErrorInfo(400, 50002, "Message body is required");
        }
        if (error != null) {
            fail(listener, error);
            return;
        }
        Record record = channel.record;
        stopTyping(record, channel.identity);
        Message message = new Message(newSid("IM"), record.sid, record.messages.size(), channel.identity, body, new Date());
        record.messages.add(message);
        record.lastMessageDate = message.getDateCreatedAsDate();
        for (ChatClient client : clients) {
            if (status(record, client.identity) == Channel.ChannelStatus.JOINED) {
                Channel view = view(client, record);
                toClient(client, l -> l.onChannelUpdated(view, Channel.UpdateReason.LAST_MESSAGE));
                toChannel(view, l -> l.onMessageAdded(message));
            }
        }
        succeed(listener, message);
    }

    synchronized void read(Channel channel, long upToIndex, int count, CallbackListener<List<Message>> listener) {
        ErrorInfo error = check(channel, true);
        if (error != null) {
            fail(listener, error);
            return;
        }
        List<Message> all = channel.record.messages;
        int end = upToIndex >= all.size() ? all.size() : (int) Math.max(upToIndex + 1, 0);
        int start = Math.max(0, end - Math.max(count, 0));
        succeed(listener, new ArrayList<>(all.subList(start, end)));
    }

    synchronized void typing(Channel channel) {
        if (check(channel, true) != null) return;
        String key = channel.record.sid + " " + channel.identity;
        Runnable end = typingEnds.remove(key);
        if (end != null) main().removeCallbacks(end);
        else announceTyping(channel.record, channel.identity, true);
        Record record = channel.record;
        String identity = channel.identity;
        Runnable newEnd = () -> stopTyping(record, identity);
        typingEnds.put(key, newEnd);
        main().postDelayed(newEnd, TYPING_TIMEOUT_MS);
    }

    private synchronized void stopTyping(Record record, String identity) {
        Runnable end = typingEnds.remove(record.sid + " " + identity);
        if (end == null) return;
        main().removeCallbacks(end);
        announceTyping(record, identity, false);
    }

    private void announceTyping(Record record, String identity, boolean started) {
        Member member = record.members.get(identity);
        for (ChatClient client : clients) {
            if (!client.identity.equals(identity) && status(record, client.identity) == Channel.ChannelStatus.JOINED) {
                Channel view = view(client, record);
                toChannel(view, l -> {
                    if (started) l.onTypingStarted(view, member);
                    else l.onTypingEnded(view, member);
                });
            }
        }
    }

    // State

    synchronized Channel.ChannelStatus status(Record record, String identity) {
        if (record.destroyed) return Channel.ChannelStatus.NOT_PARTICIPATING;
        if (record.members.containsKey(identity)) return Channel.ChannelStatus.JOINED;
        if (record.invited.contains(identity)) return Channel.ChannelStatus.INVITED;
        return Channel.ChannelStatus.NOT_PARTICIPATING;
    }

    private boolean visible(Record record, String identity) {
        return !record.destroyed && (record.type == Channel.ChannelType.PUBLIC || identity.equals(record.createdBy)
            || status(record, identity) != Channel.ChannelStatus.NOT_PARTICIPATING);
    }

    private Record byName(String uniqueName) {
        for (Record record : records.values()) {
            if (!record.destroyed && uniqueName.equals(record.uniqueName)) return record;
        }
        return null;
    }

    private Channel view(ChatClient client, Record record) {
        return client.views.computeIfAbsent(record.sid, sid -> new Channel(client, client.identity, record));
    }

    private ErrorInfo check(Channel channel, boolean memberOnly) {
        if (channel.client == null || channel.client.shutDown) return shutDown();
        if (records.get(channel.record.sid) != channel.record || channel.record.destroyed) return notFound();
        if (memberOnly && !channel.record.members.containsKey(channel.identity)) {
            return new ErrorInfo(403, 50400, "User not member of channel");
        }
        return null;
    }

    private String newSid(String prefix) { return String.format(Locale.US, "%s%032x", prefix, ++lastId); }

    private static ErrorInfo shutDown() { return new ErrorInfo(400, 50001, "Client is shut down"); }

    private static ErrorInfo notFound() { return new ErrorInfo(404, 50300, "Channel not found"); }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Events

    private Map<ChatClient, Seen> seen(Record record) {
        Map<ChatClient, Seen> seen = new IdentityHashMap<>();
        for (ChatClient client : clients) {
            boolean known = records.containsKey(record.sid);
            seen.put(client, new Seen(known && visible(record, client.identity),
                known ? status(record, client.identity) : Channel.ChannelStatus.NOT_PARTICIPATING));
        }
        return seen;
    }

    private void announce(Record record, Map<ChatClient, Seen> before) {
        for (ChatClient client : clients) {
            Seen was = before.get(client);
            boolean visible = visible(record, client.identity);
            Channel.ChannelStatus status = status(record, client.identity);
            Channel view = view(client, record);
            if (!was.visible && visible) toClient(client, l -> l.onChannelAdded(view));
            if (visible && status != was.status) {
                toClient(client, l -> l.onChannelUpdated(view, Channel.UpdateReason.STATUS));
                if (status == Channel.ChannelStatus.JOINED) toClient(client, l -> l.onChannelJoined(view));
                if (status == Channel.ChannelStatus.INVITED) toClient(client, l -> l.onChannelInvited(view));
            }
            if (visible && (status == Channel.ChannelStatus.JOINED) != (was.status == Channel.ChannelStatus.JOINED)) {
                toClient(client, l -> l.onChannelSynchronizationChange(view));
                toChannel(view, l -> l.onSynchronizationChanged(view));
            }
            if (was.visible && !visible) toClient(client, l -> l.onChannelDeleted(view));
        }
    }

    void toClient(ChatClient client, Consumer<ChatClientListener> call) {
        main().post(() -> {
            ChatClientListener listener = client.listener;
            if (!client.shutDown && listener != null) call.accept(listener);
        });
    }

    private void toChannel(Channel view, Consumer<ChannelListener> call) {
        main().post(() -> {
            if (!view.client.shutDown) {
                for (ChannelListener listener : view.listeners) call.accept(listener);
            }
        });
    }

    private <T> void succeed(CallbackListener<T> listener, T result) {
        if (listener != null) main().post(() -> listener.onSuccess(result));
    }

    private void succeed(StatusListener listener) {
        if (listener != null) main().post(listener::onSuccess);
    }

    private void fail(CallbackListener<?> listener, ErrorInfo error) {
        if (listener != null) main().post(() -> listener.onError(error));
    }

    private void fail(StatusListener listener, ErrorInfo error) {
        if (listener != null) main().post(() -> listener.onError(error));
    }

    private synchronized Handler main() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
