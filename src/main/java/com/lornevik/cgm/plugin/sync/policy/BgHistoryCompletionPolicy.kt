/*
 * Allows a clear attempt only when history isn't complete, declared is positive, and both
 * fullySynced and indexIdle hold.
 */
package com.lornevik.cgm.plugin.sync.policy

object BgHistoryCompletionPolicy {
    fun shouldTryClear(
        historyPhaseComplete: Boolean,
        declared: Int,
        fullySynced: Boolean,
        indexIdle: Boolean,
    ): Boolean {
        if (historyPhaseComplete) return false
        if (declared <= 0) return false
        return fullySynced && indexIdle
    }
}
