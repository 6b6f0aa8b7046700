/*
 * Drives one device session's foreground sync: first the history phase, then the sampling phase,
 * then session completion. evaluateOnC5 is the entry point for each device report. It records the
 * declared history and raw sizes on the shared SyncSession, settles pending clear confirmations,
 * may preempt, and then requests history (D2), clears it, or moves on to sampling. Batch,
 * stream-end, clear-confirm and timeout callbacks feed rows into session.history and
 * session.sampling and retry the clear and force-end checks. Sampling only starts after
 * orchestrator.historyPhaseComplete is set, and completeSamplingPhase resets the orchestrator and
 * reports the session as finished.
 */
package com.lornevik.cgm.plugin.sync

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornevik.cgm.plugin.model.BloodSugarData
import com.lornevik.cgm.plugin.model.HfSamplingBatch
import com.lornevik.cgm.plugin.model.HistorySummary
import com.lornevik.cgm.plugin.model.NativeDeviceInfo
import com.lornevik.cgm.plugin.sync.policy.C5PreemptPolicy
import com.lornevik.cgm.plugin.sync.policy.PreconnectBridgePolicy

/**
 * 前台阶段执行器（前台历史 → 前台采样 → 会话完成）。
 */
class ForegroundPipeline(
    private val session: SyncSession,
    private val config: SyncConfig,
    private val callbacks: SyncSessionCallbacks
) {
    /**
     * Bound to the main looper, so the silence runnable always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The pending silence runnable is kept so it can be removed later; it is null whenever no
     * timer is armed.
     */
    private var uiSilentRunnable: Runnable? = null
    @get:JvmName("isSuppressProgress")
    var suppressProgress = false
        private set

    /**
     * These getters re-read session on every access, so they always use whichever objects the
     * session currently holds.
     */
    private val orchestrator get() = session.orchestrator
    private val history get() = session.history
    private val sampling get() = session.sampling

    /**
     * Steps run in this order: record sizes, settle in-flight clears, stall recovery, preempt or
     * update, UI entry, then the history branch or the sampling branch. Each history route
     * returns, so sampling is never started from the same report that still shows pending history.
     */
    fun evaluateOnC5(info: NativeDeviceInfo, freshConnect: Boolean) {
        val historySize = info.historySize
        val rawSize = info.rawSize
        // Stored before any branch so later batches, timers and clear checks see the newest
        // declared sizes.
        session.latestHistorySize = historySize
        session.latestRawSize = rawSize
        session.lastEvaluateUtcMs = System.currentTimeMillis()
        // A clear is in flight but the device still reports history, so the clear did not take
        // effect and history is restarted from this size.
        if (orchestrator.historyClearInFlight && historySize > 0) {
            handleHistoryClearStaleOnC5(historySize)
            return
        }
        // A zero history count while a clear is in flight counts as the clear confirmation;
        // sampling is then resumed in the same report if raw data is waiting.
        if (orchestrator.historyClearInFlight && historySize == 0) {
            onHistoryClearConfirmed("c5_zero")
            if (orchestrator.historyPhaseComplete && rawSize > 0) {
                if (session.shouldPullSampling(rawSize)) {
                    tryResumeSamplingFromC5(rawSize)
                } else {
                    logSamplingDefer(rawSize)
                }
            }
            return
        }
        // Same rule for sampling: a zero raw count after history is done confirms the sampling
        // clear and ends the session.
        if (orchestrator.samplingClearInFlight && rawSize == 0 && orchestrator.historyPhaseComplete) {
            onSamplingClearConfirmed("c5_zero")
            return
        }
        // Stall recovery runs before the preempt decision, so the policy sees any state the
        // recovery has reset.
        SyncStallHelper.applyStallRecoveryIfNeeded(session, historySize, rawSize, config, callbacks::log)
        // On preempt, all progress is dropped and a fresh history session starts at historySize.
        // Otherwise the orchestrator just takes the new sizes.
        if (shouldPreemptOnC5(historySize, rawSize, freshConnect)) {
            preemptSession(historySize, rawSize)
            history.onSessionStart(historySize)
        } else {
            orchestrator.onDeviceStatus(historySize, rawSize)
            // This is a one-shot flag: it is consumed here, so only the first report after a stall
            // reset skips the history session update.
            if (session.skipHistorySessionStartOnNextC5) {
                session.skipHistorySessionStartOnNextC5 = false
                callbacks.log("#Native.History.Session.SkipAfterStallReset >> mac=${session.macKey}")
            } else {
                history.onSessionStartOrUpdate(historySize)
            }
        }
        applyUiEntry(freshConnect, historySize > 0)
        // A fresh connect means the device answered directly, so the preconnect bridge for this
        // mac is ended.
        if (freshConnect) SyncSessionManager.endPreconnectBridge(session.macKey)
        if (historySize > 0) {
            emitProgressIfNeeded()
        }
        if (historySize > 0 && !orchestrator.historyPhaseComplete) {
            // Catch-up mode bypasses the already-synced and preconnect skip checks and always goes
            // through the D2 path.
            if (session.forceHistoryCatchUp) {
                callbacks.log(
                    "#Native.History.CatchUp.D2 >> mac=${session.macKey},hist=$historySize,rows=${history.acceptedRowCount}",
                )
                maybeIssueD2()
                tryClearHistory(historySize)
                maybeForceEndHistory()
                return
            }
            // 已全部同步的历史无需再发 D2 重拉。
            if (history.isFullySynced(historySize) && history.isIndexDispatchIdle) {
                callbacks.log(
                    "#Native.History.D2.Skip >> mac=${session.macKey},reason=alreadySynced,rows=${history.acceptedRowCount},expected=$historySize",
                )
                tryClearHistory(historySize)
                return
            }
            // When the preconnect bridge already delivered nearly all rows, D2 is not sent; the
            // tail packet and missing indices are re-requested instead.
            if (shouldSkipD2ForPreconnect(freshConnect, historySize)) {
                history.retryTailPacketIfRowsShort(historySize)
                history.scheduleEnqueueMissingIndices()
                tryClearHistory(historySize)
                maybeForceEndHistory()
                return
            }
            maybeIssueD2()
            tryClearHistory(historySize)
            maybeForceEndHistory()
            return
        }
        // The report shows no history and the phase is still open, so it ends without a clear;
        // completeHistoryPhase treats this reason like a confirmed clear and calls
        // resetAfterClear.
        if (!orchestrator.historyPhaseComplete) {
            completeHistoryPhase("noPendingHistory", sendClear = false)
            return
        }
        // The gate uses the larger of the stored and latest raw sizes, but the size passed on is
        // this report's rawSize.
        if (resolveEffectiveRawSize() > 0) {
            if (session.shouldPullSampling(rawSize)) {
                tryResumeSamplingFromC5(rawSize)
            } else {
                logSamplingDefer(rawSize)
                // Deferral before sampling ever started ends the session with reason
                // samplingDeferred.
                if (!orchestrator.samplingPhaseStarted) {
                    completeSamplingPhase("samplingDeferred")
                }
            }
        }
    }

    /**
     * Resumes or restarts sampling after a report. A round that is already running is either reset
     * (stale rows, or no ingest past the stall limit), left waiting for ingest, or advanced by
     * updating expected size, trying the clear and sending D3 once. A finalized round has its
     * flags cleared so tryBeginSamplingPhase can start a new one.
     */
    private fun tryResumeSamplingFromC5(rawSize: Int) {
        if (rawSize <= 0 || !orchestrator.historyPhaseComplete) return
        if (!session.shouldPullSampling(rawSize)) {
            logSamplingDefer(rawSize)
            return
        }
        if (orchestrator.samplingPhaseStarted) {
            if (!sampling.isSessionFinalized) {
                if (rawSize > 0 && sampling.hasStaleAcceptedRows(rawSize)) {
                    SyncStallHelper.resetSamplingPhase(session, rawSize)
                    tryBeginSamplingPhase()
                    return
                }
                // D3 went out but no rows have been accepted yet; the round waits unless the
                // no-ingest stall time has passed.
                if (rawSize > 0 && orchestrator.samplingD3Sent && sampling.acceptedRowCount == 0 && !sampling.isFullySynced(rawSize)) {
                    if (SyncStallHelper.shouldResetSamplingNoIngest(session, rawSize, config.syncStallResetMs)) {
                        SyncStallHelper.resetSamplingPhase(session, rawSize)
                        tryBeginSamplingPhase()
                        return
                    }
                    callbacks.log(
                        "#Native.Sampling.WaitIngest >> mac=${session.macKey},raw=$rawSize,accepted=0,d3Sent=true",
                    )
                    return
                }
                sampling.onSessionStartOrUpdate(rawSize)
                tryClearSampling(rawSize)
                // D3 is requested only when rows are still missing and tryMarkSamplingD3Sent
                // grants it; the local samplingD3Sent check is evaluated first.
                if (!sampling.isFullySynced(rawSize) && !orchestrator.samplingD3Sent && orchestrator.tryMarkSamplingD3Sent()) {
                    session.markSamplingCommandIssued()
                    callbacks.log("#Native.Sampling.Request.D3 >> mac=${session.macKey}")
                    // The D3 result is ignored here.
                    CommandIssuer.issueD3(session.sdkMac) { }
                }
                return
            }
            // Clearing both flags lets tryBeginSamplingPhase pass its samplingPhaseStarted guard.
            orchestrator.samplingPhaseStarted = false
            orchestrator.samplingD3Sent = false
        }
        tryBeginSamplingPhase()
    }

    /**
     * Each history packet is ingested by index, missing indices are scheduled, the silence timer
     * is renewed, and then the clear and force-end checks are retried.
     */
    fun onHistoryBatch(summary: HistorySummary) {
        val rows = parseHistoryRows(summary)
        val packetIndex = summary.packetIndex
        history.ingestHistoryBatch(rows, packetIndex)
        history.scheduleEnqueueMissingIndices()
        renewUiProgressTimer()
        emitProgressIfNeeded()
        // The clear check uses the larger of the expected size and the last declared size. For
        // example, expected 120 with latestHistorySize 0 (after onConnectSuccess) checks against
        // 120.
        tryClearHistory(history.sessionExpectedSize.coerceAtLeast(session.latestHistorySize))
        maybeForceEndHistory()
    }

    fun onHistoryClearConfirmed(source: String) {
        // The timeout is cancelled before the guard, so a late or duplicate confirmation still
        // stops the timer.
        SyncSessionManager.cancelHistoryClearTimeout(session.macKey)
        if (!orchestrator.historyClearInFlight && orchestrator.historyPhaseComplete) return
        callbacks.log("#Native.History.Clear.Confirmed >> mac=${session.macKey},source=$source")
        // The device is now empty, so later max() calculations no longer use the old declared
        // count.
        session.latestHistorySize = 0
        completeHistoryPhase("fullySynced", sendClear = true)
    }

    fun onSamplingClearConfirmed(source: String) {
        SyncSessionManager.cancelSamplingClearTimeout(session.macKey)
        // Without a clear in flight, a confirmation has nothing to finish and is ignored.
        if (!orchestrator.samplingClearInFlight) return
        callbacks.log("#Native.Sampling.Clear.Confirmed >> mac=${session.macKey},source=$source")
        completeSamplingPhase("fullySynced")
    }

    /**
     * 历史清空请求已发出但超时未收到确认：主动结束历史阶段并推进到采样阶段。
     */
    fun onHistoryClearTimeout(timeoutMs: Long) {
        // A timeout that fires after the clear was already confirmed or aborted does nothing.
        if (!orchestrator.historyClearInFlight) return
        callbacks.log("#Native.History.Clear.Timeout >> mac=${session.macKey},timeoutMs=$timeoutMs")
        forceAdvanceToSamplingAfterHistoryClearFailure("clear_timeout", timeoutMs)
    }

    fun onSamplingClearTimeout(timeoutMs: Long) {
        if (!orchestrator.samplingClearInFlight) return
        callbacks.log("#Native.Sampling.Clear.Timeout >> mac=${session.macKey},timeoutMs=$timeoutMs")
        // The in-flight clear is aborted before the session completes, so completion does not wait
        // on the lost confirmation.
        orchestrator.abortSamplingClearInFlight()
        completeSamplingPhase("clear_timeout")
    }

    /**
     * Sampling packets are dropped until history is done. The first packet that arrives before
     * tryBeginSamplingPhase has run starts the phase here.
     */
    fun onSamplingBatch(batch: HfSamplingBatch) {
        if (!orchestrator.historyPhaseComplete) return
        if (!orchestrator.samplingPhaseStarted) {
            orchestrator.samplingPhaseStarted = true
            beginSamplingPhase(resolveEffectiveRawSize())
        }
        val rows = parseSamplingRows(batch)
        sampling.ingestSamplingBatch(rows, batch.packetIndex)
        // The clear check uses the larger of the latest raw size and the expected size, for
        // example raw 0 and expected 64 gives 64.
        tryClearSampling(session.latestRawSize.coerceAtLeast(sampling.sessionExpectedSize))
        maybeForceEndSampling()
    }

    /** 连接成功：复位 UI 进度状态，并对齐预连接期间已收到的历史。 */
    fun onConnectSuccess() {
        // latestHistorySize is set to 0 before alignment, so tryAlignPreconnectHistory only logs
        // here (declared is 0) and the clear decision waits for the next device report.
        onConnectSuccessForUi()
        session.latestHistorySize = 0
        tryAlignPreconnectHistory()
    }

    /** 仅复位 UI 进度状态，不改动会话标志位。 */
    fun onConnectSuccessForUi() {
        cancelUiProgressTimer()
        suppressProgress = false
    }

    /**
     * Runs when rows arrive over the preconnect bridge. It is skipped in catch-up mode, since that
     * path always issues D2.
     */
    fun onPreconnectBridgeIngest() {
        if (session.forceHistoryCatchUp) {
            return
        }
        renewUiProgressTimer()
        // Progress is only reported once both the expected size and a declared size are known, so
        // the percentage has a real denominator.
        if (history.sessionExpectedSize > 0 && session.latestHistorySize > 0) {
            emitProgressIfNeeded()
        }
        // Takes whichever size is known; for example, latest 0 and expected 50 gives a declared
        // size of 50.
        val declared = session.latestHistorySize.coerceAtLeast(history.sessionExpectedSize)
        if (declared > 0 && history.isFullySynced(declared) && history.isIndexDispatchIdle) {
            callbacks.log(
                "#Native.History.D2.Skip >> mac=${session.macKey},reason=realtimeBridgeSynced,rows=${history.acceptedRowCount},expected=$declared",
            )
            tryClearHistory(declared)
        }
    }

    /**
     * Checks whether rows received before connecting already cover the declared history. It does
     * nothing once D2 was sent or history is complete.
     */
    fun tryAlignPreconnectHistory() {
        if (orchestrator.historyD2Sent || orchestrator.historyPhaseComplete) return
        val connectedRows = history.acceptedRowCount
        if (connectedRows <= 0) return
        val declared = session.latestHistorySize
        callbacks.log(
            "#Native.History.Preconnect.Align >> mac=${session.macKey},rows=$connectedRows,declared=$declared,deferProgressUntilC5=1",
        )
        if (declared > 0 && history.isFullySynced(declared) && history.isIndexDispatchIdle) {
            // Seeds the expected size when none exists, so the clear and baseline checks have a
            // value to compare against.
            if (history.sessionExpectedSize <= 0) {
                history.onSessionStartOrUpdate(declared)
            }
            callbacks.log(
                "#Native.History.D2.Skip >> mac=${session.macKey},reason=preconnectSynced,rows=$connectedRows,expected=$declared",
            )
            tryClearHistory(declared)
        }
    }

    /**
     * A D2 response with a non-positive history size means there is nothing to stream, so the
     * phase ends without a clear. Otherwise, any missing indices are enqueued now.
     */
    fun onHistoryStreamEnd() {
        val lastD2Hist = session.lastD2ResponseHistorySize
        if (orchestrator.historyD2Sent && !orchestrator.historyPhaseComplete && lastD2Hist != null && lastD2Hist <= 0) {
            // Reset so the same response value cannot end a later history round.
            session.lastD2ResponseHistorySize = null
            callbacks.log(
                "#Native.History.StreamEnd.Empty >> mac=${session.macKey},rows=${history.acceptedRowCount},skipDc",
            )
            completeHistoryPhase("d2EmptyHistory", sendClear = false)
            return
        }
        history.flushEnqueueMissingIndices()
    }

    /**
     * Stream end for sampling enqueues missing packets, then retries the clear and give-up checks
     * in that order.
     */
    fun onSamplingStreamEnd() {
        callbacks.log("#Native.Sampling.StreamEnd >> mac=${session.macKey}")
        sampling.flushEnqueueMissingIndices()
        tryClearSampling(session.latestRawSize.coerceAtLeast(sampling.sessionExpectedSize))
        maybeForceEndSampling()
    }

    /**
     * Order matters: UI is silenced first, historyProgressUiConsumed is reset so the next fresh
     * connect gets explicit progress again, then both sub-sessions are aborted, the orchestrator
     * is reset, and the callback fires last.
     */
    fun onDisconnect(reason: String) {
        session.forceHistoryCatchUp = false
        cancelUiProgressTimer()
        suppressProgress = true
        history.enterSilentMode()
        session.historyProgressUiConsumed = false
        history.abortSession(reason)
        sampling.abortSession(reason)
        orchestrator.reset()
        callbacks.onSessionAborted(session, reason)
        callbacks.log("#Native.History.Ui.Reset >> mac=${session.macKey},reason=$reason")
    }

    fun onAppPaused() {
        // Records whether a phase was active when the app went to the background.
        session.drainingForeground = session.phaseActive()
        suppressProgress = true
    }

    fun onAppResumed() {
        suppressProgress = false
    }

    /**
     * Runs a normal evaluation with synthetic sizes. freshConnect is false, so applyUiEntry takes
     * the silent path, and completeSamplingPhase adds the expiration_ prefix to the reason.
     */
    fun startExpirationSilent(historySize: Int, rawSize: Int) {
        session.expirationSilent = true
        suppressProgress = true
        history.enterSilentMode()
        callbacks.log("#Native.Expiration.Silent.Start >> mac=${session.macKey},hist=$historySize,raw=$rawSize")
        evaluateOnC5(syntheticDeviceInfo(historySize, rawSize), freshConnect = false)
    }

    fun abortExpirationSilent(reason: String) {
        // onDisconnect runs first; the flag is cleared afterwards.
        onDisconnect(reason)
        session.expirationSilent = false
    }

    /**
     * Lets a caller force the sampling pull once history is done and raw data is known.
     * forceSamplingPull shows in defer logs and is cleared by completeSamplingPhase.
     */
    fun forceStartSamplingIfReady() {
        if (!orchestrator.historyPhaseComplete) return
        val raw = resolveEffectiveRawSize()
        if (raw <= 0) return
        session.forceSamplingPull = true
        if (orchestrator.samplingPhaseStarted) {
            tryResumeSamplingFromC5(raw)
        } else {
            tryBeginSamplingPhase()
        }
    }

    /**
     * Delegates the decision to C5PreemptPolicy. It also logs the case where a fresh connect did
     * not preempt because preconnect rows were already accepted.
     */
    private fun shouldPreemptOnC5(historySize: Int, rawSize: Int, freshConnect: Boolean): Boolean {
        val preempt = C5PreemptPolicy.shouldPreempt(
            freshConnect = freshConnect,
            historyAccepted = history.acceptedRowCount,
            samplingAccepted = sampling.acceptedRowCount,
            canPreemptNow = orchestrator.canPreemptNow(config),
            historySize = historySize,
            rawSize = rawSize,
            historyPhaseComplete = orchestrator.historyPhaseComplete,
            historyFullySynced = history.isFullySynced(historySize),
            samplingPhaseStarted = orchestrator.samplingPhaseStarted,
            samplingFullySynced = sampling.isFullySynced(rawSize),
        )
        if (!preempt && freshConnect && history.acceptedRowCount > 0) {
            callbacks.log(
                "#Native.Session.Preempt.Skip >> mac=${session.macKey},reason=freshConnectPreconnect,rows=${history.acceptedRowCount}",
            )
        }
        return preempt
    }

    private fun shouldSkipD2ForPreconnect(freshConnect: Boolean, declaredHistory: Int): Boolean {
        // The second value is only used for logging. For example, declared 130 with 128 rows
        // accepted logs delta=2.
        val (skip, deltaBelowSkipThreshold) = PreconnectBridgePolicy.shouldSkipD2ForPreconnect(
            freshConnect = freshConnect,
            historyD2Sent = orchestrator.historyD2Sent,
            acceptedRows = history.acceptedRowCount,
            declaredHist = declaredHistory,
            bumpMax = HistorySyncState.PRECONNECT_EXPECTED_BUMP_MAX,
        )
        if (deltaBelowSkipThreshold) {
            val connectedRows = history.acceptedRowCount
            callbacks.log(
                "#Native.History.D2.Skip >> mac=${session.macKey},reason=preconnectDelta,rows=$connectedRows,expected=$declaredHistory,delta=${declaredHistory - connectedRows}",
            )
        }
        return skip
    }

    /**
     * Drops both sub-sessions, re-seeds the orchestrator with the new sizes and marks it
     * preempted. The caller then starts a new history session.
     */
    private fun preemptSession(historySize: Int, rawSize: Int) {
        callbacks.log(
            "#Native.Session.Preempt >> mac=${session.macKey},hist=${history.acceptedRowCount},raw=${sampling.acceptedRowCount}",
        )
        cancelUiProgressTimer()
        history.abortSession("c5_preempt")
        sampling.abortSession("c5_preempt")
        orchestrator.reset()
        orchestrator.onDeviceStatus(historySize, rawSize)
        orchestrator.markPreempted()
    }

    /**
     * Explicit progress is shown at most once per connection: only on a fresh connect while
     * historyProgressUiConsumed is false. Every other case with pending history goes silent.
     */
    private fun applyUiEntry(freshConnect: Boolean, hasPendingHistory: Boolean) {
        if (!hasPendingHistory) return
        if (freshConnect && !session.historyProgressUiConsumed) {
            history.resetUiModeForReconnect()
            suppressProgress = false
            session.historyProgressUiConsumed = true
            armUiProgressTimer()
            callbacks.log("#Native.History.Ui.Explicit >> mac=${session.macKey}")
        } else {
            history.enterSilentMode()
            suppressProgress = true
            callbacks.log(
                "#Native.History.Ui.Silent >> mac=${session.macKey},freshConnect=$freshConnect,consumed=${session.historyProgressUiConsumed}",
            )
        }
    }

    private fun maybeIssueD2() {
        // Returns early unless the orchestrator grants the D2 mark.
        if (!orchestrator.tryMarkHistoryD2Sent()) return
        // Cleared before sending, so onHistoryStreamEnd only sees a value set by the response to
        // this request.
        session.lastD2ResponseHistorySize = null
        history.lockExpectedAtD2()
        session.markHistoryCommandIssued()
        callbacks.log("#Native.History.Request.D2 >> mac=${session.macKey}")
        CommandIssuer.issueD2(session.sdkMac) { ok ->
            callbacks.log("#Native.History.Request.D2 >> mac=${session.macKey},ok=$ok")
        }
    }

    /**
     * Sends the history clear once ingest satisfies the declared size and the orchestrator grants
     * the clear. Push failure moves straight on to sampling; success arms the confirmation
     * timeout.
     */
    private fun tryClearHistory(declared: Int) {
        if (orchestrator.historyPhaseComplete || history.isSessionFinalized || declared <= 0) return
        if (!history.isHistoryIngestSatisfied(declared)) return
        if (!orchestrator.tryBeginHistoryClear()) return
        history.alignExpectedWhenIngestAhead(declared)
        val accepted = history.acceptedRowCount
        val historyBaseline = history.historySyncBaseline(declared)
        // The hint is added when more rows were accepted than the baseline, for example 125 rows
        // against 120 expected.
        val satisfiedHint = if (accepted > historyBaseline) ",satisfied=ge" else ""
        callbacks.log(
            "#Native.History.SyncComplete >> mac=${session.macKey},rows=$accepted,expected=$historyBaseline$satisfiedHint",
        )
        CommandIssuer.issueClearHistory(session.sdkMac) { ok ->
            if (!ok) {
                callbacks.log("#Native.History.Clear.Fail >> mac=${session.macKey},reason=push_failed")
                forceAdvanceToSamplingAfterHistoryClearFailure("clear_push_failed")
            } else {
                callbacks.log("#Native.History.Clear.PushSent >> mac=${session.macKey}")
                SyncSessionManager.scheduleHistoryClearTimeout(session)
            }
        }
    }

    /**
     * Ends history without a clear when the clear cannot be confirmed. Without a timeoutMs, no
     * timeout hint is logged.
     */
    private fun forceAdvanceToSamplingAfterHistoryClearFailure(
        reason: String,
        timeoutMs: Long? = null,
    ) {
        if (orchestrator.historyPhaseComplete) return
        SyncSessionManager.cancelHistoryClearTimeout(session.macKey)
        val timeoutHint = timeoutMs?.let { ",timeoutMs=$it" }.orEmpty()
        callbacks.log(
            "#Native.History.Clear.Advance >> mac=${session.macKey},reason=$reason$timeoutHint,rows=${history.acceptedRowCount},raw=${session.latestRawSize}",
        )
        orchestrator.abortHistoryClearInFlight()
        completeHistoryPhase(reason, sendClear = false)
    }

    /**
     * The device kept its history after a clear, so the timer and clear are dropped, the phase is
     * reset, and a new session of historySize is started with a fresh D2.
     */
    private fun handleHistoryClearStaleOnC5(historySize: Int) {
        SyncSessionManager.cancelHistoryClearTimeout(session.macKey)
        callbacks.log(
            "#Native.History.Clear.StaleC5 >> mac=${session.macKey},hist=$historySize,source=c5",
        )
        orchestrator.abortHistoryClearInFlight()
        orchestrator.resetHistoryPhase()
        history.abortSession("clear_stale_c5")
        history.onSessionStart(historySize)
        maybeIssueD2()
    }

    /**
     * Does nothing if the phase is already complete. A finished clear or empty history calls
     * resetAfterClear, while other reasons abort. The phase is marked complete before
     * tryBeginSamplingPhase because that method requires it.
     */
    private fun completeHistoryPhase(reason: String, sendClear: Boolean) {
        if (orchestrator.historyPhaseComplete) return
        session.forceHistoryCatchUp = false
        if (sendClear || reason == "noPendingHistory") {
            history.resetAfterClear()
        } else {
            history.abortSession(reason)
        }
        cancelUiProgressTimer()
        orchestrator.markHistoryPhaseComplete()
        history.enterSilentMode()
        suppressProgress = true
        callbacks.log("#Native.History.SyncEnd >> mac=${session.macKey},reason=$reason")
        tryBeginSamplingPhase()
    }

    /**
     * Starts sampling at most once per round, and only after history is complete. A deferred pull
     * completes the whole session.
     */
    private fun tryBeginSamplingPhase() {
        if (orchestrator.samplingPhaseStarted || !orchestrator.historyPhaseComplete) return
        val raw = resolveEffectiveRawSize()
        if (!session.shouldPullSampling(raw)) {
            logSamplingDefer(raw)
            completeSamplingPhase("samplingDeferred")
            return
        }
        orchestrator.samplingPhaseStarted = true
        beginSamplingPhase(raw)
    }

    /**
     * Example: lastDeclaredRawSize 40 and latestRawSize 0 gives 40.
     */
    private fun resolveEffectiveRawSize(): Int =
        maxOf(orchestrator.lastDeclaredRawSize, session.latestRawSize)

    private fun logSamplingDefer(raw: Int) {
        callbacks.log(
            "#Native.Sampling.Defer >> mac=${session.macKey},raw=$raw,auto=${config.enableAutoSamplingD3},independent=${config.enableIndependentSamplingD3},threshold=${config.samplingD3TriggerRawSize},force=${session.forceSamplingPull}",
        )
    }

    /**
     * Falls back to the stored raw size when none is given. lastDeclaredRawSize only grows here. A
     * raw size of zero or less completes the session, and after D3 the clear is tried at once in
     * case the rows are already present.
     */
    private fun beginSamplingPhase(rawSize: Int) {
        val raw = if (rawSize > 0) rawSize else resolveEffectiveRawSize()
        if (raw > orchestrator.lastDeclaredRawSize) {
            orchestrator.lastDeclaredRawSize = raw
        }
        if (!session.shouldPullSampling(raw)) {
            logSamplingDefer(raw)
            completeSamplingPhase("samplingDeferred")
            return
        }
        sampling.onSessionStartOrUpdate(raw)
        if (raw <= 0) {
            callbacks.log(
                "#Native.Sampling.Skip >> mac=${session.macKey},reason=noPendingSampling,lastDeclared=${orchestrator.lastDeclaredRawSize},latestRaw=${session.latestRawSize}",
            )
            completeSamplingPhase("noPendingSampling")
            return
        }
        if (orchestrator.tryMarkSamplingD3Sent()) {
            session.markSamplingCommandIssued()
            callbacks.log("#Native.Sampling.Request.D3 >> mac=${session.macKey},raw=$raw,force=${session.forceSamplingPull}")
            CommandIssuer.issueD3(session.sdkMac) { }
        }
        tryClearSampling(raw)
    }

    /**
     * The checks short-circuit, so tryBeginSamplingClear is only requested after the other
     * conditions pass. A failed push only aborts the in-flight clear, leaving later batches or
     * reports free to retry.
     */
    private fun tryClearSampling(declared: Int) {
        if (
            sampling.isSessionFinalized ||
            declared <= 0 ||
            !sampling.isFullySynced(declared) ||
            !orchestrator.tryBeginSamplingClear()
        ) return
        callbacks.log(
            "#Native.Sampling.SyncComplete >> mac=${session.macKey},rows=${sampling.acceptedRowCount},expected=$declared",
        )
        CommandIssuer.issueClearSampling(session.sdkMac) { ok ->
            if (!ok) {
                orchestrator.abortSamplingClearInFlight()
            } else {
                callbacks.log("#Native.Sampling.Clear.PushSent >> mac=${session.macKey}")
                SyncSessionManager.scheduleSamplingClearTimeout(session)
            }
        }
    }

    /**
     * Resets the whole orchestrator, including the history flags, so the next report starts a new
     * session. During expiration, the reason is prefixed, for example fullySynced becomes
     * expiration_fullySynced.
     */
    private fun completeSamplingPhase(reason: String) {
        session.forceSamplingPull = false
        sampling.resetAfterClear()
        orchestrator.reset()
        var finalReason = reason
        if (session.expirationSilent) finalReason = "expiration_$finalReason"
        session.expirationSilent = false
        callbacks.onSessionComplete(session, finalReason)
        callbacks.log("#Native.Session.Complete >> mac=${session.macKey},reason=$finalReason")
    }

    /**
     * Ends history once every packet index is dispatched and the packet range is covered. It
     * clears if the rows are fully synced and gives up without a clear otherwise.
     */
    private fun maybeForceEndHistory() {
        val expected = history.sessionExpectedSize
        if (expected <= 0 || orchestrator.historyPhaseComplete) return
        if (!history.isIndexDispatchIdle) return
        if (!history.isPacketRangeSatisfied(expected)) return
        if (history.isFullySynced(expected)) {
            tryClearHistory(expected)
        } else {
            forceEndHistoryNoClear(expected)
        }
    }

    /**
     * Unlike completeHistoryPhase, this leaves forceHistoryCatchUp and suppressProgress unchanged
     * and sends no clear.
     */
    private fun forceEndHistoryNoClear(declared: Int) {
        callbacks.log("#Native.History.Phase.ForceEnd.NoClear >> mac=${session.macKey},expected=$declared")
        history.abortSession("packetsGiveUp")
        cancelUiProgressTimer()
        orchestrator.markHistoryPhaseComplete()
        tryBeginSamplingPhase()
    }

    /**
     * Same idea for sampling, using the expected size or else the effective raw size. Giving up
     * aborts sampling and reports an abort without resetting the orchestrator.
     */
    private fun maybeForceEndSampling() {
        if (!orchestrator.samplingPhaseStarted) return
        val expected = if (sampling.sessionExpectedSize > 0) sampling.sessionExpectedSize
            else resolveEffectiveRawSize()
        if (expected <= 0 || !sampling.isIndexDispatchIdle()) return
        if (!sampling.isPacketRangeSatisfied(expected)) return
        if (sampling.isFullySynced(expected)) {
            tryClearSampling(expected)
        } else {
            sampling.abortSession("packetsGiveUp")
            callbacks.onSessionAborted(session, "packetsGiveUp")
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one silence runnable is pending. If it is
     * not renewed within historyUiSyncProgressTimeoutMs, the UI switches to silent.
     */
    private fun armUiProgressTimer() {
        cancelUiProgressTimer()
        uiSilentRunnable = Runnable {
            history.enterSilentMode()
            suppressProgress = true
            callbacks.log("#Native.History.Silent.Timeout >> mac=${session.macKey}")
        }.also {
            mainHandler.postDelayed(it, config.historyUiSyncProgressTimeoutMs)
        }
    }

    private fun renewUiProgressTimer() {
        // Renewing only happens while progress is visible; once silent, the timer stays off.
        if (suppressProgress || history.isSilent) return
        armUiProgressTimer()
    }

    private fun cancelUiProgressTimer() {
        uiSilentRunnable?.let { mainHandler.removeCallbacks(it) }
        uiSilentRunnable = null
    }

    /**
     * Progress is emitted only when it is visible and both sizes are known. For example, 30 synced
     * rows, expected 100 and latest 120 gives full 120 and 25.0%; coerceIn caps the value at 100
     * when synced exceeds full.
     */
    private fun emitProgressIfNeeded() {
        if (suppressProgress || history.isSilent) return
        val expected = history.sessionExpectedSize
        if (expected <= 0 || session.latestHistorySize <= 0) return
        val full = expected.coerceAtLeast(session.latestHistorySize)
        val synced = history.acceptedRowCount
        val pct = (synced.toDouble() / full * 100.0).coerceIn(0.0, 100.0)
        callbacks.onSessionProgress(session, synced, full, pct)
    }

    private fun parseHistoryRows(summary: HistorySummary): List<HistoryIngestRow> =
        parseHistoryRowsStatic(summary)

    private fun parseSamplingRows(batch: HfSamplingBatch): List<SamplingIngestRow> =
        parseSamplingRowsStatic(batch)

    companion object {
        // A blank payload yields no rows. Any parse exception is caught and also yields an empty
        // list, so a malformed batch adds nothing.
        fun parseHistoryRowsStatic(summary: HistorySummary): List<HistoryIngestRow> {
            val raw = summary.items
            if (raw.isBlank()) return emptyList()
            return try {
                val type = object : TypeToken<List<BloodSugarData>>() {}.type
                val items: List<BloodSugarData> = Gson().fromJson(raw, type)
                items.map { HistoryIngestRow(utc = it.utc, srcValue = it.srcValue) }
            } catch (_: Exception) {
                emptyList()
            }
        }

        // Maps each sampling point directly; there is no parsing step here that could fail.
        fun parseSamplingRowsStatic(batch: HfSamplingBatch): List<SamplingIngestRow> =
            batch.points.map { SamplingIngestRow(utc = it.utc, srcValue = it.srcValue) }

        /**
         * 合成仅携带 `historySize`/`rawSize` 的 [NativeDeviceInfo]，供 [evaluateOnC5] 使用
         * （evaluate 仅读取这两个字段）。
         */
        fun syntheticDeviceInfo(historySize: Int, rawSize: Int): NativeDeviceInfo =
            NativeDeviceInfo(0, 0, "", 0L, 0, 0, 0, historySize, "", 0, 0, rawSize)
    }
}
