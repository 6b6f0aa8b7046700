/*
 * Reports whether sampled session data is fully received, returning false for a non-positive
 * declared count or any stale accepted rows.
 */
package com.lornevik.cgm.plugin.sync.policy

/**
 * 纯策略：采样判定会话数据已全量接收。
 *
 * sessionExpected 为 0 时只需 accepted 覆盖 deviceDeclared；
 * 否则需 accepted 覆盖两者较大值且 range 已完整。
 */
internal object SamplingFullySyncedPolicy {

    fun isFullySynced(
        deviceDeclared: Int,
        sessionExpected: Int,
        acceptedRows: Int,
        packetRangeComplete: Boolean,
        hasStaleAccepted: Boolean,
    ): Boolean {
        if (deviceDeclared <= 0) return false
        if (hasStaleAccepted) return false
        if (sessionExpected <= 0) return acceptedRows >= deviceDeclared
        // e.g. declared 90, expected 100 and accepted 100 with a complete range give true.
        val target = kotlin.math.max(deviceDeclared, sessionExpected)
        return acceptedRows >= target && packetRangeComplete
    }
}
