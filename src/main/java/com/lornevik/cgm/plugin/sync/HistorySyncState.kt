/*
 * Tracks one device's history-sync session: how many rows the device is expected to hold, the
 * packet count derived from that, which packet indices and deduplicated row keys have arrived, and
 * a queue of missing indices requested in batches through onDispatchDc. Callers start or update a
 * session from a declared size, feed each received packet to ingestHistoryBatch, and call
 * enqueueMissingIndices (directly or coalesced) to request gaps. Each batch is resent on a
 * main-looper timeout up to the configured attempt count, after which its still-missing indices
 * are marked skipped, and completion checks count skipped packets as covered. sessionGeneration is
 * bumped on start, clear and abort so timeout runnables armed earlier do nothing. All state is
 * plain mutable fields with no locking, and both timers post to the main looper.
 */
package com.lornevik.cgm.plugin.sync

import android.os.Handler
import android.os.Looper
import com.lornevik.cgm.plugin.NativeSyncHandler
import com.lornevik.cgm.plugin.sync.policy.D2ResponsePolicy
import java.util.ArrayDeque

/** History-sync session state: expected size, packet tracking and DC index dispatch. */
class HistorySyncState(
    private val macKey: String,
    private val config: SyncConfig,
    private val onDispatchDc: (List<Int>) -> Unit,
) {
    /**
     * Both the index timeout and the enqueue coalesce runnables are posted here, so their
     * callbacks run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * False means silent: explicitSyncProgressPercent then reports 0.0; set back to true by
     * resetUiModeForReconnect, resetAfterClear and abortSession.
     */
    private var explicitUiMode = true
    /**
     * Captured by armIndexTimer; a timeout runnable whose captured value no longer matches returns
     * without acting.
     */
    private var sessionGeneration = 0

    /**
     * Held so the pending callbacks can be removed with removeCallbacks before re-arming or on
     * reset.
     */
    private var indexTimeoutRunnable: Runnable? = null
    private var enqueueCoalesceRunnable: Runnable? = null
    /**
     * While set, onSessionStartOrUpdate only grows the expectation instead of restarting, and the
     * flag is passed to D2ResponsePolicy.
     */
    private var d2ExpectedLocked = false

    /** When false, the index response timer is not armed. */
    var indexResponseTimerEnabled = true

    private var sessionExpectedHistorySize = 0
    /**
     * Always ceil(sessionExpectedHistorySize / rows per packet), or 0 when no size is known;
     * recomputed wherever the size changes.
     */
    private var sessionExpectedMaxPacketIndex = 0
    /**
     * Once true, enqueue, dispatch and timeout handling do nothing until onSessionStart clears it.
     */
    private var sessionFinalized = false

    /**
     * Indices with packetIndex > 0 that have arrived; the gap scan and the batch-completion check
     * read it.
     */
    private val receivedPacketIndices = mutableSetOf<Int>()
    private val acceptedRecordKeys = mutableSetOf<String>()
    /**
     * Indices sent in a batch but not yet received; enqueueMissingIndices leaves them out so they
     * are not queued twice.
     */
    private val pendingIndexRequests = mutableSetOf<Int>()
    /**
     * Indices abandoned after the last attempt; they are never requested again and count as
     * covered in isPacketRangeComplete.
     */
    private val skippedPacketIndices = mutableSetOf<Int>()
    private val indexDispatchQueue = ArrayDeque<Int>()
    /**
     * The single in-flight batch; a new one is only formed when this is empty.
     */
    private val activeBatch = mutableListOf<Int>()
    private var activeBatchAttempt = 0

    val isD2ExpectedLocked: Boolean get() = d2ExpectedLocked
    val acceptedRowCount: Int get() = acceptedRecordKeys.size
    val isSilent: Boolean get() = !explicitUiMode
    val isSessionFinalized: Boolean get() = sessionFinalized
    val sessionExpectedSize: Int get() = sessionExpectedHistorySize
    val isIndexDispatchIdle: Boolean get() = activeBatch.isEmpty() && indexDispatchQueue.isEmpty()
    val currentSessionGeneration: Int get() = sessionGeneration

    /**
     * Example: 37 accepted rows of 50 expected gives 74.0; more accepted rows than expected is
     * clamped to 100.0.
     */
    fun explicitSyncProgressPercent(): Double {
        if (isSilent || sessionExpectedHistorySize <= 0) return 0.0
        val ratio = acceptedRecordKeys.size.toDouble() / sessionExpectedHistorySize * 100.0
        return ratio.coerceIn(0.0, 100.0)
    }

    // ── Session lifecycle ────────────────────────────────────────────

    fun onSessionStart(historySize: Int) {
        // Bumping the generation makes any timeout runnable from the previous session a no-op even
        // if removal misses it.
        sessionGeneration++
        sessionFinalized = false
        receivedPacketIndices.clear()
        acceptedRecordKeys.clear()
        pendingIndexRequests.clear()
        skippedPacketIndices.clear()
        indexDispatchQueue.clear()
        activeBatch.clear()
        activeBatchAttempt = 0
        cancelIndexTimer()
        cancelEnqueueCoalesceTimer()

        // Negative sizes become 0; for example, with 6 rows per packet a size of 50 expects
        // packets 1 to 9.
        sessionExpectedHistorySize = historySize.coerceAtLeast(0)
        sessionExpectedMaxPacketIndex =
            expectedPacketCeil(sessionExpectedHistorySize, config.historyRowsPerPacket)
        d2ExpectedLocked = false
        log(
            "#Native.History.Session.Start >> mac=$macKey," +
                "expRows=$sessionExpectedHistorySize,expPkt=$sessionExpectedMaxPacketIndex",
        )
    }

    /** Keep existing session when device declares the same or larger history — do not reset on transient shrink. */
    fun onSessionStartOrUpdate(historySize: Int) {
        // Decides whether a newly declared size keeps, extends or restarts the session. Example
        // with 100 expected and 100 accepted: declaring 90 keeps, declaring 101 extends (101 − 100
        // ≤ 1), declaring 105 restarts through onSessionStart and drops all accepted rows.
        val declared = historySize.coerceAtLeast(0)
        if (declared <= 0) return
        // With the expectation locked, only growth through refreshExpectedFromDevice is allowed;
        // the session is never restarted here.
        if (d2ExpectedLocked) {
            refreshExpectedFromDevice(declared)
            return
        }
        // Both keep branches require accepted rows; with none, a matching or smaller declared size
        // still falls through to a full restart.
        if (sessionExpectedHistorySize == declared && acceptedRecordKeys.isNotEmpty()) {
            log("#Native.History.Session.Keep >> mac=$macKey,expRows=$declared,rows=${acceptedRecordKeys.size}")
            return
        }
        if (sessionExpectedHistorySize > 0 && declared < sessionExpectedHistorySize && acceptedRecordKeys.isNotEmpty()) {
            log("#Native.History.Session.Keep >> mac=$macKey,declared=$declared,exp=${sessionExpectedHistorySize}")
            return
        }
        if (acceptedRecordKeys.isNotEmpty() && declared > sessionExpectedHistorySize &&
            declared - acceptedRecordKeys.size <= 1
        ) {
            val old = sessionExpectedHistorySize
            refreshExpectedFromDevice(declared)
            log("#Native.History.Session.Extend >> mac=$macKey,old=$old,new=$declared,rows=${acceptedRecordKeys.size}")
            return
        }
        // No expected size yet but rows already ingested — extend session, do not clear evidence.
        if (acceptedRecordKeys.isNotEmpty() && sessionExpectedHistorySize <= 0 &&
            declared >= acceptedRecordKeys.size
        ) {
            sessionExpectedHistorySize = declared
            sessionExpectedMaxPacketIndex =
                expectedPacketCeil(declared, config.historyRowsPerPacket)
            log("#Native.History.Session.Extend >> mac=$macKey,fromRows=${acceptedRecordKeys.size},new=$declared")
            return
        }
        // Reached when no keep or extend rule matched, including the first declaration of a
        // session.
        onSessionStart(declared)
    }

    /**
     * If fewer rows are accepted than expected, forgets receipt of the last packet so the gap scan
     * requests it again. Example: 50 expected with 6 rows per packet makes packet 9 the tail. A
     * tail index already in skippedPacketIndices or pendingIndexRequests is still filtered out by
     * enqueueMissingIndices.
     */
    fun retryTailPacketIfRowsShort(declared: Int) {
        if (sessionFinalized || declared <= 0) return
        refreshExpectedFromDevice(declared)
        val expected = sessionExpectedHistorySize.takeIf { it > 0 } ?: declared
        if (acceptedRecordKeys.size >= expected) return
        val lastPkt = expectedPacketCeil(expected, config.historyRowsPerPacket)
        if (lastPkt <= 0) return
        if (receivedPacketIndices.contains(lastPkt)) {
            receivedPacketIndices.remove(lastPkt)
            log("#Native.History.Preconnect.RetryPkt >> mac=$macKey,idx=$lastPkt,rows=${acceptedRecordKeys.size},exp=$expected")
        }
        // Replay tail plus any other gaps.
        enqueueMissingIndices()
    }

    fun lockExpectedAtD2() {
        // Locking needs a known positive expectation; with none the call is ignored.
        val locked = sessionExpectedHistorySize
        if (locked <= 0) return
        d2ExpectedLocked = true
        log("#Native.History.Expected.Lock >> mac=$macKey,exp=$locked")
    }

    fun applyEmptyD2Response() {
        // Clears the expectation and the lock but keeps received packets, accepted rows and the
        // queue.
        sessionExpectedHistorySize = 0
        sessionExpectedMaxPacketIndex = 0
        d2ExpectedLocked = false
        log("#Native.History.D2.Empty >> mac=$macKey")
    }

    /**
     * Adopts the declared size when none is set and otherwise only grows it; zero or negative
     * input changes nothing.
     */
    fun refreshExpectedFromDevice(declared: Int) {
        if (declared > 0) {
            if (sessionExpectedHistorySize <= 0) {
                sessionExpectedHistorySize = declared
                sessionExpectedMaxPacketIndex =
                    expectedPacketCeil(sessionExpectedHistorySize, config.historyRowsPerPacket)
                return
            }
            // Only adopt a larger declared size; never shrink here.
            if (declared > sessionExpectedHistorySize) {
                log(
                    "#Native.History.Expected.Refresh >> mac=$macKey," +
                        "old=$sessionExpectedHistorySize,new=$declared",
                )
                sessionExpectedHistorySize = declared
                sessionExpectedMaxPacketIndex =
                    expectedPacketCeil(sessionExpectedHistorySize, config.historyRowsPerPacket)
            }
        }
    }

    /** Lowers the expected size to the D2 value when [D2ResponsePolicy] allows it. */
    fun reconcileExpectedFromD2(d2HistorySize: Int) {
        // Arguments go to the policy as the D2 size, the current expectation and the lock flag;
        // any lowering decision rests entirely with the policy.
        if (!D2ResponsePolicy.shouldReconcileDown(
                d2HistorySize,
                sessionExpectedHistorySize,
                d2ExpectedLocked,
            )
        ) {
            return
        }
        val old = sessionExpectedHistorySize
        log("#Native.History.Expected.Reconcile >> mac=$macKey,old=$old,d2=$d2HistorySize")
        sessionExpectedHistorySize = d2HistorySize
        sessionExpectedMaxPacketIndex =
            expectedPacketCeil(sessionExpectedHistorySize, config.historyRowsPerPacket)
    }

    fun enterSilentMode() {
        // Idempotent: it logs only on the first switch into silent mode.
        if (!explicitUiMode) return
        explicitUiMode = false
        log("#Native.History.Silent.Mode >> mac=$macKey")
    }

    /** After disconnect, allow manual/explicit sync to control UI progress again. */
    fun resetUiModeForReconnect() {
        explicitUiMode = true
    }

    // ── Packet tracking ──────────────────────────────────────────────

    fun ingestHistoryBatch(rows: List<HistoryIngestRow>, packetIndex: Int): Int {
        // Rows from a packet with index ≤ 0 are still counted but leave packet tracking and the
        // batch untouched.
        if (packetIndex > 0) {
            // Must be recorded before onActiveBatchPacketReceived, which checks that every batch
            // index is in this set.
            receivedPacketIndices.add(packetIndex)
            pendingIndexRequests.remove(packetIndex)
            onActiveBatchPacketReceived(packetIndex)
        }
        var added = 0
        for (row in rows) {
            // Rows without a dedupe key are ignored, and a key already seen is not counted, so the
            // return value is the number of newly accepted rows.
            val key = row.dedupeKey() ?: continue
            if (acceptedRecordKeys.add(key)) added++
        }
        return added
    }

    /** Effective denominator: the session expectation, else the device-declared size. */
    fun historySyncBaseline(deviceDeclaredHistorySize: Int): Int {
        // Calling this can grow the session expectation as a side effect.
        if (deviceDeclaredHistorySize > 0) refreshExpectedFromDevice(deviceDeclaredHistorySize)
        if (sessionExpectedHistorySize > 0) return sessionExpectedHistorySize
        if (deviceDeclaredHistorySize > 0) return deviceDeclaredHistorySize
        return 0
    }

    /** True when accepted rows meet [historySyncBaseline] and packets 1…ceil(baseline/rows) are covered. */
    fun isHistoryIngestSatisfied(deviceDeclaredHistorySize: Int): Boolean {
        val baseline = historySyncBaseline(deviceDeclaredHistorySize)
        if (baseline <= 0) return false
        // Example: baseline 50 with 6 rows per packet needs at least 50 keys and packets 1 to 9
        // each received or skipped.
        if (acceptedRecordKeys.size < baseline) return false
        val lastPkt = expectedPacketCeil(baseline, config.historyRowsPerPacket)
        return isPacketRangeComplete(1, lastPkt)
    }

    fun alignExpectedWhenIngestAhead(deviceDeclaredHistorySize: Int) {
        val baseline = historySyncBaseline(deviceDeclaredHistorySize)
        val ingestCount = acceptedRecordKeys.size
        if (baseline <= 0 || ingestCount < baseline) return
        val adopt = maxOf(baseline, deviceDeclaredHistorySize.coerceAtLeast(0))
        if (adopt > sessionExpectedHistorySize) {
            refreshExpectedFromDevice(adopt)
        }
    }

    fun isFullySynced(deviceDeclaredHistorySize: Int): Boolean =
        isHistoryIngestSatisfied(deviceDeclaredHistorySize)

    fun isPacketRangeSatisfied(deviceDeclaredHistorySize: Int): Boolean {
        // Unlike isHistoryIngestSatisfied, this checks packet coverage only, never the row count,
        // and needs both sizes positive first.
        if (deviceDeclaredHistorySize <= 0 || sessionExpectedHistorySize <= 0) return false
        refreshExpectedFromDevice(deviceDeclaredHistorySize)
        val last = expectedPacketCeil(sessionExpectedHistorySize, config.historyRowsPerPacket)
        return isPacketRangeComplete(1, last)
    }

    // ── Index queue ──────────────────────────────────────────────────

    fun enqueueMissingIndices() {
        if (sessionFinalized) return
        // Indices already in flight or abandoned are left out; the loop below also avoids putting
        // an index in the queue twice.
        val missing = computeMissingPacketIndices().filter { idx ->
            idx > 0 &&
                !pendingIndexRequests.contains(idx) &&
                !skippedPacketIndices.contains(idx)
        }
        if (missing.isEmpty()) return
        for (idx in missing) {
            if (!receivedPacketIndices.contains(idx) &&
                !skippedPacketIndices.contains(idx) &&
                !indexDispatchQueue.contains(idx)
            ) {
                indexDispatchQueue.add(idx)
            }
        }
        // Starts a batch only if none is in flight; otherwise the queue waits for
        // finishActiveBatch.
        dispatchNextIfIdle()
    }

    /** Coalesces missing-index enqueues behind [SyncConfig.indexEnqueueCoalesceMs]. */
    fun scheduleEnqueueMissingIndices() {
        if (sessionFinalized || sessionExpectedHistorySize <= 0) return
        // Each call replaces the pending runnable, so a burst of calls leads to one enqueue after
        // the last delay.
        cancelEnqueueCoalesceTimer()
        val delayMs = config.indexEnqueueCoalesceMs.coerceAtLeast(0L)
        if (delayMs == 0L) {
            enqueueMissingIndices()
            return
        }
        enqueueCoalesceRunnable = Runnable {
            // Cleared first so a later cancel does not try to remove a runnable that has already
            // run.
            enqueueCoalesceRunnable = null
            enqueueMissingIndices()
        }
        mainHandler.postDelayed(enqueueCoalesceRunnable!!, delayMs)
    }

    fun flushEnqueueMissingIndices() {
        // Runs the enqueue now and drops any delayed one, so gaps are not queued twice.
        cancelEnqueueCoalesceTimer()
        enqueueMissingIndices()
    }

    /**
     * Indices of the active batch that never arrived are retried, then skipped, as on a response
     * timeout; a batch with none missing is closed and the next queued batch is dispatched.
     */
    fun onIndexRetransmissionEnd() {
        cancelIndexTimer()
        cancelEnqueueCoalesceTimer()
        // Runs the timeout path at once, so an end-of-retransmission signal uses up one attempt
        // just as a timer expiry would.
        onIndexResponseTimeout()
        log("#Native.History.Dc.End >> mac=$macKey,packetIndex=0")
    }

    fun dispatchNextIfIdle() {
        if (sessionFinalized || activeBatch.isNotEmpty()) return
        while (indexDispatchQueue.isNotEmpty()) {
            val batch = ArrayList<Int>()
            // A batch holds at most historyIndexMaxPerSetting indices; queued entries received or
            // skipped since enqueueing are dropped here, and an empty batch moves on to the next
            // chunk.
            while (batch.size < config.historyIndexMaxPerSetting && indexDispatchQueue.isNotEmpty()) {
                val idx = indexDispatchQueue.removeFirst()
                if (!receivedPacketIndices.contains(idx) && !skippedPacketIndices.contains(idx)) {
                    batch.add(idx)
                }
            }
            if (batch.isEmpty()) continue
            activeBatch.clear()
            activeBatch.addAll(batch)
            // Attempt 1 is the first send; onIndexResponseTimeout compares it with
            // historyIndexMaxAttemptsPerIndex.
            activeBatchAttempt = 1
            for (idx in batch) pendingIndexRequests.add(idx)
            // Armed before onDispatchDc so that, if the callback's responses complete the batch
            // right away, finishActiveBatch finds and cancels this timer.
            armIndexTimer()
            log("#Native.History.Dc.Batch >> mac=$macKey,indices=${batch}")
            onDispatchDc(batch)
            return
        }
    }

    fun onIndexResponseTimeout() {
        if (sessionFinalized || activeBatch.isEmpty()) return
        // Example with 3 attempts allowed: batch [4, 7] where 7 never arrives is resent as [7] on
        // attempts 2 and 3, and on the next timeout 7 is skipped.
        val remaining = activeBatch.filter { !receivedPacketIndices.contains(it) }
        if (remaining.isEmpty()) {
            finishActiveBatch()
            return
        }
        if (activeBatchAttempt < config.historyIndexMaxAttemptsPerIndex) {
            activeBatchAttempt++
            log("#Native.History.Index.Retry >> mac=$macKey,indices=$remaining,attempt=$activeBatchAttempt")
            armIndexTimer()
            onDispatchDc(remaining)
            return
        }
        for (idx in remaining) {
            skippedPacketIndices.add(idx)
            pendingIndexRequests.remove(idx)
        }
        log("#Native.History.Index.Skip >> mac=$macKey,indices=$remaining")
        finishActiveBatch()
    }

    /**
     * Finalizes the session and clears rows and packets but keeps the expected size, the lock and
     * skipped indices; requests stay blocked until onSessionStart.
     */
    fun resetAfterClear() {
        invalidateIndexDispatch(generationBump = true)
        receivedPacketIndices.clear()
        acceptedRecordKeys.clear()
        explicitUiMode = true
        log("#Native.History.Session.ResetAfterClear >> mac=$macKey")
    }

    /** Drops local evidence and in-flight DC state. */
    fun abortSession(reason: String) {
        // Beyond resetAfterClear, this also clears the expected size, the lock and skipped
        // indices.
        invalidateIndexDispatch(generationBump = true)
        sessionExpectedHistorySize = 0
        sessionExpectedMaxPacketIndex = 0
        d2ExpectedLocked = false
        receivedPacketIndices.clear()
        acceptedRecordKeys.clear()
        skippedPacketIndices.clear()
        explicitUiMode = true
        log("#Native.History.Session.Abort >> mac=$macKey,reason=$reason")
    }

    private fun invalidateIndexDispatch(generationBump: Boolean) {
        // Blocks every later enqueue, dispatch and timeout until a new session starts.
        sessionFinalized = true
        if (generationBump) sessionGeneration++
        cancelIndexTimer()
        cancelEnqueueCoalesceTimer()
        indexDispatchQueue.clear()
        activeBatch.clear()
        activeBatchAttempt = 0
        pendingIndexRequests.clear()
    }

    private fun onActiveBatchPacketReceived(packetIndex: Int) {
        if (packetIndex <= 0 || activeBatch.isEmpty()) return
        if (!activeBatch.contains(packetIndex)) return
        // The batch closes only when all of its indices have arrived; partial arrival waits for
        // the timer.
        if (activeBatch.all { receivedPacketIndices.contains(it) }) {
            finishActiveBatch()
        }
    }

    private fun finishActiveBatch() {
        cancelIndexTimer()
        activeBatch.clear()
        activeBatchAttempt = 0
        // Closing a batch immediately dispatches the next queued one, if any.
        dispatchNextIfIdle()
    }

    private fun computeMissingPacketIndices(): List<Int> {
        if (sessionExpectedMaxPacketIndex <= 0) return emptyList()
        val missing = mutableListOf<Int>()
        // Only receipt is checked here; callers filter out pending and skipped indices themselves.
        for (idx in 1..sessionExpectedMaxPacketIndex) {
            if (!receivedPacketIndices.contains(idx)) missing.add(idx)
        }
        return missing
    }

    fun cancelIndexTimer() {
        indexTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        indexTimeoutRunnable = null
    }

    private fun cancelEnqueueCoalesceTimer() {
        enqueueCoalesceRunnable?.let { mainHandler.removeCallbacks(it) }
        enqueueCoalesceRunnable = null
    }

    private fun armIndexTimer() {
        // When disabled, no retries or skips happen on their own; a batch advances only when all
        // its packets arrive or onIndexRetransmissionEnd is called.
        if (!indexResponseTimerEnabled) return
        cancelIndexTimer()
        val gen = sessionGeneration
        indexTimeoutRunnable = Runnable {
            if (gen != sessionGeneration) return@Runnable
            onIndexResponseTimeout()
        }
        mainHandler.postDelayed(indexTimeoutRunnable!!, config.historyIndexResponseTimeoutMs)
    }

    private fun isPacketRangeComplete(firstPkt: Int, lastPkt: Int): Boolean {
        // An empty range, such as lastPkt 0 for no expectation, counts as complete.
        if (lastPkt < firstPkt) return true
        for (idx in firstPkt..lastPkt) {
            if (!receivedPacketIndices.contains(idx) && !skippedPacketIndices.contains(idx)) {
                return false
            }
        }
        return true
    }

    private fun expectedPacketCeil(historySize: Int, rowsPerPacket: Int): Int {
        if (historySize <= 0) return 0
        val rows = rowsPerPacket.takeIf { it > 0 } ?: config.historyRowsPerPacket
        // Integer ceiling division: 13 rows at 6 per packet gives (13 + 5) / 6 = 3.
        return (historySize + rows - 1) / rows
    }

    private fun log(msg: String) {
        NativeSyncHandler.logFile(msg)
    }

    companion object {
        const val PRECONNECT_EXPECTED_BUMP_MAX = 1
    }
}
