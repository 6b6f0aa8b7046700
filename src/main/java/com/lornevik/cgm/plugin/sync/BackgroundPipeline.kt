/*
 * Drives the no-UI sync for one device session. evaluateOnC5 takes each device status report,
 * stores the history and raw sizes on the session, and picks the next step: request history with
 * D2, clear history once it is fully synced, then pull sampling with D3 and clear it. SDK
 * callbacks for D2 responses, batches, stream ends, clear confirmations and timeouts feed back
 * into the same decisions. All state lives on the shared SyncSession and its orchestrator, history
 * and sampling trackers, and sampling batches are ignored until the history phase is marked
 * complete. Each terminal path goes through finishComplete, which resets state and reports to
 * callbacks.
 */
package com.lornevik.cgm.plugin.sync

import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.sync.policy.BgHistoryCompletionPolicy
import com.lornevik.cgm.plugin.sync.policy.D2ResponsePolicy

/**
 * Dispatches BG (no-UI) sync events from the SDK, driving D2/D3, Clear, and session-complete.
 */
internal class BackgroundPipeline(
    private val session: SyncSession,
    private val callbacks: SyncSessionCallbacks
) {
    /**
     * These getters read through the session on every access instead of holding their own copies.
     */
    private val orchestrator get() = session.orchestrator
    private val history get() = session.history
    private val sampling get() = session.sampling

    /**
     * Checks run in a fixed order: transition lock, then in-flight clears, then stall recovery,
     * then the history or sampling phase logic.
     */
    fun evaluateOnC5(info: NativeDeviceInfo) {
        // While locked, nothing is recorded, so the stored sizes and evaluate time keep their
        // previous values.
        if (session.transitionLock) {
            callbacks.log("#Native.BG.Evaluate.Skip >> mac=${session.macKey},reason=transitionLock")
            return
        }

        val reportedHistorySize = info.historySize
        val rawSize = info.rawSize
        // Sizes are stored before the clear checks so that clear confirmation and later D3
        // decisions read this report's raw size.
        session.latestHistorySize = reportedHistorySize
        session.latestRawSize = rawSize
        session.lastEvaluateUtcMs = System.currentTimeMillis()

        // Records still on the device while a history clear is pending means the clear did not
        // take effect; for example hist=12 restarts history and reissues D2.
        if (orchestrator.historyClearInFlight && reportedHistorySize > 0) {
            handleHistoryClearStaleOnC5(reportedHistorySize)
            return
        }
        // A zero history size during a pending clear counts as the clear confirmation.
        if (orchestrator.historyClearInFlight && reportedHistorySize == 0) {
            onHistoryClearConfirmed("c5_zero")
            return
        }
        // Sampling clear is confirmed only by raw=0 after the history phase is complete.
        if (orchestrator.samplingClearInFlight && rawSize == 0 && orchestrator.historyPhaseComplete) {
            onSamplingClearConfirmed("c5_zero")
            return
        }

        // The orchestrator and stall recovery also see all-zero reports, because they run before
        // the early return below.
        orchestrator.onDeviceStatus(reportedHistorySize, rawSize)
        SyncStallHelper.applyStallRecoveryIfNeeded(
            session,
            reportedHistorySize,
            rawSize,
            session.config,
            callbacks::log
        )

        // Nothing pending on the device: return without finishing the session.
        if (reportedHistorySize == 0 && rawSize == 0) return

        if (!orchestrator.historyPhaseComplete) {
            // The flag is consumed here, so exactly one C5 after a stall reset skips the session
            // start.
            if (session.skipHistorySessionStartOnNextC5) {
                session.skipHistorySessionStartOnNextC5 = false
                callbacks.log("#Native.History.Session.SkipAfterStallReset >> mac=${session.macKey}")
            } else {
                history.onSessionStartOrUpdate(reportedHistorySize)
            }
            // The declared size can differ from the C5 value once a D2 response has been recorded.
            val effectiveDeclared = effectiveHistoryDeclared(reportedHistorySize)
            // Forced catch-up takes precedence over trying a clear, even when the rows already
            // look synced.
            if (session.forceHistoryCatchUp && reportedHistorySize > 0) {
                callbacks.log(
                    "#Native.History.CatchUp.D2 >> mac=${session.macKey},hist=$reportedHistorySize,rows=${history.acceptedRowCount}"
                )
                issueHistoryD2IfAllowed()
                return
            }
            // The phase-complete argument is false because this branch only runs while history is
            // incomplete.
            if (BgHistoryCompletionPolicy.shouldTryClear(
                    false,
                    effectiveDeclared,
                    history.isFullySynced(effectiveDeclared),
                    history.isIndexDispatchIdle
                )
            ) {
                // Rows already match the declared size without any D2 being sent; only a log is
                // written before the clear.
                if (effectiveDeclared > 0 && !orchestrator.historyD2Sent) {
                    callbacks.log(
                        "#Native.History.D2.Skip >> mac=${session.macKey},reason=alreadySynced,rows=${history.acceptedRowCount},expected=$effectiveDeclared"
                    )
                }
                tryClearHistory(effectiveDeclared)
                return
            }
            // First history request for this phase; historyD2Sent keeps later C5s from reaching
            // this line again.
            if (reportedHistorySize > 0 && !orchestrator.historyD2Sent) {
                issueHistoryD2IfAllowed()
                return
            }
            // D2 already sent but no history rows accepted yet — enqueue the missing indices
            if (reportedHistorySize > 0 && orchestrator.historyD2Sent &&
                history.acceptedRowCount == 0 && history.isIndexDispatchIdle
            ) {
                // Recovers a D2 that produced no rows by requesting the indices directly.
                history.enqueueMissingIndices()
                return
            }
        } else {
            if (!orchestrator.samplingPhaseStarted && rawSize > 0) {
                // If sampling should not be pulled, the session ends here instead of waiting.
                if (!session.shouldPullSampling(rawSize)) {
                    callbacks.log(
                        "#Native.Sampling.Defer >> mac=${session.macKey},raw=$rawSize,auto=${session.config.enableAutoSamplingD3},threshold=${session.config.samplingD3TriggerRawSize},force=${session.forceSamplingPull}"
                    )
                    finishComplete("samplingDeferred")
                    return
                }
                // Marked started before the tracker update so the next C5 takes the started branch
                // below.
                orchestrator.samplingPhaseStarted = true
                sampling.onSessionStartOrUpdate(rawSize)
                issueSamplingD3IfAllowed()
                return
            }
            if (orchestrator.samplingPhaseStarted && rawSize > 0) {
                // Accepted rows that no longer fit the reported raw size reset the sampling phase,
                // which is then marked started again and D3 reissued.
                if (sampling.hasStaleAcceptedRows(rawSize)) {
                    SyncStallHelper.resetSamplingPhase(session, rawSize)
                    orchestrator.samplingPhaseStarted = true
                    issueSamplingD3IfAllowed()
                    return
                }
                sampling.onSessionStartOrUpdate(rawSize)
                // Clear is tried only when every row is in and no index dispatch is pending.
                if (sampling.isFullySynced(rawSize) && sampling.isIndexDispatchIdle()) {
                    tryClearSampling(rawSize)
                    return
                }
                if (!orchestrator.samplingD3Sent) {
                    issueSamplingD3IfAllowed()
                    return
                }
            } else if (rawSize <= 0 && orchestrator.samplingPhaseStarted) {
                // Sampling had started and the device now reports no raw data, so the session
                // completes.
                finishComplete("noPendingSampling")
                return
            }
        }
    }

    /**
     * The timeout is always cancelled first; the guard then ignores repeat confirmations once the
     * clear is no longer in flight and the phase is complete.
     */
    fun onHistoryClearConfirmed(source: String) {
        SyncSessionManager.cancelHistoryClearTimeout(session.macKey)
        if (!orchestrator.historyClearInFlight && orchestrator.historyPhaseComplete) return
        callbacks.log("#Native.History.Clear.Confirmed >> mac=${session.macKey},source=$source")
        // Device history is now empty, so the stored size is zeroed before the tracker is reset.
        session.latestHistorySize = 0
        history.resetAfterClear()
        orchestrator.markHistoryPhaseComplete()
        // Same hand-off to sampling as after a failed clear or an empty D2 stream end.
        if (session.shouldPullSampling(session.latestRawSize)) {
            orchestrator.samplingPhaseStarted = true
            sampling.onSessionStartOrUpdate(session.latestRawSize)
            issueSamplingD3IfAllowed()
        } else {
            if (session.latestRawSize > 0) {
                callbacks.log(
                    "#Native.Sampling.Defer >> mac=${session.macKey},raw=${session.latestRawSize},auto=${session.config.enableAutoSamplingD3},threshold=${session.config.samplingD3TriggerRawSize},force=${session.forceSamplingPull}"
                )
            }
            finishComplete("samplingDeferred")
        }
    }

    /**
     * Aborts the pending clear, resets the history phase and restarts the history session at the
     * reported size before reissuing D2.
     */
    private fun handleHistoryClearStaleOnC5(reportedHistorySize: Int) {
        SyncSessionManager.cancelHistoryClearTimeout(session.macKey)
        callbacks.log(
            "#Native.History.Clear.StaleC5 >> mac=${session.macKey},hist=$reportedHistorySize,source=c5"
        )
        orchestrator.abortHistoryClearInFlight()
        orchestrator.resetHistoryPhase()
        history.abortSession("clear_stale_c5")
        history.onSessionStart(reportedHistorySize)
        issueHistoryD2IfAllowed()
    }

    fun onSamplingClearConfirmed(source: String) {
        SyncSessionManager.cancelSamplingClearTimeout(session.macKey)
        // Ignored unless a sampling clear is in flight, so a late or repeated confirmation does
        // not finish the session twice.
        if (!orchestrator.samplingClearInFlight) return
        callbacks.log("#Native.Sampling.Clear.Confirmed >> mac=${session.macKey},source=$source")
        finishComplete("fullySynced")
    }

    fun onHistoryClearTimeout(timeoutMs: Long) {
        if (!orchestrator.historyClearInFlight) return
        callbacks.log("#Native.History.Clear.Timeout >> mac=${session.macKey},timeoutMs=$timeoutMs")
        // A timed-out clear is handled like a failed push: history is marked complete without the
        // device being cleared.
        forceAdvanceToSamplingAfterHistoryClearFailure("clear_timeout", timeoutMs)
    }

    fun onSamplingClearTimeout(timeoutMs: Long) {
        if (!orchestrator.samplingClearInFlight) return
        callbacks.log("#Native.Sampling.Clear.Timeout >> mac=${session.macKey},timeoutMs=$timeoutMs")
        // Sampling timeout aborts the clear and still ends the session.
        orchestrator.abortSamplingClearInFlight()
        finishComplete("clear_timeout")
    }

    /**
     * Ignored once history is complete; a zero history size leaves the expected size untouched.
     */
    fun onHistoryD2Response(d2HistorySize: Int, d2RawSize: Int) {
        if (orchestrator.historyPhaseComplete) return
        if (d2HistorySize > 0) {
            history.reconcileExpectedFromD2(d2HistorySize)
            session.latestHistorySize = d2HistorySize
        }
        if (d2RawSize >= 0) {
            session.latestRawSize = d2RawSize.coerceAtLeast(0)
            // lastDeclaredRawSize only grows: responses of 40 then 30 leave it at 40.
            if (d2RawSize > orchestrator.lastDeclaredRawSize) orchestrator.lastDeclaredRawSize = d2RawSize
        }
        maybeTryCompleteHistoryPhase("d2_response")
    }

    fun onHistoryBatch(summary: HistorySummary) {
        if (orchestrator.historyPhaseComplete) return
        // BG only ingests rows; there is no UI to dispatch progress to.
        val acceptedRows = ForegroundPipeline.parseHistoryRowsStatic(summary)
        history.ingestHistoryBatch(acceptedRows, summary.packetIndex)
        // Missing-index requests are scheduled after every batch and flushed at stream end.
        history.scheduleEnqueueMissingIndices()
        maybeTryCompleteHistoryPhase("history_batch")
    }

    fun onHistoryStreamEnd() {
        // When D2 responded with an empty history, skip the flush and hand off to sampling.
        val d2Hist = session.lastD2ResponseHistorySize
        // Applies only while a D2 is outstanding for an incomplete phase and its recorded response
        // reported no history.
        if (orchestrator.historyD2Sent && !orchestrator.historyPhaseComplete && d2Hist != null && d2Hist <= 0) {
            // Cleared so this empty-response path is taken at most once per D2.
            session.lastD2ResponseHistorySize = null
            callbacks.log(
                "#Native.History.StreamEnd.Empty >> mac=${session.macKey},rows=${history.acceptedRowCount},skipDc"
            )
            history.resetAfterClear()
            orchestrator.markHistoryPhaseComplete()
            if (session.shouldPullSampling(session.latestRawSize)) {
                orchestrator.samplingPhaseStarted = true
                sampling.onSessionStartOrUpdate(session.latestRawSize)
                issueSamplingD3IfAllowed()
            } else {
                finishComplete("d2EmptyHistory")
            }
            return
        }
        // Normal end: requests any still-missing indices, then checks whether history can be
        // cleared.
        history.flushEnqueueMissingIndices()
        maybeTryCompleteHistoryPhase("stream_end")
    }

    fun onSamplingBatch(batch: HfSamplingBatch) {
        // Sampling batches are only handled once the history phase is complete.
        if (!orchestrator.historyPhaseComplete) return
        // A batch can arrive before C5 started sampling, so the phase is started here with the
        // stored raw size.
        if (!orchestrator.samplingPhaseStarted) {
            orchestrator.samplingPhaseStarted = true
            sampling.onSessionStartOrUpdate(session.latestRawSize)
        }
        val acceptedRows = ForegroundPipeline.parseSamplingRowsStatic(batch)
        sampling.ingestSamplingBatch(acceptedRows, batch.packetIndex)
        // Uses the larger of the reported and expected sizes: raw 0 with 50 expected checks
        // against 50.
        val declaredRawSize = session.latestRawSize.coerceAtLeast(sampling.sessionExpectedSize)
        if (sampling.isFullySynced(declaredRawSize) && sampling.isIndexDispatchIdle()) {
            tryClearSampling(declaredRawSize)
        }
    }

    fun onSamplingStreamEnd() {
        // Unlike onSamplingBatch, this does not check that the history phase is complete.
        callbacks.log("#Native.Sampling.StreamEnd >> mac=${session.macKey}")
        sampling.flushEnqueueMissingIndices()
        val declaredRawSize = session.latestRawSize.coerceAtLeast(sampling.sessionExpectedSize)
        if (sampling.isFullySynced(declaredRawSize) && sampling.isIndexDispatchIdle()) {
            tryClearSampling(declaredRawSize)
        }
    }

    private fun issueHistoryD2IfAllowed() {
        // tryMarkHistoryD2SentForBackground gates the send, so at most one D2 goes out per history
        // phase.
        if (session.tryMarkHistoryD2SentForBackground()) {
            // Reset D2 response size — D2 is being sent now, not yet responded
            session.lastD2ResponseHistorySize = null
            // Lock the expected size at the moment D2 is issued.
            history.lockExpectedAtD2()
            session.markHistoryCommandIssued()
            callbacks.log("#Native.BG.History.D2 >> mac=${session.macKey}")
            // The command result is ignored; progress arrives through onHistoryD2Response and
            // onHistoryBatch.
            CommandIssuer.issueD2(session.sdkMac) { _ -> }
        } else if (session.transitionLock) {
            callbacks.log("#Native.BG.D2.Skip >> mac=${session.macKey},reason=transitionLock")
        }
    }

    private fun issueSamplingD3IfAllowed() {
        // D3 is sent at most once per phase and only when the current raw size warrants pulling
        // sampling.
        if (!orchestrator.samplingD3Sent && session.shouldPullSampling(session.latestRawSize)) {
            if (session.tryMarkSamplingD3SentForBackground()) {
                session.markSamplingCommandIssued()
                callbacks.log(
                    "#Native.BG.Sampling.D3 >> mac=${session.macKey},raw=${session.latestRawSize},force=${session.forceSamplingPull}"
                )
                CommandIssuer.issueD3(session.sdkMac) { _ -> }
            } else if (session.transitionLock) {
                callbacks.log("#Native.BG.D3.Skip >> mac=${session.macKey},reason=transitionLock")
            }
        }
    }

    /**
     * Guards run in order; tryBeginHistoryClear marks the clear in flight, so a second call while
     * pending issues nothing.
     */
    private fun tryClearHistory(declaredRecordSize: Int) {
        if (orchestrator.historyPhaseComplete) return
        if (!history.isHistoryIngestSatisfied(declaredRecordSize)) return
        if (!orchestrator.tryBeginHistoryClear()) return
        history.alignExpectedWhenIngestAhead(declaredRecordSize)
        callbacks.log("#Native.BG.History.Clear >> mac=${session.macKey}")
        // A failed push advances to sampling at once; a successful push arms the timeout, and
        // confirmation comes later from a C5 with zero history.
        CommandIssuer.issueClearHistory(session.sdkMac) { success ->
            if (!success) {
                callbacks.log("#Native.History.Clear.Fail >> mac=${session.macKey},reason=push_failed")
                forceAdvanceToSamplingAfterHistoryClearFailure("clear_push_failed")
            } else {
                callbacks.log("#Native.History.Clear.PushSent >> mac=${session.macKey}")
                SyncSessionManager.scheduleHistoryClearTimeout(session)
            }
        }
    }

    private fun forceAdvanceToSamplingAfterHistoryClearFailure(reason: String, timeoutMs: Long? = null) {
        // Returns if history is already complete, so a failure and a timeout cannot both advance
        // the phase.
        if (orchestrator.historyPhaseComplete) return
        SyncSessionManager.cancelHistoryClearTimeout(session.macKey)
        // timeoutMs appears in the log only when a timeout triggered the advance.
        callbacks.log(
            "#Native.History.Clear.Advance >> mac=${session.macKey},reason=$reason${timeoutMs?.let { ",timeoutMs=$it" }.orEmpty()},rows=${history.acceptedRowCount},raw=${session.latestRawSize}"
        )
        orchestrator.abortHistoryClearInFlight()
        history.abortSession(reason)
        orchestrator.markHistoryPhaseComplete()
        if (session.shouldPullSampling(session.latestRawSize)) {
            orchestrator.samplingPhaseStarted = true
            sampling.onSessionStartOrUpdate(session.latestRawSize)
            issueSamplingD3IfAllowed()
        } else {
            finishComplete(reason)
        }
    }

    private fun tryClearSampling(rawSize: Int) {
        if (!sampling.isFullySynced(rawSize)) return
        // Unlike history, a failed sampling push only drops the in-flight flag, so a later C5 or
        // batch can try the clear again.
        if (!orchestrator.tryBeginSamplingClear()) return
        CommandIssuer.issueClearSampling(session.sdkMac) { success ->
            if (!success) {
                orchestrator.abortSamplingClearInFlight()
            } else {
                callbacks.log("#Native.Sampling.Clear.PushSent >> mac=${session.macKey}")
                SyncSessionManager.scheduleSamplingClearTimeout(session)
            }
        }
    }

    private fun finishComplete(reason: String) {
        // Per-session flags and trackers are reset before the callback, so the callback sees a
        // cleared orchestrator.
        session.forceSamplingPull = false
        sampling.resetAfterClear()
        orchestrator.reset()
        callbacks.onSessionComplete(session, reason)
    }

    /** Declared history size as resolved by D2ResponsePolicy from the D2 response and the C5 value. */
    private fun effectiveHistoryDeclared(c5HistorySize: Int): Int =
        D2ResponsePolicy.effectiveHistoryDeclared(
            orchestrator.historyD2Sent,
            session.lastD2ResponseHistorySize,
            c5HistorySize,
            history.sessionExpectedSize
        )

    /**
     * Uses latestHistorySize, which both C5 and D2 responses update, and passes the real
     * phase-complete flag so completed phases stop here.
     */
    private fun maybeTryCompleteHistoryPhase(source: String) {
        val declared = effectiveHistoryDeclared(session.latestHistorySize)
        if (
            !BgHistoryCompletionPolicy.shouldTryClear(
                orchestrator.historyPhaseComplete,
                declared,
                history.isFullySynced(declared),
                history.isIndexDispatchIdle
            )
        ) {
            return
        }
        callbacks.log(
            "#Native.BG.History.Complete >> mac=${session.macKey},source=$source,declared=$declared,rows=${history.acceptedRowCount}"
        )
        tryClearHistory(declared)
    }
}
