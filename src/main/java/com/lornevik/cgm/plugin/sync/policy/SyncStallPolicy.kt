package com.lornevik.cgm.plugin.sync.policy

/**
 * Stall detection and recovery rules for the history and sampling sync phases.
 */
object SyncStallPolicy {
    data class Snapshot(
        val expectedHist: Int,
        val expectedRaw: Int,
        val histAccepted: Int,
        val sampAccepted: Int,
        val historyPhaseComplete: Boolean,
        val historyD2Sent: Boolean,
        val historyClearInFlight: Boolean,
        val historyIndexIdle: Boolean,
        val samplingPhaseStarted: Boolean,
        val samplingD3Sent: Boolean,
        val samplingFullySynced: Boolean,
        val samplingStaleAccepted: Boolean,
        val lastHistoryCommandUtcMs: Long,
        val lastSamplingCommandUtcMs: Long,
        val lastEvaluateUtcMs: Long,
        val samplingSessionExpected: Int,
    )

    sealed class Recovery {
        data object None : Recovery()
        data class ResetHistory(val reason: String) : Recovery()
        data class ResetSampling(val reason: String) : Recovery()
    }

    fun isStallSuspected(s: Snapshot): Boolean {
        // With nothing expected in either phase there is nothing to stall on.
        if (s.expectedHist <= 0 && s.expectedRaw <= 0) return false
        // History phase: D2 sent, nothing accepted, indexes idle and no clear in flight.
        if (!s.historyPhaseComplete &&
            s.expectedHist > 0 &&
            s.histAccepted == 0 &&
            s.historyD2Sent &&
            s.historyIndexIdle &&
            !s.historyClearInFlight
        ) {
            return true
        }
        // History phase: D2 sent but no history rows accepted and indexes never advanced.
        if (!s.historyPhaseComplete &&
            s.historyD2Sent &&
            s.expectedHist > 0 &&
            s.histAccepted == 0 &&
            s.historyIndexIdle
        ) {
            // Unlike the check above, this one also reports a stall while a history clear is in
            // flight.
            return true
        }
        if (s.historyPhaseComplete &&
            s.samplingPhaseStarted &&
            s.samplingD3Sent &&
            s.expectedRaw > 0 &&
            // Any accepted sample counts as progress.
            s.sampAccepted == 0 &&
            !s.samplingFullySynced
        ) {
            return true
        }
        // Stale accepted samples count as a stall even before sampling has started or D3 was sent.
        return s.historyPhaseComplete &&
            s.expectedRaw > 0 &&
            s.samplingStaleAccepted
    }

    fun evaluateRecovery(s: Snapshot, stallMs: Long, nowMs: Long): Recovery {
        // A negative stall window is treated as zero, and a zero window makes every timed check
        // below pass at once.
        val effectiveStallMs = stallMs.coerceAtLeast(0L)
        // D2 need not be sent here; without it the wait is timed from the last evaluate time.
        if (!s.historyPhaseComplete &&
            s.expectedHist > 0 &&
            s.histAccepted == 0 &&
            !s.historyClearInFlight &&
            s.historyIndexIdle &&
            hasStallElapsed(historyStallAnchorMs(s), nowMs, effectiveStallMs)
        ) {
            return Recovery.ResetHistory("histBacklog")
        }
        // Timed only from the last history command, and it ignores a clear in flight.
        if (!s.historyPhaseComplete &&
            s.historyD2Sent &&
            s.expectedHist > 0 &&
            s.histAccepted == 0 &&
            s.historyIndexIdle &&
            hasStallElapsed(s.lastHistoryCommandUtcMs, nowMs, effectiveStallMs)
        ) {
            return Recovery.ResetHistory("histNoIngest")
        }
        // No time gate: stale accepted samples reset sampling on the next evaluation.
        if (s.historyPhaseComplete &&
            s.expectedRaw > 0 &&
            s.samplingStaleAccepted
        ) {
            return Recovery.ResetSampling("sampStaleAccepted")
        }
        // Sampling is only checked after both history branches, so a history reset always wins.
        if (s.historyPhaseComplete &&
            s.samplingPhaseStarted &&
            s.samplingD3Sent &&
            s.expectedRaw > 0 &&
            s.sampAccepted == 0 &&
            !s.samplingFullySynced &&
            shouldResetSamplingNoIngest(
                sessionExpected = s.samplingSessionExpected,
                expectedRaw = s.expectedRaw,
                lastSamplingCommandUtcMs = s.lastSamplingCommandUtcMs,
                nowMs = nowMs,
                stallMs = effectiveStallMs,
            )
        ) {
            return Recovery.ResetSampling("sampNoIngest")
        }
        return Recovery.None
    }

    /**
     * True when the raw count outgrew a known session count, or when no sampling command
     * arrived within [stallMs].
     */
    fun shouldResetSamplingNoIngest(
        sessionExpected: Int,
        expectedRaw: Int,
        lastSamplingCommandUtcMs: Long,
        nowMs: Long,
        stallMs: Long,
    ): Boolean =
        (sessionExpected > 0 && expectedRaw > sessionExpected) ||
            hasStallElapsed(lastSamplingCommandUtcMs, nowMs, stallMs)

    /** Uses the last history command time once D2 was sent, otherwise the last evaluate time. */
    private fun historyStallAnchorMs(s: Snapshot): Long =
        when {
            // A zero command time counts as missing and falls back to the evaluate time.
            s.historyD2Sent && s.lastHistoryCommandUtcMs > 0L -> s.lastHistoryCommandUtcMs
            else -> s.lastEvaluateUtcMs
        }

    /**
     * `stallMs <= 0` counts as elapsed at once; a missing [lastCommandUtcMs] never counts
     * as elapsed otherwise.
     */
    private fun hasStallElapsed(
        lastCommandUtcMs: Long,
        nowMs: Long,
        stallMs: Long,
    ): Boolean {
        if (stallMs <= 0L) return true
        if (lastCommandUtcMs <= 0L) return false
        // Inclusive: with now 10000, last 4000 and stall 6000, the stall has elapsed.
        return nowMs - lastCommandUtcMs >= stallMs
    }
}
