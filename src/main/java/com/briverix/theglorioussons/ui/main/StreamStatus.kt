package com.briverix.theglorioussons.ui.main

/**
 * The state of a live event's stream as its chat shows it.
 */
sealed class StreamStatus {

    /**
     * The stream is on: the chat takes messages.
     */
    class Live : StreamStatus()

    /**
     * The stream is over or its player was closed: the chat takes no more messages.
     */
    class EventEnded : StreamStatus()
}
