/*
 * Decides whether to preempt: some history or sampling must have been accepted and preemption must
 * be allowed, and then history or raw data must still be unsynced.
 */
package com.lornevik.cgm.plugin.sync.policy

object C5PreemptPolicy {

    fun shouldPreempt(
        freshConnect: Boolean,
        historyAccepted: Int,
        samplingAccepted: Int,
        canPreemptNow: Boolean,
        historySize: Int,
        rawSize: Int,
        historyPhaseComplete: Boolean,
        historyFullySynced: Boolean,
        samplingPhaseStarted: Boolean,
        samplingFullySynced: Boolean,
    ): Boolean {
        // A fresh connect that has already accepted history is never preempted.
        if (freshConnect && historyAccepted > 0) return false
        if (historyAccepted <= 0 && samplingAccepted <= 0) return false
        if (!canPreemptNow) return false

        val historyUnsynced = historySize > 0 && !historyPhaseComplete && !historyFullySynced
        val rawUnsynced =
            samplingPhaseStarted && rawSize > 0 && !samplingFullySynced

        return historyUnsynced || rawUnsynced
    }
}
