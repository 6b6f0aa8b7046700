/*
 * Gates whether the history D2 request can be skipped after a fresh connect, and whether a
 * realtime bridge packet may be ingested, as pure functions of caller state.
 */
package com.lornevik.cgm.plugin.sync.policy

/**
 * 纯策略：预连接/实时桥接 D2 门闸、实时 Ingest 门闸。
 */
internal object PreconnectBridgePolicy {

    const val EXPECTED_BUMP_MAX = 1

    fun shouldSkipD2ForPreconnect(
        freshConnect: Boolean,
        historyD2Sent: Boolean,
        acceptedRows: Int,
        declaredHist: Int,
        bumpMax: Int = EXPECTED_BUMP_MAX,
    ): Pair<Boolean, Boolean> {
        if (!freshConnect || historyD2Sent) {
            return false to false
        }
        if (acceptedRows <= 0) {
            return false to false
        }
        // Rows already cover the declared count, so D2 is skipped with the second flag false.
        if (declaredHist <= acceptedRows) {
            return true to false
        }
        // The second flag is true only in this near-head case: e.g. declared 101, accepted 100 and
        // bumpMax 1 give (true, true), while declared 102 gives (false, false).
        val nearHead = declaredHist - acceptedRows <= bumpMax
        return if (nearHead) true to true else false to false
    }

    fun canIngestRealtimeBridge(
        syncEnabled: Boolean,
        syncEndPacket: Boolean,
        historyMarker: Boolean,
        utc: Long,
        srcValue: Int,
        bridgeActive: Boolean,
        forceHistoryCatchUp: Boolean,
        historyPhaseComplete: Boolean,
        historyD2Sent: Boolean,
    ): Boolean = when {
        !syncEnabled -> false
        syncEndPacket || historyMarker -> false
        utc <= 0L -> false
        srcValue == 0 -> false
        !bridgeActive -> false
        forceHistoryCatchUp -> false
        historyPhaseComplete -> false
        historyD2Sent -> false
        else -> true
    }
}
