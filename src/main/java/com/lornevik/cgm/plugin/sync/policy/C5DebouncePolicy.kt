/*
 * Computes debounce timing: lock state picks the delay and max-wait, and evaluateSchedule combines
 * them with the first pending time to return either a wait or an immediate flush.
 */
package com.lornevik.cgm.plugin.sync.policy

object C5DebouncePolicy {

    data class Schedule(
        val waitMs: Long,
        val flushReason: String? = null,
    )

    fun resolveDelayMs(
        screenLocked: Boolean,
        deviceInfoDebounceMs: Long,
        screenLockDebounceMs: Long,
    ): Long = if (screenLocked) screenLockDebounceMs else deviceInfoDebounceMs

    fun resolveMaxWaitMs(
        screenLocked: Boolean,
        delayMs: Long,
        deviceInfoDebounceMaxWaitMs: Long,
        screenLockDebounceMaxWaitMs: Long,
    ): Long {
        val maxWait = if (screenLocked) screenLockDebounceMaxWaitMs else deviceInfoDebounceMaxWaitMs
        // Max-wait is never below the delay, and a negative delay is treated as zero.
        return maxWait.coerceAtLeast(delayMs.coerceAtLeast(0L))
    }

    fun evaluateSchedule(
        nowMs: Long,
        firstPendingUtcMs: Long?,
        delayMs: Long,
        maxWaitMs: Long,
    ): Schedule {
        val safeDelay = delayMs.coerceAtLeast(0L)
        if (safeDelay == 0L) return Schedule(waitMs = 0L, flushReason = "Immediate")
        // Without a recorded first pending time, elapsed is zero.
        val firstPending = firstPendingUtcMs ?: nowMs
        val maxWait = maxWaitMs.coerceAtLeast(safeDelay)
        val elapsed = nowMs - firstPending
        return if (elapsed >= maxWait) {
            Schedule(waitMs = 0L, flushReason = "MaxWait")
        } else {
            // For example, delay 500, max-wait 2000 and elapsed 1800 give min(500, 200) = 200 ms.
            Schedule(waitMs = minOf(safeDelay, maxWait - elapsed))
        }
    }
}
