// Stand-in for Google Cast's RemoteMediaClient (play-services-cast-framework). No Cast device can
// be reached here, so one exists only inside a CastSession, which is never made: it keeps the
// status of what was loaded and reports each change to its callbacks.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class RemoteMediaClient {
    public interface ProgressListener {
        void onProgressUpdated(long progress, long duration);
    }

    public abstract static class Callback {
        public void onStatusUpdated() {}
    }

    private final Set<ProgressListener> progressListeners = new LinkedHashSet<>();
    private final Set<Callback> callbacks = new LinkedHashSet<>();
    private MediaStatus mediaStatus;

    public MediaStatus getMediaStatus() { return mediaStatus; }

    public boolean isPlaying() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public void load(MediaLoadRequestData request) {
        update(request.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                request.getCurrentTime());
    }

    public void play() { update(MediaStatus.PLAYER_STATE_PLAYING, position()); }

    public void pause() { update(MediaStatus.PLAYER_STATE_PAUSED, position()); }

    public void stop() { update(MediaStatus.PLAYER_STATE_IDLE, 0); }

    public void seek(MediaSeekOptions options) {
        update(mediaStatus == null ? MediaStatus.PLAYER_STATE_IDLE : mediaStatus.getPlayerState(), options.getPosition());
    }

    /**
     * periodMillis is ignored in this stub: listeners hear only of load, play, pause, stop and
     * seek, not at each period as with the Cast SDK.
     */
    public void addProgressListener(ProgressListener listener, long periodMillis) { progressListeners.add(listener); }

    public void removeProgressListener(ProgressListener listener) { progressListeners.remove(listener); }

    public void registerCallback(Callback callback) { callbacks.add(callback); }

    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

    private long position() { return mediaStatus == null ? 0 : mediaStatus.getStreamPosition(); }

    private void update(int state, long position) {
        mediaStatus = new MediaStatus(state, MediaStatus.IDLE_REASON_NONE, position);
        for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
        // Duration is always 0 here, while the Cast SDK reports the media's duration.
        for (ProgressListener listener : new ArrayList<>(progressListeners)) listener.onProgressUpdated(position, 0);
    }
}
