/*
 * Decides, on each C1 glucose packet, whether to issue a D5 time sync or which skip applies,
 * checking in order: disabled, awaiting C5, outstanding D5, then throttle.
 */
package com.lornevik.cgm.plugin.sync.policy

/**
 * 纯策略：在收到 C1 血糖包后是否发送或跳过 D5 时间同步。
 *
 * 严格 D5/C5 配对：末笔 D5 未配对前，C1 只累计，不重复发 D5。
 * C1 累计达到阈值时标记 triggerStall。
 */
internal object D5OnGlucosePolicy {

    const val STALL_C1_THRESHOLD = 2

    sealed class Decision {
        data object SkipDisabled : Decision()
        data class SkipAwaitingC5(
            val c1Count: Int,
            val triggerStall: Boolean,
        ) : Decision()

        data object SkipOutstanding : Decision()
        data class SkipThrottled(val elapsedMs: Long, val minIntervalMs: Long) : Decision()
        data object Issue : Decision()
    }

    fun evaluate(
        syncEnabled: Boolean,
        awaitingC5: Boolean,
        c1WithoutC5CountBefore: Int,
        d5Outstanding: Boolean,
        lastD5UtcMs: Long,
        nowMs: Long,
        minIntervalMs: Long,
        stallC1Threshold: Int = STALL_C1_THRESHOLD,
    ): Decision {
        if (!syncEnabled) return Decision.SkipDisabled
        if (awaitingC5) {
            // The count includes this packet; with the default threshold 2, passing 1 gives count
            // 2 and triggerStall true.
            val count = c1WithoutC5CountBefore + 1
            return Decision.SkipAwaitingC5(
                c1Count = count,
                triggerStall = count >= stallC1Threshold,
            )
        }
        if (d5Outstanding) return Decision.SkipOutstanding
        // A zero interval or no previous D5 disables throttling; e.g. last D5 at 10_000, now
        // 12_000 and interval 5_000 give SkipThrottled(2000, 5000).
        if (minIntervalMs > 0 && lastD5UtcMs > 0) {
            val elapsed = nowMs - lastD5UtcMs
            if (elapsed < minIntervalMs) {
                return Decision.SkipThrottled(elapsed, minIntervalMs)
            }
        }
        return Decision.Issue
    }
}
