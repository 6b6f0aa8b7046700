/*
 * Maps the history count from a D2 response to a Decision and derives a declared history total,
 * with no side effects. evaluateAfterD2Sent uses shouldReconcileDown for the downward check.
 */
package com.lornevik.cgm.plugin.sync.policy

import kotlin.math.max

/**
 * 纯策略：D2 响应处理。
 */
internal object D2ResponsePolicy {

    sealed class Decision {
        /** D2 未成功发送，应忽略 */
        data object IgnoreNotSent : Decision()

        /** 历史为空 */
        data object ApplyEmpty : Decision()

        /** 有历史条数，需应用到会话 */
        data class Apply(
            val hist: Int,
            val reconcileDown: Boolean,
            val setLatestHist: Int,
            val requestBgTryComplete: Boolean,
        ) : Decision()
    }

    fun evaluateAfterD2Sent(
        hist: Int,
        sessionExpected: Int,
        d2ExpectedLocked: Boolean,
        bgPipelineActive: Boolean,
    ): Decision {
        // Zero and negative counts both map to ApplyEmpty, so Apply never carries hist below 1.
        return if (hist <= 0) {
            Decision.ApplyEmpty
        } else {
            Decision.Apply(
                hist = hist,
                reconcileDown = shouldReconcileDown(hist, sessionExpected, d2ExpectedLocked),
                setLatestHist = hist,
                requestBgTryComplete = bgPipelineActive,
            )
        }
    }

    fun effectiveHistoryDeclared(
        historyD2Sent: Boolean,
        lastD2Hist: Int?,
        c5Hist: Int,
        sessionExpected: Int,
    ): Int {
        // A D2 count wins only if D2 was sent and the count is positive; otherwise the larger of
        // c5Hist and sessionExpected is used, each floored at zero, e.g. 40 and 55 give 55.
        return if (historyD2Sent && lastD2Hist != null && lastD2Hist > 0) {
            lastD2Hist
        } else {
            max(c5Hist, 0).coerceAtLeast(sessionExpected.coerceAtLeast(0))
        }
    }

    fun shouldReconcileDown(
        d2HistorySize: Int,
        sessionExpected: Int,
        d2ExpectedLocked: Boolean,
    ): Boolean {
        if (d2HistorySize <= 0) return false
        // Unless locked, an expectation of zero or below counts as unknown; e.g. expected 120 with
        // hist 100 reconciles down, while 100 with 100 does not.
        if (!d2ExpectedLocked && sessionExpected <= 0) return false
        return sessionExpected > d2HistorySize
    }
}
