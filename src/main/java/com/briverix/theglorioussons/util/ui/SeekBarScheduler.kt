/*
 * Runs a callback repeatedly on one shared background thread, starting at once. Only the latest
 * future is stored, so cancelScheduler stops only the task from the last runSeek call, and
 * cancel(false) lets a callback that is already running finish.
 */
package com.briverix.theglorioussons.util.ui

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object SeekBarScheduler {
    private const val INITIAL_DELAY = 0L
    private var scheduledFuture: ScheduledFuture<*>? = null
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    fun runSeek(callback: () -> Unit, period: Long, unit: TimeUnit) {
        scheduledFuture = scheduler.scheduleAtFixedRate(
            callback,
            INITIAL_DELAY,
            period,
            unit
        )
    }

    fun cancelScheduler() = scheduledFuture?.cancel(false)
}
