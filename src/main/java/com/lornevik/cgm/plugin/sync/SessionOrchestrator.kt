/*
 * Holds the session-level flags for a history phase and a sampling phase: whether the D2 and D3
 * sends were claimed, whether history is complete, whether a clear is in flight, and when the last
 * preemption happened. The try methods check and set in one call, returning true only to the first
 * caller until the matching reset or abort.
 */
package com.lornevik.cgm.plugin.sync

class SessionOrchestrator {

    /** 最近一次设备状态声明的 raw 可用记录数（负数按 0 计）。 */
    var lastDeclaredRawSize: Int = 0

    var historyD2Sent: Boolean = false

    var samplingD3Sent: Boolean = false

    var historyPhaseComplete: Boolean = false
    var samplingPhaseStarted: Boolean = false
    var historyClearInFlight: Boolean = false
        private set
    var samplingClearInFlight: Boolean = false
        private set

    fun onDeviceStatus(historySize: Int, rawSize: Int) {
        lastDeclaredRawSize = rawSize.coerceAtLeast(0)
        // A positive historySize never clears the flag once it is set.
        if (historySize <= 0) historyPhaseComplete = true
    }

    fun reset() {
        lastDeclaredRawSize = 0
        historyD2Sent = false
        samplingD3Sent = false
        historyPhaseComplete = false
        samplingPhaseStarted = false
        historyClearInFlight = false
        samplingClearInFlight = false
        lastPreemptEpochMs = null
    }

    /**
     * True when no preemption was recorded; e.g. a 5000 ms interval with the last preemption 3000
     * ms ago gives false. Uses the wall clock.
     */
    fun canPreemptNow(config: SyncConfig): Boolean {
        val last = lastPreemptEpochMs ?: return true
        val now = System.currentTimeMillis()
        return (now - last) >= config.syncSessionPreemptMinIntervalMs
    }

    fun markPreempted() { lastPreemptEpochMs = System.currentTimeMillis() }

    fun tryMarkHistoryD2Sent(): Boolean {
        if (historyD2Sent) return false
        historyD2Sent = true
        return true
    }

    fun tryMarkSamplingD3Sent(): Boolean {
        if (samplingD3Sent) return false
        samplingD3Sent = true
        return true
    }

    fun markHistoryPhaseComplete() {
        historyPhaseComplete = true
        // Completing history also ends any in-flight history clear.
        historyClearInFlight = false
    }

    fun tryBeginHistoryClear(): Boolean {
        // No history clear may begin once the phase is complete.
        if (historyPhaseComplete || historyClearInFlight) return false
        historyClearInFlight = true
        return true
    }

    fun abortHistoryClearInFlight() { historyClearInFlight = false }

    fun tryBeginSamplingClear(): Boolean {
        // Unlike the history clear, this has no phase-complete guard.
        if (samplingClearInFlight) return false
        samplingClearInFlight = true
        return true
    }

    fun abortSamplingClearInFlight() { samplingClearInFlight = false }

    /**
     * Leaves lastDeclaredRawSize and the preemption time unchanged.
     */
    fun resetHistoryPhase() {
        historyD2Sent = false
        historyPhaseComplete = false
        historyClearInFlight = false
    }

    fun resetSamplingPhase() {
        samplingD3Sent = false
        samplingPhaseStarted = false
        samplingClearInFlight = false
    }

    /**
     * Null until markPreempted; reset sets it back to null.
     */
    private var lastPreemptEpochMs: Long? = null
}
