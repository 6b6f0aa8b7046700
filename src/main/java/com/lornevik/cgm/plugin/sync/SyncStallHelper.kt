/*
 * Decides whether a device sync has stalled and resets the history or sampling phase of a
 * SyncSession. Each check builds a SyncStallPolicy snapshot from the session's latest C5 sizes,
 * accepted row counts, orchestrator flags and command timestamps. The policy makes the decision,
 * and this object applies the resulting reset. A phase reset clears the orchestrator phase, aborts
 * the tracker, restarts it only for a positive expected size and zeroes that phase's command
 * timestamp. fullReset aborts both phases at once without restarting either.
 */
package com.lornevik.cgm.plugin.sync

import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.sync.policy.SyncStallPolicy

/** 停滞判定与 history/sampling 阶段重置。 */
object SyncStallHelper {
    fun isStallSuspected(session: SyncSession): Boolean {
        val snapshot = snapshotOf(session)
        return SyncStallPolicy.isStallSuspected(snapshot)
    }

    fun applyStallRecoveryIfNeeded(
        session: SyncSession,
        expectedHist: Int,
        expectedRaw: Int,
        config: SyncConfig,
        log: (String) -> Unit,
    ) {
        // Sizes supplied by the caller replace the latestHistorySize and latestRawSize values the
        // snapshot would otherwise carry.
        val snapshot = snapshotOf(session).copy(
            expectedHist = expectedHist,
            expectedRaw = expectedRaw,
        )
        val nowUtcMs = System.currentTimeMillis()
        // A negative configured timeout is passed as 0; for example, -5000 becomes 0.
        val stallResetMs = config.syncStallResetMs.coerceAtLeast(0L)
        // The policy returns a single recovery, so at most one phase is reset per call.
        when (val recovery = SyncStallPolicy.evaluateRecovery(snapshot, stallResetMs, nowUtcMs)) {
            SyncStallPolicy.Recovery.None -> Unit
            is SyncStallPolicy.Recovery.ResetHistory -> {
                log(
                    "#Native.Sync.Stall.Reset >> mac=${session.macKey}," +
                        "reason=${recovery.reason},accepted=${snapshot.histAccepted}," +
                        "expected=$expectedHist",
                )
                resetHistoryPhase(session, expectedHist)
            }
            is SyncStallPolicy.Recovery.ResetSampling -> {
                log(
                    "#Native.Sync.Stall.Reset >> mac=${session.macKey}," +
                        "reason=${recovery.reason},accepted=${snapshot.sampAccepted}," +
                        "expectedRaw=$expectedRaw,sessionExp=${snapshot.samplingSessionExpected}",
                )
                resetSamplingPhase(session, expectedRaw)
            }
        }
    }

    /**
     * This only answers the question. The caller decides whether to call resetSamplingPhase.
     */
    fun shouldResetSamplingNoIngest(
        session: SyncSession,
        expectedRaw: Int,
        stallMs: Long,
    ): Boolean =
        SyncStallPolicy.shouldResetSamplingNoIngest(
            sessionExpected = session.sampling.sessionExpectedSize,
            expectedRaw = expectedRaw,
            lastSamplingCommandUtcMs = session.lastSamplingCommandUtcMs,
            nowMs = System.currentTimeMillis(),
            stallMs = stallMs,
        )

    fun recoverAfterSamplingClearFailure(
        session: SyncSession,
        respCode: Int,
        log: (String) -> Unit,
    ) {
        log(
            "#Native.Sampling.Clear.Rejected >> mac=${session.macKey},respCode=$respCode," +
                "accepted=${session.sampling.acceptedRowCount},expectedRaw=${session.latestRawSize}",
        )
        // The restart uses the last C5 raw size; if that size is 0, sampling is aborted and left
        // unstarted.
        resetSamplingPhase(session, session.latestRawSize)
    }

    fun resetHistoryPhase(
        session: SyncSession,
        expectedHist: Int,
    ) {
        // The orchestrator phase is cleared before the tracker is aborted and restarted, so the
        // restarted tracker begins with no history D2 marked as sent.
        session.orchestrator.resetHistoryPhase()
        session.history.abortSession("stall_reset_history")
        // With expectedHist 0 the phase stays aborted until a later C5 starts it.
        if (expectedHist > 0) {
            session.history.onSessionStart(expectedHist)
        }
        // Only a history restarted above makes the next C5 skip starting it a second time.
        session.skipHistorySessionStartOnNextC5 = expectedHist > 0
        // A zeroed timestamp means no history command is on record for the timing checks.
        session.lastHistoryCommandUtcMs = 0L
    }

    fun resetSamplingPhase(
        session: SyncSession,
        expectedRaw: Int,
    ) {
        session.orchestrator.resetSamplingPhase()
        session.sampling.abortSession("stall_reset_sampling")
        if (expectedRaw > 0) {
            session.sampling.onSessionStartOrUpdate(expectedRaw)
        }
        session.lastSamplingCommandUtcMs = 0L
    }

    /**
     * The trackers are not restarted here, and skipHistorySessionStartOnNextC5 and the other
     * session flags keep their values.
     */
    fun fullReset(
        session: SyncSession,
        reason: String,
    ) {
        session.history.abortSession(reason)
        session.sampling.abortSession(reason)
        session.orchestrator.reset()
        session.lastHistoryCommandUtcMs = 0L
        session.lastSamplingCommandUtcMs = 0L
    }

    fun mergeHandoffDeviceInfo(
        fallbackHist: Int,
        fallbackRaw: Int,
        pending: NativeDeviceInfo?,
    ): NativeDeviceInfo {
        val pendingHist = pending?.historySize ?: 0
        val pendingRaw = pending?.rawSize ?: 0
        // Each size takes the larger source. For example, fallback 120/40 with pending 100/55
        // gives 120/55. A null pending compares against 0.
        val mergedHist = maxOf(fallbackHist, pendingHist)
        val mergedRaw = maxOf(fallbackRaw, pendingRaw)
        return ForegroundPipeline.syntheticDeviceInfo(mergedHist, mergedRaw)
    }

    /**
     * The fully-synced and stale-row checks are both measured against latestRawSize, not against
     * any caller-supplied size.
     */
    private fun snapshotOf(session: SyncSession): SyncStallPolicy.Snapshot {
        val orchestrator = session.orchestrator
        return SyncStallPolicy.Snapshot(
            expectedHist = session.latestHistorySize,
            expectedRaw = session.latestRawSize,
            histAccepted = session.history.acceptedRowCount,
            sampAccepted = session.sampling.acceptedRowCount,
            historyPhaseComplete = orchestrator.historyPhaseComplete,
            historyD2Sent = orchestrator.historyD2Sent,
            historyClearInFlight = orchestrator.historyClearInFlight,
            historyIndexIdle = session.history.isIndexDispatchIdle,
            samplingPhaseStarted = orchestrator.samplingPhaseStarted,
            samplingD3Sent = orchestrator.samplingD3Sent,
            samplingFullySynced = session.sampling.isFullySynced(session.latestRawSize),
            samplingStaleAccepted = session.sampling.hasStaleAcceptedRows(session.latestRawSize),
            lastHistoryCommandUtcMs = session.lastHistoryCommandUtcMs,
            lastSamplingCommandUtcMs = session.lastSamplingCommandUtcMs,
            lastEvaluateUtcMs = session.lastEvaluateUtcMs,
            samplingSessionExpected = session.sampling.sessionExpectedSize,
        )
    }
}
