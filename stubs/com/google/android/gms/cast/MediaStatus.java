// Stand-in for Google Cast's MediaStatus (play-services-cast): what a receiver reports of its
// playback. Java, as the SDK is, so that callers may use both getMediaStatus() and mediaStatus.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;

    private final int playerState;
    private final int idleReason;
    private final long streamPosition;

    public MediaStatus(int playerState, int idleReason, long streamPosition) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.streamPosition = streamPosition;
    }

    public int getPlayerState() { return playerState; }

    public int getIdleReason() { return idleReason; }

    public long getStreamPosition() { return streamPosition; }
}
