/*
 * Tracks one sampling sync session: which packet indices have arrived, which rows were accepted by
 * dedupe key, and which missing indices are queued or being requested. A session start turns the
 * declared row count into an expected packet range. ingestSamplingBatch records what arrives, and
 * gaps in that range are queued and sent through onDispatchDd, one batch in flight at a time, each
 * batch holding at most samplingIndexMaxPerSetting indices. A main-looper timer retries an
 * unanswered batch until samplingIndexMaxAttemptsPerIndex is reached, then marks its indices
 * skipped. A generation counter keeps timeouts posted in an older session from acting.
 */
package com.lornevik.cgm.plugin.sync

import android.os.Handler
import android.os.Looper
import com.lornevik.cgm.plugin.NativeSyncHandler
import com.lornevik.cgm.plugin.sync.policy.SamplingFullySyncedPolicy
import java.util.ArrayDeque

/**
 * Sampling 模式下「哪些 packetIndex 已收、哪些 dd 批次在途、何时全收齐」的**运行时状态**。
 */
class SamplingSyncState(
    private val macKey: String,
    private val config: SyncConfig,
    private val onDispatchDd: (List<Int>) -> Unit,
) {
    /**
     * When false, armIndexTimer posts nothing, so a batch is retried or skipped only by a direct
     * onIndexResponseTimeout or onIndexRetransmissionEnd call.
     */
    var indexResponseTimerEnabled: Boolean = true

    private var sessionExpectedSamplingSize = 0
    private var sessionExpectedMaxPacketIndex = 0
    private var sessionFinalized = false
    /**
     * Incremented by onSessionStart and invalidateIndexDispatch; a posted timeout captures the
     * value and does nothing if it has changed since.
     */
    private var sessionGeneration = 0
    private var enqueueCoalesceRunnable: Runnable? = null
    private var indexTimeoutRunnable: Runnable? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val receivedPacketIndices = LinkedHashSet<Int>()
    /**
     * Dedupe keys of accepted rows; its size is acceptedRowCount and is what gets compared with
     * device-declared sizes.
     */
    private val acceptedRecordKeys = LinkedHashSet<String>()
    /**
     * Indices sent in a batch and not yet received; enqueueMissingIndices leaves these out so an
     * in-flight index is not queued again.
     */
    private val pendingIndexRequests = LinkedHashSet<Int>()
    /**
     * Indices given up after the last attempt; they are never requested again this session, yet
     * isPacketRangeComplete counts them as covered.
     */
    private val skippedPacketIndices = LinkedHashSet<Int>()
    private val indexDispatchQueue = ArrayDeque<Int>()

    /** 当前在途 dd 批次（与 [onDispatchDd] 对齐）。 */
    private val activeBatch = mutableListOf<Int>()
    /**
     * Set to 1 on first dispatch of a batch and raised by one per retry.
     */
    private var activeBatchAttempt = 0

    val acceptedRowCount: Int get() = acceptedRecordKeys.size

    val isSessionFinalized: Boolean get() = sessionFinalized

    val sessionExpectedSize: Int get() = sessionExpectedSamplingSize

    /** 当前无进行中批次、队列为空。 */
    fun isIndexDispatchIdle(): Boolean = activeBatch.isEmpty() && indexDispatchQueue.isEmpty()

    /**
     * Clears every per-session set, the queue, the batch and both timers, and reopens dispatch;
     * e.g. samplingSize 25 with 10 rows per packet expects packets 1..3.
     */
    fun onSessionStart(samplingSize: Int) {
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

        // A negative size becomes 0, which yields 0 expected packets, so no gaps are ever
        // enqueued.
        sessionExpectedSamplingSize = samplingSize.coerceAtLeast(0)
        sessionExpectedMaxPacketIndex =
            expectedPacketCeil(sessionExpectedSamplingSize, config.samplingRowsPerPacket)
        log(
            "#Native.Sampling.Session.Start >> mac=$macKey,expRows=$sessionExpectedSamplingSize,expPkt=$sessionExpectedMaxPacketIndex",
        )
    }

    /**
     * `size>0` 且与上次 session 声明 **expRows** 不一致（或尚无已收行）时重建 session；
     * 若声明变小且已有已收行，仅当声明小于已收行数时才重建。**size=0** 时保留已收行与队列。
     */
    fun onSessionStartOrUpdate(samplingSize: Int) {
        val st = samplingSize.coerceAtLeast(0)
        // A size of 0 or less returns without touching any state.
        if (st <= 0) return
        when {
            sessionExpectedSamplingSize != st || acceptedRecordKeys.isEmpty() -> {
                // Net effect: the session is kept only when rows are already accepted and the new
                // size lies between the accepted count and the previous size; e.g. previous 100
                // with 40 accepted keeps the session for 50 and 100, and restarts it for 30 or
                // 120.
                if (acceptedRecordKeys.isNotEmpty() && st < acceptedRecordKeys.size) {
                    onSessionStart(st)
                    return
                }
                if (sessionExpectedSamplingSize <= 0 || st >= sessionExpectedSamplingSize ||
                    acceptedRecordKeys.isEmpty()
                ) {
                    onSessionStart(st)
                    return
                }
            }
        }
    }

    /** [deviceDeclaredSamplingSize] 为 ST0xBD 成功解析且 >0 时，本地缓存行数超过该声明视为陈旧缓存。 */
    fun hasStaleAcceptedRows(deviceDeclaredSamplingSize: Int): Boolean {
        val st = deviceDeclaredSamplingSize.coerceAtLeast(0)
        // E.g. declared 50 with 60 accepted keys gives true; declared 0 always gives false.
        return st > 0 && acceptedRecordKeys.isNotEmpty() && acceptedRecordKeys.size > st
    }

    /**
     * A packetIndex of 0 or less stores rows without marking any packet received; the result
     * counts only new keys, skipping rows with a null key and keys seen before.
     */
    fun ingestSamplingBatch(rows: List<SamplingIngestRow>, packetIndex: Int): Int {
        if (packetIndex > 0) {
            receivedPacketIndices.add(packetIndex)
            pendingIndexRequests.remove(packetIndex)
            // Receiving the last outstanding index of the active batch finishes it and dispatches
            // the next batch.
            onActiveBatchPacketReceived(packetIndex)
        }
        var accepted = 0
        for (row in rows) {
            val key = row.dedupeKey() ?: continue
            if (acceptedRecordKeys.add(key)) accepted++
        }
        return accepted
    }

    /**
     * [deviceDeclaredSamplingSize] 为 ST0xBD 成功解析且 >0 时，缓存行数 > 设备声明视为 stale，与行数、packet 范围一并交由策略判定。
     */
    fun isFullySynced(deviceDeclaredSamplingSize: Int): Boolean {
        // Taking the larger count means a smaller device declaration never shrinks the required
        // range; e.g. declared 30, session 25, 10 per packet requires packets 1..3.
        val effExp = maxOf(deviceDeclaredSamplingSize, sessionExpectedSamplingSize)
        val expectedMaxPacket =
            expectedPacketCeil(effExp, config.samplingRowsPerPacket)
        return SamplingFullySyncedPolicy.isFullySynced(
            deviceDeclaredSamplingSize,
            sessionExpectedSamplingSize,
            acceptedRecordKeys.size,
            isPacketRangeComplete(1, expectedMaxPacket),
            hasStaleAcceptedRows(deviceDeclaredSamplingSize),
        )
    }

    /**
     * 仅 **packetIndex 范围** 与 ST0xBD 预估一致（`ceil(max(exp, sessionExp)/N)`），不要求 distinct 行数达到设备声明 [deviceDeclaredSamplingSize]。
     */
    fun isPacketRangeSatisfied(deviceDeclaredSamplingSize: Int): Boolean {
        val exp = deviceDeclaredSamplingSize.coerceAtLeast(0)
        // False while either count is unknown, so an unstarted session never reports its range as
        // satisfied.
        if (exp <= 0 || sessionExpectedSamplingSize <= 0) return false
        val effExp = maxOf(exp, sessionExpectedSamplingSize)
        val expectedMaxPacket = expectedPacketCeil(effExp, config.samplingRowsPerPacket)
        return isPacketRangeComplete(1, expectedMaxPacket)
    }

    /** 按**缺口**入队；去重 pending/dispatch/跳过。 */
    fun enqueueMissingIndices() {
        // After finalize, gaps are not queued until the next onSessionStart.
        if (sessionFinalized) return
        val missing = computeMissingPacketIndices().filter { idx ->
            idx > 0 &&
                !pendingIndexRequests.contains(idx) &&
                !skippedPacketIndices.contains(idx)
        }
        if (missing.isEmpty()) return
        for (idx in missing) {
            // Indices already in the queue are not added again, so repeated calls don't duplicate
            // entries.
            if (!receivedPacketIndices.contains(idx) &&
                !skippedPacketIndices.contains(idx) &&
                !indexDispatchQueue.contains(idx)
            ) {
                indexDispatchQueue.add(idx)
            }
        }
        dispatchNextIfIdle()
    }

    /**
     * Each call cancels the pending run, so a burst of calls enqueues once, indexEnqueueCoalesceMs
     * after the last call; a negative delay is treated as 0 and runs at once.
     */
    fun scheduleEnqueueMissingIndices() {
        if (sessionFinalized || sessionExpectedSamplingSize <= 0) return
        cancelEnqueueCoalesceTimer()
        val delayMs = config.indexEnqueueCoalesceMs.coerceAtLeast(0L)
        if (delayMs == 0L) {
            enqueueMissingIndices()
            return
        }
        enqueueCoalesceRunnable = Runnable {
            // Cleared before running, so the field never holds a runnable that has already fired.
            enqueueCoalesceRunnable = null
            enqueueMissingIndices()
        }
        mainHandler.postDelayed(enqueueCoalesceRunnable!!, delayMs)
    }

    /** 跳过合并等待，立即按缺口入队。 */
    fun flushEnqueueMissingIndices() {
        cancelEnqueueCoalesceTimer()
        enqueueMissingIndices()
    }

    fun onIndexRetransmissionEnd() {
        // Cancelled first so a timeout already posted cannot add another attempt to the same batch
        // after the handling below.
        cancelIndexTimer()
        cancelEnqueueCoalesceTimer()
        // Indices of the active batch that never arrived are retried, then skipped, as on a
        // response timeout.
        onIndexResponseTimeout()
        log("#Native.Sampling.Dd.End >> mac=$macKey,packetIndex=0")
    }

    fun dispatchNextIfIdle() {
        // At most one batch is in flight; a new one is taken only once finishActiveBatch has
        // cleared the current one.
        if (sessionFinalized || activeBatch.isNotEmpty()) return
        while (indexDispatchQueue.isNotEmpty()) {
            val batch = buildDeduplicatedBatchFromQueue()
            // An empty batch means every dequeued entry was already received or skipped; those
            // entries are consumed and the loop tries again.
            if (batch.isEmpty()) continue

            activeBatch.clear()
            activeBatch.addAll(batch)
            activeBatchAttempt = 1
            for (idx in batch) pendingIndexRequests.add(idx)
            // Armed before the callback, so a response arriving inside onDispatchDd finds a timer
            // that finishActiveBatch can cancel.
            armIndexTimer()
            log("#Native.Sampling.Dd.Batch >> mac=$macKey,indices=$batch")
            onDispatchDd(batch)
            return
        }
    }

    /**
     * E.g. max attempts 3, batch [4,5,6] with 5 received: [4,6] is resent as attempt 2 and 3, and
     * the third timeout skips 4 and 6; activeBatch keeps its full list throughout.
     */
    fun onIndexResponseTimeout() {
        if (sessionFinalized || activeBatch.isEmpty()) return
        val missingInBatch = activeBatch.filter { it !in receivedPacketIndices }.toMutableList()
        if (missingInBatch.isNotEmpty()) {
            if (activeBatchAttempt < config.samplingIndexMaxAttemptsPerIndex) {
                activeBatchAttempt++
                log("#Native.Sampling.Index.Retry >> mac=$macKey,indices=$missingInBatch,attempt=$activeBatchAttempt")
                armIndexTimer()
                onDispatchDd(missingInBatch)
                return
            }
            missingInBatch.forEach {
                skippedPacketIndices.add(it)
                pendingIndexRequests.remove(it)
            }
        }
        finishActiveBatch()
    }

    fun resetAfterClear() {
        // Ends dispatch until the next onSessionStart and drops received and accepted data, but
        // keeps the expected size and skipped indices.
        invalidateIndexDispatch(bumpGeneration = true)
        receivedPacketIndices.clear()
        acceptedRecordKeys.clear()
        log("#Native.Sampling.Session.ResetAfterClear >> mac=$macKey")
    }

    fun abortSession(reason: String) {
        // Unlike resetAfterClear, also zeroes both expectations and the skipped set.
        invalidateIndexDispatch(bumpGeneration = true)
        sessionExpectedSamplingSize = 0
        sessionExpectedMaxPacketIndex = 0
        receivedPacketIndices.clear()
        acceptedRecordKeys.clear()
        skippedPacketIndices.clear()
        log("#Native.Sampling.Session.Abort >> mac=$macKey,reason=$reason")
    }

    private fun invalidateIndexDispatch(bumpGeneration: Boolean) {
        // Finalizing blocks enqueue, dispatch and timeout handling until onSessionStart clears the
        // flag.
        sessionFinalized = true
        if (bumpGeneration) sessionGeneration++
        cancelIndexTimer()
        cancelEnqueueCoalesceTimer()
        indexDispatchQueue.clear()
        activeBatch.clear()
        activeBatchAttempt = 0
        pendingIndexRequests.clear()
    }

    /**
     * Takes from the queue head; an index received or skipped since it was queued is dropped from
     * the queue and does not count toward the batch size.
     */
    private fun buildDeduplicatedBatchFromQueue(): List<Int> {
        val batch = mutableListOf<Int>()
        while (batch.size < config.samplingIndexMaxPerSetting && indexDispatchQueue.isNotEmpty()) {
            val idx = indexDispatchQueue.removeFirst()
            if (idx in receivedPacketIndices || idx in skippedPacketIndices) continue
            batch.add(idx)
        }
        return batch
    }

    private fun onActiveBatchPacketReceived(packetIndex: Int) {
        if (packetIndex <= 0 || activeBatch.isEmpty()) return
        if (packetIndex !in activeBatch) return
        // The batch finishes only when every index in it was received; skipped indices are handled
        // by onIndexResponseTimeout instead.
        if (activeBatch.all { it in receivedPacketIndices }) {
            finishActiveBatch()
        }
    }

    private fun finishActiveBatch() {
        cancelIndexTimer()
        activeBatch.clear()
        activeBatchAttempt = 0
        dispatchNextIfIdle()
    }

    private fun computeMissingPacketIndices(): List<Int> {
        if (sessionExpectedMaxPacketIndex <= 0) return emptyList()
        // Skipped indices still appear here; enqueueMissingIndices filters them out.
        return (1..sessionExpectedMaxPacketIndex).filter { it !in receivedPacketIndices }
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
        if (!indexResponseTimerEnabled) return
        cancelIndexTimer()
        // The captured generation makes a timeout posted before a session start, reset or abort do
        // nothing.
        val gen = sessionGeneration
        indexTimeoutRunnable = Runnable {
            if (gen != sessionGeneration) return@Runnable
            onIndexResponseTimeout()
        }
        mainHandler.postDelayed(indexTimeoutRunnable!!, config.samplingIndexResponseTimeoutMs)
    }

    private fun isPacketRangeComplete(fromInclusive: Int, toInclusive: Int): Boolean {
        // An empty range, as when 0 packets are expected, counts as complete.
        if (toInclusive < fromInclusive) return true
        for (idx in fromInclusive..toInclusive) {
            if (idx !in receivedPacketIndices && idx !in skippedPacketIndices) return false
        }
        return true
    }

    /**
     * Ceiling division: 25 rows at 10 per packet gives (25 + 9) / 10 = 3; a non-positive argument
     * falls back to config.samplingRowsPerPacket.
     */
    private fun expectedPacketCeil(size: Int, rowsPerPacket: Int): Int {
        if (size <= 0) return 0
        val denom = if (rowsPerPacket > 0) rowsPerPacket else config.samplingRowsPerPacket
        return (size + denom - 1) / denom
    }

    private fun log(msg: String) = NativeSyncHandler.logFile(msg)
}
